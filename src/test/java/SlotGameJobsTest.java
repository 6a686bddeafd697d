/*
 * Drives a running game with simulated key presses through each player job in turn, and checks
 * canvas fields after each step. The tests run in name order, and each one starts on the screen
 * and button cursor the previous test left. test03 begins on Bet One, test04 moves right to Spin,
 * and test06 moves right again to Bet Max. Phone.draws fixes each spin's symbols and jackpot
 * growth, so balances can be worked out exactly. test12 stores its expected values in saved, and
 * test13 restarts on the same home folder to see them restored.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job, in the order a player meets them: one start serves the jobs up to Quit, and
 * a second start serves Resume. Money is in hundredths.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotGameJobsTest {
    private static final String TOO_LOW = "Your account balance is too low to place this bet.";

    private static Phone phone;
    /**
     * Values read just before Quit, in the order the record stores them, for test13 to compare
     * after the restart.
     */
    private static int saved[];

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.freshHome("jobs");
        phone = Phone.start();
    }

    private static void fire() throws Exception {
        phone.pressAction(Canvas.FIRE);
    }

    /** Goes left to Bet One, bets one coin and spins with these draws. */
    private static void betOneAndSpin(int lefts, int... draws) throws Exception {
        // lefts is the number of steps left from the current button to reach Bet One. The first
        // fire sets bet level 1, RIGHT moves to Spin, and the draws are set just before the
        // spinning fire.
        for (int n = 0; n < lefts; ++n) phone.pressAction(Canvas.LEFT);
        fire();
        phone.pressAction(Canvas.RIGHT);
        phone.draws(draws);
        fire();
    }

    private static void spinToEnd() throws Exception {
        // Waiting for 1 first keeps the wait for 0 from passing before the spin has started.
        phone.waitFor("gameState", 1, 5000);
        phone.waitFor("gameState", 0, 15000);
    }

    private static void assertReelsShowSymbols() throws Exception {
        // A reel at rest sits at symbol × symbolHeight, and its target equals its position.
        for (int r = 0; r < 3; ++r) {
            assertEquals(phone.number("symbols", r) * phone.number("symbolHeight"), phone.number("reelPos", r));
            assertEquals(phone.number("reelPos", r), phone.number("reelTarget", r));
        }
    }

    @Test
    public void test01Start() throws Exception {
        Thread.sleep(300);
        assertTrue("the canvas was hidden and stops repainting", ((Boolean) phone.get("visible")).booleanValue());
        assertEquals(50000, phone.number("balance"));
        assertEquals(200000, phone.number("jackpot"));
        assertReelsShowSymbols();
    }

    @Test
    public void test02CoinValue() throws Exception {
        // coinIndex wraps over three values: RIGHT goes 0, 1, 2 and back to 0, and LEFT from 0
        // goes to 2.
        int keys[] = { Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT };
        int expected[] = { 1, 2, 0, 2, 0 };
        for (int n = 0; n < keys.length; ++n) {
            phone.pressAction(keys[n]);
            assertEquals(expected[n], phone.number("coinIndex"));
        }
        fire();
        assertEquals(1, phone.number("screen"));
        // The first coin is worth 10 hundredths, so each coin bet below costs 10.
        assertEquals(10, phone.number("coinValues", 0));
    }

    @Test
    public void test03BetOne() throws Exception {
        // Each fire on Bet One raises the level and wraps from 3 to 1. The balance stays at 50000
        // because nothing is paid before the spin.
        int expected[] = { 1, 2, 3, 1 };
        for (int n = 0; n < expected.length; ++n) {
            fire();
            assertEquals(expected[n], phone.number("betLevel"));
        }
        assertEquals(50000, phone.number("balance"));
        // A balance of 5 cannot cover a coin of 10, so fire shows the dialog and clears the bet to
        // level 0. The balance is then put back.
        phone.set("balance", new Integer(5));
        fire();
        assertEquals(TOO_LOW, phone.closeDialog());
        assertEquals(0, phone.number("betLevel"));
        phone.set("balance", new Integer(50000));
    }

    @Test
    public void test04Spin() throws Exception {
        StringBuffer order;
        phone.pressAction(Canvas.RIGHT);
        fire();
        assertEquals("Click a bet button to begin playing.", phone.closeDialog());
        // Three of symbol 2 pay 10 times the bet; the jackpot grows by the last draw.
        betOneAndSpin(1, 2, 2, 2, 7);
        // Polls every 5 ms and records each reel the first time its reelState is 2, until all
        // three are recorded. The reels must stop left to right.
        phone.waitFor("gameState", 1, 5000);
        order = new StringBuffer();
        while (order.length() < 3) {
            for (int r = 0; r < 3; ++r) {
                if (phone.number("reelState", r) == 2 && order.toString().indexOf("" + r) < 0) order.append(r);
            }
            Thread.sleep(5);
        }
        assertEquals("012", order.toString());
        assertEquals("You won 1 EUR!", phone.closeDialog());
        // The bet costs 10, and ten coins of 10 pay 100, shown as 1 EUR. The jackpot grows from
        // 200000 by the last draw, 7.
        assertEquals(50000 - 10 + 100, phone.number("balance"));
        assertEquals(200007, phone.number("jackpot"));
        assertReelsShowSymbols();
        phone.waitFor("gameState", 0, 5000);
    }

    @Test
    public void test05Jackpot() throws Exception {
        // A losing spin whose jackpot draw is 123.
        betOneAndSpin(1, 3, 4, 5, 123);
        phone.waitFor("screen", 10, 15000);
        fire();
        // The whole jackpot of 200007 is added to 50090, the balance test04 left, less this bet of
        // 10. The jackpot then falls back to 200000.
        assertEquals("You won 2000.07 EUR!", phone.closeDialog());
        assertEquals(50090 - 10 + 200007, phone.number("balance"));
        assertEquals(200000, phone.number("jackpot"));
        phone.waitFor("gameState", 0, 5000);
    }

    @Test
    public void test06BetMax() throws Exception {
        phone.pressAction(Canvas.RIGHT);
        // Bet Max costs three coins, 30, so a balance of 29 is too low and no spin starts.
        phone.set("balance", new Integer(29));
        fire();
        assertEquals(TOO_LOW, phone.closeDialog());
        assertEquals(0, phone.number("gameState"));
        // 250087 is what test05 left. The losing spin costs 30, and the jackpot grows by the last
        // draw, 29.
        phone.set("balance", new Integer(250087));
        phone.draws(3, 4, 5, 0, 29);
        fire();
        spinToEnd();
        assertEquals(250087 - 30, phone.number("balance"));
        assertEquals(200029, phone.number("jackpot"));
        assertEquals(1, phone.number("screen"));
    }

    @Test
    public void test07Hold() throws Exception {
        int kept0, kept1;
        kept0 = phone.number("reelPos", 0);
        kept1 = phone.number("reelPos", 1);
        phone.press(Canvas.KEY_NUM1);
        phone.press(Canvas.KEY_NUM2);
        phone.press(Canvas.KEY_NUM3);
        assertArrayEquals(new boolean[] { true, true, false }, (boolean[]) phone.get("held"));
        // No forced triple, the free reel draws 6, no jackpot, the jackpot grows by 3.
        betOneAndSpin(2, 0, 6, 0, 3);
        spinToEnd();
        assertArrayEquals(new int[] { 3, 4, 6 }, (int[]) phone.get("symbols"));
        assertEquals(kept0, phone.number("reelPos", 0));
        assertEquals(kept1, phone.number("reelPos", 1));
        phone.press(Canvas.KEY_NUM1);
        assertEquals("You can not hold any reel now, you need to spin a new round first.", phone.closeDialog());
        // Pressing a hold key after the round has ended clears the old holds.
        assertFalse(((boolean[]) phone.get("held"))[0]);
    }

    @Test
    public void test08Menu() throws Exception {
        int keys[] = { Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP };
        int expected[] = { 1, 2, 3, 0, 3 };
        // The menu is screen 2, and its cursor wraps both ways.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, phone.number("screen"));
        assertArrayEquals(new String[] { "New Game", "Set Coin Value", "Instructions", "Quit" }, (String[]) phone.get("menuItems"));
        for (int n = 0; n < keys.length; ++n) {
            phone.pressAction(keys[n]);
            assertEquals(expected[n], phone.number("menuCursor"));
        }
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.number("screen"));
    }

    @Test
    public void test09NewGame() throws Exception {
        phone.pressAction(Canvas.LEFT);
        fire();
        // Cleared by hand so the test can see New Game set it again.
        phone.set("holdLocked", Boolean.FALSE);
        phone.press(Phone.SOFT_LEFT);
        // The reopened menu has its cursor on New Game, so this fire resets the game. It takes its
        // symbols from these draws and lands on the coin value screen, 5.
        phone.draws(1, 2, 3);
        fire();
        phone.waitFor("screen", 5, 5000);
        assertEquals(50000, phone.number("balance"));
        assertEquals(200000, phone.number("jackpot"));
        assertEquals(0, phone.number("betLevel"));
        assertTrue(((Boolean) phone.get("holdLocked")).booleanValue());
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) phone.get("symbols"));
        assertReelsShowSymbols();
        fire();
        assertEquals(1, phone.number("screen"));
    }

    @Test
    public void test10SetCoinValue() throws Exception {
        // The button cursor is still on Bet One. Fire raises the bet to level 1, and picking a new
        // coin value then clears it to 0.
        fire();
        assertEquals(1, phone.number("betLevel"));
        phone.press(Phone.SOFT_LEFT);
        phone.pressAction(Canvas.DOWN);
        // SOFT_LEFT picks a menu item as fire does, and on the coin value screen it confirms the
        // choice.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, phone.number("screen"));
        phone.pressAction(Canvas.RIGHT);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.number("screen"));
        assertEquals(1, phone.number("coinIndex"));
        assertEquals(0, phone.number("betLevel"));
    }

    @Test
    public void test11Instructions() throws Exception {
        int down;
        phone.press(Phone.SOFT_LEFT);
        phone.pressAction(Canvas.DOWN);
        phone.pressAction(Canvas.DOWN);
        fire();
        assertEquals(3, phone.number("screen"));
        // Holding DOWN for 400 ms spans several frames of about 62 ms, so it scrolls more than one
        // line.
        assertTrue(phone.number("lineCount") > phone.number("visibleLines"));
        phone.press(phone.canvas.getKeyCode(Canvas.DOWN), 400);
        down = phone.number("scrollOffset");
        assertTrue(down > 1);
        phone.pressAction(Canvas.UP);
        assertTrue(phone.number("scrollOffset") < down);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.number("screen"));
    }

    @Test
    public void test12Quit() throws Exception {
        RecordStore records;
        DataInputStream data;
        // The cursor is still on Instructions, so one DOWN reaches Quit.
        phone.pressAction(Canvas.DOWN);
        saved = new int[] { phone.number("balance"), phone.number("jackpot"), ((Boolean) phone.get("holdLocked")).booleanValue() ? 1 : 0, phone.number("coinIndex"), phone.number("symbols", 0), phone.number("reelTarget", 0), phone.number("symbols", 1), phone.number("reelTarget", 1), phone.number("symbols", 2), phone.number("reelTarget", 2) };
        fire();
        assertEquals(11, phone.number("screen"));
        records = RecordStore.openRecordStore("FFWR", false);
        // Record 1 holds the balance and jackpot as ints, holdLocked as a boolean and coinIndex as
        // an int. Then each reel follows with its symbol as an int and its target as a short.
        data = new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
        records.closeRecordStore();
        assertEquals(saved[0], data.readInt());
        assertEquals(saved[1], data.readInt());
        assertEquals(saved[2] == 1, data.readBoolean());
        assertEquals(saved[3], data.readInt());
        for (int r = 0; r < 3; ++r) {
            assertEquals(saved[4 + 2 * r], data.readInt());
            assertEquals(saved[5 + 2 * r], data.readShort());
        }
        // Quitting must end the game loop thread, and the emulator's current MIDlet must change.
        phone.loop().join(25000);
        assertFalse(phone.loop().isAlive());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void test13Resume() throws Exception {
        // No freshHome call, so this start reads the record test12 checked, and each reel comes
        // back to rest at its saved target.
        phone = Phone.start();
        assertEquals(saved[0], phone.number("balance"));
        assertEquals(saved[1], phone.number("jackpot"));
        assertEquals(saved[2] == 1, ((Boolean) phone.get("holdLocked")).booleanValue());
        assertEquals(saved[3], phone.number("coinIndex"));
        for (int r = 0; r < 3; ++r) {
            assertEquals(saved[4 + 2 * r], phone.number("symbols", r));
            assertEquals(saved[5 + 2 * r], phone.number("reelPos", r));
        }
    }

    @Test
    public void test14ClosedByPhone() throws Exception {
        // An unconditional close from the phone must also end the loop thread.
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        phone.loop().join(5000);
        assertFalse(phone.loop().isAlive());
    }
}
