/*
 * Entry point of the app. On first start it records the display, creates the canvas, loads
 * settings, sizes the layout and buffers, starts music if it is on and then opens the main menu on
 * its own thread. destroyApp saves settings and releases the player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class NDGE extends MIDlet implements Runnable
{
	public static NDGE midlet;
	public static Display display;
	private PageCanvas canvas;

	protected void startApp()
	{
		// The platform may call startApp again after a pause, so setup runs only once.
		if (canvas != null) return;
		midlet = this;
		display = Display.getDisplay(this);
		canvas = new PageCanvas();
		AppSettings.screenWidth = canvas.getWidth();
		AppSettings.screenHeight = canvas.getHeight();
		AppSettings.load();
		AppSettings.recalcLayout();
		AppSettings.resizeBuffers();
		display.setCurrent(canvas);
		if (AppSettings.musicEnabled)
		{
			MediaPlayer.openMusic("/snd/" + AppSettings.musicFile);
			MediaPlayer.playMusic();
		}
		new Thread(this).start();
	}

	public void run()
	{
		canvas.showMainMenu();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional)
	{
		AppSettings.save();
		MediaPlayer.stopMusic();
		MediaPlayer.closeMusic();
		notifyDestroyed();
	}
}
