package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.level.MapScene;

/** Register, log in, choose a server, the characters and entering the game, with their errors. */
public class AccountTest {

	@Test
	public void newPlayerGoesFromTitleToMap() throws Exception {
		MainCanvas canvas = GameHarness.start();
		GameHarness.waitForScreen(canvas, 3, -1);
		GameHarness.register(canvas, "ann", "pw");
		// The account exists now: a second registration is refused and stays on register.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, canvas.subScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.fillForm(new String[] { "ann", "other", "01380000000" });
		GameHarness.press(GameHarness.FIRE);
		Thread.sleep(1500);
		assertEquals(5, canvas.currentScreen);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 4, canvas.subScreen);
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
	}
}
