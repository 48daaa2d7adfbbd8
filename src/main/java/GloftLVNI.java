import javax.microedition.midlet.MIDlet;

public class GloftLVNI extends MIDlet
{
	private static final long ID = -1L;

	public static GloftLVNI instance;

	public static c game;

	public GloftLVNI()
	{
		// Set before constructing c so that its constructor can already reach the MIDlet through
		// this static.
		instance = this;
		game = new c();
	}

	public final void startApp()
	{
		game.a();
	}

	public final void pauseApp()
	{
		c.b();
		((MIDlet)(this)).notifyPaused();
	}

	public final void destroyApp( boolean condition )
	{
		// Runs while game and instance are still set; they are cleared afterwards.
		c.c();
		game = null;
		instance = null;
		((MIDlet)(this)).notifyDestroyed();
	}
}
