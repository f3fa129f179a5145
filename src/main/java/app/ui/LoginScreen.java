/*
 * Runs a login form. loadImages loads the bitmaps and sets the drawing origin. paint then draws
 * the background, the labels, the name, a masked password and any pending hint or error. Keys and
 * taps reach handleKey, where a complete form starts a LoginTask. Once that task reports status 0,
 * sendLogin sends request 59 with this object as its ResponseHandler. parseResponse then either
 * passes the server list to the game and opens server select, or sets game.loginError and
 * errorShown and reopens the form so that paint shows the matching message.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.net.packet.LoginTask;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.storage.RecordStoreHelper;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;
import prirevel.Prirevel;

/**
 * Login form. Error text is chosen by game.loginError. The hint and the error share messageTimer,
 * which hides them after it counts down.
 */
public class LoginScreen implements ResponseHandler
{

    /**
     * Set by handleKey when the name or the password is empty. It is cleared only in paint, once
     * messageTimer runs out.
     */
    private boolean showingHint;
    private int textColor;
    /**
     * Replaced by a new task on each complete submit. sendLogin does nothing while this is null.
     */
    private LoginTask loginTask;
    private int originX;
    private int originY;
    private boolean loggingIn;
    private Image barImage;
    private Image okCancelImage;
    private Image backImage;
    private Image buttonImage;
    private MainCanvas game;
    /**
     * Incremented once for each response 59 whose code is not TokenCodes.SUCCESS.
     */
    private int failCount;
    /**
     * The five server arrays run in parallel: index i in each describes the same server.
     * parseResponse allocates them with serverCount entries and fills them.
     */
    private String serverNames[];
    private String serverUrls[];
    private String serverPaths[];
    private String serverHosts[];
    private int serverLoads[];
    private int serverCount;
    private StringBuffer passwordBuffer;
    /**
     * Public so that other code can read or reset it. paint takes one off for each message it
     * draws and resets it to 30 when it reaches 0.
     */
    public int messageTimer;
    /**
     * Text of record 3. Only the exact string "true" turns on game.rememberPassword.
     */
    private String rememberFlag;

    public LoginScreen(MainCanvas parent)
    {
        serverNames = null;
        serverUrls = null;
        serverHosts = null;
        serverPaths = null;
        serverLoads = null;
        passwordBuffer = null;
        loggingIn = false;
        showingHint = false;
        originX = 0;
        originY = 0;
        barImage = null;
        okCancelImage = null;
        buttonImage = null;
        backImage = null;
        failCount = 0;
        serverCount = 0;
        messageTimer = 30;
        textColor = 16775065;
        game = null;
        rememberFlag = "true";
        loginTask = null;
        // game is assigned last, after the defaults above. Every drawing and input method
        // dereferences it.
        game = parent;
    }

    /**
     * paint reads barImage's width and height, so loadImages must run again before the next paint.
     */
    public void clearImages()
    {
        barImage = null;
        okCancelImage = null;
        buttonImage = null;
        backImage = null;
    }

    /**
     * After this, any method that touches game throws NullPointerException, so no further paint or
     * key call may reach this screen.
     */
    public void destroy()
    {
        game = null;
        serverNames = null;
        serverUrls = null;
        serverPaths = null;
        serverHosts = null;
        serverLoads = null;
        rememberFlag = null;
        System.gc();
    }

