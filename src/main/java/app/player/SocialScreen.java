/*
 * Drives the social pages drawn over the main canvas: a chat log (mode 60), a private-chat
 * composer (61), a friend list (62), a player list (63) and a channel settings page (64).
 * open(mode) loads the images and the data for that page and resets the cursor. render draws the
 * page for screenMode, then any timed notice and the waiting overlay. handleKeyInput passes keys
 * to handleKey only while no server reply is pending; handleKey sends requests 47, 48 and 50
 * through NetManager with this object as the handler and sets waitingReply. parseResponse reads
 * those replies, updates the host's messageBar lists and reopens a page through host.openSocial.
 * Most shared state lives on the host: messageBar's buffer, history, labels, values, footer and
 * hint, plus errorCode, which tells the player list what a pick is for.
 */
package app.player;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * 社交系统屏幕，包含聊天记录、私聊、好友列表、玩家列表及设置等页面的管理。
 */
public class SocialScreen implements ResponseHandler {
   /**
    * Canvas that owns messageBar, inputForm, errorCode and subScreen; every draw and key method
    * reads it, so none of them may run after detach sets it to null.
    */
   private MainCanvas host = null;
   /**
    * Frame image passed to drawDialog for pages 61 to 64; open reloads it on every call.
    */
   private Image titleImage;
   /**
    * Button strip image passed to drawDigitCounters; releaseResources clears it and the next open
    * reloads it.
    */
   private Image buttonImage;
   /**
    * Background of the friend-list popup menu, loaded only by open(62).
    */
   private Image actionImage;
   /**
    * Origin that page coordinates are offset from; open sets it to (24, 30).
    */
   private int originX;
   private int originY;
   /**
    * Pixel distance between list rows, popup entries and the settings selection bar.
    */
   private int rowHeight;
   /**
    * Cursor row relative to the visible window, not to the whole list. On the friend page -1 is
    * the add-friend row; on the private-chat page 0 is the name box and 1 the message box.
    */
   private int selectedIndex;
   /**
    * Page number set by open; at -1, before the first open, render draws no page, only notices.
    */
   private int screenMode;
   /**
    * Frame counter for the waiting dots, kept in 0..9 by drawMessage.
    */
   private int blinkCounter;
   /**
    * Snapshot of the chat log taken by open(60), at most maxChatLines entries.
    */
   private String[] chatLines;
   private int maxChatLines;
   /**
    * Distance back from the newest entry of messageBar.history, so 0 is the newest name.
    */
   private int recentIndex;
   /**
    * Copy of messageBar.history.size() taken on each private-chat draw; the LEFT and RIGHT wrap in
    * handleKey use this value from the last frame.
    */
   private int recentCount;
   /**
    * Popup entries for a friend row (chat, delete, cancel); secondaryActionLabels holds the
    * entries for the add-friend row.
    */
   private String[] actionLabels;
   private String[] secondaryActionLabels;
   /**
    * Index of the first list item shown; an item's index in the whole list is selectedIndex +
    * scrollOffset.
    */
   private int scrollOffset;
   /**
    * Friend count, refreshed only when the friend list is drawn, so DOWN uses the count from the
    * last frame.
    */
   private int listSize;
   /**
    * Number of friend rows visible at once; the player list uses playerRowCount (4) instead.
    */
   private int friendRowCount;
   /**
    * 0 while UP and DOWN move through the friend list, 1 while they move through the popup menu.
    */
   private int actionMode;
   private int actionIndex;
   /**
    * Notice type shown while showMessage is set; messageTimer counts the 30 frames it stays
    * visible.
    */
   private int messageType;
   private boolean showMessage;
   /**
    * Set when a request is sent and cleared by a successful reply; while true, keys are ignored
    * and the processing notice is drawn.
    */
   private boolean waitingReply;
   private int messageTimer;
   /**
    * Player names and levels as parallel arrays, taken from messageBar.labels and values by
    * open(63).
    */
   private String[] playerNames;
   private String[] playerLevels;
   private int playerRowCount;
   /**
    * Row titles of the settings page; settingValues holds the two values each row can take.
    */
   private String[] settingNames;
   private String[] settingValues;
   /**
    * Indexes into settingValues, one per settings row; open does not reset them, so choices last
    * across visits.
    */
   private int allSettingIndex;
   private int areaSettingIndex;
   private int privateSettingIndex;
   private int teamSettingIndex;
   private int helpSettingIndex;
   /**
    * Colour of the last tagged chat line. It carries into following lines that have no tag, and
    * across frames, because drawChatLog never resets it.
    */
   private int currentColor;

