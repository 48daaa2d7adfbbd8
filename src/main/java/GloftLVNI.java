import javax.microedition.midlet.MIDlet;

public class GloftLVNI extends MIDlet
{
	private static final long ID = -1L;

	public static GloftLVNI instance;

	public static GameCanvas game;

	public GloftLVNI()
	{
		// Set before constructing the canvas so that its constructor can already reach the MIDlet through
		// this static.
		instance = this;
		game = new GameCanvas();
	}

	public final void startApp()
	{
		game.setCurrent();
	}

	public final void pauseApp()
	{
		GameCanvas.pauseGame();
		notifyPaused();
	}

	public final void destroyApp( boolean unconditional )
	{
		// Runs while game and instance are still set; they are cleared afterwards.
		GameCanvas.clearDisplay();
		game = null;
		instance = null;
		notifyDestroyed();
	}
}
