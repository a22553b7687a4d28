/*
 * MIDP entry point: startApp creates the single GameCanvas, shows it and runs it on its own
 * thread; destroyApp clears the display and drops the canvas.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	static cMIDlet instance;
	static GameCanvas game;

	public cMIDlet() {

		instance = this;

	}

	public void startApp() {
		// Resuming after pauseApp keeps the existing canvas and thread.
		if (game == null) {
			game = new GameCanvas();
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		game = null;
		System.gc();
	}
}
