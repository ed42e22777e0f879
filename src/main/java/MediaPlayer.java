/*
 * Loads and scales images, plays looping MIDI background music and slides a captured screen during
 * transitions, all through static state. loadImage records success or failure in status, which
 * callers read with getStatus. The music calls expect openMusic to run first; with no player they
 * do nothing. playTransition draws the image that takeSnapshot sized to the screen.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayer
{
	private static int status;
	private static Player player;
	private static Image snapshot;

	public static Image loadImage(String name)
	{
		TextReader r = new TextReader(name, false, false);
		NetworkClient.fetch(r);
		try
		{
			status = 0;
			return Image.createImage(r.data, 0, r.data.length);
		}
		catch (Exception e)
		{
			status = -1;
			return null;
		}
	}

	public static int getStatus()
	{
		return status;
	}

	public static Image scaleImage(Image img, int w, int h, boolean keepRatio)
	{
		int sw = img.getWidth(), sh = img.getHeight();
		// With keepRatio the height follows the width, so a 100×50 image scaled to width 40 gets
		// height 20.
		if (keepRatio) h = sh * w / sw;
		int[] src = new int[sw * sh];
		int[] dst = new int[w * h];
		img.getRGB(src, 0, sw, 0, 0, sw, sh);
		for (int y = 0; y < h; y++)
		{
			// Uses nearest-neighbour sampling: with a source 100 wide and a target 40 wide, target
			// column 39 reads source column 39*100/40 = 97.
			for (int x = 0; x < w; x++) dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
		}
		return Image.createRGBImage(dst, w, h, true);
	}

	public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb)
	{
		int[] row = new int[w];
		for (int i = 0; i < w; i++) row[i] = argb;
		// drawRGB with alpha processing blends each one-pixel row over what is already drawn.
		for (int i = 0; i < h; i++) g.drawRGB(row, 0, w, x, y + i, w, 1, true);
	}

	public static void openMusic(String name)
	{
		TextReader r = new TextReader(name, false, false);
		NetworkClient.fetch(r);
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(r.data), "audio/midi");
			// A loop count of -1 repeats the tune forever; realizing here leaves playMusic only
			// the start.
			player.setLoopCount(-1);
			player.realize();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

	public static void playMusic()
	{
		try
		{
			player.start();
			// The volume is reapplied from the stored setting after each start.
			setVolume(AppSettings.settingValues[1]);
		}
		catch (Exception e) {}
	}

	public static void stopMusic()
	{
		try
		{
			player.stop();
		}
		catch (Exception e) {}
	}

	public static void closeMusic()
	{
		if (player != null) player.close();
		player = null;
	}

	public static long getMusicPosition()
	{
		return player == null ? -1 : player.getMediaTime();
	}

	public static void setMusicPosition(long position)
	{
		try
		{
			player.setMediaTime(position);
		}
		catch (Exception e) {}
	}

	public static void setVolume(int level)
	{
		try
		{
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		}
		catch (Exception e) {}
	}

	public static Image takeSnapshot()
	{
		if (snapshot == null || snapshot.getWidth() != AppSettings.screenWidth || snapshot.getHeight() != AppSettings.screenHeight) snapshot = Image.createImage(AppSettings.screenWidth, AppSettings.screenHeight);
		return snapshot;
	}

	public static void playTransition(boolean forward, PageCanvas canvas, Graphics g)
	{
		// Runs six frames 30 ms apart, drawing the snapshot at 5/6, 4/6 … 0 of the width, right of
		// its place when forward and left otherwise, ending fully in place.
		for (int i = 5; i >= 0; i--)
		{
			g.drawImage(snapshot, (forward ? i : -i) * AppSettings.screenWidth / 6, 0, Graphics.TOP | Graphics.LEFT);
			canvas.flushGraphics();
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e) {}
		}
	}

	public static void releaseSnapshot()
	{
		snapshot = null;
	}
}
