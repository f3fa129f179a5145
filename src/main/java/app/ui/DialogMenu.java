/*
 * Runs a small NPC interaction menu drawn over the map. setup stores the menu type, the screen
 * origin and the index of the NPC in MapScene's npcs vector. loadAssets then picks a two-, three-
 * or four-label set by that type, and paint draws the matching panel with the cursor row
 * highlighted. Key and touch input reach handleCommand, which moves the cursor with wraparound
 * and, on confirm, closes the menu through the owner's subScreen, opens a shop or upload screen,
 * restores role hp or starts an NPC conversation. The conversation path, talkToNpc and offerTask,
 * reads the role's accepted, completed and bag vectors and the scene's task list to choose which
 * task dialog MapScene's game opens.
 */
package app.ui;

import app.game.level.LevelData;
import app.game.level.MapScene;
import app.game.level.NpcSprite;
import app.stats.StatsBase;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

public class DialogMenu {
    private int backColor;
    /**
     * Index into MapScene's npcs vector of the NPC this menu serves. It is -1 until setup.
     * handleCommand, offerTask and talkToNpc all read the NPC at this index, so it must point at a
     * real entry before any of them runs.
     */
    private int entryIndex;
    /**
     * Selected row, counted from 0. handleCommand keeps it inside the active label array by
     * wrapping. setCursor and the touch handler write it directly, with no range check.
     */
    private int cursor;
    /**
     * Chooses the label array, the panel, the touch layout and the confirm actions, and is -1
     * until setup. Types 19-22 use options with the large panel. Types 18 and 39 use
     * tripleOptions. Types 57 and 58 use options over overlayImage. Every other type uses
     * pairOptions. These groupings repeat in loadAssets, paint, handleCommand and the pointer
     * handlers, so a new type has to be added to each of them.
     */
    private int menuType;
    /**
     * Top-left corner of the panel on screen. Label text and the touch rectangles are placed at
     * fixed pixel offsets from this point and originY.
     */
    private int originX;
    private int originY;
    /**
     * Panel sheet loaded from the packed resource. The draw helpers cut a body slice starting at
     * sheet row 0 and a 17-pixel cap starting at sheet row 85.
     */
    private Image background;
    /**
     * Whole-panel image, drawn only for types 57 and 58. It stays null if the PNG fails to load.
     */
    private Image overlayImage;
    private MainCanvas owner;
    /**
     * Four labels, used by types 19-22 and by 57 and 58. It is allocated by loadAssets and nulled
     * by reset.
     */
    private String[] options;
    /**
     * Three labels, used by types 18 and 39.
     */
    private String[] tripleOptions;
    /**
     * Two labels, used by every type not covered by the other two arrays.
     */
    private String[] pairOptions;

    /**
     * Only stores the owner. Images and label arrays stay null until loadAssets, and menuType and
     * entryIndex stay -1 until setup, so neither paint nor handleCommand can run straight after
     * construction.
     */
    public DialogMenu(MainCanvas owner) {
        this.entryIndex = -1;
        this.cursor = 0;
        this.options = null;
        this.tripleOptions = null;
        this.pairOptions = null;
        this.menuType = -1;
        this.background = null;
        this.overlayImage = null;
        this.originX = 0;
        this.originY = 0;
        this.owner = null;
        this.backColor = 14145495;
        this.owner = owner;
    }

    /**
     * Drops the images and label arrays so they can be collected when the menu closes. menuType,
     * cursor, origin and entryIndex keep their values. After this, loadAssets must run again
     * before paint or a cursor move, since both read the arrays.
     */
    public void reset() {
        this.background = null;
        this.overlayImage = null;
        this.options = null;
        this.pairOptions = null;
        this.tripleOptions = null;
    }

    /**
     * Detaches from the owner and asks the VM to collect garbage. The close paths and the shop and
     * upload actions all dereference owner, so no command should reach this menu after release.
     */
    public void release() {
        this.owner = null;
        System.gc();
    }

