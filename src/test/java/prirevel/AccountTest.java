package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import app.game.level.MapScene;

/** Register, log in, choose a server, the characters and entering the game, with their errors. */
public class AccountTest {

	@Test
	public void newPlayerGoesFromTitleToMap() throws Exception {
		final MainCanvas canvas = GameHarness.start();
		GameHarness.waitForScreen(canvas, 3, -1);
		GameHarness.register(canvas, "ann", "pw");
		// The account exists now: a second registration is refused and stays on register.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, canvas.subScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT_SOFT);
		// A phone number that is not 11 digits long is refused on the form.
		GameHarness.fillForm(new String[] { "ann", "other", "0138000" });
		Alert alert = (Alert) GameHarness.display().getCurrent();
		assertEquals("\u8f93\u5165\u7684\u7535\u8bdd\u53f7\u7801\u4f4d\u6570\u5e94\u4e3a11", alert.getString());
		assertEquals(8, canvas.currentScreen);
		GameHarness.display().commandAction(Alert.DISMISS_COMMAND, alert);
		GameHarness.fillForm(new String[] { "ann", "other", "01380000000" });
		GameHarness.press(GameHarness.FIRE);
		Thread.sleep(1500);
		assertEquals(5, canvas.currentScreen);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 4, canvas.subScreen);
		// An empty field: the hint shows and nothing is sent.
		GameHarness.logIn(canvas, "ann", "");
		assertEquals(4, canvas.currentScreen);
		assertEquals(Boolean.TRUE, field(canvas.charSelectScene, "showingHint"));
		// A wrong password keeps the login form.
		GameHarness.logIn(canvas, "ann", "bad");
		Thread.sleep(1500);
		assertEquals(4, canvas.currentScreen);
		GameHarness.logIn(canvas, "ann", "pw");
		GameHarness.waitForScreen(canvas, 7, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		// Create two characters, delete the first, enter with the one left.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.fillForm(new String[] { "temp" });
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.fillForm(new String[] { "hero" });
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		assertEquals(2, canvas.messageList.size());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.fillForm(new String[0]);
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		assertEquals(1, canvas.messageList.size());
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMap(canvas);
		assertEquals("hero", canvas.roleName);
		assertTrue(MapScene.getInstance().role != null);
		// Back to the title by the pause menu: an outdated client is told to upgrade and kept out.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 3, -1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 4, -1);
		Class.forName("StandInServer").getField("clientVersion").set(null, "1.2.15");
		GameHarness.logIn(canvas, "ann", "pw");
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.versionOutdated;
			}
		}, 30000);
		GameHarness.waitForScreen(canvas, 4, -1);
		assertEquals(10, canvas.hpValue);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
