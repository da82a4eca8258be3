/*
 * Creates one GameScreen on the first startApp, shows it and starts its loop; destroyApp stops
 * that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows a GameScreen and runs its loop until the MIDlet is destroyed. */
public final class GameMidlet extends MIDlet {

	private GameScreen screen;

	protected void startApp()
	{
		// A second startApp keeps the existing screen and its thread.
		if(screen == null)
		{
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		screen.stop();
	}
}
