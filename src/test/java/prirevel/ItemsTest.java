package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import app.game.level.MapScene;
import app.game.level.Monster;
import app.game.level.NpcSprite;
import app.game.level.PlayerSprite;
import app.net.packet.PacketReader;
import app.net.packet.PacketWriter;
import app.stats.ItemStats;
import app.stats.StatsBase;
import app.ui.FightScene;

/**
 * Bag, equipment, skills, the NPC shop and the prop upload, played with the keys by one new
 * character (1000 money, 木剑 and 布衣 worn, 801×5, 811×3, 999×1, skill 1). One game for the class;
 * the tests run in name order and each goes on from where the one before left the character.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
	static MainCanvas canvas;

	@BeforeClass
	public static void enter() throws Exception {
		canvas = GameHarness.enterGame("ia", "ivy");
	}

	static PlayerSprite role() {
		return MapScene.getInstance().role;
	}

	/** The client's bag: "code×count" per stack, in bag order. */
	static String bag() {
		Vector v = role().waypoints;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			StatsBase s = (StatsBase) v.elementAt(i);
			b.append(i == 0 ? "" : " ").append(s.getDataName()).append('×').append(s.getGold());
		}
		return b.toString();
	}

	static StatsBase bagItem(int i) {
		return (StatsBase) role().waypoints.elementAt(i);
	}

	/** One request to the stand-in, as the game sends it; the reader stands after cmd and status. */
	static PacketReader server(int cmd) throws Exception {
		PacketWriter w = new PacketWriter();
		w.writeByte(cmd);
		w.writeString(canvas.userId);
		w.writeString(canvas.roleName);
		w.writeString("1");
		int port = ((HttpServer) GameHarness.server).getAddress().getPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/MobModule/playing?")
				.openConnection(Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(w.toByteArray());
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			all.write(buf, 0, n);
		}
		PacketReader r = new PacketReader(all.toByteArray());
		assertEquals(cmd, r.readUnsignedByte());
		assertEquals(0, r.readUnsignedByte());
		return r;
	}

	/** The server's bag (reply 17), worn stacks included: "serial:code×count" per stack. */
	static String serverBag() throws Exception {
		PacketReader r = server(17);
		StringBuffer b = new StringBuffer();
		for (int i = 0, n = r.readIntString(); i < n; i++) {
			long serial = r.readLongString();
			String code = r.readString();
			r.readString();
			r.readString();
			b.append(i == 0 ? "" : " ").append(serial).append(':').append(code).append('×').append(r.readString());
		}
		return b.toString();
	}

	/** The server's eight slot serials (reply 9). */
	static String serverSlots() throws Exception {
		PacketReader r = server(9);
		for (int i = 0; i < 10; i++) {
			r.readString();
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			b.append(i == 0 ? "" : " ").append(r.readString());
		}
		return b.toString();
	}

	static void waitForServer(final String expected, final boolean bag) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				try {
					return (bag ? serverBag() : serverSlots()).equals(expected);
				} catch (Exception e) {
					return false;
				}
			}
		}, 10000);
	}

	/** Walks below the NPC with this id, then up into it until its menu (subScreen 20) opens. */
	static void walkInto(String npc) throws Exception {
		NpcSprite n = null;
		for (int i = 0; i < MapScene.getInstance().npcs.size(); i++) {
			if (((NpcSprite) MapScene.getInstance().npcs.elementAt(i)).name.equals(npc)) {
				n = (NpcSprite) MapScene.getInstance().npcs.elementAt(i);
			}
		}
		final int x = n.getX() + 10;
		final boolean right = role().getX() < x;
		MapTest.hold(right ? GameHarness.RIGHT : GameHarness.LEFT, new GameHarness.Check() {
			public boolean done() {
				return right ? role().getX() >= x : role().getX() <= x;
			}
		});
		MapTest.hold(GameHarness.UP, new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 20;
			}
		});
		assertEquals(20, canvas.subScreen);
	}

	/** Waits for the form whose first item has this label, and returns it. */
	static Form form(final String label) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				Displayable d = GameHarness.display().getCurrent();
				return d instanceof Form && ((Form) d).size() > 0 && label.equals(((Form) d).get(0).getLabel());
			}
		}, 10000);
		return (Form) GameHarness.display().getCurrent();
	}

	/** Presses the OK command of the form. */
	static void ok(Form form) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(form);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getCommandType() == Command.OK) {
				GameHarness.display().commandAction(c, form);
			}
		}
		Thread.sleep(300);
	}

	static void waitForMap(final String code) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return code.equals(canvas.mapCode) && canvas.mapIndex == 2 && canvas.currentScreen == 9;
			}
		}, 30000);
		Thread.sleep(300);
	}

	/** From the town road (y 264) through the portal at tile (17, 14) to the field, map 11. */
	static void toField() throws Exception {
		MapTest.walkTo(370, 264, MapTest.NEVER);
		MapTest.walkTo(370, 300, new GameHarness.Check() {
			public boolean done() {
				return !canvas.mapCode.equals("1");
			}
		});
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

	/** On the field: a fight with the nearest wolf, 重击 while the MP lasts, else 攻击. */
	static void fightWithSkill() throws Exception {
		while (!FIGHTING.done()) {
			Monster near = null;
			for (int i = 0; i < MapScene.getInstance().monsters.size(); i++) {
				Monster m = (Monster) MapScene.getInstance().monsters.elementAt(i);
				if (near == null || distance(m) < distance(near)) {
					near = m;
				}
			}
			if (near == null) { // the last one is taken into a fight, or all four are beaten
				Thread.sleep(1000);
				if (FIGHTING.done()) {
					break;
				}
				toTown(); // a new field has them back
				toField();
				continue;
			}
			int dx = near.getX() + 12 - role().getX(), dy = near.getY() + 12 - role().getY();
			GameHarness.display().keyPressed(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT)
					: (dy > 0 ? GameHarness.DOWN : GameHarness.UP));
			for (int i = 0; i < 30 && !FIGHTING.done(); i++) {
				Thread.sleep(5);
			}
			GameHarness.display().keyReleased(GameHarness.RIGHT);
			GameHarness.display().keyReleased(GameHarness.LEFT);
			GameHarness.display().keyReleased(GameHarness.UP);
			GameHarness.display().keyReleased(GameHarness.DOWN);
		}
		final FightScene fight = canvas.battleScene;
		Thread.sleep(500);
		Field menuCase = FightScene.class.getDeclaredField("menuCase");
		menuCase.setAccessible(true);
		while (FIGHTING.done()) {
			int entry = role().attackPower >= 5 ? 1 : 0;
			while (menuCase.getInt(fight) != entry) {
				GameHarness.press(GameHarness.RIGHT);
			}
			GameHarness.press(GameHarness.FIRE);
			if (entry == 1) { // the skill list opens over the fight; FIRE uses 重击
				GameHarness.waitForScreen(canvas, 2, 14);
				GameHarness.press(GameHarness.FIRE);
			}
			Thread.sleep(300);
			GameHarness.waitFor(new GameHarness.Check() {
				public boolean done() {
					return fight.state == 0 && fight.mode == 20 || canvas.currentScreen != 2;
				}
			}, 30000);
		}
		waitForMap("11");
	}

	static int distance(Monster m) {
		return Math.abs(m.getX() - role().getX()) + Math.abs(m.getY() - role().getY());
	}

	/** In a shop, for each unit of the row: the left soft key, 是, the left soft key (buys, or sells in shop 100). */
	static void trade(int units) throws Exception {
		for (int i = 0; i < units; i++) {
			GameHarness.press(GameHarness.LEFT_SOFT);
			GameHarness.press(GameHarness.LEFT); // 是
			GameHarness.press(GameHarness.LEFT_SOFT);
		}
	}

	@Test
	public void aBagDescribesUsesAndDropsItems() throws Exception {
		assertEquals("801×5 811×3 999×1", bag());
		role().attackRange = 10; // wounded
		GameHarness.menu(0, 0);
		assertEquals(13, canvas.subScreen);
		// 小红药: the action menu, 描述, back to the menu, 使用.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, MapTest.field(canvas.inventoryScene, "showingDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(40, role().attackRange);
		// 小蓝药: 丢弃, 是.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("801×4 811×2 999×1", bag());
		// Leaving the bag reports both to the server (27).
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		String worn = role().codeA + ":1×1 " + role().codeD + ":401×1 ";
		waitForServer(worn + bagItem(0).getTimestamp() + ":801×4 " + bagItem(1).getTimestamp() + ":811×2 "
				+ bagItem(2).getTimestamp() + ":999×1", true);
	}

	@Test
	public void bShopBuysAndSells() throws Exception {
		// 铁匠 (NPC 1): 购买 opens the smithy (shop 27): 木剑 at 40, then 铁剑 at 120.
		walkInto("1");
		assertEquals(new Integer(19), MapTest.field(canvas.listDialog, "menuType"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(21, canvas.subScreen);
		trade(2);
		GameHarness.press(GameHarness.DOWN);
		trade(1);
		assertEquals(new Integer(800), MapTest.field(canvas.shopScene, "cash"));
		// Back sends the order (23); the reply takes the money and adds the swords.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals("801×4 811×2 999×1 1×1 1×1 2×1", bag());
		assertEquals(800, role().health);
		assertTrue(serverBag().endsWith(":999×1 " + bagItem(3).getTimestamp() + ":1×1 " + bagItem(4).getTimestamp()
				+ ":1×1 " + bagItem(5).getTimestamp() + ":2×1"));
		// 出售 lists the bag (shop 100); one 小红药 goes for 5 and leaves the bag at once.
		walkInto("1");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(100), MapTest.field(canvas.shopScene, "shopType"));
		trade(1);
		assertEquals("801×3 811×2 999×1 1×1 1×1 2×1", bag());
		GameHarness.press(GameHarness.RIGHT_SOFT); // sends the sale (24)
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals(805, role().health);
		assertTrue(serverBag().indexOf(bagItem(0).getTimestamp() + ":801×3 ") > 0);
	}

	@Test
	public void cEquipmentShowsTheSlotsAndASwapTakesTheOldItemOff() throws Exception {
		String oldSword = role().codeA, armour = role().codeD;
		GameHarness.menu(0, 1);
		assertEquals(18, canvas.subScreen);
		String[][] slots = (String[][]) MapTest.field(canvas.attackScene, "items");
		assertEquals("木剑", slots[0][0]);
		assertEquals("2-4", slots[0][1]);
		assertEquals("布衣", slots[4][0]);
		assertEquals("2-3", slots[4][2]);
		for (int i = 0; i < 8; i++) {
			assertEquals(i == 0 || i == 4, slots[i][0] != null);
		}
		// Down to the armour, FIRE shows its numbers, back closes the panel.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(new Integer(4), MapTest.field(canvas.attackScene, "selected"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(1), MapTest.field(canvas.attackScene, "detailVisible"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// In the bag, 铁剑 (row 6) needs level 3: 装备 is refused.
		GameHarness.menu(0, 0);
		GameHarness.press(GameHarness.DOWN, 5);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, MapTest.field(canvas.inventoryScene, "showingMessage"));
		assertEquals(new Integer(0), MapTest.field(canvas.inventoryScene, "messageType")); // 你的等级不足
		assertEquals(oldSword, role().codeA);
		// 装备 on a bought 木剑 (row 4) takes the worn one off into the bag.
		GameHarness.press(GameHarness.UP, 2);
		String newSword = String.valueOf(bagItem(3).getTimestamp());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(newSword, role().codeA);
		assertEquals("801×3 811×2 999×1 1×1 2×1 1×1", bag());
		assertEquals(oldSword, String.valueOf(bagItem(5).getTimestamp()));
		// Leaving the bag sends the new slots (36).
		GameHarness.press(GameHarness.RIGHT_SOFT);
		waitForServer(newSword + " 0 0 " + armour + " 0 0 0 0", false);
		GameHarness.menu(0, 1);
		slots = (String[][]) MapTest.field(canvas.attackScene, "items");
		assertEquals("木剑", slots[0][0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void dSkillsListAndLevelUp() throws Exception {
		// 个人→技能: 重击, and FIRE shows its level.
		GameHarness.menu(0, 4);
		assertEquals(14, canvas.subScreen);
		assertEquals(new Integer(1), MapTest.field(canvas.skillScene, "skillNum"));
		ItemStats skill = (ItemStats) role().effects.elementAt(0);
		assertEquals("重击", skill.getName());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(1), MapTest.field(canvas.skillScene, "tempState"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// Ten uses in fights train it to the next level (22).
		MapTest.walkTo(role().getX(), 264, MapTest.NEVER);
		toField();
		for (int fights = 0; ((ItemStats) role().effects.elementAt(0)).getLevel() == 1; fights++) {
			assertTrue(fights < 12);
			if (role().attackPower < 5) { // a 小蓝药 (row 2 of the bag) between fights
				assertEquals("811", bagItem(1).getDataName());
				GameHarness.menu(0, 0);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.press(GameHarness.DOWN);
				GameHarness.press(GameHarness.FIRE);
				GameHarness.press(GameHarness.RIGHT_SOFT);
			}
			fightWithSkill();
		}
		skill = (ItemStats) role().effects.elementAt(0);
		assertEquals(2, skill.getLevel());
		assertEquals(20, skill.getNextExp());
		PacketReader r = server(18);
		assertEquals(1, r.readIntString());
		assertEquals("1", r.readString());
		assertEquals(2, r.readIntString());
		// The player is level 2 now: 杂货商 (NPC 4) sells 连斩秘籍 (821, row 7), which teaches skill 2 (21).
		assertTrue(role().rank >= 2);
		toTown();
		walkInto("4");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN, 6);
		trade(1);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		int book = role().waypoints.size() - 1;
		assertEquals("821", bagItem(book).getDataName());
		GameHarness.menu(0, 0);
		GameHarness.press(GameHarness.DOWN, book);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return role().effects.size() == 2;
			}
		}, 10000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, bag().indexOf("821"));
		GameHarness.menu(0, 4);
		assertEquals(new Integer(2), MapTest.field(canvas.skillScene, "skillNum"));
		assertEquals("连斩", ((ItemStats) role().effects.elementAt(1)).getName());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void eBagFullNoticeOpensTheBag() throws Exception {
		// Each sword is a stack of its own: enough of them make 21, one over the 20 the bag holds.
		int money = role().health, swords = 21 - role().waypoints.size();
		walkInto("1");
		GameHarness.press(GameHarness.FIRE);
		trade(swords);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals(21, role().waypoints.size());
		assertEquals(money - swords * 40, role().health);
		// Leaving the overfull bag shows 物品已满 (subScreen 28); the next key opens the bag.
		GameHarness.menu(0, 0);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(28, canvas.subScreen);
		assertTrue(canvas.bagFull);
		GameHarness.press(GameHarness.UP); // also goes on to the bag, where it changes nothing
		assertEquals(13, canvas.subScreen);
		// Dropping one sword (row 4) leaves 20, and the bag closes without the notice.
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT); // 是
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(20, role().waypoints.size());
		Thread.sleep(500);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void fUploadSendsThePropToTheService() throws Exception {
		// 老兵 (NPC 5, menu 39): 上传 lists the upload props of the bag, here 上传道具 (999).
		walkInto("5");
		assertEquals(new Integer(39), MapTest.field(canvas.listDialog, "menuType"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(26, canvas.subScreen);
		assertEquals("上传道具", ((String[]) MapTest.field(canvas.uploadPanel, "leftLabels"))[0]);
		GameHarness.press(GameHarness.FIRE); // its description
		assertEquals(Boolean.TRUE, MapTest.field(canvas.uploadPanel, "showFileList"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.LEFT); // 是
		GameHarness.press(GameHarness.LEFT_SOFT);
		// The prop service's forms: area, server, then the game account.
		Form form = form("请选择游戏区域");
		assertEquals("网通一区", ((ChoiceGroup) form.get(0)).getString(1));
		ok(form);
		form = form("请选择游戏服务器");
		assertEquals("一号服务器", ((ChoiceGroup) form.get(0)).getString(0));
		ok(form);
		form = form("请输入您的用户信息");
		((TextField) form.get(0)).setString("ia");
		ok(form);
		// The result shows in the task dialog (subScreen 25); the prop is used up (27).
		GameHarness.waitForScreen(canvas, 9, 25);
		assertTrue(MapTest.field(canvas.taskDialog, "itemLabels").toString().indexOf("上传成功") >= 0);
		assertEquals(-1, bag().indexOf("999"));
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				try {
					return serverBag().indexOf(":999") < 0;
				} catch (Exception e) {
					return false;
				}
			}
		}, 10000);
	}

	@Test
	public void gUploadPanelWithoutPropsListsNothing() throws Exception {
		// The only prop is gone: the panel opens empty, FIRE shows nothing, back closes it.
		GameHarness.press(GameHarness.FIRE); // closes the result dialog
		MapTest.walkTo(role().getX(), role().getY() + 20, MapTest.NEVER);
		walkInto("5");
		GameHarness.press(GameHarness.FIRE);
		assertEquals(26, canvas.subScreen);
		assertEquals(new Integer(0), MapTest.field(canvas.uploadPanel, "itemCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.FALSE, MapTest.field(canvas.uploadPanel, "showFileList"));
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(new Integer(0), MapTest.field(canvas.uploadPanel, "mode"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}
}
