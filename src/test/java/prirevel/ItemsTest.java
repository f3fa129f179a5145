package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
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

import app.game.level.MapScene;
import app.game.level.NpcSprite;
import app.game.level.PlayerSprite;
import app.net.packet.PacketReader;
import app.stats.ItemStats;
import app.stats.StatsBase;

/**
 * Bag, equipment, skills, the NPC shop and the prop upload, played with the keys by one new
 * character (1000 money, 木剑 and 布衣 worn, 801×5, 811×3, 999×1, skill 1). One game for the class;
 * the tests run in name order and each goes on from where the one before left the character. From
 * the exp upload on, they play the stand-in's veteran, vet.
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
		Vector v = role().bag;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			StatsBase s = (StatsBase) v.elementAt(i);
			b.append(i == 0 ? "" : " ").append(s.getDataName()).append('×').append(s.getGold());
		}
		return b.toString();
	}

	static StatsBase bagItem(int i) {
		return (StatsBase) role().bag.elementAt(i);
	}

	/** One request to the stand-in for this player, as the game sends it (GameHarness.send). */
	static PacketReader server(int cmd) throws Exception {
		return GameHarness.send(cmd, new String[] { canvas.userId, canvas.roleName, "1" });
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
		GameHarness.hold(right ? GameHarness.RIGHT : GameHarness.LEFT, new GameHarness.Check() {
			public boolean done() {
				return right ? role().getX() >= x : role().getX() <= x;
			}
		});
		GameHarness.hold(GameHarness.UP, new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 20;
			}
		});
		assertEquals(role().getX() + "," + role().getY(), 20, canvas.subScreen);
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

	/** Presses the form's command of this type: OK (确定) or CANCEL (返回). */
	static void command(Form form, int type) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(form);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getCommandType() == type) {
				GameHarness.display().commandAction(c, form);
			}
		}
		Thread.sleep(300);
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
		role().hp = 10; // wounded
		GameHarness.menu(0, 0);
		assertEquals(13, canvas.subScreen);
		// 小红药: the action menu, 描述, back to the menu, 使用.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.inventoryScene, "showingDetail"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(40, role().hp);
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
		String worn = role().weaponCode + ":1×1 " + role().clothCode + ":401×1 ";
		waitForServer(worn + bagItem(0).getTimestamp() + ":801×4 " + bagItem(1).getTimestamp() + ":811×2 "
				+ bagItem(2).getTimestamp() + ":999×1", true);
	}

	@Test
	public void bShopBuysAndSells() throws Exception {
		// 铁匠 (NPC 1): 购买 opens the smithy (shop 27): 木剑 at 40, then 铁剑 at 120.
		walkInto("1");
		assertEquals(new Integer(19), GameHarness.field(canvas.listDialog, "menuType"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(21, canvas.subScreen);
		trade(2);
		GameHarness.press(GameHarness.DOWN);
		trade(1);
		assertEquals(new Integer(800), GameHarness.field(canvas.shopScene, "cash"));
		// Back sends the order (23); the reply takes the money and adds the swords.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals("801×4 811×2 999×1 1×1 1×1 2×1", bag());
		assertEquals(800, role().money);
		assertTrue(serverBag().endsWith(":999×1 " + bagItem(3).getTimestamp() + ":1×1 " + bagItem(4).getTimestamp()
				+ ":1×1 " + bagItem(5).getTimestamp() + ":2×1"));
		// 出售 lists the bag (shop 100); one 小红药 goes for 5 and leaves the bag at once.
		walkInto("1");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(100), GameHarness.field(canvas.shopScene, "shopType"));
		trade(1);
		assertEquals("801×3 811×2 999×1 1×1 1×1 2×1", bag());
		GameHarness.press(GameHarness.RIGHT_SOFT); // sends the sale (24)
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals(805, role().money);
		assertTrue(serverBag().indexOf(bagItem(0).getTimestamp() + ":801×3 ") > 0);
	}

	@Test
	public void cEquipmentShowsTheSlotsAndASwapTakesTheOldItemOff() throws Exception {
		String oldSword = role().weaponCode, armour = role().clothCode;
		GameHarness.menu(0, 1);
		assertEquals(18, canvas.subScreen);
		String[][] slots = (String[][]) GameHarness.field(canvas.equipPanel, "items");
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
		assertEquals(new Integer(4), GameHarness.field(canvas.equipPanel, "selected"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(1), GameHarness.field(canvas.equipPanel, "detailVisible"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// In the bag, 铁剑 (row 6) needs level 3: 装备 is refused.
		GameHarness.menu(0, 0);
		GameHarness.press(GameHarness.DOWN, 5);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.inventoryScene, "showingMessage"));
		assertEquals(new Integer(0), GameHarness.field(canvas.inventoryScene, "messageType")); // 你的等级不足
		assertEquals(oldSword, role().weaponCode);
		// 装备 on a bought 木剑 (row 4) takes the worn one off into the bag.
		GameHarness.press(GameHarness.UP, 2);
		String newSword = String.valueOf(bagItem(3).getTimestamp());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(newSword, role().weaponCode);
		assertEquals("801×3 811×2 999×1 1×1 2×1 1×1", bag());
		assertEquals(oldSword, String.valueOf(bagItem(5).getTimestamp()));
		// Leaving the bag sends the new slots (36).
		GameHarness.press(GameHarness.RIGHT_SOFT);
		waitForServer(newSword + " 0 0 " + armour + " 0 0 0 0", false);
		GameHarness.menu(0, 1);
		slots = (String[][]) GameHarness.field(canvas.equipPanel, "items");
		assertEquals("木剑", slots[0][0]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
	}

	@Test
	public void dSkillsListAndLevelUp() throws Exception {
		// 个人→技能: 重击, and FIRE shows its level.
		GameHarness.menu(0, 4);
		assertEquals(14, canvas.subScreen);
		assertEquals(new Integer(1), GameHarness.field(canvas.skillScene, "skillNum"));
		ItemStats skill = (ItemStats) role().skills.elementAt(0);
		assertEquals("重击", skill.getName());
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(1), GameHarness.field(canvas.skillScene, "viewState"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// Ten uses in fights train it to the next level (22).
		GameHarness.walkTo(role().getX(), 264, GameHarness.NEVER);
		GameHarness.toField();
		for (int fights = 0; GameHarness.skill().getLevel() == 1; fights++) {
			assertTrue(fights < 12);
			GameHarness.winWithSkill(GameHarness.walkIntoWolf());
		}
		skill = (ItemStats) role().skills.elementAt(0);
		assertEquals(2, skill.getLevel());
		assertEquals(20, skill.getNextExp());
		PacketReader r = server(18);
		assertEquals(1, r.readIntString());
		assertEquals("1", r.readString());
		assertEquals(2, r.readIntString());
		// The player is level 2 now: 杂货商 (NPC 4) sells 连斩秘籍 (821, row 7), which teaches skill 2 (21).
		assertTrue(role().rank >= 2);
		GameHarness.toTown();
		walkInto("4");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN, 6);
		trade(1);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		int book = role().bag.size() - 1;
		assertEquals("821", bagItem(book).getDataName());
		GameHarness.menu(0, 0);
		GameHarness.press(GameHarness.DOWN, book);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return role().skills.size() == 2;
			}
		}, 10000);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, bag().indexOf("821"));
		GameHarness.menu(0, 4);
		assertEquals(new Integer(2), GameHarness.field(canvas.skillScene, "skillNum"));
		assertEquals("连斩", ((ItemStats) role().skills.elementAt(1)).getName());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void eBagFullNoticeOpensTheBag() throws Exception {
		// Each sword is a stack of its own: enough of them make 21, one over the 20 the bag holds.
		int money = role().money, swords = 21 - role().bag.size();
		walkInto("1");
		GameHarness.press(GameHarness.FIRE);
		trade(swords);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals(21, role().bag.size());
		assertEquals(money - swords * 40, role().money);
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
		assertEquals(20, role().bag.size());
		Thread.sleep(500);
		assertEquals(-1, canvas.subScreen);
	}

	/** Steps back from 老兵 (NPC 5) and walks into him again: 上传 opens the upload panel (26). */
	static void openUploadPanel() throws Exception {
		GameHarness.walkTo(role().getX(), role().getY() + 20, GameHarness.NEVER);
		walkInto("5");
		GameHarness.press(GameHarness.FIRE);
		assertEquals(26, canvas.subScreen);
	}

	/** On the upload panel: the left soft key asks 是否上传, 是, and the left soft key uploads. */
	static void upload() throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.LEFT); // 是
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	/**
	 * The prop service's forms after the area list: the server, then the game account, typed with
	 * the keys as soon as its form shows. The result shows in the task dialog (subScreen 25).
	 */
	static void uploadAs(String account) throws Exception {
		Form form = form("请选择游戏服务器");
		assertEquals("一号服务器", ((ChoiceGroup) form.get(0)).getString(0));
		command(form, Command.OK);
		form = form("请输入您的用户信息");
		GameHarness.type(account);
		assertEquals(account, ((TextField) form.get(0)).getString());
		command(form, Command.OK);
		GameHarness.waitForScreen(canvas, 9, 25);
		assertTrue(GameHarness.field(canvas.taskDialog, "itemLabels").toString().indexOf("上传成功") >= 0);
	}

	@Test
	public void fUploadSendsThePropToTheService() throws Exception {
		// 老兵 (NPC 5, menu 39): 上传 lists the upload props of the bag, here 上传道具 (999).
		walkInto("5");
		assertEquals(new Integer(39), GameHarness.field(canvas.listDialog, "menuType"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(26, canvas.subScreen);
		assertEquals("上传道具", ((String[]) GameHarness.field(canvas.uploadPanel, "leftLabels"))[0]);
		GameHarness.press(GameHarness.FIRE); // its description
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.uploadPanel, "showDescription"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// The prop service's first form, the areas: 返回 leaves the upload, and the game goes on.
		upload();
		Form form = form("请选择游戏区域");
		assertEquals("网通一区", ((ChoiceGroup) form.get(0)).getString(1));
		command(form, Command.CANCEL);
		assertEquals(canvas, GameHarness.display().getCurrent());
		assertEquals(9, canvas.currentScreen);
		assertEquals(26, canvas.subScreen);
		assertEquals(null, canvas.propUploader);
		// The panel takes keys again: through the areas and the server to the account, where 返回
		// brings back the servers and 返回 there the areas; then on to the upload, and the prop is
		// used up (27).
		upload();
		command(form("请选择游戏区域"), Command.OK);
		command(form("请选择游戏服务器"), Command.OK);
		command(form("请输入您的用户信息"), Command.CANCEL);
		command(form("请选择游戏服务器"), Command.CANCEL);
		command(form("请选择游戏区域"), Command.OK);
		uploadAs("ia");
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
		// The only prop is gone: the panel opens empty, FIRE shows nothing, the left soft key asks
		// nothing, back closes it.
		GameHarness.press(GameHarness.FIRE); // closes the result dialog
		openUploadPanel();
		assertEquals(new Integer(0), GameHarness.field(canvas.uploadPanel, "itemCount"));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.FALSE, GameHarness.field(canvas.uploadPanel, "showDescription"));
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(new Integer(0), GameHarness.field(canvas.uploadPanel, "mode"));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	/** The exp the stand-in holds for this player: in reply 9, after 18 strings and 13 stats. */
	static int serverExp() throws Exception {
		PacketReader r = server(9);
		for (int i = 0; i < 31; i++) {
			r.readString();
		}
		return r.readIntString();
	}

	@Test
	public void gExpVoucherTakesTenThousandExpThenTooLittleIsRefused() throws Exception {
		// Back to the title by the pause menu, and in as the stand-in's veteran, vet: 10500 exp and
		// two 经验上传券 (991), listed after the 上传道具 (999) on the upload panel.
		GameHarness.toTitle();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 4, -1);
		GameHarness.logInToCharacters("vet", "pw");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForMap("1");
		assertEquals(10500, role().exp);
		// Its upload sends [60] with 10000 after the success: the server's exp and the game's drop.
		openUploadPanel();
		assertEquals("经验上传券", ((String[]) GameHarness.field(canvas.uploadPanel, "leftLabels"))[1]);
		GameHarness.press(GameHarness.DOWN);
		upload();
		command(form("请选择游戏区域"), Command.OK);
		uploadAs("vet");
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return role().exp == 500;
			}
		}, 10000);
		assertEquals(500, serverExp());
		assertTrue(bag(), bag().endsWith("999×1 991×1"));
		// The second one: with less than 10000 exp the game itself refuses (经验值不足) and sends nothing.
		GameHarness.press(GameHarness.FIRE); // closes the result dialog
		openUploadPanel();
		GameHarness.press(GameHarness.DOWN);
		upload();
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.uploadPanel, "showExpWarning"));
		assertEquals(null, canvas.propUploader);
		assertEquals(canvas, GameHarness.display().getCurrent());
		assertEquals(500, role().exp);
		assertTrue(bag(), bag().endsWith("999×1 991×1"));
		assertEquals(500, serverExp());
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void hUploadAnswerWithoutClosingSeparatorIsReadWhole() throws Exception {
		// For the account bare the prop service answers "0|0": the status 0 ends the answer.
		openUploadPanel();
		upload(); // 上传道具 (999)
		command(form("请选择游戏区域"), Command.OK);
		uploadAs("bare");
		assertEquals("801×5 811×3 991×1", bag());
		GameHarness.press(GameHarness.FIRE); // closes the result dialog
	}

	@Test
	public void iTapsBelowAShortListSelectNothing() throws Exception {
		// 铁匠's 出售 (shop 100): selling the five 小红药 leaves two stacks.
		GameHarness.walkTo(role().getX(), role().getY() + 48, GameHarness.NEVER);
		walkInto("1");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		trade(5);
		assertEquals("811×3 991×1", bag());
		// A tap on the empty third row leaves the cursor on the list, and the game draws on.
		canvas.shopScene.pointerPressed(100, 140);
		canvas.shopScene.pointerReleased(100, 140);
		GameHarness.waitForFrame();
		assertEquals(new Integer(0), GameHarness.field(canvas.shopScene, "selectedIndex"));
		GameHarness.press(GameHarness.RIGHT_SOFT); // sends the sale (24)
		GameHarness.waitForScreen(canvas, 9, -1);
		// The same in the bag; the release opens the action menu of the first row.
		GameHarness.menu(0, 0);
		canvas.inventoryScene.handlePress(100, 140);
		canvas.inventoryScene.handleTouch(100, 140);
		GameHarness.waitForFrame();
		assertEquals(new Integer(0), GameHarness.field(canvas.inventoryScene, "selectedRow"));
		GameHarness.press(GameHarness.RIGHT_SOFT, 2);
		assertEquals(-1, canvas.subScreen);
	}
}
