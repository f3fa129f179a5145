/*
 * Runs the account registration form: it shows the entered account and a masked password in a
 * dialog, and on confirm starts a LoginTask with the account, password and email. The result comes
 * back either through onRegisterDone, which reads the task's status, or through parseResponse,
 * which reads a reply packet. Success saves the credentials in the record store "record_login" and
 * opens the login form. Failure clears the fields, sets an error code on the owner and reopens the
 * register screen. Error display is shared with MainCanvas: its errorShown and registerError pick
 * the message drawStatus draws, and messageTimer counts paint calls until it is hidden.
 * setCredentials supplies the field values, and loadImages must run before paint.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.level.MapScene;
import app.net.packet.LoginTask;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.storage.RecordStoreHelper;
import app.tokens.TokenCodes;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

public class LoginScreen2 implements ResponseHandler {
   private int originX = 0;
   private int originY = 0;
   private Image barImage = null;
   private Image okCancelImage = null;
   private Image frameImage = null;
   private Image backImage;
   private int state;
   /**
    * Set when confirm is pressed while any of the three fields is null or empty.
    */
   private boolean showWarning;
   /**
    * Paint calls left for the warning or status message; each shown message takes one per paint,
    * so both at once use it up twice as fast.
    */
   private int messageTimer;
   private MainCanvas owner;
   /**
    * Task started by handleKey; onRegisterDone reads its status, user id and description.
    */
   private LoginTask registerThread;
   /**
    * One '*' per password character, built by setCredentials and drawn in place of the password.
    */
   private StringBuffer maskedPassword;
   private String account;
   private String password;
   private String email;
   private int textColor;

   public LoginScreen2(MainCanvas owner) {
      this.account = null;
      this.password = null;
      this.email = null;
      this.showWarning = false;
      this.messageTimer = 30;
      this.maskedPassword = null;
      this.state = 0;
      this.textColor = 16775065;
      this.owner = null;
      this.registerThread = null;
      this.backImage = null;
      this.owner = owner;
   }

   public void releaseImages() {
      this.barImage = null;
      this.okCancelImage = null;
      this.frameImage = null;
      this.backImage = null;
   }

   /**
    * Drops the entered values and the owner reference, then asks the VM to collect garbage.
    */
   public void clearData() {
      this.account = null;
      this.password = null;
      this.email = null;
      this.maskedPassword = null;
      this.owner = null;
      System.gc();
   }

   private void drawWarning(Graphics g) {
      int x = this.originX + 4;
      int y = this.originY + 50;
      int offX = 9;
      int offY = 11;
      ScreenRenderer.getInstance().drawBackgroundBox(g);
      ScreenRenderer.getInstance().drawText(g, "\u8BF7\u8F93\u5165\u5B8C\u6574\u4FE1\u606F", x + offX, y + offY, this.textColor, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The text follows owner.registerError: 0 comes from onStatus, 7 from parseResponse when the
    * account exists, 10 draws owner.statusText set by onRegisterDone, and 11 draws the new user id
    * on two rows 15 px apart, 20 px higher than the others. Any other code draws only the box.
    */
   private void drawStatus(Graphics g) {
      int x = this.originX + 4;
      int y = this.originY + 50;
      ScreenRenderer.getInstance().drawBackgroundBox(g);
      int offX = 19;
      int offY = -1;
      switch(this.owner.registerError) {
      case 0:
         ScreenRenderer.getInstance().drawText(g, "\u5904\u7406\u9519\u8BEF", x + offX, y + offY, this.textColor, Graphics.TOP | Graphics.LEFT);
         break;
      case 7:
         ScreenRenderer.getInstance().drawText(g, "\u5DF2\u5B58\u5728\u8FD9\u4E2A\u7528\u6237", x + offX, y + offY, this.textColor, Graphics.TOP | Graphics.LEFT);
         ScreenRenderer.getInstance().drawText(g, "\u540D", x + offX, y + offY + 11, this.textColor, Graphics.TOP | Graphics.LEFT);
         break;
      case 10:
         if (this.owner.statusText != null) {
            ScreenRenderer.getInstance().drawText(g, this.owner.statusText, x + offX, y + offY, this.textColor, Graphics.TOP | Graphics.LEFT);
         }
         break;
      case 11:
         if (this.owner.newUserId != null) {
            int x2 = this.originX + 4;
            int y2 = this.originY + 50;
            ScreenRenderer.getInstance().drawText(g, "\u60A8\u7684ID\u53F7:", x2 + offX + 10, y2 + offY - 20, this.textColor, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, this.owner.newUserId, x2 + offX + 10, y2 + offY + 15 - 20, this.textColor, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   private void drawInputs(Graphics g) {
      // With the origin (24, 30) set by loadImages, the account is drawn at (62, 82) and the
      // masked password at (62, 125).
      int accountX = 38;
      int accountY = 52;
      int passwordX = 38;
      int passwordY = 95;
      int emailX = 28;
      int emailY = 133;
      g.setClip(0, 0, 176, 208);
      g.setColor(16775065);
      if (this.account != null) {
         g.drawString(this.account, this.originX + accountX, this.originY + accountY, Graphics.TOP | Graphics.LEFT);
      }

      if (this.maskedPassword != null) {
         g.drawString(this.maskedPassword.toString(), this.originX + passwordX, this.originY + passwordY, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawLabels(Graphics g) {
      int accountLabelX = 30;
      int accountLabelY = 34;
      int passwordLabelX = 30;
      int passwordLabelY = 75;
      g.setClip(0, 0, 176, 208);
      ScreenRenderer.getInstance().drawText(g, "\u8F93\u5165\u5E10\u53F7:", this.originX + accountLabelX, this.originY + accountLabelY, this.textColor, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawText(g, "\u8F93\u5165\u5BC6\u7801:", this.originX + passwordLabelX, this.originY + passwordLabelY, this.textColor, Graphics.TOP | Graphics.LEFT);
   }

   // touch areas of the left soft key, the center key and the right soft key
   public void pointerPressed(int x, int y) {
      // Bounds are strict, so the left area covers x 51 to 79 and y 232 to 250. The owner flag
      // makes drawButtons outline the button, and the same key code as a key press is sent.
      if (x > 50 && x < 80 && y > 231 && y < 251) {
         this.owner.leftPressed = true;
         this.onKey(-6);
      }

      if (x > 105 && x < 135 && y > 231 && y < 251) {
         this.owner.centerPressed = true;
         this.onKey(8);
      }

      if (x > 160 && x < 190 && y > 231 && y < 251) {
         this.owner.rightPressed = true;
         this.onKey(-7);
      }

   }

   public void pointerReleased(int x, int y) {
      // Only the flag of the area under the release point is cleared; a release outside every area
      // leaves a set flag as it is.
      if (x > 50 && x < 80 && y > 231 && y < 251) {
         this.owner.leftPressed = false;
      }

      if (x > 105 && x < 135 && y > 231 && y < 251) {
         this.owner.centerPressed = false;
      }

      if (x > 160 && x < 190 && y > 231 && y < 251) {
         this.owner.rightPressed = false;
      }

   }

   public void onRegisterDone() {
      if (this.registerThread != null) {
         // Status 0 counts as success.
         if (this.registerThread.getStatus() == 0) {
            this.owner.showLoading("\u6CE8\u518C\u6210\u529F");
            String successFlag = "true";

            try {
               byte[] accBytes = this.account.getBytes("UTF-8");
               byte[] pwdBytes = this.password.getBytes("UTF-8");
               byte[] flagBytes = successFlag.getBytes("UTF-8");
               // Storage errors are swallowed by the catch below, so the switch to the login form
               // happens even if saving fails.
               RecordStoreHelper rs = new RecordStoreHelper();
               rs.createStore("record_login");
               // A store with any records is taken to hold the three entries, which are
               // overwritten as records 1 to 3; an empty store gets them appended in that order.
               if (rs.getNumRecords() > 0) {
                  rs.writeRecord(1, accBytes);
                  rs.writeRecord(2, pwdBytes);
                  rs.writeRecord(3, flagBytes);
               } else {
                  rs.addRecord(accBytes);
                  rs.addRecord(pwdBytes);
                  rs.addRecord(flagBytes);
               }

               rs.closeStore();
               rs = null;
            } catch (Exception e) {
            }

            this.owner.newUserId = String.valueOf(this.registerThread.getUserId());
            this.owner.errorShown = true;
            this.owner.loginError = 12;
            this.owner.openLoginForm();
            // openLoginForm clears this.owner with the screens it closes.
            MapScene.getInstance().game.loginScreen.messageTimer = 60;
         } else {
            // Empty strings make a later confirm show the warning until setCredentials runs again;
            // the task's description becomes the text drawn for code 10.
            this.account = "";
            this.password = "";
            this.email = "";
            this.owner.statusText = this.registerThread.getDescription();
            this.owner.errorShown = true;
            this.owner.registerError = 10;
            this.owner.openRegister();
         }
      }

   }

   /**
    * The code argument is not read; every call shows message 0 and reopens the register screen.
    */
   public void onStatus(int code) {
      this.owner.errorShown = true;
      this.owner.registerError = 0;
      this.owner.openRegister();
   }

   public void loadImages() {
      this.barImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
      this.frameImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
      this.backImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
      this.okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
      this.originX = 24;
      this.originY = 30;
   }

   public void paint(Graphics g) {
      // Drawing order: background, frame, soft-key art, two input bars, labels and values, then
      // any message above them, and the button outlines last.
      ScreenRenderer.getInstance().tileFill(g, this.backImage);
      int barW = this.barImage.getWidth();
      int barH = this.barImage.getHeight();
      int rowCount = 2;
      int tileWidth = 96;
      int leftMargin = 16;
      int topMargin = 52;
      ScreenRenderer.getInstance().drawDialog(g, this.frameImage, "\u6CE8\u3000\u518C", 8, 16775065, Graphics.TOP | Graphics.LEFT);
      ScreenRenderer.getInstance().drawDigitCounters(g, this.okCancelImage, 176, 208, 6, 0, 2, 3, 3, 0);
      // Two rows of the bar image are laid out, each cut into thirds of its width.
      ScreenRenderer.getInstance().tileRows(g, this.barImage, rowCount, this.originX + leftMargin, this.originY + topMargin, tileWidth, barW / 3, barH, 40);
      this.drawLabels(g);
      this.drawInputs(g);
      if (this.showWarning) {
         this.drawWarning(g);
         --this.messageTimer;
      }

      if (this.owner.errorShown) {
         this.drawStatus(g);
         --this.messageTimer;
      }

      // "<= 0" is needed because both messages can take from the timer in one paint: at 1, it
      // drops to -1 and still resets.
      if (this.messageTimer <= 0) {
         this.showWarning = false;
         this.owner.errorShown = false;
         this.messageTimer = 30;
      }

      this.drawButtons(g);
   }

   private void drawButtons(Graphics g) {
      g.setClip(0, 0, 176, 208);
      if (this.owner.leftPressed) {
         g.setColor(15311384);
         g.drawRect(50, 231, 30, 20);
      }

      if (this.owner.centerPressed) {
         g.setColor(15311384);
         g.drawRect(105, 231, 30, 20);
      }

      if (this.owner.rightPressed) {
         g.setColor(15311384);
         g.drawRect(160, 231, 30, 20);
      }

   }

   /**
    * Confirm (-23 or 8) needs all three fields non-empty, otherwise it only raises the warning.
    * The task runs on its own, and its result arrives later through onRegisterDone or
    * parseResponse. -7 goes back to the title and -6 opens the account form with 3.
    */
   private void handleKey(int keyCode) {
      switch(keyCode) {
      case -23:
      case 8:
         if (this.account != null && !this.account.equals("") && this.password != null && !this.password.equals("") && this.email != null && !this.email.equals("")) {
            this.owner.showLoading("\u6B63\u5728\u53D1\u9001\u6CE8\u518C\u4FE1\u606F");
            this.owner.showLoadingScreen();
            this.registerThread = new LoginTask(this.owner, 0);
            this.registerThread.setCredentialsWithPhone(this.account, this.password, this.email);
            this.registerThread.start();
            System.out.println(new StringBuffer().append(this.account).append("").append(this.email).toString());
            break;
         }

         this.showWarning = true;
         break;
      case -7:
         this.owner.openTitle();
         break;
      case -6:
         this.owner.openAccountForm(3);
      }

   }

   /**
    * Only command byte 1 is handled; its second byte is the registration status. REGISTER_OK saves
    * the credentials like onRegisterDone, except that storage errors propagate, and returns 0.
    * ACCOUNT_EXISTS sets code 7, reopens the register screen and returns 0. Any other status or
    * command returns -3. Example: bytes 1 then ACCOUNT_EXISTS give 0 with registerError 7.
    */
   public int parseResponse(PacketReader pr) throws Exception {
      int retVal = 0;
      int userId = -1;
      int command = pr.readUnsignedByte();
      if (command == 1) {
         int regStatus = pr.readUnsignedByte();
         if (regStatus == TokenCodes.REGISTER_OK) {
            this.owner.showLoading("\u6CE8\u518C\u6210\u529F");
            String successFlag = "true";
            byte[] accBytes = this.account.getBytes("UTF-8");
            byte[] pwdBytes = this.password.getBytes("UTF-8");
            byte[] flagBytes = successFlag.getBytes("UTF-8");
            RecordStoreHelper rs = new RecordStoreHelper();
            rs.createStore("record_login");
            if (rs.getNumRecords() > 0) {
               rs.writeRecord(1, accBytes);
               rs.writeRecord(2, pwdBytes);
               rs.writeRecord(3, flagBytes);
            } else {
               rs.addRecord(accBytes);
               rs.addRecord(pwdBytes);
               rs.addRecord(flagBytes);
            }

            rs.closeStore();
            rs = null;
            this.owner.openLoginForm();
         } else {
            this.account = "";
            this.password = "";
            this.email = "";
            this.owner.showLoading(new StringBuffer().append("\u6CE8\u518C\u5931\u8D25: ").append(regStatus).toString());
            if (regStatus == TokenCodes.ACCOUNT_EXISTS) {
               this.owner.errorShown = true;
               this.owner.registerError = 7;
               this.owner.openRegister();
            } else {
               retVal = -3;
            }
         }
      } else {
         retVal = -3;
      }

      return retVal;
   }

   public void setCredentials(String usr, String pwd, String em) {
      this.account = usr;
      this.password = pwd;
      this.email = em;
      // The password must be non-null here since its length is read.
      int pwLen = this.password.length();
      this.maskedPassword = new StringBuffer(pwLen);

      // Inserting at index i equals appending, so "abc" yields "***".
      for(int i = 0; i < pwLen; ++i) {
         this.maskedPassword.insert(i, "*");
      }

   }

   public void onKey(int key) {
      this.handleKey(key);
   }
}
