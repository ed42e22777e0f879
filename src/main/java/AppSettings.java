/*
 * Loads and saves the app's settings and the display state that all screens share, and draws the
 * bars used by every screen. load reads colours and flags from a bundled config file, then
 * overlays the user's choices from a record store; save writes those choices back. At start, NDGE
 * calls load, then recalcLayout, then resizeBuffers, and the screens read these static fields
 * while drawing through beginDraw, drawBar and endDraw.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AppSettings
{
	public static int screenWidth, screenHeight, headerHeight, footerHeight, fontHeight;
	public static boolean rotated, musicEnabled, transitionsEnabled;
	public static Image rotatedImage, backgroundImage;
	public static Graphics rotatedGraphics;
	public static Font font;
	public static int[] encoding = new int[1];
	/**
	 * Eighteen values are parsed from the config file. Drawing code uses slots 0 to 5 as colours,
	 * slot 6 as the default text encoding and slot 17 as the background-image flag.
	 */
	public static int[] config = new int[18];
	/**
	 * Holds the user's choices in the same order as settingNames; load sets the defaults and may
	 * then replace them from the record store.
	 */
	public static int[] settingValues;
	public static String musicFile, backgroundSource, serverUrl, userName = "";
	public static String[] settingNames = {"Музыка: ", "Громкость: ", "Автоскролл: ", "Скорость автоскролла: ", "Фон: ", "Шрифт: ", "Переходы: ", "Поворот экрана: "};
	private static Vector likedPages;

	public static void load()
	{
		TextReader r = new TextReader("/sys/config.txt", false, false);
		NetworkClient.fetch(r);
		musicFile = r.readLine().trim();
		backgroundSource = r.readLine().trim();
		serverUrl = r.readLine().trim();
		for (int i = 0; i < config.length; i++) config[i] = Integer.parseInt(r.readLine().trim(), 16);
		// Defaults are music on, volume 60, autoscroll off, speed 40, background from config,
		// medium font, transitions on and no rotation.
		settingValues = new int[] {1, 60, 0, 40, config[17], 2, 1, 0};
		likedPages = new Vector();
		try
		{
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			// Record 1 holds eight ints, the user name, a count and that many liked-page strings,
			// in the same layout save writes; any exception is ignored, keeping the defaults for
			// whatever was not read.
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < settingValues.length; i++) settingValues[i] = in.readInt();
				userName = in.readUTF();
				for (int n = in.readInt(); n > 0; n--) likedPages.addElement(in.readUTF());
			}
			rs.closeRecordStore();
		}
		catch (Exception e) {}
		musicEnabled = settingValues[0] == 1;
		transitionsEnabled = settingValues[6] == 1;
		rotated = settingValues[7] == 1;
		// The stored choice overrides the config flag, so resizeBuffers loads a background only
		// when this value is 1.
		config[17] = settingValues[4];
		// Size 1 maps to small, 2 to medium and any other value to large.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, settingValues[5] == 1 ? Font.SIZE_SMALL : (settingValues[5] == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
		fontHeight = font.getHeight();
	}

	public static void save()
	{
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			for (int i = 0; i < settingValues.length; i++) out.writeInt(settingValues[i]);
			out.writeUTF(userName);
			out.writeInt(likedPages.size());
			for (int i = 0; i < likedPages.size(); i++) out.writeUTF((String) likedPages.elementAt(i));
			byte[] d = b.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) rs.setRecord(1, d, 0, d.length);
			else rs.addRecord(d, 0, d.length);
			rs.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static Vector getLikedPages()
	{
		// Returns null rather than an empty vector when nothing has been liked.
		return likedPages.size() == 0 ? null : likedPages;
	}

	public static void addLikedPage(String url)
	{
		likedPages.addElement(url);
		save();
	}

	/**
	 * Each call swaps width and height again while rotation is on, so it must run once per fresh
	 * pair of screen sizes; header and footer are one font height plus 4 pixels.
	 */
	public static void recalcLayout()
	{
		if (rotated)
		{
			int w = screenWidth;
			screenWidth = screenHeight;
			screenHeight = w;
		}
		headerHeight = footerHeight = fontHeight + 4;
	}

	public static void resizeBuffers()
	{
		// The rotation buffer is rebuilt only when rotation is on and its size no longer matches
		// the screen.
		if (rotated && (rotatedImage == null || rotatedImage.getWidth() != screenWidth || rotatedImage.getHeight() != screenHeight))
		{
			rotatedImage = Image.createImage(screenWidth, screenHeight);
			rotatedGraphics = rotatedImage.getGraphics();
		}
		if (config[17] == 1) loadBackground(backgroundSource);
	}

	public static void loadBackground(String name)
	{
		Image img = MediaPlayer.loadImage("/img/" + name);
		// A failed load sets status -1 and leaves no background; otherwise the image is stretched
		// to fill the screen.
		backgroundImage = MediaPlayer.getStatus() == -1 ? null : MediaPlayer.scaleImage(img, screenWidth, screenHeight, false);
	}

	public static void beginDraw(Graphics g)
	{
		g.setFont(font);
		headerHeight = footerHeight = fontHeight + 4;
	}

	public static void endDraw(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void drawTitle(String title, String info, Image icon, Graphics g)
	{
		drawBar(0, title, info, g);
		if (icon != null) g.drawImage(icon, screenWidth / 2, headerHeight, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawBar(int y, String left, String right, Graphics g)
	{
		g.setColor(config[2]);
		g.fillRect(0, y, screenWidth, headerHeight);
		g.setColor(config[3]);
		g.drawString(left, 2, y + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(right, screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
	}
}
