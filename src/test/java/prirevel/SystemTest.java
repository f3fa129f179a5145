package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Help, about and service; the disabled menu entries; the network error; leaving the game. One
 * MIDlet runs through the tests in name order, and the last one ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemTest {

	static MainCanvas canvas;
	static int players;

	@BeforeClass
	public static void start() throws Exception {
		canvas = GameHarness.start();
		GameHarness.waitForScreen(canvas, 3, -1);
	}

	@Test
	public void t1HelpServiceAbout() throws Exception {
		// Title 客服信息: screen 10; back leads to the login form, and from there to the title.
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 10, -1);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 4, -1);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, -1);
		// Title 游戏帮助: screen 11, pages with DOWN, back to the title.
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 11, -1);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(new Integer(1), GameHarness.field(canvas.helpScene, "selectedIndex"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, -1);
		// On the map, 系统→帮助, 客服 and 关于 lay over the map and close with the right soft key.
		GameHarness.enterFromTitle("sys" + (++players), "sy" + players);
		int[] entries = { 2, 3, 4 };
		int[] overlays = { 11, 10, 16 };
		for (int i = 0; i < entries.length; i++) {
			GameHarness.menu(6, entries[i]);
			GameHarness.waitForScreen(canvas, 9, overlays[i]);
			Thread.sleep(300);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			GameHarness.waitForScreen(canvas, 9, -1);
		}
		assertTrue(Prirevel.instance.gameThread.isAlive());
	}

	static void assertNotice(String entry) throws Exception {
		assertEquals(entry, 12, canvas.subScreen);
		assertEquals(entry, Boolean.TRUE, GameHarness.field(canvas.mainMenu, "showingNotice"));
	}

	@Test
	public void t2DisabledEntries() throws Exception {
		// Every entry the menu marks shows 此功能暂不开放 and opens nothing: 个人→属性, 区域→地图,
		// 交易, P K, 社交→帮派, 聊天→队伍, 行会, ＧＭ, 密谈→信箱, 系统→设置, 频道.
		int[][] entries = { { 0, 2 }, { 1, 0 }, { 1, 2 }, { 1, 3 }, { 2, 1 }, { 3, 2 }, { 3, 3 }, { 3, 4 },
				{ 4, 3 }, { 6, 0 }, { 6, 1 } };
		for (int i = 0; i < entries.length; i++) {
			GameHarness.menu(entries[i][0], entries[i][1]);
			assertNotice(entries[i][0] + "," + entries[i][1]);
			GameHarness.press(GameHarness.RIGHT_SOFT, 2);
			GameHarness.waitForScreen(canvas, 9, -1);
		}
		// 元神 has no submenu: the notice shows at the top level, for its 30 frames.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.DOWN, 5);
		GameHarness.press(GameHarness.FIRE);
		assertNotice("5");
		assertEquals(new Integer(0), GameHarness.field(canvas.mainMenu, "menuLevel"));
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return Boolean.FALSE.equals(GameHarness.field(canvas.mainMenu, "showingNotice"));
			}
		}, 10000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
	}

	@Test
	public void t3NetworkError() throws Exception {
		// The server goes away: the next poll fails, and the game keeps asking to exit [254].
		HttpServer server = (HttpServer) GameHarness.server;
		int port = server.getAddress().getPort();
		server.stop(0);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.networkError;
			}
		}, 30000);
		Thread.sleep(2000);
		assertEquals(9, canvas.currentScreen);
		assertTrue(canvas.exiting);
		// The server is back: the exit goes through and the title shows the network error.
		GameHarness.server = Class.forName("StandInServer").getMethod("start", new Class[] { int.class })
				.invoke(null, new Object[] { new Integer(port) });
		GameHarness.waitForScreen(canvas, 3, -1);
		assertTrue(canvas.errorShown);
		assertEquals("\u7f51\u7edc\u9519\u8bef,\u91cd\u767b\u9646",
				GameHarness.field(GameHarness.field(canvas, "titleScreen"), "message"));
		assertFalse(canvas.networkError);
		// The message goes after its 150 frames.
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return !canvas.errorShown;
			}
		}, 20000);
	}

	@Test
	public void t4Exit() throws Exception {
		// Pause menu 退出游戏: exit request 254, then the title without an error.
		GameHarness.enterFromTitle("sys" + (++players), "sy" + players);
		GameHarness.toTitle();
		assertFalse(canvas.errorShown);
		// Title 退出游戏: the download page goes to the device (headless MicroEmulator only reports
		// it), then the MIDlet ends.
		final Vector shown = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				shown.addElement(text);
			}
		});
		final Thread loop = Prirevel.instance.gameThread;
		GameHarness.press(GameHarness.UP);
		// Only the press: the MIDlet is gone before a release could reach it.
		GameHarness.display().keyPressed(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return Prirevel.instance == null && !loop.isAlive();
			}
		}, 10000);
		Thread.sleep(500);
		assertTrue(shown.toString(), shown.toString().indexOf("download.example") >= 0);
	}

	@Test
	public void t3bPausedGameResumes() throws Exception {
		// The host pauses the MIDlet for a while, then starts it again: the game draws on.
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(Prirevel.instance);
		midlet.pauseApp();
		Thread.sleep(3000);
		midlet.startApp();
		GameHarness.waitForFrame();
	}
}
