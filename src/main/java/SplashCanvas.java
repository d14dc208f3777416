/*
 * A full-screen canvas whose constructor starts an ActionThread. load fetches /splash.png, polls
 * Main's tick count every 50 ms until SHOW_TICKS have passed, then calls restartApp, while paint
 * fills black and centres the picture once loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen Main shows first. Its ActionThread loads the picture, keeps it on screen for
 * about a second, then hands the display to the game through Main.restartApp.
 */
final class SplashCanvas extends Canvas
{
	// about a second of Main's 50 ms ticks
	private static final int SHOW_TICKS = 20;

	private Main parent;
	Image image;
	Image[] images;
	byte[] data;
	Object cache;

	SplashCanvas(Main parent)
	{
		this.parent = parent;
		setFullScreenMode(true);
		new ActionThread(this).start();
	}

	final void load()
	{
		image = GameData.loadImage("/splash.png", null);
		// The deadline is taken after loading, so a slow load still shows the picture for the full
		// time.
		int until = parent.getTickCount() + SHOW_TICKS;
		while (parent.getTickCount() < until)
		{
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
			}
		}
		parent.restartApp();
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The field is read once, so one paint works with a single picture.
		Image picture = image;
		if (picture != null)
		{
			g.drawImage(picture, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
