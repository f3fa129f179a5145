/*
 * Runs a two-row settings screen in which a tab menu picks the player or monster row, and each row
 * cycles an index held on the MainCanvas controller through a two-entry label list. loadResources
 * builds the images and the labelTable that both paint and dispatchKey read, so it must run before
 * either of them. paint draws the dialog, the tab menu and the rows, and while showInfo is set it
 * also draws an info box that counts down messageTicks. dispatchKey changes tabIndex and the
 * controller's indices. Its two exit codes set controller.subScreen to -1: one resets the indices,
 * the other turns them into the showPlayerNames and showMonsterNames flags.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * SettingsPanel — settings screen for player and monster display info.
 */
public class SettingsPanel {
    /**
     * Grey for unselected rows; the selected row is drawn again over it in white (0xffffff).
     */
    private int textColor = 0xd7d7d7;
    private String tabTitles[] = null;
    private Image imgFrame;
    private boolean showInfo = false;
    private Image imgPointer = null;
    private String monsterNameLabels[] = null;
    private String playerNameLabels[] = null;
    /**
     * Row 0 holds the player labels and row 1 the monster labels. tabIndex and the controller's
     * indices are its two subscripts, so both must stay within 0..1 with the two-entry arrays that
     * loadResources builds.
     */
    private String labelTable[][] = null;
    private MainCanvas controller = null;
    private Image imgHeader = null;
    /**
     * Top-left corner from which the row, menu and info positions are offset; with rowHeight 24
     * the two setting rows sit 24 pixels apart.
     */
    private int originX = 24;
    private int originY = 30;
    /**
     * Number of paint calls the info box stays up; paint counts it down and puts it back to 30
     * when it reaches 0.
     */
    private int messageTicks = 30;
    /**
     * 0 selects the player row and 1 the monster row; dispatchKey wraps it within
     * labelTable.length.
     */
    private int tabIndex = 0;
    private int rowHeight = 24;
    private String unusedLabels[] = null;
    private int sessionFlag = 0;
    private Image imgTitle = null;

    public SettingsPanel(MainCanvas c) {
        controller = c;
        imgFrame = null;
    }

    /**
     * After this, paint and dispatchKey would read null images and a null labelTable, so
     * loadResources must run again before the panel is shown.
     */
    public void releaseResources() {
        imgTitle = null;
        imgPointer = null;
        imgHeader = null;
        imgFrame = null;
        tabTitles = null;
        playerNameLabels = null;
        monsterNameLabels = null;
        labelTable = null;
    }

    /**
     * The row labels in paint and the key codes that edit or exit all read controller, so the
     * panel cannot be used once this has run.
     */
    public void detachController() {
        controller = null;
    }

