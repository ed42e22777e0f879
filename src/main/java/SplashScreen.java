/*
 * Fills the background and draws the bundled splash image centred, drawing into the rotation
 * buffer when rotation is on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends InputHandler
{
	public SplashScreen(PageCanvas canvas, Graphics g)
	{
		super(canvas, AppSettings.rotated ? AppSettings.rotatedGraphics : g);
	}

	protected void draw(Graphics gr)
	{
		drawBackground(gr);
		Image img = MediaPlayer.loadImage("/sys/splash.png");
		if (img != null) gr.drawImage(img, AppSettings.screenWidth / 2, AppSettings.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
	}
}
