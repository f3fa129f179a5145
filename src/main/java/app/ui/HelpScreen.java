/*
 * Shows a paged help text of five pages with five lines each, held in helpLines. paint draws an
 * optional tiled background, a titled dialog frame, the soft-key art, then the current page and a
 * page counter. onKey flips pages or leaves the screen. The busy and painting flags keep key
 * handling and painting from running at once: onKey waits for a paint to finish, and paint draws
 * nothing while a key is handled. loadImages must run before paint. helpLines is set only by the
 * constructor, and loadImages does not restore it after releaseImages.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

public class HelpScreen {
   String[][] helpLines;
   private int offsetX = 24;
   private int offsetY = 30;
   /**
    * Index of the page shown; handleKey wraps it at both ends of helpLines.
    */
   private int selectedIndex;
   /**
    * Row counter used while drawHelpText lays out a page; it is reset to 0 afterwards so the next
    * paint starts at the top row.
    */
   private int lineIndex = 0;
   private Image backImage = null;
   private Image frameImage = null;
   private Image okCancelImage = null;
   private MainCanvas owner = null;
   /**
    * Set to 1 by onKey for the length of handleKey; paint skips all drawing while it is 1.
    */
   int busy = 0;
   /**
    * Set to 1 while paint draws; onKey polls it every 10 ms before changing any state.
    */
   int painting = 0;
   /**
    * Besides the background, this picks the exit path in handleKey.
    */
   private boolean showBackground = true;

   public HelpScreen(MainCanvas owner) {
      this.selectedIndex = 0;
      this.helpLines = new String[][]
              { {"基本操作如下：", "1.游戏主界面：", "方向键:移动人物", "右软键:退出菜单", "左软键:游戏菜单"},
      {"中键：无", "按右软键可以直", "接退出游戏", "2.战斗界面", "左右方向键中键："}, {"操作", "3.菜单界面", "方向键:移动光标",
                 "右软键：取消", "中键左软键:确定"}, {"示例无线代理", "发行商网站 ", "http://www.",
                 "publisher.example", "客服电话："}, {"01055501234", "email：support@", "mail.publisher.", "example",
                 ""}};
      this.owner = owner;
   }

   public void releaseImages() {
      this.frameImage = null;
      this.okCancelImage = null;
      this.helpLines = null;
      this.backImage = null;
   }

   public void clearOwner() {
      this.owner = null;
   }

   /**
    * Each line sits 18 px below the one before, starting at offsetY + 40; the third line
    * (lineIndex 2) lands at y = 30 + 40 + 36 = 106. The counter is drawn as two strings, e.g. "2"
    * at x 75 and "/5" at x 85 on page two of five.
    */
   private void drawHelpText(Graphics g) {
      int startX = 15;
      int startY = 40;
      g.setClip(0, 0, 176, 208);

      // The bound is the row count of page 0; every page built in the constructor has five
      // entries.
      for(int line = 0; line < this.helpLines[0].length; ++line) {
         g.setFont(GameConfig.FONT_ALT);
         g.drawString(this.helpLines[this.selectedIndex][line], this.offsetX + startX, this.offsetY + startY + this.lineIndex * 18, 0);
         ++this.lineIndex;
      }

      this.lineIndex = 0;
      g.drawString((new StringBuffer()).append("").append(this.selectedIndex + 1).toString(), 75, 160, 0);
      g.drawString((new StringBuffer()).append("/").append(this.helpLines.length).toString(), 85, 160, 0);
   }

   public void loadImages() {
      this.backImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
      this.frameImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
      this.okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
   }

   public void paint(Graphics g) {
      if (this.busy != 1) {
         this.painting = 1;
         if (this.showBackground) {
            ScreenRenderer.getInstance().tileFill(g, this.backImage);
         }

         ScreenRenderer.getInstance().drawDialog(g, this.frameImage, "\u5E2E \u52A9", 12, 16775065, Graphics.TOP | Graphics.LEFT);
         ScreenRenderer.getInstance().drawDigitCounters(g, this.okCancelImage, 176, 208, 6, 0, -1, -1, 1, 0);
         this.drawHelpText(g);
         this.painting = 0;
      }

   }

   private void handleKey(int keyCode) {
      switch(keyCode) {
      case -7:
      case 8:
         // With a background the screen stands alone, so the keys return to the title; otherwise
         // it clears the owner's subScreen to -1 and drops its own images.
         if (this.showBackground) {
            this.owner.openTitle();
         } else {
            this.owner.subScreen = -1;
            this.releaseImages();
         }
         break;
      case 1:
         --this.selectedIndex;
         // With five pages, stepping back from page 0 lands on page 4.
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.helpLines.length - 1;
         }
         break;
      case 6:
         ++this.selectedIndex;
         if (this.selectedIndex > this.helpLines.length - 1) {
            this.selectedIndex = 0;
         }
      }

   }

   public void setShowBackground(boolean show) {
      this.showBackground = show;
   }

   public void onKey(int keyCode) {
      // wait until a running paint has finished
      while(this.painting == 1) {
         try {
            Thread.currentThread();
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

      // Setting busy before the state changes makes a paint that starts meanwhile draw nothing.
      this.busy = 1;
      this.handleKey(keyCode);
      this.busy = 0;
   }
}