   /**
    * Only stores the host and defaults; images and page data come from open, which must run before
    * render can draw a page.
    */
   public SocialScreen(MainCanvas host) {
      this.titleImage = null;
      this.buttonImage = null;
      this.actionImage = null;
      this.originX = 0;
      this.originY = 0;
      this.rowHeight = 15;
      this.selectedIndex = 0;
      this.screenMode = -1;
      this.blinkCounter = 0;
      this.chatLines = null;
      this.maxChatLines = 10;
      this.recentIndex = 0;
      this.recentCount = 0;
      this.actionLabels = null;
      this.secondaryActionLabels = null;
      this.scrollOffset = 0;
      this.listSize = 0;
      this.friendRowCount = 3;
      this.actionMode = 0;
      this.actionIndex = 0;
      this.messageType = 0;
      this.showMessage = false;
      this.waitingReply = false;
      this.messageTimer = 30;
      this.playerNames = null;
      this.playerLevels = null;
      this.playerRowCount = 4;
      this.settingNames = null;
      this.settingValues = null;
      this.allSettingIndex = 0;
      this.areaSettingIndex = 0;
      this.privateSettingIndex = 0;
      this.teamSettingIndex = 0;
      this.helpSettingIndex = 0;
      this.currentColor = 0;
      this.host = host;
   }

   /**
    * Linear search of a Vector of RankEntry for an exact String.equals match on getName(); name
    * must not be null, and an empty Vector gives false.
    */
   private boolean containsName(Vector v, String name) {
      boolean found = false;
      for (int i = 0; i < v.size(); i++) {
         if (name.equals(((RankEntry)v.elementAt(i)).getName())) {
            found = true;
            break;
         }
         found = false;
      }
      return found;
   }

   /**
    * Drops the button and popup images and the action and settings arrays, but keeps titleImage,
    * chatLines and the player arrays. After this call, pages 62 and 64 need open(62) or open(64)
    * again before they are drawn.
    */
   public void releaseResources() {
      this.buttonImage = null;
      this.actionImage = null;
      this.actionLabels = null;
      this.secondaryActionLabels = null;
      this.settingValues = null;
      this.settingNames = null;
      System.gc();
   }

   /**
    * Cuts the link to the host; no other method may run afterwards.
    */
   public void detach() {
      this.host = null;
      System.gc();
   }