    /**
     * Each row's current label is drawn in grey at x = originX + 80 = 104, with y = 74 for the
     * player row and 98 for the monster row. The row that matches tabIndex is then drawn again in
     * white on top, which is how the selection shows.
     */
    private void drawSettingRows(Graphics g) {
        g.setClip(0, 0, 176, 208);
        int textOffsetX = 80;
        int textOffsetY = 44;
        int arrowX = 70;
        int arrowY = 50;
        int arrowSpacing = 45;
        int arrowW = 10;
        int arrowH = 7;
        ScreenRenderer.getInstance().drawText(g, labelTable[0][controller.playerNameIndex], originX + textOffsetX, (originY + 0 * rowHeight + textOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.getInstance().drawText(g, labelTable[1][controller.monsterNameIndex], originX + textOffsetX, (originY + 1 * rowHeight + textOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
        switch (tabIndex) {
            case 0:
                ScreenRenderer.getInstance().drawText(g, labelTable[0][controller.playerNameIndex], (originX + textOffsetX), (originY + 0 * rowHeight + textOffsetY), 0xffffff, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                ScreenRenderer.getInstance().drawText(g, labelTable[1][controller.monsterNameIndex], (originX + textOffsetX), (originY + 1 * rowHeight + textOffsetY), 0xffffff, Graphics.TOP | Graphics.LEFT);
                break;
        }
        // Each row draws imgPointer twice, at x = 94 and x = 139 (originX + 70, plus 45), with y =
        // 80 + 24 * i. The two calls differ only in the offset argument, 0 versus arrowW / 2 = 5.
        for (int i = 0; i < 2; i++) {
            ScreenRenderer.getInstance().drawImageClipped(g, imgPointer, originX + arrowX, originY + arrowY + rowHeight * i, 0, 0, arrowW / 2, arrowH, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawImageClipped(g, imgPointer, (originX + arrowX + arrowSpacing), originY + arrowY + rowHeight * i, arrowW / 2, 0, arrowW / 2, arrowH, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The header image goes at y = 50 and the title at (28, 96). dispatchKey keeps tabIndex at 0
     * or 1, so one of the two titles is always chosen.
     */
    private void drawInfoDialog(Graphics g) {
        int padX = 4;
        int textY = 66;
        String title = null;
        ScreenRenderer.getInstance().drawImageFull(g, imgHeader, 0, 50, 0);
        if (tabIndex == 0) {
            title = "\u73a9\u5bb6\u7684\u663e\u793a\u4fe1\u606f";
        } else if (tabIndex == 1) {
            title = "\u602a\u7269\u7684\u663e\u793a\u4fe1\u606f";
        }
        ScreenRenderer.getInstance().drawText(g, title, originX + padX, originY + textY, 0xffffff, Graphics.TOP | Graphics.LEFT);
    }

    public void loadResources() {
        imgTitle = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        imgPointer = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_rlPointer.bin");
        imgHeader = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        imgFrame = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        tabTitles = new String[2];
        tabTitles[0] = "\u73a9\u5bb6\u4fe1\u606f";
        tabTitles[1] = "\u602a\u7269\u4fe1\u606f";
        playerNameLabels = new String[2];
        playerNameLabels[0] = "  \u65e0";
        playerNameLabels[1] = "\u540d\u79f0";
        monsterNameLabels = new String[2];
        monsterNameLabels[0] = "  \u65e0";
        monsterNameLabels[1] = "\u540d\u79f0";
        // The two inner arrays allocated here are replaced at once by the label arrays, so each
        // row has exactly two entries. Index 0 is the entry the -6 key code treats as off.
        labelTable = new String[2][2];
        labelTable[0] = playerNameLabels;
        labelTable[1] = monsterNameLabels;
    }

    /**
     * Drawing order sets the layering: the dialog, tab menu, imgFrame counters and rows come
     * first, and the info box goes on top.
     */
    public void paint(Graphics g) {
        int menuX = 12;
        int menuY = 46;
        ScreenRenderer.getInstance().drawDialog(g, imgTitle, "\u8bbe\u3000\u7f6e", 8, 0xfff799, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.getInstance().drawMenuItems(g, tabTitles, originX + menuX, originY + menuY, rowHeight, tabIndex, 0xffffff, 0);
        ScreenRenderer.getInstance().drawDigitCounters(g, imgFrame, 176, 208, 6, 0, 1, -1, 2, 105);
        drawSettingRows(g);
        // Each paint while showInfo is set takes one tick, so the box stays up for 30 paints; at 0
        // the check below hides it and restores 30.
        if (showInfo) {
            drawInfoDialog(g);
            messageTicks--;
        }
        if (messageTicks == 0) {
            showInfo = false;
            messageTicks = 30;
        }
    }

    /**
     * Key codes 1 and 6 move tabIndex down and up with wrap-around. Codes 5 and 2 step the index
     * of the row under tabIndex up and down, also wrapping within its two labels, and code 8 opens
     * the info box. Unlisted codes do nothing.
     */
    public void dispatchKey(int key) {
        switch (key) {
            default:
                break;
            case 1:
                tabIndex--;
                // Example: from 0, code 1 gives -1, which wraps to labelTable.length - 1 = 1.
                if (tabIndex < 0) tabIndex = labelTable.length - 1;
                break;
            case 6:
                tabIndex++;
                if (tabIndex > labelTable.length - 1) tabIndex = 0;
                break;
            case 5:
                switch (tabIndex) {
                    default:
                        break;
                    case 0:
                        // With two labels, 0 becomes 1, and 1 becomes 2, which wraps back to 0.
                        controller.playerNameIndex++;
                        if (controller.playerNameIndex > labelTable[tabIndex].length - 1) {
                            controller.playerNameIndex = 0;
                            break;
                        }
                        break;
                    case 1:
                        controller.monsterNameIndex++;
                        if (controller.monsterNameIndex > labelTable[tabIndex].length - 1)
                            controller.monsterNameIndex = 0;
                        break;
                }
                break;
            case 2:
                switch (tabIndex) {
                    default:
                        break;
                    case 0:
                        controller.playerNameIndex--;
                        if (controller.playerNameIndex < 0) {
                            controller.playerNameIndex = labelTable[tabIndex].length - 1;
                            break;
                        }
                        break;
                    case 1:
                        controller.monsterNameIndex--;
                        if (controller.monsterNameIndex < 0)
                            controller.monsterNameIndex = labelTable[tabIndex].length - 1;
                        break;
                }
                break;
            // Leaves the screen without applying the choices: both indices return to 0 and the
            // show flags keep their old values.
            case -7:
                controller.subScreen = -1;
                controller.playerNameIndex = 0;
                controller.monsterNameIndex = 0;
                break;
            // Leaves the screen applying the choices: an index other than 0 turns its show flag
            // on, and 0 turns it off.
            case -6:
                controller.subScreen = -1;
                if (controller.monsterNameIndex != 0) {
                    controller.showMonsterNames = true;
                } else {
                    controller.showMonsterNames = false;
                }
                if (controller.playerNameIndex != 0) {
                    controller.showPlayerNames = true;
                } else {
                    controller.showPlayerNames = false;
                }
                break;
            case 8:
                showInfo = true;
                break;
        }
    }

    /**
     * Public entry for key events; it adds nothing to dispatchKey.
     */
    public void keyPressed(int key) {
        dispatchKey(key);
    }

}
