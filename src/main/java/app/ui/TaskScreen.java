/*
 * Shows a task dialog selected by setMode. In mode 40, wrapped text shows for a set number of
 * paints. Mode 41 accepts the task, mode 42 hands it in and mode 43 can only close. setMessage or
 * setItemList fill itemLabels, which drawItems shows four lines at a time, scrolled with keys 1
 * and 6. Accepting or handing in sets requesting, so paint shows a waiting animation until
 * response 31 reaches handleTaskResponse. That method moves the task to the role's accepted list
 * and closes the screen by setting game.subScreen to -1. setMode must run before paint, because it
 * loads the images and creates pendingUpdates.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.level.LevelData;
import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.stats.StatsBase;
import app.tokens.TokenCodes;
import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

public class TaskScreen implements ResponseHandler
{
    /**
     * On completion, this object is added to the role's acceptedTasks and removed from MapScene's
     * tasks.
     */
    private LevelData task;

    private int textColor;
    private int hintColor;
    private int originX;
    private int originY;
    private int itemOffsetX;
    private int itemOffsetY;

    private Image backgroundImage;
    private Image okCancelImage;
    private Image pointerImage;
    private MainCanvas game;
    /**
     * Stays -1 until setMode. With -1, paint draws nothing and onKey ignores every key.
     */
    private int mode;
    /**
     * Counts paints in mode 40. Once it reaches frameLimit, drawFrame closes the screen.
     */
    private int frameCounter;
    private int frameLimit;
    /**
     * Cycles 0–9 in drawWaiting to blink the dots.
     */
    private int dotTick;
    private String message;
    /**
     * Holds long[2] entries {item id, amount} that consumeItem adds and sendSkillTimes receives.
     */
    private Vector pendingUpdates;
    private Vector itemLabels;
    private int itemCount;
    /**
     * Index of the first visible line. onKey keeps it within 0..itemCount - visibleCount.
     */
    private int scrollIndex;
    private int visibleCount;
    public boolean requesting;

    public TaskScreen(MainCanvas parent, LevelData currentTask)
    {
        frameLimit = 0;
        originX = 0;
        originY = 0;
        frameCounter = 0;
        this.dotTick = 0;
        this.textColor = 16775065;
        game = null;
        task = null;
        backgroundImage = null;
        this.mode = -1;
        itemOffsetX = 18;
        itemOffsetY = 20;
        okCancelImage = null;
        requesting = false;
        message = null;
        this.hintColor = 14145495;
        itemLabels = null;
        pointerImage = null;
        scrollIndex = 0;
        visibleCount = 4;
        itemCount = 0;
        pendingUpdates = null;
        game = parent;
        task = currentTask;
    }

    /**
     * itemLabels becomes null here, so drawItems fails until setMessage or setItemList runs again.
     */
    public void clearCache()
    {
        okCancelImage = null;
        backgroundImage = null;
        pointerImage = null;
        itemLabels = null;
        pendingUpdates = null;
    }

    public void release()
    {
        game = null;
        System.gc();
    }

    private void drawItems(Graphics canvas)
    {
        canvas.drawImage(backgroundImage, 24, 30, 0);
        int x = originX + itemOffsetX;
        int y = originY + itemOffsetY;
        itemCount = itemLabels.size();
        for(int i = 0 + scrollIndex; i < (itemCount > visibleCount ? visibleCount : itemCount) + scrollIndex; i++)
        {
            y += GameConfig.FONT_DEFAULT.getHeight() + 1;
            canvas.setClip(0, 0, 176, 208);
            ScreenRenderer.getInstance().drawText(canvas, itemLabels.elementAt(i).toString(), x + 5, y - 20, textColor, Graphics.TOP | Graphics.LEFT);
        }

        if(message != null && !message.equals(""))
            drawTitle(canvas, message, 8, textColor, Graphics.TOP | Graphics.LEFT);
        // The arrows are based on the line count, the visible count and the index just past the
        // last visible line.
        ScreenRenderer.getInstance().drawArrowsIfScrollable(canvas, itemCount, visibleCount, scrollIndex + visibleCount, pointerImage, 30, 100, true);
    }

    private void drawWaiting(Graphics canvas)
    {
        int textX = originX + 4;
        int textY = originY + 26 + 24;
        int w = 8;
        int h = 6;
        ScreenRenderer.getInstance().drawBackgroundBox(canvas);
        ScreenRenderer.getInstance().drawText(canvas, "\u7F51\u7EDC\u8FDE\u63A5\u8BF7\u7A0D\u4FAF", textX + w, textY + h - 20, hintColor, Graphics.TOP | Graphics.LEFT);
        // dotTick runs 0–9 and the dots show only on even ticks, so they blink on 5 of every 10
        // paints.
        if(dotTick % 2 == 0)
        {
            canvas.setClip(0, 0, 176, 208);
            ScreenRenderer.getInstance().drawText(canvas, "......  ", textX + w + 10, textY + h + 10 - 20, hintColor, Graphics.TOP | Graphics.LEFT);
        }
        dotTick++;
        if(dotTick == 10)
        {
            dotTick = 0;
        }
    }

    /**
     * With frameLimit 3, paints 0, 1 and 2 draw the text. The next paint sets game.subScreen to -1
     * and clears the cache instead.
     */
    private void drawFrame(Graphics canvas)
    {
        if(frameCounter < frameLimit)
        {
            drawItems(canvas);
        } else
        {
            game.subScreen = -1;
            frameCounter = 0;
            clearCache();
        }
        frameCounter++;
    }

    /**
     * Two icons are drawn at x 35 and x 120, both at y 44. The title is drawn between them at (53,
     * 37).
     */
    private void drawTitle(Graphics canvas, String title, int iconSize, int color, int anchor)
    {
        ScreenRenderer.getInstance().drawCloseIcon(canvas, 5 + 30, 20 + 24, iconSize, color);
        ScreenRenderer.getInstance().drawCloseIcon(canvas, 5 + 85 + 30, 20 + 24, iconSize, color);
        canvas.setClip(0, 0, 176, 208);
        canvas.setColor(color);
        canvas.drawString(title, 23 + 30, 13 + 24, anchor);
    }

    /**
     * Tap row y 177–197. Mode 41 has both buttons, 42 only the left (-6) and 43 only the right
     * (-7). A hit is handled as onCommand.
     */
    public void onPointerPressed(int x, int y)
    {
        if(mode == 41)
        {
            if(x > 50 && x < 80 && y > 177 && y < 197)
            {
                game.leftPressed = true;
                onCommand(-6);
            }
            if(x > 160 && x < 190 && y > 177 && y < 197)
            {
                game.rightPressed = true;
                onCommand(-7);
            }
        } else
        if(mode == 42)
        {
            if(x > 50 && x < 80 && y > 177 && y < 197)
            {
                game.leftPressed = true;
                onCommand(-6);
            }
        } else
        if(mode == 43 && x > 160 && x < 190 && y > 177 && y < 197)
        {
            game.rightPressed = true;
            onCommand(-7);
        }
    }

    public void onPointerReleased(int x, int y)
    {
        if(mode == 41)
        {
            if(x > 50 && x < 80 && y > 177 && y < 197)
                game.leftPressed = false;
            if(x > 160 && x < 190 && y > 177 && y < 197)
                game.rightPressed = false;
        } else
        if(mode == 42)
        {
            if(x > 50 && x < 80 && y > 177 && y < 197)
                game.leftPressed = false;
        } else
        if(mode == 43 && x > 160 && x < 190 && y > 177 && y < 197)
            game.rightPressed = false;
    }

    /**
     * kind == 2 means reward items follow: a count, then per item an id, a data name and a
     * quantity. An id already in the bag adds to that item's quantity. An unknown id creates a new
     * item, and only new items' names are appended to the message, with no separator.
     */
    public void handleTaskResponse(PacketReader r)
        throws Exception
    {
        int kind = r.readIntString();
        String msg = "";
        if(kind == 2)
        {
            int n = r.readIntString();
            System.out.println((new StringBuffer()).append("Get task item num::").append(n).toString());
            for(int i = 0; i < n; i++)
            {
                long itemId = r.readLongString();
                String dataName = r.readString();
                // randomLevel and itemLevel stay 0, so new items always get both at 0.
                int randomLevel = 0;
                int itemLevel = 0;
                int quantity = r.readIntString();
                int found = 0;
                int j;
                // An existing item matches when its timestamp equals the received id. Only the
                // first match gains the quantity.
                for(j = 0; j < MapScene.getInstance().role.bag.size(); j++)
                {
                    StatsBase item = (StatsBase)MapScene.getInstance().role.bag.elementAt(j);
                    if(item.getTimestamp() == itemId)
                    {
                        int oldQuantity = item.getGold();
                        ((StatsBase)MapScene.getInstance().role.bag.elementAt(j)).setGold(oldQuantity + quantity);
                        found = 1;
                        break;
                    }
                }

                StatsBase newItem = null;
                if(found == 0)
                {
                    newItem = StatsBase.create(dataName);
                    newItem.setTimestamp(itemId);
                    newItem.setGold(quantity);
                    newItem.setRandomLevel(randomLevel);
                    newItem.setItemLevel(itemLevel);
                    msg = (new StringBuffer()).append(msg).append(newItem.getName()).toString();
                    MapScene.getInstance().role.bag.addElement(newItem);
                }
            }

            // More than 20 items marks the bag full: 21 items sets bagFull, 20 does not.
            if(MapScene.getInstance().role.bag.size() > 20)
                MapScene.getInstance().bagFull = true;
            // The prefix is added even when every item matched, leaving only the prefix.
            msg = (new StringBuffer()).append("\u5F97\u5230").append(msg).toString();
            game.setMessageText(msg);
        }
        // The field task moves to the role's accepted tasks whatever kind was.
        MapScene.getInstance().role.acceptedTasks.addElement(task);
        MapScene.getInstance().tasks.removeElement(task);
        game.subScreen = -1;
        requesting = false;
        if(kind == 2)
            game.messageShowing = true;
    }

    /**
     * Does the same bookkeeping as the end of handleTaskResponse, without reading a packet or
     * showing a message.
     */
    public void finishTask()
    {
        MapScene.getInstance().role.acceptedTasks.addElement(task);
        MapScene.getInstance().tasks.removeElement(task);
        game.subScreen = -1;
        requesting = false;
    }

    /**
     * Status reports are ignored. requesting stays set, so the waiting animation keeps showing.
     */
    public void onStatus(int status)
    {
    }

    /**
     * Loads the images, sets the origin to (24, 45) and starts a new, empty pendingUpdates for
     * consumeItem.
     */
    public void setMode(int style)
    {
        pointerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
        okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        backgroundImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        originX = 24;
        originY = 45;
        mode = style;
        pendingUpdates = new Vector();
    }

    /**
     * While a request is pending, only the waiting animation is drawn, whatever the mode. Mode 41
     * also draws a separator line under the title.
     */
    public void paint(Graphics g)
    {
        if(requesting)
        {
            drawWaiting(g);
        } else
        {
            switch(mode)
            {
            case 41:
                drawItems(g);
                g.setColor(6246931);
                g.drawLine(26, 63, 146, 63);
                ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176, 208, 6, 4, 5, -1, 2, 105);
                break;

            case 42:
                drawItems(g);
                ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176, 208, 6, 0, -1, -1, 1, 105);
                break;

            case 43:
                drawItems(g);
                ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176, 208, 6, 0, -1, -1, 1, 105);
                break;

            case 40:
                drawFrame(g);
                break;
            }
        }
    }

    /**
     * Runs in two passes: the first scrolls in modes 41–43, and the second runs the mode's actions
     * for the same key.
     */
    public void onKey(int k)
    {
        switch(mode)
        {
        case 41:
        case 42:
        case 43:
            switch(k)
            {
            case 1:
                // Scrolling works only when there are more lines than fit. With 7 lines and 4
                // visible, scrollIndex stays within 0–3.
                if(itemCount > visibleCount)
                {
                    scrollIndex--;
                    if(scrollIndex < 0)
                        scrollIndex = 0;
                }
                break;

            case 6:
                if(itemCount > visibleCount)
                {
                    scrollIndex++;
                    int n = itemCount - visibleCount;
                    if(scrollIndex > n)
                        scrollIndex = n;
                }
                break;
            }
            break;

        default:
            break;
        }
        switch(mode)
        {
        case 40:
            switch(k)
            {
            case -7: 
            case 8:
                // Jumping the counter to the limit makes the next paint close the screen through
                // drawFrame.
                frameCounter = frameLimit;
                break;
            }
            break;

        case 41:
            switch(k)
            {
            case -7: 
                game.subScreen = -1;
                break;

            case -6: 
            case 8:
                // requesting is set before sending, so the next paint already shows the waiting
                // animation until response 31 arrives.
                requesting = true;
                MapScene.getInstance().sendTaskAccept(task);
                break;
            }
            break;

        case 42:
            switch(k)
            {
            case -6: 
            case 8:
                // Difficulty 4 consumes getDropTarget() units of the item named by
                // getDropItem(). Difficulty 2 consumes one unit of getDeliverItem(). The consumed
                // entries go out before the task update.
                if(task.getDifficulty() == 4)
                {
                    consumeItem(task.getDropItem(), task.getDropTarget());
                    MapScene.getInstance().sendSkillTimes(pendingUpdates);
                } else
                if(task.getDifficulty() == 2)
                {
                    consumeItem(task.getDeliverItem(), 1);
                    MapScene.getInstance().sendSkillTimes(pendingUpdates);
                }
                // Waiting starts, and the task update is sent after any consumed items have been
                // reported.
                requesting = true;
                MapScene.getInstance().sendTaskUpdate(task);
                break;
            }
            break;

        case 43:
            switch(k)
            {
            case -7: 
                game.subScreen = -1;
                break;
            }
            break;
        }
    }

    /**
     * Only response 31 is handled. Any other id returns 0 and reads nothing more. A code other
     * than TokenCodes.RESULT_OK returns -2 and leaves requesting set.
     */
    public int parseResponse(PacketReader r)
        throws Exception
    {
        int result = 0;
        int rsp = r.readUnsignedByte();
        switch(rsp)
        {
        default:
            break;

        case 31:
            System.out.println("\n////////////////////Task gettask///////////////////////////");
            int code = r.readUnsignedByte();
            if(code == TokenCodes.RESULT_OK)
                handleTaskResponse(r);
            else
                result = -2;
            break;
        }
        return result;
    }

    public void setMessage(String text, String desc)
    {
        message = text;
        itemLabels = ScreenRenderer.getInstance().wrapLines(desc, 114);
    }

    /**
     * n is also the number of paints that mode 40 shows the text before closing.
     */
    public void setItemList(String text, int n)
    {
        frameLimit = n;
        itemLabels = ScreenRenderer.getInstance().wrapLines(text, 114);
    }

    /**
     * Taps route here, so they share onKey's scroll and action handling.
     */
    public void onCommand(int c)
    {
        onKey(c);
    }

    /**
     * Takes amount units from the first bag item whose data name equals dataName and records
     * {id, amount} for sendSkillTimes. If held is 5 and amount is 2, 3 remain. If held is 2 and
     * amount is 2, the item is removed. With no match, nothing is recorded. dataName must be
     * non-null.
     */
    private void consumeItem(String dataName, int amount)
    {
        int count = MapScene.getInstance().role.bag.size();
        StatsBase item = null;
        for(int i = 0; i < count; i++)
        {
            String name = ((StatsBase)MapScene.getInstance().role.bag.elementAt(i)).getDataName();
            int held = ((StatsBase)MapScene.getInstance().role.bag.elementAt(i)).getGold();
            if(dataName.equals(name))
            {
                item = (StatsBase)MapScene.getInstance().role.bag.elementAt(i);
                long entry[] = new long[2];
                entry[0] = item.getTimestamp();
                entry[1] = amount;
                pendingUpdates.addElement(entry);
                // When held equals or is less than amount, the whole entry is removed, and amount
                // is still recorded as consumed.
                if(held > amount)
                    item.setGold(held - amount);
                else
                    MapScene.getInstance().role.bag.removeElement(item);
                break;
            }
        }

    }
}
