import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class JobsTest extends Emu
{
	@Before
	public void root() throws Exception
	{
		start();
		assertEquals("Меню", ((MenuScreen) screen()).getTitle());
	}

	@Test
	public void submenuAndBackKeepsSelection() throws Exception
	{
		open(0, MenuScreen.class);
		MenuScreen sub = (MenuScreen) screen();
		assertEquals("Раздел", sub.getTitle());
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals("Пустое меню", sub.getSelectedText());
		press(canvas.getKeyCode(Canvas.FIRE), MenuScreen.class);
		press(-7, MenuScreen.class);
		assertEquals("Пустое меню", ((MenuScreen) screen()).getSelectedText());
		press(-7, MenuScreen.class);
		assertEquals("Раздел", ((MenuScreen) screen()).getSelectedText());
		canvas.keyPressed(-7);
		until(() -> screen() instanceof ConfirmScreen);
		press(-7, MenuScreen.class);
	}

	@Test
	public void pageShowsTextAndLinks() throws Exception
	{
		open(1, PageScreen.class);
		PageScreen page = (PageScreen) screen();
		assertTrue(((Vector) get(page, "lines")).contains("Конец страницы."));
		press(-6, MenuScreen.class);
		open(1, MenuScreen.class);
		assertEquals("mailto:reader@example.org", page.getLinkUrl(1));
		assertEquals("Ссылки", ((MenuScreen) screen()).getTitle());
		assertArrayEquals(new String[] {"Сайт", "Почта"}, page.getLinkTitles());
		press(-7, MenuScreen.class);
		press(-7, PageScreen.class);
		press(-7, MenuScreen.class);
		assertEquals("Страница", ((MenuScreen) screen()).getSelectedText());
	}

	@Test
	public void menuPictureSpansScreen() throws Exception
	{
		assertEquals(AppSettings.screenWidth, ((MenuScreen) screen()).getIcon().getWidth());
	}

	@Test
	public void backFromMusicPageResumesBackground() throws Exception
	{
		Player background = (Player) get(new MediaPlayer(), "player");
		until(() -> MediaPlayer.getMusicPosition() > 500000);
		open(1, PageScreen.class);
		long position = (Long) get(canvas, "musicPosition");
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
		canvas.keyPressed(-6);
		until(() -> get(canvas, "commentForm") != null);
		((TextField) get(canvas, "nameField")).setString("Анна");
		((TextField) get(canvas, "commentField")).setString("Привет");
		canvas.commandAction((javax.microedition.lcdui.Command) get(canvas, "okCommand"), NDGE.display.getCurrent());
		until(() -> ((Vector) get(screen(), "lines")).contains("Привет"));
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
		AppSettings.load();
		assertTrue(AppSettings.getLikedPages().contains("/txt/page.txt"));
		open(3, PageScreen.class);
		assertTrue(((Vector) get(screen(), "lines")).contains("Мне нравится: 1"));
		press(-7, MenuScreen.class);
		RecordStore.deleteRecordStore("settings");
		AppSettings.load();
	}

	@Test
	public void settingsAreSavedAndLoaded() throws Exception
	{
		open(4, MenuScreen.class);
		MenuScreen settings = (MenuScreen) screen();
		settings.setSelected(1);
		canvas.keyPressed(-6);
		until(() -> AppSettings.settingValues[1] == 80 && !settings.busy);
		settings.setSelected(5);
		canvas.keyPressed(-6);
		until(() -> settings.getSelectedText().equals("Шрифт: Большой"));
		press(-7, MenuScreen.class);
		AppSettings.load();
		assertEquals(80, AppSettings.settingValues[1]);
		assertEquals(3, AppSettings.settingValues[5]);
		RecordStore.deleteRecordStore("settings");
		AppSettings.load();
	}
}
