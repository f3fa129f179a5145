package game.ui;

import app.game.level.MapScene;
import app.tokens.NetManager;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Displays the team panels: the list of players to invite, the invite prompt,
// the team screen of the leader and the team screen of a member.

public class TeamPanel {

    /** Main application instance reference. */
    private MainCanvas game = null;

    /** Background image for the panel. */
    private Image bgImage = null;

    /** Image for context menu background. */
    private Image menuImage = null;

    /** Image for Title Bar. */
    private Image titleImage = null;

    /** UI Image for team list headers. */
    private Image headerImage = null;

    /** Panel origin coordinates. */
    private int originX = 0;
    private int originY = 0;

    /** Whether the "team full" notice is shown. */
    private boolean fullNotice;

    /** Frame counter that hides the notice when it wraps around. */
    int blinkCounter = 0;

    private int bottomY = 60;

    /** Height per row item in a list. */
    private int rowHeight = 19;

    /** Currently selected index in a list (-1 = header row). */
    private int selectedIndex = 0;

    /** Active processing mode state. */
    private int mode = -1;

    /** Currently selected context menu option index. */
    private int menuIndex = 0;

    /** No/Yes options of the invite prompt. */
    private String[] options = null;

    /** Choice on the header row of the leader's team screen (0 = invite, 1 = leave). */
    private int leaveChoice = 0;

    /** True if user selection resides on list header panel. */
    private boolean onHeader = false;

    /** Items of the member action menu. */
    private String[] menuItems = null;

    /** Whether an action context menu is open. */
    private int menuOpen = 0;

    /** List rendering parameters. */
    private int scrollOffset = 0;
    /**
     * Visible rows in the invite list (mode 63).
     */
    private int maxVisible = 5;
    /**
     * Visible member rows on the leader's screen (mode 66).
     */
    private int inviteRows = 2;
    /**
     * Visible member rows on a member's screen (mode 67).
     */
    private int leaveRows = 3;

    /** Member names. */
    private String[] names = null;

    /** Level strings paired with names. */
    private String[] levels = null;

    /**
     * Instantiates the Team window controller.
     * @param scene Game rendering instance.
     */
    public TeamPanel(MainCanvas scene) {
        game = scene;
    }

    // ------------------------------------------------------------------
    // Resource Management
    // ------------------------------------------------------------------

    /** Releases the images and option lists. */
    public void releaseImages() {
        bgImage = null;
        menuImage = null;
        options = null; menuItems = null;
        titleImage = null; headerImage = null;
        
        // Requests a collection once the image references are dropped.
        System.gc();
    }

    /** Drops the game reference. */
    public void detach() {
        // After this, handleKey must not be called, since every key path reads game.
        game = null;

        System.gc();
    }

    /**
     * Draws the team-full notice and advances its counter.
     * @param g Graphics context.
     */
    public void drawOverlay(Graphics g) {
        if (fullNotice) {
            int pX = originX + 28, pY = originY + 80;
            
            // Text offset inside the notice box
            int bgOffsetX = 9, bgOffsetY = 11;

            ScreenRenderer.getInstance().drawBackgroundBox(g);
            ScreenRenderer.getInstance().drawText(g, "\u961f\u4f0d\u4e0a\u96505\u4eba", pX + bgOffsetX, pY + bgOffsetY - 2, 14145495, Graphics.LEFT | Graphics.TOP);
        }

        // Hides the notice once the counter wraps around
        blinkCounter++;
        // The counter runs on every call, even while no notice is shown, and cycles through 0 to
        // 10. The notice is cleared when it wraps, so it stays visible for anywhere from 1 to 11
        // calls depending on the counter's phase when it was raised.
        blinkCounter = blinkCounter > 10 ? 0 : blinkCounter;
            
        if (blinkCounter == 0) {
            fullNotice = false;
        }
    }

    // ------------------------------------------------------------------
    // Render Methods
    // ------------------------------------------------------------------

