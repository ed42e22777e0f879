/*
 * Picks a text's encoding and turns strings that hold one char per byte into text. readHeader
 * skips a UTF-8 byte-order mark and stores 2, or the configured default, in AppSettings.encoding.
 * decode then rebuilds UTF-8 for 2, maps bytes through a table for 1, or returns the input
 * unchanged.
 */
import java.io.UnsupportedEncodingException;

public final class TextDecoder
{
	private static final String CP1251 = "ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—?™љ›њќћџ\u00A0ЎўЈ¤Ґ¦§Ё©Є«¬\u00AD®Ї°±Ііґµ¶·ё№є»јЅѕї";

	public static void readHeader(TextReader r, boolean fromServer)
	{
		byte[] d = r.data;
		boolean mark = d.length > 2 && d[0] == (byte) 0xEF && d[1] == (byte) 0xBB && d[2] == (byte) 0xBF;
		if (mark) r.pos = 3;
		AppSettings.encoding[0] = mark || fromServer ? 2 : AppSettings.config[6];
	}

	public static String decode(String raw, int encoding)
	{
		if (encoding == 2)
		{
			byte[] b = new byte[raw.length()];
			for (int i = 0; i < b.length; i++) b[i] = (byte) raw.charAt(i);
			try
			{
				return new String(b, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return raw;
			}
		}
		if (encoding != 1) return raw;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			// Bytes from 0xC0 up shift by 0x350, so 0xC0 becomes U+0410; bytes 0x80 to 0xBF index
			// the table, so 0x85 takes its sixth char.
			s.append(c >= 0xC0 ? (char) (c + 0x350) : (c >= 0x80 ? CP1251.charAt(c - 0x80) : c));
		}
		return s.toString();
	}
}