    /**
     * Builds a 41-pixel-wide panel from two slices of the sheet. Rows 0-16 are drawn at y, then
     * the 17-row cap from sheet row 85 is drawn directly below at y+17, giving 34 pixels in total.
     * Used for the two-label types.
     */
    private void drawPanelSmall(Graphics g, Image src, int x, int y, int anchor) {
        ScreenRenderer.getInstance().drawImageClipped(g, src, x, y, 0, 0, 41, 17, anchor);
        ScreenRenderer.getInstance().drawImageClipped(g, src, x, y + 17, 0, 85, 41, 17, anchor);
    }

    /**
     * Same construction with a 34-row body, giving 34 + 17 = 51 pixels. Used for the three-label
     * types 18 and 39.
     */
    private void drawPanelMedium(Graphics g, Image src, int x, int y, int anchor) {
        ScreenRenderer.getInstance().drawImageClipped(g, src, x, y, 0, 0, 41, 34, anchor);
        ScreenRenderer.getInstance().drawImageClipped(g, src, x, y + 34, 0, 85, 41, 17, anchor);
    }

    /**
     * Same construction with a 51-row body, giving 51 + 17 = 68 pixels. Used for the four-label
     * types 19-22.
     */
    private void drawPanelLarge(Graphics g, Image src, int x, int y, int anchor) {
        ScreenRenderer.getInstance().drawImageClipped(g, src, x, y, 0, 0, 41, 51, anchor);
        ScreenRenderer.getInstance().drawImageClipped(g, src, x, y + 51, 0, 85, 41, 17, anchor);
    }

