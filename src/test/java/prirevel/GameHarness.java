package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.swing.JPanel;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import app.game.level.MapScene;
import app.game.level.Monster;
import app.game.level.PlayerSprite;
import app.net.packet.PacketReader;
import app.net.packet.PacketWriter;
import app.stats.ItemStats;
import app.ui.FightScene;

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
				throw new AssertionError("timed out on screen " + c.currentScreen + "/" + c.subScreen + ", map " + c.mapLoadStage);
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
		waitForFrame();
	}

	/**
	 * Waits until the game has drawn a whole frame that began after this call, so a screen switched
	 * to has been drawn once before the next key (the character select puts its cursor on 创建 in
	 * its first frame). paintDone goes false, then true, twice: the first frame may have begun
	 * before. A missed edge only waits for a later frame.
	 */
	static void waitForFrame() throws Exception {
		MainCanvas canvas = canvas();
		long end = System.currentTimeMillis() + 10000;
		for (int edges = 0; edges < 4; Thread.yield()) {
			if (canvas.paintDone == (edges % 2 == 1)) {
				edges++;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no frame drawn on screen " + canvas.currentScreen);
			}
		}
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

	/** Starts the game and takes a new player from the title into it (enterFromTitle). */
	public static MainCanvas enterGame(String account, String role) throws Exception {
		MainCanvas canvas = start();
		waitForScreen(canvas, 3, -1);
		enterFromTitle(account, role);
		return canvas;
	}

	/**
	 * Takes a new player from the title into the game: register, log in, the first server, create a
	 * character and enter with it, until the map is ready (screen 9).
	 */
	public static void enterFromTitle(String account, String role) throws Exception {
		MainCanvas canvas = canvas();
		register(canvas, account, "pw");
		logInToCharacters(account, "pw");
		press(FIRE);
		fillForm(new String[] { role });
		waitForScreen(canvas, 6, canvas.subScreen);
		enterFirstCharacter();
	}

	/** On the character select: from the create button up to the first character, into the map. */
	public static void enterFirstCharacter() throws Exception {
		press(UP);
		press(LEFT);
		press(FIRE);
		waitForMap("1");
	}

	static MainCanvas canvas() {
		return Prirevel.instance.gameThread.canvas;
	}

	static PlayerSprite role() {
		return MapScene.getInstance().role;
	}

	/** Waits until the map with this code (town 1, field 11) is ready on screen 9. */
	public static void waitForMap(final String code) throws Exception {
		waitFor(new Check() {
			public boolean done() {
				return code.equals(canvas().mapCode) && canvas().mapLoadStage == 2 && canvas().currentScreen == 9;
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

	/** On the login form: the login, then the first server, up to the character select (screen 6). */
	public static void logInToCharacters(String account, String password) throws Exception {
		MainCanvas canvas = canvas();
		logIn(canvas, account, password);
		waitForScreen(canvas, 7, canvas.subScreen);
		press(FIRE);
		waitForScreen(canvas, 6, canvas.subScreen);
	}

	/** On the map: the pause menu's 退出游戏 (exit request 254) back to the title. */
	public static void toTitle() throws Exception {
		press(RIGHT_SOFT);
		waitForScreen(canvas(), 9, 17);
		press(DOWN, 2);
		press(FIRE);
		waitForScreen(canvas(), 3, -1);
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

	/** Fills the first text fields of the form on the display, in order, and presses its OK command. */
	public static void fillForm(String[] values) throws Exception {
		Form form = form();
		int field = 0;
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField && field < values.length) {
				((TextField) form.get(i)).setString(values[field++]);
			}
		}
		Field ok = form.getClass().getDeclaredField("okCommand");
		ok.setAccessible(true);
		display().commandAction((Command) ok.get(form), (Displayable) form);
		Thread.sleep(300);
	}

	/** Waits for a form on the display and returns it. */
	static Form form() throws Exception {
		waitFor(new Check() {
			public boolean done() {
				return display().getCurrent() instanceof Form;
			}
		}, 10000);
		return (Form) display().getCurrent();
	}

	/**
	 * Types the text into the focused text field of the form on the display as a player does: each
	 * character goes as a key press and release through MicroEmulator's input method, as its Swing
	 * window sends them.
	 */
	public static void type(String text) throws Exception {
		form();
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			J2SEButton button = input.getButton(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0,
					KeyEvent.getExtendedKeyCodeForChar(c), c));
			input.buttonPressed(button, c);
			input.buttonReleased(button, c);
			Thread.sleep(100);
		}
	}

	/** The strings the game draws in its next frames: its graphics is swapped for a recorder. */
	public static Vector drawnTexts() throws Exception {
		final Vector texts = new Vector();
		J2SEMutableImage image = new J2SEMutableImage(176, 208);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, 176, 208);
		Object real = swapGraphics(new J2SEDisplayGraphics(g, image) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.addElement(text);
			}
		});
		Thread.sleep(100);
		swapGraphics(real);
		return texts;
	}

	/** The game draws its next frames with this graphics; returns the one it drew with before. */
	static Object swapGraphics(Object graphics) throws Exception {
		Field f = MainCanvas.class.getDeclaredField("graphics");
		f.setAccessible(true);
		Object before = f.get(canvas());
		f.set(canvas(), graphics);
		return before;
	}

	/** A field of the game's object, private ones included. */
	public static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The HTTP of a second client of the stand-in: the body posted to the path, the reply's bytes. */
	public static byte[] post(String path, byte[] body) throws Exception {
		int port = ((HttpServer) server).getAddress().getPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path)
				.openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		return c.getInputStream().readAllBytes();
	}

	/**
	 * A second client's request to the game server, as the game sends it. The reader stands after
	 * the command's echo (12 for the position poll 11) and the status 0.
	 */
	public static PacketReader send(PacketWriter request) throws Exception {
		byte[] body = request.toByteArray();
		PacketReader r = new PacketReader(post("/MobModule/playing?", body));
		assertEquals(body[0] == 11 ? 12 : body[0] & 0xFF, r.readUnsignedByte());
		assertEquals(0, r.readUnsignedByte());
		return r;
	}

	/** The stand-in's last body of each game command the game or a second client sent. */
	static java.util.Map requests() throws Exception {
		return (java.util.Map) Class.forName("StandInServer").getField("lastRequest").get(null);
	}

	/** A request of strings; see send(PacketWriter). */
	public static PacketReader send(int cmd, String[] fields) throws Exception {
		PacketWriter w = new PacketWriter();
		w.writeByte(cmd);
		for (int i = 0; i < fields.length; i++) {
			w.writeString(fields[i]);
		}
		return send(w);
	}

	/** Holds a key until the check holds (at most 6 s), then lets it go. */
	public static void hold(int key, Check until) throws Exception {
		display().keyPressed(key);
		long end = System.currentTimeMillis() + 6000;
		while (!until.done() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		display().keyReleased(key);
		Thread.sleep(200);
	}

	/** Walks across to x, then up or down to y (each within a step of 5 px), or until stop holds. */
	public static void walkTo(final int x, final int y, final Check stop) throws Exception {
		final boolean right = role().getX() < x;
		hold(right ? RIGHT : LEFT, new Check() {
			public boolean done() {
				return stop.done() || (right ? role().getX() >= x : role().getX() <= x);
			}
		});
		final boolean down = role().getY() < y;
		hold(down ? DOWN : UP, new Check() {
			public boolean done() {
				return stop.done() || (down ? role().getY() >= y : role().getY() <= y);
			}
		});
	}

	public static final Check NEVER = new Check() {
		public boolean done() {
			return false;
		}
	};

	/** From town through the portal at tile (17, 14) to the field, map 11. */
	public static void toField() throws Exception {
		Check left = new Check() {
			public boolean done() {
				return !canvas().mapCode.equals("1");
			}
		};
		walkTo(370, 264, left);
		walkTo(370, 300, left);
		waitForMap("11");
	}

	/** Pause menu, 返回城镇. */
	public static void toTown() throws Exception {
		press(RIGHT_SOFT);
		assertEquals(17, canvas().subScreen);
		press(DOWN);
		press(FIRE);
		waitForMap("1");
	}

	public static final Check FIGHTING = new Check() {
		public boolean done() {
			return canvas().currentScreen == 2 && canvas().battleScene != null;
		}
	};

	/** On the field: steps towards the nearest wolf until the fight starts. */
	public static FightScene walkIntoWolf() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!FIGHTING.done() && System.currentTimeMillis() < end) {
			Vector monsters = MapScene.getInstance().monsters;
			Monster near = null;
			for (int i = 0; i < monsters.size(); i++) {
				Monster m = (Monster) monsters.elementAt(i);
				if (m != null && (near == null || distance(m) < distance(near))) {
					near = m;
				}
			}
			if (near == null) {
				// Killed wolves come back only a while later; the field is full again on return
				// from town (unless one came back onto the player meanwhile).
				press(RIGHT_SOFT);
				if (canvas().subScreen == 17) {
					press(DOWN);
					press(FIRE);
					waitForMap("1");
					toField();
				}
				continue;
			}
			int dx = near.getX() + 12 - role().getX(), dy = near.getY() + 12 - role().getY();
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
			// A short step, then a new look at the wolves, which wander.
			display().keyPressed(key);
			Thread.sleep(150);
			display().keyReleased(key);
		}
		waitFor(FIGHTING, 30000);
		Thread.sleep(500);
		return canvas().battleScene;
	}

	static int distance(Monster m) {
		return Math.abs(m.getX() - role().getX()) + Math.abs(m.getY() - role().getY());
	}

	/** Moves the fight menu cursor to the entry and confirms it. */
	public static void choose(FightScene fight, int entry) throws Exception {
		for (int tries = 0; ((Integer) field(fight, "menuCase")).intValue() != entry; tries++) {
			assertTrue(tries < 20);
			press(RIGHT);
		}
		press(FIRE);
	}

	/**
	 * Waits until the fight is back on its menu, or over: endFight has let it go, which comes after
	 * its teardown has left screen 2.
	 */
	public static void menuAgain(final FightScene fight) throws Exception {
		Thread.sleep(300);
		waitFor(new Check() {
			public boolean done() {
				return fight.state == 0 && fight.mode == 20 || canvas().battleScene != fight;
			}
		}, 30000);
	}

	/**
	 * Attacks until the wolf is dead and the result [16] is in. The player stays where the fight
	 * began, so another wolf may start a fight at once: the player flees from it.
	 */
	public static void attackToWin(FightScene fight, final int expBefore) throws Exception {
		while (FIGHTING.done() && canvas().battleScene == fight) {
			choose(fight, 0);
			menuAgain(fight);
		}
		waitFor(new Check() {
			public boolean done() {
				return role().exp != expBefore;
			}
		}, 30000);
		flee();
	}

	/** 逃跑 until it succeeds (half the time; a failed try gives the wolf a strike). */
	public static void flee() throws Exception {
		Thread.sleep(500);
		for (int tries = 0; FIGHTING.done(); tries++) {
			assertTrue(tries < 30);
			choose(canvas().battleScene, 4);
			menuAgain(canvas().battleScene);
		}
		waitForMap(canvas().mapCode);
	}

	/** The first skill, 重击. */
	public static ItemStats skill() {
		return (ItemStats) role().skills.elementAt(0);
	}

	/**
	 * Fights with 重击 (a 小蓝药, 811, second in the bag, first when MP is short) until the fight
	 * is over and its result [16] is in. Each use counts one training use of the skill.
	 */
	public static void winWithSkill(FightScene fight) throws Exception {
		int exp = role().exp;
		while (FIGHTING.done() && canvas().battleScene == fight) {
			if (role().mp < skill().getUseMp()) {
				choose(fight, 2);
				press(DOWN);
				press(FIRE);
				press(DOWN);
				press(FIRE);
			} else {
				int uses = skill().getCurrentExp();
				choose(fight, 1);
				press(FIRE);
				assertTrue(skill().getLevel() > 1 || skill().getCurrentExp() == uses + 1);
			}
			menuAgain(fight);
		}
		attackToWin(fight, exp);
	}
}