    /**
     * Draws the list of players that can be invited.
     * @param g Graphics context.
     */
    private void drawMemberList(Graphics g) {
        int colX = 32, rowY = 36;
            
        ScreenRenderer.getInstance().drawDigitCounters(g, bgImage, 176, 208, 6, 0, 1, -1, 2, 60);

        if (names == null) return;

        // Clip drawing region
        g.setClip(0, 0, 176, 208);

        // The visible row count is the smaller of the name count and maxVisible, and row i shows
        // names[i + scrollOffset].
        int rowCount = names.length > maxVisible ? maxVisible : names.length;
        for (int i = 0; i < rowCount; i++) {
            int idx = i + scrollOffset;
            int textColor = selectedIndex == i ? 16776960 : 14145495;
            
            ScreenRenderer.getInstance().drawText(g, names[idx], originX + colX, originY + rowY + i * rowHeight, textColor, Graphics.LEFT | Graphics.TOP);
            
            // levels is indexed in step with names, so it must be at least as long.
            String levelStr = "Lv  " + levels[idx];
            
            // Secondary horizontal level column offset
            int lvOffsetX = 60;
            ScreenRenderer.getInstance().drawText(g, levelStr, originX + colX + lvOffsetX, originY + rowY + i * rowHeight, textColor, Graphics.LEFT | Graphics.TOP);
                
        }
    }

