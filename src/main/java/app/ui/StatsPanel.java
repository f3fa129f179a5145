/*
 * Shows a scrollable panel of the current role's stats, four rows at a time. loadImages loads the
 * packed images and calls buildStats, which copies the role's values from the MapScene singleton
 * into ten label and value strings. paint draws the background, title, visible rows and scroll
 * arrows, and handleKey moves the window or sets host.subScreen to -1. The values are a snapshot
 * that changes only when buildStats runs again, and release nulls values, so paint or key 6 after
 * it throws NullPointerException until loadImages runs again.
 */
package app.ui;

import app.game.level.MapScene;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

public class StatsPanel {
    private Image backgroundImage;
    private Image barImage;
    private Image okCancelImage;
    private Image pointerImage;
    private String title;
    private String[] values;
    private String[] labels;
    private int selectedIndex;
    /**
     * Index of the first shown row. handleKey keeps it between 0 and values.length - visibleRows,
     * which is 10 - 4 = 6 after buildStats.
     */
    private int scrollStart;
    private int visibleRows;
    private int textColor;
    private MainCanvas host;

    public StatsPanel(MainCanvas canvas) {
        this.selectedIndex = 0;
        this.title = null;
        this.values = null;
        this.labels = null;
        this.backgroundImage = null;
        this.barImage = null;
        this.pointerImage = null;
        this.scrollStart = 0;
        this.visibleRows = 4;
        this.okCancelImage = null;
        this.textColor = 16775065;
        this.host = null;
        this.host = canvas;
    }

    public void release() {
        this.pointerImage = null;
        this.backgroundImage = null;
        this.barImage = null;
        this.values = null;
        this.title = null;
        this.okCancelImage = null;
    }

    /**
     * buildStats reads host.mapTitle, so loadImages must not run after this.
     */
    public void detach() {
        this.host = null;
    }

    private void drawRows(Graphics g) {
        int rowSpacing = 19;
        int startX = 39;
        int startY = 75;
        ScreenRenderer.getInstance().tileRows(g, barImage, 1, startX, startY - 30, 96, 24, 19, rowSpacing);
        g.setClip(0, 0, 176, 208);
        ScreenRenderer.getInstance().drawText(g, title, startX + 20, startY - 29, textColor, Graphics.TOP | Graphics.LEFT);
        // Row i shows entry i + scrollStart, so a scrollStart of 6 shows entries 6 to 9, the last
        // index of the ten. Rows sit 19 px apart at y 75, 94, 113 and 132, with labels at x 39 and
        // values 45 px to their right.
        for (int rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
            ScreenRenderer.getInstance().drawText(g, values[rowIndex + scrollStart], startX + 45, startY + rowIndex * rowSpacing, 16777215, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, labels[rowIndex + scrollStart], startX, startY + rowIndex * rowSpacing, textColor, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void loadImages() {
        this.backgroundImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.barImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
        this.pointerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.buildStats();
    }

    public void paint(Graphics g) {
        g.drawImage(this.backgroundImage, 24, 30, 0);
        this.drawRows(g);
        // Passes the total row count, the visible row count and scrollStart + visibleRows, which
        // is the index just past the last shown row.
        ScreenRenderer.getInstance().drawArrowsIfScrollable(g, values.length, visibleRows, scrollStart + visibleRows, pointerImage, 40, 85, true);
        ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176, 208, 6, 0, -1, -1, 1, 105);
    }

    public void handleKey(int key) {
        switch (key) {
            // Key -7 changes no panel state; it only sets host.subScreen to -1.
            case -7: {
                host.subScreen = -1;
                return;
            }
            case 1: {
                --this.scrollStart;
                if (this.scrollStart < 0) {
                    this.scrollStart = 0;
                }
                return;
            }
            case 6: {
                ++this.scrollStart;
                // Clamps to the last full window. With ten entries and four visible rows, the
                // largest start is 6.
                if (this.scrollStart > this.values.length - this.visibleRows) {
                    this.scrollStart = this.values.length - this.visibleRows;
                }
                return;
            }
            default:
                return;
        }
    }

    public void buildStats() {
        this.title = MapScene.getInstance().role.spriteName;
        // The raw slots do not follow row order: slots 12 and 13 hold mp, which is shown in row 1,
        // and slots 14 and 15 hold the position.
        int[] rawValues = new int[16];
        this.values = new String[10];
        this.labels = new String[10];
        rawValues[0] = MapScene.getInstance().role.hp;
        rawValues[1] = MapScene.getInstance().role.maxHp;
        rawValues[2] = MapScene.getInstance().role.minAttack;
        rawValues[3] = MapScene.getInstance().role.maxAttack;
        rawValues[4] = MapScene.getInstance().role.minDefence;
        rawValues[5] = MapScene.getInstance().role.maxDefence;
        rawValues[6] = MapScene.getInstance().role.rank;
        // This is an integer percentage: exp 30 with nextExp 120 gives 25. A nextExp of 0 throws
        // ArithmeticException.
        rawValues[7] = MapScene.getInstance().role.exp * 100 / MapScene.getInstance().role.nextExp;
        rawValues[8] = MapScene.getInstance().role.minMagicAttack;
        rawValues[9] = MapScene.getInstance().role.maxMagicAttack;
        rawValues[10] = MapScene.getInstance().role.minMagicDefence;
        rawValues[11] = MapScene.getInstance().role.maxMagicDefence;
        rawValues[12] = MapScene.getInstance().role.mp;
        rawValues[13] = MapScene.getInstance().role.maxMp;
        // Uses integer division by 24, so x 100 gives 4, and any x from 96 to 119 gives the same
        // value.
        rawValues[14] = MapScene.getInstance().role.getX() / 24;
        rawValues[15] = MapScene.getInstance().role.getY() / 24;
        this.labels[0] = "\u751f\u547d\uff1a";
        // Each pair is joined with a hyphen, so hp 30 and maxHp 50 give "30-50".
        this.values[0] = String.valueOf(rawValues[0]) + "-" + String.valueOf(rawValues[1]);
        this.labels[1] = "\u6cd5\u529b\uff1a";
        this.values[1] = String.valueOf(rawValues[12]) + "-" + String.valueOf(rawValues[13]);
        this.labels[2] = "\u653b\u51fb\uff1a";
        this.values[2] = String.valueOf(rawValues[2]) + "-" + String.valueOf(rawValues[3]);
        this.labels[3] = "\u9632\u5fa1\uff1a";
        this.values[3] = String.valueOf(rawValues[4]) + "-" + String.valueOf(rawValues[5]);
        this.labels[4] = "\u9b54\u653b\uff1a";
        this.values[4] = String.valueOf(rawValues[8]) + "-" + String.valueOf(rawValues[9]);
        this.labels[5] = "\u9b54\u9632\uff1a";
        this.values[5] = String.valueOf(rawValues[10]) + "-" + String.valueOf(rawValues[11]);
        this.labels[6] = "\u7b49\u7ea7\uff1a";
        this.values[6] = String.valueOf(rawValues[6]);
        this.labels[7] = "\u7ecf\u9a8c\uff1a";
        this.values[7] = String.valueOf(rawValues[7]);
        this.labels[8] = "\u6240\u5728\uff1a";
        // Row 8 is the only value not built from the role's fields.
        this.values[8] = this.host.mapTitle;
        this.labels[9] = "\u5750\u6807\uff1a";
        // The position is shown as "x : y", for example "4 : 7".
        this.values[9] = String.valueOf(rawValues[14]) + " : " + String.valueOf(rawValues[15]);
    }

    public void onKeyPressed(int key) {
        this.handleKey(key);
    }
}
