/*
 * Draws a two-level popup menu over the game canvas and turns key presses into screen changes or
 * network requests. open loads the frame sheet and fills the top-level labels and the per-entry
 * submenu arrays, so it must run before paint or a key touches them. paint draws the top list at
 * menuLevel 0, or the submenu chosen by menuIndex plus the top list at level 1, then a timed
 * notice and a loading indicator. Keys arrive through onKey, which drops them while waitingReply
 * is set; requests 49, 50 and 83 name this object as handler, so parseResponse or onStatus later
 * clear that flag and open the next screen.
 */
package app.ui;

import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.player.RankEntry;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;
import prirevel.MainCanvas;

public class MainMenu implements ResponseHandler {
	/**
	 * Owner canvas whose screen-opening methods and shared fields (messageBar, subScreen,
	 * stallOpen, userId) the menu drives; releaseGame nulls it, so it must only be called once no
	 * more keys or replies reach this menu.
	 */
	private MainCanvas game;

	/**
	 * Sheet cut up by the frame helpers: all pieces are 41 wide, the top part starts at sheet y 0,
	 * a repeat strip sits at y 17, and the 17-pixel bottom edge is at y 85.
	 */
	private Image frameImage = null;

	private String[] itemMenu = null;

	private String[] interactMenu = null;

	private String[] partyMenu = null;

	private String[] chatMenu = null;

	private String[] mailMenu = null;

	private String[] profileMenu = null;

	private String[] systemMenu = null;

	/**
	 * Submenu list in use at level 1; it is assigned only during paint, and handleKey wraps
	 * itemIndex over its length.
	 */
	private String[] currentItems = null;

	private String[] topMenuItems = null;

    private int topY = 5;

    private int textX = 15;

	/**
	 * Selected top-level entry, kept in 0 to 6 by wrapping at both ends.
	 */
	private int menuIndex = 0;

	/**
	 * Selected entry inside currentItems; reset to 0 when backing out of a submenu or by
	 * resetCursor, so each submenu opens at its first entry.
	 */
	private int itemIndex = 0;

	/**
	 * 0 shows only the top list; 1 also shows the submenu for menuIndex.
	 */
	private int menuLevel = 0;

	/**
	 * While set, paint shows the fixed notice for messageTimer paints, and keys 1 and 6 do not
	 * move the cursor.
	 */
	private boolean showingNotice = false;

	/**
	 * Paints left for the notice; counted down only while the notice shows and restored to 30 when
	 * it reaches 0.
	 */
	private int messageTimer = 30;

	/**
	 * Set when a request is sent; blocks every key in onKey and makes paint draw the loading text
	 * until a reply or a status clears it.
	 */
	private boolean waitingReply = false;

	/**
	 * Cycles 0 to 9; the dots are drawn on even values, so they blink on five of every ten paints.
	 */
	private int loadingFrame = 0;

	/**
	 * Account type given to open; the value 1 makes several entries show the notice instead of
	 * acting.
	 */
	private int roleType = -1;

	public MainMenu(MainCanvas game) {
		this.game = game;
	}

	public void releaseImages() {
        frameImage = null;
		// Drops the sheet and the label arrays; open must run again before the menu is painted or
		// scrolled.
		itemMenu = interactMenu = chatMenu = mailMenu = profileMenu = systemMenu = currentItems = topMenuItems = null;
	}

	public void releaseGame() {
		game = null;
	}

	private int highLightColor = 0xffff00;

	/**
	 * Mode 0 draws the notice text; any other mode draws the loading text at x 36 with blinking
	 * dots at x 106 on the same row.
	 */
	private void drawStatus(Graphics canvas, int mode) {
		ScreenRenderer.getInstance().drawBackgroundBox(canvas);
        String drawMessage = null;
        switch (mode)
        {
            case 0:
            {
                drawMessage = "此功能暂不开放";
                break;
            }
            default:
            {
                drawMessage = "数据读取中";
                if (loadingFrame % 2 == 0) {
                    // The clip is widened to the full 176x208 screen so a clip left by earlier
                    // drawing cannot cut off the dots.
                    canvas.setClip(0,0,176,208);
                    ScreenRenderer.getInstance().drawText( canvas,"....", 106, 84,
                            0xd7d7d7,Graphics.LEFT | Graphics.TOP);
                }
                ++loadingFrame;
                if (loadingFrame == 10) {
                    loadingFrame = 0;
                }
                break;
            }
        }
        ScreenRenderer.getInstance().drawText( canvas,drawMessage, 36, 84,
                0xd7d7d7,Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Each frame helper stacks a top part of the sheet with the 17-pixel bottom edge below it;
     * this one is 17 + 17 = 34 pixels tall.
     */
    private void drawSmallFrame(Graphics canvas, int x, int y) {
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y,0,0,41,17,Graphics.LEFT | Graphics.TOP);
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y + 17,0,85,41,17,Graphics.LEFT |
                Graphics.TOP);
    }

