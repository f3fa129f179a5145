/*
 * Lists items passed in through setItems, three rows at a time, and confirms an upload with a
 * two-option dialog before handing the matching bag entry to controller.purchaseItem. mode 0 is
 * list browsing and mode 1 is the confirm dialog: key code -6 moves from 0 to 1, and in mode 1 it
 * either carries out or drops the request and returns to 0. The item arrays are parallel and
 * indexed by selectedRow + scrollOffset, and itemKeys is matched against getDataName of the role's
 * bag entries. An exp warning and a wrapped description are timed in paint by the shared
 * messageTicks counter. paint and keyPressed use the drawing and inputBusy flags so that keys are
 * handled between paint passes.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.stats.StatsBase;
import app.game.level.MapScene;
import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * UploadPanel — lists items and asks for confirmation before uploading the selected one.
 */
public class UploadPanel {
    private int textColor = 0xd7d7d7;
    private Image imgOkCancel;
    /**
     * Set only by setItems, to types.length, or to 0 when there are no items.
     */
    private int itemCount;
    private int visibleCount;
    private int selectedRow;
    private MainCanvas controller = null;
    /**
     * 0 while browsing the list, 1 while the confirm dialog is up.
     */
    private int mode;
    private int scrollOffset = 0;
    private String options[] = null;
    /**
     * Index into options. 1, the second option, is the default, and in mode 1 any value other than
     * 1 goes ahead with the upload.
     */
    private int selectedOption = 1;
    private boolean showExpWarning = false;
    private boolean showDescription = false;
    /**
     * Stays 0 until loadResources sets it to 24 (and originY to 30), so anything drawn before then
     * lands that much further up and left.
     */
    private int originX = 0;
    private int originY = 0;
    private int listSpacing = 60;
    /**
     * Counts paint calls. A warning or the description stays up for 30 repaints, then this goes back
     * to 30. Both messages share this one counter.
     */
    public int messageTicks = 30;
    private Image imgPointer = null;
    private Image imgTitleBar = null;
    private Image imgFlower = null;
    private int wrapWidth = 128;
    private Vector descriptionLines = null;
    /**
     * Set to 1 by keyPressed while dispatchKey runs; paint returns at once while it is 1.
     */
    int inputBusy = 0;
    int drawing = 0;
    private String itemTypes[] = null;
    private String leftLabels[] = null;
    private String rightLabels[] = null;
    private String itemDescriptions[] = null;
    /**
     * Names matched against getDataName of the role's bag entries when an upload is confirmed.
     */
    private String itemKeys[] = null;


    public UploadPanel(MainCanvas c) {
        itemCount = 0;
        visibleCount = 3;
        selectedRow = 0;
        mode = 0;
        controller = c;
    }

    /**
     * Also drops the item arrays, so both setItems and loadResources must be called again before
     * the panel is reused.
     */
    public void releaseResources() {
        imgFlower = null;
        imgTitleBar = null;
        imgPointer = null;
        itemTypes = null;
        leftLabels = null;
        rightLabels = null;
        itemDescriptions = null;
        imgOkCancel = null;
        itemKeys = null;
        options = null;
        descriptionLines = null;
    }

    /**
     * controller is read by code -7 and by a confirmed upload, so no such key may arrive after
     * this; the gc call only asks the VM to collect.
     */
    public void detachController() {
        controller = null;
        System.gc();
    }

