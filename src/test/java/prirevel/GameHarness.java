package prirevel;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server in this JVM, points the game's HTTP at it through the proxy setting,
 * and runs the real MIDlet in MicroEmulator's headless mode. Keys go in as the emulator delivers
 * them. Surefire gives each test class a JVM of its own.
 */
public class GameHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	static Object server;

	public static MainCanvas start() throws Exception {
		Class stub = Class.forName("StandInServer");
		server = stub.getMethod("start", new Class[] { int.class }).invoke(null, new Object[] { new Integer(0) });
		int port = ((HttpServer) server).getAddress().getPort();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
		Headless.main(new String[] { "--appclassloader", "system", "prirevel.Prirevel" });
		waitFor(new Check() {
			public boolean done() {
				return Prirevel.instance != null && Prirevel.instance.gameThread.canvas != null;
			}
		}, 20000);
		return Prirevel.instance.gameThread.canvas;
	}

	public interface Check {
		boolean done();
	}

	public static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				MainCanvas c = Prirevel.instance.gameThread.canvas;
				throw new AssertionError("timed out on screen " + c.currentScreen + "/" + c.subScreen + ", map " + c.mapIndex);
			}
			Thread.sleep(50);
		}
	}

	public static void waitForScreen(final MainCanvas canvas, final int screen, final int sub) throws Exception {
		waitFor(new Check() {
			public boolean done() {
				return canvas.currentScreen == screen && canvas.subScreen == sub;
			}
		}, 30000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Prirevel.instance).getDisplayAccess();
	}

	/** A key press and release, then a pause of a few game frames. */
	public static void press(int key) throws Exception {
		display().keyPressed(key);
		Thread.sleep(120);
		display().keyReleased(key);
		Thread.sleep(200);
	}

	public static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Takes a new player from the title into the game: register, log in, the first server, create a
	 * character and enter with it, until the map is ready (screen 9).
	 */
	public static MainCanvas enterGame(String account, String role) throws Exception {
		MainCanvas canvas = start();
		waitForScreen(canvas, 3, -1);
		register(canvas, account, "pw");
		logIn(canvas, account, "pw");
		waitForScreen(canvas, 7, canvas.subScreen);
		press(FIRE);
		waitForScreen(canvas, 6, canvas.subScreen);
		press(FIRE);
		fillForm(new String[] { role });
		waitForScreen(canvas, 6, canvas.subScreen);
		// From the create button up to the first character.
		press(UP);
		press(LEFT);
		press(FIRE);
		waitForMap(canvas);
		return canvas;
	}

	public static void waitForMap(final MainCanvas canvas) throws Exception {
		waitFor(new Check() {
			public boolean done() {
				return canvas.currentScreen == 9 && canvas.mapIndex == 2;
			}
		}, 30000);
		Thread.sleep(300);
	}

	/** From the title: 注册账号, the account form, then the request to the account server. */
	public static void register(MainCanvas canvas, String account, String password) throws Exception {
		press(DOWN);
		press(FIRE);
		waitForScreen(canvas, 5, canvas.subScreen);
		press(LEFT_SOFT);
		fillForm(new String[] { account, password, "01380000000" });
		waitForScreen(canvas, 5, canvas.subScreen);
		press(FIRE);
		waitForScreen(canvas, 4, canvas.subScreen);
	}

	/** On the login form: the account form, then the login request. */
	public static void logIn(MainCanvas canvas, String account, String password) throws Exception {
		press(LEFT_SOFT);
		fillForm(new String[] { account, password });
		waitForScreen(canvas, 4, canvas.subScreen);
		press(FIRE);
	}

	/** Opens the main menu with the left soft key and picks column top, entry item. */
	public static void menu(int top, int item) throws Exception {
		press(LEFT_SOFT);
		waitForScreen(Prirevel.instance.gameThread.canvas, 9, 12);
		press(DOWN, top);
		press(FIRE);
		press(DOWN, item);
		press(FIRE);
	}

	/** Fills the text fields of the form on the display, in order, and presses its OK command. */
	public static void fillForm(String[] values) throws Exception {
		waitFor(new Check() {
			public boolean done() {
				return display().getCurrent() instanceof Form;
			}
		}, 10000);
		Form form = (Form) display().getCurrent();
		int field = 0;
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField) {
				((TextField) form.get(i)).setString(values[field++]);
			}
		}
		Field ok = form.getClass().getDeclaredField("okCommand");
		ok.setAccessible(true);
		display().commandAction((Command) ok.get(form), (Displayable) form);
		Thread.sleep(300);
	}
}
