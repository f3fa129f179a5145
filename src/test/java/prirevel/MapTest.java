package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import app.game.level.ActorSprite;
import app.game.level.MapLoader;
import app.game.level.MapScene;
import app.game.level.PlayerSprite;
import app.net.packet.PacketReader;

/**
 * On the map: walking with the position exchange and the name labels, portals and the way back
 * to town, the NPC menu with the healer, and the status panel. One game for the class; every
 * test starts and ends in town with no overlay open.
 */
public class MapTest {

	static MainCanvas canvas;

	@BeforeClass
	public static void enter() throws Exception {
		canvas = GameHarness.enterGame("mia", "tom");
	}

	static PlayerSprite role() {
		return MapScene.getInstance().role;
	}

	/** The position the stand-in holds for a player, from the second player's poll 11. */
	static String seenBySecond(String name) throws Exception {
		PacketReader r = GameHarness.send(11, new String[] { "mia", "bob", "1", "200", "312" });
		for (int n = r.readIntString(); n > 0; n--) {
			String who = r.readString();
			r.readString();
			r.readString();
			r.readString();
			String at = r.readIntString() + "," + r.readIntString();
			if (who.equals(name)) {
				return at;
			}
		}
		return null;
	}

	static ActorSprite other(String name) {
		MapScene scene = MapScene.getInstance();
		for (int i = 0; scene.roles != null && i < scene.roles.size(); i++) {
			ActorSprite a = (ActorSprite) scene.roles.elementAt(i);
			if (a.spriteName.equals(name)) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void walkSendsThePositionAndMovesTheOthers() throws Exception {
		// FIRE on the plain map shows the name labels (and hides them again below).
		boolean labels = canvas.showMonsterNames;
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!labels, canvas.showMonsterNames);
		assertEquals(canvas.showMonsterNames, canvas.showPlayerNames);
		GameHarness.walkTo(312, 264, GameHarness.NEVER);
		final int x = role().getX(), y = role().getY();
		GameHarness.hold(GameHarness.RIGHT, new GameHarness.Check() {
			public boolean done() {
				return role().getX() >= x + 20;
			}
		});
		assertTrue(role().getX() > x);
		assertEquals(y, role().getY());
		// The view (176 x 208) follows the player.
		int onScreenX = role().getX() - MapScene.getInstance().viewX;
		int onScreenY = role().getY() - MapScene.getInstance().viewY;
		assertTrue(onScreenX >= 0 && onScreenX + role().getWidth() <= 176);
		assertTrue(onScreenY >= 0 && onScreenY + role().getHeight() <= 208);
		final String walked = role().getX() + "," + role().getY();
		// A second player joins the town at (200, 312).
		GameHarness.send(4, new String[] { "mia", "bob", "2", "1" });
		GameHarness.send(54, new String[] { "mia", "bob", "1", "3" });
		// The game's position poll [11] reaches the server, and its answer [12] brings bob in.
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				try {
					Thread.sleep(200);
					return walked.equals(seenBySecond("tom")) && other("bob") != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 30000);
		assertEquals(200, other("bob").getX());
		assertEquals(312, other("bob").getY());
		// bob moves; the next answer [12] sends him walking there.
		GameHarness.send(11, new String[] { "mia", "bob", "1", "260", "312" });
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return other("bob").getX() == 260;
			}
		}, 30000);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(labels, canvas.showMonsterNames);
		assertEquals(labels, canvas.showPlayerNames);
	}

	@Test
	public void wallsStopThePlayer() throws Exception {
		GameHarness.walkTo(312, 264, GameHarness.NEVER);
		int y = role().getY();
		// The town is ringed by wall tiles 24 px wide: LEFT held well past the wall.
		final long until = System.currentTimeMillis() + 3500;
		GameHarness.hold(GameHarness.LEFT, new GameHarness.Check() {
			public boolean done() {
				return System.currentTimeMillis() > until;
			}
		});
		// It stops on the last 5 px step before the first wall column.
		assertTrue(role().getX() >= 24 && role().getX() < 29);
		assertEquals(y, role().getY());
		GameHarness.walkTo(312, 264, GameHarness.NEVER);
	}

	@Test
	public void portalLeadsToTheFieldAndThePauseMenuBackToTown() throws Exception {
		// The portal cell (17, 14): its script runs loadmap(11,120,264), which sends [15].
		GameHarness.toField();
		assertEquals(120, role().getX());
		assertEquals(264, role().getY());
		assertEquals("城外野地", canvas.mapTitle);
		assertEquals(4, MapScene.getInstance().monsters.size());
		// Pause menu, 返回城镇.
		GameHarness.toTown();
		assertEquals(-1, canvas.subScreen);
		assertEquals(312, role().getX());
		assertEquals(264, role().getY());
		assertEquals(4, MapScene.getInstance().npcs.size());
		// The player walks again in town.
		GameHarness.hold(GameHarness.LEFT, new GameHarness.Check() {
			public boolean done() {
				return role().getX() <= 300;
			}
		});
		assertTrue(role().getX() <= 300);
	}

	@Test
	public void walkingIntoTheHealerOpensHisMenuAndHeals() throws Exception {
		role().hp = 10; // wounded
		// 药师 stands at tile (16, 8); the player walks up into him.
		GameHarness.walkTo(392, 264, GameHarness.NEVER);
		GameHarness.walkTo(392, 150, new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == 20;
			}
		});
		assertEquals(20, canvas.subScreen);
		assertEquals(new Integer(18), GameHarness.field(canvas.listDialog, "menuType"));
		// The player stands below the NPC now.
		assertEquals(380, role().getX());
		assertEquals(212, role().getY());
		// Row 0 heals and shows 你的伤口已治愈 (dialog 40), which closes by itself.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(role().maxHp, role().hp);
		assertEquals(55, role().hp);
		GameHarness.waitFor(new GameHarness.Check() {
			public boolean done() {
				return canvas.subScreen == -1;
			}
		}, 10000);
	}

	@Test
	public void statusPanelShowsTheRole() throws Exception {
		// Main menu, 个人 → 状态.
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(12, canvas.subScreen);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(19, canvas.subScreen);
		String[] values = (String[]) GameHarness.field(canvas.statsPanel, "values");
		assertEquals("tom", GameHarness.field(canvas.statsPanel, "title"));
		assertEquals("55-55", values[0]);
		assertEquals("28-28", values[1]);
		assertEquals(role().minAttack + "-" + role().maxAttack, values[2]);
		assertEquals("1", values[6]);
		assertEquals("0", values[7]);
		assertEquals("新手村", values[8]);
		assertEquals(role().getX() / 24 + " : " + role().getY() / 24, values[9]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(-1, canvas.subScreen);
	}

	@Test
	public void aWalkerStuckInAWallGoesBackToItsStart() throws Exception {
		// A walker whose feet stand in the town's left wall hits it on every step; the 99th hit
		// sends it to its start point, and the step after that leaves from there.
		PlayerSprite walker = PlayerSprite.createForType(1);
		walker.startX = 312;
		walker.startY = 264;
		walker.setPosition(0, 0);
		int viewX = MapScene.getInstance().viewX, viewY = MapScene.getInstance().viewY;
		for (int i = 0; i < 99; i++) {
			walker.updatePlayer(312, 264);
		}
		MapScene.getInstance().viewX = viewX;
		MapScene.getInstance().viewY = viewY;
		assertTrue(Math.abs(walker.getX() - 312) <= 4 && Math.abs(walker.getY() - 264) <= 4);
	}

	@Test
	public void aMapResourceWithPaddingLoads() throws Exception {
		// Two cells of 24 px, then two bytes of padding. The shared layer and size are put back.
		TiledLayer walls = MapLoader.overlayLayer;
		int columns = MapLoader.columns, rows = MapLoader.rows;
		MapLoader loader = new MapLoader();
		try {
			loader.loadFromResource("/padded_map.bin", Image.createImage(24, 24), Image.createImage(24, 24));
		} finally {
			MapLoader.overlayLayer = walls;
			MapLoader.columns = columns;
			MapLoader.rows = rows;
			MapScene.getInstance().setViewSize(columns * 24, rows * 24);
		}
		assertEquals(2, loader.baseLayer.getColumns());
		assertEquals(1, loader.baseLayer.getCell(1, 0));
	}
}
