/*
 * Shows a scrolling page of wrapped text lines and inline images, with the scroll percentage in
 * the title bar. setText wraps to the current width, so setBounds must come first, and it rewraps
 * when the size changes. Scrolling comes from keys, pointer drags and an optional timer that show
 * starts and hide stops. Key actions go through fire to handlePageAction.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageScreen extends InputHandler
{
	private String title, text;
	private String[] linkUrls, linkTitles;
	private Image[] images;
	private boolean comments, likeEnabled, autoScroll;
	/**
	 * position is the pixel offset of the view's top into the content; total is the content height
	 * in pixels.
	 */
	private int x, y, width, height, position, total, dragY;
	private Vector lines = new Vector();
	private Timer timer;

	public PageScreen(String title, String[] linkUrls, String[] linkTitles, Image[] images, boolean comments, boolean likeEnabled, PageCanvas canvas, Graphics g)
	{
		super(canvas, g);
		this.title = title;
		this.linkUrls = linkUrls;
		this.linkTitles = linkTitles;
		this.images = images;
		this.comments = comments;
		this.likeEnabled = likeEnabled;
		autoScroll = AppSettings.settingValues[2] == 1;
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		if (text != null) setText(text);
	}

	public final void setText(String s)
	{
		text = s;
		lines.removeAllElements();
		total = 0;
		// Only text ending in '\r' is taken, and each such segment is either an "[IMGn]" marker
		// naming images[n] or a paragraph to wrap.
		for (int start = 0, end; (end = s.indexOf('\r', start)) != -1; start = end + 1)
		{
			String p = s.substring(start, end);
			if (p.startsWith("[IMG") && p.endsWith("]"))
			{
				Image img = images[Integer.parseInt(p.substring(4, p.length() - 1))];
				lines.addElement(img);
				total += img.getHeight();
				continue;
			}
			do
			{
				int n = 0, cut = 0;
				// Grows n while the first n+1 chars fit within width minus 4, and keeps in cut the
				// position just after the last space seen.
				while (n < p.length() && AppSettings.font.substringWidth(p, 0, n + 1) <= width - 4)
				{
					if (p.charAt(n++) == ' ') cut = n;
				}
				// When the line stopped early, a following space stays on this line; otherwise the
				// break falls after the last space, or mid-word if there was none. For "ab cdef"
				// with five chars fitting, n=5 and cut=3, so "ab " is taken and "cdef" goes on.
				if (n < p.length()) n = p.charAt(n) == ' ' ? n + 1 : (cut > 0 ? cut : n);
				// Forces progress when not even one char fits; an empty segment still adds one
				// blank line of font height.
				if (n == 0) n = Math.min(1, p.length());
				lines.addElement(p.substring(0, n));
				total += AppSettings.fontHeight;
				p = p.substring(n);
			} while (p.length() > 0);
		}
		scroll(0);
	}

	public final String getTitle()
	{
		return title;
	}

	public final String getLinkUrl(int i)
	{
		return linkUrls[i];
	}

	public final String[] getLinkTitles()
	{
		return linkTitles;
	}

	public final boolean hasLinks()
	{
		return linkUrls.length > 0;
	}

	public final boolean isLikeEnabled()
	{
		return likeEnabled;
	}

	public final void setLikeEnabled(boolean enabled)
	{
		likeEnabled = enabled;
	}

	public final boolean isAutoScroll()
	{
		return autoScroll;
	}

	public final void setAutoScroll(boolean enabled)
	{
		autoScroll = enabled;
	}

	public void show()
	{
		super.show();
		if (!autoScroll || timer != null) return;
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				// Moves one pixel per tick, every 120 minus the speed setting in ms (80 ms at the
				// default 40), and turns auto-scroll off at the bottom.
				if (position < total - height) scroll(1);
				else
				{
					autoScroll = false;
					stopTimer();
				}
			}
		}, 0, 120 - AppSettings.settingValues[3]);
	}

	public void hide()
	{
		super.hide();
		stopTimer();
	}

	private void stopTimer()
	{
		if (timer != null) timer.cancel();
		timer = null;
	}

	private void scroll(int d)
	{
		// Clamps position to 0..total-height; when the content is shorter than the view, that
		// upper bound is negative and position stays 0.
		position = Math.max(0, Math.min(position + d, total - height));
		repaint();
	}

	protected void act()
	{
		listener.handlePageAction(this, event);
	}

	protected void draw(Graphics gr)
	{
		AppSettings.beginDraw(gr);
		drawBackground(gr);
		// Shows 100 when everything fits; otherwise position 50 of a 200-pixel range shows
		// 50*100/200 = 25%.
		AppSettings.drawTitle(title, (total > height ? position * 100 / (total - height) : 100) + "%", null, gr);
		gr.setClip(x, y, width, height);
		gr.setColor(AppSettings.config[1]);
		int ly = y - position;
		for (int i = 0; i < lines.size() && ly < y + height; i++)
		{
			Object o = lines.elementAt(i);
			int h = o instanceof Image ? ((Image) o).getHeight() : AppSettings.fontHeight;
			if (o instanceof Image) gr.drawImage((Image) o, x + width / 2, ly, Graphics.TOP | Graphics.HCENTER);
			else gr.drawString((String) o, x + 2, ly, Graphics.TOP | Graphics.LEFT);
			ly += h;
		}
		AppSettings.endDraw(gr);
		drawSoftKeys(comments ? "Добавить" : (likeEnabled ? "Меню" : (hasLinks() ? "Ссылки" : "")), "Назад", gr);
	}

	public void onKeyPressed(int code)
	{
		int action = code == -6 || code == -7 ? 0 : canvas.getGameAction(code);
		if (code == -7) fire(1);
		else if (code == -6 && (comments || likeEnabled || hasLinks())) fire(comments ? 4 : (likeEnabled ? 5 : 3));
		else if (action == Canvas.FIRE && !busy)
		{
			// Hides first, which stops the timer, and then reports event 2.
			hide();
			fire(2);
		}
		else if (action == Canvas.UP || action == Canvas.DOWN) scroll(action == Canvas.UP ? -AppSettings.fontHeight : AppSettings.fontHeight);
		else if (action == Canvas.LEFT || action == Canvas.RIGHT) scroll(action == Canvas.LEFT ? -height : height);
	}

	public void onPointerPressed(int px, int py)
	{
		dragY = py;
	}

	public void onPointerDragged(int px, int py)
	{
		scroll(dragY - py);
		dragY = py;
	}
}
