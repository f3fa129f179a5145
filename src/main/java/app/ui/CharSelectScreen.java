/*
 * Draws a character selection screen with two character slots and create and delete buttons, and
 * turns key codes into menu moves and network requests. loadImages must run before paint, because
 * paint reads image sizes and layout values that only loadImages sets. Each paint first has
 * loadCharacters refresh playerCount and the character fields from gameContext.roleList, and then
 * drawMenuState draws the highlight from those values, so the order of the two calls matters.
 * onCommand passes each key code to handleCommand, which changes menuState, opens account forms,
 * or sends the enter-game (0x36) or exit (0xFD) request. Only the exit reply comes back through
 * parseResponse.
 */
package app.ui;

import app.net.packet.PacketReader;
import app.net.packet.ResponseHandler;
import app.tokens.NetManager;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

/**
 * Character selection screen.
 *
 * <p>Displays up to two character slots together with a create and a
 * delete button. Confirming a highlighted slot requests entering the game
 * with that character.
 *
 * <p>Implements {@link ResponseHandler} to receive the server's reply to
 * the exit request (opcode 253).
 */
public class CharSelectScreen implements ResponseHandler {

	/**
	 * The four values of menuState: the two buttons on the lower row and the two slots on the
	 * upper row. Create pairs with slot one and delete with slot two when moving up or down.
	 */
	private static final int STATE_CREATE  = 1;
	private static final int STATE_DELETE  = 2;
	private static final int STATE_SLOT_ONE = 3;
	private static final int STATE_SLOT_TWO = 4;

	/**
	 * Set again from the size of roleList on every paint, so it is stale between a change to that
	 * list and the next paint.
	 */
	private int playerCount;
	private int menuState;

	private int slotOneX;
	private int slotTwoX;
	private int slotY;
	private int slotWidth;
	private int slotHeight;

	private int createY;
	private int deleteY;
	private int createX;
	private int deleteX;
	private int textX;
	private int textY;
	private int originX;
	private int originY;
	private int textColor;
	private int messagePadX;
	private int messagePadY;

	/**
	 * Counts paints while an error message is shown. Each paint subtracts one for every flag that
	 * is set, and only an exact zero clears the flags and resets it to 30.
	 */
	private int messageTimer;
	private int highlightCounter;

	/**
	 * Both flags record the last vertical move, so that left and right (codes 2 and 5) stay on the
	 * same row. Before any up or down press, noUpOrDownYet keeps left and right on the slot row.
	 */
	private boolean movedUp;
	private boolean noUpOrDownYet;
	private boolean showCreateError;
	private boolean showDeleteError;
	private boolean showSystemError;

	/**
	 * Filled by loadCharacters during paint: soleCharacter when there is one character, first and
	 * second when there are two. drawMenuState reads them later in the same paint.
	 */
	private ServerEntry firstCharacter;
	private ServerEntry secondCharacter;
	private ServerEntry soleCharacter;
	private ServerEntry selectedCharacter;

	private Image backgroundImage;
	private Image titleImage;
	private Image slotBackgroundImage;
	private Image buttonImage;
	private Image choiceImage;
	private Image createIcon;

	/**
	 * Set to null by releaseReferences, so paint and onCommand must not run after that call.
	 */
	private MainCanvas gameContext;

	/**
	 * slotWidth, slotHeight and the origin stay 0 until loadImages sets them, so sprites drawn
	 * before then have zero size.
	 */
	public CharSelectScreen(MainCanvas canvas) {
		messageTimer     = 30;
		movedUp          = false;
		noUpOrDownYet    = true;
		showCreateError  = false;
		showDeleteError  = false;
		showSystemError  = false;

		playerCount      = 0;
		soleCharacter    = null;
		firstCharacter   = null;
		secondCharacter  = null;
		selectedCharacter = null;

		menuState   = STATE_SLOT_ONE;
		slotWidth   = 0;
		slotHeight  = 0;
		slotOneX    = 44;
		slotTwoX    = 94;
		slotY       = 95;
		createX     = 25;
		createY     = 100;
		deleteX     = 69;
		deleteY     = 100;
		textX       = 0;
		textY       = 0;
		messagePadX = 9;
		messagePadY = 13;
		originX     = 0;
		originY     = 0;

		backgroundImage     = null;
		slotBackgroundImage = null;
		buttonImage         = null;
		choiceImage         = null;
		titleImage          = null;
		createIcon          = null;

		gameContext  = null;
		textColor    = 0xD7D7D7;
		highlightCounter = 0;

		gameContext = canvas;
	}

