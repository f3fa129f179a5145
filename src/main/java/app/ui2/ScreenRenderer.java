/*
 * Provides a shared drawing helper for MIDP Graphics that works within a 176 by 208 clip area. It
 * loads images from resources or byte arrays, including blobs with a 4-byte length prefix, and it
 * wraps and draws text. It also shows single cells of strip or grid images by clipping to the cell
 * and shifting the image so only that cell lands inside the clip. Several draw methods reset the
 * clip to the full area when they finish, while the panel, strip and text helpers leave it on the
 * last rectangle they set. One renderer is normally reached through getInstance; it keeps scroll
 * counters that the animated background and the scrolling text advance by one pixel per call, so
 * their speed depends on how often callers draw.
 */
package app.ui2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenRenderer {
    private int angleBase;
    public int anchor;
    /**
     * Horizontal shift of the tiled background in pixels; drawScrollingBackground adds one per
     * call and wraps it from the tile width back to minus the tile width.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Pixels the scrolling text has moved up; it is public, so a caller can set it to 0 to restart
     * the scroll.
     */
    public int textScroll;
    /**
     * Created lazily by getInstance and dropped by clearInstance.
     */
    private static ScreenRenderer instance;
    /**
     * Index k holds cos and sin of k times 30 degrees scaled by 4096, so both tables cover one
     * full turn in 12 entries and rotateImage indexes them with angle / 30.
     */
    private int[] cosTable;
    private int[] sinTable;

    public ScreenRenderer() {
        // Most draws in this class use this shared anchor.
        this.anchor = Graphics.TOP | Graphics.LEFT;
        this.scrollX = 0;
        this.scrollY = 0;
        this.textScroll = 0;
        this.angleBase = 3538944;
        this.cosTable = new int[]{4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048, 0, 2048, 3547};
        this.sinTable = new int[]{0, 2048, 3547, 4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048};
    }

    /**
     * Copies a classpath resource into a byte array in 1024-byte chunks. On any failure, including
     * a missing resource for which getResourceAsStream yields null, it prints the error and
     * returns null, so callers must check the result.
     */
    public byte[] readResource(String path) {
        byte[] bytes = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk, 0, chunk.length)) != -1) {
                out.write(chunk, 0, n);
            }
            bytes = out.toByteArray();
            in.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Load resource error - ").append(e).toString());
        }
        return bytes;
    }

    /**
     * Appends the wrapped lines of text to addTo as a rolling log: once addTo holds ten or more
     * entries, the first entry is removed before each append. Breaks come from measureLineBreak
     * with the default font and no word breaking.
     */
    public void addWrappedLines(Vector addTo, String text, int width) {
        String item = null;
        while (true) {
            int nextIndex = measureLineBreak(text, GameConfig.FONT_DEFAULT, width, false);
            if (nextIndex == 0) {
                if (addTo.size() < 10) {
                    addTo.addElement(text);
                } else {
                    addTo.removeElementAt(0);
                    addTo.addElement(text);
                }
                return;
            }
            // A newline break returns an index just past the newline, so the newline is cut from
            // the stored line but still skipped in the remaining text; for example 'ab' + newline
            // + 'cd' gives 3, stores 'ab' and continues with 'cd'.
            if (text.charAt(nextIndex - 1) == '\n') {
                item = text.substring(0, nextIndex - 1);
            } else {
                item = text.substring(0, nextIndex);
            }
            if (addTo.size() < 10) {
                addTo.addElement(item);
            } else {
                addTo.removeElementAt(0);
                addTo.addElement(item);
            }
            text = text.substring(nextIndex, text.length());
        }
    }

    /**
     * Splits text into lines that fit width pixels in the default font and returns them in a new
     * Vector; the last piece is what measureLineBreak reports as fitting whole, so an empty text
     * yields one empty string.
     */
    public Vector wrapLines(String text, int width) {
        String item = null;
        Vector result = new Vector();
        while (true) {
            int nextIndex = measureLineBreak(text, GameConfig.FONT_DEFAULT, width, false);
            // 0 means the rest fits on one line and ends the loop; each other pass removes at
            // least one character, so the loop always finishes.
            if (nextIndex == 0) {
                result.addElement(text);
                return result;
            }
            if (text.charAt(nextIndex - 1) == '\n') {
                item = text.substring(0, nextIndex - 1);
            } else {
                item = text.substring(0, nextIndex);
            }
            result.addElement(item);
            text = text.substring(nextIndex, text.length());
        }
    }

    /**
     * All comparisons are strict, so edges count as outside: with rx 10 and rw 20 only x from 11
     * to 29 is inside, and the same holds vertically.
     */
    public boolean isInside(int x, int y, int rx, int ry, int rw, int rh) {
        if (x > rx && x < rx + rw && y > ry && y < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * The next getInstance call then builds a new renderer, whose scroll counters start from zero
     * again.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Returns null when decoding fails or bytes is null, because the exception from bytes.length
     * is caught as well.
     */
    public Image loadImage(byte[] bytes) {
        Image img = null;
        try {
            img = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Loads an image by resource path; the second argument is not read, and any failure prints the
     * stack trace and gives null.
     */
    public Image loadImageFile(String path, int unused) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    // The resource starts with a 4-byte big-endian length followed by the image data.
    public Image loadPackedImage(String path) {
        byte[] buf = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            // Example: the four bytes 00 00 01 2C give a length of 300, so exactly 300 image bytes
            // are read next.
            int len = ((in.read() & 255) << 24) | ((in.read() & 255) << 16) | ((in.read() & 255) << 8) | (in.read() & 255);
            buf = new byte[len];
            // readFully waits until the whole buffer is filled and throws if the stream ends
            // first, which makes the method return null.
            new DataInputStream(in).readFully(buf);
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        // Decoding runs outside the try block, so an exception from createImage reaches the caller
        // instead of turning into null.
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * Fills a 128 by 50 box at (30, 69) and then outlines a box one pixel higher at (30, 68), each
     * in its own color.
     */
    public void drawBackgroundBox(Graphics graphics) {
        graphics.setColor(6693637);
        graphics.fillRect(30, 69, 128, 50);
        graphics.setColor(15311384);
        graphics.drawRect(30, 68, 127, 49);
    }

    /**
     * Draws whole tiles only, starting at the origin: the counts are areaW and areaH divided by
     * the tile size, so a 40-pixel tile with areaW 176 gives four columns covering 160 pixels and
     * leaves the last 16 empty.
     */
    public void tileImage(Graphics graphics, Image image, int areaW, int areaH) {
        graphics.setClip(0, 0, 176, 208);
        int row = 0;
        while (row < areaH / image.getHeight()) {
            int col = 0;
            while (col < areaW / image.getWidth()) {
                graphics.drawImage(image, col * image.getWidth(), row * image.getHeight(), this.anchor);
                col++;
            }
            row++;
        }
    }

    /**
     * Covers the area with a grid that starts one tile up and left of the origin and has three
     * more tiles than fit whole; with 40-pixel tiles that is 7 columns from x -40 to 200.
     */
    public void tileFill(Graphics graphics, Image image) {
        graphics.setClip(0, 0, 176, 208);
        int tileW = image.getWidth();
        int tileH = image.getHeight();
        int cols = (176 / tileW) + 3;
        int rows = (208 / tileH) + 3;
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                graphics.drawImage(image, (0 - tileW) + (col * tileW), (0 - tileH) + (row * tileH), Graphics.TOP | Graphics.LEFT);
                col++;
            }
            row++;
        }
    }

    /**
     * Draws rows of a three-cell strip image: each row gets the first cell at the left end, the
     * third cell at the right end and the middle cell repeated between them. A cell is picked by
     * clipping to cellW by cellH and shifting the image left by the cell index times cellW, and
     * rows are rowStep pixels apart.
     */
    public void tileRows(Graphics graphics, Image image, int rows, int left, int top, int width, int cellW, int cellH, int rowStep) {
        int row = 0;
        while (row < rows) {
            graphics.setClip(left, top + (row * rowStep), cellW, cellH);
            graphics.drawImage(image, left, top + (row * rowStep), this.anchor);
            graphics.setClip((left + width) - cellW, top + (row * rowStep), cellW, cellH);
            graphics.drawImage(image, ((left + width) - cellW) - (2 * cellW), top + (row * rowStep), this.anchor);
            // Example: width 60 and cellW 10 leave 4 middle cells between the two ends. The clip
            // is left on the last cell drawn.
            int midCols = (width / cellW) - 2;
            int col = 0;
            while (col < midCols) {
                graphics.setClip(left + cellW + (col * cellW), top + (row * rowStep), cellW, cellH);
                graphics.drawImage(image, ((left + cellW) + (col * cellW)) - cellW, top + (row * rowStep), this.anchor);
                col++;
            }
            row++;
        }
    }

    /**
     * Shows up to three digits from a vertical strip of 13-pixel glyphs at fixed spots; digit d is
     * shown by drawing the strip 13*d pixels above the clip, so digit 4 shows strip rows 52 to 64.
     * The clips sit at y 159 and at x 29, 74 and 119 for the left, middle and right digit. slots 1
     * draws the right digit, 2 adds the left one and 3 draws all three; other values draw none.
     */
    public void drawDigitCounters(Graphics graphics, Image image, int unusedA, int unusedB, int unusedC, int rightDigit, int leftDigit, int middleDigit, int slots, int unusedD) {
        int digitH = 13;
        int digitY = 30;
        int digitX = 24;
        int digitW = 5;
        int midY = 129;
        int rightX = 45;
        int imageW = image.getWidth();
        switch (slots) {
            case 1:
                graphics.setClip(digitX + digitW + (2 * rightX), digitY + midY, imageW, digitH);
                graphics.drawImage(image, digitX + digitW + (2 * rightX), (digitY + midY) - (rightDigit * digitH), this.anchor);
                break;
            case 2:
                graphics.setClip(digitX + digitW, digitY + midY, imageW, digitH);
                graphics.drawImage(image, digitX + digitW, (digitY + midY) - (leftDigit * digitH), this.anchor);
                graphics.setClip(digitX + digitW + (2 * rightX), digitY + midY, imageW, digitH);
                graphics.drawImage(image, digitX + digitW + (2 * rightX), (digitY + midY) - (rightDigit * digitH), this.anchor);
                break;
            case 3:
                graphics.setClip(digitX + digitW, digitY + midY, imageW, digitH);
                graphics.drawImage(image, digitX + digitW, (digitY + midY) - (leftDigit * digitH), this.anchor);
                graphics.setClip(digitX + digitW + rightX, digitY + midY, imageW, digitH);
                graphics.drawImage(image, digitX + digitW + rightX, (digitY + midY) - (middleDigit * digitH), this.anchor);
                graphics.setClip(digitX + digitW + (2 * rightX), digitY + midY, imageW, digitH);
                graphics.drawImage(image, digitX + digitW + (2 * rightX), (digitY + midY) - (rightDigit * digitH), this.anchor);
                break;
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Breaks text by character count rather than pixels: width is a number of characters, and the
     * text is cut into at most three pieces drawn 16 pixels apart. Example: width 10 with 25
     * characters gives pieces 0 to 9, 10 to 19 and 20 to 24; any text past 2*width goes entirely
     * into the third piece.
     */
    public void drawWrappedText(Graphics graphics, String text, int width, int x, int y, int color, int anchorMode) {
        int lineH = 16;
        String part1 = null;
        String part2 = null;
        String part3 = null;
        if (text.length() <= width) {
            part1 = text;
        } else if (text.length() > width && text.length() <= width * 2) {
            part1 = text.substring(0, width);
            part2 = text.substring(width, text.length());
        } else {
            part1 = text.substring(0, width);
            part2 = text.substring(width, width * 2);
            part3 = text.substring(width * 2, text.length());
        }
        if (part1 != null) {
            getInstance().drawText(graphics, part1, x, y, color, anchorMode);
        }
        if (part2 != null) {
            getInstance().drawText(graphics, part2, x, y + lineH, color, anchorMode);
        }
        if (part3 != null) {
            drawText(graphics, part3, x, y + (lineH * 2), color, anchorMode);
        }
    }

    /**
     * Shows the part of the image starting at offsetX, offsetY in a width by height box at left,
     * top. Mode 0 does this in one call, modes 1 and 2 mirror it by drawing one-pixel strips, and
     * other modes draw nothing; the clip is reset at the end in every case.
     */
    public void drawScrolledImage(Graphics graphics, Image image, int left, int top, int offsetX, int offsetY, int width, int height, int drawAnchor, int mode) {
        int pos = 0;
        if (mode == 0) {
            graphics.setClip(left, top, width, height);
            graphics.drawImage(image, left - offsetX, top - offsetY, drawAnchor);
        } else if (mode == 1) {
            // mirrored horizontally, one pixel column at a time
            while (pos < width) {
                graphics.setClip(left + pos, top, 1, height);
                // Box column pos shows image column offsetX + width - 1 - pos, so with width 4 and
                // offsetX 0 the box shows columns 3, 2, 1, 0 from left to right.
                graphics.drawImage(image, (left + pos) - offsetX - width + pos + 1, top - offsetY, drawAnchor);
                pos++;
            }
        } else if (mode == 2) {
            // mirrored vertically, one pixel row at a time
            while (pos < height) {
                graphics.setClip(left, top + pos, width, 1);
                // The same reversal by rows: box row pos shows image row offsetY + height - 1 -
                // pos.
                graphics.drawImage(image, left - offsetX, (top + pos) - offsetY - height + pos + 1, drawAnchor);
                pos++;
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Places the icon 5 pixels right and 126 pixels down from the top-left corner of the centered
     * panel, only when show is true; the clip then stays on the icon.
     */
    private void drawPanelBorder(Graphics graphics, Image image, int width, int height, int offset, boolean show) {
        int shiftY = 126;
        int shiftX = 5;
        int itemW = image.getWidth();
        int itemH = image.getHeight();
        int x = (176 - width) / 2;
        // offset is taken off the height before centering; for example width 140, height 100 and
        // offset 8 put the panel corner at (18, 50).
        int y = ((208 - offset) - height) / 2;
        if (show) {
            graphics.setClip(x + shiftX, y + shiftY, itemW, itemH);
            graphics.drawImage(image, x + shiftX, y + shiftY, this.anchor);
        }
    }

    /**
     * Shows cell frame of a strip image through a clipW by clipH window at x, y; horizontal 0
     * steps down the strip and any other value steps across it. Example: clipH 20 and frame 2 draw
     * the image 40 pixels higher, showing its rows 40 to 59.
     */
    public void drawSlice(Graphics graphics, Image image, int x, int y, int clipW, int clipH, int frame, int drawAnchor, int horizontal) {
        if (horizontal == 0) {
            graphics.setClip(x, y, clipW, clipH);
            graphics.drawImage(image, x, y - (frame * clipH), drawAnchor);
        } else {
            graphics.setClip(x, y, clipW, clipH);
            graphics.drawImage(image, x - (frame * clipW), y, drawAnchor);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    // The image holds a 3x3 grid of border cells; draws the corners and edges of a centered panel.
    private void drawNinePatch(Graphics graphics, Image image, int width, int height, int offset) {
        // Each cell is a third of the image in each direction; corners come from the outer cells
        // by shifting the image 2*w or 2*h, and edges repeat the middle cell of the outer row or
        // column.
        int w = image.getWidth() / 3;
        int h = image.getHeight() / 3;
        int leftX = (176 - width) / 2;
        int topY = ((208 - offset) - height) / 2;
        graphics.setClip(leftX, topY, w, h);
        graphics.drawImage(image, leftX, topY, this.anchor);
        // Drawing the image 2*w to the left of the clip brings its right column of cells into
        // view, which gives the top-right corner.
        graphics.setClip((leftX + width) - w, topY, w, h);
        graphics.drawImage(image, ((leftX + width) - w) - (2 * w), topY, this.anchor);
        graphics.setClip(leftX, (topY + height) - h, w, h);
        graphics.drawImage(image, leftX, ((topY + height) - h) - (2 * h), this.anchor);
        graphics.setClip((leftX + width) - w, (topY + height) - h, w, h);
        graphics.drawImage(image, ((leftX + width) - w) - (2 * w), ((topY + height) - h) - (2 * h), this.anchor);
        // The edge counts drop any remainder: with 10-pixel cells and width 145, (145 - 20) / 10
        // gives 12 pieces, leaving a 5-pixel gap before the right corner. The clip is left on the
        // last cell drawn.
        int spanX = (width - (2 * w)) / w;
        int spanY = (height - (2 * h)) / h;
        int col = 0;
        while (col < spanX) {
            graphics.setClip(leftX + w + (col * w), topY, w, h);
            graphics.drawImage(image, ((leftX + w) + (col * w)) - w, topY, this.anchor);
            graphics.setClip(leftX + w + (col * w), (topY + height) - h, w, h);
            graphics.drawImage(image, ((leftX + w) + (col * w)) - w, ((topY + height) - h) - (2 * h), this.anchor);
            col++;
        }
        int row = 0;
        while (row < spanY) {
            graphics.setClip(leftX, topY + h + (row * h), w, h);
            graphics.drawImage(image, leftX, ((topY + h) + (row * h)) - h, this.anchor);
            graphics.setClip((leftX + width) - w, topY + h + (row * h), w, h);
            graphics.drawImage(image, ((leftX + width) - w) - (2 * w), ((topY + h) + (row * h)) - h, this.anchor);
            row++;
        }
    }

    /**
     * Draws a diamond through the midpoints of the size by size square at x, y, then an X between
     * the points a quarter of size in from its corners.
     */
    public void drawCloseIcon(Graphics graphics, int x, int y, int size, int color) {
        graphics.setClip(x, y, x + size, y + size);
        graphics.setColor(color);
        graphics.drawLine(x, y + (size / 2), x + (size / 2), y);
        graphics.drawLine(x + (size / 2), y + size, x + size, y + (size / 2));
        graphics.drawLine(x, y + (size / 2), x + (size / 2), y + size);
        graphics.drawLine(x + (size / 2), y, x + size, y + (size / 2));
        graphics.drawLine(x + (size / 4), y + (size / 4), (x + size) - (size / 4), (y + size) - (size / 4));
        graphics.drawLine(x + (size / 4), (y + size) - (size / 4), (x + size) - (size / 4), y + (size / 4));
    }

    /**
     * offsetX and offsetY choose the image point that lands on the box's top-left corner; only the
     * boxW by boxH box is painted, and the clip is reset afterwards.
     */
    public void drawImageClipped(Graphics graphics, Image image, int left, int top, int offsetX, int offsetY, int boxW, int boxH, int drawAnchor) {
        graphics.setClip(left, top, boxW, boxH);
        graphics.drawImage(image, left - offsetX, top - offsetY, drawAnchor);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Works like drawImageClipped with zero offsets, showing the top-left width by height part of
     * the image.
     */
    public void drawImageAt(Graphics graphics, Image image, int left, int top, int width, int height, int drawAnchor) {
        graphics.setClip(left, top, width, height);
        graphics.drawImage(image, left, top, drawAnchor);
        graphics.setClip(0, 0, 176, 208);
    }

    public void drawImageFull(Graphics graphics, Image image, int left, int top, int drawAnchor) {
        graphics.setClip(left, top, image.getWidth(), image.getHeight());
        graphics.drawImage(image, left, top, drawAnchor);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws each item 5 pixels in from left and top, moving down by the alternate font's height
     * plus one per item. Mode 0 goes through drawText with the default font and a clip starting at
     * the item's row; any other mode uses the graphics' current font and clip.
     */
    public void drawStringList(Graphics graphics, Vector items, int left, int top, int color, int mode) {
        int i = 0;
        while (i < items.size()) {
            if (mode == 0) {
                graphics.setClip(left, top, 176, 208);
                drawText(graphics, items.elementAt(i).toString(), left + 5, top + 5, color, this.anchor);
            } else {
                graphics.setColor(color);
                graphics.drawString(items.elementAt(i).toString(), left + 5, top + 5, this.anchor);
            }
            i++;
            top += GameConfig.FONT_ALT.getHeight() + 1;
        }
    }

    // Draws up to five digits from a strip of digit images; leading zeros are skipped.
    public void drawNumber(Graphics graphics, Image image, int value, int left, int top, int digitW, int digitH, int digitOffset, int drawAnchor) {
        // A digit is shown if it or any higher digit is nonzero, so inner zeros stay and the
        // number is right-aligned in five slots. Example: 305 draws 3, 0 and 5 in slots 2, 3 and
        // 4, and 0 draws a single 0 in slot 4. Only the lowest five digits are shown.
        if ((value % 100000) / 10000 != 0) {
            // The source x is digit times digitW plus digitOffset cells, so digitOffset skips that
            // many cells at the start of the strip.
            drawScrolledImage(graphics, image, left, top, (value % 100000) / 10000 * digitW + digitW * digitOffset, 0, digitW, digitH, drawAnchor, 0);
        }
        if ((value % 100000) / 10000 != 0 || (value % 10000) / 1000 != 0) {
            drawScrolledImage(graphics, image, left + digitW, top, (value % 10000) / 1000 * digitW + digitW * digitOffset, 0, digitW, digitH, drawAnchor, 0);
        }
        if ((value % 100000) / 10000 != 0 || (value % 10000) / 1000 != 0 || (value % 1000) / 100 != 0) {
            drawScrolledImage(graphics, image, left + (2 * digitW), top, (value % 1000) / 100 * digitW + digitW * digitOffset, 0, digitW, digitH, drawAnchor, 0);
        }
        if ((value % 100000) / 10000 != 0 || (value % 10000) / 1000 != 0 || (value % 1000) / 100 != 0 || (value % 100) / 10 != 0) {
            drawScrolledImage(graphics, image, left + (3 * digitW), top, (value % 100) / 10 * digitW + digitW * digitOffset, 0, digitW, digitH, drawAnchor, 0);
        }
        drawScrolledImage(graphics, image, left + (4 * digitW), top, (value % 10) * digitW + digitW * digitOffset, 0, digitW, digitH, drawAnchor, 0);
    }

    /**
     * The order matters: the interior fill comes first, the nine-patch border is drawn over the
     * outer cells, and the icon goes on top. The clip is not reset afterwards.
     */
    public void drawPanelFrame(Graphics graphics, Image image, Image icon, int width, int height, int offset, boolean show) {
        drawGridTiles(graphics, image, width, height, offset);
        drawNinePatch(graphics, image, width, height, offset);
        drawPanelBorder(graphics, icon, width, height, offset, show);
    }

    /**
     * Lays out every cell of a strip image with gap pixels between cells: horizontal 0 counts
     * cells down the image and stacks them vertically, 1 counts across and places them in a row,
     * and other values draw nothing. Example: cellH 20 and gap 4 put cell 2 at top + 48, showing
     * image rows 40 to 59.
     */
    public void drawTiled(Graphics graphics, Image image, int left, int top, int cellW, int cellH, int gap, int horizontal) {
        int count = 0;
        switch (horizontal) {
            case 0:
                count = image.getHeight() / cellH;
                break;
            case 1:
                count = image.getWidth() / cellW;
                break;
        }
        for (int idx = 0; idx < count; idx++) {
            switch (horizontal) {
                case 0: {
                    int cellY = top + (idx * cellH) + (idx * gap);
                    graphics.setClip(left, cellY, cellW, cellH);
                    graphics.drawImage(image, left, cellY - (idx * cellH), this.anchor);
                    break;
                }
                case 1: {
                    int cellX = left + (idx * cellW) + (idx * gap);
                    graphics.setClip(cellX, top, cellW, cellH);
                    graphics.drawImage(image, cellX - (idx * cellW), top, this.anchor);
                    break;
                }
            }
        }
    }

    /**
     * Draws lines spacing pixels apart, down the screen when horizontal is 0 and across when it is
     * 1; other values draw nothing. Each line sets a clip starting at its own position, and the
     * last one stays set.
     */
    public void drawStringLines(Graphics graphics, String[] lines, int left, int top, int spacing, int color, int horizontal) {
        for (int idx = 0; idx < lines.length; idx++) {
            switch (horizontal) {
                case 0:
                    graphics.setClip(left, top + (idx * spacing), 176, 208);
                    drawText(graphics, lines[idx], left, top + (idx * spacing), color, this.anchor);
                    break;
                case 1:
                    graphics.setClip(left + (idx * spacing), top, 176, 208);
                    drawText(graphics, lines[idx], left + (idx * spacing), top, color, this.anchor);
                    break;
            }
        }
    }

    // side 1 draws the upper half of the image at y, otherwise the lower half at y + gap.
    private void drawHalfImage(Graphics graphics, Image image, int y, int gap, int side) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The half image is always placed at x 88, whatever its width.
        int x = 0 + 88;
        if (side == 1) {
            getInstance().drawImageAt(graphics, image, x, y, width, height / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            // Shifting the image up by half its height shows its lower half in a box of that
            // height at y + gap.
            getInstance().drawImageClipped(graphics, image, x, y + gap, 0, height / 2, width, height / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the tiled background shifted by the scroll counters, then adds one to each, so the
     * next call moves it one pixel right and one pixel up. Each counter wraps from the tile size
     * to minus the tile size. The grid starts a tile before the origin and has three extra tiles,
     * so with 40-pixel tiles and scrollX anywhere from -40 to 39 the columns still reach past x
     * 176. The overlay is drawn last, at x 176 minus its width and y 0.
     */
    public void drawScrollingBackground(Graphics graphics, Image tileImage, Image overlayImage) {
        graphics.setClip(0, 0, 176, 208);
        int tileW = tileImage.getWidth();
        int tileH = tileImage.getHeight();
        int cols = (176 / tileW) + 3;
        int rows = (208 / tileH) + 3;
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                graphics.drawImage(tileImage, ((0 - tileW) + (col * tileW)) + this.scrollX, ((0 - tileH) + (row * tileH)) - this.scrollY, this.anchor);
                col++;
            }
            row++;
        }
        this.scrollX++;
        this.scrollY++;
        if (this.scrollX == tileW) {
            this.scrollX = -tileW;
        }
        if (this.scrollY == tileH) {
            this.scrollY = -tileH;
        }
        graphics.drawImage(overlayImage, 176 - overlayImage.getWidth(), 0, this.anchor);
    }

    /**
     * Draws the lines starting scrollRange pixels below y and moved up by textScroll, each lineH +
     * 2 apart, then adds one to textScroll until it reaches scrollRange and restarts it at 0.
     * Example: with scrollRange 100 the first line starts at y + 100 and reaches y after 100
     * calls. The clip hides anything that moves above y.
     */
    public void drawScrollingText(Graphics graphics, Vector lines, int x, int y, int scrollRange, int color) {
        graphics.setClip(x, y, 176, 208);
        int lineH = GameConfig.FONT_ALT.getHeight();
        for (int idx = 0; idx < lines.size(); idx++) {
            drawText(graphics, lines.elementAt(idx).toString(), x, (y + scrollRange) - this.textScroll + (idx * (lineH + 2)), color, this.anchor);
        }
        if (this.textScroll >= scrollRange) {
            this.textScroll = 0;
        } else {
            this.textScroll++;
        }
    }

    /**
     * Draws every item in one fixed color, then redraws items[selected] over it in highlightColor,
     * so selected must be a valid index. horizontal 0 stacks the items spacing apart downward, 1
     * lays them out to the right, and other values draw nothing; a null array draws nothing.
     */
    public void drawMenuItems(Graphics graphics, String[] items, int x, int y, int spacing, int selected, int highlightColor, int horizontal) {
        if (items == null) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        int idx = 0;
        switch (horizontal) {
            case 0:
                for (idx = 0; idx < items.length; idx++) {
                    drawLabel(graphics, items[idx], x, y + (idx * spacing), 14145495, 0, this.anchor);
                }
                drawLabel(graphics, items[selected], x, y + (selected * spacing), highlightColor, 0, this.anchor);
                break;
            case 1:
                for (idx = 0; idx < items.length; idx++) {
                    drawLabel(graphics, items[idx], x + (idx * spacing), y, 14145495, 0, this.anchor);
                }
                drawLabel(graphics, items[selected], x + (selected * spacing), y, highlightColor, 0, this.anchor);
                break;
        }
    }

    /**
     * Draws the image at (24, 30) with anchor 0, which MIDP treats as top-left. It adds two icons
     * of iconSize at (47, 50) and (117, 50) and the text at (67, 43) in the alternate font with
     * the given anchor.
     */
    public void drawDialog(Graphics graphics, Image image, String text, int iconSize, int color, int textAnchor) {
        int offX = 24;
        int offY = 30;
        int spacing = 70;
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(image, offX + 0, offY + 0, 0);
        drawCloseIcon(graphics, offX + 23, offY + 20, iconSize, color);
        drawCloseIcon(graphics, offX + 23 + spacing, offY + 20, iconSize, color);
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(GameConfig.FONT_ALT);
        graphics.setColor(color);
        graphics.drawString(text, offX + 43, offY + 13, textAnchor);
    }

    // Fills the inside of a centered panel with the middle cell of a 3x3 grid image.
    private void drawGridTiles(Graphics graphics, Image image, int width, int depth, int offset) {
        // Each clip holds one interior cell, and the image is drawn one cell left and up of it so
        // its center cell fills the clip. cols and rows leave one cell on each side for the
        // border, and the clip stays on the last cell.
        int w = image.getWidth() / 3;
        int h = image.getHeight() / 3;
        int cols = (width / w) - 2;
        int rows = (depth / h) - 2;
        int leftX = (176 - width) / 2;
        int topY = ((208 - offset) - depth) / 2;
        int col = 0;
        while (col < cols) {
            int row = 0;
            while (row < rows) {
                graphics.setClip(leftX + w + (col * w), topY + h + (row * h), w, h);
                graphics.drawImage(image, ((leftX + w) - w) + (col * w), ((topY + h) - h) + (row * h), this.anchor);
                row++;
            }
            col++;
        }
    }

    /**
     * Draws only when there are more entries than fit, at y = offset + 24. A position of 0 shows
     * just the lower half, the last entry shows just the upper half, and anything between shows
     * both; relative subtracts maxVisible from current for the first test only. Example: count 8,
     * maxVisible 5, not relative: current 0 gives the lower half, 7 the upper half and 3 both.
     */
    public void drawArrowsIfScrollable(Graphics graphics, int count, int maxVisible, int current, Image image, int offset, int gap, boolean relative) {
        int arrowY = 24;
        int y = offset + arrowY;
        if (count > maxVisible) {
            int position = relative ? current - maxVisible : current;
            if (position == 0) {
                drawHalfImage(graphics, image, y, gap, 2);
            } else if (current == count - 1) {
                drawHalfImage(graphics, image, y, gap, 1);
            } else {
                drawHalfImage(graphics, image, y, gap, 1);
                drawHalfImage(graphics, image, y, gap, 2);
            }
        }
    }

    /**
     * Creates the shared renderer on first use; the constructor is public too, so the scroll
     * counters belong to each instance rather than to the class.
     */
    public static ScreenRenderer getInstance() {
        if (instance == null) {
            instance = new ScreenRenderer();
        }
        return instance;
    }

    // Returns the length of the first line that fits into maxWidth, or 0 if the whole text fits.
    private int measureLineBreak(String text, Font font, int maxWidth, boolean breakOnWord) {
        // prevGap ends as the index of the last character that still fits, so returning prevGap +
        // 1 cuts the line just before the overflowing character. The first character always joins
        // a line, so even a character wider than maxWidth gives 1 and callers keep making
        // progress.
        int prevGap = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            // A newline ends the line: at index 0 the result is 1, so the caller stores an empty
            // line; otherwise prevGap + 2 points just past the newline, for example 3 for 'ab'
            // followed by a newline.
            if (text.charAt(i) == '\n') {
                if (i == 0) {
                    return prevGap + 1;
                }
                return prevGap + 2;
            }
            lineWidth += font.charWidth(text.charAt(i));
            if (lineWidth > maxWidth) {
                // With word breaking, the scan goes back from the last fitting character to the
                // nearest one below '0' or with code 128 or above, such as a space, and breaks
                // just after it; if none is found the plain break stays.
                if (breakOnWord) {
                    for (int k = prevGap; k >= 0; k--) {
                        if (text.charAt(k) < '0' || text.charAt(k) >= '\u0080') {
                            prevGap = k;
                            break;
                        }
                    }
                }
                return prevGap + 1;
            }
            prevGap = i;
        }
        // 0 tells callers that all the remaining text fits, which is also the result for an empty
        // text.
        return 0;
    }

    /**
     * Reads the same length-prefixed entry as loadPackedImage, but the length is taken after
     * skipping byteOffset bytes of the resource.
     */
    public Image loadPackedImageAt(String path, long byteOffset) {
        byte[] buf = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            in.skip(byteOffset);
            int len = ((in.read() & 255) << 24) | ((in.read() & 255) << 16) | ((in.read() & 255) << 8) | (in.read() & 255);
            buf = new byte[len];
            new DataInputStream(in).readFully(buf);
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * Reads the same length-prefixed entry from a byte array already in memory, starting at
     * byteOffset. A failure while reading gives null, but a decoding failure from createImage is
     * thrown to the caller.
     */
    public Image loadPackedImageFromBytes(byte[] source, long byteOffset) {
        byte[] buf = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(source);
            DataInputStream in = new DataInputStream(bais);
            in.skip(byteOffset);
            int len = ((in.read() & 255) << 24) | ((in.read() & 255) << 16) | ((in.read() & 255) << 8) | (in.read() & 255);
            buf = new byte[len];
            in.read(buf, 0, buf.length);
            in.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
        return Image.createImage(buf, 0, buf.length);
    }

    /**
     * Draws text in the default font and color rgb; the sixth argument is not read, and the font
     * and color stay set on the graphics afterwards. Null text draws nothing.
     */
    public void drawLabel(Graphics graphics, String text, int x, int y, int rgb, int unused, int anchor) {
        if (text == null) {
            return;
        }
        graphics.setFont(GameConfig.FONT_DEFAULT);
        graphics.setColor(rgb);
        graphics.drawString(text, x, y, anchor);
    }

    public void drawText(Graphics graphics, String text, int x, int y, int rgb, int anchor) {
        if (text == null) {
            return;
        }
        graphics.setFont(GameConfig.FONT_DEFAULT);
        graphics.setColor(rgb);
        graphics.drawString(text, x, y, anchor);
    }

    // Rotates in 30-degree steps using 12-bit fixed-point sine and cosine tables.
    public Image rotateImage(Image src, int angle) {
        int width = src.getWidth();
        int height = src.getHeight();
        // Maps each source pixel forward to its rotated spot. outBuffer starts as all zeros, so
        // spots that no source pixel reaches stay fully transparent, and pixels rotated past the
        // edges are dropped.
        int[] buffer = new int[width * height];
        int[] outBuffer = new int[width * height];
        src.getRGB(buffer, 0, width, 0, 0, width, height);
        // The center is rounded up, so a 5-pixel-wide image turns about column 3.
        int cx = (width + 1) / 2;
        int cy = (height + 1) / 2;
        // Example: angle 90 gives index 3, with cos 0 and sin 4096, so a pixel 5 right of center
        // lands 5 below it. The angle is rounded down to a multiple of 30 and must give an index
        // from 0 to 11.
        int angleIndex = angle / 30;
        int y = 0;
        while (y < height) {
            int x = 0;
            while (x < width) {
                int rotX = (((x - cx) * this.cosTable[angleIndex]) >> 12) - (((y - cy) * this.sinTable[angleIndex]) >> 12);
                int rotY = ((x - cx) * this.sinTable[angleIndex] >> 12) + (((y - cy) * this.cosTable[angleIndex]) >> 12);
                int dstX = rotX + cx;
                int dstY = rotY + cy;
                if (dstX >= 0 && dstX < width && dstY >= 0 && dstY < height) {
                    outBuffer[(dstY * width) + dstX] = buffer[(y * width) + x];
                }
                x++;
            }
            y++;
        }
        return Image.createRGBImage(outBuffer, width, height, true);
    }
}
