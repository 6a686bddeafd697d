/*
 * Shows the slot game canvas and runs it as a background thread, which is started once and told to
 * stop through the canvas exit flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FFslots extends MIDlet {

	public  Display display;
	private SlotGameCanvas gameCanvas;
	private Thread thread = null;

	public FFslots() {
		display = Display.getDisplay(this);
		gameCanvas = new SlotGameCanvas(this);
	}

	public final void startApp() {
		display.setCurrent(gameCanvas);
		// startApp runs again after each resume, so the null check stops a second game thread from
		// starting.
		if(thread == null) {
			thread = new Thread(gameCanvas);
			thread.start();
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional) {
		// Tell the canvas loop to stop
		gameCanvas.exit = true;
	}
}
