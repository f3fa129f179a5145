package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.game.level.MapScene;

/** Register, log in, choose a server, the characters and entering the game, with their errors. */
public class AccountTest {

	/** Waits for the alert over the form, checks its text and dismisses it. */
	static void alert(String text) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return GameHarness.display().getCurrent() instanceof Alert;
			}
		}, 10000);
		Alert alert = (Alert) GameHarness.display().getCurrent();
		assertEquals(text, alert.getString());
		GameHarness.display().commandAction(Alert.DISMISS_COMMAND, alert);
	}

	/** Waits (5 s at the most) until the game draws this text. */
	static void drawn(String text) throws Exception {
		Vector drawn = new Vector();
		for (int i = 0; i < 50 && !drawn.contains(text); i++) {
			drawn = GameHarness.drawnTexts();
		}
		assertTrue(drawn.toString(), drawn.contains(text));
	}

	/**
	 * Waits (5 s at the most) until the login or register screen draws this refusal, then until
	 * the message goes after its 30 frames.
	 */
	static void refusal(String text) throws Exception {
		drawn(text);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return !GameHarness.canvas().errorShown;
			}
		}, 10000);
	}

	@Test
	public void newPlayerGoesFromTitleToMap() throws Exception {
		final MainCanvas canvas = GameHarness.start();
		GameHarness.waitForScreen(canvas, 3, -1);
		GameHarness.register(canvas, "ann", "pw");
		// FIRE on an emptied password while the new ID shows: the hint joins it, and both go.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.fillForm(new String[] { "ann", "" });
		hintOver(4, "\u60a8\u7684ID\u53f7:");
		// The account exists now: a second registration, typed with the keys, is refused.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, canvas.subScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.type("ann");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.type("other");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.type("0138000");
		Form form = GameHarness.form();
		assertEquals("ann", ((TextField) form.get(0)).getString());
		assertEquals("0138000", ((TextField) form.get(2)).getString());
		// A phone number that is not 11 digits long is refused on the form.
		GameHarness.fillForm(new String[0]);
		alert("\u8f93\u5165\u7684\u7535\u8bdd\u53f7\u7801\u4f4d\u6570\u5e94\u4e3a11");
		assertEquals(8, canvas.currentScreen);
		GameHarness.fillForm(new String[] { "ann", "other", "01380000000" });
		GameHarness.press(GameHarness.FIRE);
		// FIRE on the emptied register screen while the refusal shows: the hint joins it, both go.
		hintOver(5, "\u8be5\u8d26\u53f7\u5df2\u5b58\u5728");
		assertEquals(5, canvas.currentScreen);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 3, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 4, canvas.subScreen);
		// An empty field: the hint shows and nothing is sent.
		GameHarness.logIn(canvas, "ann", "");
		assertEquals(4, canvas.currentScreen);
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.loginScreen, "showingHint"));
		// A wrong password keeps the login form, which says so.
		GameHarness.logIn(canvas, "ann", "bad");
		refusal("\u5bc6\u7801\u9519\u8bef");
		assertEquals(4, canvas.currentScreen);
		GameHarness.logInToCharacters("ann", "pw");
		// Create two characters, their names typed with the keys; a name that exists (the
		// stand-in's vet, then temp) is refused every time, and the form takes keys again.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.type("temp");
		GameHarness.fillForm(new String[0]);
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		String[] names = { "vet", "temp", "hero" };
		for (int i = 0; i < names.length; i++) {
			GameHarness.type(names[i]);
			GameHarness.fillForm(new String[0]);
			if (i < 2) {
				alert("\u5df2\u5b58\u5728\u8fd9\u4e2a\u89d2\u8272\u540d");
			}
		}
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		assertEquals(2, canvas.roleList.size());
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		// The delete form asks for the phone number given at registration.
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.type("01380000000");
		GameHarness.fillForm(new String[0]);
		GameHarness.waitForScreen(canvas, 6, canvas.subScreen);
		assertEquals(1, canvas.roleList.size());
		GameHarness.enterFirstCharacter();
		assertEquals("hero", canvas.roleName);
		assertTrue(MapScene.getInstance().role != null);
		// Back to the title by the pause menu, and in again: the pictures came with the first
		// entry, so [63-67] are not asked for again.
		GameHarness.toTitle();
		GameHarness.requests().remove(new Integer(63));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 4, -1);
		GameHarness.logInToCharacters("ann", "pw");
		GameHarness.enterFirstCharacter();
		assertEquals(null, GameHarness.requests().get(new Integer(63)));
		// Back to the title again: an outdated client is told to upgrade and kept out.
		GameHarness.toTitle();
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
		assertEquals(10, canvas.loginError);
	}

	/**
	 * Waits until the login (4) or register (5) screen draws this message, then presses FIRE on its
	 * empty fields just after a paint has left the timer that its hint shares with the message odd.
	 * The hint joins the message, the two drain the timer two a paint, and both must go.
	 */
	static void hintOver(int screen, String text) throws Exception {
		final MainCanvas canvas = GameHarness.canvas();
		drawn(text);
		assertEquals(screen, canvas.currentScreen);
		final Object shown = screen == 4 ? (Object) canvas.loginScreen : canvas.registerScene;
		final String hint = screen == 4 ? "showingHint" : "showWarning";
		String timer = "messageTimer";
		for (Object was = GameHarness.field(shown, timer), now; ; was = now) {
			while ((now = GameHarness.field(shown, timer)).equals(was)) {
				Thread.yield();
			}
			if (((Integer) now).intValue() % 2 != 0) {
				break;
			}
		}
		GameHarness.display().keyPressed(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return Boolean.TRUE.equals(GameHarness.field(shown, hint));
			}
		}, 1000);
		GameHarness.display().keyReleased(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return !canvas.errorShown && Boolean.FALSE.equals(GameHarness.field(shown, hint));
			}
		}, 10000);
	}
}