	/**
	 * Sets all six images to null. paint then needs another loadImages first.
	 */
	public void releaseImages() {
		titleImage          = null;
		slotBackgroundImage = null;
		buttonImage         = null;
		choiceImage         = null;
		createIcon          = null;
		backgroundImage     = null;
	}

	public void releaseReferences() {
		soleCharacter     = null;
		firstCharacter    = null;
		secondCharacter   = null;
		selectedCharacter = null;
		gameContext       = null;
	}

	private void drawCreateError(Graphics g) {
		ScreenRenderer.getInstance().drawBackgroundBox(g);
		// With the layout from loadImages, the text lands at (37, 93).
		ScreenRenderer.getInstance().drawText(g, "不能创建", textX + messagePadX, textY + messagePadY, textColor, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * After loadImages the origin is (24, 30), so the icon is drawn at (40, 130).
	 */
	private void drawCreateIcon(Graphics g) {
		ScreenRenderer.getInstance().drawImageFull(g, createIcon, originX + 16, originY + 100, Graphics.TOP | Graphics.LEFT);
	}

	private void drawDeleteError(Graphics g) {
		ScreenRenderer.getInstance().drawBackgroundBox(g);
		ScreenRenderer.getInstance().drawText(g, "不能删除", textX + messagePadX, textY + messagePadY, textColor, Graphics.TOP | Graphics.LEFT);
	}

	private void drawSystemError(Graphics g) {
		ScreenRenderer.getInstance().drawBackgroundBox(g);
		ScreenRenderer.getInstance().drawText(g, "系统错误", textX + messagePadX, textY + messagePadY, textColor, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * After loadImages the name lands at (59, 72) in yellow, "创建" at (49, 130) and "删除" at (93,
	 * 130). drawMenuState draws the selected label again in yellow on top of these.
	 */
	private void drawButtonLabels(Graphics g) {
		int nameX = 35;
		int nameY = 42;
		g.setColor(0xFFFF00);
		g.drawString(gameContext.displayName, originX + nameX, originY + nameY, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xD7D7D7);
		g.drawString("创建", originX + createX, originY + createY, Graphics.TOP | Graphics.LEFT);
		g.drawString("删除", originX + deleteX, originY + deleteY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns the x offset of a 32-pixel-wide frame (slotWidth / 4) in the choice strip. Selected
	 * with sex "1" gives 0, selected otherwise 64, unselected with sex and type "1" gives
	 * 32, unselected with sex not "1" gives 96. Sex "1" with any other type gives 0 either
	 * way. A null sex, or a null type when sex is "1", throws.
	 */
	public int getSpriteIndex(String sex, String charType, boolean selected) {
		int x = 0;
		if (selected) {
			if (sex.equals("1")) {
				if (charType.equals("1")) {
					x = 0;
				}
			} else {
				x = 0 + 64;
			}
		} else if (sex.equals("1")) {
			if (charType.equals("1")) {
				x = 0 + 32;
			}
		} else {
			x = 0 + 96;
		}
		return x;
	}

	public void onStatus(int code) {
		// A failed request brings the character list back from the loading screen with 系统错误.
		showSystemError = true;
		gameContext.currentScreen = 6;
	}

	/**
	 * Sets the layout as well as the images. With origin (24, 30), text starts at (28, 80), and
	 * each slot sprite is a 32 by 48 frame (128 / 4 wide) in the choice strip.
	 */
	public void loadImages() {
		backgroundImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/back3.bin");
		titleImage      = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		choiceImage     = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_ChoicePlayer.bin");
		slotBackgroundImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_BarWord.bin");
		buttonImage     = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
		createIcon      = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_ChoiceCreat.bin");

		originX = 24;
		originY = 30;
		textX   = originX + 4;
		textY   = originY + 50;
		slotWidth  = 128;
		slotHeight = 48;
		// Resets the label to "角色名称". drawMenuState replaces it with the highlighted character's
		// name while a slot is selected.
		gameContext.displayName = "角色名称";
	}

	/**
	 * The drawing order sets the layering: background, dialog, slot frames, unselected sprites,
	 * then the highlight, with error overlays last so they cover the rest.
	 */
	public void paint(Graphics g) {
		ScreenRenderer.getInstance().tileFill(g, backgroundImage);
		int slotBgWidth  = slotBackgroundImage.getWidth();
		int slotBgHeight = slotBackgroundImage.getHeight();
		// After loadImages this gives a bar at (38, 72) that is 96 pixels wide.
		int dialogX = originX + 16 - 2;
		int dialogY = originY + 42;
		int barWidth = 112 - 16;
		ScreenRenderer.getInstance().drawDialog(g, titleImage, "选 择", 8, 0xFFF799, Graphics.TOP | Graphics.LEFT);
		int cancelIconX = 176;
		int cancelIconY = 208;
		ScreenRenderer.getInstance().drawDigitCounters(g, buttonImage, cancelIconX, cancelIconY, 6, 0, 1, 3, 3, 0);
		ScreenRenderer.getInstance().tileRows(g, slotBackgroundImage, 1, dialogX, dialogY, barWidth, slotBgWidth / 3, slotBgHeight, 0);
		// Drawing from here on is clipped to the 176 by 208 area.
		g.setClip(0, 0, 176, 208);
		g.setColor(0xD7D7D7);
		// A 31 by 31 outline covers 32 by 32 pixels, the same width as one sprite frame.
		g.drawRect(slotOneX, slotY, 31, 31);
		g.drawRect(slotTwoX, slotY, 31, 31);
		drawCreateIcon(g);
		drawButtonLabels(g);
		loadCharacters(g);
		drawMenuState(g);
		if (showCreateError) {
			drawCreateError(g);
			messageTimer--;
		}
		if (showDeleteError) {
			drawDeleteError(g);
			messageTimer--;
		}
		if (showSystemError) {
			drawSystemError(g);
			messageTimer--;
		}
		// If more than one flag is set, the timer falls by that many per paint, and all flags
		// clear together once it reaches zero.
		if (messageTimer == 0) {
			showCreateError = false;
			showDeleteError = false;
			showSystemError = false;
			messageTimer = 30;
		}
	}

	private void drawMenuState(Graphics g) {
		// With no characters, the highlight is kept on create whatever keys were pressed, and the
		// name label goes back to the placeholder.
		if (playerCount == 0) {
			gameContext.displayName = "角色名称";
			menuState = STATE_CREATE;
		}

		int verticalOffset = 0;
		int verticalOffset2 = 0;
		// When drawMenuState sees 20, the counter goes back to 0, and the increment at the end
		// makes it 1. After the first pass it therefore cycles from 1 to 20.
		if (highlightCounter < 5) {
			verticalOffset = 0;
		} else if (highlightCounter > 5 && highlightCounter < 10) {
			verticalOffset = 1;
		} else if (highlightCounter > 15) {
			verticalOffset = 2;
			if (highlightCounter == 20) {
				highlightCounter = 0;
			}
		}

		switch (menuState) {
		case STATE_CREATE:
			g.setClip(0, 0, 176, 208);
			g.setColor(0xFFFF00);
			g.drawString("创建", originX + createX, originY + createY, Graphics.TOP | Graphics.LEFT);
			break;

		case STATE_DELETE:
			g.setClip(0, 0, 176, 208);
			g.setColor(0xFFFF00);
			g.drawString("删除", originX + deleteX, originY + deleteY, Graphics.TOP | Graphics.LEFT);
			break;

		case STATE_SLOT_ONE:
			// The selected frame is drawn over the unselected frame that loadCharacters drew at
			// the same place. Slot one uses soleCharacter or firstCharacter, depending on the
			// count.
			if (playerCount == 1) {
				gameContext.displayName = soleCharacter.getName();
				int slotX = slotOneX;
				int slotYPos = slotY;
				String sex = soleCharacter.getSex();
				String charType = soleCharacter.getJob();
				int spriteIndex = getSpriteIndex(sex, charType, true);
				ScreenRenderer.getInstance().drawImageClipped(g, choiceImage, slotX, slotYPos, spriteIndex, 0, slotWidth / 4, slotHeight, Graphics.TOP | Graphics.LEFT);
			} else if (playerCount == 2) {
				gameContext.displayName = firstCharacter.getName();
				int slotX = slotOneX;
				int slotYPos = slotY;
				String sex = firstCharacter.getSex();
				String charType = firstCharacter.getJob();
				int spriteIndex = getSpriteIndex(sex, charType, true);
				ScreenRenderer.getInstance().drawImageClipped(g, choiceImage, slotX, slotYPos, spriteIndex, 0, slotWidth / 4, slotHeight, Graphics.TOP | Graphics.LEFT);
			}
			break;

		case STATE_SLOT_TWO:
			// With only one character, slot two has nothing to highlight, so this state draws no
			// highlight.
			if (playerCount == 2) {
				gameContext.displayName = secondCharacter.getName();
				int slotX = slotTwoX;
				int slotYPos = slotY;
				String sex = secondCharacter.getSex();
				String charType = secondCharacter.getJob();
				int spriteIndex = getSpriteIndex(sex, charType, true);
				ScreenRenderer.getInstance().drawImageClipped(g, choiceImage, slotX, slotYPos, spriteIndex, 0, slotWidth / 4, slotHeight, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		highlightCounter++;
	}

	/**
	 * -7 asks to exit, -6 and 8 confirm, 1 and 6 move between rows, 2 and 5 move between columns.
	 * Any other code is ignored.
	 */
	private void handleCommand(int code) {
		switch (code) {
		case -7: // request leaving the game
			gameContext.showLoadingScreen();
			// Passes this screen as the handler, so the server's reply reaches parseResponse.
			NetManager.getInstance().sendRequest(0xFD, gameContext.userId, null, null, null, null, null, this);
			break;

		case -6:
		case 8:
			showSystemError = false;
			if (menuState == STATE_CREATE) {
				// Uses playerCount from the last paint. With two characters, a third cannot be
				// created (for example, count 2 gives the "不能创建" overlay).
				if (playerCount < 2) {
					gameContext.openAccountForm(5);
				} else {
					showCreateError = true;
				}
			}
			if (menuState == STATE_DELETE) {
				// Delete needs at least one character. With none, "不能删除" is shown.
				if (playerCount != 0) {
					gameContext.openAccountForm(6);
				} else {
					showDeleteError = true;
				}
			}
			if (menuState == STATE_SLOT_ONE) {
				int slot0 = 0;
				// Reads roleList directly instead of the cached fields. The size check makes
				// confirming an empty slot do nothing.
				if (gameContext.roleList.size() > slot0) {
					selectedCharacter = (ServerEntry) gameContext.roleList.elementAt(slot0);
					gameContext.roleName = selectedCharacter.getName();
					gameContext.mapCode = selectedCharacter.getMapCode();
					gameContext.showLoading("正在请求进入游戏");
					gameContext.showLoadingScreen();
					// The handler here is gameContext, so this reply goes to the canvas and not to
					// parseResponse.
					NetManager.getInstance().sendRequest(0x36, gameContext.userId, selectedCharacter.getName(),
						selectedCharacter.getMapCode(), "3", null, null, gameContext);
				}
			}
			if (menuState == STATE_SLOT_TWO) {
				int slot1 = 1;
				if (gameContext.roleList.size() > slot1) {
					selectedCharacter = (ServerEntry) gameContext.roleList.elementAt(slot1);
					gameContext.roleName = selectedCharacter.getName();
					gameContext.mapCode = selectedCharacter.getMapCode();
					gameContext.showLoading("正在请求进入游戏");
					gameContext.showLoadingScreen();
					NetManager.getInstance().sendRequest(0x36, gameContext.userId, selectedCharacter.getName(),
						selectedCharacter.getMapCode(), "3", null, null, gameContext);
				}
			}
			break;

		case 1: // move from the buttons to the character slots
			noUpOrDownYet = false;
			movedUp = true;
			// The two checks run in sequence. After create becomes slot one, the delete check no
			// longer matches, so one press moves just one step.
			if (menuState == STATE_CREATE) {
				menuState = STATE_SLOT_ONE;
			}
			if (menuState == STATE_DELETE) {
				menuState = STATE_SLOT_TWO;
			}
			break;

		case 2:
			// Stays on the slot row unless the last vertical move was down to the buttons.
			if (movedUp) {
				menuState = STATE_SLOT_ONE;
			} else if (noUpOrDownYet) {
				menuState = STATE_SLOT_ONE;
			} else {
				menuState = STATE_CREATE;
			}
			break;

		case 5:
			if (movedUp) {
				menuState = STATE_SLOT_TWO;
			} else if (noUpOrDownYet) {
				menuState = STATE_SLOT_TWO;
			} else {
				menuState = STATE_DELETE;
			}
			break;

		case 6: // move from the character slots to the buttons
			// Mirrors code 1: slot one goes to create and slot two to delete. A button state is
			// left as it is.
			noUpOrDownYet = false;
			movedUp = false;
			if (menuState == STATE_SLOT_ONE) {
				menuState = STATE_CREATE;
			}
			if (menuState == STATE_SLOT_TWO) {
				menuState = STATE_DELETE;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public int parseResponse(PacketReader pr) throws Exception {
		int result = 0;
		int status;
		if ((status = pr.readUnsignedByte()) == 0xFD) {
			status = pr.readUnsignedByte();
			if (status != 0) {
				result = -2;
				return result;
			}
			System.out.println("Exit Game 2 successful!!");
			gameContext.openServerSelect();
		}
		return result;
	}

	private void loadCharacters(Graphics g) {
		// Draws unselected frames only for one or two characters. A count of 0, or above 2, draws
		// no sprites and leaves the character fields as they were.
		playerCount = gameContext.roleList.size();
		int spriteIndex = 0;
		switch (playerCount) {
		case 1:
			soleCharacter = (ServerEntry) gameContext.roleList.elementAt(0);
			int x = slotOneX;
			int y = slotY;
			String sex = soleCharacter.getSex();
			String charType = soleCharacter.getJob();
			spriteIndex = getSpriteIndex(sex, charType, false);
			ScreenRenderer.getInstance().drawImageClipped(g, choiceImage, x, y, spriteIndex, 0, slotWidth / 4, slotHeight, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			firstCharacter = (ServerEntry) gameContext.roleList.elementAt(0);
			secondCharacter = (ServerEntry) gameContext.roleList.elementAt(1);
			int x1 = slotOneX;
			int y1 = slotY;
			String sex1 = firstCharacter.getSex();
			String charType1 = firstCharacter.getJob();
			spriteIndex = getSpriteIndex(sex1, charType1, false);
			ScreenRenderer.getInstance().drawImageClipped(g, choiceImage, x1, y1, spriteIndex, 0, slotWidth / 4, slotHeight, Graphics.TOP | Graphics.LEFT);
			x1 = slotTwoX;
			y1 = slotY;
			sex1 = secondCharacter.getSex();
			charType1 = secondCharacter.getJob();
			spriteIndex = getSpriteIndex(sex1, charType1, false);
			ScreenRenderer.getInstance().drawImageClipped(g, choiceImage, x1, y1, spriteIndex, 0, slotWidth / 4, slotHeight, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * The public entry point for key codes, which are all handled by handleCommand.
	 */
	public void onCommand(int code) {
		handleCommand(code);
	}
}
