/*
 * Shows the role's accepted tasks as a scrolling list of subtitles, three rows at a time, and on
 * request a detail box with the wrapped details text and, for some task kinds, a progress count.
 * Every field is read live from MapScene's role.acceptedTasks through getTaskField, but rowCount
 * is taken from that list only in loadResources. selectedRow is the row on screen and scrollOffset
 * the number of tasks scrolled past, so their sum indexes the list. paint raises drawing and
 * keyPressed raises keyBusy, so a key is handled only between paint passes and paint is skipped
 * while a key is being handled.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.level.LevelData;
import app.game.level.MapScene;
import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * TaskPanel — shows the task list and details of the selected task.
 */
public class TaskPanel {
    private int textColor = 0xd7d7d7;
    private MainCanvas controller = null;
    /**
     * Snapshot of acceptedTasks.size() taken in loadResources; changes to the list after that are
     * not seen until it runs again.
     */
    private int rowCount;
    /**
     * At most this many rows (3) are drawn; scrolling starts when rowCount is larger.
     */
    private int visibleRows;
    private int selectedRow;
    private int scrollOffset = 0;
    private Image imgFrame;
    private boolean showDetail = false;
    /**
     * Wrapped lines of the selected task's details, built on key code 8; drawTaskDetail shows at
     * most the first two.
     */
    private Vector detailLines = null;
    private int originX = 24;
    private int originY = 30;
    /**
     * Number of paints left for the detail box; paint counts it down and resets it to 30.
     */
    private int messageTicks = 30;
    private Image imgHeader = null;
    private Image imgPointer = null;
    private int wrapWidth = 128;
    private Image imgTitle = null;
    /**
     * Set to 1 by keyPressed while dispatchKey runs; paint returns at once while it is 1.
     */
    int keyBusy = 0;
    /**
     * Set to 1 for the length of a paint; keyPressed polls it before it changes any state.
     */
    int drawing = 0;

    public TaskPanel(MainCanvas c) {
        rowCount = 0;
        visibleRows = 3;
        selectedRow = 0;
        detailLines = null;
        imgFrame = null;
        controller = c;
    }

    /**
     * Only the images and detailLines are dropped. rowCount, the selection and the scroll position
     * stay, and loadResources refreshes the count when the panel is reused.
     */
    public void releaseResources() {
        imgTitle = null;
        imgHeader = null;
        imgPointer = null;
        imgFrame = null;
        detailLines = null;
    }

    public void detachController() {
        controller = null;
    }

