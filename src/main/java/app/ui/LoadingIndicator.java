/*
 * Draws an optional message and, below it, a row of squares that grows by one on each paint and
 * then starts again from none.
 */
package app.ui;

import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;

public class LoadingIndicator {
    private String message;
    private int dotCount;
    private int color;

    public LoadingIndicator() {
        this.message = null;
        this.dotCount = 0;
        this.color = 16711680;
    }

    public void clearMessage() {
        this.message = null;
    }

    public void showProcessing() {
        this.message = "\u5904\u7406\u4e2d";
    }

    public void paint(Graphics g) {
        if (this.message != null) {
            ScreenRenderer.getInstance().drawText(g, this.message, 10, 90, this.color, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < this.dotCount; i++) {
            ScreenRenderer.getInstance().drawText(g, "\u25a0", 10 + 15 * i, 110, this.color, Graphics.TOP | Graphics.LEFT);
        }
        // The count goes up after drawing, so each paint shows the old count. After seven squares,
        // dotCount reaches 8 and is reset, so the row cycles through 0 to 7 squares.
        this.dotCount++;
        if (this.dotCount > 7) {
            this.dotCount = 0;
        }
    }

    public void handleEvent(int event) {
        this.onEvent(event);
    }

    public void showMessage(String msg) {
        this.message = msg;
    }

    /**
     * This method is empty, so handleEvent has no effect unless a subclass overrides it.
     */
    public void onEvent(int event) { }
}