    /**
     * 51 + 17 = 68 pixels tall in all.
     */
    private void drawTallFrame(Graphics canvas, int x, int y) {
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y,0,0,41,51,Graphics.LEFT | Graphics.TOP);
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y + 51,0,85,41,17,Graphics.LEFT |
                Graphics.TOP);
    }

    /**
     * 68 + 17 = 85 pixels tall in all.
     */
    private void drawMediumFrame(Graphics canvas, int x, int y) {
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y,0,0,41,68,Graphics.LEFT | Graphics.TOP);
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y + 68,0,85,41,17,Graphics.LEFT |
                Graphics.TOP);
    }

    /**
     * Sheet rows 0 to 85, then the strip from sheet y 17 again at y+85, then the bottom edge at
     * y+102, giving 119 pixels.
     */
    private void drawWideFrame(Graphics canvas, int x, int y) {
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y,0,0,41,85,Graphics.LEFT | Graphics.TOP);
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y + 85,0,17,41,17,Graphics.LEFT |
                Graphics.TOP);
        ScreenRenderer.getInstance().drawImageClipped(canvas,frameImage,x,y + 102,0,85,41,17,Graphics.LEFT |
                Graphics.TOP);
    }

    private void drawTopMenu(Graphics canvas) {
		// The frame sits 14 pixels below topY at x 10, and the labels start 6 pixels inside it
		// with menuIndex highlighted.
		int y = topY + 14;

		drawWideFrame(canvas, 10, y);

        ScreenRenderer.getInstance().drawMenuItems(canvas,topMenuItems,16,y + 6,textX,menuIndex,highLightColor,
                0);

    }

    /**
     * Picks the array for menuIndex, draws a frame sized to it at x 52 (18 + 34), then its labels
     * at x 59 with itemIndex highlighted. A menuIndex outside 0 to 6 leaves currentItems as it
     * was.
     */
    private void drawSubMenu(Graphics canvas) {
		int subMenuX = 10;
		int y = 8 + topY;
		int yIncrement = 6;
		switch (menuIndex) {
		case 0:
			currentItems = itemMenu;
            // The six-entry lists (entries 0, 1 and 6) use the whole frame image instead of a cut
            // frame.
            ScreenRenderer.getInstance().drawImageFull(canvas,frameImage,18 + 34,y,Graphics.LEFT | Graphics.TOP);
            break;
		case 1:
			currentItems = interactMenu;
            ScreenRenderer.getInstance().drawImageFull(canvas,frameImage,18 + 34,y,Graphics.LEFT | Graphics.TOP);
            break;
		case 2:
			currentItems = partyMenu;
			drawSmallFrame(canvas, 18 + 34, y + 3);
			break;
		case 3:
			currentItems = chatMenu;
			drawMediumFrame(canvas, 18 + 34, y);
			break;
		case 4:
			currentItems = mailMenu;
			drawTallFrame(canvas, 18 + 34, y);
			break;
		case 5:
			currentItems = profileMenu;
			drawMediumFrame(canvas, 18 + 34, y);
			break;
		case 6:
			currentItems = systemMenu;
            ScreenRenderer.getInstance().drawImageFull(canvas,frameImage,18 + 34,y,Graphics.LEFT | Graphics.TOP);
            break;
		}
        ScreenRenderer.getInstance().drawMenuItems(canvas,currentItems,subMenuX + 49,y + yIncrement - 1,textX,
                itemIndex,highLightColor,0);

    }

	/**
	 * accountType is kept as roleType; the array sizes set here fix the range itemIndex wraps over
	 * in each submenu.
	 */
	public void open(int accountType) {
		roleType = accountType;
		frameImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
		itemMenu = new String[6];
		interactMenu = new String[6];
		partyMenu = new String[2];
		chatMenu = new String[5];
		mailMenu = new String[4];
		profileMenu = new String[5];
		systemMenu = new String[6];
		topMenuItems = new String[7];

		itemMenu[0] = "道具";
		itemMenu[1] = "装备";
		itemMenu[2] = "属性";
		itemMenu[3] = "状态";
		itemMenu[4] = "技能";
		itemMenu[5] = "任务";
		interactMenu[0] = "地图";
		interactMenu[1] = "查看";
		interactMenu[2] = "交易";
		interactMenu[3] = "P K";
		interactMenu[4] = "摆摊";
		interactMenu[5] = "购买";
		partyMenu[0] = "队伍";
		partyMenu[1] = "帮派";
		chatMenu[0] = "全体";
		chatMenu[1] = "区域";
		chatMenu[2] = "队伍";
		chatMenu[3] = "行会";
		chatMenu[4] = "ＧＭ";
		mailMenu[0] = "记录";
		mailMenu[1] = "私聊";
		mailMenu[2] = "好友";
		mailMenu[3] = "信箱";
		profileMenu[0] = "状态";
		profileMenu[1] = "试练";
		profileMenu[2] = "修行";
		profileMenu[3] = "探索";
		profileMenu[4] = "召唤";
		systemMenu[0] = "设置";
		systemMenu[1] = "频道";
		systemMenu[2] = "帮助";
		systemMenu[3] = "客服";
		systemMenu[4] = "关于";
		systemMenu[5] = "退出";
		topMenuItems[0] = "个人";
		topMenuItems[1] = "区域";
		topMenuItems[2] = "社交";
		topMenuItems[3] = "聊天";
		topMenuItems[4] = "密谈";
		topMenuItems[5] = "元神";
		topMenuItems[6] = "系统";
	}

	/**
	 * At level 1, entry 5 falls back to level 0 without drawing a submenu. Entries 1 and 2 under
	 * roleType 1 only set currentItems so the cursor still has a list to wrap over. Any other
	 * entry draws its submenu, and the top list is drawn after it.
	 */
	public void paint(Graphics canvas) {
		switch (menuLevel) {
		case 0:
			drawTopMenu(canvas);
            break;
		case 1:
			if (menuIndex == 5) {
				menuLevel = 0;
			} else if (((menuIndex == 1) && (roleType == 1))
					|| ((menuIndex == 2) && (roleType == 1))) {
				currentItems = interactMenu;
			} else {
				drawSubMenu(canvas);
			}

            drawTopMenu(canvas);
            break;
		}

		// The notice counts down once per paint and hides at 0, so it lasts 30 paints before the
		// timer resets.
		if (showingNotice) {
			drawStatus(canvas, 0);
			messageTimer--;
		}
		if (messageTimer == 0) {
			showingNotice = false;
			messageTimer = 30;
		}
		// Drawn last, after the menus and the notice, for as long as a reply is pending.
		if (waitingReply == true) {
			drawStatus(canvas, 1);
		}
	}

	/**
	 * Key codes -6 and 8 select, -7 goes back, 1 moves to the previous entry and 6 to the next,
	 * with wraparound.
	 */
	private void handleKey(int keyCode) {
		switch (keyCode) {
		case -6:
		case 8:
			switch (menuLevel) {
			case 0:
				// Entry 5, and entries 1 and 2 for roleType 1, raise the notice and stay at level
				// 0 instead of opening a submenu.
				if ((menuIndex == 5) || ((menuIndex == 1) && (roleType == 1))
						|| ((menuIndex == 2) && (roleType == 1))) {
					showingNotice = true;
					menuLevel = 0;
				} else {
					menuLevel = 1;
				}
				break;
			case 1:
				switch (menuIndex) {
				case 0:
					switch (itemIndex) {
					case 0:
						game.openInventory();
						break;
					case 1:
						game.openEquip("", "", 0);
						break;
					case 2:
						showingNotice = true;
						break;
					case 3:
						game.openStats();
						break;
					case 4:
						game.openSkills();
						break;
					case 5:
						game.openTaskList();
						break;
					}
					break;
				case 1:
					// For roleType 1 the notice is raised, but the action picked below still runs.
					if (roleType == 1) {
						showingNotice = true;
					}
					switch (itemIndex) {
					case 0:
						showingNotice = true;
						break;
					case 1:
						// Request 50 carries the role's map position and map code; parseResponse
						// handles the reply and opens the player list.
						waitingReply = true;
						int tempX = MapScene.getInstance().role.getX();
						int tempY = MapScene.getInstance().role.getY();
						NetManager.getInstance().sendRequest(
								50, tempX, tempY, 1, game.userId,
								game.roleName, game.mapCode, this);
						break;
					case 2:
						showingNotice = true;
						break;
					case 3:
						showingNotice = true;
						break;
					case 4:
						game.openInput(73, 0, 0);
						break;
					case 5:
						// The reply to request 83 opens stall screen 71, or closes the sub screen
						// and shows error 6.
						waitingReply = true;
						int nTempX = MapScene.getInstance().role.getX();
						int nTempY = MapScene.getInstance().role.getY();
						NetManager.getInstance().sendRequest(83, nTempX, nTempY, 0,
								game.userId, game.roleName, game.mapCode,
								this);
						break;
					}
					break;
				case 2:
					if (roleType == 1) {
						showingNotice = true;
					}
					switch (itemIndex) {
					case 0:
						handleTeamAction();
						break;
					case 1:
						showingNotice = true;
						break;
					}
					break;
				case 3:
					switch (itemIndex) {
					case 0:
						game.openInput(54, 1, 0);
						break;
					case 1:
						game.openInput(54, 2, 0);
						break;
					case 2:
						showingNotice = true;
						break;
					case 3:
						showingNotice = true;
						break;
					case 4:
						showingNotice = true;
						break;
					}
					break;
				case 4:
					switch (itemIndex) {
					case 0:
						game.openSocial(60);
						break;
					case 1:
						// The last private text (messageBar.hint) is cleared before the social screen
						// 61 opens.
						game.messageBar.hint = null;
						game.openSocial(61);
						break;
					case 2:
						// Request 49 is sent without a map code; its reply refills
						// messageBar.buffer and opens social screen 62.
						waitingReply = true;
						int tempX = MapScene.getInstance().role.getX();
						int tempY = MapScene.getInstance().role.getY();
						NetManager.getInstance().sendRequest(49, tempX, tempY, 0, game.userId,
								game.roleName, null, this);
						break;
					case 3:
						showingNotice = true;
						break;
					}
					break;
				case 5:
					showingNotice = true;
					break;
				case 6:
					switch (itemIndex) {
					case 0:
						showingNotice = true;
						break;
					case 1:
						showingNotice = true;
						break;
					case 2:
						game.openHelp("2");
						break;
					case 3:
						game.openService("2");
						break;
					case 4:
						game.openAbout();
						break;
					case 5:
						if (roleType == 1) {
							showingNotice = true;
						} else {
							game.openPauseMenu();
						}
						break;
					}
					break;
				}
				break;
			}
			break;
		case -7:
			// Back from a submenu returns to the top level with itemIndex reset, while menuIndex
			// is kept. At the top level it closes the menu, or opens goods screen 69 first if a
			// stall was left open.
			if (menuLevel == 1) {
				menuLevel = 0;
				itemIndex = 0;
			} else {
				if (game.stallOpen) {
					game.stallOpen = false;
					game.openStall(69, 0);
				} else {
					game.subScreen = -1;
				}
			}
			break;
		// Frozen while the notice shows. At level 0 it wraps menuIndex, for example from 0 to 6;
		// at level 1 it wraps itemIndex, for example from 0 to 1 in the two-entry party list.
		case 1:
			if (!showingNotice) {
				if (menuLevel == 0) {
					--menuIndex;
					if (menuIndex < 0) {
						menuIndex = topMenuItems.length - 1;
					}
					break;
				}
				--itemIndex;
				if (itemIndex < 0) {
					itemIndex = currentItems.length - 1;
				}
			}
			break;
		// Same as key 1 in the other direction: past the last entry it wraps to 0, for example
		// menuIndex 6 to 0.
		case 6:
			if (!showingNotice) {
				if (menuLevel == 0) {
					++menuIndex;
					if (menuIndex > topMenuItems.length - 1) {
						menuIndex = 0;
					}
					break;
				}
				++itemIndex;
				if (itemIndex > currentItems.length - 1) {
					itemIndex = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every reply starts with a command byte and a status byte, followed by a count read with
	 * readIntString and that many entries. A status that is not OK returns -2, and onStatus then
	 * clears waitingReply. An unknown command returns 0 after reading only its first byte.
	 */
	public int parseResponse(PacketReader r) throws Exception {
		int response = 0;
		int currentCMD = r.readUnsignedByte();
		if (currentCMD == 49) {
			int friendStatus = r.readUnsignedByte();
			if (friendStatus != TokenCodes.RESULT_OK) {
				return -2;
			}
			int total = r.readIntString();
			// The buffer is cleared before the count is checked, so a count of 0 leaves it empty.
			game.messageBar.buffer.removeAllElements();
			if (total != 0) {
				RankEntry entry;
				for (int i = 0; i < total; i++) {
					// Each entry is a string and then two numbers, read in that order; the numbers
					// are kept as text.
					entry = new RankEntry(r
							.readString(), String.valueOf(r.readIntString()),
							String.valueOf(r.readIntString()));
                    game.messageBar.buffer.addElement(entry);
				}
			}
			// The flag is cleared and screen 62 opened only after every entry has been read.
			waitingReply = false;
			game.openSocial(62);
		} else if (currentCMD == 50) {
			if (r.readUnsignedByte() != TokenCodes.RESULT_OK) {
				return -2;
			}
			// Each of the userCount entries is a string and then a number, stored as text in
			// parallel name and value lists.
			int userCount = r.readIntString();
			// The map lists are dropped first, so a count of zero lists none of an earlier reply.
			game.messageBar.labels = game.messageBar.values = null;
			if (userCount > 0) {
				Vector names = new Vector();
				Vector values = new Vector();
				for (int i = 0; i < userCount; i++) {
					names.addElement(r.readString());
					values.addElement(String.valueOf(r
							.readIntString()));
				}
				fillMapLists(names, values);
			}
			waitingReply = false;
			game.openPlayerList();
		} else if (currentCMD == 83) {
			// OK fills the map lists with two strings per entry and opens stall screen 71; refused
			// and failed both close the sub screen and raise error 6; any other status returns -2.
			int marketStatus = r.readUnsignedByte();
			if (marketStatus == TokenCodes.RESULT_OK) {
				int goodTotal = r.readIntString();
				game.messageBar.labels = game.messageBar.values = null;
				if (goodTotal > 0) {
					Vector names = new Vector();
					Vector values = new Vector();
					for (int i = 0; i < goodTotal; i++) {
						names.addElement(r
								.readString());

						values.addElement(r.readString());
					}
					fillMapLists(names, values);
				}
				waitingReply = false;
				game.openStall(71, 0);
			} else if (marketStatus == TokenCodes.RESULT_REFUSED) {
				waitingReply = false;
				game.subScreen = -1;
				game.errorCode = 6;
				game.showMessage = true;
			} else if (marketStatus == TokenCodes.RESULT_FAILED) {
				waitingReply = false;
				game.subScreen = -1;
				game.errorCode = 6;
				game.showMessage = true;
			} else {
				return -2;
			}
		}
		// response is never changed, so every handled reply returns 0.
		return response;
	}

	/**
	 * Puts the cursor on the first top entry at level 0; the notice and waiting flags are left as
	 * they are.
	 */
	public void resetCursor() {
		itemIndex = menuIndex = menuLevel = 0;
	}

	private void fillMapLists(Vector names, Vector values) {
		// names and values must have the same length. allocate sizes the map arrays from names
		// alone.
		int count = names.size();
		game.messageBar.allocate(count);
		for (int i = 0; i < count; i++) {
			game.messageBar.labels[i] = (String) names.elementAt(i);
			game.messageBar.values[i] = (String) values.elementAt(i);
		}
	}

	/**
	 * Team state 0 opens team screen 65. States 1 and 2 pass -1 and send request 72, whose reply
	 * goes to the game canvas, so waitingReply stays clear. Any other state does nothing.
	 */
	private void handleTeamAction() {
		switch (MapScene.getInstance().role.teamState) {
		case 0:
			game.openTeam(65);
			break;
		case 1:
			game.openTeam(-1);
			NetManager.getInstance().sendRequest(72, MapScene.getInstance().role.getX(),
					MapScene.getInstance().role.getY(), 0, game.userId,
					game.roleName, game.mapCode, game);
			break;
		case 2:
			game.openTeam(-1);
			NetManager.getInstance().sendRequest(72, MapScene.getInstance().role.getX(),
					MapScene.getInstance().role.getY(), 0, game.userId,
					game.roleName, game.mapCode, game);
		}
	}

	/**
	 * The only public way in for keys; every key is dropped while a reply is pending.
	 */
	public void onKey(int keyCode) {
		if (!waitingReply) {
			handleKey(keyCode);
		}
	}

	public void onStatus(int statusCode) {
		// A failed request, or a reply that was not OK, gives the keys back.
		waitingReply = false;
	}
}
