/*
 * Draws a read-only about page and lets key input change which text row is shown. paint draws a
 * titled dialog, the background image from loadImages, then every string of the selected row
 * stacked 18 pixels apart, while onKey changes the selection or sets the owner's subScreen. The
 * busy and drawing flags keep the two apart: onKey waits while a paint is running, and paint
 * returns without drawing while a key is handled.
 */
package app.ui;

import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

public class AboutScreen {
	private int textX = 24;
	private int textY = 30;
	private int fadeAlpha = 0;
	private int selected;
	private int itemIndex;
	private Image bgImage;
	private Image titleImage = null;
	private int color;
	private MainCanvas owner;
	String[][] items;
	int busy;
	int drawing;
	
	public AboutScreen(MainCanvas c) {
		selected = itemIndex =  0;
		bgImage = null;
		color = 16775065;
		owner = null;
		items = new String[][] {
    			{"","示例游戏工作室", "演示开发团队", "  网址: ","www.studio.example"," ",""}
    	};
		busy = 0;
		drawing = 0;
		owner = c;
	}

	public void release() {
		bgImage = null;
		titleImage = null;
		items = null;
	}

	public void clearOwner() {
		owner = null;
	}
	
	/**
	 * The loop runs to items[0].length but reads items[selected], so each row needs at least as
	 * many strings as row 0. With textX 24 and textY 30, entry i lands at x 44, y 50 + 18·i, so
	 * the seven strings run from y 50 to 158. itemIndex is only the row counter and goes back to 0
	 * for the next paint.
	 */
	private void drawItems(Graphics g) {
		g.setClip(0, 0, 176, 208);
        int y = 20;
        int x = 20;
        
        for (int i = 0; i < items[0].length; i++) {
        	ScreenRenderer.getInstance().drawText(g, items[selected][i], textX+x, (textY+y+(itemIndex*18)), color, Graphics.TOP | Graphics.LEFT);
        	itemIndex++;
        }
        itemIndex = 0;
	}

	public void loadImages() {
        // 加载标题图片和背景图片
        titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
        bgImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
	}

	public void paint(Graphics g) {
		if (busy == 1) {
			return;
		}
		drawing = 1;
        // 绘制标题
		ScreenRenderer.getInstance().drawDialog(g, titleImage, "关　于", 8, 
				16775065, Graphics.TOP | Graphics.LEFT);
        // 绘制背景
        ScreenRenderer.getInstance().drawDigitCounters(
            g, bgImage, 176, 208, 6, 0, -1, -1, 1, fadeAlpha
        );
        // 绘制列表项
        drawItems(g);
		drawing = 0;
	}

	private void handleKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case 8:
                owner.subScreen = -1;
                break;
                
            // Both keys wrap around, so with the single row in items they leave selected at 0.
            case 1:
                selected--;
                if (selected < 0) {
                    selected = items.length - 1;
                }
                break;
                
            case 6:
                selected++;
                if (selected > items.length - 1) {
                    selected = 0;
                }
                break;
                
            default:
                break;
        }
	}
	
	public void onKey(int keyCode) {
		while (drawing == 1) {
			try {
				Thread.currentThread();
				Thread.sleep(10L);
			} catch (Exception e2) {}
		}
		
		busy = 1;
		handleKey(keyCode);
		busy = 0;
	}
}