    /**
     * Draws Title section header.
     */
    private void drawTitle(Graphics g, int width, int textLength) {
        String title = "\u7ec4\u3000\u961f";
        
        int iconSize = 8;
        ScreenRenderer.getInstance().drawDialog(g, titleImage, title, iconSize, 16775065, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws three horizontal bands of an image strip stacked at the given position.
     */
    private void drawSlicedImage(Graphics g, Image img, int x, int y, int anchor) {
        int iw = img.getWidth(), ih = img.getHeight();
        int part1 = ih / 3, part2 = ih / 6;

        g.setClip(x, y, iw, part1);
        g.drawImage(img, x, y, anchor);

        g.setClip(x, y + part1, iw, part2);
        // With a height divisible by six the second band lands on the image's middle rows; for a
        // 60-pixel image, part1 = 20 and part2 = 10, so this band shows image rows 20 to 29 at
        // y+20 to y+29.
        g.drawImage(img, x, y + part1 - part2 * 2, anchor);

        // The last band is drawn 2*part2 - part1 pixels above its clip top. For a 60-pixel image
        // it shows rows 40 to 59 at y+30, so the stacked strip is 50 pixels tall rather than 60.
        g.setClip(x, y + part1 + part2, iw, ih / 3);
        g.drawImage(img, x, y + part1 + part2 - part1 * 2, anchor);
    }

    /**
     * Draws the leader's team screen with the invite/leave options and the member action menu.
     * @param g Graphics context.
     */
    private void drawInviteScreen(Graphics g) {
        int colX = 28, rowY = 64;
            
        // Background depends on whether the header row is selected
        if (selectedIndex == -1) {
            ScreenRenderer.getInstance().drawDigitCounters(g, bgImage, 176, 208, 6, 0, 1, -1, 2, 60);
        } else {
            ScreenRenderer.getInstance().drawDigitCounters(g, bgImage, 176, 208, 6, 0, -1, -1, 1, 60);
        }

        int inviteColor = 15577133;
        int leaveColor = 15577133;

        // Highlight upper selector row options
        if (selectedIndex == -1) {
            // On the header row, leaveChoice 0 highlights the first option and any other value
            // highlights the second.
            if (leaveChoice == 0) inviteColor = 16776960;
            else leaveColor = 16776960;
        } else {
            inviteColor = 15577133;
            leaveColor = 15577133;
        }

        ScreenRenderer.getInstance().drawText(g, "\u9080\u8bf7", originX + 26, originY + 40, inviteColor, Graphics.LEFT | Graphics.TOP);
        ScreenRenderer.getInstance().drawText(g, "\u79bb\u961f", originX + 26, originY + 60, leaveColor, Graphics.LEFT | Graphics.TOP);

        // Header image is only drawn when there are at least two members
        if (names.length >= 2) {
            g.drawImage(headerImage, originX + colX - 15, originY + rowY + 22, 0);
        }

        // The leader's screen shows at most inviteRows members at a time.
        int rowCount = names.length > inviteRows ? inviteRows : names.length;
        for (int i = 0; i < rowCount; i++) {
            int idx = i + scrollOffset;
            int textColor = selectedIndex == i ? 16776960 : 14145495;
            
            ScreenRenderer.getInstance().drawText(g, names[idx], originX + colX, originY + rowY + 20 + i * rowHeight, textColor, Graphics.LEFT | Graphics.TOP);
            ScreenRenderer.getInstance().drawText(g, levels[idx], originX + colX + 50, originY + rowY + 20 + i * rowHeight, textColor, Graphics.LEFT | Graphics.TOP);
        }

        // Action menu for the selected member
        if (menuOpen == 1 && !onHeader) {
            // The menu opens beside the highlighted member row, so it moves down by rowHeight for
            // each row.
            int menuX = originX + colX + 60, menuY = originY + rowY + selectedIndex * rowHeight - 5;
            drawSlicedImage(g, menuImage, menuX - 10, menuY - 2, Graphics.LEFT | Graphics.TOP);
            
            // The sliced image leaves the clip set to its last band, so the clip must be widened
            // again before the menu text, or the text would be cut off.
            g.setClip(0, 0, 176, 208);
            for (int j = 0; j < menuItems.length; j++) {
                int itemColor = menuIndex == j ? 16776960 : 14145495;
                ScreenRenderer.getInstance().drawText(g, menuItems[j], menuX, menuY + j * rowHeight, itemColor, Graphics.LEFT | Graphics.TOP);
                
            }
        }
    }

    /**
     * Draws the No/Yes invite confirmation window.
     */
    private void drawInvitePrompt(Graphics g) {
        int dialogX = originX + 4, dialogY = originY + 50;
        
        // Offsets to draw title and choices inside popup
        int titleOffsetX = 39, titleOffsetY = 6;

        ScreenRenderer.getInstance().drawBackgroundBox(g);
        ScreenRenderer.getInstance().drawText(g, "\u9080\u8bf7\u7ec4\u961f", dialogX + titleOffsetX, dialogY + titleOffsetY, 14145495, Graphics.LEFT | Graphics.TOP);

        // Display No / Yes pair
        int optOffsetX = 25, optMarginY = 30;
        
        ScreenRenderer.getInstance().drawMenuItems(g, options, dialogX + optOffsetX, dialogY + 21, rowHeight + optMarginY, selectedIndex, 16776960, 1);
            
    }

    /**
     * Draws a member's team screen with the leave option.
     * @param g Graphics context.
     */
    private void drawLeaveScreen(Graphics g) {
        int colX = 28, rowY = 64;
        
        if (selectedIndex == -1) {
            ScreenRenderer.getInstance().drawDigitCounters(g, bgImage, 176, 208, 6, 0, 1, -1, 2, 60);
        } else {
            ScreenRenderer.getInstance().drawDigitCounters(g, bgImage, 176, 208, 6, 0, -1, -1, 1, 60);
        }

        // Only the header row (-1) highlights the leave option.
        int leaveColor = selectedIndex == -1 ? 16776960 : 15577133;
        ScreenRenderer.getInstance().drawText(g, "\u79bb\u961f", originX + 26, originY + 40, leaveColor, Graphics.LEFT | Graphics.TOP);

        if (names.length >= 2) {
            // Top alignment offset
            int topOffsetY = 10;
            g.drawImage(headerImage, originX + colX - 12, originY + rowY + topOffsetY, 0);
        }

        int rowCount = names.length > leaveRows ? leaveRows : names.length;
        for (int i = 0; i < rowCount; i++) {
            int idx = i + scrollOffset;
            int textColor = selectedIndex == i ? 16776960 : 14145495;
            
            ScreenRenderer.getInstance().drawText(g, names[idx], originX + colX, originY + rowY + i * rowHeight, textColor, Graphics.LEFT | Graphics.TOP);
            ScreenRenderer.getInstance().drawText(g, levels[idx], originX + colX + 50, originY + rowY + i * rowHeight, textColor, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws loading network prompt.
     */
    private void drawWaiting(Graphics g) {
        String msg = "\u7f51\u7edc\u8fde\u63a5\u8bf7\u7a0d\u5019...";
            
        // Label position
        int textX = 34, textY = 74;
        ScreenRenderer.getInstance().drawBackgroundBox(g);
        ScreenRenderer.getInstance().drawText(g, msg, textX, textY, 16776960, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Loads the panel images and sets up the given screen mode.
     * @param id Operation id state.
     */
    public void setMode(int id) {
        // The images are loaded again on every mode change, so setMode must run after
        // releaseImages before the panel is painted.
        bgImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/butl2.bin", 0L);
        titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");

        originX = 24;
        originY = 30;

        mode = id;
        // Every mode starts on row 0; modes 66 and 67 then move the selection to the header row
        // (-1). scrollOffset is not reset here.
        selectedIndex = 0;

        switch (mode) {
            case 65:
                // Initialize No/Yes invite choice
                options = new String[2];
                options[0] = "\u5426";
                options[1] = "\u662f";
                break;
            case 66:
                // Initialize Main Team controls
                selectedIndex = -1;
                onHeader = true;
                menuImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
                
                try {
                    headerImage = Image.createImage("/res/header.png");
                } catch (Exception ex) {}

                menuItems = new String[3];
                menuItems[0] = "\u5f00\u9664";
                menuItems[1] = "\u961f\u957f";
                menuItems[2] = "\u53d6\u6d88";
                break;
            case 67:
                try {
                    headerImage = Image.createImage("/res/header.png");
                } catch (Exception ex) {}
                selectedIndex = -1;
                break;
        }
    }

    /**
     * Core logic drawing branch based on state ID.
     * @param g Graphics context.
     */
    public void paint(Graphics g) {
        // While the notice is up, only the overlay is painted and the current screen is not drawn
        // underneath it.
        if (fullNotice) {
            drawOverlay(g); 
        } else {
            switch (mode) {
                case 63:
                    drawTitle(g, 208, 3);
                    drawMemberList(g);
                    break;
                case 65:
                    drawInvitePrompt(g);
                    break;
                case 66:
                    drawTitle(g, 208, 3);
                    drawInviteScreen(g);
                    break;
                case 67:
                    drawTitle(g, 208, 3);
                    drawLeaveScreen(g);
                    break;
                case -1:
                    drawWaiting(g);
                    break;
            }
        }
    }

    /**
     * Dispatches client key inputs based on open screen states.
     * @param key Key code.
     */
    public void handleKey(int key) {
        // The close key works in every mode except waiting mode (-1).
        if (key == -7 && mode != -1) {
            game.subScreen = -1;
        }

        switch (mode) {
            case 63:
                switch (key) {
                    // Invite / Select
                    case -6:
                    case 8:
                        game.subScreen = -1;
                        // selectedIndex is a row on screen, so the scroll offset is added to reach
                        // the name. With 8 names, 5 visible rows and scrollOffset 3, row 4 selects
                        // names[7].
                        int targetIdx = selectedIndex + scrollOffset;
                        // A 71 reply with nobody to invite: the list just closes.
                        if (targetIdx >= names.length) break;
                        
                        NetManager.getInstance().sendCommand(69, game.userId, 
                            game.roleName, game.mapCode, 
                            names[targetIdx], null, null, game);
                        
                        game.addMessage("\u4f60\u9080\u8bf7\u4e86" + names[targetIdx] + "\u52a0\u5165\u4f60\u7684\u961f\u4f0d");
                        System.out.println(targetIdx + "  =====");
                        break;
                    case 1: // Up
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case 6: // Down
                        // The highlight moves down until the last visible row or the last name,
                        // and only then does the list scroll. For lists no longer than maxVisible,
                        // names.length - maxVisible is zero or negative, so the list never
                        // scrolls.
                        if (selectedIndex < maxVisible - 1 && selectedIndex < names.length - 1) {
                            selectedIndex++;
                        } else if (scrollOffset < names.length - maxVisible) {
                            scrollOffset++;
                        }
                        break;
                }
                break;
            case 65:
                switch (key) {
                    case 2: // Left
                        // Left and Right step the choice in opposite directions and wrap around,
                        // so selectedIndex always stays between 0 and options.length - 1.
                        selectedIndex++;
                        if (selectedIndex > options.length - 1) selectedIndex = 0;
                        break;
                    case 5: // Right
                        selectedIndex--;
                        if (selectedIndex < 0) selectedIndex = options.length - 1;
                        break;
                    case 8: // Select choice line
                        // Choice 0 closes the prompt; any other choice requests the player list.
                        if (selectedIndex == 0) {
                            game.subScreen = -1;
                        } else {
                            // Request the player list and wait for the answer
                            NetManager.getInstance().sendPositionCommand(71, MapScene.getInstance().role.getX(), 
                                MapScene.getInstance().role.getY(), Integer.parseInt("3"), 
                                game.userId, game.roleName, game.mapCode, game);
                            
                            // Waiting mode has no key case, and the close key is ignored in it, so
                            // only a later setMode call leaves this state.
                            mode = -1;
                        }
                        break;
                }
                break;
            case 66:
                switch (key) {
                    // Send Request / Leave
                    case -6:
                        // This key acts only on the header row with no menu open; on a member row
                        // it does nothing.
                        if (menuOpen == 0 && onHeader) {
                            if (leaveChoice == 1) {
                                System.out.println("\u53d1\u79bb\u961f\u6307\u4ee4");
                                // The leader leaving sends names[0], while a member leaving sends
                                // the player's own name.
                                NetManager.getInstance().sendCommand(73, game.userId, 
                                    names[0], null, null, null, null, game);
                                
                                game.subScreen = -1;
                            } else {
                                System.out.println("\u53d1\u73a9\u5bb6\u5217\u8868\u6307\u4ee4");
                                
                                // An invite is sent only while fewer than 5 names are listed.
                                // Otherwise the full notice is raised and the mode stays
                                // unchanged.
                                if (names.length < 5) {
                                    NetManager.getInstance().sendPositionCommand(71, MapScene.getInstance().role.getX(), 
                                        MapScene.getInstance().role.getY(), Integer.parseInt("3"), 
                                        game.userId, game.roleName, game.mapCode, game);
                                    
                                    mode = -1;
                                } else {
                                    fullNotice = true;
                                }
                            }
                        }
                        break;
                    case 1: // Up
                        if (menuOpen == 0) {
                            if (!onHeader) {
                                if (selectedIndex > 0) {
                                    selectedIndex--;
                                } else if (scrollOffset > 0) {
                                    scrollOffset--;
                                } else {
                                    // Up on the top row with nothing scrolled returns to the
                                    // header row, marked by selectedIndex -1.
                                    selectedIndex = -1;
                                    onHeader = true;
                                }
                            } else {
                                leaveChoice = 0;
                            }
                        } else {
                            // With the menu open, Up and Down cycle through its items and wrap at
                            // both ends.
                            menuIndex--;
                            if (menuIndex < 0) menuIndex = menuItems.length - 1;
                        }
                        break;
                    case 6: // Down
                        if (menuOpen == 0) {
                            if (!onHeader) {
                                // The same scrolling rule applies with two visible rows, so with 4
                                // members scrollOffset can reach 2.
                                if (selectedIndex < inviteRows - 1 && selectedIndex < names.length - 1) {
                                    selectedIndex++;
                                } else if (scrollOffset < names.length - inviteRows) {
                                    scrollOffset++;
                                }
                            } else {
                                // Two Down presses walk the header from the first option to the
                                // second and then into the list. Once leaveChoice passes 1,
                                // selection moves to row 0 of the members.
                                leaveChoice++;
                                if (leaveChoice > 1) {
                                    // Up back to the header lands on the second option, as drawn.
                                    leaveChoice = 1;
                                    onHeader = false;
                                    selectedIndex = 0;
                                }
                            }
                        } else {
                            menuIndex++;
                            if (menuIndex > menuItems.length - 1) menuIndex = 0;
                        }
                        break;
                    case 8: // Select action panel option
                        if (!onHeader) {
                            if (menuOpen == 0) {
                                // The first select on a member opens the action menu with its
                                // first item highlighted, and the second select runs the
                                // highlighted item.
                                menuOpen = 1;
                                menuIndex = 0;
                            } else {
                                switch (menuIndex) {
                                    case 0:
                                        game.subScreen = -1;
                                        System.out.println("\u5f00\u9664");
                                        // The name is taken from the highlighted row plus the
                                        // scroll offset, as in the list.
                                        NetManager.getInstance().sendCommand(73, game.userId, 
                                            names[selectedIndex + scrollOffset], null, null, null, null, game);
                                        break;
                                    case 1:
                                        System.out.println("\u961f\u957f");
                                        break;
                                    case 2:
                                        menuOpen = 0;
                                        break;
                                }
                            }
                        }
                        break;
                }
                break;
            case 67:
                switch (key) {
                    // Leave team
                    case -6:
                        if (selectedIndex == -1) {
                            System.out.println("\u53d1\u79bb\u961f\u6307\u4ee4");
                            NetManager.getInstance().sendCommand(73, game.userId, 
                                game.roleName, null, null, null, null, game);
                            
                            game.subScreen = -1;
                        }
                        break;
                    case 1: // Selector move Up
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else if (scrollOffset > 0) {
                            scrollOffset--;
                        } else {
                            // Up on the top row with nothing scrolled returns to the header row;
                            // only there does the -6 key act.
                            selectedIndex = -1;
                        }
                        break;
                    case 6: // Selector move Down
                        if (selectedIndex < leaveRows - 1 && selectedIndex < names.length - 1) {
                            selectedIndex++;
                        } else if (scrollOffset < names.length - leaveRows) {
                            scrollOffset++;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Sets the member names and levels shown in the lists.
     */
    public void setMembers(String[] nameList, String[] levelList) {
        // The arrays are stored as given, so later changes by the caller show up on the next
        // paint.
        names = nameList;
        levels = levelList;
    }

    /**
     * Forwards a key press to handleKey.
     */
    public void keyPressed(int key) {
        handleKey(key);
    }
}
