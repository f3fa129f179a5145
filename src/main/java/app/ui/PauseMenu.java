/*
 * Runs a three-entry pause menu for resume, return to town and quit. loadResources must run first,
 * since it creates the background image and the labels that paint and the wrap-around use. Key
 * codes 1 and 6 move the selection, -6 and 8 act on it, and -7 only sets owner.subScreen to -1,
 * the value each of the three actions also sets. Pointer presses pick a row by screen band, while
 * pointer fire sends key 8 and so acts on whatever row is already selected.
 */
package app.ui;

import app.game.level.MapScene;
import app.net.packet.RequestSender;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

public class PauseMenu {

	private Image bgImage;
	private String[] labels = null;
	private int textX;
	private int textY;
	private int selected;
	private int itemHeight;
	private int itemGap;
	private MainCanvas owner;
	private int frameColor;

	public PauseMenu(MainCanvas c) {
		textX = textY = 0;
		itemGap = 16;
		selected = 0;
		itemHeight = 60;
		bgImage = null;
		frameColor = 14145495;
		owner = null;
		owner = c;
	}

	public void releaseLabels() {
		bgImage = null;
		labels = null;
	}

	public void release() {
		owner = null;
		System.gc();
	}

	/**
	 * Rows are bands for x from 87 to 155: y 115–129 selects 0, 130–144 selects 1 and 146–160
	 * selects 2, and any other point leaves the selection unchanged.
	 */
	public void handlePointerPress(int x, int y) {
		if (x > 86 && x < 156 && y > 114 && y < 130) {
			setSelected(0);
		}
		if (x > 86 && x < 156 && y > 129 && y < 145) {
			setSelected(1);
		}
		if (x > 86 && x < 156 && y > 145 && y < 161) {
			setSelected(2);
		}
	}

	public void handlePointerFire(int x, int y) {
		if (x > 86 && x < 156 && y > 114 && y < 130) {
			keyPressed(8);
		}
		if (x > 86 && x < 156 && y > 129 && y < 145) {
			keyPressed(8);
		}
		if (x > 86 && x < 156 && y > 145 && y < 161) {
			keyPressed(8);
		}
	}

	public void loadResources() {
		bgImage = ScreenRenderer.getInstance()
				.loadPackedImageAt("/res/bin/UI_FlowerPattern.bin", 0L);
		textX = 24;
		textY = 30;
		// The indices, not the order of assignment, give the display order of resume, town and
		// quit, which matches the cases in handleKey.
		labels = new String[3];
		labels[0] = "返回游戏";
		labels[2] = "退出游戏";
		labels[1] = "返回城镇";
	}
	
	public void paint(Graphics g) {
		int borderX = 40;//菜单框X坐标
		int borderY = 48;//菜单框Y坐标
        ScreenRenderer.getInstance().drawImageFull(
        		g, bgImage, 24, 70, 0);
        ScreenRenderer.getInstance().drawMenuItems(
        		g, labels, 
        		textX+borderX, 
        		textY+borderY, 
        		itemGap, 
        		selected, 
        		16776960, 0);
	}
	
	private void handleKey(int keyCode) {
		switch(keyCode) {
		case -7:
	    	owner.subScreen = -1;
	    	break;
		case -6:
		case 8:
	    	switch(selected) {
	    	case 0 : //返回游戏
	    		owner.subScreen = -1;
	    		break;

	    	case 1 : //返回城镇
	    		NetManager.getInstance().sendPacket(TokenCodes.EVENT_ENTER_MAP, 
				    "1", "312", "264", null, null, null);
	    		owner.subScreen = -1;
	    		break;

	    	// The position is read after stopMovement, so the packet with token 254 carries the
	    	// point where the role halted, together with the user id and role name. requestCleanup
	    	// runs before that packet is sent.
	    	case 2 : //退出游戏
	    		owner.exiting = true;
	    		MapScene.getInstance().role.stopMovement();
	    		owner.subScreen = -1;
	    		String roleX = String.valueOf(MapScene.getInstance().role.getX());
	    		String roleY = String.valueOf(MapScene.getInstance().role.getY());
	    		RequestSender.getInstance().requestCleanup();
	    		NetManager.getInstance().sendPacket (
	    				254, 
	    				owner.userId,
	    				owner.roleName,
	    				roleX, roleY, null, null, owner);
	    		owner.showRolePanel = false;
	    		owner.exitState = 0;
	    		break;

	    	default : 
	    		break;
	    	}
	    	break;
	    case 1:
	    	selected--;
	    	if (selected < 0) {
	    		selected = labels.length - 1;
	    	}
	    	break;
	    case 6:
	    	selected++;
	    	if (selected > labels.length - 1) {
	    		selected = 0;
	    	}
	    	break;
	    default:
	    	break;
		}
	}

	public void resetSelection() {
		selected = 0;
	}

	public void setSelected(int i) {
		selected = i;
	}

	public void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
}