    /**
     * offset is the scroll offset, so each row shows task row + offset. The selected row is then
     * redrawn in white at y = 30 + 40 - 1 + row * 19.
     */
    private void drawTaskRows(Graphics g, int offset) {
        // Row y = originY + 39 + 19 * row, which gives 69, 88 and 107 for three rows, with text at
        // x = originX + 28 = 52.
        int ox = 45;
        int oy = 40;
        int rowH = 19;
        if (rowCount != 0) {
            int rows = rowCount > visibleRows ? visibleRows : rowCount;
            for (int row = 0; row < rows; row++) {
                g.setClip(0, 0, 176, 208);
                ScreenRenderer.getInstance().drawText(g, getTaskField(1, row, offset), originX + ox - 17, (originY + oy - 1) + row * rowH, textColor, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Draws over the grey row in white to mark the selection; paint calls this only when
        // rowCount is non-zero, so the element exists.
        ScreenRenderer.getInstance().drawText(g, getTaskField(1, selectedRow, scrollOffset), originX + ox - 17,
                (originY + oy - 1) + selectedRow * rowH, 0xffffff, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Field 0 (getDifficulty) decides which progress is shown. 4 shows fields 5 and 6 as current /
     * max, 3 shows field 4 over field 3, and 1, 2 or any other value show none.
     */
    private void drawTaskDetail(Graphics g) {
        int padX = 3;
        int infoY = -70;
        String currVal = null;
        String maxVal = null;

        int type = Integer.parseInt(getTaskField(0, selectedRow, scrollOffset));

        g.setClip(0, 0, 176, 208);
        g.drawImage(imgHeader, originX, originY + 50, Graphics.TOP | Graphics.LEFT);
        if (type != 1 && type != 2) {
            if (type == 4) {
                // The label goes at x = 32 and the count at x = 113, both at y = originY - 70 +
                // 160 = 120.
                currVal = String.valueOf(Integer.parseInt(getTaskField(5, selectedRow, scrollOffset)));
                maxVal = String.valueOf(Integer.parseInt(getTaskField(6, selectedRow, scrollOffset)));
                ScreenRenderer.getInstance().drawText(g, "\u4efb\u52a1\u5b8c\u6210\u5ea6\uff1a", originX + padX + 5, originY + infoY + 160, 0xffffff, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.getInstance().drawText(g, currVal + " / " + maxVal, originX + padX + 6 + 80, originY + infoY + 160, 0xffffff, Graphics.TOP | Graphics.LEFT);

            } else if (type == 3) {
                maxVal = String.valueOf(Integer.parseInt(getTaskField(3, selectedRow, scrollOffset)));
                currVal = String.valueOf(Integer.parseInt(getTaskField(4, selectedRow, scrollOffset)));
                // Same y of 120, but the label is yellow at x = 27 and the count is at x = 118.
                ScreenRenderer.getInstance().drawText(g, "\u4efb\u52a1\u5b8c\u6210\u5ea6\uff1a", (originX + padX), originY + infoY + 160, 0xffff00, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.getInstance().drawText(g, currVal + " / " + maxVal, (originX + padX + 6 + 85), originY + infoY + 160, 0xffffff, Graphics.TOP | Graphics.LEFT);

            }
        }

        String line;
        int count = detailLines.size();
        // At most two lines are drawn. Each step adds the font height plus 1 and then draws 20
        // pixels above, so the first line sits at originY + 55 + height + 1 - 20.
        int maxLines = count > 2 ? 2 : count;
        int lineY = originY + 55;
        for (int k = 0; k < maxLines; k++) {
            lineY += GameConfig.FONT_DEFAULT.getHeight() + 1;
            g.setClip(0, 0, 176, 208);
            line = detailLines.elementAt(k).toString();
            ScreenRenderer.getInstance().drawText(g, line, originX + 5, lineY - 20, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * field selects the field (0 to 6), and row + offset is the index into the role's task list.
     * Any other field returns null.
     */
    private String getTaskField(int field, int row, int offset) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when row + offset falls outside
        // the current list, for example when tasks were removed after rowCount was read.
        LevelData task = (LevelData) MapScene.getInstance().role.acceptedTasks.elementAt(row + offset);
        String result = null;
        switch (field) {
            case 1:
                result = task.getSubtitle();
                break;
            case 0:
                result = String.valueOf(task.getDifficulty());
                break;
            case 2:
                result = task.getDetails();
                break;
            case 3:
                result = String.valueOf(task.getKillTarget());
                break;
            case 4:
                result = String.valueOf(task.getKillCount());
                break;
            case 5:
                result = String.valueOf(task.getDropCount());
                break;
            case 6:
                result = String.valueOf(task.getDropTarget());
                break;
        }
        return result;
    }

    public void loadResources() {
        imgTitle = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        imgHeader = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        imgPointer = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        imgFrame = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        // Must run before paint; until it does, rowCount stays 0 and no rows are drawn.
        rowCount = MapScene.getInstance().role.acceptedTasks.size();
    }

    public void paint(Graphics g) {
        // Skips the whole frame rather than drawing selection state that is halfway through an
        // update.
        if (keyBusy == 1) return;
        drawing = 1;
        ScreenRenderer.getInstance().drawDialog(g, imgTitle, "\u4efb \u52a1", 8, 0xfff799, Graphics.TOP | Graphics.LEFT);
        if (rowCount != 0)
            drawTaskRows(g, scrollOffset);
        if (showDetail) {
            drawTaskDetail(g);
            messageTicks--;
        }
        if (messageTicks == 0) {
            showDetail = false;
            messageTicks = 30;
        }
        // Gets the absolute index selectedRow + scrollOffset, a position in the whole list rather
        // than on screen.
        ScreenRenderer.getInstance().drawArrowsIfScrollable(g, rowCount, visibleRows, selectedRow + scrollOffset, imgPointer, 30, 90, false);
        ScreenRenderer.getInstance().drawDigitCounters(g, imgFrame, 176, 208, 6, 0, -1, -1, 1, 105);
        drawing = 0;
    }

    private void dispatchKey(int key) {
        switch (key) {
            default:
                break;
            // The highlight moves up on screen first, and the list scrolls back only when the top
            // row is already selected.
            case 1:
                if (selectedRow > 0)
                    selectedRow--;
                else if (scrollOffset > 0)
                    scrollOffset--;
                break;
            case 6:
                // Example with 5 tasks: selectedRow climbs 0, 1, 2, then scrollOffset climbs 0, 1,
                // 2 (5 - 3) and stops. With 2 tasks, selectedRow stops at 1 and 2 - 3 = -1 blocks
                // scrolling.
                if (selectedRow < visibleRows - 1 && selectedRow < rowCount - 1)
                    selectedRow++;
                else if (scrollOffset < rowCount - visibleRows)
                    scrollOffset++;
                break;
            case 8:
                // An empty list has no row to detail (as in paint).
                if (rowCount == 0)
                    break;
                detailLines = ScreenRenderer.getInstance().wrapLines(getTaskField(2, selectedRow, scrollOffset), wrapWidth);
                // A detail closed early by cancel left its ticks part spent.
                messageTicks = 30;
                showDetail = true;
                break;
            // Closes the detail box if it is up; otherwise leaves the screen by setting
            // controller.subScreen to -1.
            case -7:
                if (showDetail)
                    showDetail = false;
                else
                    controller.subScreen = -1;
                break;
        }
    }

    public void keyPressed(int key) {
        // wait until the current paint pass has finished
        while (drawing == 1) {
            try {
                Thread.currentThread();
                // Polls every 10 ms; an interrupt is swallowed and the loop just checks again.
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
        }
        // Raised before dispatchKey so that a paint starting now returns without drawing, and
        // lowered afterwards.
        keyBusy = 1;
        dispatchKey(key);
        keyBusy = 0;
    }


}
