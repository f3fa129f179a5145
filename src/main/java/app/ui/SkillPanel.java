/*
 * Shows the role's skills as a scrolling two-row window and a detail view of the selected skill,
 * and hands a chosen skill to the battle scene. loadImages must run first: it loads the images and
 * caches skillNum from the role's skill vector. The selected skill is element curSelect +
 * topSkillNo of that vector, where curSelect is the row in the window and topSkillNo the scroll
 * offset. drawPanel and dispatchKey use the volatile busy and drawing flags so that key handling
 * waits out a paint, and a paint is skipped during key handling.
 */
package app.ui;

import app.game.level.MapScene;
import app.stats.ItemStats;
import app.ui2.ScreenRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import prirevel.MainCanvas;

public class SkillPanel {
	private int m_x = 24;

	private int m_y = 30;

	private int selectSpace = 31;

	/**
	 * Skill count cached by loadImages; it is not refreshed if the vector changes later.
	 */
	private int skillNum = 0;

	private int preDrawSkill = 1;

	/**
	 * Row inside the two-row window, 0 or 1.
	 */
	private int curSelect = 0;

	private Image bg = null;

	private Image pointerImage = null;

	private Image bgSplit = null;

	private Image okCancelImage = null;

	/**
	 * Vector index shown in the top row; the keys keep it between 0 and skillNum - 2.
	 */
	private int topSkillNo = 0;

	private int barWidth = 60;

	private int fontColor = 0xd7d7d7;

	private MainCanvas game = null;

	private Image flowerImage = null;

	/**
	 * 0 shows the list; 1 shows the detail of the selected skill.
	 */
	private int viewState = 0;

	/**
	 * Paints left before the detail view returns to the list; it only counts down while
	 * timeDecrease is set.
	 */
	private int time = 30;

	private boolean timeDecrease = false;

	String progressText;

	/**
	 * Set by dispatchKey around handleKey; drawPanel returns at once while it is 1.
	 */
	volatile int busy = 0;

	/**
	 * Set by drawPanel while painting; dispatchKey sleeps in 10 ms steps until it is back to 0.
	 */
	volatile int drawing = 0;

	public SkillPanel(MainCanvas g) {
		game = g;

	}

	/**
	 * Drops the images and the game reference.
	 */
	public void reset() {
		bg = null;
		pointerImage = null;
		bgSplit = null;
		okCancelImage = null;
		flowerImage = null;
		progressText = null;
		releaseGame();
	}

	public void releaseGame() {
		game = null;
	}

