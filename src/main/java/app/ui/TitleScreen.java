/*
 * Shows the title screen: the logo, one menu entry at a time between two arrow images, and a
 * version label. Key codes 1 and 6 cycle through five entries, and confirm opens the login form,
 * register screen, service screen or help screen, or exits the game. While owner.errorShown is
 * set, the message from setMessage is drawn over the screen for 150 paint calls. loadImages builds
 * menuItems, so it must run before paint or handleKey.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;
import prirevel.Prirevel;

public class TitleScreen {
   private String[] menuItems = null;
   private int selectedIndex = 0;
   private int originX = 0;
   private int originY = 0;
   private String message = null;
   /**
    * Counts down once per paint only while a message is shown, then starts over at 150.
    */
   public int displayTimer = 150;
   private Image logoImage = null;
   private Image pointerImage = null;
   private MainCanvas owner = null;

   public TitleScreen(MainCanvas owner) {
      this.owner = owner;
   }

   public void releaseImages() {
      this.pointerImage = null;
      this.logoImage = null;
      this.menuItems = null;
   }

   public void clearOwner() {
      this.owner = null;
   }

   private void drawMessage(Graphics g) {
      int x = 42;
      int y = 74;
      int offX = 0;
      int offY = 11;
      ScreenRenderer.getInstance().drawBackgroundBox(g);
      ScreenRenderer.getInstance().drawText(g, this.message, x + offX - 2, y + offY, 14145495, Graphics.TOP | Graphics.LEFT);
   }

   public void loadImages() {
      this.pointerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_logopoint.bin");
      this.logoImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/logo.bin");
      this.menuItems = new String[5];
      this.menuItems[0] = "\u767B\u5F55\u6E38\u620F";
      this.menuItems[1] = "\u6CE8\u518C\u8D26\u53F7";
      this.menuItems[2] = "\u5BA2\u670D\u4FE1\u606F";
      this.menuItems[3] = "\u6E38\u620F\u5E2E\u52A9";
      this.menuItems[4] = "\u9000\u51FA\u6E38\u620F";
   }

   public void paint(Graphics g) {
      int titleX = 60;
      int titleY = 150;
      g.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Both arrows are 12x8 cuts of pointerImage: the left one from x 0 and the right one from x
      // 12.
      ScreenRenderer.getInstance().drawImageClipped(g, this.pointerImage, this.originX + titleX - 20, this.originY + titleY + 5, 0, 0, 12, 8, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawImageClipped(g, this.pointerImage, this.originX + titleX + 60, this.originY + titleY + 5, 12, 0, 12, 8, Graphics.TOP | Graphics.LEFT);
      g.setColor(16775065);
      g.setFont(GameConfig.FONT_DEFAULT);
      g.drawString(this.menuItems[this.selectedIndex], this.originX + titleX - 5, this.originY + titleY, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawText(g, "Ver: 1.2.14", titleX + 30, 185, 16777215, Graphics.TOP | Graphics.LEFT);
      if (this.owner.errorShown) {
         this.drawMessage(g);
         --this.displayTimer;
      }

      // An exact test works because the timer drops by one per paint and is reset as soon as it
      // reaches 0.
      if (this.displayTimer == 0) {
         this.owner.errorShown = false;
         this.displayTimer = 150;
      }

   }

   public void handleKey(int key) {
      switch(key) {
      case -23:
      case 8:
         // Each case matches the index of its entry in menuItems from loadImages.
         switch(this.selectedIndex) {
         case 0:
            this.owner.openLoginForm();
            break;
         case 1:
            this.owner.openRegister();
            break;
         case 2:
            this.owner.openService("1");
            break;
         case 3:
            this.owner.openHelp("1");
            break;
         case 4:
            Prirevel.exitGame();
         }
         break;
      case 1:
         --this.selectedIndex;
         // Stepping back from entry 0 wraps to entry 4, and stepping forward from 4 wraps to 0.
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.menuItems.length - 1;
         }
         break;
      case 6:
         ++this.selectedIndex;
         if (this.selectedIndex > this.menuItems.length - 1) {
            this.selectedIndex = 0;
         }
      }

   }

   public void resetSelection() {
      this.selectedIndex = 0;
   }

   public void setMessage(String msg) {
      this.message = msg;
   }

   public void onKey(int key) {
      this.handleKey(key);
   }
}
