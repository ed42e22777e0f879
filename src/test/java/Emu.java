/*
 * Runs the app in a headless MicroEmulator for JUnit tests and gives subclasses helpers to drive
 * it. root starts the emulator once per JVM and checks that each test begins on the main menu. get
 * reads private fields by reflection, which is how screen, menu and lines reach the current
 * handler. key, press and open send key codes and then poll until the expected screen is showing.
 * startServer launches a local comment server process once and points AppSettings.serverUrl at it.
 * All helpers use the static canvas, so root must have run first.
 */
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;

import static org.junit.Assert.*;

public class Emu
{
	static PageCanvas canvas;
	static String serverUrl;

	@Before
	public void root() throws Exception
	{
		// canvas is static, so only the first test starts the emulator; later tests reuse it and
		// must finish on the main menu for the title check below to pass.
		if (canvas == null)
		{
			new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NDGE"})).start();
			until(() -> NDGE.display != null && NDGE.display.getCurrent() instanceof PageCanvas);
			canvas = (PageCanvas) NDGE.display.getCurrent();
			until(() -> screen() instanceof MenuScreen);
		}
		assertEquals("Меню", menu().getTitle());
	}

	static void startServer() throws Exception
	{
		if (serverUrl == null)
		{
			// Binding port 0 picks a free port; it is closed at once so the child server process
			// can bind the same number.
			ServerSocket s = new ServerSocket(0);
			int port = s.getLocalPort();
			s.close();
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CommentServer.java", "" + port).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Retries the connection until the child process accepts, so no test sends a request
			// before the server is listening.
			until(() -> { try { new Socket("localhost", port).close(); return true; } catch (Exception e) { return false; } });
			serverUrl = "http://localhost:" + port + "/";
		}
		AppSettings.serverUrl = serverUrl;
	}

	static void resetSettings() throws Exception
	{
		RecordStore.deleteRecordStore("settings");
		AppSettings.load();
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

	static MenuScreen menu() throws Exception
	{
		return (MenuScreen) screen();
	}

	static Vector lines() throws Exception
	{
		return (Vector) get(screen(), "lines");
	}

	static void until(Callable<Boolean> c) throws Exception
	{
		// Polls up to 100 times at 100 ms intervals, about 10 seconds; the final call then fails
		// the test if the condition still does not hold.
		for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(100);
		assertTrue(c.call());
	}

	static void key(int code) throws Exception
	{
		until(() -> !((InputHandler) screen()).busy);
		canvas.keyPressed(code);
	}

	static void press(int code, Class<?> next) throws Exception
	{
		Object old = screen();
		key(code);
		// Comparing with the old handler means a key that leaves the same screen in place does not
		// count as a transition; shown must also be set on the new one.
		until(() -> screen() != old && next.isInstance(screen()) && ((InputHandler) screen()).shown);
	}

	static void open(int item, Class<?> next) throws Exception
	{
		menu().setSelected(item);
		press(-6, next);
	}
}
