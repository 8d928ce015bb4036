import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one Game, which then runs the whole program on its
 * own thread and ends it through destroyApp.
 */
public class Main extends MIDlet {

	/**
	 * The running MIDlet, set before Game is created, since Game's constructor asks for its Display.
	 */
	public static Main midlet;

	/**
	 * startApp also runs when the phone resumes the MIDlet, which must not create a second Game.
	 */
	protected void startApp() {
		if (midlet != this) {
			midlet = this;
			new Game();
		}
	}

	/**
	 * Game pauses itself through hideNotify, so nothing is done here.
	 */
	protected void pauseApp() {
	}

	/**
	 * Called by Game.run once its loop ends; tells the phone the MIDlet is finished.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
