/*
 * Draws and drives a bag screen for the role held by MapScene: a list showing up to three bag
 * items at a time, a four-entry action menu for the selected item, and a yes/no discard prompt,
 * switched by the state field. Keys arrive through handleKeyPress and touches through handlePress
 * and handleTouch; these change the selection and state, and render then draws whichever state
 * results, with the isRendering and isHandlingInput flags keeping the two sides apart. Equipping
 * moves units between role.bag and role.equipped and adds or subtracts their stats, HP and MP
 * items restore those values, and skill books send a network command. Units used or discarded
 * outside battle are tallied in pendingItems; backing out sends that tally, and also sends
 * equipment when it differs from the snapshot loadResources took, so loadResources must run before
 * render or menu navigation.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import prirevel.MainCanvas;
import app.game.level.MapScene;
import app.stats.ItemStats;
import app.stats.LevelStats;
import app.stats.StatsBase;
import app.stats.ZoneStats;
import app.tokens.NetManager;
import app.ui2.ScreenRenderer;

/**
 * State machine over three states (STATE_LIST, STATE_ACTION, STATE_DISCARD_CONFIRM); every
 * position shown or acted on is selectedRow + scrollOffset into role.bag, read fresh from MapScene
 * on each call rather than cached.
 */
public class InventoryScreen {
    private MainCanvas game;
    /**
     * Row within the visible window, 0 to 2; the key and touch handlers never move it past 2 or
     * past the last bag index.
     */
    private int selectedRow;
    /**
     * Index of the first bag item shown; the down handlers stop it at bag size minus 3, so a full
     * window is always in range.
     */
    private int scrollOffset;
    /**
     * Index into menuLabels while in STATE_ACTION; the up and down keys wrap it through 0..3, and
     * entering the action menu resets it to 0.
     */
    private int selectedOption;
    /**
     * Holds one of the STATE_* values below; render and every input handler switch on it.
     */
    private int state;
    /**
     * Set by action option 0; render draws the detail panel while it is true and counts
     * detailTimer down.
     */
    private boolean showingDetail;
    /**
     * While true, drawList shows drawMessage for 30 frames, timed by messageTimer, then clears it.
     */
    private boolean showingMessage;
    private int messageTimer;
    /**
     * Frames left for the detail panel; render hides the panel when it reaches 0 and restores it
     * to 30.
     */
    private int detailTimer;
    /**
     * Allocated with four slots by loadResources and filled on each frame by drawActionMenu;
     * handleKey wraps selectedOption using its length, so it must exist before STATE_ACTION is
     * entered.
     */
    private String[] menuLabels;
    private static final int STATE_LIST = 0;
    private static final int STATE_ACTION = 1;
    private static final int STATE_DISCARD_CONFIRM = 2;
    /**
     * Full-canvas size; drawing code resets the clip to this rectangle before drawing text so
     * earlier clipped image draws do not cut it off.
     */
    private static final int CANVAS_W = 176;
    private static final int CANVAS_H = 208;
    private Image titleImage;
    private Image flowerImage;
    private Image pointerImage;
    private Image okCancelImage;
    /**
     * Slot type of the selected item as last read by drawActionMenu; "1" to "6" get the equip
     * label set.
     */
    private String itemType;
    /**
     * RGB 0xD7D7D7, a light grey, used for ordinary list text, the item count and the gold line.
     */
    private int textColor = 14145495;

    /**
     * Vector of long[2] pairs {item timestamp, units}; null until the first use or discard
     * confirm, filled by addItemCount, and sent with sendSkillTimes when the player backs out
     * outside battle.
     */
    private Vector pendingItems = null;

    /**
     * First line drawn by drawMessage; either filled by drawMessage from messageType or set
     * directly by a caller that then sets messageType to -1.
     */
    private String message1;

    private String message2;

    /**
     * The eight snapshot fields hold the role's equipment codes as they were when loadResources
     * ran; CheckEquipSame compares the live codes against them.
     */
    private String snapshotSlot1Item;
    private String snapshotSlot4Item;
    private String snapshotSlot2Item;
    private String snapshotSlot3Item;
    private String snapshotSlot6Primary;
    private String snapshotSlot6Secondary;
    private String snapshotSlot5Primary;
    private String snapshotSlot5Secondary;
    /**
     * Origin of the dialog image drawn by drawDialog; most on-screen positions are given relative
     * to this point.
     */
    private final int offsetX = 24;
    private final int offsetY = 30;

    /**
     * Frame image for the action menu, drawn in two pieces by drawSlotFrame.
     */
    private Image useItemImage;

    private int screenWidth = 176;
    /**
     * List rows start at offsetY + itemY, i.e. 90, and names at offsetX + itemX - 17, i.e. 37.
     */
    private int itemY = 60;
    private int itemX = 30;
    /**
     * Refreshed from role.bag.size() on every drawList, so the render path never trusts a stale
     * count.
     */
    private int itemCount;
    /**
     * Index into confirmLabels, where 0 is yes and 1 is no; it starts at 1 and is reset to 1 on
     * entering the action menu, so the discard prompt always opens on no.
     */
    private int selectedChoice;
    private String[] confirmLabels;

