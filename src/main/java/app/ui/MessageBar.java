/*
 * Shows queued text one message at a time in a strip at the bottom of a 176x208 area. paint takes
 * the next message from messageQueue, drawBar grows the strip by a pixel per call, and once it is
 * full drawScrollingText moves the text left 5 px per call until it has passed, then clears the
 * state so the next message can start. initialize must run before paint or addMessage, since both
 * read messageQueue, and reset sets the vectors back to null. The other public fields are only
 * created, cleared or nulled here.
 */
package app.ui;

import java.util.Vector;

import app.stats.StatsBase;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBar {
    /**
     * showing, fullHeight, barHeight and scrollX hold the state of the message on screen.
     * drawScrollingText puts all four back to their starting values when a message ends.
     */
    private boolean showing;
    private int fullHeight = 25;
    private int barHeight = 1;
    private int scrollX = 0;
    private String currentText = null;

    public Vector lines;
    public Vector messageQueue;
    private Image pointer;
    public String title;
    public String[] values;
    public String hint;
    public String[] stallPrices;
    public String[] labels;
    public StatsBase[] entries;
    public Vector stallItems;
    public String footer;
    public Vector history;
    public Vector buffer;
    public Vector selectedIds;
    public Vector stallGoods;
    public int slotsUsed;
    public int selectedCount;
    public boolean active;

    public MessageBar() {
        this.lines = null;
        this.messageQueue = null;
        this.pointer = null;
        this.buffer = null;
        this.history = null;
        this.labels = null;
        this.values = null;
        this.hint = null;
        this.title = null;
        this.entries = null;
        this.footer = null;
        this.stallItems = null;
        this.stallPrices = null;
        this.active = false;
        this.selectedCount = 0;
        this.slotsUsed = 0;
        this.selectedIds = null;
        this.stallGoods = null;
    }

    /**
     * Replaces labels and values with new arrays of the given size, each filled with nulls. A
     * negative size throws NegativeArraySizeException.
     */
    public void allocate(int size) {
        this.labels = new String[size];
        this.values = new String[size];
    }

    public void reset() {
        this.pointer = null;
        this.title = null;
        this.hint = null;
        this.labels = null;
        this.values = null;
        if (this.lines != null) {
            this.lines.removeAllElements();
            this.lines = null;
        }
        this.lines = null;
        if (this.messageQueue != null) {
            this.messageQueue.removeAllElements();
            this.messageQueue = null;
        }
        this.messageQueue = null;
        if (this.buffer != null) {
            this.buffer.removeAllElements();
            this.buffer = null;
        }
        this.buffer = null;
        if (this.history != null) {
            this.history.removeAllElements();
            this.history = null;
        }
        this.history = null;
        if (this.stallItems != null) {
            this.stallItems.removeAllElements();
            this.stallItems = null;
        }
        if (this.selectedIds != null) {
            this.selectedIds.removeAllElements();
            this.selectedIds = null;
        }
        if (this.stallGoods != null) {
            this.stallGoods.removeAllElements();
            this.stallGoods = null;
        }
    }

    /**
     * The strip starts at y 207 and grows one pixel taller per paint. With barHeight 1 it is y
     * 207, height 1; at 24 it is y 184, height 24. Growth stops once barHeight reaches fullHeight
     * (25).
     */
    private void drawBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(6505489);
        g.fillRect(0, fullHeight - barHeight + 178 + 5, 208, barHeight);
        if (fullHeight - barHeight > 0) {
            barHeight++;
        }
    }

    private void drawScrollingText(Graphics g) {
        int textLength = currentText.length();
        g.setClip(0, 0, 176, 208);
        // text has scrolled fully off screen: hide the bar again
        if (scrollX > 160 + textLength * 10) {
            showing = false;
            fullHeight = 25;
            barHeight = 1;
            scrollX = 0;
        }
        if (currentText != null) {
            ScreenRenderer.getInstance().drawText(g, currentText, 176 - scrollX, 187, 16775065, Graphics.TOP | Graphics.LEFT);
        }
        scrollX += 5;
    }

    public void initialize() {
        this.pointer = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        this.lines = new Vector();
        this.messageQueue = new Vector();
        this.buffer = new Vector();
        this.history = new Vector(3);
        this.stallItems = new Vector(5);
        this.selectedIds = new Vector(5);
        this.stallGoods = new Vector(5);
    }

    public void paint(Graphics g) {
        int pointerY = 195;
        // A message is taken only while none is showing, so queued messages wait in order and each
        // one plays to the end.
        if (!showing && messageQueue.size() != 0) {
            currentText = (String) messageQueue.elementAt(0);
            showing = true;
            messageQueue.removeElementAt(0);
        }
        if (showing) {
            // The two pointers move up 20 px while the strip is shown, from y 195 to y 175.
            pointerY = 175;
            drawBar(g);
            // Text starts only after the bar is fully grown, when barHeight has reached 25.
            if (barHeight > 24) {
                drawScrollingText(g);
            }
        }
        ScreenRenderer.getInstance().drawImageClipped(g, pointer, 10, pointerY, 0, 6, 10, 6, 0);
        ScreenRenderer.getInstance().drawImageClipped(g, pointer, 156, pointerY, 0, 6, 10, 6, 0);
    }

    public void addMessage(String text, int type) {
        // At most 10 messages can wait in the queue, and extra ones are dropped. Text of type 0 is
        // still wrapped into lines even when its message is dropped.
        if (messageQueue.size() < 10) {
            messageQueue.addElement(text);
        }
        if (type == 0) {
            ScreenRenderer.getInstance().addWrappedLines(lines, text, 210);
        }
    }
}