   /**
    * Draws a notice over a background box: 0 list full, 1 friend already present, 3 incomplete
    * input, 4 friend offline, 5 processing with blinking dots.
    */
   private void drawMessage(Graphics g, int type) {
      byte offsetX = 9;
      byte offsetY = 11;
      ScreenRenderer.getInstance().drawBackgroundBox(g);
      String msg = null;
      if (type == 0) {
         msg = "已达最大人数";
      } else if (type == 1) {
         msg = "已存在这个好友";
      } else if (type == 3) {
         msg = "请输入完整信息";
      } else if (type == 4) {
         msg = "该好友不在线";
      } else if (type == 5) {
         msg = "数据处理中";
         // Dots show on even counts; the counter wraps at 10, so they are on for 5 of every 10
         // frames.
         if (this.blinkCounter % 2 == 0) {
            g.setClip(0, 0, 176, 208);
            ScreenRenderer.getInstance().drawText(g, "....", 30 + offsetX + 70, 69 + offsetY, 14145495, Graphics.TOP | Graphics.LEFT);
         }

         ++this.blinkCounter;
         if (this.blinkCounter == 10) {
            this.blinkCounter = 0;
         }
      }

      ScreenRenderer.getInstance().drawText(g, msg, 30 + offsetX, 69 + offsetY, 14145495, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Fills a 20-pixel bar at row selectedIndex, starting 3 pixels left of x, with an outline one
    * pixel up and to the left. Example: y 78 with selectedIndex 2 puts the bar top at 78 + 2 * 15
    * = 108.
    */
   private void drawSelectionBar(Graphics g, int x, int y, int width) {
      g.setColor(4537828);
      g.fillRect(x - 3, y + this.selectedIndex * this.rowHeight, width, 20);
      g.setColor(2618357);
      g.drawRect(x - 3 - 1, y - 1 + this.selectedIndex * this.rowHeight, width - 1, 19);
   }

   /**
    * Draws the add-friend row, then up to friendRowCount friends from scrollOffset, then the popup
    * menu when actionMode is 1.
    */
   private void drawFriendList(Graphics g) {
      this.listSize = this.host.messageBar.buffer.size();
      int textX = 28;
      byte textY = 64;
      ScreenRenderer.getInstance().drawDigitCounters(g, this.buttonImage, 176, 208, 6, 0, 1, -1, 2, 60);
      int drawn = 0;
      int color;
      if (this.selectedIndex == -1) {
         color = 16776960;
      } else {
         color = 15577133;
      }

      ScreenRenderer.getInstance().drawText(g, "添加好友", this.originX + 16, this.originY + 40, color, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 176, 208);
      // Example: 5 friends give 3 rows and 2 friends give 2. Reading buffer[drawn + scrollOffset]
      // stays in range because DOWN caps scrollOffset at listSize - friendRowCount.
      int maxRows = this.listSize > this.friendRowCount ? this.friendRowCount : this.listSize;

      for (int colOffset = 0; drawn < maxRows; ++colOffset) {
         int row = 0;
         RankEntry entry = (RankEntry)this.host.messageBar.buffer.elementAt(drawn + this.scrollOffset);
         String name = entry.getName();
         String level = entry.getLevel();
         String status = entry.getStatus();
         // A null name ends the method early, so no later rows and no popup are drawn.
         if (name == null) {
            return;
         }

         int textColor;
         if (this.selectedIndex == drawn) {
            textColor = 16777215;
         } else if (status.equals("0")) {
            textColor = 13881287;
         } else {
            textColor = 16775065;
         }

         ScreenRenderer.getInstance().drawText(g, name, this.originX + textX - 10, this.originY + textY + drawn * this.rowHeight, textColor, Graphics.TOP | Graphics.LEFT);
         // A level of "0" hides the level label.
         if (!level.equals("0")) {
            ScreenRenderer.getInstance()
               .drawText(g, "Lv " + level, this.originX + textX + 60, this.originY + textY + drawn * this.rowHeight, textColor, Graphics.TOP | Graphics.LEFT);
         }

         ++drawn;
      }

      // The popup sits next to the selected row. Example: selectedIndex 1 gives menuY = 30 + 64 +
      // 15 - 4 = 105; with -1 it sits above the first friend.
      if (this.actionMode == 1) {
         int menuX = this.originX + textX + 60;
         int menuY = this.originY + textY + this.selectedIndex * this.rowHeight - 4;
         this.drawImageFrame(g, this.actionImage, menuX - 10, menuY - 2, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, 176, 208);
         int i = 0;

         // The loop runs actionLabels.length times but shows secondaryActionLabels when the add
         // row is selected; both arrays hold three entries, and actionIndex picks the highlighted
         // one.
         for (int idx = 0; i < this.actionLabels.length; ++idx) {
            int color2 = 0;
            int textColor;
            if (this.actionIndex == idx) {
               textColor = 16776960;
            } else {
               textColor = 14145495;
            }

            if (this.selectedIndex == -1) {
               ScreenRenderer.getInstance().drawText(g, this.secondaryActionLabels[i], menuX, menuY + i * this.rowHeight, textColor, Graphics.TOP | Graphics.LEFT);
            } else {
               ScreenRenderer.getInstance().drawText(g, this.actionLabels[i], menuX, menuY + i * this.rowHeight, textColor, Graphics.TOP | Graphics.LEFT);
            }

            ++i;
         }
      }
   }

   /**
    * Paints a full-screen background, then each stored line, coloured by its channel tag.
    */
   private void drawChatLog(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(7621144);
      g.fillRect(0, 0, 176, 208);
      if (this.chatLines != null) {
         int len = this.chatLines.length;
         int[] lineColors = new int[len];

         for (int i = 0; i < len; ++i) {
            // Lines shorter than 3 characters, and lines with an unknown prefix, take currentColor
            // from the tagged line above.
            if (this.chatLines[i].length() >= 3) {
               if (this.chatLines[i].substring(0, 3).equals("【全】")) {
                  this.currentColor = 8970960;
                  lineColors[i] = 8970960;
               } else if (this.chatLines[i].substring(0, 3).equals("【区】")) {
                  this.currentColor = 15251319;
                  lineColors[i] = 15251319;
               } else if (this.chatLines[i].substring(0, 3).equals("【私】")) {
                  this.currentColor = 16777215;
                  lineColors[i] = 16777215;
               } else if (this.chatLines[i].substring(0, 3).equals("【队】")) {
                  this.currentColor = 7593876;
                  lineColors[i] = 7593876;
               } else if (this.chatLines[i].substring(0, 3).equals("【帮】")) {
                  this.currentColor = 5605097;
                  lineColors[i] = 5605097;
               } else if (this.chatLines[i].startsWith("【GM】")) {
                  this.currentColor = 16775552;
                  lineColors[i] = 16775552;
               } else if (this.chatLines[i].substring(0, 3).equals("【系】")) {
                  this.currentColor = 15634864;
                  lineColors[i] = 15634864;
               } else {
                  lineColors[i] = this.currentColor;
               }
            } else {
               lineColors[i] = this.currentColor;
            }

            g.setColor(lineColors[i]);
            g.setFont(GameConfig.FONT_DEFAULT);
            // Rows are 17 pixels apart starting at y 24, so the tenth line sits at y 177.
            g.drawString(this.chatLines[i], 8, 24 + i * 17, 0);
         }
      }
   }

   /**
    * Always draws the button strip; it returns before the rows when no list has been received.
    */
   private void drawPlayerList(Graphics g) {
      int textX = 32;
      byte textY = 36;
      int i = 0;
      ScreenRenderer.getInstance().drawDigitCounters(g, this.buttonImage, 176, 208, 6, 0, 1, -1, 2, 60);
      if (this.playerNames == null) {
         return;
      }

      g.setClip(0, 0, 176, 208);

      // Example: 6 players show 4 rows, from index scrollOffset up to scrollOffset + 3.
      for (int maxRows = this.playerNames.length > this.playerRowCount ? this.playerRowCount : this.playerNames.length; i < maxRows; ++i) {
         int col = 0;
         int color;
         if (this.selectedIndex == i) {
            color = 16776960;
         } else {
            color = 14145495;
         }

         ScreenRenderer.getInstance().drawText(g, this.playerNames[i + this.scrollOffset], this.originX + textX - 24, this.originY + textY + i * this.rowHeight, color, Graphics.TOP | Graphics.LEFT);
         ScreenRenderer.getInstance()
            .drawText(g, "Lv  " + this.playerLevels[i + this.scrollOffset], this.originX + textX + 50, this.originY + textY + i * this.rowHeight, color, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws the private-chat page: a target-name box with arrows, a message preview box, and a
    * border on the box that selectedIndex picks.
    */
   private void drawRecentChat(Graphics g) {
      // Refreshed every frame so that the wrap in handleKey follows the current history size.
      this.recentCount = this.host.messageBar.history.size();
      g.setClip(0, 0, 176, 208);
      g.setColor(7621144);
      g.fillRect(this.originX + 24, this.originY + 36, 80, 21);
      g.setColor(16776960);
      g.drawString("<", this.originX + 24 - 13, this.originY + 36, Graphics.TOP | Graphics.LEFT);
      g.drawString(">", this.originX + 24 + 80 + 5, this.originY + 36, Graphics.TOP | Graphics.LEFT);
      if (this.recentCount != 0) {
         // recentIndex 0 shows the newest entry, the last element of messageBar.history. Drawing the
         // name also stores it in messageBar.footer, so whatever name is on screen becomes the
         // private-chat target. This needs 0 <= recentIndex < recentCount.
         String name = this.host.messageBar.history.elementAt(this.recentCount - 1 - this.recentIndex).toString();
         this.host.messageBar.footer = name;
         ScreenRenderer.getInstance().drawText(g, name, this.originX + 36, this.originY + 36, 14145495, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(7621144);
      g.fillRect(this.originX + 24, this.originY + 72, 80, 44);
      if (this.selectedIndex == 0) {
         g.setColor(6487995);
         g.drawRect(this.originX + 24 - 1, this.originY + 36 - 1, 80, 21);
      } else {
         g.setColor(6487995);
         g.drawRect(this.originX + 24, this.originY + 72, 80, 44);
      }

      if (this.host.messageBar.hint != null) {
         Object cached = null;
         String preview;
         // Messages longer than 8 characters are cut. For example, a 10-character message shows its
         // first 8 characters followed by " ...".
         if (this.host.messageBar.hint.length() <= 8) {
            preview = this.host.messageBar.hint;
         } else {
            preview = this.host.messageBar.hint.substring(0, 8) + " ...";
         }

         ScreenRenderer.getInstance().drawWrappedText(g, preview, 6, this.originX + 32, this.originY + 80, 14145495, Graphics.TOP | Graphics.LEFT);
      }

      byte mode = 1;
      byte frame;
      // The button strip frame depends on which box has focus.
      if (this.selectedIndex == 0) {
         frame = 6;
      } else {
         frame = 11;
      }

      ScreenRenderer.getInstance().drawDigitCounters(g, this.buttonImage, 176, 208, 6, 0, frame, 2, 3, 60);
   }

   /**
    * Lists the five channel rows with their current values, redraws the selected row's value
    * highlighted, and ends with the button strip.
    */
   private void drawSettings(Graphics g) {
      byte menuX = 10;
      byte menuY = 48;
      byte valueX = 80;
      g.setClip(0, 0, 176, 208);
      this.drawSelectionBar(g, this.originX + menuX, this.originY + menuY, 126);
      int i = 0;

      int textIdx;
      for (textIdx = 0; i < this.settingNames.length; ++textIdx) {
         int rowFlag = 0;
         int textColor;
         if (this.selectedIndex == textIdx) {
            textColor = 16776960;
         } else {
            textColor = 14145495;
         }

         ScreenRenderer.getInstance().drawText(g, this.settingNames[i], this.originX + menuX, this.originY + menuY + i * this.rowHeight, textColor, Graphics.TOP | Graphics.LEFT);
         ++i;
      }

      // Each row shows settingValues[index], where index is 0 or 1 after open(64) fills the two
      // values.
      ScreenRenderer.getInstance().drawText(g, this.settingValues[this.allSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 0 * this.rowHeight, 14145495, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawText(g, this.settingValues[this.areaSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 1 * this.rowHeight, 14145495, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance()
         .drawText(g, this.settingValues[this.privateSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 2 * this.rowHeight, 14145495, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawText(g, this.settingValues[this.teamSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 3 * this.rowHeight, 14145495, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawText(g, this.settingValues[this.helpSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 4 * this.rowHeight, 14145495, Graphics.TOP | Graphics.LEFT);
      // The selected row's value is drawn again in the highlight colour over the plain copy drawn
      // above.
      switch (this.selectedIndex) {
         case 0:
            ScreenRenderer.getInstance()
               .drawText(g, this.settingValues[this.allSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 0 * this.rowHeight, 16776960, Graphics.TOP | Graphics.LEFT);
            break;
         case 1:
            ScreenRenderer.getInstance()
               .drawText(g, this.settingValues[this.areaSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 1 * this.rowHeight, 16776960, Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            ScreenRenderer.getInstance()
               .drawText(g, this.settingValues[this.privateSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 2 * this.rowHeight, 16776960, Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            ScreenRenderer.getInstance()
               .drawText(g, this.settingValues[this.teamSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 3 * this.rowHeight, 16776960, Graphics.TOP | Graphics.LEFT);
            break;
         case 4:
            ScreenRenderer.getInstance()
               .drawText(g, this.settingValues[this.helpSettingIndex], this.originX + menuX + valueX, this.originY + menuY + 4 * this.rowHeight, 16776960, Graphics.TOP | Graphics.LEFT);
      }

      ScreenRenderer.getInstance().drawDigitCounters(g, this.buttonImage, 176, 208, 6, -1, 0, -1, 1, 60);
   }

   /**
    * Builds a 41x51 frame from two slices of the image: the top 41x34 from source y 0, then the
    * 41x17 slice from source y 85 placed right under it.
    */
   private void drawImageFrame(Graphics g, Image image, int x, int y, int anchor) {
      byte offsetX = 0;
      byte offsetY = 0;
      byte drawWidth = 41;
      byte drawHeight = 34;
      ScreenRenderer.getInstance().drawImageClipped(g, image, x, y, offsetX, offsetY, drawWidth, drawHeight, anchor);
      byte bottomHeight = 17;
      ScreenRenderer.getInstance().drawImageClipped(g, image, x, y + drawHeight, offsetX, 85, drawWidth, bottomHeight, anchor);
   }

   /**
    * Touch input is not handled on these pages.
    */
   public void onPressAt(int x, int y) {
   }

   public void onReleaseAt(int x, int y) {
   }

   /**
    * Example: cursor row 2 with scrollOffset 3 gives list index 5.
    */
   private int selectedAbsoluteIndex() {
      return this.selectedIndex + this.scrollOffset;
   }

   /**
    * Passes 0 to the host, whatever status arrives.
    */
   public void onStatus(int status) {
      this.host.onStatus(0);
   }

   /**
    * Loads both images on every call, stores the mode and resets the cursor and scroll before
    * setting up page-specific data.
    */
   public void open(int mode) {
      this.titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
      this.buttonImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/butl2.bin", 0L);
      this.originX = 24;
      this.originY = 30;
      this.screenMode = mode;
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      switch (mode) {
         case 60:
            if (this.host.messageBar.lines != null) {
               // Only the first maxChatLines entries (10) are copied. If messageBar.lines is null,
               // chatLines keeps whatever an earlier open left there.
               int len = this.host.messageBar.lines.size() < this.maxChatLines ? this.host.messageBar.lines.size() : this.maxChatLines;
               this.chatLines = new String[len];

               for (int i = 0; i < len; ++i) {
                  this.chatLines[i] = (String)this.host.messageBar.lines.elementAt(i);
               }
            }
            break;
         case 61:
            // Each of pages 61 and 62 clears errorCode on entry, so the player list does not treat
            // a pick as a friend add or a chat target until a later key sets it.
            this.host.dialogVisible = false;
            this.host.errorCode = 0;
            break;
         case 62:
            this.host.dialogVisible = true;
            this.host.errorCode = 0;
            // The friend page opens on the add-friend row with its popup entries prepared.
            this.selectedIndex = -1;
            this.actionImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/UI_useItem.bin", 0L);
            this.actionLabels = new String[3];
            this.actionLabels[0] = "聊天";
            this.actionLabels[1] = "删除";
            this.actionLabels[2] = "取消";
            this.secondaryActionLabels = new String[3];
            this.secondaryActionLabels[0] = "选择";
            this.secondaryActionLabels[1] = "输入";
            this.secondaryActionLabels[2] = "取消";
            break;
         case 63:
            // These are the same array objects as in messageBar, not copies. Clearing them on the
            // exit key drops only messageBar's references.
            this.playerNames = this.host.messageBar.labels;
            this.playerLevels = this.host.messageBar.values;
            break;
         case 64:
            // These arrays are rebuilt on each open(64), but the per-row indexes into
            // settingValues are kept.
            this.settingNames = new String[5];
            this.settingNames[0] = "全体";
            this.settingNames[1] = "区域";
            this.settingNames[2] = "私聊";
            this.settingNames[3] = "队伍";
            this.settingNames[4] = "帮派";
            this.settingValues = new String[2];
            this.settingValues[0] = "显示";
            this.settingValues[1] = "屏蔽";
      }
   }

   /**
    * Draws the current page, then the timed notice, then the waiting overlay last so it covers
    * everything else.
    */
   public void render(Graphics g) {
      switch (this.screenMode) {
         case 60:
            this.drawChatLog(g);
            break;
         case 61:
            ScreenRenderer.getInstance().drawDialog(g, this.titleImage, "私 聊", 8, 16775065, Graphics.TOP | Graphics.LEFT);
            this.drawRecentChat(g);
            break;
         case 62:
            ScreenRenderer.getInstance().drawDialog(g, this.titleImage, "好 友", 8, 16775065, Graphics.TOP | Graphics.LEFT);
            this.drawFriendList(g);
            break;
         case 63:
            ScreenRenderer.getInstance().drawDialog(g, this.titleImage, "玩 家", 8, 16775065, Graphics.TOP | Graphics.LEFT);
            this.drawPlayerList(g);
            break;
         case 64:
            ScreenRenderer.getInstance().drawDialog(g, this.titleImage, "设 定", 8, 16775065, Graphics.TOP | Graphics.LEFT);
            this.drawSettings(g);
      }

      // The timer counts down only while a notice shows; at 0 the notice hides and the timer goes
      // back to 30 frames.
      if (this.showMessage) {
         this.drawMessage(g, this.messageType);
         --this.messageTimer;
      }

      if (this.messageTimer == 0) {
         this.showMessage = false;
         this.messageTimer = 30;
      }

      if (this.waitingReply) {
         this.drawMessage(g, 5);
      }
   }

   /**
    * Handles a key for the current page using MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6,
    * FIRE 8.
    */
   public void handleKey(int keyCode) {
      // The player's map position is read here because every request sent below carries it.
      int x = MapScene.getInstance().role.getX();
      int y = MapScene.getInstance().role.getY();
      // Key -7 closes the social page and drops the player list on every page, yet the page switch
      // below still runs for the same key.
      if (keyCode == -7) {
         this.host.subScreen = -1;
         this.host.messageBar.labels = null;
         this.host.messageBar.values = null;
      }

      switch (this.screenMode) {
         case 60:
            // In the chat log, -6 or FIRE closes the page.
            if (keyCode == -6 || keyCode == 8) {
               this.host.subScreen = -1;
            }
            break;
         case 61:
            switch (keyCode) {
               case -6:
                  // On the name box: fetch the player list with request 50 if none is cached, or
                  // reuse the cached one. On the message box: send when history holds a target and
                  // a message exists, otherwise show notice 3.
                  if (this.selectedIndex == 0) {
                     if (this.host.messageBar.labels == null) {
                        this.waitingReply = true;
                        NetManager.getInstance()
                           .sendRequest(50, x, y, 0L, this.host.userId, this.host.roleName, this.host.mapCode, this);
                     } else {
                        this.host.openSocial(63);
                     }

                     // errorCode 2 tells the player list (mode 63) that a pick is a private-chat
                     // target. errorCode 1 means the pick is a friend to add.
                     this.host.errorCode = 2;
                  } else if (this.host.messageBar.history.size() != 0 && this.host.messageBar.hint != null) {
                     this.host.inputForm.sendChat();
                     this.host.subScreen = -1;
                  } else {
                     this.showMessage = true;
                     this.messageType = 3;
                  }
                  break;
               case 1:
                  this.selectedIndex = 0;
                  break;
               case 2:
                  // LEFT moves toward newer names and RIGHT toward older ones, each wrapping.
                  // Example: with 3 names, LEFT from 0 gives -1, which wraps to 2.
                  if (this.selectedIndex == 0) {
                     --this.recentIndex;
                     if (this.recentIndex < 0) {
                        this.recentIndex = this.recentCount > 0 ? this.recentCount - 1 : 0;
                     }
                  }
                  break;
               case 5:
                  if (this.selectedIndex == 0) {
                     ++this.recentIndex;
                     if (this.recentIndex > this.recentCount - 1) {
                        this.recentIndex = 0;
                     }
                  }
                  break;
               case 6:
                  this.selectedIndex = 1;
                  break;
               case 8:
                  // FIRE opens the input form: on the name box with errorCode 2 so the typed name
                  // becomes a chat target, on the message box for the message text.
                  if (this.selectedIndex == 0) {
                     this.host.openInput(50, 0, 0);
                     this.host.errorCode = 2;
                  } else {
                     this.host.openInput(54, 3, 0);
                  }
            }
            break;
         case 62:
            switch (keyCode) {
               case 1:
                  // UP moves the cursor, then scrolls, then goes to the add-friend row at -1; in
                  // the popup it wraps through the three entries.
                  if (this.actionMode == 0) {
                     if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                     } else if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                     } else {
                        this.selectedIndex = -1;
                     }
                  } else {
                     --this.actionIndex;
                     if (this.actionIndex < 0) {
                        this.actionIndex = this.actionLabels.length - 1;
                     }
                  }
                  break;
               case 6:
                  if (this.actionMode == 0) {
                     // DOWN stops at the last visible row or the last friend, then scrolls until
                     // the last friend is at the bottom. Example: 5 friends let selectedIndex
                     // reach 2 and scrollOffset reach 2. With no friends the cursor stays on the
                     // add row.
                     if (this.selectedIndex < this.friendRowCount - 1 && this.selectedIndex < this.listSize - 1) {
                        ++this.selectedIndex;
                     } else if (this.scrollOffset < this.listSize - this.friendRowCount) {
                        ++this.scrollOffset;
                     }
                  } else {
                     ++this.actionIndex;
                     if (this.actionIndex > this.actionLabels.length - 1) {
                        this.actionIndex = 0;
                     }
                  }
                  break;
               case -6:
               case 8:
                  // The first press opens the popup on its first entry; the next press runs the
                  // chosen entry.
                  if (this.actionMode == 0) {
                     this.actionMode = 1;
                     this.actionIndex = 0;
                  } else if (this.selectedIndex == -1) {
                     // Add-friend popup: entry 0 picks from the player list with errorCode 1,
                     // entry 1 types a name, entry 2 closes the popup.
                     switch (this.actionIndex) {
                        case 0:
                           if (this.host.messageBar.labels == null) {
                              this.waitingReply = true;
                              NetManager.getInstance()
                                 .sendRequest(50, x, y, 0L, this.host.userId, this.host.roleName, this.host.mapCode, this);
                           } else {
                              this.host.openSocial(63);
                           }

                           this.host.errorCode = 1;
                           break;
                        case 1:
                           this.host.openInput(50, 0, 0);
                           this.host.errorCode = 1;
                           break;
                        case 2:
                           this.actionMode = 0;
                     }
                  } else {
                     // The chosen friend becomes the chat target and is appended to history;
                     // history is capped at 3 by dropping the oldest entry.
                     RankEntry friend = (RankEntry)this.host.messageBar.buffer.elementAt(this.selectedIndex + this.scrollOffset);
                     this.host.messageBar.footer = friend.getName();
                     if (this.host.messageBar.history.size() >= 3) {
                        this.host.messageBar.history.removeElementAt(0);
                     }

                     this.host.messageBar.history.addElement(friend.getName());
                     String status = friend.getStatus();
                     switch (this.actionIndex) {
                        case 0:
                           // Chat opens only when the friend's status is "1"; otherwise notice 4
                           // shows and the popup stays open.
                           if (status.equals("1")) {
                              this.host.openInput(54, 3, 0);
                              this.actionMode = 0;
                           } else {
                              this.showMessage = true;
                              this.messageType = 4;
                           }
                           break;
                        case 1:
                           // Delete sends request 48 with the footer name. The reply removes the
                           // entry at selectedAbsoluteIndex, and the cursor cannot move before
                           // then because keys are blocked while waitingReply is set.
                           this.waitingReply = true;
                           NetManager.getInstance()
                              .sendRequest(48, x, y, 0L, this.host.userId, this.host.roleName, this.host.messageBar.footer, this);
                           break;
                        case 2:
                           this.actionMode = 0;
                     }
                  }
            }
            break;
         case 63:
            switch (keyCode) {
               case 1:
                  // UP moves the cursor first and scrolls only at the top row; it does not wrap.
                  if (this.selectedIndex > 0) {
                     --this.selectedIndex;
                  } else if (this.scrollOffset > 0) {
                     --this.scrollOffset;
                  }
                  break;
               case 6:
                  // As UP, FIRE and -6 do: an empty 50 reply leaves no list.
                  if (this.playerNames == null) break;
                  if (this.selectedIndex < this.playerRowCount - 1 && this.selectedIndex < this.playerNames.length - 1) {
                     ++this.selectedIndex;
                  } else if (this.scrollOffset < this.playerNames.length - this.playerRowCount) {
                     ++this.scrollOffset;
                  }
                  break;
               case -6:
               case 8:
                  // Records the pick as footer, then acts on errorCode. With 1, the pick is added
                  // as a friend: notice 0 at 10 friends, notice 1 for a duplicate, otherwise
                  // request 47. With 2, the pick is appended to history (capped at 3) and the
                  // private-chat page reopens.
                  if (this.playerNames != null) {
                     this.host.messageBar.footer = this.playerNames[this.selectedAbsoluteIndex()];
                     if (this.host.errorCode == 1) {
                        if (this.host.messageBar.buffer.size() >= 10) {
                           this.showMessage = true;
                           this.messageType = 0;
                        } else if (this.containsName(this.host.messageBar.buffer, this.playerNames[this.selectedAbsoluteIndex()])) {
                           this.showMessage = true;
                           this.messageType = 1;
                        } else {
                           this.waitingReply = true;
                           NetManager.getInstance()
                              .sendRequest(47, x, y, 0L, this.host.userId, this.host.roleName, this.playerNames[this.selectedAbsoluteIndex()], this);
                        }
                     } else if (this.host.errorCode == 2) {
                        if (this.host.messageBar.history.size() >= 3) {
                           this.host.messageBar.history.removeElementAt(0);
                        }

                        this.host.messageBar.history.addElement(this.playerNames[this.selectedAbsoluteIndex()]);
                        this.host.openSocial(61);
                     }
                  }
            }
            break;
         case 64:
            switch (keyCode) {
               // UP and DOWN wrap through the five rows. LEFT and RIGHT step the selected row's
               // value with wrap, so with two values both keys flip it. No request is sent from
               // this page.
               case 1:
                  --this.selectedIndex;
                  if (this.selectedIndex < 0) {
                     this.selectedIndex = this.settingNames.length - 1;
                  }
                  break;
               case 2:
                  switch (this.selectedIndex) {
                     case 0:
                        --this.allSettingIndex;
                        if (this.allSettingIndex < 0) {
                           this.allSettingIndex = this.settingValues.length - 1;
                        }
                        break;
                     case 1:
                        --this.areaSettingIndex;
                        if (this.areaSettingIndex < 0) {
                           this.areaSettingIndex = this.settingValues.length - 1;
                        }
                        break;
                     case 2:
                        --this.privateSettingIndex;
                        if (this.privateSettingIndex < 0) {
                           this.privateSettingIndex = this.settingValues.length - 1;
                        }
                        break;
                     case 3:
                        --this.teamSettingIndex;
                        if (this.teamSettingIndex < 0) {
                           this.teamSettingIndex = this.settingValues.length - 1;
                        }
                        break;
                     case 4:
                        --this.helpSettingIndex;
                        if (this.helpSettingIndex < 0) {
                           this.helpSettingIndex = this.settingValues.length - 1;
                        }
                  }
                  break;
               case 5:
                  switch (this.selectedIndex) {
                     case 0:
                        ++this.allSettingIndex;
                        if (this.allSettingIndex > this.settingValues.length - 1) {
                           this.allSettingIndex = 0;
                        }
                        break;
                     case 1:
                        ++this.areaSettingIndex;
                        if (this.areaSettingIndex > this.settingValues.length - 1) {
                           this.areaSettingIndex = 0;
                        }
                        break;
                     case 2:
                        ++this.privateSettingIndex;
                        if (this.privateSettingIndex > this.settingValues.length - 1) {
                           this.privateSettingIndex = 0;
                        }
                        break;
                     case 3:
                        ++this.teamSettingIndex;
                        if (this.teamSettingIndex > this.settingValues.length - 1) {
                           this.teamSettingIndex = 0;
                        }
                        break;
                     case 4:
                        ++this.helpSettingIndex;
                        if (this.helpSettingIndex > this.settingValues.length - 1) {
                           this.helpSettingIndex = 0;
                        }
                  }
                  break;
               case 6:
                  ++this.selectedIndex;
                  if (this.selectedIndex > this.settingNames.length - 1) {
                     this.selectedIndex = 0;
                  }
                  break;
               default:
                  break;
            }
      }
   }

   /**
    * Reads a token byte, then a status byte for tokens 47, 48 and 50. RESULT_OK applies the reply
    * and clears waitingReply; any other status returns -2 without changing any state. Other tokens
    * return 0 after reading only the token.
    */
   public int parseResponse(PacketReader input) throws Exception {
      int token = input.readUnsignedByte();
      int status = -1;
      int result = 0;
      switch (token) {
         case 47:
            status = input.readUnsignedByte();
            if (status == TokenCodes.RESULT_OK) {
               // Reads a string and then two ints, storing each int as its decimal string, and
               // builds the new buffer entry from them before reopening the friend page.
               RankEntry newFriend = new RankEntry(input.readString(), String.valueOf(input.readIntString()), String.valueOf(input.readIntString()));
               this.host.messageBar.buffer.addElement(newFriend);
               this.host.openSocial(62);
               this.waitingReply = false;
            } else {
               result = -2;
            }
            break;
         case 48:
            status = input.readUnsignedByte();
            if (status == TokenCodes.RESULT_OK) {
               // socialActive is set false around the removal and cursor reset, then set back to
               // true.
               this.host.socialActive = false;
               this.host.messageBar.buffer.removeElementAt(this.selectedAbsoluteIndex());
               // The top is the add-friend row (-1), as open(62) sets it; row 0 would be past the
               // end once the last friend is removed.
               this.selectedIndex = -1;
               this.scrollOffset = 0;
               this.host.socialActive = true;
               this.actionMode = 0;
               this.waitingReply = false;
            } else {
               result = -2;
            }
            break;
         case 50:
            status = input.readUnsignedByte();
            if (status == TokenCodes.RESULT_OK) {
               // A count of 0 reuses whatever labels and values the message bar already holds.
               int count = input.readIntString();
               if (count != 0) {
                  // The loop below writes labels[i] and values[i] for i up to count - 1, so
                  // both arrays must hold at least count entries by then. A count of 0 leaves them
                  // untouched but still opens the player list.
                  this.host.messageBar.allocate(count);

                  for (int i = 0; i < count; ++i) {
                     this.host.messageBar.labels[i] = input.readString();
                     this.host.messageBar.values[i] = String.valueOf(input.readIntString());
                  }
               }

               this.host.openSocial(63);
               this.waitingReply = false;
            } else {
               result = -2;
            }
      }

      return result;
   }

   /**
    * Drops every key while a request is pending, so only parseResponse can end the wait.
    */
   public void handleKeyInput(int key) {
      if (!this.waitingReply) {
         this.handleKey(key);
      }
   }
}