    /**
     * Draws the pop-up text over the background box. With offsets 24 and 30 the text sits at x 37
     * and at y 83 and 98 (80 + 11 - 2 - 6 and 80 + 11 + 13 - 6).
     */
    private void drawMessage(Graphics g) {
        int boxX = offsetX + 4;
        int boxY = offsetY + 50;
        int textOffsetY = 11;
        int msgX = boxX + 9;
        int msgY1 = boxY + textOffsetY - 2 - 6;
        int msgY2 = boxY + textOffsetY + 13 - 6;

        ScreenRenderer.getInstance().drawBackgroundBox(g);

        // Types 0 to 5 overwrite both lines: 0 when rank is below the item's level, 1 when
        // discarding in battle, 2 when the skill is already learned, 3 for ids 901 to 999, 4 for a
        // skill book in battle, 5 for equipping in battle. Any other value, such as -1, falls to
        // default and keeps the text a caller already stored.
        switch (this.messageType) {
            case 0:
                message1 = "你的等级不足";
                message2 = "无法装备";
                break;
            case 1:
                message1 = "战斗中";
                message2 = "无法丢弃物品";
                break;
            case 2:
                message1 = "你已学会此技能";
                message2 = "";
                break;
            case 3:
                message1 = "此物品不能使用";
                message2 = "";
                break;
            case 4:
                message1 = "战斗中";
                message2 = "无法学习技能";
                break;
            case 5:
                message1 = "战斗中";
                message2 = "无法装备物品";
                break;
            default:
                break;
        }


        // Both lines are drawn in white (0xFFFFFF); an empty second line draws nothing visible.
        ScreenRenderer.getInstance().drawText(g, message1, msgX, msgY1, 16777215, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.getInstance().drawText(g, message2, msgX, msgY2, 16777215, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * -1 means message1 and message2 were set directly and must not be overwritten by drawMessage.
     */
    private int messageType = -1;

    /**
     * Puts every field back to its start value; images and label arrays stay null until
     * loadResources. game is nulled first and assigned last, so only the final assignment matters.
     */
    public InventoryScreen(MainCanvas game) {
        this.selectedRow = 0;
        this.scrollOffset = 0;
        this.detailTimer = 30;
        this.selectedOption = 0;
        this.selectedChoice = 1;
        this.state = STATE_LIST;
        this.showingDetail = false;
        this.menuLabels = null;
        this.confirmLabels = null;
        this.showingMessage = false;
        this.itemCount = 0;
        this.messageTimer = 0;
        this.pendingItems = null;
        this.pendingDelay = 60;
        this.useItemImage = null;
        this.titleImage = null;
        this.okCancelImage = null;
        this.flowerImage = null;
        this.pointerImage = null;
        this.game = null;
        this.textColor = 14145495;
        this.itemType = null;
        this.messageType = -1;
        this.snapshotSlot1Item = null;
        this.snapshotSlot2Item = null;
        this.snapshotSlot3Item = null;
        this.snapshotSlot4Item = null;
        this.snapshotSlot5Secondary = null;
        this.snapshotSlot5Primary = null;
        this.snapshotSlot6Secondary = null;
        this.snapshotSlot6Primary = null;
        this.message1 = null;
        this.message2 = null;
        this.isHandlingInput = 0;
        this.isRendering = 0;
        this.game = game;
    }

    /**
     * Drops images, label arrays, the equipment snapshot and message text, but keeps game and
     * pendingItems so an unsent tally survives; loadResources must run again before the next
     * render or menu use.
     */
    public void releaseResources() {
        this.pointerImage = null;
        this.okCancelImage = null;
        this.flowerImage = null;
        this.titleImage = null;
        this.useItemImage = null;
        this.confirmLabels = null;
        this.menuLabels = null;
        this.snapshotSlot1Item = null;
        this.snapshotSlot3Item = null;
        this.snapshotSlot4Item = null;
        this.snapshotSlot2Item = null;
        this.snapshotSlot5Secondary = null;
        this.snapshotSlot5Primary = null;
        this.snapshotSlot6Secondary = null;
        this.snapshotSlot6Primary = null;
        this.message1 = null;
        this.message2 = null;
    }

    /**
     * Drops the game reference and any unsent pendingItems tally and asks for a collection;
     * handlers that read game cannot run after this.
     */
    public void release() {
        this.game = null;
        this.pendingItems = null;
        System.gc();
    }

    /**
     * Returns 1 when all eight live equipment codes equal the snapshot from loadResources and -1
     * otherwise; the back key calls sendEquipment only on -1. Each live code must be non-null
     * because equals is called on it.
     */
    private int CheckEquipSame() {
        int isSame = -1;

        if (MapScene.getInstance().role.weaponCode.equals(this.snapshotSlot1Item) && MapScene.getInstance().role.clothCode
                .equals(this.snapshotSlot4Item) && MapScene.getInstance().role.hatCode
                .equals(this.snapshotSlot2Item) && MapScene.getInstance().role.neckCode
                .equals(this.snapshotSlot3Item) && MapScene.getInstance().role.ring1Code.equals(this.snapshotSlot6Primary) &&
                MapScene.getInstance().role.ring2Code.equals(this.snapshotSlot6Secondary) && MapScene.getInstance().role.hand1Code
                .equals(this.snapshotSlot5Primary) && MapScene.getInstance().role.hand2Code
                .equals(this.snapshotSlot5Secondary)) {
            isSame = 1;
        }

        return isSame;
    }

    /**
     * Draws up to three rows starting at startIndex, which the only caller passes as scrollOffset,
     * then draws the selected row again in its highlight colours on top. Rows sit 19 px apart: 89,
     * 108 and 127 for the base pass, and 90 + selectedRow * 19 for the overlay.
     */
    private void drawItemList(Graphics g, int startIndex) {
        int rowHeight = 19;

        if (this.itemCount == 0) {
            return;
        }

        // Shows min(3, itemCount) rows; with 2 items only rows 0 and 1 are drawn, so no index past
        // the bag end is read.
        int showCount = 3;
        if (this.itemCount <= 3) {
            showCount = this.itemCount;
        }

        for (int i = 0; i < showCount; i++) {
            g.setClip(0, 0, CANVAS_W, CANVAS_H);

            // Example: row 2 gives 30 + 60 - 1 + 2 * 19 = 127.
            int y = this.offsetY + this.itemY - 1 + i * rowHeight;
            // Name at x 37 in the item's rarity colour; the unit count goes at x 124 in textColor.
            ScreenRenderer.getInstance().drawText(g, getItemField(1, i, startIndex), this.offsetX + this.itemX - 17, y,
                    getRarityColor(i, startIndex, false), Graphics.TOP | Graphics.LEFT);

            ScreenRenderer.getInstance().drawText(g, getItemField(2, i, startIndex), this.offsetX + this.itemX + 70, y,
                    this.textColor, Graphics.TOP | Graphics.LEFT);

            // Icon index for the slot type; computed but not drawn.
            int typeVal = Integer.parseInt(getItemField(3, i, startIndex));
            int iconIndex = 0;
            if (typeVal == 1) {
                iconIndex = 0;
            } else if (typeVal == 4) {
                iconIndex = 1;
            } else if (typeVal == 2) {
                iconIndex = 2;
            } else if (typeVal == 3) {
                iconIndex = 3;
            } else if (typeVal == 6) {
                iconIndex = 4;
            } else if (typeVal == 7 || typeVal == 8) {
                iconIndex = 5;
            } else if (typeVal == 5) {
                iconIndex = 6;
            } else if (typeVal == 99) {
                iconIndex = 7;
            } else if (typeVal == 9) {
                iconIndex = 8;
            } else if (typeVal == 100) {
                iconIndex = 9;
            }

        }


        // The overlay is one pixel lower than the base row and uses inverted colours, so ordinary
        // items turn white instead of textColor and the count is drawn in white.
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        ScreenRenderer.getInstance().drawText(g, getItemField(1, this.selectedRow, this.scrollOffset),
                this.offsetX + this.itemX - 17, this.offsetY + this.itemY + this.selectedRow * rowHeight,
                getRarityColor(this.selectedRow, this.scrollOffset, true), Graphics.TOP | Graphics.LEFT);

        ScreenRenderer.getInstance().drawText(g, getItemField(2, this.selectedRow, this.scrollOffset),
                this.offsetX + this.itemX + 70, this.offsetY + this.itemY + this.selectedRow * rowHeight, 16777215,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the "discard name?" prompt and the yes/no menu. Text goes at (36, 84) and the two
     * labels at (53, 105) with width 56, with the selectedChoice label in yellow (0xFFFF00).
     */
    private void drawDiscardConfirm(Graphics g) {
        int boxX = offsetX + 4;
        int boxY = offsetY + 50;

        int msgX = 8;
        int msgY = 4;

        int menuX = 25;
        int menuW = 56;
        int menuY = 25;

        ScreenRenderer.getInstance().drawBackgroundBox(g);

        // The prompt always names the item at selectedRow + scrollOffset, the same index
        // discardSelectedItem removes from.
        String discardMsg = "丢弃 " + getItemField(1, this.selectedRow, this.scrollOffset) + "?";
        ScreenRenderer.getInstance().drawText(g, discardMsg, boxX + msgX, boxY + msgY, 16777215, Graphics.TOP | Graphics.LEFT);

        ScreenRenderer.getInstance().drawMenuItems(g, this.confirmLabels, boxX + menuX, boxY + menuY, menuW, this.selectedChoice,
                16776960, 1);
    }

    /**
     * Draws the detail panel over the list. Equipment (slot types 1 to 6) shows level, job and
     * four min-max stat pairs; any other type shows the text from field 100 wrapped across the
     * panel.
     */
    private void drawItemDetail(Graphics g) {
        g.drawImage(this.flowerImage, this.offsetX, this.offsetY + 50, Graphics.TOP | Graphics.LEFT);

        String slotType = getItemField(3, this.selectedRow, this.scrollOffset);

        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        int lineH = 16;

        // Shifts the rows up: the first row is at 30 - 68 + 128 = 90, attack at 106 and magic at
        // 122, all 16 px apart.
        int detailOffsetY = -68;

        // Non-equipment types, including consumables and skill books, take the description branch;
        // the stat branch casts to ZoneStats through getItemField and needs an equipment item.
        if (!slotType.equals("1") && !slotType.equals("2") && !slotType.equals("3") && !slotType.equals("4") &&
                !slotType.equals("5") && !slotType.equals("6")) {
            String desc = getItemField(100, this.selectedRow, this.scrollOffset);
            ScreenRenderer.getInstance().drawWrappedText(g, desc, 8, this.offsetX + 5, this.offsetY + 60, 16777215, Graphics.TOP | Graphics.LEFT);
        } else {
            ScreenRenderer.getInstance().drawText(g, "等级", this.offsetX + 7, this.offsetY + detailOffsetY + 128, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(4, this.selectedRow, this.scrollOffset),
                    this.offsetX + 12 + 30, this.offsetY + detailOffsetY + 128, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "职业", this.offsetX + 5 + 70, this.offsetY + detailOffsetY + 128, 16777215, Graphics.TOP | Graphics.LEFT);

            // Limit job "1" and "2" each map to their own label; any other value, including "0",
            // gets the third, default label.
            String jobLabel = null;
            if (getItemField(5, this.selectedRow, this.scrollOffset).equals("1")) {
                jobLabel = "战";
            }

            if (getItemField(5, this.selectedRow, this.scrollOffset).equals("2")) {
                jobLabel = "法";
            }
            if (jobLabel == null) {
                jobLabel = "无";
            }

            // y is 30 - 68 + 112 + 16 = 90, so the job label lines up with the level row.
            ScreenRenderer.getInstance().drawText(g, jobLabel, this.offsetX + 5 + 70 + 35,
                    this.offsetY + detailOffsetY + 112 + lineH, 16777215, Graphics.TOP | Graphics.LEFT);
            int statsY = this.offsetY + detailOffsetY + 128 + lineH;

            ScreenRenderer.getInstance().drawText(g, "攻击", this.offsetX + 7, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            // Each pair is drawn min, then "-", then max: field 10 then 6 for attack, 11 then 7
            // for defence.
            ScreenRenderer.getInstance().drawText(g, getItemField(10, this.selectedRow, this.scrollOffset),
                    this.offsetX + 10 + 30, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "-", this.offsetX + 12 + 35, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(6, this.selectedRow, this.scrollOffset),
                    this.offsetX + 18 + 40, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "防御", this.offsetX + 5 + 70, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(11, this.selectedRow, this.scrollOffset),
                    this.offsetX + 5 + 70 + 30, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "-", this.offsetX + 7 + 70 + 35, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(7, this.selectedRow, this.scrollOffset),
                    this.offsetX + 9 + 70 + 40, statsY, 16777215, Graphics.TOP | Graphics.LEFT);
            // Magic attack pairs fields 12 and 8, and magic defence pairs fields 13 and 9.
            int magicStatsY = this.offsetY + detailOffsetY + 128 + 2 * lineH;

            ScreenRenderer.getInstance().drawText(g, "魔攻", this.offsetX + 7, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(12, this.selectedRow, this.scrollOffset),
                    this.offsetX + 10 + 30, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "-", this.offsetX + 12 + 35, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(8, this.selectedRow, this.scrollOffset),
                    this.offsetX + 18 + 40, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "魔防", this.offsetX + 5 + 70, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(13, this.selectedRow, this.scrollOffset),
                    this.offsetX + 5 + 70 + 30, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "-", this.offsetX + 7 + 70 + 35, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, getItemField(9, this.selectedRow, this.scrollOffset),
                    this.offsetX + 9 + 70 + 40, magicStatsY, 16777215, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Builds a 41-by-68 frame from two parts of useItemImage: the top 51 rows from source y 0 and
     * a 17-row strip from source y 85 placed right below it, skipping source rows 51 to 84.
     */
    private void drawSlotFrame(Graphics g, int x, int y) {
        ScreenRenderer.getInstance().drawImageClipped(g, this.useItemImage, x, y, 0, 0,
                41, 51, Graphics.TOP | Graphics.LEFT);

        ScreenRenderer.getInstance().drawImageClipped(g, this.useItemImage, x, y + 51, 0, 85,
                41, 17, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the dialog image at (24, 30), one close icon at each side at x 42 and 132 and y 50,
     * and the title at (57, 43) with the given anchor. iconType and titleColor go straight to
     * drawCloseIcon.
     */
    private void drawDialog(Graphics g, Image image, String title, int iconType, int titleColor,
                            int anchor) {

        int imgY = 30;
        int imgX = 24;
        int iconGap = 90;
        int iconY = 50;

        int titleX = 57;
        int titleY = 43;
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        g.drawImage(image, imgX, imgY, 0);

        ScreenRenderer.getInstance().drawCloseIcon(g, 24 + 18, iconY,
                iconType, titleColor);

        ScreenRenderer.getInstance().drawCloseIcon(g, 18 + iconGap + 24, iconY,
                iconType, titleColor);

        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        g.setColor(titleColor);

        g.drawString(title, titleX, titleY, anchor);
    }

    /**
     * Draws the list screen: dialog and title, the "count/20" counter, gold, the visible rows with
     * scroll arrows, any pending message, and the bottom bar. It also refreshes itemCount, which
     * render then uses to decide whether the action menu is drawn.
     */
    private void drawList(Graphics g) {
        int curX = 6;
        int curY = 18;

        this.itemCount = MapScene.getInstance().role.bag.size();

        drawDialog(g, this.titleImage, "道 具", 8, 16775065, Graphics.TOP | Graphics.LEFT);

        int countColor = this.textColor;

        // More than 20 items turns the counter red (0xFF0000); the back key uses the same limit to
        // open sub-screen 28 with bagFull.
        if (this.itemCount > 20) {
            countColor = 16711680;
        }

        // Example: 21 items draws "21/20" in red at (100, 45).
        String countStr = String.valueOf(this.itemCount) + "/" + String.valueOf(20);
        ScreenRenderer.getInstance().drawText(g, countStr, this.offsetX + curX + 70, this.offsetY + curY - 3, countColor, Graphics.TOP | Graphics.LEFT);

        int gold = MapScene.getInstance().role.money;
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        ScreenRenderer.getInstance().drawText(g, "金钱    " + gold, this.offsetX + 20, this.offsetY + 40, this.textColor, Graphics.TOP | Graphics.LEFT);


        if (this.itemCount != 0) {
            drawItemList(g, this.scrollOffset);
            // The arrows get the bag size, a window of 3 and the absolute index
            // getSelectedIndex().
            ScreenRenderer.getInstance().drawArrowsIfScrollable(g, this.itemCount, 3, getSelectedIndex(), this.pointerImage, 30,
                    90, false);

            // messageTimer is tested before it is incremented, so frames with values 0 to 29 draw
            // the message and the 31st frame hides it and resets the timer. The timer only
            // advances while the bag has items.
            if (this.showingMessage) {
                if (this.messageTimer++ < 30) {
                    drawMessage(g);
                } else {
                    this.messageTimer = 0;
                    this.showingMessage = false;
                }
            }
        }

        ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, CANVAS_W, CANVAS_H, 6, 0, 1, -1, 2, 105);

    }

    /**
     * Draws the frame and menu beside the selected row. With row 1, baseY is 82 and curY is 97, so
     * the frame starts at y 89 and the menu starts at (54, 97).
     */
    private void drawActionMenu(Graphics g) {
        int baseX = offsetX + 24;
        int baseY = offsetY + 22 + 30;
        int curY = baseY + selectedRow * 15;

        drawSlotFrame(g, baseX, curY - 8);

        itemType = getItemField(3, selectedRow, scrollOffset);

        // Equipment types put the equip label at index 1, and every other type puts the use label
        // there. Either way option 1 leads to useItemEffect, which picks the real action from the
        // item's id.
        if (itemType.equals("1") || itemType.equals("2") || itemType.equals("3")
                || itemType.equals("4") || itemType.equals("5") || itemType.equals("6")) {
            menuLabels[0] = "描述";
            menuLabels[1] = "装备";
            menuLabels[2] = "丢弃";
            menuLabels[3] = "取消";
        } else {
            menuLabels[0] = "描述";
            menuLabels[1] = "使用";
            menuLabels[2] = "丢弃";
            menuLabels[3] = "取消";
        }

        ScreenRenderer.getInstance().drawMenuItems(g, menuLabels, baseX + 6, baseY + selectedRow * 15,
                15, selectedOption, 16776960, 0);
    }

    /**
     * Equips item when its id is in 1-100, 201-300, 401-500 or 601-700 and the role's rank is at
     * least item.getExp(); other ids do nothing. Types 1 to 4 go through swapEquipment. Types 5
     * and 6 have two slots each: an empty primary ("0") is filled first, then an empty secondary,
     * and when both are full the slots rotate. A low rank shows message type 0.
     */
    private void useItem(StatsBase item, int itemIndex) {
        // The id comes from parsing getDataName(), so a non-numeric data name throws
        // NumberFormatException here.
        int itemTypeId = Integer.parseInt(item.getDataName());
        int requiredLevel = item.getExp();
        String slotType = item.getType();

        if ((itemTypeId >= 1 && itemTypeId <= 100) || (itemTypeId >= 401 && itemTypeId <= 500) || (itemTypeId >= 201 && itemTypeId <= 300) || (itemTypeId >= 601 && itemTypeId <= 700)) {
            if (MapScene.getInstance().role.rank >= requiredLevel) {
                // Slot type picks the role field: 1 weapon, 2 hat, 3 neck, 4 cloth; swapEquipment
                // receives the current code so it can return the old item.
                if (slotType.equals("1")) {
                    swapEquipment(item, MapScene.getInstance().role.weaponCode, slotType, itemIndex);
                } else if (slotType.equals("2")) {
                    swapEquipment(item, MapScene.getInstance().role.hatCode, slotType, itemIndex);
                } else if (slotType.equals("3")) {
                    swapEquipment(item, MapScene.getInstance().role.neckCode, slotType, itemIndex);
                } else if (slotType.equals("4")) {
                    swapEquipment(item, MapScene.getInstance().role.clothCode, slotType, itemIndex);
                } else if (slotType.equals("5")) {
                    String slot5Primary = MapScene.getInstance().role.hand1Code;
                    String slot5Secondary = MapScene.getInstance().role.hand2Code;
                    // "0" marks an empty slot; the slot then stores the item's timestamp as a
                    // string, and swapEquipment later matches equipped items by that value.
                    if (slot5Primary.equals("0")) {
                        MapScene.getInstance().role.hand1Code = String.valueOf(item.getTimestamp());
                        // role.equipped gets a fresh single-unit record built from the data name,
                        // with timestamp, random level and item level copied, so the bag stack and
                        // the equipped record are separate objects. The casts need item to be a
                        // ZoneStats.
                        StatsBase storedCopy = StatsBase.create(item.getDataName());
                        storedCopy.setTimestamp(item.getTimestamp());
                        storedCopy.setGold(1);
                        storedCopy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                        storedCopy.setItemLevel(((ZoneStats) item).getItemLevel());
                        MapScene.getInstance().role.equipped.addElement(storedCopy);
                        applyItemStats(item, 1);
                        // getGold acts as the stack count here: it is shown as the row's quantity,
                        // and one unit is taken. On the last unit the item leaves the bag,
                        // subScreenActive is cleared around the removal, and the selection goes
                        // back to the first row so it cannot point past the shortened bag.
                        if (item.getGold() > 1) {
                            item.setGold(item.getGold() - 1);
                        } else {
                            this.game.subScreenActive = false;
                            resetSelection();
                            MapScene.getInstance().role.bag.removeElement(item);
                            this.game.subScreenActive = true;
                        }
                    } else if (slot5Secondary.equals("0")) {
                        MapScene.getInstance().role.hand2Code = String.valueOf(item.getTimestamp());
                        StatsBase storedCopy = StatsBase.create(item.getDataName());
                        storedCopy.setTimestamp(item.getTimestamp());
                        storedCopy.setGold(1);
                        storedCopy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                        storedCopy.setItemLevel(((ZoneStats) item).getItemLevel());
                        MapScene.getInstance().role.equipped.addElement(storedCopy);
                        applyItemStats(item, 1);
                        if (item.getGold() > 1) {
                            item.setGold(item.getGold() - 1);
                        } else {
                            this.game.subScreenActive = false;
                            resetSelection();
                            MapScene.getInstance().role.bag.removeElement(item);
                            this.game.subScreenActive = true;
                        }
                    } else {
                        // The primary slot takes the secondary's item; the old primary item is swapped out.
                        MapScene.getInstance().role.hand1Code = MapScene.getInstance().role.hand2Code;
                        // Example: hands hold A and B. hand1Code becomes B, and swapEquipment with
                        // A's code puts the new item in hand2Code (setEquipSlot writes the
                        // secondary for type 5) and returns A to the bag.
                        swapEquipment(item, slot5Primary, slotType, itemIndex);
                    }
                } else if (slotType.equals("6")) {
                    String slot6Primary = MapScene.getInstance().role.ring1Code;
                    String slot6Secondary = MapScene.getInstance().role.ring2Code;
                    if (slot6Primary.equals("0")) {
                        MapScene.getInstance().role.ring1Code = String.valueOf(item.getTimestamp());
                        StatsBase storedCopy = StatsBase.create(item.getDataName());
                        storedCopy.setTimestamp(item.getTimestamp());
                        storedCopy.setGold(1);
                        storedCopy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                        storedCopy.setItemLevel(((ZoneStats) item).getItemLevel());
                        MapScene.getInstance().role.equipped.addElement(storedCopy);
                        applyItemStats(item, 1);
                        if (item.getGold() > 1) {
                            item.setGold(item.getGold() - 1);
                        } else {
                            this.game.subScreenActive = false;
                            resetSelection();
                            MapScene.getInstance().role.bag.removeElement(item);
                            this.game.subScreenActive = true;
                        }
                    } else if (slot6Secondary.equals("0")) {
                        MapScene.getInstance().role.ring2Code = String.valueOf(item.getTimestamp());
                        StatsBase storedCopy = StatsBase.create(item.getDataName());
                        storedCopy.setTimestamp(item.getTimestamp());
                        storedCopy.setGold(1);
                        storedCopy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                        storedCopy.setItemLevel(((ZoneStats) item).getItemLevel());
                        MapScene.getInstance().role.equipped.addElement(storedCopy);
                        applyItemStats(item, 1);
                        if (item.getGold() > 1) {
                            item.setGold(item.getGold() - 1);
                        } else {
                            this.game.subScreenActive = false;
                            resetSelection();
                            MapScene.getInstance().role.bag.removeElement(item);
                            this.game.subScreenActive = true;
                        }
                    } else {
                        // The primary slot takes the secondary's item; the old primary item is swapped out.
                        MapScene.getInstance().role.ring1Code = MapScene.getInstance().role.ring2Code;
                        // Same rotation for rings: ring1Code takes ring2's code, the new ring goes
                        // into ring2Code, and the old ring1 item returns to the bag.
                        swapEquipment(item, slot6Primary, slotType, itemIndex);
                    }
                }
            } else {
                // Level check failed: only the message is shown and nothing moves.
                System.out.println("等级不够");
                this.showingMessage = true;
                this.messageType = 0;
            }
        }
    }

    /**
     * Discards one unit of the selected item and counts it in pendingItems. In battle nothing is
     * removed and message 1 is shown. An empty bag drops back to the list.
     */
    private void discardSelectedItem() {
        StatsBase item = null;
        long itemUniqueId = 0L;
        // Absolute bag index of the selected row; it is read before the size check but only used
        // once the bag is known to be non-empty.
        int absoluteItemIndex = getSelectedIndex();
        if (MapScene.getInstance().role.bag.size() != 0) {
            item = (StatsBase) MapScene.getInstance().role.bag.elementAt(absoluteItemIndex);
            itemUniqueId = item.getTimestamp();
            // Screen 2 is the one whose items are routed to battleScene; discarding there is
            // refused with message type 1.
            if (this.game.currentScreen != 2) {
                if (item != null) {
                    // The unit is counted before the stack shrinks, so the tally records every
                    // discarded unit, including the last one.
                    addItemCount(itemUniqueId, this.pendingItems);
                    if (item.getGold() > 1) {
                        item.setGold(item.getGold() - 1);
                    } else {
                        this.game.subScreenActive = false;
                        resetSelection();
                        MapScene.getInstance().role.bag.removeElement(item);

                        this.game.subScreenActive = true;
                    }
                }
            } else {
                this.showingMessage = true;
                this.messageType = 1;
            }
        } else {
            System.out.println("No item to use.");
            this.state = STATE_LIST;
        }
    }

    /**
     * Adds one unit for itemId to a tally of long[2] {id, count} entries. A matching entry is
     * incremented and moved to the end; otherwise {id, 1} is appended. Example: [{5,1},{9,2}] plus
     * id 5 becomes [{9,2},{5,2}]. items must not be null.
     */
    private void addItemCount(long itemId, Vector items) {
        int size = items.size();
        if (size != 0) {
            boolean itemFound = false;
            for (int i = 0; i < size; i++) {
                long[] indexItem = (long[]) items.elementAt(i);
                if (indexItem[0] == itemId) {
                    itemFound = true;
                    indexItem[1]++;
                    // Removing and re-adding inside the loop is safe only because the loop breaks
                    // right after.
                    items.removeElementAt(i);
                    items.addElement(indexItem);
                    break;
                }
            }
            if (!itemFound) {
                items.addElement(new long[]{itemId, 1L});
            }
        } else {
            items.addElement(new long[]{itemId, 1L});
        }
    }

    /**
     * Draws one frame for the current state and does nothing while a key or touch is being
     * handled. isRendering is set for the whole draw so the input entry points wait on it.
     */
    public void render(Graphics g) {
        if (this.isHandlingInput == 1) {
            return;
        }
        this.isRendering = 1;
        switch (this.state) {

            case STATE_LIST:
                drawList(g);
                break;
            case STATE_ACTION:
                // The action and discard states redraw the full list first and layer their pop-ups
                // on top, skipping them when the bag is empty.
                drawList(g);
                if (this.itemCount != 0) {
                    drawActionMenu(g);
                }
                if (this.showingDetail) {
                    drawItemDetail(g);
                    // The count drops only while the panel is shown; at 0 the panel hides and the
                    // timer returns to 30, so one detail view lasts 30 frames unless the back key
                    // closes it sooner.
                    this.detailTimer--;
                }
                if (this.detailTimer == 0) {
                    this.showingDetail = false;
                    this.detailTimer = 30;
                }
                break;
            case STATE_DISCARD_CONFIRM:
                drawList(g);
                if (this.itemCount != 0) {
                    drawActionMenu(g);
                    drawDiscardConfirm(g);
                }
                break;
        }
        this.isRendering = 0;
    }

    /**
     * sign 1 adds the item's eight min and max attack, defence, magic attack and magic defence
     * values to the role; sign 2 subtracts them; any other value changes nothing. Example:
     * minAttack 10 with an item minimum of 3 becomes 13, and removing the item brings it back to
     * 10. stats must be a ZoneStats.
     */
    private void applyItemStats(StatsBase stats, int sign) {

        if (sign == 1) {
            MapScene.getInstance().role.minAttack += ((ZoneStats) stats).getMinAttack();
            MapScene.getInstance().role.maxAttack += ((ZoneStats) stats).getMaxAttack();
            MapScene.getInstance().role.minDefence += ((ZoneStats) stats).getMinDefence();
            MapScene.getInstance().role.maxDefence += ((ZoneStats) stats).getMaxDefence();
            MapScene.getInstance().role.minMagicAttack += ((ZoneStats) stats).getMinMAttack();
            MapScene.getInstance().role.maxMagicAttack += ((ZoneStats) stats).getMaxMAttack();
            MapScene.getInstance().role.minMagicDefence += ((ZoneStats) stats).getMinMDefence();
            MapScene.getInstance().role.maxMagicDefence += ((ZoneStats) stats).getMaxMDefence();
        } else if (sign == 2) {
            MapScene.getInstance().role.minAttack -= ((ZoneStats) stats).getMinAttack();
            MapScene.getInstance().role.maxAttack -= ((ZoneStats) stats).getMaxAttack();
            MapScene.getInstance().role.minDefence -= ((ZoneStats) stats).getMinDefence();
            MapScene.getInstance().role.maxDefence -= ((ZoneStats) stats).getMaxDefence();
            MapScene.getInstance().role.minMagicAttack -= ((ZoneStats) stats).getMinMAttack();
            MapScene.getInstance().role.maxMagicAttack -= ((ZoneStats) stats).getMaxMAttack();
            MapScene.getInstance().role.minMagicDefence -= ((ZoneStats) stats).getMinMDefence();
            MapScene.getInstance().role.maxMagicDefence -= ((ZoneStats) stats).getMaxMDefence();
        }

    }

    /**
     * Applies one key. 8, 1, 6, 2 and 5 are the Canvas game-action values for FIRE, UP, DOWN, LEFT
     * and RIGHT. -6 is handled like 8 as confirm, and -7 backs out one level. The local itemCount
     * shadows the field and is read fresh from the bag.
     */
    public void handleKey(int keyCode) {
        int itemCount = MapScene.getInstance().role.bag.size();


        switch (keyCode) {
            case -6:
            case 8:
                switch (this.state) {
                    // The action menu opens only for a non-empty bag, always on option 0 and with
                    // the later discard prompt set to no (1).
                    case STATE_LIST:
                        if (MapScene.getInstance().role.bag.size() != 0) {
                            this.state = STATE_ACTION;
                            this.selectedOption = 0;
                            this.selectedChoice = 1;
                        }
                        break;
                    case STATE_ACTION:
                        switch (this.selectedOption) {
                            case 0:
                                this.showingDetail = true;
                                break;
                            case 1:
                                // state goes back to the list before useItemEffect runs, and
                                // pendingItems is created first because useItemEffect adds to it
                                // outside battle.
                                if (MapScene.getInstance().role.bag.size() > 0) {
                                    if (this.pendingItems == null) {
                                        this.pendingItems = new Vector();
                                    }
                                    this.state = STATE_LIST;
                                    useItemEffect();
                                }
                                break;
                            case 2:
                                // Discarding is refused on screen 2: message type 1 is shown and
                                // the menu closes.
                                if (this.game.currentScreen != 2) {
                                    this.state = STATE_DISCARD_CONFIRM;
                                } else {
                                    this.showingMessage = true;
                                    this.messageType = 1;
                                    this.state = STATE_LIST;
                                }
                                break;
                            case 3:
                                this.state = STATE_LIST;
                                break;
                        }
                        break;
                    case STATE_DISCARD_CONFIRM:
                        // Index 0 is "是". Confirming it discards one unit through
                        // discardSelectedItem, which also counts that unit in pendingItems.
                        if (this.selectedChoice == 0) {
                            // discardSelectedItem counts the discarded unit into pendingItems, so the
                            // list must exist first.
                            if (this.pendingItems == null) {
                                this.pendingItems = new Vector();
                            }
                            discardSelectedItem();
                            // After confirming, the list is shown again even when the discard left
                            // the bag empty.
                            this.state = STATE_LIST;
                        } else {
                            // Choosing no returns to the action menu, not the list.
                            this.state = STATE_ACTION;
                        }
                        break;
                }
                break;
            // An open detail panel only closes. Otherwise the state steps back one level (confirm
            // to action, action to list), and from the list subScreen becomes -1. Every such press
            // also runs the sync below, not only the final exit.
            case -7:

                if (this.showingDetail) {
                    this.state = STATE_ACTION;
                    this.showingDetail = false;
                    break;
                }
                if (this.state == STATE_DISCARD_CONFIRM) {
                    this.state = STATE_ACTION;
                } else if (this.state == STATE_ACTION) {
                    this.state = STATE_LIST;
                } else {
                    this.game.subScreen = -1;
                }
                // On screen 2 the battle scene is told that the player backed out with no item,
                // and no tally or equipment is sent.
                if (this.game.currentScreen == 2) {
                    this.game.battleScene.onItemResult(keyCode, null);
                } else {
                    // A non-empty tally is sent and emptied but kept; an empty one is set to null;
                    // the bag-full check runs only when the tally is already null. Example after
                    // one discard: the first press sends, the second nulls the tally, and the
                    // third checks the bag size.
                    if (this.pendingItems != null) {
                        if (this.pendingItems.size() != 0) {
                            MapScene.getInstance().sendSkillTimes(this.pendingItems);
                            this.pendingItems.removeAllElements();
                        } else {
                            this.pendingItems = null;
                        }
                    } else if (MapScene.getInstance().role.bag.size() > 20) {
                        this.game.subScreen = 28;
                        this.game.bagFull = true;
                    }
                    // The snapshot is not retaken here, so equipment is sent on every later back
                    // press while the codes differ from the load-time snapshot.
                    if (CheckEquipSame() == -1) {
                        MapScene.getInstance().sendEquipment();
                    }
                }
                break;
            case 1:
                switch (this.state) {
                    case STATE_LIST:
                        // Up moves the cursor within the window first, then scrolls once the
                        // cursor is on row 0.
                        if (this.selectedRow > 0) {
                            this.selectedRow--;
                        } else if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                        break;
                    case STATE_ACTION:
                        // Wraps from option 0 to the last option (3).
                        this.selectedOption--;
                        if (this.selectedOption < 0) {
                            this.selectedOption = this.menuLabels.length - 1;
                        }
                        break;
                }
                break;
            case 6:
                switch (this.state) {
                    case STATE_LIST:
                        // Example with 5 items: the row goes 0 to 2, then scrollOffset goes 0 to
                        // 2, so the last reachable index is 4. With 2 items the row stops at 1,
                        // and 2 - 3 is negative, so no scrolling happens.
                        if (this.selectedRow < 2 && this.selectedRow < itemCount - 1) {
                            this.selectedRow++;
                        } else if (this.scrollOffset < itemCount - 3) {
                            this.scrollOffset++;
                        }
                        break;
                    case STATE_ACTION:
                        // Wraps from the last option back to 0.
                        this.selectedOption++;
                        if (this.selectedOption > this.menuLabels.length - 1) {
                            this.selectedOption = 0;
                        }
                        break;
                }
                break;
            case 2:
                // Left and right only act in the discard prompt and cycle selectedChoice through
                // the two confirm labels.
                if (this.state == STATE_DISCARD_CONFIRM) {
                    this.selectedChoice--;
                    if (this.selectedChoice < 0) {
                        this.selectedChoice = this.confirmLabels.length - 1;
                    }
                }
                break;
            case 5:
                if (this.state == STATE_DISCARD_CONFIRM) {
                    this.selectedChoice++;
                    if (this.selectedChoice > this.confirmLabels.length - 1) {
                        this.selectedChoice = 0;
                    }
                }
                break;
        }
    }

    // Set while input is being handled; rendering is skipped meanwhile.
    int isHandlingInput;

    // Set while rendering; input handlers wait for it to clear.
    int isRendering;

    /**
     * Puts item into the slot given by slotType. equippedId is the slot's current code, "0" when
     * empty. If it is set, the old item is found in role.equipped by timestamp, removed, its stats
     * subtracted, and one unit returned to the bag. Either way the new item is equipped as a
     * single-unit copy with its stats added, and one unit is taken from its bag stack.
     */
    private void swapEquipment(StatsBase item, String equippedId, String slotType, int itemIndex) {

        if (!equippedId.equals("0")) {
            int storedCount = MapScene.getInstance().role.equipped.size();

            StatsBase oldItem = null;
            for (int i = 0; i < storedCount; i++) {
                if (((StatsBase) MapScene.getInstance().role.equipped.elementAt(i))
                        .getTimestamp() == Long.parseLong(equippedId)) {
                    oldItem = (StatsBase) MapScene.getInstance().role.equipped.elementAt(i);
                    break;
                }
            }
            // The slot is set before the bag stack is touched, so the new code is in place even
            // when the last unit is removed below.
            setEquipSlot(slotType, item);
            StatsBase storedCopy = StatsBase.create(item.getDataName());
            storedCopy.setTimestamp(item.getTimestamp());
            storedCopy.setGold(1);
            storedCopy.setRandomLevel(((ZoneStats) item).getRandomLevel());
            storedCopy.setItemLevel(((ZoneStats) item).getItemLevel());
            MapScene.getInstance().role.equipped.addElement(storedCopy);
            applyItemStats(item, 1);
            if (item.getGold() > 1) {
                item.setGold(item.getGold() - 1);
            } else {
                this.game.subScreenActive = false;
                resetSelection();
                MapScene.getInstance().role.bag.removeElement(item);
                this.game.subScreenActive = true;
            }
            // If no equipped record matched, the new item is still equipped but nothing goes back
            // to the bag and no stats are subtracted.
            if (oldItem != null) {
                MapScene.getInstance().role.equipped.removeElement(oldItem);
                applyItemStats(oldItem, 2);
                int bagSize = MapScene.getInstance().role.bag.size();
                boolean stackable = false;
                int sameIdx = -1;
                int stackCount = 0;
                for (int k = 0; k < bagSize; k++) {
                    long bagTime = ((StatsBase) MapScene.getInstance().role.bag.elementAt(k)).getTimestamp();
                    // A bag stack with the same timestamp absorbs the returned unit. Example: a
                    // stack showing 1 becomes 2; otherwise the old record itself is appended as a
                    // new bag entry.
                    if (oldItem.getTimestamp() == bagTime) {
                        stackable = true;
                        sameIdx = k;

                        stackCount = ((StatsBase) MapScene.getInstance().role.bag.elementAt(k)).getGold();
                        break;
                    }
                }
                if (stackable) {
                    ((StatsBase) MapScene.getInstance().role.bag.elementAt(sameIdx))
                            .setGold(stackCount + 1);
                } else {
                    this.game.subScreenActive = false;
                    resetSelection();
                    // The returned item is appended at the end, and the selection is reset because
                    // the bag changed while a row may have been selected.
                    MapScene.getInstance().role.bag.addElement(oldItem);
                    this.game.subScreenActive = true;
                }
            }
        } else {
            setEquipSlot(slotType, item);
            StatsBase storedCopy = StatsBase.create(item.getDataName());
            storedCopy.setTimestamp(item.getTimestamp());
            storedCopy.setGold(1);
            storedCopy.setRandomLevel(((ZoneStats) item).getRandomLevel());
            storedCopy.setItemLevel(((ZoneStats) item).getItemLevel());
            MapScene.getInstance().role.equipped.addElement(storedCopy);
            applyItemStats(item, 1);
            if (item.getGold() > 1) {
                item.setGold(item.getGold() - 1);
            } else {
                this.game.subScreenActive = false;
                resetSelection();
                MapScene.getInstance().role.bag.removeElement(item);
                this.game.subScreenActive = true;
            }
        }
    }

    /**
     * Records the eight equipment codes that CheckEquipSame compares against; it is called only
     * from loadResources, so the baseline is the equipment at load time.
     */
    private void takeSnapshot() {
        this.snapshotSlot1Item = MapScene.getInstance().role.weaponCode;
        this.snapshotSlot4Item = MapScene.getInstance().role.clothCode;
        this.snapshotSlot2Item = MapScene.getInstance().role.hatCode;
        this.snapshotSlot3Item = MapScene.getInstance().role.neckCode;
        this.snapshotSlot6Primary = MapScene.getInstance().role.ring1Code;
        this.snapshotSlot6Secondary = MapScene.getInstance().role.ring2Code;
        this.snapshotSlot5Primary = MapScene.getInstance().role.hand1Code;
        this.snapshotSlot5Secondary = MapScene.getInstance().role.hand2Code;
    }

    /**
     * Writes the item's timestamp, as a string, into the slot for slotType. Types 1 to 4 map to
     * weapon, hat, neck and cloth; types 5 and 6 always write the secondary hand or ring slot; any
     * other type changes nothing.
     */
    private void setEquipSlot(String slotType, StatsBase itemInBag) {
        if (slotType.equals("1")) {
            MapScene.getInstance().role.weaponCode = String.valueOf(itemInBag.getTimestamp());
        } else if (slotType.equals("2")) {
            MapScene.getInstance().role.hatCode = String.valueOf(itemInBag.getTimestamp());
        } else if (slotType.equals("3")) {
            MapScene.getInstance().role.neckCode = String.valueOf(itemInBag.getTimestamp());
        } else if (slotType.equals("4")) {
            MapScene.getInstance().role.clothCode = String.valueOf(itemInBag.getTimestamp());
        } else if (slotType.equals("5")) {
            MapScene.getInstance().role.hand2Code = String.valueOf(itemInBag.getTimestamp());
        } else if (slotType.equals("6")) {
            MapScene.getInstance().role.ring2Code = String.valueOf(itemInBag.getTimestamp());
        }
    }

    /**
     * Returns the cursor and scroll to the first bag item. The bag-changing paths call it whenever
     * an entry is removed or appended.
     */
    public void resetSelection() {
        this.selectedRow = 0;
        this.scrollOffset = 0;
    }

    /**
     * Input entry point. It waits in 10 ms steps while a frame is being drawn, then sets
     * isHandlingInput so render skips frames until the key is handled.
     */
    public void handleKeyPress(int keyCode) {

        while (this.isRendering == 1) {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
        }
        this.isHandlingInput = 1;
        handleKey(keyCode);
        this.isHandlingInput = 0;
    }

    /**
     * Acts on the selected item by id range. 801-900 are LevelStats: slot type 9 learns a skill, 7
     * restores HP, 8 restores MP. Equipment ranges go to useItem outside battle, 901-999 show
     * message type 3, and ids above 1000 show a fixed text. Any other id, for example 150, 750 or
     * exactly 1000, does nothing.
     */
    private void useItemEffect() {

        StatsBase item = null;
        int absoluteItemIndex = getSelectedIndex();
        boolean bookRefused = false;
        if (MapScene.getInstance().role.bag.size() != 0) {
            // The absolute index is valid here because the bag is known to be non-empty and the
            // cursor never passes the last item.
            item = (StatsBase) MapScene.getInstance().role.bag.elementAt(absoluteItemIndex);

            if (item != null) {
                int itemTypeId = Integer.parseInt(item.getDataName());
                long itemUniqueId = item.getTimestamp();

                // Ids 801–900 are cast to LevelStats. Slot type 9 marks a skill book. It can be
                // learned only outside battle, at or above the required level, and only if no
                // learned skill has the same id.
                if (itemTypeId >= 801 && itemTypeId <= 900) {

                    // The cast needs every 801-900 item to be a LevelStats; skillId is compared
                    // with the role's learned skills and is the value sent to the server.
                    String skillId = ((LevelStats) item).getSkillId();
                    int requiredLevel = ((LevelStats) item).getExp();
                    if (item.getType().equals("9")) {
                        if (this.game.currentScreen != 2) {
                            if (MapScene.getInstance().role.rank >= requiredLevel) {
                                boolean alreadyLearned = false;
                                // Each learned skill is cast to ItemStats and matched by getId();
                                // the first match stops the search.
                                for (int i = 0; i < MapScene.getInstance().role.skills.size(); i++) {
                                    String learnedId =
                                            ((ItemStats) MapScene.getInstance().role.skills.elementAt(i)).getId();
                                    if (skillId.equals(learnedId)) {
                                        alreadyLearned = true;
                                        break;
                                    }
                                }
                                if (!alreadyLearned) {
                                    // The book unit is tallied in pendingItems, which handleKey
                                    // creates before calling this method.
                                    addItemCount(itemUniqueId, this.pendingItems);
                                    if (item.getGold() > 1) {
                                        item.setGold(item.getGold() - 1);
                                    } else {
                                        this.game.subScreenActive = false;
                                        resetSelection();
                                        MapScene.getInstance().role.bag.removeElement(item);

                                        this.game.subScreenActive = true;
                                    }
                                    // The skill is sent by id after the book unit is consumed.
                                    NetManager.getInstance()
                                            .sendCommand(21, MapScene.getInstance().game.userId,
                                                    MapScene.getInstance().game.roleName,
                                                    MapScene.getInstance().game.mapCode,
                                                    skillId, null, null, MapScene.getInstance().game);
                                    // The text is set here with messageType -1, so drawMessage
                                    // keeps it. The item's name is still readable even if the last
                                    // unit was just removed from the bag.
                                    message1 = "你学会了技能";
                                    message2 = item.getName();
                                    this.messageType = -1;
                                    this.showingMessage = true;
                                } else {
                                    this.messageType = 2;
                                    this.showingMessage = true;
                                }
                            } else {
                                System.out.println("等级不够");
                                this.messageType = 0;
                                this.showingMessage = true;
                            }
                        } else {
                            // bookRefused keeps the refused book out of the consumable path below,
                            // so the battle scene is not told an item was used.
                            this.messageType = 4;
                            this.showingMessage = true;
                            bookRefused = true;
                        }
                    }
                } else if ((itemTypeId >= 1 && itemTypeId <= 100) || (itemTypeId >= 201 &&
                        itemTypeId <= 300) || (itemTypeId >= 401 && itemTypeId <= 500) ||
                        (itemTypeId >= 601 && itemTypeId <= 700)) {
                    // Equipping is refused on screen 2 with message type 5.
                    if (this.game.currentScreen != 2) {
                        useItem(item, absoluteItemIndex);
                    } else {
                        this.messageType = 5;
                        this.showingMessage = true;
                    }
                }
            }

            // Consumables in 801–900 continue here. bookRefused is set only when a skill book was
            // refused in battle, which keeps that case out of the battle callback below. Slot type 9
            // outside battle passes through with no further effect.
            if (item != null && Integer.parseInt(item.getDataName()) >= 801 &&
                    Integer.parseInt(item.getDataName()) <= 900 && !bookRefused) {
                // Slot types other than 7 and 8 in this range change nothing here, but on screen 2
                // they still reach the battle callback at the end.
                String slotType = item.getType();
                long itemUniqueId = item.getTimestamp();

                // In battle the use is counted in the battle scene's usedItems instead of
                // pendingItems. HP rises by the item's getMaxHp and is capped at the role's
                // maximum: 80 + 50 with a maximum of 100 gives 100.
                if (slotType.equals("7")) {
                    if (this.game.currentScreen == 2) {
                        addItemCount(itemUniqueId, this.game.battleScene.usedItems);
                    } else {
                        addItemCount(itemUniqueId, this.pendingItems);
                    }

                    if (item.getGold() > 1) {
                        item.setGold(item.getGold() - 1);
                    } else {
                        this.game.subScreenActive = false;
                        resetSelection();
                        MapScene.getInstance().role.bag.removeElement(item);

                        this.game.subScreenActive = true;
                    }
                    // Recovery uses the item after its unit is taken; the reference stays valid
                    // after removal from the bag.
                    int recoverHp = ((LevelStats) item).getMaxHp();
                    int currentHp = MapScene.getInstance().role.getHp();
                    int maxHp = MapScene.getInstance().role.getMaxHp();
                    int newHp = currentHp + recoverHp;
                    // Capped at the role's maximum: for example 80 + 50 with a maximum of 100
                    // gives 100.
                    if (newHp >= maxHp) {
                        newHp = maxHp;
                    }
                    MapScene.getInstance().role.setHp(newHp);

                } else if (slotType.equals("8")) {
                    if (this.game.currentScreen == 2) {
                        addItemCount(itemUniqueId, this.game.battleScene.usedItems);
                    } else {
                        addItemCount(itemUniqueId, this.pendingItems);
                    }

                    if (item.getGold() > 1) {
                        item.setGold(item.getGold() - 1);
                    } else {
                        this.game.subScreenActive = false;
                        resetSelection();
                        MapScene.getInstance().role.bag.removeElement(item);

                        this.game.subScreenActive = true;
                    }
                    // MP works the same way: 30 + 40 with a maximum of 60 gives 60. The > test and
                    // the HP branch's >= give the same result.
                    int recoverMp = ((LevelStats) item).getMaxMp();
                    int currentMp = MapScene.getInstance().role.getMp();
                    int maxMp = MapScene.getInstance().role.getMaxMp();
                    int newMp = currentMp + recoverMp;
                    if (newMp > maxMp) {
                        newMp = maxMp;
                    }
                    MapScene.getInstance().role.setMp(newMp);
                }

                // In battle the used item goes to the battle scene with code -6 (confirm), and
                // subScreen -1 closes the inventory straight away.
                if (this.game.currentScreen == 2) {
                    this.game.battleScene.onItemResult(-6, item);
                    this.game.subScreen = -1;
                }

            } else if (item != null && Integer.parseInt(item.getDataName()) >= 901 &&
                    Integer.parseInt(item.getDataName()) <= 999) {
                // Ids 901-999 are refused with message type 3 and nothing is consumed.
                this.showingMessage = true;
                this.messageType = 3;

            } else if (item != null && Integer.parseInt(item.getDataName()) > 1000) {
                // Ids above 1000 get a fixed text set here, so messageType -1 keeps drawMessage
                // from replacing it.
                message1 = "任务道具无法使用";
                message2 = "";
                this.messageType = -1;
                this.showingMessage = true;
            }

        } else {
            // An empty bag returns to the list without doing anything else.
            System.out.println("No item to use.");
            this.state = STATE_LIST;
        }
    }

    /**
     * Loads the five packed images, builds the confirm labels with yes at index 0 and no at index
     * 1, allocates the four menu slots, and takes the equipment snapshot. It must run before
     * render or action-menu navigation, and running it again resets the baseline CheckEquipSame
     * compares against.
     */
    public void loadResources() {
        this.titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.flowerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        this.pointerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.useItemImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
        this.okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.confirmLabels = new String[2];
        this.confirmLabels[1] = "否";
        this.confirmLabels[0] = "是";
        this.menuLabels = new String[4];
        takeSnapshot();
    }

    /**
     * Returns one field of the bag item at row + scroll as a string. 0 data name, 1 name, 2 unit
     * count, 3 slot type, 4 required level (getExp), 5 limit job, 6 to 9 max stats, 10 to 13 min
     * stats, 99 random level or "-1", 100 description text. Codes 6 to 13 cast to ZoneStats, and
     * any unlisted code returns null.
     */
    private String getItemField(int field, int row, int scroll) {
        // elementAt throws when row + scroll is past the bag end, so callers keep the pair within
        // the bag.
        StatsBase item = (StatsBase) MapScene.getInstance().role.bag.elementAt(row + scroll);
        String value = null;
        switch (field) {
            case 0:
                value = item.getDataName();
                break;
            case 1:
                value = item.getName();
                break;
            case 2:
                value = String.valueOf(item.getGold());
                break;
            case 3:
                value = item.getType();
                break;
            case 100:
                value = item.getFileName();
                break;
            case 4:
                value = String.valueOf(item.getExp());
                break;
            case 5:
                value = item.getLimitJob();
                break;
            case 6:
                value = String.valueOf(((ZoneStats) item).getMaxAttack());
                break;
            case 7:
                value = String.valueOf(((ZoneStats) item).getMaxDefence());
                break;
            case 8:
                value = String.valueOf(((ZoneStats) item).getMaxMAttack());
                break;
            case 9:
                value = String.valueOf(((ZoneStats) item).getMaxMDefence());
                break;
            case 10:
                value = String.valueOf(((ZoneStats) item).getMinAttack());
                break;
            case 11:
                value = String.valueOf(((ZoneStats) item).getMinDefence());
                break;
            case 12:
                value = String.valueOf(((ZoneStats) item).getMinMAttack());
                break;
            case 13:
                value = String.valueOf(((ZoneStats) item).getMinMDefence());
                break;
            case 99:
                // Only equipment types 1 to 6 have a random level; every other type reports "-1",
                // which getRarityColor treats as a plain item.
                String slotType = getItemField(3, row, scroll);
                if (slotType.equals("1") || slotType.equals("2") || slotType
                        .equals("3") || slotType.equals("4") || slotType
                        .equals("5") || slotType.equals("6")) {
                    value = String.valueOf(((ZoneStats) item).getRandomLevel());
                    break;
                }
                value = "-1";
                break;
        }

        return value;
    }

    private Vector wrapDescription() {
        String desc = null;
        Vector lines = null;
        int wrapWidth = CANVAS_W - 62;
        String slotType = getItemField(3, this.selectedRow, this.scrollOffset);
        if (slotType.equals("1") || slotType.equals("2") || slotType.equals("3") || slotType
                .equals("4") || slotType.equals("5") || slotType.equals("6")) {
            lines = new Vector();
        } else {
            desc = getItemField(100, this.selectedRow, this.scrollOffset);
            lines = ScreenRenderer.getInstance().wrapLines(desc, wrapWidth);
        }

        return lines;
    }

    /**
     * Picks a name colour from the random level: levels 11 to 15 each have a fixed colour, and any
     * other level uses textColor, or white (0xFFFFFF) when inverted is true. Example: a level -1
     * item is light grey in its base row and white in the selected overlay.
     */
    private int getRarityColor(int row, int scroll, boolean inverted) {
        int c = 16777215;

        // The value comes from field 99, so non-equipment always takes the -1 branch.
        int itemLevel = Integer.parseInt(getItemField(99, row, scroll));
        switch (itemLevel) {
            case -1:
                if (!inverted) {
                    c = this.textColor;
                }
                break;
            case 11:
                c = 4637015;
                break;
            case 12:
                c = 6476287;
                break;
            case 13:
                c = 16730962;
                break;
            case 14:
                c = 15421117;
                break;
            case 15:
                c = 16121120;
                break;
            default:
                if (!inverted) {
                    c = this.textColor;
                }
                break;
        }
        return c;
    }

    /**
     * Absolute bag index of the cursor; the list, menus and item actions all go through this sum.
     */
    private int getSelectedIndex() {
        return this.selectedRow + this.scrollOffset;
    }

    private int pendingDelay = 60;

    /**
     * Moves the selection for a touch without confirming anything, after waiting out any frame
     * being drawn. In the list, the arrow boxes at (116, 34) and (116, 153) act like up and down,
     * and the three row bands select rows 0 to 2 only when the bag has that many items. In the
     * action menu, options 0 to 2 are hit in 15 px bands starting at 96 + 15 * selectedRow. In the
     * prompt, two 20 px squares pick yes or no.
     */
    public void handlePress(int x, int y) {

        while (this.isRendering == 1) {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
        }
        this.isHandlingInput = 1;
        int bagSize = MapScene.getInstance().role.bag.size();
        if (this.state == STATE_LIST) {
            if (ScreenRenderer.getInstance().isInside(x, y, 116, 34, 16, 16)) {
                if (this.selectedRow > 0) {
                    this.selectedRow--;
                } else if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
            }
            if (ScreenRenderer.getInstance().isInside(x, y, 116, 153, 16, 16)) {
                // Same limits as the down key: with 2 items the row stops at 1 and no scrolling
                // happens.
                if (this.selectedRow < 2 && this.selectedRow < bagSize - 1) {
                    this.selectedRow++;
                } else if (this.scrollOffset < bagSize - 3) {
                    this.scrollOffset++;
                }
            }
            // Tapping a row resets selectedOption to 0, so the next action menu opens on its first
            // option.
            if (x > 40 && x < 185 && y > 96 && y < 111) {
                this.selectedRow = 0;
                this.selectedOption = 0;
            }
            if (x > 40 && x < 185 && y > 115 && y < 130 && bagSize > 1) {
                this.selectedRow = 1;
                this.selectedOption = 0;
            }
            if (x > 40 && x < 185 && y > 134 && y < 149 && bagSize > 2) {
                this.selectedRow = 2;
                this.selectedOption = 0;
            }
        } else if (this.state == STATE_ACTION) {
            if (this.selectedRow == 0) {
                // The bands use strict comparisons, so a touch exactly on a shared edge such as y
                // 111 selects nothing.
                if (x > 173 && x < 213 && y > 96 && y < 111) {
                    this.selectedOption = 0;
                }
                if (x > 173 && x < 213 && y > 111 && y < 126) {
                    this.selectedOption = 1;
                }
                if (x > 173 && x < 213 && y > 126 && y < 141) {
                    this.selectedOption = 2;
                }
            } else if (this.selectedRow == 1) {
                if (x > 173 && x < 213 && y > 111 && y < 126) {
                    this.selectedOption = 0;
                }
                if (x > 173 && x < 213 && y > 126 && y < 141) {
                    this.selectedOption = 1;
                }
                if (x > 173 && x < 213 && y > 141 && y < 156) {
                    this.selectedOption = 2;
                }
            } else if (this.selectedRow == 2) {
                if (x > 173 && x < 213 && y > 126 && y < 141) {
                    this.selectedOption = 0;
                }
                if (x > 173 && x < 213 && y > 141 && y < 156) {
                    this.selectedOption = 1;
                }
                if (x > 173 && x < 213 && y > 156 && y < 171) {
                    this.selectedOption = 2;
                }
            }

        } else {
            if (x > 83 && x < 103 && y > 128 && y < 148) {
                this.selectedChoice = 0;
            }
            if (x > 138 && x < 158 && y > 128 && y < 148) {
                this.selectedChoice = 1;
            }

        }

        this.isHandlingInput = 0;
    }

    /**
     * Confirms by touch: every row, option or yes/no region calls handleKeyPress(8), which acts on
     * the selection as it currently stands, and handlePress sets that selection from the same
     * regions. The nested call clears isHandlingInput on return, before this method's own reset.
     */
    public void handleTouch(int x, int y) {

        while (this.isRendering == 1) {
            try {
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
        }
        this.isHandlingInput = 1;
        if (this.state == STATE_LIST) {
            if (ScreenRenderer.getInstance().isInside(x, y, 116, 34, 16, 16)) {

            }
            if (ScreenRenderer.getInstance().isInside(x, y, 116, 153, 16, 16)) {

            }
            // Row taps here do not check the bag size; handleKey only opens the action menu when
            // the bag is non-empty.
            if (x > 40 && x < 185 && y > 96 && y < 111) {
                handleKeyPress(8);
            }
            if (x > 40 && x < 185 && y > 115 && y < 130) {
                handleKeyPress(8);
            }
            if (x > 40 && x < 185 && y > 134 && y < 149) {
                handleKeyPress(8);
            }
        } else if (this.state == STATE_ACTION) {
            if (this.selectedRow == 0) {
                if (x > 173 && x < 213 && y > 96 && y < 111) {
                    handleKeyPress(8);
                }
                if (x > 173 && x < 213 && y > 111 && y < 126) {
                    handleKeyPress(8);
                }
                if (x > 173 && x < 213 && y > 126 && y < 141) {
                    handleKeyPress(8);
                }
            } else if (this.selectedRow == 1) {
                if (x > 173 && x < 213 && y > 111 && y < 126) {
                    handleKeyPress(8);
                }
                if (x > 173 && x < 213 && y > 126 && y < 141) {
                    handleKeyPress(8);
                }
                if (x > 173 && x < 213 && y > 141 && y < 156) {
                    handleKeyPress(8);
                }
            } else if (this.selectedRow == 2) {
                if (x > 173 && x < 213 && y > 126 && y < 141) {
                    handleKeyPress(8);
                }
                if (x > 173 && x < 213 && y > 141 && y < 156) {
                    handleKeyPress(8);
                }
                if (x > 173 && x < 213 && y > 156 && y < 171) {
                    handleKeyPress(8);
                }
            }

        } else {
            // In the prompt, both squares confirm the current selectedChoice, so the result
            // depends on whether yes or no was selected first.
            if (x > 83 && x < 103 && y > 128 && y < 148) {
                handleKeyPress(8);
            }
            if (x > 138 && x < 158 && y > 128 && y < 148) {
                handleKeyPress(8);
            }

        }

        this.isHandlingInput = 0;
    }
}
