// Stand-in for the app's comments and likes server, which is not to be had: keeps comments per page key
// and like counts per title in memory. Run: java stubs/CommentServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CommentServer
{
	public static void main(String[] args) throws Exception
	{
		Map<String, String> comments = new HashMap<>();
		Map<String, Integer> likes = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", e -> {
			Map<String, String> query = form(e.getRequestURI().getRawQuery()), body = form(new String(e.getRequestBody().readAllBytes(), UTF_8));
			String path = e.getRequestURI().getPath(), page = query.get("page"), out = "";
			int code = 200;
			synchronized (likes)
			{
				if (path.equals("/like")) likes.merge(body.get("title"), 1, Integer::sum);
				else if (path.equals("/likes")) out = "Мне нравится: " + likes.getOrDefault(page, 0);
				else if (!path.equals("/comments")) code = 404;
				else if (!e.getRequestMethod().equals("POST")) out = comments.getOrDefault(page, "");
				else if (body.getOrDefault("name", "").isEmpty() || body.getOrDefault("text", "").isEmpty()) out = "Заполните имя и комментарий";
				else comments.merge(page, body.get("name") + ":\n" + body.get("text") + "\n\n", String::concat);
			}
			byte[] b = out.getBytes(UTF_8);
			e.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			e.getResponseBody().write(b);
			e.close();
		});
		server.start();
	}

	static Map<String, String> form(String s)
	{
		Map<String, String> m = new HashMap<>();
		for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&"))
		{
			int i = p.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
		}
		return m;
	}
}
