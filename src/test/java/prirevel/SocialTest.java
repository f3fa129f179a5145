package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.PacketWriter;
import app.player.RankEntry;
import app.stats.StatsBase;
import app.stats.ZoneStats;

/**
 * Chat, friends, other players, stalls and teams. The game plays "hero"; a second player, "bob",
 * is a small client in this test that talks to the same stand-in with the game's packets.
 */
public class SocialTest {

	static MainCanvas canvas;
	static Client bob;

	@BeforeClass
	public static void enter() throws Exception {
		canvas = GameHarness.enterGame("soc", "hero");
		bob = new Client("bobacc", "bob");
	}

	@Before
	public void onTheMap() throws Exception {
		// bob stays online (seen in the last minute); a test starts on the bare map.
		bob.poll();
		closeToMap();
	}

	/** A second player: an account, a character in the town, and the game's requests. */
	static class Client {
		final String user, role;

		Client(String user, String role) throws Exception {
			this.user = user;
			this.role = role;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(data);
			String[] fields = { user, "pw", "01380000001", "" };
			for (int i = 0; i < fields.length; i++) {
				byte[] b = fields[i].getBytes("UTF-8");
				d.writeInt(b.length);
				d.write(b);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(body);
			o.writeInt(3);
			o.write("1.2".getBytes("UTF-8"));
			o.writeInt(5);
			o.writeByte(1);
			o.writeInt(8);
			o.writeInt(1000);
			o.writeInt(data.size());
			o.write(data.toByteArray());
			GameHarness.post("/gamev/all.mo", body.toByteArray());
			GameHarness.send(4, new String[] { user, role, "1", "1" });
			GameHarness.send(54, new String[] { user, role, "", "3" });
		}

		/** A request with a position: x, y, the numbers, then the strings. */
		PacketReader pos(int cmd, long[] n, String[] s) throws Exception {
			PacketWriter w = new PacketWriter();
			w.writeByte(cmd);
			w.writeIntAsString(312);
			w.writeIntAsString(264);
			for (int i = 0; i < n.length; i++) {
				w.writeLongAsString(n[i]);
			}
			for (int i = 0; i < s.length; i++) {
				w.writeString(s[i]);
			}
			return GameHarness.send(w);
		}

		/** Pushes the polls brought: the command, then its fields after the status, by commas. */
		final List<String> pushes = new ArrayList<String>();

		/** Message poll 53 until no push is left: the chat lines waiting for this player. */
		List<String> poll() throws Exception {
			List<String> lines = new ArrayList<String>();
			while (true) {
				PacketWriter w = new PacketWriter();
				w.writeByte(53);
				w.writeIntAsString(312);
				w.writeIntAsString(264);
				w.writeLongAsString(0);
				w.writeString(user);
				w.writeString(role);
				w.writeString("1");
				PacketReader r = new PacketReader(GameHarness.post("/MobModule/playing?", w.toByteArray()));
				int cmd = r.readUnsignedByte();
				assertEquals(0, r.readUnsignedByte());
				if (cmd == 53) {
					for (int n = r.readInt(); n > 0; n--) {
						lines.add(r.readString());
					}
					return lines;
				}
				// 69: a flag and a name; 70: a flag, a count and the names; 73: a count and the
				// names; 74: nothing. The numbers are binary ints.
				StringBuffer push = new StringBuffer().append(cmd).append(':');
				int n = 0;
				for (int i = cmd == 74 ? 0 : cmd == 70 ? 2 : 1; i > 0; i--) {
					push.append(n = r.readInt()).append(',');
				}
				for (n = cmd == 69 ? 1 : n; n > 0; n--) {
					push.append(r.readString()).append(',');
				}
				pushes.add(push.toString());
			}
		}

		/** Position poll 11 (answered with the others' positions, 12) on another map. */
		void moveTo(String map) throws Exception {
			GameHarness.send(11, new String[] { user, role, map, "120", "264" });
		}

		/** The bag serial of the first stack of an item. */
		long serial(String code) throws Exception {
			PacketReader r = GameHarness.send(17, new String[] { user, role, "1" });
			int n = r.readIntString();
			for (int i = 0; i < n; i++) {
				long serial = r.readLongString();
				String c = r.readString();
				r.readString();
				r.readString();
				r.readString();
				if (c.equals(code)) {
					return serial;
				}
			}
			throw new AssertionError("no " + code);
		}
	}

