import javax.microedition.midlet.MIDlet;

public class GloftLVNI extends MIDlet
{
	private static final long ID = -1L;

	public static GloftLVNI instance;

	public static GameCanvas game;

	public GloftLVNI()
	{
		// Set before constructing c so that its constructor can already reach the MIDlet through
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
		((MIDlet)(this)).notifyPaused();
	}

	public final void destroyApp( boolean condition )
	{
		// Runs while game and instance are still set; they are cleared afterwards.
		GameCanvas.clearDisplay();
		game = null;
		instance = null;
		((MIDlet)(this)).notifyDestroyed();
	}
}
