/*
 * Shows a centred question box with soft-key labels and blocks a caller until a soft key is
 * pressed. waitForAnswer waits on this object. onKeyPressed stores 1 for the left soft key (-6) or
 * 0 for the right (-7) and wakes the waiter, after which getResult returns that value.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmScreen extends InputHandler
{
	private String question;
	private boolean yesNo;
	private int result = -1;

	public ConfirmScreen(String question, boolean yesNo, PageCanvas canvas, Graphics g)
	{
		super(canvas, g);
		this.question = question;
		this.yesNo = yesNo;
	}

	public final void render()
	{
		draw(g);
	}

	protected void draw(Graphics gr)
	{
		AppSettings.beginDraw(gr);
		int h = AppSettings.fontHeight * 3;
		int y = (AppSettings.screenHeight - h) / 2;
		gr.setColor(AppSettings.config[2]);
		gr.fillRect(4, y, AppSettings.screenWidth - 8, h);
		gr.setColor(AppSettings.config[3]);
		gr.drawString(question, AppSettings.screenWidth / 2, y + AppSettings.fontHeight, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys("Да", yesNo ? "Нет" : "", gr);
		AppSettings.endDraw(gr);
	}

	public final synchronized void onKeyPressed(int code)
	{
		// Even when the right label is empty, the right soft key still answers 0.
		if (code != -6 && code != -7) return;
		result = code == -6 ? 1 : 0;
		notifyAll();
	}

	public final synchronized void waitForAnswer()
	{
		while (result == -1)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e) {}
		}
	}

	public final int getResult()
	{
		return result;
	}
}
