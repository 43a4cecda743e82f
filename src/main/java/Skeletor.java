/*
 * MIDlet entry point: the constructor builds one MainCanvas, startApp shows it and starts its
 * thread, and pauseApp forwards to hideNotify, ignoring any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skeletor extends MIDlet {

	private Display display;
	private MainCanvas canvas;

	static {
		System.gc();
	}

	public Skeletor() {
		display = Display.getDisplay(this);
		if (canvas == null) {
			canvas = new MainCanvas(this);
		}
	}

	public void startApp() {
		try {
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			canvas.startThread();
		} catch (Exception e) {
		}
	}

	public final void pauseApp() {
		try {
			canvas.hideNotify();
		} catch (Exception e) {
		}
	}

	public final void destroyApp(boolean unconditional) {
	}
}
