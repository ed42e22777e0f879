/**
 * Holds a byte buffer and a read position. Comment and like URLs are built from serverUrl and
 * fetched at once, while other URLs need NetworkClient.fetch; readLine returns bytes up to '\n' as
 * chars, drops '\r' and sets done at the end.
 */
public final class TextReader
{
	public boolean done;
	String url;
	byte[] data = new byte[0];
	int pos;

	public TextReader(String url, boolean comments, boolean likes)
	{
		this.url = comments || likes ? AppSettings.serverUrl + (comments ? "comments" : "likes") + "?page=" + NetworkClient.encode(url) : url;
		if (comments || likes) NetworkClient.fetch(this);
	}

	public String readLine()
	{
		StringBuffer b = new StringBuffer();
		for (; pos < data.length && data[pos] != '\n'; pos++)
		{
			if (data[pos] != '\r') b.append((char) (data[pos] & 0xFF));
		}
		pos++;
		done = pos >= data.length;
		return b.toString();
	}

	public boolean isEnd()
	{
		return pos >= data.length;
	}

	public void close()
	{
		data = new byte[0];
	}
}