    /**
     * Draws over a background box, with the text at (originX + 13, originY + 80).
     */
    private void drawExpWarning(Graphics g) {
        int x = originX + 4;
        int y = originY + 20;
        int padX = 9;
        int padY = 60;
        ScreenRenderer.getInstance().drawBackgroundBox(g);
        ScreenRenderer.getInstance().drawText(g, "\u7ecf\u9a8c\u503c\u4e0d\u8db3", x + padX, y + padY, 0xffff00, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rows sit at y = originY + 39 + 19 * i (69, 88 and 107 once loaded), with left labels at
     * originX + 7 and right labels at originX + 101. The selected row is then drawn again in white
     * over the grey.
     */
    private void drawItemRows(Graphics g) {
        int ox = 24;
        int oy = 40;
        int rowH = 19;
        g.setClip(0, 0, 176, 208);
        // itemTypes, leftLabels and rightLabels are read at i + scrollOffset, so each needs
        // itemCount entries.
        int shown = itemCount > visibleCount ? visibleCount : itemCount;
        for (int i = 0; i < shown; i++) {
            int countW = 0;
            if (itemTypes[i + scrollOffset].equals("98"))
                countW = 10;
            else if (itemTypes[i + scrollOffset].equals("99"))
                countW = 4;
            ScreenRenderer.getInstance().drawText(g, leftLabels[i + scrollOffset], originX + ox - 17, (originY + oy - 1) + i * rowH, textColor, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, rightLabels[i + scrollOffset], (originX + ox + 77), (originY + oy - 1) + i * rowH, textColor, Graphics.TOP | Graphics.LEFT);
        }
        ScreenRenderer.getInstance().drawText(g, leftLabels[selectedRow + scrollOffset], originX + ox - 17, (originY + oy - 1) + selectedRow * rowH, 0xffffff, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.getInstance().drawText(g, rightLabels[selectedRow + scrollOffset], (originX + ox + 77), (originY + oy - 1) + selectedRow * rowH, 0xffffff, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDescription(Graphics g) {
        int totalLines;
        g.setClip(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        // The box image sits at originY + 55 and up to three lines follow. Each step adds the font
        // height plus 1 and then draws 20 pixels above, so the first line lands at originY + 60 +
        // height + 1 - 20.
        g.drawImage(imgFlower, originX, originY + 55, Graphics.TOP | Graphics.LEFT);
        totalLines = descriptionLines.size();
        int ey = originY + 55 + 5;
        int lines = totalLines > 3 ? 3 : totalLines;
        for (int i = 0; i < lines; i++) {
            ey += GameConfig.FONT_DEFAULT.getHeight() + 1;
            g.setClip(0, 0, 176, 208);
            ScreenRenderer.getInstance().drawText(g, descriptionLines.elementAt(i).toString(), originX + 5, ey - 20, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawConfirmDialog(Graphics g) {
        int margin = 8;
        int labelPad = 4;
        int menuWidth = 56;
        int textX = 32;
        int textY = 84;
        // Drawn over the list, with the question at (32, 84) and the options at (32, 106).
        // selectedOption is passed as the current index, and 56 sits where SettingsPanel passes
        // its row spacing.
        ScreenRenderer.getInstance().drawBackgroundBox(g);
        ScreenRenderer.getInstance().drawText(g, "  \u662f\u5426\u4e0a\u4f20\uff1f", textX, textY, 0xffff00, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.getInstance().drawMenuItems(g, options, textX, textY + 22, menuWidth, selectedOption, 0xffff00, 1);
    }

    private int getSelectedIndex() {
        return selectedRow + scrollOffset;
    }

    /**
     * options[0] and options[1] are the two answers; index 1 is the one treated as refusing.
     */
    public void loadResources() {
        imgOkCancel = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        imgTitleBar = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        imgPointer = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        imgFlower = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
        originY = 30;
        originX = 24;
        options = new String[2];
        options[1] = "\u5426";
        options[0] = "\u662f";
    }

    /**
     * Skips the frame while a key is being handled, so state is never drawn halfway through an
     * update.
     */
    public void paint(Graphics g) {
        if (inputBusy == 1) return;
        drawing = 1;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x5f5213);
        g.drawLine(26, 68, 26 + 120, 68);
        ScreenRenderer.getInstance().drawDialog(g, imgTitleBar, "\u4e0a \u4f20", 8, 0xfff799, Graphics.TOP | Graphics.LEFT);
        // The rows, dialog and arrows need at least one item; the dialog is drawn after the rows
        // so it covers them.
        if (itemCount != 0) {
            drawItemRows(g);
            if (mode == 1) drawConfirmDialog(g);
            ScreenRenderer.getInstance().drawArrowsIfScrollable(g, itemCount, visibleCount, selectedRow + scrollOffset, imgPointer, 35, 60, false);
        }
        // Each paint with the warning up takes one tick; at 0 the check below hides it and
        // restores 30.
        if (showExpWarning) {
            drawExpWarning(g);
            messageTicks--;
        }
        if (messageTicks == 0) {
            showExpWarning = false;
            messageTicks = 30;
        }
        if (showDescription) {
            drawDescription(g);
            messageTicks--;
        }
        if (messageTicks == 0) {
            showDescription = false;
            messageTicks = 30;
        }
        ScreenRenderer.getInstance().drawDigitCounters(g, imgOkCancel, 176, 208, 6, 0, 1, -1, 2, 105);
        drawing = 0;
    }

    /**
     * Key codes 1 and 6 move the selection, 5 and 2 change the dialog option only in mode 1, and 8
     * opens the description. Code -6 steps the upload flow and -7 closes the top layer.
     */
    private void dispatchKey(int key) {
        switch (key) {
            default:
                break;
            case 1:
                if (selectedRow > 0)
                    selectedRow--;
                else if (scrollOffset > 0)
                    scrollOffset--;
                break;
            case 6:
                // With 5 items, selectedRow climbs to 2 and then scrollOffset to 2 (5 - 3). With 2
                // items, selectedRow stops at 1 and scrolling is blocked by 2 - 3 = -1.
                if (selectedRow < visibleCount - 1 && selectedRow < itemCount - 1)
                    selectedRow++;
                else if (scrollOffset < itemCount - visibleCount)
                    scrollOffset++;
                break;
            case 5:
                if (mode == 1) {
                    // With two options either direction just toggles between 0 and 1: 0 - 1 wraps
                    // to options.length - 1 = 1.
                    selectedOption--;
                    if (selectedOption < 0)
                        selectedOption = options.length - 1;
                }
                break;
            case 2:
                if (mode == 1) {
                    selectedOption++;
                    if (selectedOption > options.length - 1)
                        selectedOption = 0;
                }
                break;
            case 8:
                // Wraps the selected item's description into lines, so itemDescriptions needs an entry
                // for every item.
                // With no items, itemDescriptions is null: nothing to show, as for -6.
                if (itemCount == 0) break;
                descriptionLines = ScreenRenderer.getInstance().wrapLines(itemDescriptions[selectedRow + scrollOffset], wrapWidth);
                showDescription = true;
                break;
            case -6:
                if (itemCount != 0) {
                    switch (mode) {
                        case 0:
                            mode = 1;
                            // Opening the dialog always resets to option 1, so pressing -6 a
                            // second time without changing it refuses.
                            selectedOption = 1;
                            break;
                        case 1:
                            // Option 0 goes ahead; the dialog closes below either way.
                            if (selectedOption != 1) {
                                StatsBase stats = null;
                                int targetIndex = getSelectedIndex();
                                // Takes the first bag entry whose getDataName equals the key. With
                                // no match, or with itemKeys null, stats stays null and nothing is
                                // uploaded.
                                if (itemKeys != null) {
                                    String targetName = itemKeys[targetIndex];
                                    int cnt = MapScene.getInstance().role.bag.size();
                                    for (int i = 0; i < cnt; i++) {
                                        if (targetName.equals(((StatsBase) MapScene.getInstance().role.bag.elementAt(i)).getDataName())) {
                                            stats = (StatsBase) MapScene.getInstance().role.bag.elementAt(i);
                                            break;
                                        }
                                    }
                                }
                                int amount = 0;
                                int priceCode = 0;
                                boolean purchased = false;
                                if (stats != null) {
                                    // "999" has no exp check and uses priceCode 1, amount 1.
                                    // "991", "992" and "993" need current exp of at least 10000,
                                    // 50000 and 100000 (equal is enough) and use priceCode 2. Too
                                    // little exp raises the warning instead. Any other name does
                                    // nothing.
                                    if (stats.getDataName().equals("999")) {
                                        purchased = true;
                                        priceCode = 1;
                                        amount = 1;
                                    } else if (stats.getDataName().equals("991")) {
                                        if (MapScene.getInstance().role.exp >= 10000) {
                                            priceCode = 2;
                                            amount = 10000;
                                            purchased = true;
                                        } else {
                                            showExpWarning = true;
                                        }
                                    } else if (stats.getDataName().equals("992")) {
                                        if (MapScene.getInstance().role.exp >= 50000) {
                                            priceCode = 2;
                                            amount = 50000;
                                            purchased = true;
                                        } else {
                                            showExpWarning = true;
                                        }
                                    } else if (stats.getDataName().equals("993")) {
                                        if (MapScene.getInstance().role.exp >= 100000) {
                                            purchased = true;
                                            priceCode = 2;
                                            amount = 100000;
                                        } else {
                                            showExpWarning = true;
                                        }
                                    }
                                    // Reached as true only when the name and exp check passed; for
                                    // example, name 992 with exp 50000 passes priceCode 2 and
                                    // amount 50000.
                                    if (purchased)
                                        controller.purchaseItem(stats, priceCode, amount);
                                }
                            }
                            // Returns to the list whether or not the upload happened, including
                            // after an exp warning was raised.
                            mode = 0;
                            break;
                    }
                }
                break;
            case -7:
                // Cancel closes one layer per press: the dialog, then the description, then the
                // screen itself.
                if (mode == 1)
                    mode = 0;
                else if (showDescription)
                    showDescription = false;
                else
                    controller.subScreen = -1;
                break;
        }
    }

    /**
     * The arrays are kept as given and indexed by the same position, so when hasItems is true types
     * must be non-null and every array needs at least types.length entries. With hasItems false they
     * are stored but the list shows empty.
     */
    public void setItems(boolean hasItems, String types[], String left[], String right[], String descriptions[], String keys[]) {
        itemTypes = types;
        leftLabels = left;
        rightLabels = right;
        itemDescriptions = descriptions;
        itemKeys = keys;
        if (hasItems)
            itemCount = types.length;
        else
            itemCount = 0;
    }

    /**
     * Stored without a range check; in mode 1, -6 treats any value other than 1 as going ahead.
     */
    public void setSelectedOption(int i) {
        selectedOption = i;
    }

    public void keyPressed(int key) {
        // wait until the current paint pass has finished
        while (drawing == 1) {
            try {
                // Polls every 10 ms until paint clears drawing; an interrupt is swallowed and the
                // check repeats.
                Thread.sleep(10L);
            } catch (Exception exception) {
            }
        }
        // Raised around dispatchKey so that a paint starting in the meantime returns without
        // drawing.
        inputBusy = 1;
        dispatchKey(key);
        inputBusy = 0;
    }
}