    /**
     * Maps a touch to a row and only moves the cursor. The matching release fires the confirm
     * command, so a tap selects on press and acts on release. Each row is 16 pixels tall and spans
     * x from originX+7 to originX+42, both ends exclusive.
     */
    public void handlePointerPressed(int px, int py) {
        // Types 19-22 hold four rows starting 2 pixels below originY. The three-row and two-row
        // groups below start 4 pixels down instead.
        if (this.menuType != 19 && this.menuType != 20 && this.menuType != 21 && this.menuType != 22) {
            if (this.menuType == 18 || this.menuType == 39) {
                // Example with originY 100: row 0 takes py 105-119, row 1 takes 121-135 and row 2
                // takes 137-151. Every test is strict, so py 104, 120, 136 and 152 fall on no row
                // and leave the cursor unchanged.
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 && py < this.originY + 4 + 16) {
                    setCursor(0);
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 + 16 && py < this.originY + 4 + 16 + 16) {
                    setCursor(1);
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 + 16 + 16 && py < this.originY + 4 + 16 + 16 + 16) {
                    setCursor(2);
                }
            } else if (this.menuType == 33 || this.menuType == 34 || this.menuType == 35 || this.menuType == 36 || this.menuType == 37 || this.menuType == 38) {
                // Types 33-38 use the same geometry as the first two rows of the three-row layout.
                // A touch on the band where a third row would be selects nothing.
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 && py < this.originY + 4 + 16) {
                    setCursor(0);
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 + 16 && py < this.originY + 4 + 16 + 16) {
                    setCursor(1);
                }
            } else {
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 && py < this.originY + 2 + 16) {
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 && py < this.originY + 2 + 16 + 16) {
                }
            }
        } else {
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 && py < this.originY + 2 + 16) {
                setCursor(0);
            }
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 && py < this.originY + 2 + 16 + 16) {
                setCursor(1);
            }
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 + 16 && py < this.originY + 2 + 16 + 16 + 16) {
                setCursor(2);
            }
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 + 16 + 16 && py < this.originY + 2 + 16 + 16 + 16 + 16) {
                setCursor(3);
            }
        }
    }

    /**
     * Fires command 8 for a release on any row of the current layout, using the same rectangles as
     * the press handler. The row hit is not passed on: the confirm acts on cursor as the press
     * left it. So pressing row 0 and releasing on row 2 acts on row 0.
     */
    public void handlePointerReleased(int px, int py) {
        if (this.menuType != 19 && this.menuType != 20 && this.menuType != 21 && this.menuType != 22) {
            if (this.menuType == 18 || this.menuType == 39) {
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 && py < this.originY + 4 + 16) {
                    fireCommand(8);
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 + 16 && py < this.originY + 4 + 16 + 16) {
                    fireCommand(8);
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 + 16 + 16 && py < this.originY + 4 + 16 + 16 + 16) {
                    fireCommand(8);
                }
            } else if (this.menuType == 33 || this.menuType == 34 || this.menuType == 35 || this.menuType == 36 || this.menuType == 37 || this.menuType == 38) {
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 && py < this.originY + 4 + 16) {
                    fireCommand(8);
                }
                if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 4 + 16 && py < this.originY + 4 + 16 + 16) {
                    fireCommand(8);
                }
            }
        } else {
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 && py < this.originY + 2 + 16) {
                fireCommand(8);
            }
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 && py < this.originY + 2 + 16 + 16) {
                fireCommand(8);
            }
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 + 16 && py < this.originY + 2 + 16 + 16 + 16) {
                fireCommand(8);
            }
            if (px > this.originX + 9 - 2 && px < this.originX + 9 - 2 + 35 && py > this.originY + 2 + 16 + 16 + 16 && py < this.originY + 2 + 16 + 16 + 16 + 16) {
                fireCommand(8);
            }
        }
    }

    /**
     * Shows the first matching offer from MapScene's tasks. Failing that, it shows dialog 43 with
     * the NPC's caption. With three or more accepted tasks, or with a null or empty task list, it
     * goes straight to the caption dialog without scanning.
     */
    public void offerTask(String npcName) {
        if (MapScene.getInstance().role.acceptedTasks.size() < 3) {
            int taskCount;
            if (MapScene.getInstance().tasks == null) {
                // The caption is taken from the NPC at entryIndex, not looked up by npcName, so
                // setup must have stored the same NPC that handleCommand named.
                String npcCaption = ((NpcSprite) MapScene.getInstance().npcs.elementAt(this.entryIndex)).caption;
                MapScene.getInstance().game.openTaskDialog(43, 1, "", npcCaption, null);
            } else {
                taskCount = MapScene.getInstance().tasks.size();
                LevelData foundTask = null;
                boolean found = false;
                if (taskCount == 0) {
                    String npcCaption = ((NpcSprite) MapScene.getInstance().npcs.elementAt(this.entryIndex)).caption;
                    MapScene.getInstance().game.openTaskDialog(43, 1, "", npcCaption, foundTask);
                } else {
                    // The first matching task wins, and `getSelector` selects the rule. Type 1
                    // requires the NPC name to equal `getGiverNpc` and the role level to lie within
                    // [getMinLevel, getMaxLevel], both ends inclusive. Type 2 requires a bag item
                    // named `getRequiredItem`. Type 3 requires a finished task whose `getKey` equals
                    // `getRequiredTask`. Types 2 and 3 do not compare the NPC name.
                    for (int i = 0; i < taskCount; i++) {
                        String name = ((LevelData) MapScene.getInstance().tasks.elementAt(i)).getGiverNpc();
                        int type = ((LevelData) MapScene.getInstance().tasks.elementAt(i)).getSelector();
                        // A selector other than 1, 2 or 3 never matches, and the loop moves on to
                        // the next task.
                        if (type == 1) {
                            int minRank = ((LevelData) MapScene.getInstance().tasks.elementAt(i)).getMinLevel();
                            int maxRank = ((LevelData) MapScene.getInstance().tasks.elementAt(i)).getMaxLevel();
                            if (npcName.equals(name) && MapScene.getInstance().role.rank >= minRank && MapScene.getInstance().role.rank <= maxRank) {
                                foundTask = (LevelData) MapScene.getInstance().tasks.elementAt(i);
                                found = true;
                                break;
                            }
                        } else if (type == 2) {
                            String neededItemName = ((LevelData) MapScene.getInstance().tasks.elementAt(i)).getRequiredItem();
                            int bagCount = MapScene.getInstance().role.bag.size();
                            boolean hasIt = false;
                            for (int j = 0; j < bagCount; j++) {
                                // The bag is searched by exact String.equals on each item's data
                                // name. getDataName is the receiver, so it must not be null for
                                // any bag item. The first hit ends the inner loop.
                                if (((StatsBase) MapScene.getInstance().role.bag.elementAt(j)).getDataName().equals(neededItemName)) {
                                    hasIt = true;
                                    break;
                                }
                            }
                            if (hasIt) {
                                foundTask = (LevelData) MapScene.getInstance().tasks.elementAt(i);
                                found = true;
                                break;
                            }
                        } else if (type == 3) {
                            String neededTaskKey = ((LevelData) MapScene.getInstance().tasks.elementAt(i)).getRequiredTask();
                            int finishedCount = MapScene.getInstance().role.completedTasks.size();
                            boolean hasIt = false;
                            for (int j = 0; j < finishedCount; j++) {
                                // neededTaskKey is the receiver of equals, so it must be non-null
                                // whenever completedTasks has entries. A completed task with a
                                // null key simply fails to match.
                                if (neededTaskKey.equals(((LevelData) MapScene.getInstance().role.completedTasks.elementAt(j)).getKey())) {
                                    hasIt = true;
                                    break;
                                }
                            }
                            if (hasIt) {
                                foundTask = (LevelData) MapScene.getInstance().tasks.elementAt(i);
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        // Dialog 41 receives the task's subtitle, its offer text and the task
                        // itself. The early return keeps the caption dialog below from also
                        // opening.
                        MapScene.getInstance().game.openTaskDialog(41, 1, foundTask.getSubtitle(), foundTask.getOfferText(), foundTask);
                        return;
                    }
                    String npcCaption = ((NpcSprite) MapScene.getInstance().npcs.elementAt(this.entryIndex)).caption;
                    // No rule matched. foundTask is still null here, so the caption dialog gets no
                    // task.
                    MapScene.getInstance().game.openTaskDialog(43, 1, "", npcCaption, foundTask);
                }
            }
        } else {
            String npcCaption = ((NpcSprite) MapScene.getInstance().npcs.elementAt(this.entryIndex)).caption;
            MapScene.getInstance().game.openTaskDialog(43, 1, "", npcCaption, null);
        }
    }

    /**
     * Must follow setup, because the label set is chosen by menuType. All three arrays are
     * allocated fresh on each call, so labels left from an earlier type are dropped. Types 19-22,
     * and any type not listed below, fall through to the final four labels in options.
     */
    public void loadAssets() {
        this.background = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
        try {
            // The panel sheet comes through ScreenRenderer's packed loader, while the overlay is a
            // plain PNG. An exception from createImage is swallowed, which leaves overlayImage
            // null for paint.
            this.overlayImage = Image.createImage("/res/UI_useItem_2.png");
        } catch (Exception e) {
        }
        // Only the array the current type uses gets labels. The other two stay allocated with null
        // entries.
        this.options = new String[4];
        this.tripleOptions = new String[3];
        this.pairOptions = new String[2];
        if (this.menuType == 18) {
            // Types 18 and 39 differ only in their first label. This matches handleCommand, where
            // row 0 restores hp for 18 and opens the upload screen for 39.
            this.tripleOptions[0] = "\u6cbb\u7597";
            this.tripleOptions[1] = "\u8c08\u8bdd";
            this.tripleOptions[2] = "\u79bb\u5f00";
        } else if (this.menuType == 39) {
            this.tripleOptions[0] = "\u4e0a\u4f20";
            this.tripleOptions[1] = "\u8c08\u8bdd";
            this.tripleOptions[2] = "\u79bb\u5f00";
        } else if (this.menuType == 33) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 34) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 35) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 36) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 37) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 38) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 56) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 57) {
            // Types 57 and 58 fill all four slots of options, which paint then draws over
            // overlayImage instead of the sliced panel.
            this.options[0] = "\u79bb\u795e\u8bd5\u70bc";
            this.options[1] = "\u5143\u795e\u590d\u6d3b";
            this.options[2] = "\u5143\u795e\u5f52\u5143";
            this.options[3] = "\u79bb\u5f00";
        } else if (this.menuType == 58) {
            this.options[0] = "\u521b\u5efa\u884c\u4f1a";
            this.options[1] = "\u89e3\u6563\u884c\u4f1a";
            this.options[2] = "\u8c08\u8bdd";
            this.options[3] = "\u79bb\u5f00";
        } else if (this.menuType == 59) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else if (this.menuType == 60) {
            this.pairOptions[0] = "\u8c08\u8bdd";
            this.pairOptions[1] = "\u79bb\u5f00";
        } else {
            this.options[0] = "\u8d2d\u4e70";
            this.options[1] = "\u51fa\u552e";
            this.options[2] = "\u8c08\u8bdd";
            this.options[3] = "\u79bb\u5f00";
        }
    }

    /**
     * Draws only the panel and the labels. drawMenuItems receives the cursor index to mark the
     * selected row and a 15-pixel line pitch, and every branch starts the text at a fixed offset
     * from the origin.
     */
    public void paint(Graphics g) {
        int cursorX = 9;
        int cursorY = 6;
        int lineHeight = 15;
        // Sets the clip to a 176×208 area, so a clip left over from earlier drawing does not cut
        // into the panel or its text.
        g.setClip(0, 0, 176, 208);
        if (this.menuType == 19 || this.menuType == 20 || this.menuType == 21 || this.menuType == 22) {
            cursorX = 9;
            cursorY = 2;
            drawPanelLarge(g, this.background, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
            // The four-label layout nudges the text 1 pixel right and 2 pixels down from its 9,2
            // offset. The labels therefore start at originX+10, originY+4.
            ScreenRenderer.getInstance().drawMenuItems(g, this.options, this.originX + cursorX + 1, this.originY + cursorY + 2, lineHeight, this.cursor, 16776960, 0);
        } else if (this.menuType == 18 || this.menuType == 39) {
            cursorX = 9;
            cursorY = 6;
            drawPanelMedium(g, this.background, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawMenuItems(g, this.tripleOptions, this.originX + cursorX, this.originY + cursorY, lineHeight, this.cursor, 16776960, 0);
        } else if (this.menuType == 57 || this.menuType == 58) {
            cursorX = 9;
            cursorY = 6;
            // Types 57 and 58 draw overlayImage whole rather than slicing background. overlayImage
            // is passed as is, so it must have loaded.
            ScreenRenderer.getInstance().drawImageFull(g, this.overlayImage, this.originX, this.originY, 0);
            ScreenRenderer.getInstance().drawMenuItems(g, this.options, this.originX + cursorX, this.originY + cursorY, lineHeight, this.cursor, 16776960, 0);
        } else {
            cursorX = 9;
            cursorY = 6;
            // Every type not named above takes this branch with the small panel and pairOptions.
            // That includes 33-38, 56, 59 and 60.
            drawPanelSmall(g, this.background, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawMenuItems(g, this.pairOptions, this.originX + cursorX, this.originY + cursorY, lineHeight, this.cursor, 16776960, 0);
        }
    }

    /**
     * Works in two steps. Actions 1 and 6 first move the cursor, then menuType decides what a
     * confirm (-6 or 8) or a close (-7) does with the cursor row. The NPC at entryIndex is looked
     * up for every action, including plain cursor moves, so entryIndex must be valid whenever this
     * is called.
     */
    public void handleCommand(int action) {
        String targetNpcName = null;
        switch (action) {
            case 1:
                // Action 1 steps up with wrap. On a three-row menu, cursor 0 becomes -1 and is
                // then set to 2.
                --this.cursor;
                if (this.menuType == 19 || this.menuType == 20 || this.menuType == 21 || this.menuType == 22 || this.menuType == 57 || this.menuType == 58) {
                    if (this.cursor < 0) {
                        this.cursor = this.options.length - 1;
                    }
                } else if (this.menuType == 18 || this.menuType == 39) {
                    if (this.cursor < 0) {
                        this.cursor = this.tripleOptions.length - 1;
                    }
                } else if (this.cursor < 0) {
                    this.cursor = this.pairOptions.length - 1;
                }
                break;
            case 6:
                // Action 6 steps down with wrap. On a two-row menu, cursor 1 becomes 2, which
                // exceeds length - 1, so it resets to 0.
                ++this.cursor;
                if (this.menuType == 19 || this.menuType == 20 || this.menuType == 21 || this.menuType == 22 || this.menuType == 57 || this.menuType == 58) {
                    if (this.cursor > this.options.length - 1) {
                        this.cursor = 0;
                    }
                } else if (this.menuType == 18 || this.menuType == 39) {
                    if (this.cursor > this.tripleOptions.length - 1) {
                        this.cursor = 0;
                    }
                } else if (this.cursor > this.pairOptions.length - 1) {
                    this.cursor = 0;
                }
                break;
        }
        // The NPC's name, not its caption, is what talkToNpc and offerTask compare against the
        // task giver and report fields.
        targetNpcName = ((NpcSprite) MapScene.getInstance().npcs.elementAt(this.entryIndex)).name;
        // Movement actions also reach this switch but match no inner case, so they only move the
        // cursor. A menuType with no case here ignores confirm and close altogether.
        switch (this.menuType) {
            // Types 33-38 share one behaviour: row 0 starts the conversation and row 1 closes the
            // menu.
            case 33:
                switch (action) {
                    case -7:
                        // Every close path sets the owner's subScreen to -1 and then calls reset.
                        // reset only clears this menu's own references.
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                }
                break;
            case 34:
                switch (action) {
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                }
                break;
            case 35:
                switch (action) {
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                }
                break;
            case 36:
                switch (action) {
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                }
                break;
            case 37:
                switch (action) {
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                }
                break;
            case 38:
                switch (action) {
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                }
                break;
            // Type 39: row 0 hands off to the owner's upload screen without clearing subScreen or
            // calling reset.
            case 39:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.openUpload();
                                break;
                            case 1:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 2:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            // Type 18: row 0 restores hp, row 1 talks and row 2 closes.
            case 18:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                // Sets hp straight to maxHp, whatever its current value, and opens
                                // dialog 40 with a fixed message. The menu is left open.
                                MapScene.getInstance().role.hp = MapScene.getInstance().role.maxHp;
                                MapScene.getInstance().game.openTaskDialog(40, 200, "", "\u4f60\u7684\u4f24\u53e3\u5df2\u6cbb\u6108", null);
                                break;
                            case 1:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 2:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            // Types 19-22 differ only in the argument row 0 passes to openShop: 27, 29, 31 and 23.
            // Row 1 passes 100 for all four, row 2 talks and row 3 closes.
            case 19:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.openShop(27);
                                break;
                            case 1:
                                this.owner.openShop(100);
                                break;
                            case 2:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 3:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            case 20:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.openShop(29);
                                break;
                            case 1:
                                this.owner.openShop(100);
                                break;
                            case 2:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 3:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            case 21:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.openShop(31);
                                break;
                            case 1:
                                this.owner.openShop(100);
                                break;
                            case 2:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 3:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            case 22:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.openShop(23);
                                break;
                            case 1:
                                this.owner.openShop(100);
                                break;
                            case 2:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 3:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            // Types 56, 59 and 60 behave like 33-38: talk on row 0, close on row 1.
            case 56:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            // Type 57: every row closes the menu, the same as action -7.
            case 57:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                            case 2:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                            case 3:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            // Type 58: only row 2 starts a conversation. Rows 0, 1 and 3 close the menu.
            case 58:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                            case 2:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 3:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            case 59:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
            case 60:
                switch (action) {
                    case -6:
                    case 8:
                        switch (this.cursor) {
                            case 0:
                                this.talkToNpc(targetNpcName);
                                break;
                            case 1:
                                this.owner.subScreen = -1;
                                this.reset();
                                break;
                        }
                        break;
                    case -7:
                        this.owner.subScreen = -1;
                        this.reset();
                        break;
                }
                break;
        }
    }

    /**
     * Neither setup nor loadAssets touches the cursor. Without this call, a four-row menu left at
     * row 3 and reopened as a two-row type keeps cursor 3, past the end of pairOptions.
     */
    public void resetCursor() {
        this.cursor = 0;
    }

    /**
     * Stores layout and target only. It neither loads assets nor resets the cursor, and loadAssets
     * reads menuType, so loadAssets must come after this.
     */
    public void setup(int menuType, int originX, int originY, int entryIndex) {
        this.originX = originX;
        this.originY = originY;
        this.menuType = menuType;
        this.entryIndex = entryIndex;
    }

    /**
     * No range check here. The touch handler passes only row indices that exist in the current
     * layout.
     */
    public void setCursor(int i) {
        this.cursor = i;
    }

    /**
     * Resolves the active task linked to this NPC. A null `role.acceptedTasks` does nothing. An empty
     * list falls through to offering a new task. Otherwise the first task naming this NPC in
     * `getReportNpc` or `getGiverNpc` decides which dialog is shown.
     */
    private void talkToNpc(String npcName) {
        if (MapScene.getInstance().role.acceptedTasks == null) {
            return;
        }

        int activeCount = MapScene.getInstance().role.acceptedTasks.size();

        if (activeCount == 0) {
            this.offerTask(npcName);
        } else {
            // Each accepted task is checked in order: first for the NPC as its report NPC, then
            // for the NPC as its giver.
            for (int i = 0; i < activeCount; i++) {
                String backgroundName = ((LevelData) MapScene.getInstance().role.acceptedTasks.elementAt(i)).getReportNpc();
                String entryName = ((LevelData) MapScene.getInstance().role.acceptedTasks.elementAt(i)).getGiverNpc();
                // The report check runs first. A task naming this NPC as both report NPC and giver
                // takes this branch and never reaches the giver check.
                if (backgroundName.equals(npcName)) {
                    LevelData pendingTask = (LevelData) MapScene.getInstance().role.acceptedTasks.elementAt(i);
                    boolean shown = false;
                    String neededItemName = pendingTask.getDeliverItem();
                    boolean found = false;
                    // The completion test depends on `getDifficulty`. Type 1 is always complete.
                    // Type 2 needs a bag item whose data name equals `getDeliverItem`. Type 3 needs
                    // `getKillCount() >= getKillTarget()`. Type 4 needs `getDropCount() >=
                    // getDropTarget()`. Any other value shows no dialog and leaves `shown` false.
                    switch (pendingTask.getDifficulty()) {
                        case 1: {
                            MapScene.getInstance().game.openTaskDialog(42, 1, "", pendingTask.getDoneText(), pendingTask);
                            shown = true;
                            break;
                        }
                        case 2: {
                            int bagCount = MapScene.getInstance().role.bag.size();
                            StatsBase bagItem = null;
                            for (int j = 0; j < bagCount; j++) {
                                bagItem = (StatsBase) MapScene.getInstance().role.bag.elementAt(j);
                                if (bagItem.getDataName().equals(neededItemName)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                MapScene.getInstance().game.openTaskDialog(42, 1, "", pendingTask.getDoneText(), pendingTask);
                                shown = true;
                            } else {
                                // An unfinished task opens dialog 43 with its not-done text but
                                // leaves shown false. The scan therefore goes on to later tasks,
                                // which may open another dialog.
                                MapScene.getInstance().game.openTaskDialog(43, 1, "", pendingTask.getNotDoneText(), pendingTask);
                            }
                            break;
                        }
                        case 3: {
                            // Example: with a kill target of 5, a kill count of 5 or more opens
                            // the done dialog, while a count of 4 opens the not-done text.
                            if (pendingTask.getKillCount() >= pendingTask.getKillTarget()) {
                                MapScene.getInstance().game.openTaskDialog(42, 1, "", pendingTask.getDoneText(), pendingTask);
                                shown = true;
                            } else {
                                MapScene.getInstance().game.openTaskDialog(43, 1, "", pendingTask.getNotDoneText(), pendingTask);
                            }
                            break;
                        }
                        case 4: {
                            if (pendingTask.getDropCount() >= pendingTask.getDropTarget()) {
                                MapScene.getInstance().game.openTaskDialog(42, 1, "", pendingTask.getDoneText(), pendingTask);
                                shown = true;
                            } else {
                                MapScene.getInstance().game.openTaskDialog(43, 1, "", pendingTask.getNotDoneText(), pendingTask);
                            }
                            break;
                        }
                    }
                    if (shown) {
                        return;
                    }
                    // Skips the last-index check below, so a reportNpc match on the final task
                    // never reaches offerTask.
                    continue;
                }
                // On a giver match the scan ends with break whatever the outcome, so offerTask is
                // not reached for any later task.
                if (entryName.equals(npcName)) {
                    LevelData entryTask = (LevelData) MapScene.getInstance().role.acceptedTasks.elementAt(i);
                    boolean missing = true;
                    // Only difficulty 2 can count as missing: no bag item carries its `getDeliverItem`
                    // name. All other difficulties go straight to the help-text dialog.
                    if (entryTask.getDifficulty() == 2) {
                        int bagCount = MapScene.getInstance().role.bag.size();
                        for (int j = 0; j < bagCount; j++) {
                            String itemName = ((StatsBase) MapScene.getInstance().role.bag.elementAt(j)).getDataName();
                            if (entryTask.getDeliverItem().equals(itemName)) {
                                missing = false;
                                break;
                            }
                        }
                    } else {
                        missing = false;
                    }
                    if (missing) {
                        // Missing means a difficulty 2 task whose deliver item is absent from the
                        // bag. The task is removed from acceptedTasks and its offer dialog 41
                        // opens again. The break that follows stops the loop before it indexes the
                        // shortened vector.
                        MapScene.getInstance().role.acceptedTasks.removeElement(entryTask);
                        MapScene.getInstance().game.openTaskDialog(41, 1, entryTask.getSubtitle(), entryTask.getOfferText(), entryTask);
                    } else {
                        // Otherwise dialog 43 shows the task's help text, with the task still in
                        // acceptedTasks.
                        MapScene.getInstance().game.openTaskDialog(43, 1, "", entryTask.getHelpText(), entryTask);
                    }
                    break;
                }
                // activeCount == 1 is already covered by activeCount == i + 1 when i is 0, so
                // offerTask runs only on the final iteration. With three accepted tasks that name
                // other NPCs, it runs once, at i = 2.
                if (activeCount == 1 || activeCount == i + 1) {
                    this.offerTask(npcName);
                }
            }
        }
    }

    /**
     * Entry point for the touch release handler. It passes the command straight to handleCommand,
     * so touch and key confirms share one path and both act on the current cursor.
     */
    public void fireCommand(int command) {
        this.handleCommand(command);
    }
}