	/** Fills the form on the display and waits until the game's canvas is shown again. */
	static void fill(String value) throws Exception {
		submit(new String[] { value });
	}

	/** The form's OK with these values in its text fields, until the canvas is back. */
	static void submit(String[] values) throws Exception {
		GameHarness.fillForm(values);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return GameHarness.display().getCurrent() == canvas;
			}
		}, 10000);
		Thread.sleep(300);
	}

	/** Moves the game's poll timer to just before the given tick (225 sale poll, 324 message poll). */
	static void pollAt(int tick) throws Exception {
		Field f = MainCanvas.class.getDeclaredField("idleCounter");
		f.setAccessible(true);
		f.setInt(canvas, tick);
	}

	static int bagIndex(String code) {
		Vector bag = MapScene.getInstance().role.bag;
		for (int i = 0; i < bag.size(); i++) {
			if (((StatsBase) bag.elementAt(i)).getDataName().equals(code)) {
				return i;
			}
		}
		return -1;
	}

	static int bagCount(String code) {
		int i = bagIndex(code);
		return i < 0 ? 0 : ((StatsBase) MapScene.getInstance().role.bag.elementAt(i)).getGold();
	}

	static String log() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < canvas.messageBar.lines.size(); i++) {
			b.append(canvas.messageBar.lines.elementAt(i));
		}
		return b.toString();
	}

	static void waitForLog(final String text) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return log().indexOf(text) >= 0;
			}
		}, 30000);
	}

	/** Waits until the friend list holds this many. */
	static void waitForFriends(final int count) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.messageBar.buffer.size() == count;
			}
		}, 10000);
	}

	/** Back keys until the map shows no overlay. */
	static void closeToMap() throws Exception {
		for (int i = 0; i < 5 && canvas.subScreen != -1; i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void chat() throws Exception {
		// 聊天→全体: the line shows at once and reaches bob by his poll.
		GameHarness.menu(3, 0);
		fill("hello all");
		assertTrue(log().indexOf("【全】hero：hello all") >= 0);
		assertTrue(bob.poll().contains("【全】hero：hello all"));
		closeToMap();
		// bob talks in the area and privately; both arrive by the game's poll 53.
		bob.pos(51, new long[] { 1, 0, 0, 0 }, new String[] { bob.user, bob.role, "1", "hi area", "", "" });
		bob.pos(52, new long[] { 0, 0, 0, 0 }, new String[] { bob.user, bob.role, "1", "psst", "hero", "" });
		pollAt(320);
		waitForLog("【区】bob：hi area");
		waitForLog("【私】bob>：psst");
		// 密谈→私聊 with bob on another map: the pick list (left soft key) is empty, Down and FIRE
		// do nothing, the right soft key closes.
		bob.moveTo("11");
		GameHarness.menu(4, 1);
		GameHarness.waitForScreen(canvas, 9, 60);
		GameHarness.press(GameHarness.LEFT_SOFT);
		waitFor(canvas.socialScreen, "screenMode", new Integer(63));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(60, canvas.subScreen);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		bob.moveTo("1");
		// 密谈→私聊: type bob's name, then the text, then send with the left soft key.
		GameHarness.menu(4, 1);
		GameHarness.waitForScreen(canvas, 9, 60);
		GameHarness.press(GameHarness.FIRE);
		fill("bob");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		fill("secret");
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(-1, canvas.subScreen);
		Thread.sleep(500);
		assertTrue(bob.poll().contains("【私】hero>：secret"));
		// 密谈→记录 shows the log.
		GameHarness.menu(4, 0);
		GameHarness.waitForScreen(canvas, 9, 60);
		String[] shown = (String[]) GameHarness.field(canvas.socialScreen, "chatLines");
		assertTrue(java.util.Arrays.asList(shown).toString().indexOf("psst") >= 0);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void friends() throws Exception {
		// 密谈→好友: the list (empty), then 添加好友→选择 picks bob from the players on the map.
		GameHarness.menu(4, 2);
		GameHarness.waitForScreen(canvas, 9, 60);
		assertEquals(0, canvas.messageBar.buffer.size());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.messageBar.labels != null;
			}
		}, 10000);
		GameHarness.press(GameHarness.FIRE);
		waitForFriends(1);
		assertEquals("bob", ((RankEntry) canvas.messageBar.buffer.elementAt(0)).getName());
		// The list comes back from the server the next time.
		closeToMap();
		GameHarness.menu(4, 2);
		GameHarness.waitForScreen(canvas, 9, 60);
		Thread.sleep(300);
		assertEquals(1, canvas.messageBar.buffer.size());
		// Down to bob, the menu, 删除.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		waitForFriends(0);
		// The cursor is back on 添加好友: its menu's 选择 lists the players.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		waitForSocial(63);
		closeToMap();
	}

	@Test
	public void otherPlayers() throws Exception {
		// 区域→查看: the players on the map, then bob's equipment.
		GameHarness.menu(1, 1);
		GameHarness.waitForScreen(canvas, 9, 62);
		assertEquals("bob", canvas.messageBar.labels[0]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 9, 18);
		assertEquals("1", canvas.messageBar.entries[0].getDataName());
		assertEquals("401", canvas.messageBar.entries[4].getDataName());
		closeToMap();
		// With bob on another map it lists nobody, and FIRE opens nothing.
		bob.moveTo("11");
		GameHarness.menu(1, 1);
		GameHarness.waitForScreen(canvas, 9, 62);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(62, canvas.subScreen);
		closeToMap();
		bob.moveTo("1");
	}

	/** 区域→摆摊: the stall's name, then one 小红药 ticked and put on the stall page. */
	static void openStall(String name) throws Exception {
		GameHarness.menu(1, 4);
		fill(name);
		GameHarness.waitForScreen(canvas, 9, 63);
		GameHarness.press(GameHarness.DOWN, bagIndex("801"));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.LEFT_SOFT);
	}

	/** Publishes the stall page, until the game shows the published stall (page 69). */
	static void publishStall() throws Exception {
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.stallScreen != null && new Integer(69).equals(GameHarness.field(canvas.stallScreen, "pageType"));
			}
		}, 10000);
	}

	/** bob puts his first stack of the item on a stall of this name, at this price (81). */
	static void bobsStall(String name, String code, int price) throws Exception {
		PacketWriter w = new PacketWriter();
		w.writeByte(81);
		w.writeString(bob.user);
		w.writeString(bob.role);
		w.writeString("1");
		w.writeString(name);
		w.writeIntAsString(1);
		w.writeLongAsString(bob.serial(code));
		w.writeIntAsString(price);
		w.writeIntAsString(312);
		w.writeIntAsString(264);
		GameHarness.send(w);
	}

	/** 区域→购买: the first stall on the map, its first item, 购买. */
	static void buyFromStall() throws Exception {
		GameHarness.menu(1, 5);
		GameHarness.waitForScreen(canvas, 9, 63);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.messageBar.stallGoods.size() == 1;
			}
		}, 10000);
		Thread.sleep(300);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
	}

	/** The items on a player's stall as bob sees them (84): the reader stands on their count. */
	static PacketReader stallOf(String owner) throws Exception {
		return bob.pos(84, new long[] { 0, 0, 0, 0 }, new String[] { bob.user, bob.role, "1", owner, "", "" });
	}

	@Test
	public void stall() throws Exception {
		int money = MapScene.getInstance().role.money;
		int potions = bagCount("801");
		// 区域→摆摊: a name, one 小红药 on the stall, price 50, publish.
		openStall("药摊");
		assertEquals(potions - 1, bagCount("801"));
		// The stall page starts on its header (添加摆摊物品): down to the potion, its menu, 价格.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		fill("50");
		publishStall();
		// Leave it up: the ￥ marker on the map.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(canvas.stallOpen);
		// bob finds the stall and buys the potion.
		PacketReader r = bob.pos(83, new long[] { 0 }, new String[] { bob.user, bob.role, "1" });
		assertEquals(1, r.readIntString());
		assertEquals("hero", r.readString());
		assertEquals("药摊", r.readString());
		r = stallOf("hero");
		assertEquals(1, r.readIntString());
		long uid = r.readLongString();
		assertEquals("801", r.readString());
		PacketWriter w = new PacketWriter();
		w.writeByte(85);
		w.writeString(bob.user);
		w.writeString(bob.role);
		w.writeString("1");
		w.writeString("hero");
		w.writeLongAsString(uid);
		w.writeIntAsString(50);
		w.writeIntAsString(312);
		w.writeIntAsString(264);
		GameHarness.send(w);
		// The sale arrives by the game's poll 86.
		pollAt(220);
		waitForLog("bob 购买了你的道具 小红药!");
		assertEquals(money + 50, MapScene.getInstance().role.money);
		assertTrue(canvas.saleBlink);
		assertEquals(0, canvas.messageBar.stallItems.size());
		// The right soft key on the map reopens the own stall; 撤摊 takes it down.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(canvas, 9, 63);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
		r = bob.pos(83, new long[] { 0 }, new String[] { bob.user, bob.role, "1" });
		assertEquals(0, r.readIntString());

		// bob sets up a stall; 区域→购买 browses it and buys.
		bobsStall("蓝药", "811", 30);
		money = MapScene.getInstance().role.money;
		int blue = bagCount("811");
		buyFromStall();
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals(money - 30, MapScene.getInstance().role.money);
		assertEquals(blue + 1, bagCount("811"));
		assertEquals(0, stallOf("bob").readIntString());
		GameHarness.send(87, new String[] { bob.user, bob.role, "1", "蓝药", "312", "264" });
		// No stall is left: 区域→购买 finds none (没有摆摊玩家).
		GameHarness.menu(1, 5);
		GameHarness.waitForScreen(canvas, 9, 63);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(new Integer(9), GameHarness.field(canvas.stallScreen, "messageCode"));
		closeToMap();
	}

	/** Waits for the team panel in this mode (63 the players to invite, 66 leader, 67 member). */
	static void waitForTeam(final int mode) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.teamScene != null && new Integer(mode).equals(GameHarness.field(canvas.teamScene, "mode"));
			}
		}, 10000);
	}

	@Test
	public void team() throws Exception {
		// 社交→队伍 with no team: 是, the players on the map. With bob on another map there is
		// nobody to invite and FIRE closes the list; then hero invites bob, who refuses, and again,
		// and bob accepts. The game hears the answers by its poll; they name the inviter, hero.
		for (int i = 0; i < 3; i++) {
			bob.moveTo(i == 0 ? "11" : "1");
			bob.pushes.clear();
			GameHarness.menu(2, 0);
			GameHarness.waitForScreen(canvas, 9, 61);
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.press(GameHarness.FIRE);
			waitForTeam(63);
			GameHarness.press(GameHarness.FIRE);
			if (i == 0) {
				assertEquals(-1, canvas.subScreen);
				continue;
			}
			waitForLog("你邀请了bob加入你的队伍");
			bob.poll();
			assertTrue(bob.pushes.toString(), bob.pushes.contains("69:0,hero,"));
			GameHarness.send(70, new String[] { bob.user, bob.role, "1", "hero", String.valueOf(i - 1), "" });
			pollAt(320);
			waitForLog(i == 1 ? "bob拒绝了hero的邀请。" : "bob加入hero的队伍。");
		}
		assertEquals(1, MapScene.getInstance().role.teamState);
		// The members: hero leads; down past 邀请/离队 and hero to bob, 开除.
		GameHarness.menu(2, 0);
		waitForTeam(66);
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		waitForLog("bob退出了队伍");
		pollAt(320);
		waitForLog("你的队伍已解散");
		assertEquals(0, MapScene.getInstance().role.teamState);
		closeToMap();
	}

	static void waitFor(final Object o, final String name, final Object value) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return value.equals(GameHarness.field(o, name));
			}
		}, 15000);
	}

	/** Refusals: no such player, a player offline, a friend already listed, a friend offline. */
	@Test
	public void chatAndFriendRefusals() throws Exception {
		Client carl = new Client("carlacc", "carl");
		GameHarness.send(254, new String[] { carl.user, carl.role, "312", "264" });
		// Private chat to a name nobody has, then to carl, who is offline.
		String[] targets = { "nobody", "carl" };
		for (int i = 0; i < 2; i++) {
			GameHarness.menu(4, 1);
			GameHarness.waitForScreen(canvas, 9, 60);
			GameHarness.press(GameHarness.FIRE);
			fill(targets[i]);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.FIRE);
			fill("hi");
			GameHarness.press(GameHarness.LEFT_SOFT);
			waitFor(canvas, "showMessage", Boolean.TRUE);
			assertEquals(i, canvas.errorCode); // 0 没有这个用户名, 1 玩家不在线
			closeToMap();
		}
		// 好友→添加好友→输入: nobody is refused; carl is added, greyed as offline.
		GameHarness.menu(4, 2);
		GameHarness.waitForScreen(canvas, 9, 60);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		for (int i = 0; i < 3; i++) {
			// The menu stays open on 输入 after each name.
			GameHarness.press(GameHarness.FIRE);
			fill(i == 0 ? "nobody" : "carl");
			if (i == 0) {
				waitFor(canvas, "showMessage", Boolean.TRUE);
				assertEquals(0, canvas.errorCode);
				assertEquals(0, canvas.messageBar.buffer.size());
			} else if (i == 1) {
				waitForFriends(1);
				assertEquals("0", ((RankEntry) canvas.messageBar.buffer.elementAt(0)).getStatus());
			} else {
				// carl twice: refused before any request (已存在这个好友).
				assertEquals(2, canvas.errorCode);
				assertEquals(1, canvas.messageBar.buffer.size());
			}
		}
		// 取消 closes the menu. 聊天 with the offline friend only shows 该好友不在线; 删除 tidies up.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(GameHarness.display().getCurrent(), canvas);
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.socialScreen, "showMessage"));
		assertEquals(new Integer(4), GameHarness.field(canvas.socialScreen, "messageType"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		waitForFriends(0);
		closeToMap();
	}

	/** The invited side: the prompt takes every key; 否 refuses, 是 joins; a member leaves. */
	@Test
	public void teamInvitations() throws Exception {
		bob.pushes.clear();
		for (int i = 0; i < 2; i++) {
			GameHarness.send(69, new String[] { bob.user, bob.role, "1", "hero", "", "" });
			pollAt(320);
			waitFor(canvas, "inviteReceived", Boolean.TRUE);
			assertEquals("bob", GameHarness.field(canvas, "inviterName"));
			GameHarness.press(GameHarness.LEFT_SOFT);
			assertEquals(-1, canvas.subScreen);
			GameHarness.press(i == 0 ? GameHarness.LEFT : GameHarness.RIGHT);
			GameHarness.press(GameHarness.FIRE);
		}
		waitForLog("hero拒绝了bob的邀请。");
		waitForLog("hero加入bob的队伍。");
		assertEquals(2, MapScene.getInstance().role.teamState);
		bob.poll();
		assertTrue(bob.pushes.toString(), bob.pushes.contains("70:0,1,hero,"));
		assertTrue(bob.pushes.toString(), bob.pushes.contains("70:1,1,hero,"));
		// 社交→队伍 as a member: bob leads; the left soft key on the header leaves.
		GameHarness.menu(2, 0);
		waitForTeam(67);
		assertEquals("bob", ((String[]) GameHarness.field(canvas.teamScene, "names"))[0]);
		GameHarness.press(GameHarness.LEFT_SOFT);
		waitForLog("hero退出了队伍");
		assertEquals(0, MapScene.getInstance().role.teamState);
		bob.poll();
		assertTrue(bob.pushes.toString(), bob.pushes.contains("74:"));
		closeToMap();
	}

	/** A stall is not published without every price; a stall item dearer than the money is not bought. */
	@Test
	public void stallRefusals() throws Exception {
		int potions = bagCount("801");
		openStall("");
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.stallScreen, "showMessage"));
		assertEquals(new Integer(2), GameHarness.field(canvas.stallScreen, "messageCode"));
		// Cancelling puts the potion back.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
		assertEquals(potions, bagCount("801"));

		bobsStall("贵", "801", MapScene.getInstance().role.money + 1);
		buyFromStall();
		assertEquals(Boolean.TRUE, GameHarness.field(canvas.stallScreen, "showMessage"));
		assertEquals(new Integer(6), GameHarness.field(canvas.stallScreen, "messageCode"));
		assertEquals(1, stallOf("bob").readIntString());
		GameHarness.send(87, new String[] { bob.user, bob.role, "1", "贵", "312", "264" });
		closeToMap();
	}

	/** Types the text with the keys into the form's field, then OK, until the canvas is back. */
	static void typeIn(String text) throws Exception {
		GameHarness.type(text);
		submit(new String[0]);
	}

	/** 私聊 with no recent names: Left, then a typed name is drawn in the name row. */
	@Test
	public void privateChatLeftWithNoNames() throws Exception {
		canvas.messageBar.history.removeAllElements();
		GameHarness.menu(4, 1);
		GameHarness.waitForScreen(canvas, 9, 60);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		typeIn("dan");
		GameHarness.waitForScreen(canvas, 9, 60);
		assertEquals("dan", canvas.messageBar.footer);
		closeToMap();
	}

	/** The leader goes down into the members and back up: 离队 is lit, and the left soft key leaves. */
	@Test
	public void teamLeaderBackToHeader() throws Exception {
		GameHarness.send(70, new String[] { bob.user, bob.role, "1", "hero", "1", "" });
		pollAt(320);
		waitForTeamState(1);
		GameHarness.menu(2, 0);
		waitForTeam(66);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT_SOFT);
		waitForTeamState(0);
		closeToMap();
	}

	static void waitForTeamState(final int state) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return MapScene.getInstance().role.teamState == state;
			}
		}, 15000);
	}

	/** Withdraw replies cut short: the stall page is drawn again, and 撤摊 once more takes it down. */
	@Test
	public void withdrawReplyCutShort() throws Exception {
		openStall("短");
		// The potion's price form comes filled with its base price.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		typeIn("");
		publishStall();
		// Both tries of 87 get sales that follow (1) with a count that is no number.
		final Class stub = badReplies(new byte[] { 87, 0, '1', 0, 0, 'x', 0, 0 }, 2);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				try {
					return stub.getField("badCount").getInt(null) == 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 10000);
		Thread.sleep(500);
		assertTrue(GameHarness.drawnTexts().contains("短"));
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(canvas, 9, -1);
	}

	/** A tier-12 item bought with the same item at tier 13 and another item at tier 12 in the bag. */
	@Test
	public void buyTieredItem() throws Exception {
		Vector bag = MapScene.getInstance().role.bag;
		ZoneStats helmet = (ZoneStats) StatsBase.create("2");
		helmet.setRandomLevel(13);
		helmet.setGold(1);
		ZoneStats armour = (ZoneStats) StatsBase.create("401");
		armour.setRandomLevel(12);
		armour.setGold(1);
		bag.addElement(helmet);
		bag.addElement(armour);
		// bob buys an item 2 at the shop and puts it on a stall.
		GameHarness.send(23, new String[] { bob.user, bob.role, "1", "1", "2", "1" });
		bobsStall("盔", "2", 10);
		GameHarness.menu(1, 5);
		GameHarness.waitForScreen(canvas, 9, 63);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.messageBar.stallGoods.size() == 1;
			}
		}, 10000);
		((ZoneStats) canvas.messageBar.stallGoods.elementAt(0)).setRandomLevel(12);
		Thread.sleep(300);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(canvas, 9, -1);
		assertEquals(2, helmet.getGold());
		bag.removeElement(helmet);
		bag.removeElement(armour);
		GameHarness.send(87, new String[] { bob.user, bob.role, "1", "盔", "312", "264" });
	}

	/** The stand-in answers the next count requests of the reply's command with this reply. */
	static Class badReplies(byte[] reply, int count) throws Exception {
		Class stub = Class.forName("StandInServer");
		stub.getField("badReply").set(null, reply);
		stub.getField("badCommand").setInt(null, reply[0]);
		stub.getField("badCount").setInt(null, count);
		return stub;
	}

	static void waitForSocial(final int mode) throws Exception {
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.socialScreen != null && new Integer(mode).equals(GameHarness.field(canvas.socialScreen, "screenMode"));
			}
		}, 10000);
	}

	/** 区域→查看 after bob was picked from the list for a private line and went away: nobody. */
	@Test
	public void playerListAfterAnEarlierList() throws Exception {
		// 密谈→私聊: bob from the pick list, a line typed and sent; the list stays for the next pick.
		GameHarness.menu(4, 1);
		GameHarness.waitForScreen(canvas, 9, 60);
		GameHarness.press(GameHarness.LEFT_SOFT);
		waitForSocial(63);
		GameHarness.press(GameHarness.FIRE);
		waitForSocial(61);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		typeIn("hi");
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(-1, canvas.subScreen);
		// bob goes to the field: the 50 reply counts nobody, and nobody is listed.
		bob.moveTo("11");
		GameHarness.menu(1, 1);
		GameHarness.waitForScreen(canvas, 9, 62);
		assertEquals(null, GameHarness.field(canvas.playerListPanel, "names"));
		closeToMap();
		bob.moveTo("1");
	}

	/** A player list reply that is not OK (50 with status 1): the menu takes its keys again. */
	@Test
	public void playerListRefused() throws Exception {
		// Both tries of 50 get status 1.
		Class stub = badReplies(new byte[] { 50, 1 }, 2);
		try {
			GameHarness.menu(1, 1);
			waitFor(canvas.mainMenu, "waitingReply", Boolean.FALSE);
		} finally {
			stub.getField("badCount").setInt(null, 0);
		}
		assertEquals(12, canvas.subScreen);
		closeToMap();
	}
}
