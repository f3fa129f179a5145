/*
 * Shows an eight-slot equipment screen: a grid of slot frames, a movable cursor, the chosen slot's
 * name, and on request its stats. The per-slot text table comes from one of two sources: the
 * current MapScene role, via open and loadItems, or owner.messageBar.entries, via setTitleLevel.
 * paint draws from that table every frame, and handleKey moves the cursor and starts a 30-frame
 * stats display. open must run before paint. setTitleLevel only takes effect if called after open,
 * because open refills the table and title from the role. release reads owner, so it must come
 * before detach.
 */
package app.ui;

import app.game.level.MapScene;
import app.stats.StatsBase;
import app.stats.ZoneStats;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

public class EquipPanel {
	/**
	 * Image used by drawDialog in paint as the dialog background.
	 */
	private Image titleImage = null;
	private Image patternImage = null; // 纹理
	private Image menuImage = null;
	/**
	 * Top-left anchor of the panel; every draw position in the class is an offset from originX and
	 * originY.
	 */
	private int originX = 24;
	private int originY = 35;
	/**
	 * Eight rows, one per slot index, matching selected. Column 0 is the name, and null means the
	 * slot is empty. Columns 1 to 4 are "min-max" ranges for attack, defence, magic attack and
	 * magic defence. Column 5 is the getExp value: drawStats shows it after the required-level
	 * label, and drawItemName parses it to pick the name colour.
	 */
	private String[][] items;
	private int level = 0;
	private String title = null;
	/**
	 * Slots 0 to 2 form the top row, 3 to 5 the middle row, 6 is bottom left and 7 is bottom
	 * right.
	 */
	private int selected = 0; // 0-7
	private int panelWidth = 0;
	private int cellHeight = 0;
	/**
	 * Offset of the grid's top-left cell from originX and originY.
	 */
	private int gridOffsetX = 28; //图像开始位置
	private int gridOffsetY = 40;
	/**
	 * Set in open to panelWidth / 6, so adjacent cells touch with no gap.
	 */
	private int cellStep = 0; // 间隔
	/**
	 * 0 hides the stats block; any other value shows it. Key 8 sets it to 1, and paint clears it
	 * when detailTimer runs out.
	 */
	private int detailVisible = 0;
	private Image okCancelImage = null; // 按钮
	private MainCanvas owner = null;
	private int defaultColor = 0xFFFFFF;
	/**
	 * Counts paint calls, not time. The stats stay up for 30 frames after key 8, then this is
	 * reset to 30.
	 */
	private int detailTimer = 30;
	private boolean detailTimerActive = false;
	/**
	 * -1 until open is called. 0 shows the fixed title; any other value shows the title field.
	 */
	private int mode = -1;

	public EquipPanel(MainCanvas owner) {
		this.owner = owner;
	}

	/**
	 * After this call items is null, so paint would fail in drawItemName until open fills the
	 * table again. Because it reads owner, call it before detach.
	 */
	public void release() {
		patternImage = null;
		menuImage = null;
		okCancelImage = null;
		titleImage = null;
		items = null;
		title = null;
		// Also drops the entries array that setTitleLevel reads, so setTitleLevel cannot be used
		// again until entries is refilled.
		if (owner.messageBar.entries != null) {
			owner.messageBar.entries = null;
		}
	}

	/**
	 * After this, handleKey with -7, setTitleLevel and release all dereference a null owner.
	 */
	public void detach() {
		owner = null;
	}

	/**
	 * menuImage is a strip of six frames, each panelWidth / 6 wide. Seven draws cover eight cells,
	 * and the bottom row has only columns 0 and 2.
	 */
	private void drawSlots(Graphics g) {
		// Top row: frame 0 at column 0, then a source region two frames wide starting at frame 2,
		// drawn at column 1. That region covers columns 1 and 2, so two cells take one draw.
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX, originY + gridOffsetY, 0, 0, panelWidth / 6, cellHeight, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX + cellStep, originY + gridOffsetY, 2 * (panelWidth / 6),
				0, 2 * (panelWidth / 6), cellHeight, Graphics.TOP | Graphics.LEFT);

