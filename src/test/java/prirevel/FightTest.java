package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.level.LevelData;
import app.game.level.MapScene;
import app.game.level.Monster;
import app.game.level.PlayerSprite;
import app.net.packet.PacketReader;
import app.stats.ItemStats;
import app.stats.StatsBase;
import app.ui.FightScene;

/**
 * Fights on the field (野狼 on map 11) and the healer's (药师) tasks in town. One game for the
 * class, in name order: a new character wins a first fight with every menu entry, flees and is
 * beaten; then it does the healer's kill task (whose kills bring level 2) and collect task, whose
 * fights with the skill train it to its next level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void enter() throws Exception {
		canvas = GameHarness.enterGame("fia", "kai");
	}

	static PlayerSprite role() {
		return MapScene.getInstance().role;
	}

	static void waitFor(GameHarness.Check c) throws Exception {
		GameHarness.waitFor(c, 30000);
	}

	static Object field(Object owner, String name) throws Exception {
		return MapTest.field(owner, name);
	}

	static void walkTo(int x, int y, GameHarness.Check stop) throws Exception {
		MapTest.walkTo(x, y, stop);
	}

	static void waitForMap(final String code) throws Exception {
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return code.equals(canvas.mapCode) && canvas.mapIndex == 2 && canvas.currentScreen == 9;
			}
		});
		Thread.sleep(300);
	}

	/** From town through the portal at tile (17, 14) to the field, map 11. */
	static void toField() throws Exception {
		GameHarness.Check left = new GameHarness.Check() {
			public boolean done() {
				return !canvas.mapCode.equals("1");
			}
		};
		walkTo(370, 264, left);
		walkTo(370, 300, left);
		waitForMap("11");
	}

	/** Pause menu, 返回城镇. */
	static void toTown() throws Exception {
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(17, canvas.subScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		waitForMap("1");
	}

	static final GameHarness.Check FIGHTING = new GameHarness.Check() {
		public boolean done() {
			return canvas.currentScreen == 2 && canvas.battleScene != null;
		}
	};

	/** On the field: steps towards the nearest wolf until the fight starts. */
	static FightScene walkIntoWolf() throws Exception {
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
				GameHarness.press(GameHarness.RIGHT_SOFT);
				if (canvas.subScreen == 17) {
					GameHarness.press(GameHarness.DOWN);
					GameHarness.press(GameHarness.FIRE);
					waitForMap("1");
					toField();
				}
				continue;
			}
			int dx = near.getX() + 12 - role().getX(), dy = near.getY() + 12 - role().getY();
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT)
					: (dy > 0 ? GameHarness.DOWN : GameHarness.UP);
			// A short step, then a new look at the wolves, which wander.
			GameHarness.display().keyPressed(key);
			Thread.sleep(150);
			GameHarness.display().keyReleased(key);
		}
		waitFor(FIGHTING);
		Thread.sleep(500);
		return canvas.battleScene;
	}

	static int distance(Monster m) {
		return Math.abs(m.getX() - role().getX()) + Math.abs(m.getY() - role().getY());
	}

	/** Moves the fight menu cursor to the entry and confirms it. */
	static void choose(FightScene fight, int entry) throws Exception {
		Field menuCase = FightScene.class.getDeclaredField("menuCase");
		menuCase.setAccessible(true);
		while (menuCase.getInt(fight) != entry) {
			GameHarness.press(GameHarness.RIGHT);
		}
		GameHarness.press(GameHarness.FIRE);
	}

	/** Waits until the fight is back on its menu, or over. */
	static void menuAgain(final FightScene fight) throws Exception {
		Thread.sleep(300);
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return fight.state == 0 && fight.mode == 20 || canvas.currentScreen != 2 || canvas.battleScene != fight;
			}
		});
	}

	/**
	 * Attacks until the wolf is dead and the result [16] is in. The player stays where the fight
	 * began, so another wolf may start a fight at once: the player flees from it.
	 */
	static void attackToWin(FightScene fight, final int expBefore) throws Exception {
		while (FIGHTING.done() && canvas.battleScene == fight) {
			choose(fight, 0);
			menuAgain(fight);
		}
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return role().chaseTimer != expBefore;
			}
		});
		flee();
	}

	/** 逃跑 until it succeeds (half the time; a failed try gives the wolf a strike). */
	static void flee() throws Exception {
		Thread.sleep(500);
		for (int tries = 0; FIGHTING.done(); tries++) {
			assertTrue(tries < 30);
			choose(canvas.battleScene, 4);
			menuAgain(canvas.battleScene);
		}
		waitForMap(canvas.mapCode);
	}

	static int bagCount(String code) {
		Vector bag = role().waypoints;
		for (int i = 0; i < bag.size(); i++) {
			StatsBase item = (StatsBase) bag.elementAt(i);
			if (item.getDataName().equals(code)) {
				return item.getGold();
			}
		}
		return 0;
	}

	/** The bag as the stand-in holds it, asked as a second client would (request 17). */
	static int serverBagCount(String code) {
		try {
			PacketReader r = MapTest.send(17, new String[] { "fia", "kai" });
			int count = 0;
			for (int n = r.readIntString(); n > 0; n--) {
				r.readLongString();
				String c = r.readString();
				r.readIntString();
				r.readIntString();
				int amount = r.readIntString();
				if (c.equals(code)) {
					count = amount;
				}
			}
			return count;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The stand-in's record of skill 1 (request 18): its level and training uses. */
	static int[] serverSkill() {
		try {
			PacketReader r = MapTest.send(18, new String[] { "fia", "kai" });
			assertEquals(1, r.readIntString());
			assertEquals("1", r.readString());
			int level = r.readIntString();
			r.readString();
			for (int i = 0; i < 8; i++) {
				r.readIntString();
			}
			return new int[] { level, r.readIntString() };
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static ItemStats skill() {
		return (ItemStats) role().effects.elementAt(0);
	}

	@Test
	public void a_fightWithEveryMenuEntryWinsExpAndLoot() throws Exception {
		toField();
		assertEquals(4, MapScene.getInstance().monsters.size());
		FightScene fight = walkIntoWolf();
		// The wolf left the map for the fight screen.
		assertEquals(3, MapScene.getInstance().monsters.size());
		assertEquals(0, fight.state);
		int exp = role().chaseTimer;
		int maxHp = role().sightRange;
		assertEquals(maxHp, role().attackRange);
		// 防御: the wolf strikes at once.
		choose(fight, 3);
		menuAgain(fight);
		assertTrue(role().attackRange < maxHp);
		// 道具: the bag opens over the fight; a 小红药 (801) heals to full, then the wolf strikes.
		int potions = bagCount("801");
		choose(fight, 2);
		assertEquals(13, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(maxHp, role().attackRange);
		assertEquals(potions - 1, bagCount("801"));
		assertEquals(-1, canvas.subScreen);
		menuAgain(fight);
		assertTrue(role().attackRange < maxHp);
		// 技能: the skill list opens; 重击 costs 5 MP.
		int mp = role().attackPower;
		choose(fight, 1);
		assertEquals(14, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(mp - 5, role().attackPower);
		menuAgain(fight);
		// 攻击 until the wolf falls: [16] brings 10 exp and a 小红药, [27] reports the used one.
		attackToWin(fight, exp);
		assertEquals(exp + 10, role().chaseTimer);
		assertEquals(potions, bagCount("801"));
		final int expected = potions;
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return serverBagCount("801") == expected;
			}
		});
		assertEquals(null, canvas.battleScene);
		// The fight's end reports the skill's training, one use, with [35].
		assertEquals(1, skill().getCurrentExp());
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return serverSkill()[1] == 1;
			}
		});
		toTown();
	}

	@Test
	public void b_fleeingEndsTheFightAndADefeatSendsThePlayerToTown() throws Exception {
		toField();
		walkIntoWolf();
		int exp = role().chaseTimer;
		flee();
		assertEquals(null, canvas.battleScene);
		assertEquals(exp, role().chaseTimer);
		// Badly hurt, the player meets the next wolf and loses: [16] with "2", then the town.
		role().attackRange = 1;
		FightScene fight = walkIntoWolf();
		choose(fight, 3);
		waitForMap("1");
		assertEquals(null, canvas.battleScene);
		assertEquals(312, role().getX());
		assertEquals(264, role().getY());
		assertEquals(1, role().attackRange);
		assertEquals(exp, role().chaseTimer);
		// The player walks on in town.
		MapTest.hold(GameHarness.LEFT, new GameHarness.Check() {
			public boolean done() {
				return role().getX() <= 300;
			}
		});
		assertTrue(role().getX() <= 300);
	}

	/** In town: walks up into 药师 at tile (16, 8), whose menu opens (type 18). */
	static void walkIntoHealer() throws Exception {
		GameHarness.Check menu = new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 20;
			}
		};
		walkTo(392, 264, menu);
		walkTo(392, 150, menu);
		assertEquals(20, canvas.subScreen);
	}

	/** The healer's menu row 1, talk: the task dialog (subScreen 25) in the given mode. */
	static void talkToHealer(int dialog) throws Exception {
		walkIntoHealer();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(25, canvas.subScreen);
		assertEquals(new Integer(dialog), field(canvas.taskDialog, "mode"));
	}

	/** Main menu (LEFT_SOFT), 个人 → 任务: the task list (subScreen 23). */
	static void openTaskList() throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN, 5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(23, canvas.subScreen);
	}

	static LevelData accepted(String key) {
		for (int i = 0; i < role().enemies.size(); i++) {
			LevelData task = (LevelData) role().enemies.elementAt(i);
			if (task.getCredits().equals(key)) {
				return task;
			}
		}
		return null;
	}

	@Test
	public void c_healersWolfTaskIsAcceptedFoughtAndHandedIn() throws Exception {
		// Healed first (menu row 0), as the last test left the player at 1 HP.
		walkIntoHealer();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(role().sightRange, role().attackRange);
		GameHarness.press(GameHarness.FIRE);
		// The task list is empty yet: FIRE has nothing to detail, RIGHT_SOFT closes it.
		openTaskList();
		assertEquals(new Integer(0), field(canvas.rankScene, "rowCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.FALSE, field(canvas.rankScene, "showDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// Talking offers task 1, 除狼 (dialog 41); FIRE accepts it with [31].
		talkToHealer(41);
		assertEquals("除狼", field(canvas.taskDialog, "message"));
		GameHarness.press(GameHarness.FIRE);
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return accepted("1") != null && canvas.subScreen == -1;
			}
		});
		final LevelData task = accepted("1");
		assertEquals(0, task.getLives());
		// 个人 → 任务 lists it; FIRE shows the details, RIGHT_SOFT closes them, then the panel.
		openTaskList();
		assertEquals(new Integer(1), field(canvas.rankScene, "rowCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, field(canvas.rankScene, "showDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, field(canvas.rankScene, "showDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// Three wolves on the field; the second brings level 2 (30 exp) with full HP.
		toField();
		int rank = role().rank;
		for (int kill = 1; kill <= 3; kill++) {
			attackToWin(walkIntoWolf(), role().chaseTimer);
			assertEquals(kill, task.getLives());
			if (kill == 2) {
				assertEquals(rank + 1, role().rank);
				assertEquals(role().sightRange, role().attackRange);
				assertEquals(40 + 15 * role().rank, role().sightRange);
			}
		}
		// The third kill completes it: dialog 43 tells the player to go back.
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 25;
			}
		});
		assertEquals(new Integer(43), field(canvas.taskDialog, "mode"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		toTown();
		// At the healer the task is done (dialog 42); FIRE hands it in with [30] for 50 exp.
		int exp = role().chaseTimer;
		talkToHealer(42);
		GameHarness.press(GameHarness.FIRE);
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return accepted("1") == null && canvas.subScreen == -1;
			}
		});
		assertEquals(exp + 50, role().chaseTimer);
		assertEquals(task, role().bullets.elementAt(0));
		assertTrue(canvas.messageShowing);
		GameHarness.press(GameHarness.FIRE);
		// With task 1 done, the healer offers task 2, 狼牙 (it needs task 1 first).
		talkToHealer(41);
		assertEquals("狼牙", field(canvas.taskDialog, "message"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void d_collectTaskCountsTheDropsAndTakesThemAtHandIn() throws Exception {
		// Task 2, 狼牙: each won fight rolls a 狼牙 (1001) drop at 500 per mille, sent with [16].
		// The fights use the skill, which trains it for the next test.
		talkToHealer(41);
		assertEquals("狼牙", field(canvas.taskDialog, "message"));
		GameHarness.press(GameHarness.FIRE);
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return accepted("2") != null && canvas.subScreen == -1;
			}
		});
		LevelData task = accepted("2");
		int medicine = bagCount("802");
		toField();
		for (int fights = 0; task.getLevelIndex() < 2; fights++) {
			assertTrue(fights < 16);
			FightScene fight = walkIntoWolf();
			if (role().attackRange < 30) {
				// A 小红药 first.
				choose(fight, 2);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
				menuAgain(fight);
			}
			winWithSkill(fight);
			assertEquals(bagCount("1001"), task.getLevelIndex());
		}
		assertEquals(2, bagCount("1001"));
		// The second tooth completes it: dialog 43, then hand-in at the healer takes both teeth
		// ([27]) and [30] brings the reward, two 中红药 (802).
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 25;
			}
		});
		assertEquals(new Integer(43), field(canvas.taskDialog, "mode"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		toTown();
		talkToHealer(42);
		GameHarness.press(GameHarness.FIRE);
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return accepted("2") == null && canvas.subScreen == -1;
			}
		});
		assertEquals(0, bagCount("1001"));
		assertEquals(medicine + 2, bagCount("802"));
		assertEquals(0, serverBagCount("1001"));
		assertEquals(medicine + 2, serverBagCount("802"));
		assertEquals(2, role().bullets.size());
		GameHarness.press(GameHarness.FIRE);
	}

	/**
	 * Fights with 重击 (a 小蓝药, 811, second in the bag, first when MP is short) until the fight
	 * is over and its result [16] is in. Each use counts one training use of the skill.
	 */
	static void winWithSkill(FightScene fight) throws Exception {
		int exp = role().chaseTimer;
		while (FIGHTING.done() && canvas.battleScene == fight) {
			if (role().attackPower < skill().getUseMp()) {
				choose(fight, 2);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
			} else {
				int uses = skill().getCurrentExp();
				choose(fight, 1);
				GameHarness.press(GameHarness.FIRE);
				assertTrue(skill().getLevel() > 1 || skill().getCurrentExp() == uses + 1);
			}
			menuAgain(fight);
		}
		attackToWin(fight, exp);
	}

	@Test
	public void e_trainingLevelsTheSkillUp() throws Exception {
		// 重击 levels up after nextExp (10) uses, counted on from the last test's fights: [22].
		toField();
		for (int fights = 0; skill().getLevel() == 1; fights++) {
			assertTrue(fights < 12);
			winWithSkill(walkIntoWolf());
		}
		assertEquals(2, skill().getLevel());
		assertEquals(20, skill().getNextExp());
		assertEquals(2, serverSkill()[0]);
		toTown();
	}
}
