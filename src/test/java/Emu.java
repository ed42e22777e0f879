import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

public class Emu
{
	static PageCanvas canvas;
	static Process server;

	static synchronized void start() throws Exception
	{
		if (canvas != null) return;
		new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NDGE"})).start();
		until(() -> NDGE.display != null && NDGE.display.getCurrent() instanceof PageCanvas);
		canvas = (PageCanvas) NDGE.display.getCurrent();
		until(() -> get(canvas, "handler") instanceof MenuScreen);
	}

	static void startServer() throws Exception
	{
		if (server != null) return;
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CommentServer.java", "" + port).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		until(() -> { try { new Socket("localhost", port).close(); return true; } catch (Exception e) { return false; } });
		AppSettings.serverUrl = "http://localhost:" + port + "/";
	}

	static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object screen() throws Exception
	{
		return get(canvas, "handler");
	}

	static void until(Callable<Boolean> c) throws Exception
	{
		for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(100);
		assertTrue(c.call());
	}

	static void press(int code, Class<?> next) throws Exception
	{
		Object old = screen();
		canvas.keyPressed(code);
		until(() -> screen() != old && next.isInstance(screen()) && ((InputHandler) screen()).shown);
	}

	static void open(int item, Class<?> next) throws Exception
	{
		((MenuScreen) screen()).setSelected(item);
		press(-6, next);
	}
}
