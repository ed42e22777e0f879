/*
 * Fetches bytes from HTTP URLs or bundled resources and posts url-encoded forms to paths under
 * serverUrl. request keeps the last HTTP status in code, which sendLike checks right after its
 * call.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient
{
	private static int code;

	public static void fetch(TextReader r)
	{
		try
		{
			// Any failure leaves data unchanged, which is an empty array for a new TextReader.
			r.data = r.url.toLowerCase().startsWith("http://") ? request(r.url, null) : read(NetworkClient.class.getResourceAsStream(r.url));
		}
		catch (Exception e) {}
	}

	public static boolean sendLike(String title)
	{
		try
		{
			request(AppSettings.serverUrl + "like", "title=" + encode(title));
			return code == HttpConnection.HTTP_OK;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static String postComment(String key, String name, String text)
	{
		try
		{
			byte[] b = request(AppSettings.serverUrl + "comments?page=" + encode(key), "name=" + encode(name) + "&text=" + encode(text));
			// An empty reply gives null; any other body comes back as one char per byte, and a
			// network error gives a fixed message instead.
			return b.length == 0 ? null : new String(b, "ISO-8859-1");
		}
		catch (IOException e)
		{
			return "Server unreachable";
		}
	}

	static String encode(String s)
	{
		StringBuffer r = new StringBuffer();
		try
		{
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++)
			{
				int c = b[i] & 0xFF;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) r.append((char) c);
				else r.append('%').append(Integer.toHexString(0x100 + c).substring(1));
			}
		}
		catch (UnsupportedEncodingException e) {}
		return r.toString();
	}

	private static byte[] request(String url, String body) throws IOException
	{
		HttpConnection c = (HttpConnection) Connector.open(url);
		try
		{
			if (body != null)
			{
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream o = c.openOutputStream();
				o.write(body.getBytes());
				o.close();
			}
			// The status is read before the body; closing in finally releases the connection even
			// on error.
			code = c.getResponseCode();
			return read(c.openInputStream());
		}
		finally
		{
			c.close();
		}
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