		// Middle row, spaced one cellStep down: frames 5, 1 and 5 at columns 0, 1 and 2.
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX, originY + gridOffsetY + cellStep, 5 * (panelWidth / 6), 0,
				panelWidth / 6, cellHeight, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX + cellStep, originY + gridOffsetY + cellStep, 1 * (panelWidth / 6),
				0, panelWidth / 6, cellHeight, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX + 2 * cellStep, originY + gridOffsetY + cellStep, 5 * (panelWidth / 6), 0,
				panelWidth / 6, cellHeight, Graphics.TOP | Graphics.LEFT);

		// Bottom row: frame 4 at columns 0 and 2, leaving column 1 empty. For example, a 120×20
		// menu image gives 20-pixel frames and cellStep 20.
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX, originY + gridOffsetY + cellStep * 2, 4 * (panelWidth / 6), 0,
				panelWidth / 6, cellHeight, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawImageClipped(g, menuImage, originX + gridOffsetX + 2 * cellStep, originY + gridOffsetY + cellStep * 2, 4 * (panelWidth / 6), 0,
				panelWidth / 6, cellHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Outlines the selected cell. Columns step by cellStep and rows step by cellHeight from the
	 * grid origin.
	 */
	private void drawCursor(Graphics g) {
		int cursorX = 0;
		int cursorY = 0;
		// Slot 4 gives row 1, column 1. Slot 7 gives row 2, column 2, which matches the
		// bottom-right frame in drawSlots.
		if (selected <= 2) { // 0~2
			cursorX = originX + gridOffsetX + selected * cellStep;
			cursorY = originY + gridOffsetY + 0;
		} else if (selected > 2 && selected < 6) { //3-5
			cursorX = originX + gridOffsetX + (selected - 3) * cellStep;
			cursorY = originY + gridOffsetY + cellHeight;
		} else if (selected == 6) {
			cursorX = originX + gridOffsetX;
			cursorY = originY + gridOffsetY + cellHeight * 2;
		} else if (selected == 7) {
			cursorX = originX + gridOffsetX + cellStep * 2;
			cursorY = originY + gridOffsetY + cellHeight * 2;
		}

		g.setColor(0x62FFBB);
		// drawRect covers width+1 by height+1 pixels, so the clip is one pixel larger in each
		// direction to keep the right and bottom edges visible. The clip stays set until
		// drawItemName resets it.
		g.setClip(cursorX, cursorY, panelWidth / 6 + 1, cellHeight + 1);
		g.drawRect(cursorX, cursorY, panelWidth / 6, cellHeight);
	}

	/**
	 * Draws the slot's label in yellow, then the item name, or "无" when column 0 is null. items
	 * must be non-null here; paint does not check it before calling this method.
	 */
	private void drawItemName(Graphics g) {
		// Restores a full-screen clip after drawCursor narrowed it to one cell.
		g.setClip(0, 0, 176, 220);
		String label = "";
		// Labels follow the slot layout: weapon, helmet, necklace; left glove, armour, right
		// glove; left ring, right ring.
		if (selected == 0)
			label = "武器:"; //第一个
		else if (selected == 1)
			label = "头盔:";
		else if (selected == 2)
			label = "项链:";
		else if (selected == 3)
			label = "左手套:";
		else if (selected == 4)
			label = "盔甲:";
		else if (selected == 5)
			label = "右手套:";
		else if (selected == 6)
			label = "左戒指:";
		else if (selected == 7)
			label = "右戒指:";
		ScreenRenderer.getInstance().drawText(g, label, originX + 8, originY + 121, 0xFFFF00, Graphics.TOP | Graphics.LEFT);
		if (items[selected][0] == null) {
			ScreenRenderer.getInstance().drawText(g, "无", originX + 12 + 50, originY + 121, defaultColor, Graphics.TOP | Graphics.LEFT);
		} else {
			// Column 5 is always written with String.valueOf of an int by loadItems and
			// setTitleLevel, so it parses. Values 11 to 15 get their own colours; any other value
			// keeps defaultColor.
			int rank = Integer.parseInt(items[selected][5]);
			int color = defaultColor;
			switch (rank) {
				case 11:
					color = 0x46C157;
					break;
				case 12:
					color = 0x62D1FF;
					break;
				case 13:
					color = 0xFF4B52;
					break;
				case 14:
					color = 0xEB4EBD;
					break;
				case 15:
					color = 0xF5FD20;
					break;
			}

			ScreenRenderer.getInstance().drawText(g, items[selected][0], originX + 12 + 45, originY + 121, color, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the texture behind a two-column stats block. Example with startX 2 and columnStep 35:
	 * labels sit at originX+2 and originX+72, and values at originX+37 and originX+107. The rows
	 * are 16 pixels apart, starting at originY+67.
	 */
	private void drawStats(Graphics g) {
		g.setClip(0, 0, 176, 208);
		int textStep = 16;
		int startX = 2;
		int startY = 51;
		int columnStep = 35;
		// The texture starts 10 pixels above startY, so it sits behind the first text row as well.
		g.drawImage(patternImage, originX, originY + startY - 10, Graphics.TOP | Graphics.LEFT);
		if (items[selected][0] == null) {
			ScreenRenderer.getInstance().drawText(g, "无", originX + 2 * startX, originY + startY, defaultColor, Graphics.TOP | Graphics.LEFT);
		} else {
			ScreenRenderer.getInstance().drawText(g, "需要等级", originX + startX, originY + startY - 3, defaultColor, Graphics.TOP | Graphics.LEFT);
			// The required-level value sits 40 pixels past the value column, at originX+77,
			// leaving room for the wider four-character label.
			ScreenRenderer.getInstance().drawText(g, items[selected][5], originX + startX + columnStep + 40, originY + startY - 3, defaultColor, Graphics.TOP | Graphics.LEFT);

			ScreenRenderer.getInstance().drawText(g, "攻击", originX + startX, originY + startY + textStep, defaultColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, items[selected][1], originX + startX + columnStep, originY + startY + textStep, defaultColor, Graphics.TOP | Graphics.LEFT);

			ScreenRenderer.getInstance().drawText(g, "防御", originX + startX + 2 * columnStep, originY + startY + textStep, defaultColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, items[selected][2], originX + startX + 3 * columnStep, originY + startY + textStep, defaultColor, Graphics.TOP | Graphics.LEFT);

			ScreenRenderer.getInstance().drawText(g, "魔攻", originX + startX, originY + startY + 2 * textStep, defaultColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, items[selected][3], originX + startX + columnStep, originY + startY + 2 * textStep, defaultColor, Graphics.TOP | Graphics.LEFT);

			ScreenRenderer.getInstance().drawText(g, "魔防", originX + startX + 2 * columnStep, originY + startY + 2 * textStep, defaultColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, items[selected][4], originX + startX + 3 * columnStep, originY + startY + 2 * textStep, defaultColor, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loads the four images, then derives all grid metrics from the menu image. This must happen
	 * before any draw, since the metrics start at 0.
	 */
	public void open(int titleMode) {
		titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		patternImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
		menuImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_Gui_EquipMenu.bin");
		okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
		// panelWidth is the whole six-frame strip, so each cell is panelWidth / 6 wide.
		panelWidth = menuImage.getWidth();
		cellHeight = menuImage.getHeight();
		cellStep = panelWidth / 6;
		// Overwrites title and items from the role, replacing anything an earlier setTitleLevel
		// call set.
		loadItems();
		mode = titleMode;
	}

	/**
	 * Called once per frame. Its drawing order layers the cursor over the grid and the stats over
	 * the name line. It also advances the stats timer.
	 */
	public void paint(Graphics g) {
		if (mode == 0) {
			ScreenRenderer.getInstance().drawDialog(g, titleImage, "装 备", 8, 0xFFF799, Graphics.LEFT | Graphics.TOP);
		} else {
			ScreenRenderer.getInstance().drawDialog(g, titleImage, title, 8, 0xFFF799, Graphics.LEFT | Graphics.TOP);
		}
		drawSlots(g);
		drawCursor(g);
		drawItemName(g);
		// Only the stats check items for null; drawItemName above already needs it non-null.
		if (detailVisible != 0) {
			if (items != null) {
				drawStats(g);
			}
		}
		// Counts down only after key 8. When it hits 0, the stats hide and the timer re-arms at
		// 30. Pressing 8 again while it is running does not restart the count.
		if (detailTimerActive) {
			detailTimer--;
		}
		if (detailTimer == 0) {
			detailVisible = 0;
			detailTimer = 30;
			detailTimerActive = false;
		}
	}

	/**
	 * Key codes follow the comments: 1 up, 2 left, 5 right, 6 down, and 8 opens the stats.
	 */
	public void handleKey(int key) {
		switch (key) {
			// Hands control back by setting the owner's subScreen to -1. It does not touch the
			// panel's own state.
			case -7:
				owner.subScreen = -1;
				break;
			case 1: { //up
				// The else-if chains allow only one step per press. Without them, 6 would move to
				// 3 and then on to 0 in the same call. Up moves 6→3→0, 4→1 and 7→5→2; the top row
				// does not move.
				if (selected == 6) {
					selected = 3;
				} else if (selected == 3) { //3 -> 0
					selected = 0;
				}
				if (selected == 4) { //4 -> 1
					selected = 1;
				}
				if (selected == 7) {
					selected = 5;
				} else if (selected == 5) {
					selected = 2;
				}
				break;
			}
			case 2: { //left
				// Left and right walk slot indices in order and wrap at the ends, so 0 goes left
				// to 7 and 7 goes right to 0.
				selected--;
				if (selected < 0) {
					selected = 7;
				}
				break;
			}
			case 5: { //right
				selected++;
				if (selected > 7) {
					selected = 0;
				}
				break;
			}
			case 6: { //down
				// Down moves 0→3→6, 1→4 and 2→5→7, one step per press. 4, 6 and 7 stay put because
				// the bottom row has no column 1.
				if (selected == 0) {
					selected = 3;
				} else if (selected == 3) {
					selected = 6;
				}
				if (selected == 1) {
					selected = 4;
				}
				if (selected == 2) {
					selected = 5;
				} else if (selected == 5) {
					selected = 7;
				}
				break;
			}
			case 8: {
				// Any value other than 0 shows the stats; paint hides them again after 30 frames.
				detailVisible = 1;
				detailTimerActive = true;
				break;
			}
		}

	}

	/**
	 * Builds items from the current MapScene role. Slots with no matching entry stay null and show
	 * as "无".
	 */
	public void loadItems() {
		// Each equipped entry is matched by the string form of its getTimestamp() against the
		// role's eight slot code strings.
		int count = MapScene.getInstance().role.equipped.size();
		title = MapScene.getInstance().role.spriteName;
		level = MapScene.getInstance().role.rank;
		ZoneStats equipped = null;
		// A new table is built and assigned only at the end, so items never holds a partly filled
		// table.
		String[][] table = new String[8][6];
		for (int i = 0; i < count; i++) {
			String targetId = String.valueOf(((StatsBase) MapScene.getInstance().role.equipped.elementAt(i)).getTimestamp());
			// An entry fills at most one slot, the first code in this chain that it matches.
			// Entries that match no code are skipped. If two entries match the same code, the
			// later one overwrites the earlier.
			if (targetId.equals(MapScene.getInstance().role.weaponCode)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[0][0] = equipped.getName();
				// Ranges are written as "min-max"; for example, min 5 and max 9 give "5-9".
				table[0][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[0][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[0][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[0][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[0][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.hatCode)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[1][0] = equipped.getName();
				table[1][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[1][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[1][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[1][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[1][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.neckCode)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[2][0] = equipped.getName();
				table[2][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[2][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[2][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[2][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[2][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.hand1Code)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[3][0] = equipped.getName();
				table[3][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[3][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[3][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[3][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[3][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.hand2Code)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[5][0] = equipped.getName();
				table[5][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[5][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[5][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[5][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[5][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.clothCode)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[4][0] = equipped.getName();
				table[4][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[4][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[4][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[4][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[4][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.ring1Code)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[6][0] = equipped.getName();
				table[6][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[6][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[6][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[6][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[6][5] = String.valueOf(equipped.getExp());
			} else if (targetId.equals(MapScene.getInstance().role.ring2Code)) {
				equipped = (ZoneStats) MapScene.getInstance().role.equipped.elementAt(i);
				table[7][0] = equipped.getName();
				table[7][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
				table[7][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
				table[7][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
				table[7][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
				table[7][5] = String.valueOf(equipped.getExp());
			}
		}
		// Replacing the whole array clears any slot that no longer has a matching entry.
		items = table;
	}

	/**
	 * Fills items from owner.messageBar.entries, one index per slot. entries must be non-null, hold at
	 * least 8 entries, and each non-null entry must be a ZoneStats. A null entry leaves that slot
	 * empty. levelText must parse as an int.
	 */
	public void setTitleLevel(String titleText, String levelText) {
		// title is shown only when mode is not 0.
		title = titleText;
		level = Integer.parseInt(levelText);
		String[][] table = new String[8][6];
		ZoneStats equipped = (ZoneStats) owner.messageBar.entries[0];
		if (equipped != null) {
			table[0][0] = equipped.getName();
			table[0][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[0][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[0][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[0][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[0][5] = String.valueOf(equipped.getExp());
		}
		equipped = (ZoneStats) owner.messageBar.entries[1];
		if (equipped != null) {
			table[1][0] = equipped.getName();
			table[1][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[1][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[1][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[1][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[1][5] = String.valueOf(equipped.getExp());
		}
		equipped = (ZoneStats) owner.messageBar.entries[2];
		if (equipped != null) {
			table[2][0] = equipped.getName();
			table[2][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[2][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[2][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[2][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[2][5] = String.valueOf(equipped.getExp());
		}
		equipped = (ZoneStats) owner.messageBar.entries[3];
		if (equipped != null) {
			table[3][0] = equipped.getName();
			table[3][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[3][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[3][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[3][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[3][5] = String.valueOf(equipped.getExp());
		}
		// Entries are read by slot index, so entries[5] belongs to the right glove and entries[4]
		// to the armour, the same slots loadItems uses.
		equipped = (ZoneStats) owner.messageBar.entries[5];
		if (equipped != null) {
			table[5][0] = equipped.getName();
			table[5][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[5][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[5][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[5][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[5][5] = String.valueOf(equipped.getExp());
		}
		equipped = (ZoneStats) owner.messageBar.entries[4];
		if (equipped != null) {
			table[4][0] = equipped.getName();
			table[4][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[4][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[4][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[4][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[4][5] = String.valueOf(equipped.getExp());
		}
		equipped = (ZoneStats) owner.messageBar.entries[6];
		if (equipped != null) {
			table[6][0] = equipped.getName();
			table[6][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[6][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[6][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[6][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[6][5] = String.valueOf(equipped.getExp());
		}
		equipped = (ZoneStats) owner.messageBar.entries[7];
		if (equipped != null) {
			table[7][0] = equipped.getName();
			table[7][1] = String.valueOf(equipped.getMinAttack()) + "-" + String.valueOf(equipped.getMaxAttack());
			table[7][2] = String.valueOf(equipped.getMinDefence()) + "-" + String.valueOf(equipped.getMaxDefence());
			table[7][3] = String.valueOf(equipped.getMinMAttack()) + "-" + String.valueOf(equipped.getMaxMAttack());
			table[7][4] = String.valueOf(equipped.getMinMDefence()) + "-" + String.valueOf(equipped.getMaxMDefence());
			table[7][5] = String.valueOf(equipped.getExp());
		}
		// Replaces the whole table, so slots whose entry is null read as empty even if they were
		// filled before.
		items = table;
	}
}
