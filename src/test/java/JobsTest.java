/*
 * Runs end-to-end scenarios on the shared emulator through Emu's helpers: walking submenus and
 * back, reading page lines and link lists, keeping background music position across a page,
 * posting comments and likes to the local server, and storing settings. Every test returns to the
 * main menu before it ends, because the next test's root check expects it. Tests that change
 * stored settings call resetSettings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.*;

public class JobsTest extends Emu
{
	@Test
	public void submenuAndBackKeepsSelection() throws Exception
	{
		open(0, MenuScreen.class);
		assertEquals("Раздел", menu().getTitle());
		key(canvas.getKeyCode(Canvas.DOWN));
		assertEquals("Пустое меню", menu().getSelectedText());
		press(canvas.getKeyCode(Canvas.FIRE), MenuScreen.class);
		press(-7, MenuScreen.class);
		assertEquals("Пустое меню", menu().getSelectedText());
		press(-7, MenuScreen.class);
		assertEquals("Раздел", menu().getSelectedText());
		// key is used instead of press because going back from the top menu shows a ConfirmScreen,
		// not a MenuScreen; the next -7 then returns to the menu.
		key(-7);
		until(() -> screen() instanceof ConfirmScreen);
		press(-7, MenuScreen.class);
	}

	@Test
	public void pageShowsTextAndLinks() throws Exception
	{
		open(1, PageScreen.class);
		// The page is kept before its links menu opens, so its link titles and URLs can still be
		// read while that menu is current.
		PageScreen page = (PageScreen) screen();
		assertTrue(lines().contains("Конец страницы."));
		press(-6, MenuScreen.class);
		open(1, MenuScreen.class);
		assertEquals("Ссылки", menu().getTitle());
		assertArrayEquals(new String[] {"Сайт", "Почта"}, page.getLinkTitles());
		assertEquals("mailto:reader@example.org", page.getLinkUrl(1));
		press(-7, MenuScreen.class);
		press(-7, PageScreen.class);
		press(-7, MenuScreen.class);
		assertEquals("Страница", menu().getSelectedText());
	}

	@Test
	public void menuPictureSpansScreen() throws Exception
	{
		assertEquals(AppSettings.screenWidth, menu().getIcon().getWidth());
	}

	@Test
	public void backFromMusicPageResumesBackground() throws Exception
	{
		Object background = get(new MediaPlayer(), "player");
		until(() -> MediaPlayer.getMusicPosition() > 500000);
		open(1, PageScreen.class);
		// Position saved on the canvas when the page opened; after going back, playback must
		// resume at or after it and less than 500000 units later, which shows it resumed rather
		// than restarted.
		long position = (Long) get(canvas, "musicPosition");
		// Opening a page with music replaces the background player object.
		assertNotSame(background, get(new MediaPlayer(), "player"));
		press(-7, MenuScreen.class);
		assertTrue(MediaPlayer.getMusicPosition() >= position);
		assertTrue(MediaPlayer.getMusicPosition() < position + 500000);
	}

	@Test
	public void commentIsPostedAndShown() throws Exception
	{
		startServer();
		open(2, PageScreen.class);
		key(-6);
		until(() -> get(canvas, "commentForm") != null);
		((TextField) get(canvas, "nameField")).setString("Анна");
		((TextField) get(canvas, "commentField")).setString("Привет");
		// okCommand is fired straight through commandAction, as the form's command listener would
		// be.
		canvas.commandAction((Command) get(canvas, "okCommand"), NDGE.display.getCurrent());
		until(() -> lines().contains("Привет"));
		assertEquals("Анна", AppSettings.userName);
		press(-7, MenuScreen.class);
	}

	@Test
	public void likeIsSentAndRemembered() throws Exception
	{
		startServer();
		open(1, PageScreen.class);
		press(-6, MenuScreen.class);
		press(-6, PageScreen.class);
		assertFalse(((PageScreen) screen()).isLikeEnabled());
		press(-7, MenuScreen.class);
		// Reloading from the record store shows the liked page was persisted, not only held in
		// memory.
		AppSettings.load();
		assertTrue(AppSettings.getLikedPages().contains("/txt/page.txt"));
		// The server process is already running, so this only sets serverUrl again; its in-memory
		// like count carries over and the page at item 3 shows 1.
		startServer();
		open(3, PageScreen.class);
		assertTrue(lines().contains("Мне нравится: 1"));
		press(-7, MenuScreen.class);
		resetSettings();
	}

	@Test
	public void settingsAreSavedAndLoaded() throws Exception
	{
		open(4, MenuScreen.class);
		MenuScreen settings = menu();
		settings.setSelected(1);
		key(-6);
		// One action on item 1 steps the value from its default to 80; item 5 steps the font to 3,
		// shown as "Шрифт: Большой".
		until(() -> AppSettings.settingValues[1] == 80);
		settings.setSelected(5);
		key(-6);
		until(() -> settings.getSelectedText().equals("Шрифт: Большой"));
		press(-7, MenuScreen.class);
		AppSettings.load();
		assertEquals(80, AppSettings.settingValues[1]);
		assertEquals(3, AppSettings.settingValues[5]);
		resetSettings();
	}
}
