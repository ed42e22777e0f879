/*
 * Base class for the app's screens: it holds the canvas and graphics to draw on, ignores input by
 * default and runs actions away from the input thread. A subclass calls fire with an event code.
 * fire starts a thread that runs act, and busy stays set until act returns. repaint draws only
 * while the screen is shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class InputHandler implements Runnable
{
	protected PageCanvas canvas, listener;
	protected Graphics g;
	protected boolean shown, busy;
	protected int event;

	protected InputHandler(PageCanvas canvas, Graphics g)
	{
		this.canvas = canvas;
		this.g = g;
	}

	public void onKeyPressed(int code) {}
	public void onKeyReleased(int code) {}
	public void onKeyRepeated(int code) {}
	public void onPointerPressed(int x, int y) {}
	public void onPointerReleased(int x, int y) {}
	public void onPointerDragged(int x, int y) {}

	protected abstract void draw(Graphics gr);

	protected void act() {}

	public final void run()
	{
		act();
		busy = false;
	}

	protected final void fire(int e)
	{
		// A second fire while act is still running is dropped, not queued.
		if (busy) return;
		busy = true;
		event = e;
		new Thread(this).start();
	}

	public final void setListener(PageCanvas l)
	{
		listener = l;
	}

	public final void setSnapshot(Image img)
	{
		// Draws the screen into the given image instead of the display.
		draw(img.getGraphics());
	}

	public void show()
	{
		shown = true;
		repaint();
	}

	public void hide()
	{
		shown = false;
	}

	protected final synchronized void repaint()
	{
		if (!shown) return;
		draw(g);
		canvas.flushGraphics();
	}

	protected static void drawBackground(Graphics gr)
	{
		gr.setColor(AppSettings.config[0]);
		gr.fillRect(0, 0, AppSettings.screenWidth, AppSettings.screenHeight);
		if (AppSettings.backgroundImage != null) gr.drawImage(AppSettings.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected static void drawSoftKeys(String left, String right, Graphics gr)
	{
		AppSettings.drawBar(AppSettings.screenHeight - AppSettings.footerHeight, left, right, gr);
	}
}
