/*
 * Draws a list of strings either as a full screen with background, title and optional picture, or
 * as a popup box above the soft-key bar, and moves the selection by keys or taps. The left soft
 * key or fire sends event 1 and the right soft key sends event 2; act passes the event and the
 * selected index to handleMenuAction. setArea must be called before the first draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends InputHandler
{
	private String title, backLabel;
	private String[] items;
	private Image picture;
	private boolean popup;
	private int x, width, height, selected, top, rows, itemsY, itemHeight;

	public MenuScreen(String title, String[] items, Image picture, String backLabel, boolean popup, PageCanvas canvas, Graphics g)
	{
		super(canvas, g);
		this.title = title;
		this.items = items;
		this.picture = picture;
		this.backLabel = backLabel;
		this.popup = popup;
	}

	public final void setArea(int x, int width, int height)
	{
		this.x = x;
		this.width = width;
		this.height = height;
	}

	public final void setSelected(int index)
	{
		selected = index;
	}

	public final String getSelectedText()
	{
		return items[selected];
	}

	public final String getTitle()
	{
		return title;
	}

	public final Image getIcon()
	{
		return picture;
	}

	public final void setItems(String[] items)
	{
		this.items = items;
		repaint();
	}

	public final void relayout()
	{
		repaint();
	}

	protected void act()
	{
		listener.handleMenuAction(this, event, selected);
	}

	protected void draw(Graphics gr)
	{
		AppSettings.beginDraw(gr);
		itemHeight = AppSettings.fontHeight + 4;
		if (popup)
		{
			// Popup rows leave room for both bars and one spare row: with height 320 and 20-pixel
			// items and bars, (320-40)/20-1 gives 13 rows.
			rows = Math.min(items.length, (height - 2 * AppSettings.headerHeight) / itemHeight - 1);
			itemsY = height - AppSettings.footerHeight - rows * itemHeight - 4;
			gr.setColor(AppSettings.config[2]);
			gr.fillRect(x - 2, itemsY - 2, width + 4, rows * itemHeight + 4);
		}
		else
		{
			drawBackground(gr);
			AppSettings.drawTitle(title, "", picture, gr);
			itemsY = AppSettings.headerHeight + (picture == null ? 0 : picture.getHeight()) + 4;
			rows = (height - AppSettings.footerHeight - itemsY) / itemHeight;
		}
		// Moves top only as far as needed to keep the selected row inside the visible window.
		if (selected >= top + rows) top = selected - rows + 1;
		if (selected < top) top = selected;
		gr.setClip(x, 0, width, height);
		for (int i = top; i < items.length && i < top + rows; i++)
		{
			int y = itemsY + (i - top) * itemHeight;
			gr.setColor(AppSettings.config[4]);
			if (i == selected) gr.fillRect(x, y, width, itemHeight);
			gr.setColor(AppSettings.config[i == selected ? 5 : 1]);
			gr.drawString(items[i], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		AppSettings.endDraw(gr);
		drawSoftKeys("Выбор", backLabel, gr);
	}

	public void onKeyPressed(int code)
	{
		int action = code == -6 || code == -7 ? 0 : canvas.getGameAction(code);
		// Back is checked before the empty test, so an empty menu can still be left.
		if (code == -7) fire(2);
		else if (items.length == 0) return;
		else if (code == -6 || action == Canvas.FIRE) fire(1);
		else if (action == Canvas.UP || action == Canvas.DOWN)
		{
			// Adding length-1 steps back with wraparound: with 5 items, UP from 0 gives (0+4)%5 =
			// 4.
			selected = (selected + (action == Canvas.UP ? items.length - 1 : 1)) % items.length;
			repaint();
		}
	}

	public void onPointerPressed(int px, int py)
	{
		int i = top + (py - itemsY) / itemHeight;
		// Taps above the list must be rejected explicitly, because integer division rounds a small
		// negative offset to 0, which would pick the top row.
		if (py < itemsY || i >= top + rows || i >= items.length) return;
		selected = i;
		repaint();
	}
}
