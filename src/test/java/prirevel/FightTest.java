package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import app.game.level.LevelData;
import app.game.level.MapScene;
import app.game.level.Monster;
import app.game.level.PlayerSprite;
import app.net.packet.PacketReader;
import app.stats.StatsBase;
import app.ui.FightScene;

/**
 * Fights on the field (野狼 on map 11) and the healer's (药师) tasks in town. One game for the
 * class, in name order: a new character wins a first fight with every menu entry, flees, wins one
 * after a failed flight and too little MP, and is beaten; then it does the healer's kill task
 * (whose kills bring level 2) and collect task; last it guards against a wolf with another light.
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

	static int bagCount(String code) {
		Vector bag = role().bag;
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
			PacketReader r = GameHarness.send(17, new String[] { "fia", "kai" });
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

	/** The training uses of skill 1 in the stand-in's record (request 18). */
	static int serverSkillUses() {
		try {
			PacketReader r = GameHarness.send(18, new String[] { "fia", "kai" });
			assertEquals(1, r.readIntString());
			assertEquals("1", r.readString());
			for (int i = 0; i < 10; i++) {
				r.readString();
			}
			return r.readIntString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void a_fightWithEveryMenuEntryWinsExpAndLoot() throws Exception {
		GameHarness.toField();
		assertEquals(4, MapScene.getInstance().monsters.size());
		FightScene fight = GameHarness.walkIntoWolf();
		// The wolf left the map for the fight screen.
		assertEquals(3, MapScene.getInstance().monsters.size());
		assertEquals(0, fight.state);
		int exp = role().exp;
		int maxHp = role().maxHp;
		assertEquals(maxHp, role().hp);
		// 防御: the wolf strikes the guarding player, whose counter hits it; then the menu again.
		int wolfHp = ((Integer) GameHarness.field(fight, "enemyHp")).intValue();
		GameHarness.choose(fight, 3);
		GameHarness.menuAgain(fight);
		assertTrue(role().hp < maxHp);
		assertTrue(((Integer) GameHarness.field(fight, "enemyHp")).intValue() < wolfHp);
		assertEquals(fight, canvas.battleScene);
		assertEquals(0, fight.state);
		assertEquals(20, fight.mode);
		// 道具: the bag opens over the fight; a 小红药 (801) heals to full, then the wolf strikes.
		int potions = bagCount("801");
		GameHarness.choose(fight, 2);
		assertEquals(13, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(maxHp, role().hp);
		assertEquals(potions - 1, bagCount("801"));
		assertEquals(-1, canvas.subScreen);
		GameHarness.menuAgain(fight);
		assertTrue(role().hp < maxHp);
		// 技能: the skill list opens; 重击 costs 5 MP.
		int mp = role().mp;
		GameHarness.choose(fight, 1);
		assertEquals(14, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(mp - 5, role().mp);
		GameHarness.menuAgain(fight);
		// 攻击 until the wolf falls: [16] brings 10 exp and a 小红药, [27] reports the used one.
		GameHarness.attackToWin(fight, exp);
		assertEquals(exp + 10, role().exp);
		assertEquals(potions, bagCount("801"));
		final int expected = potions;
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return serverBagCount("801") == expected;
			}
		});
		assertEquals(null, canvas.battleScene);
		// The fight's end reports the skill's training, one use, with [35].
		assertEquals(1, GameHarness.skill().getCurrentExp());
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return serverSkillUses() == 1;
			}
		});
		GameHarness.toTown();
	}

	@Test
	public void b_fleeingEndsTheFightAndADefeatSendsThePlayerToTown() throws Exception {
		GameHarness.toField();
		GameHarness.walkIntoWolf();
		int exp = role().exp;
		GameHarness.flee();
		assertEquals(null, canvas.battleScene);
		assertEquals(exp, role().exp);
		// A failed 逃跑 (a fled fight is followed by the next wolf), then 重击 with too little MP:
		// 法力不足 over the skill list and no second strike of the wolf; the list's back key returns
		// to the menu, and 攻击 wins the fight.
		FightScene fight;
		do {
			GameHarness.waitForMap("11");
			role().hp = role().maxHp;
			fight = GameHarness.walkIntoWolf();
			GameHarness.choose(fight, 4);
			GameHarness.menuAgain(fight);
		} while (canvas.battleScene != fight);
		role().mp = 0;
		int hp = role().hp;
		GameHarness.choose(fight, 1);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.drawnTexts().contains("法力不足"));
		final FightScene paused = fight;
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return paused.mode != paused.MP_SHORT_TICK;
			}
		});
		Thread.sleep(3000);
		assertEquals(hp, role().hp);
		assertEquals(14, canvas.subScreen);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		assertEquals(0, fight.state);
		GameHarness.attackToWin(fight, exp);
		assertEquals(null, canvas.battleScene);
		exp = role().exp;
		// Badly hurt, the player meets the next wolf and loses: [16] with "2", then the town.
		role().hp = 1;
		fight = GameHarness.walkIntoWolf();
		GameHarness.choose(fight, 3);
		GameHarness.waitForMap("1");
		assertEquals(null, canvas.battleScene);
		assertEquals(312, role().getX());
		assertEquals(264, role().getY());
		assertEquals(1, role().hp);
		assertEquals(exp, role().exp);
		// The player walks on in town.
		GameHarness.hold(GameHarness.LEFT, new GameHarness.Check() {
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
		GameHarness.walkTo(392, 264, menu);
		GameHarness.walkTo(392, 150, menu);
		assertEquals(20, canvas.subScreen);
	}

	/** The healer's menu row 1, talk: the task dialog (subScreen 25) in the given mode. */
	static void talkToHealer(int dialog) throws Exception {
		walkIntoHealer();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(25, canvas.subScreen);
		assertEquals(new Integer(dialog), GameHarness.field(canvas.taskDialog, "mode"));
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
		for (int i = 0; i < role().acceptedTasks.size(); i++) {
			LevelData task = (LevelData) role().acceptedTasks.elementAt(i);
			if (task.getKey().equals(key)) {
				return task;
			}
		}
		return null;
	}

	/** Waits until the task with this key is held (or no longer held) and no dialog is open. */
	static void waitForTask(final String key, final boolean held) throws Exception {
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return (accepted(key) != null) == held && canvas.subScreen == -1;
			}
		});
	}

	/**
	 * The task's fights are done: dialog 43 tells the player to go back; in town the healer says
	 * it is done (dialog 42), and FIRE hands it in with [30].
	 */
	static void handIn(String key) throws Exception {
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 25;
			}
		});
		assertEquals(new Integer(43), GameHarness.field(canvas.taskDialog, "mode"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		GameHarness.toTown();
		talkToHealer(42);
		GameHarness.press(GameHarness.FIRE);
		waitForTask(key, false);
	}

	@Test
	public void c_healersWolfTaskIsAcceptedFoughtAndHandedIn() throws Exception {
		// Healed first (menu row 0), as the last test left the player at 1 HP.
		walkIntoHealer();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(role().maxHp, role().hp);
		GameHarness.press(GameHarness.FIRE);
		// The task list is empty yet: FIRE has nothing to detail, RIGHT_SOFT closes it.
		openTaskList();
		assertEquals(new Integer(0), GameHarness.field(canvas.taskPanel, "rowCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.FALSE, GameHarness.field(canvas.taskPanel, "showDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// Talking offers task 1, 除狼 (dialog 41); FIRE accepts it with [31].
		talkToHealer(41);
		assertEquals("除狼", GameHarness.field(canvas.taskDialog, "message"));
		GameHarness.press(GameHarness.FIRE);
		waitForTask("1", true);
		final LevelData task = accepted("1");
		assertEquals(0, task.getKillCount());
		// 个人 → 任务 lists it; FIRE shows the details, RIGHT_SOFT closes them, then the panel.
		openTaskList();
		assertEquals(new Integer(1), GameHarness.field(canvas.taskPanel, "rowCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.taskPanel, "showDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(Boolean.FALSE, GameHarness.field(canvas.taskPanel, "showDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// Three wolves on the field; the first brings level 2 (30 exp) with full HP.
		GameHarness.toField();
		int rank = role().rank;
		for (int kill = 1; kill <= 3; kill++) {
			GameHarness.attackToWin(GameHarness.walkIntoWolf(), role().exp);
			assertEquals(kill, task.getKillCount());
			if (kill == 1) {
				assertEquals(rank + 1, role().rank);
				assertEquals(role().maxHp, role().hp);
				assertEquals(40 + 15 * role().rank, role().maxHp);
			}
		}
		// The third kill completes it; handed in, it brings 50 exp.
		int exp = role().exp;
		handIn("1");
		assertEquals(exp + 50, role().exp);
		assertEquals(task, role().completedTasks.elementAt(0));
		assertTrue(canvas.messageShowing);
		GameHarness.press(GameHarness.FIRE);
		// With task 1 done, the healer offers task 2, 狼牙 (it needs task 1 first).
		talkToHealer(41);
		assertEquals("狼牙", GameHarness.field(canvas.taskDialog, "message"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void d_collectTaskCountsTheDropsAndTakesThemAtHandIn() throws Exception {
		// Task 2, 狼牙: each won fight rolls a 狼牙 (1001) drop at 500 per mille, sent with [16].
		talkToHealer(41);
		assertEquals("狼牙", GameHarness.field(canvas.taskDialog, "message"));
		GameHarness.press(GameHarness.FIRE);
		waitForTask("2", true);
		LevelData task = accepted("2");
		int medicine = bagCount("802");
		GameHarness.toField();
		for (int fights = 0; task.getDropCount() < 2; fights++) {
			assertTrue(fights < 16);
			FightScene fight = GameHarness.walkIntoWolf();
			if (role().hp < 30) {
				// A 小红药 first.
				GameHarness.choose(fight, 2);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.menuAgain(fight);
			}
			GameHarness.winWithSkill(fight);
			assertEquals(bagCount("1001"), task.getDropCount());
		}
		assertEquals(2, bagCount("1001"));
		// The second tooth completes it; the hand-in takes both teeth ([27]) and [30] brings the
		// reward, two 中红药 (802).
		handIn("2");
		assertEquals(0, bagCount("1001"));
		assertEquals(medicine + 2, bagCount("802"));
		assertEquals(0, serverBagCount("1001"));
		assertEquals(medicine + 2, serverBagCount("802"));
		assertEquals(2, role().completedTasks.size());
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void e_attackSendsTheChosenSkill() throws Exception {
		// A won fight reported by requestAttack [16] names the skill it was given.
		final int exp = role().exp;
		canvas.requestAttack("2");
		waitFor(new GameHarness.Check() {
			public boolean done() {
				return role().exp != exp;
			}
		});
		PacketReader r = new PacketReader((byte[]) GameHarness.requests().get(new Integer(16)));
		assertEquals(16, r.readUnsignedByte());
		r.readString();
		assertEquals("kai", r.readString());
		assertEquals("1", r.readString());
		assertEquals("2", r.readString());
	}

	@Test
	public void e_aGuardedRoundShowsEachCellOfTheLightAndTheCounterStrikesAsAnAttack() throws Exception {
		GameHarness.toField();
		role().hp = role().maxHp;
		FightScene fight = GameHarness.walkIntoWolf();
		// This wolf strikes with the light of type 5: four cells 75 px wide.
		((Monster) GameHarness.field(fight, "monster")).attackEffect = 5;
		final Image light = (Image) GameHarness.field(fight.animation, "effectSheet");
		final Vector cells = new Vector();
		// The game draws into a recorder for the round: each cell's x, as the clip less the image x.
		J2SEMutableImage image = new J2SEMutableImage(176, 208);
		Graphics2D g = (Graphics2D) image.getImage().getGraphics();
		g.setClip(0, 0, 176, 208);
		Object real = GameHarness.swapGraphics(new J2SEDisplayGraphics(g, image) {
			int clipX;

			public void setClip(int x, int y, int w, int h) {
				clipX = x;
				super.setClip(x, y, w, h);
			}

			public void drawImage(Image img, int x, int y, int anchor) {
				if (img == light && !cells.contains(new Integer(clipX - x))) {
					cells.addElement(new Integer(clipX - x));
				}
				super.drawImage(img, x, y, anchor);
			}
		});
		int wolfHp = ((Integer) GameHarness.field(fight, "enemyHp")).intValue();
		int exp = role().exp;
		try {
			// 防御: the wolf strikes, the counter hits it, and the wolf strikes again.
			GameHarness.choose(fight, 3);
			GameHarness.menuAgain(fight);
		} finally {
			GameHarness.swapGraphics(real);
		}
		assertEquals("[0, 75, 150, 225]", cells.toString());
		// The counter rolls the player's attack, minAttack to maxAttack, against the wolf's defence.
		int dealt = wolfHp - ((Integer) GameHarness.field(fight, "enemyHp")).intValue();
		int defence = ((Integer) GameHarness.field(fight, "defenseStat")).intValue();
		assertTrue("" + dealt, dealt >= role().minAttack - defence);
		GameHarness.attackToWin(fight, exp);
	}
}
