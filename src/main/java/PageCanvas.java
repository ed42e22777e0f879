/*
 * Implements a full-screen canvas that moves the user through menu files and text pages, passing
 * every key and pointer event to whichever screen object is stored in handler. Opening a menu
 * pushes its title and URL onto menuTitles/menuUrls, and choosing an item pushes its index onto
 * selectionStack. goBack pops these stacks and reopens the parent menu with its old highlight.
 * Menu and page screens report choices through handleMenuAction and handlePageAction, which open
 * submenus, pages, settings, link lists, likes and comment forms. Text entry uses LCDUI
 * displayables whose commands return through commandAction, and flushGraphics turns the rotated
 * offscreen buffer onto the screen when rotation is on.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class PageCanvas extends GameCanvas implements CommandListener
{
	/**
	 * Receives every input event. It is set to null while a screen is built or torn down, so
	 * events that arrive meanwhile are dropped.
	 */
	private InputHandler handler;
	public Graphics screenGraphics;
	
	/**
	 * Parallel stacks of opened menus: the last entry is the current menu and earlier entries are
	 * its parents. Each grows by one in openMenu and shrinks in goBack.
	 */
	private String[] menuUrls, menuTitles;
	/**
	 * Targets of the current menu's items, in display order. Image entries are left out, so an
	 * item index from the menu indexes this array directly.
	 */
	private String[] itemUrls;
	/**
	 * Item index chosen at each menu level. It is pushed on selection and popped by goBack to
	 * restore the highlight, and sizeChanged reads its top to reopen the current page.
	 */
	private int[] selectionStack;
	private MenuScreen mainMenu, linksMenu, pageMenu, settingsMenu;
	private PageScreen pageScreen;
	/**
	 * Playback position of the background track, saved when a page or the music setting stops it;
	 * -1 means there is nothing to resume.
	 */
	private long musicPosition;
	private Command okCommand, backCommand;
	private TextBox linkBox;
	private Form commentForm;
	private TextField nameField, commentField;
	private String likeTitle, commentUrl, likeUrl;
	/**
	 * When false, the next sizeChanged skips relayout and then sets the flag back to true.
	 * commandAction clears it before returning to the canvas.
	 */
	private boolean resizeEnabled = false;

	public PageCanvas()
	{
		// Passing false keeps game keys delivered to keyPressed and the other key callbacks
		// instead of suppressing them.
		super(false);
		setFullScreenMode(true);
		// Set only after the switch to full screen, so a sizeChanged delivered during that switch
		// finds false and skips relayout.
		resizeEnabled = true;
		screenGraphics = getGraphics();
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, getWidth(), getHeight());
		flushGraphics();
		musicPosition = -1;
	}
	
	/**
	 * The splash screen becomes the handler while it shows, then openMenu replaces it with the
	 * root menu as the first stack level.
	 */
	public final void showMainMenu()
	{
		SplashScreen s = new SplashScreen(this, screenGraphics);
		handler = s;
		s.show();
		openMenu("Меню", "/sys/main.mnu", 0, true);
	}
	
	/**
	 * Pushes the menu onto the stack, reads title/target line pairs from url and shows a new
	 * MenuScreen with item selected highlighted. loadImage is passed as the transition's first
	 * argument: true when going forward, false when goBack returns.
	 */
	private void openMenu(String title, String url, int selected, boolean loadImage)
	{
		Graphics g = AppSettings.rotated ? AppSettings.rotatedGraphics : screenGraphics;
		// Clearing handler and mainMenu first means input during the load is ignored and the old
		// menu can be collected.
		handler = null;
		mainMenu = null;
		if (menuUrls == null) menuUrls = new String[0];
		if (menuTitles == null) menuTitles = new String[0];
		// The stacks grow by copying into arrays one longer; for example, [root] becomes [root,
		// url] with the new title at the same index.
		String[] newUrls = new String[menuUrls.length+1];
		String[] newTitles = new String[menuTitles.length+1];
		System.arraycopy(menuUrls, 0, newUrls, 0, menuUrls.length);
		System.arraycopy(menuTitles, 0, newTitles, 0, menuTitles.length);
		newTitles[newTitles.length-1] = title;
		newUrls[newUrls.length-1] = url;
		menuUrls = newUrls;
		menuTitles = newTitles;
		itemUrls = new String[0];
		System.gc();
		TextReader text = new TextReader(url, false, false);
		Vector titles = new Vector();
		Vector urls = new Vector();
		NetworkClient.fetch(text);
		String u = new String();
		String t = new String();
		String l = new String();
		Image img = null;
		TextDecoder.readHeader(text, false);
		// entries come in pairs: title line, then target line
		while (true)
		{
			// A loop ends when a read at end of input returns an empty line. A final title with no
			// target line is therefore dropped.
			t = text.readLine();
			if (text.isEnd() && t.length() == 0) break;
			t = TextDecoder.decode(t, AppSettings.encoding[0]);
			u = text.readLine();
			if (text.isEnd() && u.length() == 0) break;
			u = TextDecoder.decode(u, AppSettings.encoding[0]);
			l = t.toLowerCase();
			// A title starting with "[img" sets the menu's header image instead of adding an item,
			// and a later image entry replaces an earlier one. A load status of -1 leaves no
			// image.
			if (l.startsWith("[img"))
			{
				img = MediaPlayer.loadImage((u.startsWith("http://") ? "" : "/img/") + u);
				if (MediaPlayer.getStatus() == -1)
				{
					img = null;
				}
				else
				{
					if (l.endsWith("_r]"))
					{
						// For an "_r]" entry, the image is scaled to the screen width and keeps
						// its own height.
						img = MediaPlayer.scaleImage(img, AppSettings.screenWidth, img.getHeight(), true);
					}
				}
			}
			else
			{
				titles.addElement(t);
				urls.addElement(u);
			}
		}
		String[] tt = new String[titles.size()];
		titles.copyInto(tt);
		itemUrls = new String[urls.size()];
		urls.copyInto(itemUrls);
		// never returns if the reader has not finished
		if (!text.done)
		{
			text.done = true;
			while (true)
			{
				text.done = true;
			}
		}
		text.close();
		System.gc();
		// The back label is used when a parent menu exists (stack length above 1), and the exit
		// label at the root.
		mainMenu = new MenuScreen(title, tt, img, menuUrls.length > 1 ? "Назад" : "Выход", false, this, g);
		// Left offset 10 and width screenWidth-20; sizeChanged reapplies the same area.
		mainMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
		mainMenu.setSelected(selected);
		if (AppSettings.transitionsEnabled)
		{
			mainMenu.setSnapshot(MediaPlayer.takeSnapshot());
			MediaPlayer.playTransition(loadImage, this, g);
		}
		mainMenu.setListener(this);
		handler = mainMenu;
		mainMenu.show();
	}
	
	/**
	 * Builds one text string from the page, with lines ending in '\r' and images replaced by
	 * numbered placeholders. Marker lines switch music, collect trailing links or enable liking.
	 * With loadComments, url is kept as the target for posting comments.
	 */
	private void openPage(String title, String url, boolean loadComments, boolean loadLikeInfo)
	{
		Graphics g = AppSettings.rotated ? AppSettings.rotatedGraphics : screenGraphics;
		if (loadComments)
		{
			commentUrl = url;
		}
		TextReader text = new TextReader(url, loadComments, loadLikeInfo);
		String t = new String();
		String u = new String();
		String s = new String();
		Vector urls = new Vector();
		Vector pictures = new Vector();
		Vector titles = new Vector();
		// fetch runs only for plain pages; for comment and like pages the reader is instead built
		// with those flags.
		if (!loadComments && !loadLikeInfo) NetworkClient.fetch(text);
		boolean likeReceived = false;
		// Counts only images that loaded, so placeholder numbers match indices in the images
		// array. If the second of three [img] entries fails, the third becomes "[IMG1]".
		int i = 0;
		Image img;
		TextDecoder.readHeader(text, loadComments || loadLikeInfo);
		while (true)
		{
			t = text.readLine();
			t = TextDecoder.decode(t, AppSettings.encoding[0]);
			// Unlike openMenu, the line is decoded before the end-of-input check.
			if (text.isEnd() && t.length() == 0) break;
			if (t.trim().toLowerCase().equals("[img]"))
			{
				u = text.readLine();
				u = TextDecoder.decode(u, AppSettings.encoding[0]);
				img = MediaPlayer.loadImage((u.toLowerCase().startsWith("http://") ? "" : "/img/") + u);
				if (MediaPlayer.getStatus() != -1)
				{
					pictures.addElement(img);
					t = "[IMG" + Integer.toString(i) + "]";
					i++;
				}
				else
				{
					// A failed image drops both the marker and its path line from the text.
					continue;
				}
			}
			else if (t.trim().toLowerCase().equals("[mus]"))
			{
				if (AppSettings.musicEnabled)
				{
					u = text.readLine();
					u = TextDecoder.decode(u, AppSettings.encoding[0]);
					// The current track's position is saved before switching, so goBack can resume
					// it. When music is off, the path line is still consumed so it does not show
					// as text.
					musicPosition = MediaPlayer.getMusicPosition();
					MediaPlayer.stopMusic();
					MediaPlayer.closeMusic();
					MediaPlayer.openMusic((u.startsWith("http://") ? "" : "/snd/") + u);
					MediaPlayer.playMusic();
				}
				else
				{
					text.readLine();
				}
				continue;
			}
			else if (t.trim().toLowerCase().equals("[url]"))
			{
				// the rest of the file is a list of link pairs
				do
				{
					// The do-while reads at least one title/URL pair, even when [url] is the last
					// line.
					t = text.readLine();
					t = TextDecoder.decode(t, AppSettings.encoding[0]);
					titles.addElement(t);
					t = text.readLine();
					t = TextDecoder.decode(t, AppSettings.encoding[0]);
					urls.addElement(t);
				} while (!text.isEnd());
				break;
			}
			else if (t.trim().toLowerCase().equals("[like]"))
			{
				Vector liked;
				// The marker is ignored if this url is already in the liked list. Otherwise liking
				// is enabled and the title and URL are remembered for the page menu.
				if ((liked = AppSettings.getLikedPages()) != null && liked.indexOf(url) != -1) continue;
				likeReceived = true;
				likeTitle = title;
				likeUrl = url;
				continue;
			}
			// Only ordinary lines and image placeholders reach here; marker lines never appear in
			// the page text.
			s += t + '\r';
		}
		String[] linkTitles = new String[titles.size()];
		titles.copyInto(linkTitles);
		String[] linkUrls = new String[urls.size()];
		urls.copyInto(linkUrls);
		Image[] images = new Image[pictures.size()];
		pictures.copyInto(images);
		// never returns if the reader has not finished
		if (!text.done)
		{
			text.done = true;
			while (true)
			{
				text.done = true;
			}
		}
		text.close();
		pageScreen = new PageScreen(title, linkUrls, linkTitles, images, loadComments, likeReceived, this, g);
		// The page fills the area between header and footer: height is screenHeight minus
		// headerHeight plus footerHeight.
		pageScreen.setBounds(0, AppSettings.headerHeight, AppSettings.screenWidth, AppSettings.screenHeight-(AppSettings.headerHeight+AppSettings.footerHeight));
		pageScreen.setText(s);
		if (AppSettings.transitionsEnabled)
		{
			pageScreen.setSnapshot(MediaPlayer.takeSnapshot());
			MediaPlayer.playTransition(true, this, g);
		}
		handler = pageScreen;
		pageScreen.setListener(this);
		pageScreen.show();
		System.gc();
	}
	
	/**
	 * Lets another screen take over input directly.
	 */
	public final void setHandler(InputHandler ic)
	{
		handler = ic;
	}
	
	/**
	 * When rotated, drawing goes to rotatedImage (screenWidth by screenHeight). That image is
	 * drawn turned 90 degrees onto the real graphics, whose clip swaps the two sizes.
	 * super.flushGraphics then shows the offscreen buffer.
	 */
	public final void flushGraphics()
	{
		if (AppSettings.rotated)
		{
			screenGraphics.setClip(0, 0, AppSettings.screenHeight, AppSettings.screenWidth);
			screenGraphics.drawRegion(AppSettings.rotatedImage, 0, 0, AppSettings.screenWidth, AppSettings.screenHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		super.flushGraphics();
	}
	
	/**
	 * Each input callback forwards to the current handler, or drops the event when there is none.
	 */
	public final void keyPressed(int keyCode)
	{
		if (handler != null) handler.onKeyPressed(keyCode);
	}
	
	public final void keyReleased(int code)
	{
		if (handler != null) handler.onKeyReleased(code);
	}
	
	public final void keyRepeated(int code)
	{
		if (handler != null) handler.onKeyRepeated(code);
	}
	
	public final void pointerPressed(int x, int y)
	{
		if (handler != null) handler.onPointerPressed(x, y);
	}
	
	public final void pointerReleased(int x, int y)
	{
		if (handler != null) handler.onPointerReleased(x, y);
	}
	
	public final void pointerDragged(int x, int y)
	{
		if (handler != null) handler.onPointerDragged(x, y);
	}
	
	/**
	 * Runs only while the canvas is shown and resizeEnabled is set. It stores the new size,
	 * recomputes layout and buffers, and re-lays out each menu that still exists.
	 */
	public final void sizeChanged(int w, int h)
	{
		if (isShown() && resizeEnabled)
		{
			AppSettings.screenWidth = w;
			AppSettings.screenHeight = h;
			AppSettings.recalcLayout();
			AppSettings.resizeBuffers();
			if (mainMenu != null)
			{
				mainMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
				mainMenu.relayout();
			}
			if (linksMenu != null)
			{
				linksMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
				linksMenu.relayout();
			}
			if (settingsMenu != null)
			{
				settingsMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
				settingsMenu.relayout();
			}
			if (pageMenu != null)
			{
				pageMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
				pageMenu.relayout();
			}
			if (pageScreen != null)
			{	
				// A page that is not in front only gets new bounds. The front page is hidden and
				// rebuilt by replaying the main menu's selection of the top stacked index.
				if (!handler.equals(pageScreen))
				{
					pageScreen.setBounds(0, AppSettings.headerHeight, AppSettings.screenWidth, AppSettings.screenHeight-(AppSettings.headerHeight+AppSettings.footerHeight));
				}
				else
				{
					// reopen the current page so it is laid out for the new size
					pageScreen.hide();
					handleMenuAction(mainMenu, 1, selectionStack[selectionStack.length-1]);
				}
			}
		}
		// A call made while the flag is clear skips relayout but turns the flag back on for the
		// next resize.
		if (!resizeEnabled) resizeEnabled = true;
	}
	
	/**
	 * Shows a ConfirmScreen as the handler and blocks in waitForAnswer until it is answered. A
	 * result of 1 means yes. handler is left null, so the caller must install the next screen.
	 */
	private boolean askConfirm(String question, boolean exit)
	{
		Graphics g = AppSettings.rotated ? AppSettings.rotatedGraphics : screenGraphics;
		ConfirmScreen d = new ConfirmScreen(question, true, this, g);
		if (AppSettings.transitionsEnabled)
		{
			d.setSnapshot(MediaPlayer.takeSnapshot());
			MediaPlayer.playTransition(true, this, g);
		}
		handler = d;
		d.render();
		flushGraphics();
		d.waitForAnswer();
		handler = null;
		if (d.getResult() == 1) return true;
		return false;
	}
	
	private void confirmExit()
	{
		// A yes ends the application; otherwise the main menu returns with a backward transition.
		if (askConfirm("Выйти из приложения?", true)) NDGE.midlet.destroyApp(true);
		else
		{
			if (AppSettings.transitionsEnabled)
			{
				mainMenu.setSnapshot(MediaPlayer.takeSnapshot());
				MediaPlayer.playTransition(false, this, AppSettings.rotated ? AppSettings.rotatedGraphics : screenGraphics);
			}
			handler = mainMenu;
			mainMenu.show();
		}
	}
	
	private static String onOffLabel(int value)
	{
		if (value == 1) return "Вкл";
		return "Выкл";
	}
	
	/**
	 * Builds one label per setting from settingNames and the current value. Indices 1 and 3 show a
	 * percentage, and index 5 maps values 1, 2 and 3 to the three size names. An eighth item is
	 * added only when eight names exist.
	 */
	private String[] buildSettingsItems()
	{
		Vector items = new Vector();
		items.addElement(AppSettings.settingNames[0] + onOffLabel(AppSettings.settingValues[0]));
		items.addElement(AppSettings.settingNames[1] + Integer.toString(AppSettings.settingValues[1]) + "%");
		items.addElement(AppSettings.settingNames[2] + onOffLabel(AppSettings.settingValues[2]));
		items.addElement(AppSettings.settingNames[3] + Integer.toString(AppSettings.settingValues[3]) + "%");
		items.addElement(AppSettings.settingNames[4] + onOffLabel(AppSettings.settingValues[4]));
		items.addElement(AppSettings.settingNames[5] + (AppSettings.settingValues[5] == 1 ? "Малый" : (AppSettings.settingValues[5] == 2 ? "Средний" : "Большой")));
		items.addElement(AppSettings.settingNames[6] + onOffLabel(AppSettings.settingValues[6]));
		if (AppSettings.settingNames.length == 8) items.addElement(AppSettings.settingNames[7] + onOffLabel(AppSettings.settingValues[7]));
		String[] result = new String[items.size()];
		items.copyInto(result);
		items.removeAllElements();
		return result;
	}
	
	/**
	 * menu=true leaves the current menu. The stacks drop two levels and openMenu pushes the parent
	 * back, so stack [root, sub] becomes [] and then [root]. menu=false leaves a page, which is
	 * not on the stack, so one level is dropped and the menu that opened it is reopened.
	 */
	private void goBack(boolean menu)
	{
		handler = null;
		// At the root with menu=true there is no parent, so the exit confirmation is shown
		// instead; leaving a page always goes back.
		if (menuUrls != null && (menuUrls.length > 1 || !menu))
		{
			String title = menuTitles[menuTitles.length - (menu ? 2 : 1)];
			String url = menuUrls[menuUrls.length - (menu ? 2 : 1)];
			String[] urls = new String[menuUrls.length - (menu ? 2 : 1)];
			String[] titles = new String[menuTitles.length - (menu ? 2 : 1)];
			System.arraycopy(menuUrls, 0, urls, 0, urls.length);
			System.arraycopy(menuTitles, 0, titles, 0, titles.length);
			menuUrls = urls;
			menuTitles = titles;
			if (!menu)
			{
				pageScreen.hide();
				pageScreen = null;
				// resume the background music replaced by the page
				if (AppSettings.musicEnabled && musicPosition != -1)
				{
					// Restores the configured background track from the position saved when the
					// page changed the music.
					MediaPlayer.stopMusic();
					MediaPlayer.closeMusic();
					MediaPlayer.openMusic("/snd/" + AppSettings.musicFile);
					MediaPlayer.setMusicPosition(musicPosition);
					MediaPlayer.playMusic();
					musicPosition = -1;
				}
			}
			else
			{
				mainMenu.hide();
				mainMenu = null;
			}
			int sel = 0;
			if (selectionStack != null)
			{
				// Pops the level's selection so the reopened menu highlights the item that was
				// chosen from it.
				sel = selectionStack[selectionStack.length-1];
				int[] r = new int[selectionStack.length-1];
				System.arraycopy(selectionStack, 0, r, 0, r.length);
				selectionStack = r;
				System.gc();
			}
			System.gc();
			openMenu(title, url, sel, false);
		}
		else
		{
			confirmExit();
		}
	}
	
	/**
	 * event 1 means an item was chosen and event 2 means back. The menu argument is compared with
	 * each stored menu to find its source, and menus that are no longer stored are ignored.
	 */
	public final void handleMenuAction(MenuScreen menu, int event, int selected)
	{
		Graphics g = AppSettings.rotated ? AppSettings.rotatedGraphics : screenGraphics;
		if (menu.equals(mainMenu))
		{
			switch (event)
			{
				case 1: // item selected
				{
					String t = mainMenu.getSelectedText();
					if (selectionStack == null) selectionStack = new int[0];
					// The selection is pushed before the target is examined, whatever kind of
					// target it is.
					int[] r = new int[selectionStack.length+1];
					System.arraycopy(selectionStack, 0, r, 0, selectionStack.length);
					r[r.length-1] = selected;
					selectionStack = r;
					if (itemUrls[selected].toLowerCase().endsWith(".mnu"))
					{
						mainMenu.hide();
						openMenu(t, ((itemUrls[selected].toLowerCase().startsWith("http://") ? "" : "/mnu/") + itemUrls[selected]), 0, true);
					}
					else if (itemUrls[selected].toLowerCase().endsWith(".txt"))
					{
						mainMenu.hide();
						g.setClip(0, 0, AppSettings.screenWidth, AppSettings.screenHeight);
						// Dims the screen with half-opaque black (ARGB alpha 0x7F) and redraws the
						// title, so this frame stays visible while the page loads.
						MediaPlayer.fillTranslucent(g, 0, 0, AppSettings.screenWidth, AppSettings.screenHeight, 0x7F000000);
						AppSettings.beginDraw(g);
						AppSettings.drawTitle(menu.getTitle(), "", menu.getIcon(), g);
						AppSettings.endDraw(g);
						flushGraphics();
						openPage(t, ((itemUrls[selected].toLowerCase().startsWith("http://") ? "" : "/txt/") + itemUrls[selected]), false, false);
					}
					else if (itemUrls[selected].toLowerCase().trim().equals("[exit]"))
					{
						confirmExit();
					}
					else if (itemUrls[selected].toLowerCase().startsWith("[comment"))
					{
						mainMenu.hide();
						g.setClip(0, 0, AppSettings.screenWidth, AppSettings.screenHeight);
						MediaPlayer.fillTranslucent(g, 0, AppSettings.headerHeight, AppSettings.screenWidth, AppSettings.screenHeight-(AppSettings.headerHeight+AppSettings.footerHeight), 0x7F000000);
						flushGraphics();
						// Skips nine characters, "[comment" plus one separator, and takes the text
						// up to the last ']'. "[comment:abc]" gives "abc".
						openPage(t, itemUrls[selected].substring(9, itemUrls[selected].lastIndexOf(']')), true, false);
					}
					else if (itemUrls[selected].toLowerCase().startsWith("[like"))
					{
						mainMenu.hide();
						g.setClip(0, 0, AppSettings.screenWidth, AppSettings.screenHeight);
						MediaPlayer.fillTranslucent(g, 0, AppSettings.headerHeight, AppSettings.screenWidth, AppSettings.screenHeight-(AppSettings.headerHeight+AppSettings.footerHeight), 0x7F000000);
						flushGraphics();
						// Skips six characters, "[like" plus one separator, so "[like:abc]" gives
						// "abc".
						openPage(t, itemUrls[selected].substring(6, itemUrls[selected].lastIndexOf(']')), false, true);
					}
					else if (itemUrls[selected].toLowerCase().trim().equals("[settings]"))
					{
						mainMenu.hide();
						settingsMenu = new MenuScreen("Настройки", buildSettingsItems(), null, "Назад", false, this, g);
						settingsMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
						if (AppSettings.transitionsEnabled)
						{
							settingsMenu.setSnapshot(MediaPlayer.takeSnapshot());
							MediaPlayer.playTransition(true, this, g);
						}
						settingsMenu.setListener(this);
						handler = settingsMenu;
						settingsMenu.show();
					}
					break;
				}
				case 2: // back pressed
				{
					goBack(true);
					break;
				}
			}
		}
		else if (menu.equals(linksMenu))
		{
			switch (event)
			{
				case 1:
				{
					linksMenu.hide();
					String url = pageScreen.getLinkUrl(selected);
					okCommand = new Command("Перейти", Command.OK, 0);
					backCommand = new Command("Назад", Command.BACK, 0);
					// The link is shown in an editable box whose maximum size equals the URL's
					// length.
					linkBox = new TextBox(null, url, url.length(), 0);
					linkBox.addCommand(okCommand);
					linkBox.addCommand(backCommand);
					linkBox.setCommandListener(this);
					NDGE.display.setCurrent(linkBox);
					break;
				}
				case 2:
				{
					linksMenu.hide();
					linksMenu = null;
					handler = null;
					// Going back from the links list returns to the page, unless liking is still
					// enabled; in that case the page menu opens instead.
					if(!pageScreen.isLikeEnabled())
					{
						if (AppSettings.transitionsEnabled)
						{
							pageScreen.setSnapshot(MediaPlayer.takeSnapshot());
							MediaPlayer.playTransition(false, this, g);
						}
						pageScreen.setListener(this);
						handler = pageScreen;
						pageScreen.show();
					}
					else
					{
						handlePageAction(pageScreen, 5);
					}
					break;
				}
			}
		}
		else if (menu.equals(settingsMenu))
		{
			switch (event)
			{
				case 1:
				{
					// Items 0, 2, 4, 6 and 7 toggle between 0 and 1. Items 1 and 3 step by 20 and
					// wrap 100 to 0 (80, 100, 0). Item 5 cycles 1, 2, 3, 1.
					switch (selected)
					{
						case 0:
						case 2:
						case 4:
						case 6:
						case 7:
							AppSettings.settingValues[selected] = AppSettings.settingValues[selected] == 1 ? 0 : 1;
							break;
						case 1:
						case 3:
							if (AppSettings.settingValues[selected] < 100) AppSettings.settingValues[selected] += 20;
							else if (AppSettings.settingValues[selected] == 100) AppSettings.settingValues[selected] = 0;
							break;
						case 5:
							if (AppSettings.settingValues[5] < 3) AppSettings.settingValues[selected]++;
							else AppSettings.settingValues[selected] = 1;
							break;
					}
					// Only items 0, 1, 4, 5 and 6 take effect at once; the other values are only
					// stored.
					switch (selected)
					{
						case 0:
							AppSettings.musicEnabled = AppSettings.settingValues[0] == 1;
							// Turning music off saves the position; turning it on reopens the
							// track from that position. If no position was saved, -1 is passed to
							// setMusicPosition.
							switch (AppSettings.settingValues[0])
							{
								case 0:
									musicPosition = MediaPlayer.getMusicPosition();
									MediaPlayer.stopMusic();
									MediaPlayer.closeMusic();
									break;
								case 1:
									MediaPlayer.stopMusic();
									MediaPlayer.closeMusic();
									MediaPlayer.openMusic("/snd/" + AppSettings.musicFile);
									MediaPlayer.setMusicPosition(musicPosition);
									MediaPlayer.playMusic();
									musicPosition = -1;
									break;
							}
							break;
						case 1:
							if (AppSettings.musicEnabled) MediaPlayer.setVolume(AppSettings.settingValues[1]);
							break;
						case 4:
							switch (AppSettings.settingValues[4])
							{
								case 0:
									AppSettings.backgroundImage = null;
									break;
								case 1:
									AppSettings.loadBackground(AppSettings.backgroundSource);
									break;
							}
							// The background choice is also copied into config slot 17.
							AppSettings.config[17] = AppSettings.settingValues[4];
							break;
						case 5:
							switch (AppSettings.settingValues[5])
							{
								case 1:
									AppSettings.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
									break;
								case 2:
									AppSettings.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
									break;
								case 3:
									AppSettings.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
									break;
							}
							// fontHeight must follow font, since layout code reads the cached
							// height.
							AppSettings.fontHeight = AppSettings.font.getHeight();
							break;
						case 6:
							AppSettings.transitionsEnabled = AppSettings.settingValues[6] == 1;
							// Turning transitions off also releases the held snapshot.
							if (!AppSettings.transitionsEnabled) MediaPlayer.releaseSnapshot();
							break;
					}
					// Labels are rebuilt so the menu shows the new value.
					settingsMenu.setItems(buildSettingsItems());
					break;
				}
				case 2:
				{
					settingsMenu.hide();
					settingsMenu = null;
					handler = null;
					// Settings are saved only when leaving the settings menu.
					AppSettings.save();
					if (AppSettings.transitionsEnabled)
					{
						mainMenu.setSnapshot(MediaPlayer.takeSnapshot());
						MediaPlayer.playTransition(false, this, g);
					}
					handler = mainMenu;
					mainMenu.show();
					break;
				}
			}
		}
		else if (menu.equals(pageMenu))
		{
			switch (event)
			{
				case 1:
				{
					switch (selected)
					{
						case 0:
							// On a failed like, the menu stays open. On success, the page is
							// marked liked and the menu is closed by replaying its back event.
							if (NetworkClient.sendLike(likeTitle))
							{
								AppSettings.addLikedPage(likeUrl);
								pageScreen.setLikeEnabled(false);
								handleMenuAction(pageMenu, 2, 0);
								likeUrl = null;
								likeTitle = null;
							}
							break;
						case 1:
							pageMenu.hide();
							pageMenu = null;
							handler = null;
							handlePageAction(pageScreen, 3);
							break;
					}
					break;
				}
				case 2:
				{
					pageMenu.hide();
					pageMenu = null;
					handler = null;
					if (AppSettings.transitionsEnabled)
					{
						pageScreen.setSnapshot(MediaPlayer.takeSnapshot());
						MediaPlayer.playTransition(false, this, g);
					}
					pageScreen.setListener(this);
					handler = pageScreen;
					pageScreen.show();
					break;
				}
			}
		}
	}
	
	/**
	 * Events: 1 back, 2 autoscroll, 3 links list, 4 comment form, 5 page menu.
	 */
	public final void handlePageAction(PageScreen page, int event)
	{
		Graphics g = AppSettings.rotated ? AppSettings.rotatedGraphics : screenGraphics;
		switch (event)
		{
			case 1: // back
			{
				goBack(false);
				break;
			}
			case 2: // toggle autoscroll
			{
				// The page's autoscroll flips only on a yes, but the page is shown again either
				// way.
				if (askConfirm(pageScreen.isAutoScroll() ? "Отключить автоскролл" : "Включить автоскролл?", true))
				{
					pageScreen.setAutoScroll(!pageScreen.isAutoScroll());
				}
				if (AppSettings.transitionsEnabled)
				{
					pageScreen.setSnapshot(MediaPlayer.takeSnapshot());
					MediaPlayer.playTransition(false, this, g);
				}
				handler = pageScreen;
				pageScreen.show();
				break;
			}
			case 3: // links list
			{
				pageScreen.hide();
				linksMenu = new MenuScreen("Ссылки", page.getLinkTitles(), null, "Назад", true, this, g);
				linksMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
				if (AppSettings.transitionsEnabled)
				{
					linksMenu.setSnapshot(MediaPlayer.takeSnapshot());
					MediaPlayer.playTransition(true, this, g);
				}
				linksMenu.setListener(this);
				handler = linksMenu;
				linksMenu.show();
				break;
			}
			case 4: // add comment
			{
				pageScreen.hide();
				commentForm = new Form("Добавить комментарий");
				okCommand = new Command("Добавить", Command.OK, 0);
				backCommand = new Command("Назад", Command.BACK, 0);
				// The name is prefilled from the saved user name, limited to 25 characters; the
				// comment allows 500.
				nameField = new TextField("Имя", AppSettings.userName, 25, 0);
				commentField = new TextField("Комментарий", "", 500, 0);
				commentForm.addCommand(okCommand);
				commentForm.addCommand(backCommand);
				commentForm.append(nameField);
				commentForm.append(commentField);
				commentForm.setCommandListener(this);
				NDGE.display.setCurrent(commentForm);
				break;
			}
			case 5: // page menu
			{
				pageScreen.hide();
				// The links item exists only when the page has links, so selection index 1 always
				// means links.
				pageMenu = new MenuScreen("Меню", page.hasLinks() ? new String[] {"Мне нравится", "Ссылки"} : new String[] {"Мне нравится"}, null, "Назад", true, this, g);
				pageMenu.setArea(10, AppSettings.screenWidth-20, AppSettings.screenHeight);
				if (AppSettings.transitionsEnabled)
				{
					pageMenu.setSnapshot(MediaPlayer.takeSnapshot());
					MediaPlayer.playTransition(true, this, g);
				}
				pageMenu.setListener(this);
				handler = pageMenu;
				pageMenu.show();
				break;
			}
		}
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (d.equals(linkBox))
		{
			if (c.equals(okCommand))
			{
				try
				{
					// A platform request the device cannot handle is ignored, and the text box
					// stays open.
					NDGE.midlet.platformRequest(linkBox.getString());
				}
				catch (ConnectionNotFoundException e) {}
			}
			else if (c.equals(backCommand))
			{
				// Clearing the flag before returning to the canvas makes the sizeChanged caused by
				// the switch skip relayout.
				resizeEnabled = false;
				NDGE.display.setCurrent(this);
				linksMenu.show();
				backCommand = null;
				okCommand = null;
				linkBox = null;
			}
		}
		else if (d.equals(commentForm))
		{
			if (c.equals(okCommand))
			{
				// Nothing happens unless both fields have text.
				if (nameField.getString().length() > 0 && commentField.getString().length() > 0)
				{
					// Both commands are removed while posting, so the form cannot be submitted
					// twice.
					commentForm.removeCommand(okCommand);
					commentForm.removeCommand(backCommand);
					AppSettings.userName = nameField.getString();
					AppSettings.save();
					String s;
					// a non-null result is an error message to show in the form
					if ((s = NetworkClient.postComment(commentUrl, nameField.getString(), commentField.getString())) != null)
					{
						// A non-null result is decoded with encoding 2 and appended to the form,
						// and only the back command is restored.
						commentForm.append(TextDecoder.decode(s, 2) + "\n");
						commentForm.addCommand(backCommand);
					}
					else
					{
						// On success, the page is reloaded from commentUrl in comment mode so the
						// new comment appears.
						openPage(pageScreen.getTitle(), commentUrl, true, false);
						NDGE.display.setCurrent(this);
						commentForm = null;
						nameField = null;
						commentField = null;
						backCommand = null;
						okCommand = null;
					}
				}
			}
			else if (c.equals(backCommand))
			{
				resizeEnabled = false;
				NDGE.display.setCurrent(this);
				// Here the flag is restored at once, so only a sizeChanged delivered during
				// setCurrent is skipped.
				resizeEnabled = true;
				pageScreen.show();
				commentForm = null;
				nameField = null;
				commentField = null;
				backCommand = null;
				okCommand = null;
			}
		}
	}
}
