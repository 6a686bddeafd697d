import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs FFslots in MicroEmulator in-process without a window, as the phone runs it, and reaches
 * the game through the MIDlet's gameCanvas field. MicroEmulator loads the MIDlet through its own
 * class loader, so the canvas's fields and methods are reached by reflection.
 */
final class Phone {
    /**
     * Key codes sent for the left and right soft keys.
     */
    static final int SOFT_LEFT = 21, SOFT_RIGHT = 22;

    final MIDlet midlet;
    final Canvas canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // The canvas is read once. A restarted MIDlet needs a new Phone, which start() makes.
        canvas = (Canvas) field(midlet, "gameCanvas").get(midlet);
    }

    /** An empty home folder under target/, so the record store starts empty. */
    static void freshHome(String name) {
        File home;
        home = new File("target/home-" + name).getAbsoluteFile();
        delete(home);
        // The home must be set before the MIDlet starts so that the file record store goes under
        // it.
        System.setProperty("user.home", home.getPath());
    }

    /**
     * Children are deleted first, because File.delete fails on a folder that is not empty.
     * listFiles gives null for a plain file or a missing path.
     */
    private static void delete(File file) {
        File files[];
        files = file.listFiles();
        if (files != null) {
            for (int n = 0; n < files.length; ++n) delete(files[n]);
        }
        file.delete();
    }

    /** Starts the MIDlet and waits past the brand screen for the coin value screen. */
    static Phone start() throws Exception {
        Phone phone;
        // "--rms file" keeps the record store in files, so a save outlasts the MIDlet and a second
        // start can read it.
        Headless.main(new String[] { "--rms", "file", "FFslots" });
        phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // Screen 5 is the coin value screen. The brand screen may take up to 40 seconds.
        phone.waitFor("screen", 5, 40000);
        return phone;
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field;
        // Only fields declared by the class itself are found, not inherited ones.
        field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String name) throws Exception {
        return field(canvas, name).get(canvas);
    }

    int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int number(String name, int index) throws Exception {
        return Array.getInt(get(name), index);
    }

    void set(String name, Object value) throws Exception {
        field(canvas, name).set(canvas, value);
    }

    /** Copies the values into the canvas's array of that name. */
    void fill(String name, Object values) throws Exception {
        // The copy goes into the canvas's own array, so its reference stays the same. Entries past
        // the length of values keep their old contents.
        System.arraycopy(values, 0, get(name), 0, Array.getLength(values));
    }

    /**
     * The first method with the name is called, so overloads are not told apart. Exceptions it
     * throws come wrapped in InvocationTargetException.
     */
    Object call(String name, Object... args) throws Exception {
        Method methods[];
        methods = canvas.getClass().getDeclaredMethods();
        for (int n = 0; n < methods.length; ++n) {
            if (methods[n].getName().equals(name)) {
                methods[n].setAccessible(true);
                return methods[n].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Thread loop() throws Exception {
        return (Thread) field(midlet, "thread").get(midlet);
    }

    /** Holds a key for that long; the game loop needs about 62 ms a frame to see it. */
    void press(int key, long millis) throws Exception {
        call("keyPressed", new Integer(key));
        Thread.sleep(millis);
        call("keyReleased", new Integer(key));
        // The pause after release keeps the next press from merging with this one.
        Thread.sleep(100);
    }

    void press(int key) throws Exception {
        // 150 ms spans at least two frames of about 62 ms.
        press(key, 150);
    }

    void pressAction(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    void waitFor(String name, int value, long millis) throws Exception {
        long end;
        end = System.currentTimeMillis() + millis;
        while (number(name) != value) {
            // The check polls every 10 ms and fails once the time runs out.
            if (System.currentTimeMillis() > end) fail(name + " stayed " + number(name) + ", expected " + value);
            Thread.sleep(10);
        }
    }

    /** Waits for the dialog, closes it with fire and returns its text. */
    String closeDialog() throws Exception {
        String text;
        // Screen 4 is the dialog.
        waitFor("screen", 4, 10000);
        text = (String) get("messageText");
        pressAction(Canvas.FIRE);
        Thread.sleep(150);
        // The dialog must be gone within 150 ms of fire.
        if (number("screen") == 4) fail("dialog stayed open");
        return text;
    }

    /** Gives the game a random source that returns these draws from nextInt() in order. */
    void draws(final int... values) throws Exception {
        set("random", new Random() {
            // Only nextInt() returns the given values. A draw past the last value throws
            // ArrayIndexOutOfBoundsException.
            private int next;

            public int nextInt() {
                return values[next++];
            }
        });
    }
}
