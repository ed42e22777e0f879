/*
 * Checks lower-level rules: TextDecoder decoding and header detection, TextReader line splitting,
 * PageScreen word wrapping and image lines, the value cycles in handleMenuAction, and how
 * NetworkClient and the comment form react to server errors and an unreachable server. reader
 * builds a TextReader over raw bytes by filling its data field directly.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class RulesTest extends Emu
{
	private static TextReader reader(String bytes)
	{
		TextReader r = new TextReader("", false, false);
		r.data = new byte[bytes.length()];
		for (int i = 0; i < bytes.length(); i++) r.data[i] = (byte) bytes.charAt(i);
		return r;
	}

	@Test
	public void decodingAndLines() throws Exception
	{
		assertEquals("Ёж и ёлка", TextDecoder.decode("\u00A8\u00E6 \u00E8 \u00B8\u00EB\u00EA\u00E0", 1));
		TextReader r = reader("\u00EF\u00BB\u00BF\u00D0\u00AF\r\nb");
		// The byte-order mark sets encoding[0] to 2 and is consumed, since the next line holds
		// only the two bytes after it; \r\n ends that line, and done turns true only after the
		// last line is read.
		TextDecoder.readHeader(r, false);
		assertEquals(2, AppSettings.encoding[0]);
		assertEquals("Я", TextDecoder.decode(r.readLine(), 2));
		assertFalse(r.done);
		assertEquals("b", r.readLine());
		assertTrue(r.done && r.isEnd());
		// Without a mark the encoding falls back to config[6].
		TextDecoder.readHeader(reader("\u00C0"), false);
		assertEquals(AppSettings.config[6], AppSettings.encoding[0]);
	}

	@Test
	public void wrapping() throws Exception
	{
		Image img = Image.createImage(10, 30);
		PageScreen page = new PageScreen("t", new String[0], new String[0], new Image[] {img}, false, false, canvas, null);
		// The width leaves 4 pixels beyond "aaaa bbbb", so the first line keeps its trailing space
		// and "cc" wraps; [IMG0] becomes the Image itself, and the long unbroken word is split so
		// each later line fits within width - 4.
		int width = AppSettings.font.stringWidth("aaaa bbbb") + 4;
		page.setBounds(0, 0, width, 100);
		page.setText("aaaa bbbb cc\r[IMG0]\rxxxxxxxxxxxxxxxxxxxxxxxx\r");
		java.util.Vector lines = (java.util.Vector) get(page, "lines");
		assertEquals("aaaa bbbb ", lines.elementAt(0));
		assertEquals("cc", lines.elementAt(1));
		assertSame(img, lines.elementAt(2));
		for (int i = 3; i < lines.size(); i++) assertTrue(AppSettings.font.stringWidth((String) lines.elementAt(i)) <= width - 4);
		assertTrue(lines.size() > 4);
		int before = lines.size();
		// A smaller font followed by setBounds rewraps the same text into fewer lines;
		// resetSettings afterwards reloads the stored settings.
		AppSettings.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		page.setBounds(0, 0, width, 100);
		assertTrue(lines.size() < before);
		resetSettings();
	}

	@Test
	public void settingSteps() throws Exception
	{
		open(4, MenuScreen.class);
		MenuScreen settings = (MenuScreen) screen();
		// Repeated actions on the same item cycle: volume goes 80, 100, then back to 0; font goes
		// 3, then 1, which gives Font.SIZE_SMALL.
		for (int volume : new int[] {80, 100, 0})
		{
			canvas.handleMenuAction(settings, 1, 1);
			assertEquals(volume, AppSettings.settingValues[1]);
		}
		for (int font : new int[] {3, 1})
		{
			canvas.handleMenuAction(settings, 1, 5);
			assertEquals(font, AppSettings.settingValues[5]);
		}
		assertEquals(Font.SIZE_SMALL, AppSettings.font.getSize());
		press(-7, MenuScreen.class);
		resetSettings();
	}

	@Test
	public void serverErrors() throws Exception
	{
		startServer();
		// An empty name is rejected by the server, whose message comes back as bytes decoded with
		// encoding 2.
		assertEquals("Заполните имя и комментарий", TextDecoder.decode(NetworkClient.postComment("k", "", "x"), 2));
		open(2, PageScreen.class);
		key(-6);
		until(() -> get(canvas, "commentForm") != null);
		Form form = (Form) get(canvas, "commentForm");
		canvas.commandAction((Command) get(canvas, "okCommand"), form);
		// After OK with both fields empty, the form stays current and still holds two items.
		assertEquals(2, form.size());
		canvas.commandAction((Command) get(canvas, "backCommand"), form);
		assertTrue(((InputHandler) screen()).shown);
		press(-7, MenuScreen.class);
		// Port 1 on localhost refuses connections, so sendLike returns false and postComment
		// returns the "Server unreachable" text.
		AppSettings.serverUrl = "http://localhost:1/";
		assertFalse(NetworkClient.sendLike("t"));
		assertEquals("Server unreachable", NetworkClient.postComment("k", "a", "b"));
		assertTrue(new TextReader("k", true, false).isEnd());
	}
}