	/**
	 * @param g
	 */
	public void drawWarning(Graphics g) {
		// Draws the fixed warning text at (54, 96): the panel origin (24, 30) plus 4 + 26 across
		// and 50 + 16 down.
		int mDrawHeight = 100;
		int m_x = this.m_x + 4;
		int m_y = this.m_y + mDrawHeight / 2;
		int lineStep = 16;
		int padding = 26;
		ScreenRenderer.getInstance().drawBackgroundBox(g);
        ScreenRenderer.getInstance().drawText( g,"法力不足",m_x + padding, m_y + lineStep, fontColor, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * @param g
	 * @param startIndex
	 */
	private void drawSkill(Graphics g, int startIndex) {
		// Draws at most two rows from topSkillNo, each with name, cost and a progress bar, then
		// redraws the selected row's name and cost in yellow over them.
		int mDrawWidth = 96;
		int rtX = m_x + 16 ;
		int rtY = m_y + 52 ;
		ScreenRenderer.getInstance().tileRows(g, bgSplit, skillNum > 2 ? 2 : skillNum, rtX,
                rtY, mDrawWidth, bgSplit.getWidth() / 3, bgSplit.getHeight(), selectSpace);
		for (int i = 0; i < (skillNum > 2 ? 2 : skillNum); i++) {
			g.setClip(0, 0, 176, 208);
			ScreenRenderer.getInstance().drawText( g,getSkill(i, topSkillNo).getName(),

                    rtX-5, rtY - 16 + i * selectSpace, fontColor, Graphics.TOP | Graphics.LEFT);


			ScreenRenderer.getInstance().drawText( g,"MP "+getSkill(i, topSkillNo).getUseMp(),
					rtX+65, rtY - 16 + i * selectSpace, fontColor, Graphics.TOP | Graphics.LEFT);

			// The percent multiplies by 100 before dividing so integer division keeps it, and a
			// next value of 0 counts as full. For example, 30 of 120 gives 25, and the bar is 76 *
			// 25 / 100 = 19 pixels wide.
			int percent = 0;
			if (getSkill(i, topSkillNo).getNextExp() == 0) {
				percent = 100;
			} else {
				percent = (100 * getSkill(i, topSkillNo).getCurrentExp() / getSkill(i, topSkillNo)
						.getNextExp());
			}
			g.setColor(0xffff00);
			g
					.fillRect(
                            rtX+10,
                            rtY + 4 + i * selectSpace,
							(mDrawWidth-20) * percent / 100, 3);
		}
		if (skillNum != 0) {
			ScreenRenderer.getInstance().drawText( g,getSkill(this.curSelect, topSkillNo).getName(), rtX-5,
					rtY - 16 + this.curSelect * selectSpace, 0xffff00, Graphics.TOP | Graphics.LEFT);					
			ScreenRenderer.getInstance().drawText( g,"MP "+getSkill(this.curSelect, topSkillNo).getUseMp(), rtX+65,
					rtY - 16 + this.curSelect * selectSpace, 0xffff00, Graphics.TOP | Graphics.LEFT);
			
		}

	}

	/**
	 * @param g
	 */

	private void drawSkillInfo(Graphics g) {
		int lineStep = 16;
		int labelX = 12, labelY = 55;
		int valueX = 90;

		// Labels sit at x 36 and values at x 126, in rows 16 apart starting at y 85.
		int textX = m_x;
		int textY = m_y + 50;

		g.drawImage(flowerImage, textX, textY, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 176, 208);

		ScreenRenderer.getInstance().drawText( g,"技能等级" ,m_x + labelX ,
				m_y + labelY , 0xffffff, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawText( g,String.valueOf(getSkill(this.curSelect, topSkillNo)
				.getLevel()) ,m_x + labelX + valueX , m_y + labelY , 0xffffff, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawText( g,"当前修炼度" ,m_x + labelX , m_y + labelY + lineStep , 0xffffff, Graphics.TOP | Graphics.LEFT);
		
		// A next value of 0 is shown as complete, which also avoids dividing by zero.
		if (getSkill(this.curSelect, topSkillNo).getNextExp() == 0) {
			progressText = "100";
		} else {
			progressText = String.valueOf((getSkill(this.curSelect, topSkillNo).getCurrentExp() * 100)
					/ getSkill(this.curSelect, topSkillNo).getNextExp())+"%";
		}
		ScreenRenderer.getInstance().drawText( g,progressText,m_x + labelX + valueX,m_y + labelY + lineStep , 0xffffff, Graphics.TOP | Graphics.LEFT);
		
		ScreenRenderer.getInstance().drawText( g,"修炼所需等级" ,m_x + labelX ,
                m_y + labelY + 2 * lineStep, 0xffffff, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawText( g,String.valueOf(getSkill(this.curSelect, topSkillNo).getNeedLevel()) ,m_x + labelX + valueX
						,m_y + labelY + 2 * lineStep, 0xffffff, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Turns a window row into a vector element: row i under offset top is element i + top, so row
	 * 1 at offset 3 is element 4.
	 */
	private ItemStats getSkill(int i, int topSkillNo) {
		return (ItemStats) MapScene.getInstance().role.skills.elementAt(i + topSkillNo);
	}

	public void loadImages() {
		bg = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		flowerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
		bgSplit = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_BarRim.bin");
		pointerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
		okCancelImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_OkCancel.bin");
		skillNum = MapScene.getInstance().role.skills.size();
	}

	/**
	 * Skipped entirely while a key is being handled.
	 */
	public void drawPanel(Graphics g) {
		if (busy == 1) {
			return;
		}
		drawing = 1;
		
		ScreenRenderer.getInstance().drawDialog( g,bg,"技 能",8, 0xfff799, Graphics.TOP | Graphics.LEFT);

		if (viewState == 0) {
			if (skillNum != 0) {
				drawSkill(g, topSkillNo);
				// The arrows are given the absolute index topSkillNo + curSelect and the total
				// skillNum.
				ScreenRenderer.getInstance().drawArrowsIfScrollable( g, skillNum, 3,topSkillNo
								+ this.curSelect, pointerImage, 30, 90, false);
			}
		} else if (skillNum != 0) {

			drawSkillInfo(g);
		}
		// In the detail view this runs down once per paint; at 0 the list returns and counting
		// stops, so the detail lasts 30 paints.
		if (timeDecrease) {
			time--;
		}
		if (time == 0) {
			viewState = 0;
			time = 30;
			timeDecrease = false;
		}
		ScreenRenderer.getInstance().drawDigitCounters( g,okCancelImage,176, 208,6
                        ,0, -1, -1, 1, 105);
		drawing = 0;

	}

	/**
	 * Waits for any paint in progress, then marks busy so drawPanel skips while the cursor or view
	 * changes.
	 */
	public void dispatchKey(int keyCode) {
		while (drawing == 1) {
			try {
				Thread.currentThread().sleep(10);
			} catch (Exception e) {
			}
		}
		busy = 1;
		handleKey(keyCode);
		busy = 0;
	}

	public void handleKey(int keyCode) {
		switch (keyCode) {

		// Moves up to row 0, or, when already on row 0, scrolls the window back one, stopping at
		// the first skill.
		case 1:
			preDrawSkill = 1;
			if (this.curSelect > 0) {
				this.curSelect--;
			} else {
				if (topSkillNo > 0) {
					topSkillNo--;
				}
			}
			break;
		// Moves to row 1 if a second skill exists; otherwise it scrolls until topSkillNo reaches
		// skillNum - 2, so with 5 skills the last window starts at 3.
		case 6:
			preDrawSkill = 2;
			if (this.curSelect < 1
					&& this.curSelect < (skillNum - 1)) {
				this.curSelect++;
			} else {
				if (topSkillNo < skillNum - 2) {
					topSkillNo++;
				}
			}
			break;
		case 8:
			// On screen 2 the selected skill is looked up by id and passed to the battle scene;
			// with no skills the sub screen closes and the battle state goes back to 0. On any
			// other screen it opens the detail view and starts its timer.
			if (game.currentScreen == 2) {
				if (MapScene.getInstance().role.skills.size() != 0) {
					ItemStats skill = null;
					for (int i = 0; i < MapScene.getInstance().role.skills.size(); i++) {
						String id = ((ItemStats) (MapScene.getInstance().role.skills
								.elementAt(i)))
								.getId();
						// Finds the element whose id matches the selected skill and passes it to
						// the battle scene. skill stays null if no id matches.
						if (getSkill(this.curSelect,
								topSkillNo).getId()
								.equals(id)) {
							skill = (ItemStats) (MapScene.getInstance().role.skills
									.elementAt(i));
							break;
						}
					}
					game.battleScene.onSkillResult(keyCode, skill);
				} else {
					game.subScreen = -1;
					game.battleScene.state = 0;
				}
			} else {
				viewState = 1;
				timeDecrease = true;
			}
			break;
		case -7:
			// On screen 2 back reports null to the battle scene; elsewhere it leaves the detail
			// view, or closes the panel when the list is showing.
			if (game.currentScreen == 2) {
				game.battleScene.onSkillResult(keyCode, null);
			} else {
				if (viewState == 0) {
					game.subScreen = -1;
				} else {
					viewState = 0;
				}
			}
			break;

		}
	}
}