    /**
     * Uses the same box position as drawErrorMessage, (originX + 4, originY + 50), so when both
     * show, one overlaps the other. With origin (24, 30), the text starts at (37, 91).
     */
    private void drawIncompleteHint(Graphics g)
    {
        int x = originX + 4;
        int y = originY + 26 + 24;
        int offX = 9;
        int offY = 11;
        ScreenRenderer.getInstance().drawBackgroundBox(g);
        ScreenRenderer.getInstance().drawText(g, "\u8BF7\u8F93\u5165\u5B8C\u6574\u4FE1\u606F", x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Codes: 0 from onStatus, 2, 3 and 9 from login failure codes, 10 when the version is
     * outdated, 11 for the login task's description and 13 from parseResponse. 12 uses
     * newUserId. Any other code draws only the box.
     */
    private void drawErrorMessage(Graphics g)
    {
        int x = originX + 4;
        int y = originY + 26 + 24;
        int offX = 9;
        int offY = 13;
        ScreenRenderer.getInstance().drawBackgroundBox(g);
        switch(game.loginError)
        {
        default:
            break;

        case 0:
            ScreenRenderer.getInstance().drawText(g, "\u5904\u7406\u9519\u8BEF", x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            ScreenRenderer.getInstance().drawText(g, "\u5BC6\u7801\u9519\u8BEF", x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
            break;

        case 13:
            // This message spans two lines. The second line is drawn 13 pixels below the first,
            // which is raised by 2.
            ScreenRenderer.getInstance().drawText(g, "\u60A8\u7684\u6E38\u620F\u9700\u8981", x + offX, y + offY - 2, textColor, Graphics.TOP | Graphics.LEFT);
            ScreenRenderer.getInstance().drawText(g, "\u8FD0\u884C\u767E\u5B9D\u7BB1\u7248\u672C", x + offX, y + offY + 10 + 3, textColor, Graphics.TOP | Graphics.LEFT);
            break;

        case 11:
            // With no status text, only the empty box is drawn.
            if(game.statusText != null)
            {
                ScreenRenderer.getInstance().drawText(g, game.statusText, x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 12:
            if(game.newUserId != null)
            {
                String s = game.newUserId;
                // The label and the id are shifted 10 right and 20 up from the other messages. The
                // id sits 15 below its label.
                ScreenRenderer.getInstance().drawText(g, "\u60A8\u7684ID\u53F7:", x + offX + 10, y + offY - 20, textColor, Graphics.TOP | Graphics.LEFT);
                ScreenRenderer.getInstance().drawText(g, s, x + offX + 10, y + offY + 15 - 20, textColor, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 10:
            ScreenRenderer.getInstance().drawText(g, "\u6309OK\u952E\u5347\u7EA7\u65B0\u7248", x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
            break;

        case 3:
            ScreenRenderer.getInstance().drawText(g, "\u7528\u6237\u540D\u6216\u5BC6\u7801\u9519", x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
            // The last character of this message is drawn on its own line, 10 pixels lower, so the
            // text fits the box.
            ScreenRenderer.getInstance().drawText(g, "\u8BEF", x + offX, y + offY + 10, textColor, Graphics.TOP | Graphics.LEFT);
            break;

        case 9:
            ScreenRenderer.getInstance().drawText(g, "\u8BE5\u8D26\u53F7\u6B63\u5728\u4F7F\u7528", x + offX, y + offY, textColor, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    /**
     * The password is drawn as one '*' per character, so a six-character password shows "******".
     * With origin (24, 30), the name is drawn at (62, 85) and the stars at (62, 125).
     */
    private void drawFields(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(16775065);
        int nameX = 38;
        int nameY = 26 + 29;
        int passX = 38;
        int passY = 26 + 69;
        if(game.userId != null)
            g.drawString(game.userId, originX + nameX, originY + nameY, Graphics.TOP | Graphics.LEFT);
        if(game.userPassword != null)
        {
            int len = game.userPassword.length();
            StringBuffer stars = new StringBuffer(len);
            for(int i = 0; i < len; i++)
                stars.insert(i, "*");

            if(stars != null)
                g.drawString(stars.toString(), originX + passX, originY + passY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * With origin (24, 30), the account label lands at (54, 64) and the password label at (54,
     * 104), above the fields that drawFields draws.
     */
    private void drawLabels(Graphics g)
    {
        int accX = 30;
        int accY = 26 + 8;
        int pwX = 30;
        int pwY = 26 + 49;
        g.setClip(0, 0, 176, 208);
        ScreenRenderer.getInstance().drawText(g, "\u8F93\u5165\u5E10\u53F7:", originX + accX, originY + accY, textColor, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.getInstance().drawText(g, "\u8F93\u5165\u5BC6\u7801:", originX + pwX, originY + pwY, textColor, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Three 30-by-20 tap areas on the row y 231–251, matching the rectangles that drawSelection
     * outlines. Left maps to key -6, centre to 8 and right to -7. The areas do not overlap, so one
     * tap triggers at most one key.
     */
    public void onPointerPressed(int x, int y)
    {
        if(x > 50 && x < 80 && y > 231 && y < 251)
        {
            game.leftPressed = true;
            onKey(-6);
        }
        if(x > 105 && x < 135 && y > 231 && y < 251)
        {
            game.centerPressed = true;
            onKey(8);
        }
        if(x > 160 && x < 190 && y > 231 && y < 251)
        {
            game.rightPressed = true;
            onKey(-7);
        }
    }

    /**
     * A flag is cleared only when the release lands inside the same area. A drag off the button
     * leaves its outline drawn.
     */
    public void onPointerReleased(int x, int y)
    {
        if(x > 50 && x < 80 && y > 231 && y < 251)
            game.leftPressed = false;
        if(x > 105 && x < 135 && y > 231 && y < 251)
            game.centerPressed = false;
        if(x > 160 && x < 190 && y > 231 && y < 251)
            game.rightPressed = false;
    }

    /**
     * Status 0 sends request 59 with the name, the password and two fixed strings. The answer
     * comes back through parseResponse. Any other status shows the task's description as error 11
     * instead.
     */
    public void sendLogin()
    {
        if(loginTask != null)
            if(loginTask.getStatus() == 0)
                NetManager.getInstance().sendRequest(59, game.userId, game.userPassword, "1.2.14", "3", null, null, this);
            else
            {
                game.statusText = loginTask.getDescription();
                game.errorShown = true;
                game.loginError = 11;
                game.openLoginForm();
            }
    }

    /**
     * The status value is ignored: any status reported to this handler shows error 0 on the
     * reopened form.
     */
    public void onStatus(int status)
    {
        game.errorShown = true;
        game.loginError = 0;
        game.openLoginForm();
    }

    /**
     * Must run before paint. The origin (24, 30) set here is added to every position drawn by this
     * screen.
     */
    public void loadImages()
    {
        backImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
        buttonImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        barImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
        okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
        originX = 24;
        originY = 30;
    }

    /**
     * Draw order matters: background, dialog, bars and soft keys first, then labels and fields,
     * then messages, with the press outlines on top.
     */
    public void paint(Graphics g)
    {
        ScreenRenderer.getInstance().tileFill(g, backImage);
        int barW = barImage.getWidth();
        int barH = barImage.getHeight();
        int fullW = 96;
        int barY = 26 + 26;
        int barX = 16;
        int barSpan = 40;
        ScreenRenderer.getInstance().drawDialog(g, buttonImage, "\u767B\u3000\u5F55", 8, 16775065, Graphics.TOP | Graphics.LEFT);
        // Draws two bar rows, 40 pixels apart, using a third of the bar image's width as each
        // slice.
        ScreenRenderer.getInstance().tileRows(g, barImage, 2, originX + barX, originY + barY, fullW, barW / 3, barH, barSpan);
        ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176, 208, 6, 0, 2, 3, 3, 0);
        drawLabels(g);
        drawFields(g);
        // Showing the hint and the error together drains the shared timer two per paint. When it
        // reaches 0 or below, both hide and the timer returns to 30.
        if(showingHint)
        {
            drawIncompleteHint(g);
            messageTimer--;
        }
        if(game.errorShown)
        {
            drawErrorMessage(g);
            messageTimer--;
        }
        if(messageTimer <= 0)
        {
            showingHint = false;
            game.errorShown = false;
            messageTimer = 30;
        }
        drawSelection(g);
    }

    private void drawSelection(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        if(game.leftPressed)
        {
            g.setColor(15311384);
            g.drawRect(50, 231, 30, 20);
        }
        if(game.centerPressed)
        {
            g.setColor(15311384);
            g.drawRect(105, 231, 30, 20);
        }
        if(game.rightPressed)
        {
            g.setColor(15311384);
            g.drawRect(160, 231, 30, 20);
        }
    }

    /**
     * -7 returns to the title screen. 8 or -23 submits, but only when both name and password are
     * non-empty; otherwise the hint shows. -6 opens the account form in mode 2.
     */
    private void handleKey(int k)
    {
        if(k == -7)
            game.openTitle();
        else
        if(k == 8 || k == -23)
        {
            // A complete form starts a new LoginTask that carries the credentials. An incomplete
            // one only raises the hint that paint shows.
            loggingIn = false;
            if(game.userId != null && !game.userId.equals("") && game.userPassword != null && !game.userPassword.equals(""))
            {
                game.showLoading("\u6B63\u5728\u53D1\u9001\u767B\u9646\u4FE1\u606F");
                game.showLoadingScreen();
                loginTask = new LoginTask(game, 1);
                loginTask.setCredentials(game.userId, game.userPassword);
                loginTask.start();
            } else
            {
                showingHint = true;
            }
        } else
        if(k == -6)
            game.openAccountForm(2);
    }

    /**
     * Record 1 holds the name, 2 the password and 3 the remember flag, all UTF-8. The password
     * loads only when rememberPassword is set, either here or earlier. Any exception is swallowed,
     * which can leave fields partly filled.
     */
    public void loadSavedLogin()
    {
        RecordStoreHelper store = new RecordStoreHelper();
        try
        {
            store.createStore("record_login");
            // An empty store leaves game.userId and game.userPassword as they were.
            if(store.getNumRecords() > 0)
            {
                byte userData[] = store.getRecord(1);
                game.userId = new String(userData, "UTF-8");
                byte flagData[] = store.getRecord(3);
                rememberFlag = new String(flagData, "UTF-8");
                if(rememberFlag.equals("true"))
                    game.rememberPassword = true;
                if(game.rememberPassword)
                {
                    byte passwordData[] = store.getRecord(2);
                    game.userPassword = new String(passwordData, "UTF-8");
                } else
                {
                    // Without a remembered password, any password already held in game is cleared.
                    game.userPassword = null;
                }
            }
            store.closeStore();
            store = null;
        }
        catch(Exception exception) { store.closeStore(); }
    }

    /**
     * Only response 59 is handled; other ids return -3. On success, apkState 0 reads the server
     * list and opens the server select screen. A non-zero apkState marks the version outdated.
     */
    public int parseResponse(PacketReader reader)
        throws Exception
    {
        int result = 0;
        int rsp = -1;
        rsp = reader.readUnsignedByte();
        switch(rsp)
        {
        default:
            result = -3;
            break;

        case 59:
            // Result code for request 59. TokenCodes.SUCCESS takes the version branch. Every other
            // code is a failure.
            int code = reader.readUnsignedByte();
            if(code == TokenCodes.SUCCESS)
            {
                // Both version values must be read to keep the reader aligned. Only apkState
                // decides the branch.
                int apkState = reader.readIntString();
                int jarState = reader.readIntString();
                boolean all = true;
                if(apkState == 0)
                {
                    if(all)
                    {
                        game.showLoading("\u60A8\u7684\u6E38\u620F\u7248\u672C\u5DF2\u7ECF\u662F\u5F53\u524D\u6700\u9AD8\u7248\u672C");
                        System.out.println("\u60A8\u7684\u6E38\u620F\u7248\u672C\u5DF2\u7ECF\u662F\u5F53\u524D\u6700\u9AD8\u7248\u672C");
                        serverCount = reader.readIntString();
                        serverNames = new String[serverCount];
                        serverPaths = new String[serverCount];
                        serverHosts = new String[serverCount];
                        serverUrls = new String[serverCount];
                        serverLoads = new int[serverCount];
                        for(int i = 0; i < serverCount; i++)
                        {
                            serverNames[i] = reader.readString();
                            serverHosts[i] = reader.readString();
                            serverPaths[i] = reader.readString();
                            serverUrls[i] = new StringBuffer().append("http://").append(serverHosts[i]).append(serverPaths[i]).toString();
                            serverLoads[i] = reader.readIntString();
                        }

                        // The game receives the same array objects that this screen keeps in its
                        // fields.
                        game.setServers(serverCount, serverNames, serverUrls, serverLoads, serverHosts, serverPaths);
                        game.showLoading("\u767B\u9646\u6210\u529F");
                        game.openServerSelect();
                    } else
                    {
                        System.out.println("\u60A8\u7684\u6E38\u620F\u7248\u672C\u6CA1\u6709\u8FD0\u884C\u8FC7\u767E\u5B9D\u7BB1\u7248\u672C");
                        game.openLoginForm();
                        game.errorShown = true;
                        game.loginError = 13;
                    }
                } else
                {
                    game.showLoading("\u60A8\u7684\u6E38\u620F\u9700\u8981\u5347\u7EA7");
                    System.out.println("\u60A8\u7684\u6E38\u620F\u9700\u8981\u5347\u7EA7");
                    game.errorShown = true;
                    game.loginError = 10;
                    game.versionOutdated = true;
                    game.openLoginForm();
                }
            } else
            {
                // On failure the loading text shows the numeric code, and each known code selects
                // the error that paint draws.
                game.showLoading(new StringBuffer().append("\u767B\u9646\u5931\u8D25: ").append(code).toString());
                failCount++;
                if(code == TokenCodes.ACCOUNT_IN_USE)
                {
                    game.errorShown = true;
                    game.loginError = 9;
                    game.openLoginForm();
                } else
                if(code == TokenCodes.WRONG_PASSWORD)
                {
                    game.errorShown = true;
                    game.loginError = 2;
                    game.openLoginForm();
                } else
                if(code == TokenCodes.INVALID_ACCOUNT)
                {
                    game.errorShown = true;
                    game.loginError = 3;
                    game.openLoginForm();
                } else
                {
                    // An unrecognised failure code sets no error and does not reopen the form
                    // here. The caller sees only -3.
                    result = -3;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Once a response has marked the version outdated, key 8 exits the game instead of submitting.
     * A centre tap sends key 8 as well. Other keys still reach handleKey.
     */
    public void onKey(int k)
    {
        if(game.versionOutdated && k == 8)
            Prirevel.exitGame();
        else
            handleKey(k);
    }
}
