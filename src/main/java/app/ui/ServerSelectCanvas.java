/*
 * Draws a server list and lets the user pick an entry by keys or by touch. Confirming copies the
 * chosen server's URL, name, host and path from the app's parallel arrays, configures
 * RequestSender, and sends operation 3 with the stored user id and password through NetManager.
 * parseResponse handles the reply: on success it refills app.roleList and opens character
 * selection; on failure it sets a message that paint shows for 30 frames. loadImages must run
 * before paint, because paint reads the bar rim image size and origin.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.net.packet.PacketReader;
import app.net.packet.RequestSender;
import app.net.packet.ResponseHandler;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;
import prirevel.Prirevel;

public class ServerSelectCanvas implements ResponseHandler {

    private Image backgroundImage = null;
    private Image titleImage = null;
    private Image barRimImage = null;
    private Image buttonsImage = null;
    private String serverName = null;
    private String serverUrl = null;
    private String serverPath = null;
    private String serverHost = null;
    /**
     * Index of the highlighted server; each handleKey move wraps it within 0 to serverCount-1.
     */
    private int selectedIndex;
    private boolean showMessage = false;
    /**
     * Origin of the list and message box; it stays 0 until loadImages sets it to 24, 30.
     */
    private int originX = 0;
    private int originY = 0;
    private int rowHeight = 30;
    /**
     * Width of one list row; load bars span this width less 20 at full load.
     */
    private int listWidth = 96;
    private int messageType = 0;
    /**
     * Number of paint calls the message stays visible; it counts down only while showMessage is
     * set.
     */
    private int messageTimer = 30;
    private MainCanvas app = null;
    private int textColor = 14145495;

    public ServerSelectCanvas(MainCanvas app) {
        this.selectedIndex = 0;
        this.app = app;
    }

    /**
     * If selectedIndex is not below serverCount, nothing is copied and the previous (initially
     * null) values are sent on.
     */
    private void selectServer() {
        for (int i = 0; i < this.app.serverCount; ++i) {
            if (this.selectedIndex == i) {
                this.serverUrl = this.app.serverUrls[i];
                this.serverName = this.app.serverNames[i];
                this.serverHost = this.app.serverHosts[i];
                this.serverPath = this.app.serverPaths[i];
            }
        }

        RequestSender.getInstance().configureUrl(this.serverUrl, 0);
        // The URL is always configured; network mode 1 also configures the host and path.
        if (Prirevel.networkMode == 1) {
            RequestSender.getInstance().configure(this.serverHost, this.serverPath, 1);
        }

    }

    public void releaseImages() {
        this.backgroundImage = null;
        this.barRimImage = null;
        this.buttonsImage = null;
        this.titleImage = null;
    }

    public void release() {
        this.serverName = null;
        this.serverUrl = null;
        this.app = null;
        this.serverPath = null;
        this.serverHost = null;
        System.gc();
    }

    private void drawMessage(Graphics graphics) {
        int startX = this.originX + 4;
        int startY = this.originY + 50;
        ScreenRenderer.getInstance().drawBackgroundBox(graphics);
        int textOffsetX = 9;
        int textOffsetY = 13;
        // Only message types 0, 2, 3 and 6 draw text; any other type shows just the box.
        switch (this.messageType) {
            case 0:
                ScreenRenderer.getInstance().drawText(graphics, "处理错误", startX + textOffsetX, startY + textOffsetY, this.textColor, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                ScreenRenderer.getInstance().drawText(graphics, "密码错误", startX + textOffsetX, startY + textOffsetY, this.textColor, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                // This message is split over two lines, shifted up by 4 and down by 10 from the
                // usual text position.
                ScreenRenderer.getInstance().drawText(graphics, "用户名或密码错", startX + textOffsetX, startY + textOffsetY - 4, this.textColor, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.getInstance().drawText(graphics, "误", startX + textOffsetX, startY + textOffsetY + 10, this.textColor, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                ScreenRenderer.getInstance().drawText(graphics, "该账号正在使用", startX + textOffsetX, startY + textOffsetY, this.textColor, Graphics.TOP | Graphics.LEFT);
                break;
        }

    }

    private void drawServerList(Graphics graphics) {
        int textOffsetX = 20;
        int textOffsetY = 36;
        // Clip is fixed at 176 by 208 regardless of the actual screen size.
        graphics.setClip(0, 0, 176, 208);

        for (int i = 0; i < this.app.serverCount; ++i) {
            ScreenRenderer.getInstance().drawText(graphics, this.app.serverNames[i], this.originX + textOffsetX, this.originY + textOffsetY + i * this.rowHeight, this.textColor, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16776960);
            // The bar width uses integer math: with a row width of 96 and load 50, the width is
            // (96-20)*50/100 = 38 pixels; load 0 gives an empty bar.
            graphics.fillRect(this.originX + textOffsetX + 10, this.originY + textOffsetY + 20 + i * this.rowHeight, (this.listWidth - 20) * this.app.serverLoads[i] / 100, 3);
        }

        // The selected name is drawn a second time in the highlight color over its row.
        ScreenRenderer.getInstance().drawText(graphics, this.app.serverNames[this.selectedIndex], this.originX + textOffsetX, this.originY + textOffsetY + this.selectedIndex * this.rowHeight, 16776960, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only the first two rows have touch areas, and the second counts only when at least two
     * servers exist. The three bottom areas act as soft keys -6, 8 and -7 and set the app's
     * pressed flags for drawing.
     */
    public void onPointerPressed(int x, int y) {
        if (x > 71 && x < 171 && y > 98 && y < 116) {
            this.selectedIndex = 0;
        }

        if (x > 71 && x < 171 && y > 128 && y < 146 && this.app.serverCount > 1) {
            this.selectedIndex = 1;
        }

        if (x > 50 && x < 80 && y > 231 && y < 251) {
            this.app.leftPressed = true;
            this.onKey(-6);
        }

        if (x > 105 && x < 135 && y > 231 && y < 251) {
            this.app.centerPressed = true;
            this.onKey(8);
        }

        if (x > 160 && x < 190 && y > 231 && y < 251) {
            this.app.rightPressed = true;
            this.onKey(-7);
        }

    }

    public void onPointerReleased(int x, int y) {
        // Pressing a row selects it and releasing over the same area confirms it through key 8.
        if (x > 71 && x < 171 && y > 98 && y < 116) {
            this.onKey(8);
        }

        if (x > 71 && x < 171 && y > 128 && y < 146 && this.app.serverCount > 1) {
            this.onKey(8);
        }

        // Releasing clears the pressed flags set on press, whether or not the press started in the
        // same area.
        if (x > 50 && x < 80 && y > 231 && y < 251) {
            this.app.leftPressed = false;
        }

        if (x > 105 && x < 135 && y > 231 && y < 251) {
            this.app.centerPressed = false;
        }

        if (x > 160 && x < 190 && y > 231 && y < 251) {
            this.app.rightPressed = false;
        }

    }

    /**
     * Any status callback shows the generic message type 0 and sets screen 7, the same screen used
     * by the failure branches in parseResponse.
     */
    public void onStatus(int status) {
        this.showMessage = true;
        this.messageType = 0;
        this.app.currentScreen = 7;
    }

    public void loadImages() {
        this.backgroundImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
        this.titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        this.barRimImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_BarRim.bin");
        this.buttonsImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        this.originX = 24;
        this.originY = 30;
    }

    public void paint(Graphics graphics) {
        ScreenRenderer.getInstance().tileFill(graphics, this.backgroundImage);
        int barRimWidth = this.barRimImage.getWidth();
        int barRimHeight = this.barRimImage.getHeight();
        int titleOffsetX = 25;
        int titleOffsetY = 18;
        int listOffsetX = 16;
        int listOffsetY = 52;
        ScreenRenderer.getInstance().drawDialog(graphics, this.titleImage, "服务器", 8, 16775065, Graphics.TOP | Graphics.LEFT);
        // Layout order matters: the list, the overlay and then the message are drawn last, so the
        // message box covers the list.
        ScreenRenderer.getInstance().drawDigitCounters(graphics, this.buttonsImage, 176, 208, 6, 0, 1, 3, 3, 0);
        ScreenRenderer.getInstance().tileRows(graphics, this.barRimImage, this.app.serverCount, this.originX + listOffsetX, this.originY + listOffsetY, this.listWidth, barRimWidth / 3, barRimHeight, this.rowHeight);
        this.drawServerList(graphics);
        this.paintOverlay(graphics);
        if (this.showMessage) {
            this.drawMessage(graphics);
            --this.messageTimer;
        }

        // After 30 paints with the message visible, the timer reaches 0, hides the message, and
        // resets for the next one.
        if (this.messageTimer == 0) {
            this.showMessage = false;
            this.messageTimer = 30;
        }

    }

    // Overlay hook; currently draws nothing.
    private void paintOverlay(Graphics graphics) {
    }

    private void handleKey(int key) {
        switch (key) {
            // Keys -23, -6 and 8 all confirm the highlighted server and send the authentication
            // request.
            case -23:
            case -6:
            case 8:
                this.selectServer();
                this.app.showLoading("正在发送身份验证信息");
                this.app.showLoadingScreen();
                NetManager.getInstance().send(3, this.app.userId, this.app.userPassword, this.serverName, null, null, null, this);
                break;
            case -7:
                this.app.openLoginForm();
                break;
            case 1:
                // Moving up from 0 wraps to the last server; with 2 servers, 0 becomes -1 and then
                // 1.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.app.serverCount - 1;
                }
                break;
            case 6:
                // Moving down past the last server wraps back to 0.
                ++this.selectedIndex;
                if (this.selectedIndex > this.app.serverCount - 1) {
                    this.selectedIndex = 0;
                }
        }

    }

    // Parses the auth reply and fills the role list.
    public int parseResponse(PacketReader reader) throws Exception {
        // Returns 0 when handled and -3 for any other operation byte or unmapped status.
        int state = 0;
        int command = reader.readUnsignedByte();
        int entryCount = 0;
        if (command == 3) {
            int authStatus = reader.readUnsignedByte();
            if (authStatus == TokenCodes.SUCCESS) {
                this.showMessage = false;
                // A negative count throws before app.roleList is cleared, so the old list survives
                // a malformed count.
                entryCount = reader.readIntString();
                if (entryCount < 0) {
                    throw new Exception();
                }
                // The list is cleared first and then rebuilt from the reply in its order, which
                // the role screens rely on when indexing it.
                this.app.roleList.removeAllElements();

                for (int i = 0; i < entryCount; ++i) {
                    String entryName = reader.readString();
                    String entrySex = reader.readString();
                    String entryJob = reader.readString();
                    String entryMapCode = reader.readString();
                    this.app.roleList.addElement(new ServerEntry(entryName, entrySex, entryJob, entryMapCode));
                }

                this.app.showLoading("身份验证成功");
                this.app.openCharSelect();
            } else {
                this.app.showLoading("身份验证失败: " + authStatus);
                // The three known failure codes map to message types 6, 2 and 3, all shown on
                // screen 7.
                if (authStatus == TokenCodes.ACCOUNT_IN_USE) {
                    this.showMessage = true;
                    this.messageType = 6;
                    this.app.currentScreen = 7;
                } else if (authStatus == TokenCodes.WRONG_PASSWORD) {
                    this.showMessage = true;
                    this.messageType = 2;
                    this.app.currentScreen = 7;
                } else if (authStatus == TokenCodes.WRONG_CREDENTIALS) {
                    this.showMessage = true;
                    this.messageType = 3;
                    this.app.currentScreen = 7;
                } else {
                    state = -3;
                }
            }
        } else {
            state = -3;
        }

        return state;
    }

    /**
     * Puts the highlight back on the first server without touching the chosen server fields.
     */
    public void reset() {
        this.selectedIndex = 0;
    }

    public void onKey(int keyCode) {
        this.handleKey(keyCode);
    }
}
