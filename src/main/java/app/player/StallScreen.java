/*
 * Runs the market-stall screen, which has five pages: choosing bag items to sell (page 74),
 * pricing and publishing them (68), viewing the published stall (69), browsing the players who
 * have stalls (71) and buying from one stall (72). enter(pageType, entryMode) loads the images and
 * the arrays for a page. paint draws the current page and any timed message. onKey passes keys to
 * handleKey, which edits the lists kept on canvas.messageBar (stallItems, stallPrices,
 * selectedIds, stallGoods) and the role's bag. The send methods and NetManager requests pass this
 * object as the handler, and parseResponse applies reply types 81, 84, 85 and 87, often moving to
 * another page through canvas.openStall. paint, the key path and the withdraw reply take turns
 * through canvas.stallPainting and canvas.stallEditing, so the lists are not changed while a frame
 * is drawn.
 */
package app.player;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.level.MapScene;
import app.net.packet.PacketReader;
import app.net.packet.PacketWriter;
import app.net.packet.ResponseHandler;
import app.stats.StatsBase;
import app.stats.ZoneStats;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.ui2.GameConfig;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * Implements ResponseHandler because every request this screen sends passes the screen itself as
 * the handler, so replies land in parseResponse on the same instance whose page state they change.
 */
public class StallScreen implements ResponseHandler {
	/**
	 * Owner of all the shared stall state (messageBar lists, subScreen, error flags, paint and
	 * edit flags); destroy sets it to null.
	 */
	private MainCanvas canvas = null;
	private Image buttonImage = null; // 按钮图片
	private Image pointerImage = null; // 菜单指针
	private int panelX = 0; // 面板 x
	private int panelY = 0; // 面板 y
	private int defaultHeight = 60;
	/**
	 * Selects the paint and handleKey branch; only 68, 69, 71, 72 and 74 draw or react, and it
	 * stays -1 until enter runs.
	 */
	private int pageType = -1;
	/**
	 * Row inside the visible window, not a list index; selectedIndex() adds scrollOffset to get
	 * the list position.
	 */
	private int cursorIndex = 0; // 光标行
	/**
	 * List index of the first visible row; the draw methods read element k + scrollOffset for
	 * window row k.
	 */
	private int scrollOffset = 0; // 滚动项
	/**
	 * Row pitch shared by the player list, the price column on page 68 and the placement of the
	 * popup menu beside the cursor row.
	 */
	private int rowHeight = 19; // 项间距
	private boolean showMessage = false; // 是否显示信息
	/**
	 * Counts down once per painted frame while showMessage is set; when it reaches 0 paint hides
	 * the message and sets it back to 30, so a message lasts 30 frames.
	 */
	private int messageTimer = 30; // 信息显示帧
	private int messageCode = -1; // 信息代码
	/**
	 * Set just before a request is sent and cleared by the matching reply; while true onKey drops
	 * every key and paint overlays message 4.
	 */
	private boolean waitingForServer = false;
	/**
	 * Cycles 0 to 9 inside drawMessage; the "..." line is drawn only on even values, so it shows
	 * on every other frame.
	 */
	private int blinkCounter = 0; // 闪动计数器
	/**
	 * Bag size taken when page 74 is entered; selected[] and the page-74 cursor limits use this
	 * snapshot.
	 */
	private int itemCount = 0;
	private int visibleRows = 3; // 可视项
	private int listOffsetX = 45; // 列表 x
	private int listOffsetY = 60; // 列表 y
	/**
	 * One flag per bag index as it was at enter(74); commitSelectedItems moves the flagged entries
	 * into the stall.
	 */
	private boolean[] selected = null;
	/**
	 * messageBar.stallItems size, refreshed at the start of every page 68 or 69 frame and used to
	 * bound the cursor on those pages.
	 */
	private int listCount = 0;
	private int visibleOwnRows = 3; // 可视项
	/**
	 * 0 while the cursor moves through the list, 1 while the popup menu takes up, down and confirm
	 * keys.
	 */
	private int subMenuOpen = 0; // 操作菜单是否打开
	private String[] myMenuItems = null;
	private Image itemBackImage = null;
	/**
	 * Index into myMenuItems or buyMenuItems; up and down wrap from the first entry to the last
	 * and back.
	 */
	private int subCursor = 0; // 悬停项
	/**
	 * On page 68, true means the header line "添加摆摊物品" has focus instead of a list row; only page
	 * 68's keys change it, and drawItemList reads it to decide whether to draw the cursor bar.
	 */
	private boolean headerFocused = true;
	private boolean showingDetail = false; // 是否显示道具详情
	/**
	 * Read by page 74's cancel key: 0 clears all stall data and closes the screen, any other value
	 * returns to page 68.
	 */
	private int entryMode = -1;
	/**
	 * Stall capacity checked by checkSelectionLimit; the price array built in enter(68) also has
	 * five slots.
	 */
	private int maxSelected = 5;
	/**
	 * Player names shown on page 71, kept index by index in step with playerDescs; both come from
	 * messageBar.labels and messageBar.values.
	 */
	private String[] playerNames = null;
	private String[] playerDescs = null;
	/**
	 * Visible rows on page 71, and also the bound used by page 72's down key while drawItemList
	 * shows visibleRows rows there.
	 */
	private int visiblePlayerRows = 3; // 玩家摊位可视项
	private int goodsCount = 0;
	private String[] buyMenuItems = null;
	private Image titleImage = null;
	private Image patternImage = null;

	/**
	 * Only stores the canvas; images and page arrays are loaded by enter.
	 */
	public StallScreen(MainCanvas canvas) {
		this.visiblePlayerRows = 3;
		this.canvas = canvas;
	}

	/**
	 * Returns a new array one element longer with newString at the end; origArray itself is left
	 * as it was and must not be null.
	 */
	private String[] appendString(String[] origArray, String newString) {
		int size = origArray.length;
		String[] newArray = new String[size + 1];
		for (int i = 0; i < size; i++) {
			newArray[i] = origArray[i];
		}
		newArray[size] = newString;
		return newArray;
	}

	// 将摆摊物品放回背包
	private void depositItem(int type, Object o, int index) {
		// Lowered while an item moves between the stall list and the bag, and raised again at the
		// end. With type 0 the item is o; otherwise it is stallItems at index and o is not read.
		canvas.stallReady = false;
		StatsBase d = null;
		if (type == 0) {
			d = (StatsBase) o;
		} else {
			d = (StatsBase) canvas.messageBar.stallItems.elementAt(index);
		}
		long itemId = d.getTimestamp();
		StatsBase existingItem = null;
		// Items are matched by timestamp. A bag entry with the same id gets its count (kept in
		// gold, which page 74 draws as the quantity) raised by one; otherwise the stall object
		// itself joins the bag.
		if (containsId(MapScene.getInstance().role.bag, itemId)) {
			// 背包中已有同一道具则叠加数量
			for (int j = 0; j < MapScene.getInstance().role.bag.size(); j++) {
				StatsBase bagItem = (StatsBase) MapScene.getInstance().role.bag.elementAt(j);
				if (bagItem.getTimestamp() == itemId) {
					existingItem = (StatsBase) MapScene.getInstance().role.bag.elementAt(j);
				}
			}
			existingItem.setGold(existingItem.getGold() + 1);
			existingItem = null;
		} else {
			MapScene.getInstance().role.bag.addElement(d);
		}
		// removeElement drops the first entry equal to d, so this must run after d has been read
		// from or matched against stallItems.
		canvas.messageBar.stallItems.removeElement(d);
		d = null;
		canvas.stallReady = true;
	}

	// 价格列表向上移动
	private void removeSlot(int index) {
		// The extra trailing "" keeps paddedPrices[j + 1] in range when j reaches the last slot.
		String[] paddedPrices = appendString(canvas.messageBar.stallPrices, "");
		// Uses the item count before the item is removed, so it must run while the deleted item is
		// still in stallItems and the count is at least 1.
		int size = canvas.messageBar.stallItems.size();
		for (int j = index; j < size; j++) {
			canvas.messageBar.stallPrices[j] = paddedPrices[j + 1];
		}
		canvas.messageBar.stallPrices[size - 1] = "";
	}

	// 是否有未填写的价格
	private boolean hasFreeSlot() {
		// True when some slot is blank while the number of filled prices differs from the item
		// count. Example: 2 items with prices ["10", "", "", "", ""] count 1 filled, so the result
		// is true and page 68 shows message 2.
		boolean found = false;
		for (int i = 0; i < canvas.messageBar.stallPrices.length; i++) {
			if (canvas.messageBar.stallPrices[i].equals("") && !isListSynced()) {
				found = true;
				break;
			}
			found = false;
		}
		return found;
	}

	// 物品数量与售价列表数目是否一致
	private boolean isListSynced() {
		// Counts non-blank price slots and compares the count with stallItems size. Example: 2
		// items with prices "10" and "20" give 2 == 2, so the lists are in step.
		boolean synced = false;
		int elCount = 0;
		for (int k = 0; k < canvas.messageBar.stallPrices.length; k++) {
			if (!canvas.messageBar.stallPrices[k].equals("")) {
				elCount++;
			}
		}
		if (canvas.messageBar.stallItems.size() == elCount) {
			synced = true;
		} else {
			synced = false;
		}
		return synced;
	}

	// 物品栏是否包含装备
	private boolean containsEquipSlot(Vector items, int equipSlot) {
		// Only entries whose numeric type is below 7 are cast to ZoneStats and compared by random
		// level; Integer.parseInt throws NumberFormatException for a type that is not a number.
		boolean found = false;
		for (int j = 0; j < items.size(); j++) {
			StatsBase d = (StatsBase) items.elementAt(j);
			if (Integer.parseInt(d.getType()) < 7) {
				if (((ZoneStats) d).getRandomLevel() == equipSlot) {
					return true;
				}
				found = false;
			}
		}
		return found;
	}

	// 某物品栏是否存在某物品
	private boolean containsName(Vector v, String name) {
		// Compares getDataName with equals and stops at the first match; an empty vector gives
		// false.
		boolean found = false;
		for (int i = 0; i < v.size(); i++) {
			StatsBase d = (StatsBase) v.elementAt(i);
			if (d.getDataName().equals(name)) {
				found = true;
				break;
			}
			found = false;
		}
		return found;
	}

	// 是否存在道具 ID
	private boolean containsId(Vector v, long id) {
		// Uses the timestamp as the item id, the same key depositItem and page 74 use to tell
		// items apart.
		boolean found = false;
		for (int i = 0; i < v.size(); i++) {
			StatsBase d = (StatsBase) v.elementAt(i);
			if (d.getTimestamp() == id) {
				found = true;
				break;
			}
			found = false;
		}
		return found;
	}

	/* 是否超过摆摊数量上限 */
	private boolean checkSelectionLimit() {
		// Also writes the number of selected flags to messageBar.selectedCount. Over the limit
		// means slotsUsed + selected > 5; for example 3 used and 3 selected give 6, which is over.
		boolean overLimit = false;
		int selectedCount = 0;
		for (int k = 0; k < this.selected.length; k++) {
			if (this.selected[k]) {
				selectedCount++;
			}
		}
		canvas.messageBar.selectedCount = selectedCount;
		if (canvas.messageBar.slotsUsed + selectedCount > maxSelected) {
			overLimit = true;
		} else {
			overLimit = false;
		}
		return overLimit;
	}

	/**
	 * Drops the title, pointer and pattern images and the page arrays, then asks for garbage
	 * collection; enter must run again before a page that needs them is drawn.
	 */
	public void releaseImages() {
		this.titleImage = null;
		this.pointerImage = null;
		this.patternImage = null;
		this.selected = null;
		this.myMenuItems = null;
		this.buyMenuItems = null;
		this.playerNames = null;
		this.playerDescs = null;
		System.gc();
	}

	/**
	 * Detaches the canvas; after this, methods that read canvas cannot be used.
	 */
	public void destroy() {
		this.canvas = null;
		System.gc();
	}

	// 显示信息 code
	private void drawMessage(Graphics g, int textCode) {
		// Codes 0 to 10 each give two text lines drawn over the background box; any other code
		// leaves secondLine null, so callers pass only those codes.
		int contentX = this.panelX + 28;
		int contentY = this.panelY + 80;
		int paddingX = 9;
		int offsetY = -30;
		int textColor = 14145495; // #d7d7d7
		int anchor = Graphics.TOP | Graphics.LEFT;

		String firstLine = null;
		String secondLine = null;

		ScreenRenderer.getInstance().drawBackgroundBox(g);

		switch (textCode) {
		case 0:
			firstLine = "任务道具不能";
			secondLine = "用于摆摊";
			break;
		case 1:
			firstLine = "已有此种摆摊";
			secondLine = "物品";
			break;
		case 2:
			firstLine = "请输入完整";
			secondLine = "价格信息";
			break;
		case 3:
			firstLine = "已达最大可";
			secondLine = "摆摊数量";
			break;
		case 4:
			firstLine = "网络连接中";
			secondLine = "...";
			break;
		case 5:
			firstLine = "玩家已撤摊";
			secondLine = "无法购买";
			break;
		case 6:
			firstLine = "现金不足,";
			secondLine = "无法购买";
			break;
		case 7:
			firstLine = "道具已满,";
			secondLine = "无法购买";
			break;
		case 8:
			firstLine = "发生网络错误";
			secondLine = "无法购买";
			break;
		case 9:
			firstLine = "没有摆摊玩家";
			secondLine = "";
			break;
		case 10:
			firstLine = "没有摆摊物品";
			secondLine = "";
			break;
		}

		// 画文字
		ScreenRenderer.getInstance().drawText(g, firstLine, contentX + paddingX, contentY + offsetY - 2, textColor, anchor);

		// Only code 4 uses "..." as its second line. That line blinks and sits 5 pixels higher
		// than a normal second line.
		if (secondLine.equals("...")) {
			if (this.blinkCounter % 2 == 0) {
				g.setClip(0, 0, 176, 208);
				ScreenRenderer.getInstance().drawText(g, secondLine, contentX + paddingX, contentY + offsetY + 8, textColor, anchor);
			}

			// 闪动计数器
			this.blinkCounter++;
			// Keeps the counter in 0 to 9 so it cannot grow without bound over long waits.
			if (this.blinkCounter == 10) {
				this.blinkCounter = 0;
			}
		} else {
			ScreenRenderer.getInstance().drawText(g, secondLine, contentX + paddingX, contentY + offsetY + 13, textColor, anchor);
		}
	}

	// 绘制道具列表
	private void drawItemList(Graphics g, int scrollOffset, int viewMode, int iconOffsetY) {
		// Mode 0 lists the bag with counts, mode -1 lists stallGoods with prices, and any other
		// mode lists stallItems (page 68 passes 1, page 69 passes 2). iconOffsetY moves the whole
		// list vertically.
		int frameWidth = 118;
		int frameHeight = 12;
		int lineSpacing = 19;
		int offsetY = 0;
		int viewCount = 0;
		int maxRows = 0;
		int nameOffsetX = -15;
		// Mode 0 also removes the -15 name shift, since bag rows have no "￥" mark column.
		if (viewMode == 0) {
			maxRows = this.itemCount;
			viewCount = this.visibleRows;
			nameOffsetX = 0;
		} else if (viewMode == -1) {
			maxRows = canvas.messageBar.stallGoods.size();
			viewCount = this.visibleRows;
		} else {
			maxRows = this.listCount;
			viewCount = this.visibleOwnRows;
		}

		// Nothing is drawn for an empty list, which also keeps itemField from reading element 0 of
		// an empty vector.
		if (maxRows != 0) {

			// 设置剪裁区域
			g.setClip(0, 0, 176, 208);

			// 光标画框
			if ((viewMode == 1 && !this.headerFocused) || (viewMode != 1 && this.headerFocused)) {
				// Bar behind the cursor row. Mode 1 shows it only when the page-68 header is not
				// focused; every other mode shows it while headerFocused is true.
				g.setColor(255);
				g.fillRect((((panelX + listOffsetX) - 20) - 20) + 3, panelY + 2 + listOffsetY + iconOffsetY + (cursorIndex * lineSpacing), frameWidth, frameHeight);
			}

			// 绘制道具列表项
			int itemLimit = maxRows > viewCount ? viewCount : maxRows;
			// Draws min(maxRows, viewCount) rows; for example 5 items and 3 visible rows draw rows
			// 0 to 2 as list entries scrollOffset to scrollOffset + 2.
			for (int k = 0; k < itemLimit; k++) {
				g.setClip(0, 0, 176, 208);

				// 绘制道具名称	
				int rowColor = qualityColor(k, scrollOffset, false, viewMode);
				// Name color comes from qualityColor, so equipment with tier 11 to 15 gets its
				// tier color and other items get the default color.
				ScreenRenderer.getInstance().drawText(
						g, 
						itemField(1, k, scrollOffset, viewMode),
						(panelX + listOffsetX - 17) + nameOffsetX,
						((panelY + listOffsetY - 1) + iconOffsetY) + (k * lineSpacing),
						rowColor, 
						Graphics.TOP | Graphics.LEFT);

				// 绘制道具数量
				if (viewMode == 0) {
					ScreenRenderer.getInstance().drawText(
							g, 
							String.valueOf(itemField(2, k, scrollOffset, viewMode)),
							(panelX + listOffsetX) + 65,
							((panelY + listOffsetY - 1) + iconOffsetY) + (k * lineSpacing),
							14145495,
							Graphics.TOP | Graphics.LEFT);
				}

				// 绘制价格
				if (viewMode == -1) {
					ScreenRenderer.getInstance().drawText(
							g,
							String.valueOf(itemField(14, k, scrollOffset, viewMode)),
							(panelX + listOffsetX) + 42,
							((panelY + listOffsetY - 1) + iconOffsetY) + (k * lineSpacing),
							14145495,
							Graphics.TOP | Graphics.LEFT);
				}

				// 图标类型	
				k0: do {

					String kindCode = itemField(3, k, scrollOffset, viewMode);
					// Integer.parseInt throws NumberFormatException if an item type is not
					// numeric.
					int kind = Integer.parseInt(kindCode);
					int majorTypeIndex = 0;
					if (kind == 1) {
						majorTypeIndex = 0;
					} else if (kind == 4) {
						majorTypeIndex = 1;
					} else if (kind == 2) {
						majorTypeIndex = 2;
					} else if (kind == 3) {
						majorTypeIndex = 3;
					} else if (kind == 6) {
						majorTypeIndex = 4;
					} else if (kind == 7 || kind == 8) {
						majorTypeIndex = 5;
					} else if (kind == 5) {
						majorTypeIndex = 6;
					} else if (kind == 99) {
						majorTypeIndex = 7;
					} else if (kind == 9) {
						majorTypeIndex = 8;
					} else if (kind == 100) {
						majorTypeIndex = 9;
					}

					// 已选摆摊物品标记	
					String itemTimestamp = itemField(-1, k, scrollOffset, viewMode);
					// selectedIds holds timestamps as strings, added by page 74's confirm key, so
					// a row whose timestamp appears there gets the "￥" mark.
					for (int m = 0; m < canvas.messageBar.selectedIds.size(); m++) {
						if (itemTimestamp.equals(canvas.messageBar.selectedIds.elementAt(m))) {
							int selOffsetX = (panelX + listOffsetX) - 37;
							int selOffsetY = ((panelY + listOffsetY) + 1) + iconOffsetY + (k * lineSpacing);
							ScreenRenderer.getInstance().drawLabel(g, "￥", selOffsetX, selOffsetY, 16711680, 16777215, Graphics.TOP | Graphics.LEFT);
						}
					}

				} while (false);
			}

			// The cursor row is drawn a second time on top. When the header has focus, its name
			// and value use the plain color; otherwise the name uses the focused quality color and
			// the value uses the highlight color.
			g.setClip(0, 0, 176, 208);
			int dx = 0;
			int dy = 0;
			int nameColor = 14145495;
			int valueColor = 16776960;
			if (this.headerFocused) {
				nameColor = 14145495;
				valueColor = 14145495;
			} else {
				nameColor = qualityColor(cursorIndex, scrollOffset, true, viewMode);
				valueColor = 16776960;
			}

			// 绘制光标所在行的名称
			ScreenRenderer.getInstance().drawText(
					g, 
					itemField(1, cursorIndex, scrollOffset, viewMode),
					(panelX + listOffsetX - 17) + nameOffsetX,
					(panelY + listOffsetY + iconOffsetY) + (cursorIndex * lineSpacing),
					nameColor,
					Graphics.TOP | Graphics.LEFT);

			// 绘制光标所在行的数量
			if (viewMode == 0) {
				ScreenRenderer.getInstance().drawText(
						g, 
						String.valueOf(itemField(2, cursorIndex, scrollOffset, viewMode)),
						(panelX + listOffsetX) + 65,
						(panelY + listOffsetY + iconOffsetY) + (cursorIndex * lineSpacing),
						valueColor,
						Graphics.TOP | Graphics.LEFT);
			}

			// 绘制光标所在行的价格
			if (viewMode == -1) {
				ScreenRenderer.getInstance().drawText(
						g, 
						String.valueOf(itemField(14, cursorIndex, scrollOffset, viewMode)),
						panelX + listOffsetX + 42,
						(panelY + listOffsetY - 1 + iconOffsetY) + (cursorIndex * lineSpacing),
						valueColor,
						Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	// 绘制题头
	private void drawTitle(Graphics g, int titleType, String titleText) {
		// Type 0 draws a framed title with the given text. Type 1 draws the title image and
		// centers messageBar.title. Any other type draws nothing.
		int titleX = this.panelX + 5;
		int titleY = this.panelY + 10;
		int highlightColor = 14145495;
		if (titleType == 0) {
			drawFramedTitle(g, this.titleImage, titleText, 8, 16775065, Graphics.TOP | Graphics.LEFT);
		} else if (titleType == 1) {
			int imgOffsetX = 24;
			int imgOffsetY = 30;
			g.setClip(0, 0, 176, 208);
			// Draw anchor 0 is accepted by MIDP as TOP | LEFT, so the image's top-left corner sits
			// at (24, 30), the panel origin set by enter.
			g.drawImage(titleImage, 0 + imgOffsetX, 0 + imgOffsetY, 0);

			//  绘制两侧装饰图标
			drawCloseIcon(g,titleX + 10, titleY, 8, highlightColor);
			drawCloseIcon(g,
					titleX + 90,
					titleY,
					8,
					highlightColor);

			// drawCloseIcon leaves its own clip set, so the full 176x208 clip is set again before
			// the title text.
			g.setClip(0, 0, 176, 208);
			g.setColor(14145495);
			int textWidth = GameConfig.FONT_DEFAULT.stringWidth(canvas.messageBar.title); // 摊位名称
			// Centers on x 88, half the 176-pixel screen width, shifted 4 left; a 40-pixel title
			// starts at 88 - 20 - 4 = 64.
			g.drawString(canvas.messageBar.title, (88 - (textWidth / 2)) - 4, titleY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 菱形加叉图标
	public void drawCloseIcon(Graphics g, int topLeftX, int topLeftY, int size, int color) {

		// Draws a diamond with an X inside a size-by-size square. Example: size 8 at (10, 10)
		// gives diamond points (10,14), (14,10), (18,14), (14,18) and a cross from (12,12) to
		// (16,16) and from (12,16) to (16,12).
		int centerX = topLeftX + size / 2;

		int limitX = centerX;
		int startY = topLeftY;
		int endX = topLeftX + size;

		int quarterX = topLeftX + size / 4;
		int quarterY = topLeftY + size / 4;
		int farX = endX - size / 4;
		int farY = topLeftY + size - size / 4;

		// 定义剪裁区域
		g.setClip(topLeftX, topLeftY, endX, topLeftY + size);

		// 设置笔画颜色
		g.setColor(color);

		// 画菱形
		g.drawLine(topLeftX, topLeftY + (size / 2), limitX, startY);

		// The four diamond edges are drawn in the order bottom-right, top-right, bottom-left,
		// top-left; drawing order does not change the picture.
		g.drawLine(limitX, startY + size, endX, startY + (size / 2));

		g.drawLine(topLeftX, topLeftY + (size / 2), limitX, startY + size);

		g.drawLine(limitX, startY, endX, startY + (size / 2));

		// 画中间的叉
		g.drawLine(quarterX, quarterY, farX, farY);
		g.drawLine(quarterX, farY, farX, quarterY);

	}

	// 绘制带装饰图标的标题栏
	public void drawFramedTitle(Graphics g, Image image, String text, int iconSize, int color, int anchor) {
		// Every position is fixed relative to the image at (24, 30), which matches panelX and
		// panelY after enter.
		int imgOffsetX = 24;
		int imgOffsetY = 30;
		int iconGap = 55;
		g.setClip(0, 0, 176, 208);
		g.drawImage(image, 0 + imgOffsetX, 0 + imgOffsetY, 0);
		// The second icon sits iconGap (55) pixels to the right of the first, so the two icons
		// frame the title text between them.
		drawCloseIcon(g, 23 + imgOffsetX, 20 + imgOffsetY, iconSize, color);
		drawCloseIcon(g, 23 + imgOffsetX + iconGap, 20 + imgOffsetY, iconSize, color);
		g.setClip(0, 0, 176, 208);
		g.setFont(GameConfig.FONT_DEFAULT);
		g.setColor(color);
		g.drawString(text, 43 + imgOffsetX, 13 + imgOffsetY, anchor);
	}

	// 绘制道具详情
	private void drawItemDetail(Graphics g, int viewMode) {
		g.drawImage(this.patternImage, this.panelX, this.panelY + 50, Graphics.TOP | Graphics.LEFT);
		// Reads the item under the cursor with the same list choice as drawItemList; viewMode must
		// match the list on screen.
		String kindCode = itemField(3, cursorIndex, scrollOffset, viewMode);
		g.setClip(0, 0, 176, 208);
		int textColor = 16776960;
		int offsetY = -70;
		int rowOffsetY = 16;
		int offsetX = -5;
		// Types 1 to 6 show level, job and four min-max stat pairs, which need ZoneStats fields.
		// Other types show the wrapped text from the item's file name field.
		if (kindCode.equals("1") || kindCode.equals("2") || kindCode.equals("3") || kindCode.equals("4") || kindCode.equals("5")
				|| kindCode.equals("6")) {
			ScreenRenderer.getInstance().drawText(g, "等级", (panelX + offsetX) + 7, (panelY + offsetY) + 128, textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(4, cursorIndex, scrollOffset, viewMode), (panelX + offsetX) + 12 + 30,
					(panelY + offsetY) + 128, textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, "职业", (panelX + offsetX) + 5 + 70, (panelY + offsetY) + 128, textColor, Graphics.TOP | Graphics.LEFT);
			String jobText = null;
			// Limit-job "1" shows 战, "2" shows 法, and any other value shows 无.
			if (itemField(5, cursorIndex, scrollOffset, viewMode).equals("1")) {
				jobText = "战";
			} else if (itemField(5, cursorIndex, scrollOffset, viewMode).equals("2")) {
				jobText = "法";
			} else {
				jobText = "无";
			}

			// 绘制职业
			ScreenRenderer.getInstance().drawText(g, jobText, (panelX + offsetX) + 5 + 70 + 35,
					((panelY + offsetY) + 112) + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);

			// 绘制攻击
			ScreenRenderer.getInstance().drawText(g, "攻击", (panelX + offsetX) + 7, ((panelY + offsetY) + 128) + rowOffsetY,
					textColor, Graphics.TOP | Graphics.LEFT);
			// Each stat is drawn as min, "-", max: attack uses fields 10 and 6, defence 11 and 7,
			// magic attack 12 and 8, magic defence 13 and 9.
			ScreenRenderer.getInstance().drawText(g, itemField(10, cursorIndex, scrollOffset, viewMode), (panelX + offsetX) + 10 + 30,
					((panelY + offsetY) + 128) + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, "-", ((panelX + offsetX) + 2) + 12 + 35,
					((panelY + offsetY) + 128) + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(6, cursorIndex, scrollOffset, viewMode),
					((panelX + offsetX) + 2) + 18 + 40, ((panelY + offsetY) + 128) + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);

			// 绘制防御	
			ScreenRenderer.getInstance().drawText(g, "防御", (panelX + offsetX) + 5 + 70, (panelY + offsetY) + 128 + rowOffsetY,
					textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(11, cursorIndex, scrollOffset, viewMode),
					((panelX + offsetX) + 10) + 70 + 30, (panelY + offsetY) + 128 + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, "-", ((panelX + offsetX) + 2) + 12 + 70 + 35,
					(panelY + offsetY) + 128 + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(7, cursorIndex, scrollOffset, viewMode),
					((panelX + offsetX) + 2) + 14 + 70 + 40, (panelY + offsetY) + 128 + rowOffsetY, textColor, Graphics.TOP | Graphics.LEFT);
			// 绘制魔攻	
			ScreenRenderer.getInstance().drawText(g, "魔攻", (panelX + offsetX) + 7, (panelY + offsetY) + 128 + (2 * rowOffsetY),
					textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(12, cursorIndex, scrollOffset, viewMode),
					(panelX + offsetX) + 10 + 30, (panelY + offsetY) + 128 + (2 * rowOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, "-", ((panelX + offsetX) + 2) + 12 + 35,
					(panelY + offsetY) + 128 + (2 * rowOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(8, cursorIndex, scrollOffset, viewMode),
					((panelX + offsetX) + 2) + 18 + 40, (panelY + offsetY) + 128 + (2 * rowOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
			// 绘制魔防
			ScreenRenderer.getInstance().drawText(g, "魔防", (panelX + offsetX) + 5 + 70, (panelY + offsetY) + 128 + (2 * rowOffsetY),
					textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(13, cursorIndex, scrollOffset, viewMode),
					((panelX + offsetX) + 10) + 70 + 30, (panelY + offsetY) + 128 + (2 * rowOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, "-", ((panelX + offsetX) + 2) + 12 + 70 + 35,
					(panelY + offsetY) + 128 + (2 * rowOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, itemField(9, cursorIndex, scrollOffset, viewMode),
					((panelX + offsetX) + 2) + 14 + 70 + 40, (panelY + offsetY) + 128 + (2 * rowOffsetY), textColor, Graphics.TOP | Graphics.LEFT);
		} else {

			// 绘制描述
			String itemDesc = itemField(100, cursorIndex, scrollOffset, viewMode);
			int descFontPadding = 12;
			int descStartY = 71;
			ScreenRenderer.getInstance().drawWrappedText(g, itemDesc, 8, this.panelX + descFontPadding, this.panelY + descStartY, textColor,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// 绘制道具信息
	private void drawStallStatus(Graphics g) {
		int paddingX = 6;
		int paddingY = 18;
		int textColor = 14145495;
		// Count shown against a fixed 20-slot bag; the same 20 is the full-bag limit page 72
		// checks before a purchase.
		String countText = String.valueOf(this.itemCount) + "/" + String.valueOf(20);

		// 当前道具数量大于最大值
		if (this.itemCount > 20) {
			// A bag above 20 entries switches the count text to another color.
			textColor = 16711680;
		}

		// 绘制道具数量
		ScreenRenderer.getInstance().drawText(g, countText, (this.panelX + paddingX) + 90, this.panelY + paddingY, textColor, Graphics.TOP | Graphics.LEFT);

		// Money is read from the role each frame, so a purchase or sale shows at once.
		int myMoney = MapScene.getInstance().role.money;
		g.setClip(0, 0, 176, 208);

		// 绘制金钱
		ScreenRenderer.getInstance().drawText(g, "金钱    " + myMoney, this.panelX + 20, this.panelY + 40, 14145495, Graphics.TOP | Graphics.LEFT);

		// 绘制道具列表
		if (itemCount != 0) {
			// The bag list on this page uses mode 0, so counts are drawn and no price column
			// appears.
			drawItemList(g, this.scrollOffset, 0, 0);
		}

		// 绘制按钮
		ScreenRenderer.getInstance().drawDigitCounters(g, buttonImage, 176, 208, 6, 0, 1, 7, 3, 60);

	}

	// 操作菜单背景
	private void drawItemBackground(Graphics g, int offsetX, int offsetY) {
		// Builds the popup background from two slices of itemBackImage: the 41x51 top and a 41x17
		// strip taken from source y 85, placed directly below, for a 68-pixel-tall panel.
		ScreenRenderer.getInstance().drawImageClipped(g, itemBackImage, offsetX, offsetY, 0, 0, 41, 51, Graphics.TOP | Graphics.LEFT);
		ScreenRenderer.getInstance().drawImageClipped(g, itemBackImage, offsetX, offsetY + 51, 0, 85, 41, 17, Graphics.TOP | Graphics.LEFT);
	}

	// 绘制购买界面
	private void drawBuyMenu(Graphics g) {
		int contentOffsetX = 28;
		int contentOffsetY = 64;

		// Refreshed each frame because parseResponse and the close key change stallGoods.
		this.goodsCount = canvas.messageBar.stallGoods.size();

		// 绘制按钮
		ScreenRenderer.getInstance().drawDigitCounters(g, buttonImage, 176, 208, 6, 0, 7, -1, 2, 60);

		// 绘制道具列表
		if (goodsCount != 0) {
			drawItemList(g, scrollOffset, -1, -12);
		}

		// 绘制操作菜单
		if (subMenuOpen == 1) {
			int menuX = (panelX + contentOffsetX) + 60;
			// The popup follows the cursor row; with cursorIndex 1 the menu text starts at y = 30
			// + 64 + 19 - 5 = 108.
			int menuY = (panelY + contentOffsetY) + (cursorIndex * rowHeight) - 5;
			drawItemBackground(g, menuX - 10, menuY - 12);
			g.setClip(0, 0, 176, 208);
			int fontHeight = 15;
			// The entry under subCursor is drawn in the highlight color and the others in the
			// default color.
			for (int k = 0; k < this.buyMenuItems.length; k++) {
				int listColor = 0;
				if (this.subCursor == k) {
					listColor = 16776960;
				} else {
					listColor = 14145495;
				}
				ScreenRenderer.getInstance().drawText(g, buyMenuItems[k], menuX, menuY + (k * fontHeight), listColor, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// 绘制玩家列表
	private void drawPlayerList(Graphics g) {
		int itemOffsetX = 8;
		int itemOffsetY = 36;
		ScreenRenderer.getInstance().drawDigitCounters(g, buttonImage, 176, 208, 6, 0, 1, -1, 2, 60);
		// Only the buttons are drawn until page 71 has a name array from enter.
		if (playerNames == null) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		int dynamicValue = 0;
		int viewCounter = 0;
		// Draws min(names, visiblePlayerRows) rows, each from index k + scrollOffset; playerDescs
		// must be at least as long as playerNames.
		for (int k = 0; k < (this.playerNames.length > visiblePlayerRows ? visiblePlayerRows : this.playerNames.length); k++) {
			dynamicValue = 0;
			int playerNameColor = 14145495;
			if (cursorIndex == viewCounter) {
				playerNameColor = 16776960;
			}
			ScreenRenderer.getInstance().drawText(
					g, 
					playerNames[k + scrollOffset],
					panelX + itemOffsetX,
					(panelY + itemOffsetY) + (k * rowHeight),
					playerNameColor,
					Graphics.TOP | Graphics.LEFT);

			// 截断摊位说明
			int descCharLimit = 2;
			String shortDesc = playerDescs[k + scrollOffset];
			// Descriptions are cut to two characters and "..." is appended even when the text is
			// shorter.
			if (shortDesc.length() > descCharLimit) {
				shortDesc = playerDescs[k + scrollOffset].substring(0, descCharLimit);
			}
			ScreenRenderer.getInstance().drawText(
					g, 
					new StringBuffer().append(shortDesc).append("...").toString(),
					(this.panelX + itemOffsetX) + 70,
					(this.panelY + itemOffsetY) + (k * rowHeight),
					playerNameColor,
					Graphics.TOP | Graphics.LEFT);
			viewCounter++;
		}
	}

	// 发布售卖
	private void drawAddItemPage(Graphics g) {

		// Refreshed every frame so the price column, the popup and the page-68 cursor limits
		// follow deletions and added items.
		this.listCount = canvas.messageBar.stallItems.size();
		int contentOffsetX = 28;
		int contentOffsetY = 64;

		// 绘制按钮
		ScreenRenderer.getInstance().drawDigitCounters(g, buttonImage, 176, 208, 6, 0, 1, -1, 2, 60);

		int headerColor = 0;

		// Header highlighted while it has focus; a list row is highlighted once the down key moves
		// focus off it.
		if (headerFocused) {
			headerColor = 16776960;
		} else {
			headerColor = 15577133;
		}

		// 绘制标题
		ScreenRenderer.getInstance().drawText(g, "添加摆摊物品", panelX + 26, panelY + 40, headerColor, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 176, 208);

		// 绘制道具列表
		if (listCount != 0) {
			drawItemList(g, scrollOffset, 1, 0);

			// The price array normally has five slots, so rows past the item count show blank
			// prices.
			int priceCount = canvas.messageBar.stallPrices.length;

			g.setClip(0, 0, 176, 208);
			int fontColor = 0;
			int cursorCounter = 0;
			int limit = priceCount > visibleOwnRows ? visibleOwnRows : priceCount;
			for (int k = 0; k < limit; k++) {
				fontColor = 0;
				if (headerFocused) {
					fontColor = 14145495;
				} else if (cursorIndex == cursorCounter) {
					fontColor = 16776960;
				} else {
					fontColor = 14145495;
				}

				// 绘制价格列表
				ScreenRenderer.getInstance().drawText(
						g, 
						canvas.messageBar.stallPrices[k + scrollOffset],
						(this.panelX + listOffsetX) + 45,
						(this.panelY + listOffsetY - 1) + (k * rowHeight),
						fontColor,
						Graphics.TOP | Graphics.LEFT);
				cursorCounter++;
			}
		}

		// 操作菜单打开且未选中标题
		if (!(subMenuOpen != 1 || headerFocused)) {

			// 绘制菜单背景
			int frameX = (panelX + contentOffsetX) + 60;
			// Same placement as the buy popup, but the text is drawn 8 pixels higher.
			int frameY = (panelY + contentOffsetY) + (cursorIndex * rowHeight) - 5;
			drawItemBackground(g, frameX - 10, frameY - 12);

			// 绘制菜单项
			g.setClip(0, 0, 176, 208);
			int menuItemHeight = 15;
			int menuRow = 0;
			for (int k = 0; k < this.myMenuItems.length; k++) {
				int itemColor = 0;
				if (this.subCursor == menuRow) {
					itemColor = 16776960;
				} else {
					itemColor = 14145495;
				}
				ScreenRenderer.getInstance().drawText(
						g, 
						myMenuItems[k],
						frameX,
						frameY + (k * menuItemHeight) - 8,
						itemColor,
						Graphics.TOP | Graphics.LEFT);
				menuRow++;
			}
		}
	}

	// 绘制摆摊中的物品列表
	private void drawSelectPage(Graphics g) {
		// The page-69 cursor limits read listCount, so it is refreshed here before they are used.
		this.listCount = canvas.messageBar.stallItems.size();
		// While a sale is being applied to a non-empty stall, the cursor is pinned to the top every
		// frame, and page 69 ignores up and down.
		if (canvas.saleInProgress && this.listCount != 0) {
			this.cursorIndex = 0;
			this.scrollOffset = 0;
		}
		// Page 69 draws its buttons whether or not items remain.
		ScreenRenderer.getInstance().drawDigitCounters(g, buttonImage, 176, 208, 6, 9, 8, -1, 2, 60);
		if (listCount != 0) {
			// Mode 2 reads stallItems like mode 1, but the cursor bar follows the page-68 header
			// rule for modes other than 1.
			drawItemList(g, scrollOffset, 2, -12);
			String[] prices = canvas.messageBar.stallPrices;
			g.setClip(0, 0, 176, 208);
			int itemHeight = 19;
			int rowCounter = 0;
			// Price rows use y = listOffsetY - 25 + 12, which equals the name rows' -1 plus the
			// -12 list offset, so each price lines up with its name.
			for (int k = 0; k < (prices.length > visibleOwnRows ? visibleOwnRows : prices.length); k++) {
				int resultColor = 0;
				if (cursorIndex == rowCounter) {
					resultColor = 16776960;
				} else {
					resultColor = 14145495;
				}

				// 绘制价格列表
				ScreenRenderer.getInstance().drawText(
						g, 
						prices[k + scrollOffset],
						(panelX + listOffsetX) + 45,
						((panelY + listOffsetY) - 25) + 12 + (k * itemHeight),
						resultColor,
						Graphics.TOP | Graphics.LEFT);
				rowCounter++;
			}
		}
	}

	// 品质颜色
	private int qualityColor(int index, int scrollOffset, boolean isFocused, int viewMode) {
		// The scrollOffset parameter hides the field, so the caller chooses the window.
		int result = 0;
		// Field 99 gives the random-level tier for types 1 to 6 and "-1" for other types;
		// Integer.parseInt needs a numeric string here.
		String qualityText = itemField(99, index, scrollOffset, viewMode);
		int qualityTier = Integer.parseInt(qualityText);
		switch (qualityTier) {
		case 11:
			result = 4637015; // 绿色
			break;
		case 12:
			result = 6476287; // 浅蓝
			break;
		case 13:
			result = 16730962; // 红色
			break;
		case 14:
			result = 15421117; // 粉紫
			break;
		case 15:
			result = 16121120; // 黄色
			break;
		// Non-equipment (-1) and unknown tiers share the focused or default color.
		case -1:
			if (isFocused) {
				result = 16776960;
			} else {
				result = 14145495; // 灰白
			}
			break;
		default:
			if (isFocused) {
				result = 16776960;
			} else {
				result = 14145495; // 灰白
			}
			break;
		}

		return result;
	}

	// 当前选中项下标
	private int selectedIndex() {
		// List index of the cursor row, used by every action that reads or changes the current
		// item.
		return this.cursorIndex + this.scrollOffset;
	}

	// 道具要素
	private String itemField(int fieldId, int index, int scrollOffset, int viewMode) {
		StatsBase item = null;
		// Chooses the same list drawItemList does: mode 0 the bag, -1 stallGoods, anything else
		// stallItems. index + scrollOffset must be inside that list.
		if (viewMode == 0) {
			item = (StatsBase) MapScene.getInstance().role.bag.elementAt(index + scrollOffset);
		} else if (viewMode == -1) {
			item = (StatsBase) canvas.messageBar.stallGoods.elementAt(index + scrollOffset);
		} else {
			item = (StatsBase) canvas.messageBar.stallItems.elementAt(index + scrollOffset);
		}
		String value = null;

		// Unknown field ids return null; fields 6 to 13 cast to ZoneStats, so callers ask for them
		// only for types 1 to 6.
		switch (fieldId) {
		case 0:
			value = item.getDataName();
			break;
		case 1:
			value = item.getName();
			break;
		case 2:
			value = String.valueOf(item.getGold());
			break;
		case 3:
			value = item.getType();
			break;
		case 4:
			value = String.valueOf(item.getExp());
			break;
		case 5:
			value = item.getLimitJob();
			break;
		case 6:
			value = String.valueOf(((ZoneStats) item).getMaxAttack());
			break;
		case 7:
			value = String.valueOf(((ZoneStats) item).getMaxDefence());
			break;
		case 8:
			value = String.valueOf(((ZoneStats) item).getMaxMAttack());
			break;
		case 9:
			value = String.valueOf(((ZoneStats) item).getMaxMDefence());
			break;
		case 10:
			value = String.valueOf(((ZoneStats) item).getMinAttack());
			break;
		case 11:
			value = String.valueOf(((ZoneStats) item).getMinDefence());
			break;
		case 12:
			value = String.valueOf(((ZoneStats) item).getMinMAttack());
			break;
		case 13:
			value = String.valueOf(((ZoneStats) item).getMinMDefence());
			break;
		case 14:
			value = String.valueOf(item.getHp());
			break;
		case 99:
			// Calls itself for field 3 to read the item type before choosing whether the tier can
			// be read.
			String kindCode = itemField(3, index, scrollOffset, viewMode);
			if (kindCode.equals("1") || kindCode.equals("2") || kindCode.equals("3") || kindCode.equals("4") || kindCode.equals("5")
					|| kindCode.equals("6")) {
				value = String.valueOf(((ZoneStats) item).getRandomLevel());
			} else {
				value = "-1";
			}
			break;
		// The file name field serves as the description text drawn for non-equipment items.
		case 100:
			value = item.getFileName();
			break;
		// Timestamp as a string, the form stored in messageBar.selectedIds.
		case -1:
			value = String.valueOf(item.getTimestamp());
			break;
		}
		return value;
	}

	public void onStatus(int status) {
	}

	public void enter(int pageType, int entryMode) {
		// Images are loaded again on every call, and the cursor is reset. subMenuOpen,
		// showingDetail and headerFocused keep their old values.
		this.entryMode = entryMode;
		this.patternImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_FlowerPattern.bin");
		this.titleImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_l2.bin");
		this.buttonImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/butl2.bin", 0L);
		this.pointerImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_MenuPointer.bin");
		this.itemBackImage = ScreenRenderer.getInstance().loadPackedImage("/res/bin/UI_useItem.bin");
		// Panel origin; drawFramedTitle and the title-image draw use the same 24, 30 as constants.
		this.panelX = 24;
		this.panelY = 30;

		this.pageType = pageType;
		this.cursorIndex = 0;
		this.scrollOffset = 0;

		switch (pageType) {
		case 68:
			// 售价列表未准备时初始化
			if (canvas.messageBar.active == false) {
				// 初始化摆摊价格列表
				canvas.messageBar.stallPrices = new String[5];
				// A fresh set of five blank price slots is made only when messageBar.active is
				// false, so prices already typed survive a return from page 74 otherwise.
				for (int i = 0; i < 5; i++) {
					canvas.messageBar.stallPrices[i] = "";
				}
			}

			// 操作菜单
			this.myMenuItems = new String[4];
			this.myMenuItems[0] = "查看"; // 查看
			this.myMenuItems[1] = "价格"; // 价格
			this.myMenuItems[2] = "删除"; // 删除
			this.myMenuItems[3] = "取消"; // 取消


			break;
		case 71:
			// Takes the arrays by reference; page 71's close key clears both the local and the
			// messageBar references.
			if (canvas.messageBar.labels != null) {
				this.playerNames = canvas.messageBar.labels;
			}
			if (canvas.messageBar.values != null) {
				this.playerDescs = canvas.messageBar.values;
			}
			break;
		case 72:
			// Entry order matters: handleKey treats subCursor 0 as view, 1 as buy and 2 as cancel.
			this.buyMenuItems = new String[3];
			this.buyMenuItems[0] = "查看"; // 查看
			this.buyMenuItems[1] = "购买"; // 购买
			this.buyMenuItems[2] = "取消"; // 取消
			break;
		case 74:
			// Snapshot of the bag for the selection page; selected[] gets one flag per entry, all
			// false.
			this.itemCount = MapScene.getInstance().role.bag.size();
			this.selected = new boolean[this.itemCount];
			break;
		}
	}

	public void paint(Graphics g) {
		// Skips the frame while a key or network handler holds stallEditing at 1. stallPainting stays
		// 1 for the whole draw, so those handlers wait for the frame to finish before touching the
		// lists. The check and the set hold this screen's lock, as onKey's wait and set do, so a
		// key cannot slip in between them.
		synchronized (this) {
			if (canvas.stallEditing == 1) {
				return;
			}
			canvas.stallPainting = 1;
		}
		// The title comes first so the page content and the popups are drawn over it.
		switch (this.pageType) {
		case 68:
			drawTitle(g, 1, "");
			drawAddItemPage(g);
			if (showingDetail) {
				drawItemDetail(g, 1);
			}
			break;
		case 69:
			drawTitle(g, 1, "");
			drawSelectPage(g);
			break;
		case 71:
			drawTitle(g, 0, "玩家");
			drawPlayerList(g);
			break;
		case 72:
			drawTitle(g, 1, "");
			drawBuyMenu(g);
			if (showingDetail) {
				drawItemDetail(g, -1);
			}
			break;
		case 74:
			drawTitle(g, 0, "道具");
			drawStallStatus(g);
			break;
		}

		// 显示摆摊时的信息 
		if (this.showMessage == true) {
			// Drawn after the page so it lies on top; the timer counts painted frames, not time.
			drawMessage(g, this.messageCode);
			this.messageTimer--;
		}
		if (this.messageTimer == 0) {
			this.showMessage = false;
			this.messageTimer = 30;
		}
		// The network overlay does not use the timer and stays until a reply clears
		// waitingForServer.
		if (this.waitingForServer) {
			drawMessage(g, 4);
		}
		// Releases the frame so a waiting onKey or withdraw reply can go on editing the lists.
		canvas.stallPainting = 0;
	}

	// 处理按键
	private void handleKey(int keyCode) {

		// Dispatches on page, then key: 1 moves up, 6 moves down, 8 confirms, and -6 and -7 carry
		// each page's two other actions.
		switch (pageType) {
		case 68:
			int stallLen = canvas.messageBar.stallItems.size();
			switch (keyCode) {
			// Closes page 68 only when no detail view is open, and first returns every stall item
			// to the bag.
			case -7:
				// 取消				
				if (!this.showingDetail) {
					// Goes from the end so each depositItem removal leaves the indices still to be
					// visited unchanged.
					for (int j = stallLen - 1; j > -1; j--) {
						depositItem(1, "", j);
					}
					for (int j = 0; j < 5; j++) {
						canvas.messageBar.stallPrices[j] = "";
					}
					canvas.messageBar.selectedIds.removeAllElements();
					canvas.messageBar.slotsUsed = 0;
					canvas.messageBar.selectedCount = 0;
					canvas.subScreen = -1;
				}
				break;
			// Publishing first checks for missing prices (message 2), then for an empty stall
			// (message 10), and only then sends request 81.
			case -6:
				// 发布摊位
				if (hasFreeSlot()) {
					showMessage = true;
					messageCode = 2;
				} else {
					if (!this.showingDetail) {
						if (canvas.messageBar.stallItems.size() == 0) {
							showMessage = true;
							messageCode = 10;
						} else {
							waitingForServer = true;
							sendStallUpdate();
						}
					}
				}
				break;
			case 1:
				// 移动光标				
				if (subMenuOpen == 0) {
					if (this.cursorIndex > 0) {
						this.cursorIndex--;
					} else if (this.scrollOffset > 0) {
						this.scrollOffset--;
					} else {
						// The header can take focus only while the stall has fewer than five
						// items, matching the confirm key that opens page 74 only when the stall
						// is not full.
						if (canvas.messageBar.stallItems.size() < 5) {
							// 移到标题
							headerFocused = true;
						}
					}
				} else {
					// 查看详情或选中标题时菜单不移动
					if (this.showingDetail || headerFocused) {
						break;
					}
					this.subCursor--;
					if (this.subCursor < 0) {
						this.subCursor = this.myMenuItems.length - 1;
					}
				}
				break;
			case 6:
				// 移动光标
				if (subMenuOpen == 0) {
					// From the header, down returns focus to list row 0 without moving the cursor.
					if (headerFocused && cursorIndex == 0) {
						headerFocused = false;
					} else if (!this.showingDetail) {
						// The cursor moves inside a window of visibleOwnRows rows, then the window
						// scrolls until its last row is the last item. Example: 5 items and 3 rows
						// allow cursor 0-2 and scrollOffset 0-2, so selectedIndex() reaches 4.
						if ((cursorIndex < (visibleOwnRows - 1)) && (cursorIndex < (listCount - 1))) {
							cursorIndex++;
						} else if (scrollOffset < (listCount - visibleOwnRows)) {
							scrollOffset++;
						}
					}
				} else {
					// 查看详情或选中标题时菜单不移动
					if (this.showingDetail || headerFocused) {
						break;
					}
					this.subCursor++;
					if (this.subCursor > this.myMenuItems.length - 1) {
						this.subCursor = 0;
					}
				}
				break;
			case 8:
				if (subMenuOpen == 0) {
					// Confirm on the header opens page 74 in mode 1 after clearing old selection
					// marks; a full stall shows message 3 instead.
					if (headerFocused) {
						// 进入选择道具界面
						if (canvas.messageBar.stallItems.size() != 5) {
							if (canvas.messageBar.selectedIds != null) {
								canvas.messageBar.selectedIds.removeAllElements();
							}
							canvas.openStall(74, 1);
						} else {
							// 摊位已满					
							showMessage = true;
							messageCode = 3;
						}
						break;
					} else if (canvas.messageBar.stallItems.size() != 0) {
						// The popup opens only when there is an item under the cursor; subCursor
						// starts on 查看.
						subMenuOpen = 1;
						subCursor = 0;
					}
					break;
				}
				switch (subCursor) {
				case 0:
					// 查看				
					showingDetail = !showingDetail;
					break;
				case 1:
					// Opens price entry for the item's list index, which is also its slot in
					// stallPrices.
					canvas.openInput(70, 0, selectedIndex());
					break;
				case 2:
					// 删除
					StatsBase item = (StatsBase) canvas.messageBar.stallItems.elementAt(selectedIndex());
					// The timestamp string removes the item's "￥" mark, and both counters drop by
					// one because one stall slot is freed.
					long timestamp = item.getTimestamp();
					Long itemId = new Long(timestamp);
					canvas.messageBar.selectedIds.removeElement(itemId.toString());
					canvas.messageBar.slotsUsed--;
					canvas.messageBar.selectedCount--;
					// removeSlot must run before depositItem. It uses the current messageBar.stallItems size
					// to find the price slot to blank, and depositItem shrinks that list.
					removeSlot(selectedIndex());
					depositItem(0, item, 0); // 添加到背包	
					// The cursor returns to the top because the list has just shrunk.
					cursorIndex = 0;
					scrollOffset = 0;
					subMenuOpen = 0;
					break;
				case 3:
					subMenuOpen = 0;
					break;
				}
			}
			break;
		case 69:
			switch (keyCode) {
			case -7:
				// 关闭界面				
				canvas.subScreen = -1;
				// Closes the view but marks the stall as still open on the canvas; withdrawing
				// needs the other key.
				canvas.stallOpen = true;
				break;
			case -6:
				// 撤摊				
				waitingForServer = true;
				// Both counters are zeroed when the withdraw request is sent, before any reply
				// arrives.
				canvas.messageBar.slotsUsed = 0;
				canvas.messageBar.selectedCount = 0;
				sendWithdrawRequest();
				break;
			case 1:
				if (!canvas.saleInProgress) {
					if (this.cursorIndex > 0) {
						this.cursorIndex--;
					} else if (this.scrollOffset > 0) {
						this.scrollOffset--;
					}
				}
				break;
			case 6:
				if (!canvas.saleInProgress) {
					if ((cursorIndex < (visibleOwnRows - 1)) && (cursorIndex < (listCount - 1))) {
						cursorIndex++;
					} else if (scrollOffset < (listCount - visibleOwnRows)) {
						scrollOffset++;
					}
				}
				break;
			}
			break;
		case 71:
			switch (keyCode) {
			case -7:
				// Clears the arrays both here and on messageBar, so a later enter(71) starts
				// without old names.
				this.playerNames = null;
				this.playerDescs = null;
				canvas.messageBar.labels = null;
				canvas.messageBar.values = null;
				canvas.subScreen = -1;
				break;
			case -6:
			case 8:
				// The request names the player at the cursor; its description and name are kept as
				// the stall title and footer for the page-72 header and the buy request.
				if (playerNames != null) {
					waitingForServer = true;
					NetManager.getInstance().sendRequest(
							// 请求查询摊位物品
							84, MapScene.getInstance().role.getX(), MapScene.getInstance().role.getY(), 0L, 0L, 0L,
							0L, canvas.userId, canvas.roleName, canvas.mapCode, playerNames[selectedIndex()], null, null, this);

					// 记录所选摊位
					canvas.messageBar.title = playerDescs[selectedIndex()];
					// footer is the seller name that sendBuyRequest sends.
					canvas.messageBar.footer = playerNames[selectedIndex()];
				} else {
					showMessage = true;
					messageCode = 9;
				}
				// messageBar's arrays are cleared while the local ones stay until reply 84
				// succeeds.
				canvas.messageBar.labels = null;
				canvas.messageBar.values = null;
				break;
			case 1:
				if (playerNames != null) {
					if (this.cursorIndex > 0) {
						this.cursorIndex--;
					} else if (this.scrollOffset > 0) {
						this.scrollOffset--;
					}
				}
				break;
			case 6:
				if (playerNames != null) {
					// Same window rule as page 68; with 5 names and 3 rows the cursor reaches 2
					// and scrollOffset reaches 2, so index 4 is reachable.
					if ((cursorIndex < (visiblePlayerRows - 1)) && (cursorIndex < (playerNames.length - 1))) {
						cursorIndex++;
					} else if (scrollOffset < (playerNames.length - visiblePlayerRows)) {
						scrollOffset++;
					}
				}
				break;
			}
			break;
		case 72:
			int listLen = canvas.messageBar.stallGoods.size();
			switch (keyCode) {
			case -7:
				// 关闭界面
				canvas.subScreen = -1;
				// Goods of the closed stall are dropped so a later visit lists only what reply 84
				// sends.
				canvas.messageBar.stallGoods.removeAllElements();
				break;
			case -6:
			case 8:
				if (subMenuOpen == 0) {
					if (listLen != 0) {
						subMenuOpen = 1;
						subCursor = 0;
					}
					break;
				}
				switch (subCursor) {
				case 0:
					// 查看					
					showingDetail = !showingDetail;
					break;
				case 1:
					// 购买					
					StatsBase buyItem = (StatsBase) canvas.messageBar.stallGoods.elementAt(selectedIndex());
					// The price was stored in hp by reply 84. Example: money 100 and price 150
					// show message 6 and send nothing.
					int itemPrice = buyItem.getHp();
					String itemName = buyItem.getDataName();
					if (MapScene.getInstance().role.money < itemPrice) {
						showMessage = true;
						messageCode = 6;
						break;
					} else if (MapScene.getInstance().role.bag.size() >= 20) {
						// 背包已满时只能叠加同名道具
						if (containsName(MapScene.getInstance().role.bag, itemName)) {
							// With 20 or more bag entries, a purchase is sent only if an entry
							// with the same data name exists, so the item can stack; otherwise
							// message 7 appears.
							waitingForServer = true;
							sendBuyRequest();
						} else {
							showMessage = true;
							messageCode = 7;
							break;
						}
					} else {
						waitingForServer = true;
						sendBuyRequest();
					}
					break;
				case 2:
					subMenuOpen = 0;
					break;
				}
				break;
			case 1:
				if (subMenuOpen == 0) {
					if (listLen != 0) {
						if (this.cursorIndex > 0) {
							this.cursorIndex--;
						} else if (this.scrollOffset > 0) {
							this.scrollOffset--;
						}
					}
				} else {
					// 查看详情时菜单不移动
					if (this.showingDetail) {
						break;
					}
					this.subCursor--;
					if (this.subCursor < 0) {
						this.subCursor = this.buyMenuItems.length - 1;
					}
				}
				break;
			case 6:
				if (subMenuOpen == 0) {
					if (listLen != 0) {
						// Bounded by visiblePlayerRows while drawItemList(-1) shows visibleRows
						// rows. Both are 3 and must stay equal.
						if ((cursorIndex < (visiblePlayerRows - 1)) && (cursorIndex < (listLen - 1))) {
							cursorIndex++;
						} else if (scrollOffset < (listLen - visiblePlayerRows)) {
							scrollOffset++;
						}
					}
				} else {
					// 查看详情时菜单不移动
					if (this.showingDetail) {
						break;
					}
					this.subCursor++;
					if (this.subCursor > this.buyMenuItems.length - 1) {
						this.subCursor = 0;
					}
				}
				break;
			}
			break;
		case 74:
			switch (keyCode) {
			case -7:
				// Mode 0 throws away all stall data and closes the screen; other modes only clear
				// the marks and go back to page 68.
				if (entryMode == 0) {
					if (canvas.messageBar.stallPrices != null) {
						for (int j = 0; j < 5; j++) {
							canvas.messageBar.stallPrices[j] = "";
						}
					}
					if (canvas.messageBar.selectedIds != null) {
						canvas.messageBar.selectedIds.removeAllElements();
					}
					if (canvas.messageBar.stallItems != null) {
						canvas.messageBar.stallItems.removeAllElements();
					}
					canvas.subScreen = -1;
				} else {
					if (canvas.messageBar.selectedIds != null) {
						canvas.messageBar.selectedIds.removeAllElements();
					}
					canvas.openStall(68, 0);
				}
				break;
			case -6:
				// 将选中道具放入摊位
				commitSelectedItems();
				// Recomputes messageBar.selectedCount from selected[] before it is added to messageBar.slotsUsed.
				checkSelectionLimit();
				// Adds the slots just filled to those already used, so later checkSelectionLimit
				// calls count the whole stall.
				canvas.messageBar.slotsUsed = canvas.messageBar.selectedCount + canvas.messageBar.slotsUsed;
				if (canvas.messageBar.selectedIds != null) {
					canvas.messageBar.selectedIds.removeAllElements();
				}
				// The marks are cleared before page 68 opens because they only describe this
				// page's selection.
				canvas.openStall(68, 0);
				break;
			case 1:
				// Movement is blocked while a message shows, so the cursor stays on the item the
				// message is about.
				if (!this.showMessage) {
					if (this.cursorIndex > 0) {
						this.cursorIndex--;
					} else if (this.scrollOffset > 0) {
						this.scrollOffset--;
					}
				}
				break;
			case 6:
				if (!this.showMessage) {
					// Same window rule over the bag snapshot; 5 bag items and 3 rows allow indices
					// 0 to 4.
					if ((cursorIndex < (visibleRows - 1)) && (cursorIndex < (itemCount - 1))) {
						cursorIndex++;
					} else if (this.scrollOffset < (this.itemCount - this.visibleRows)) {
						this.scrollOffset++;
					}
					break;
				}
				break;
			case 8:
				// 选中

				for (int k = 0; k < itemCount; k++) {
					// The loop acts only on the entry at the cursor, so each confirm press changes
					// one item.
					if (k == selectedIndex()) {
						StatsBase item = (StatsBase) MapScene.getInstance().role.bag.elementAt(selectedIndex());
						String dataName = item.getDataName();
						long timestamp = item.getTimestamp();
						Long itemId = new Long(timestamp);
						// A data name above 1000 is refused with message 0 and an item already in
						// the stall with message 1; Integer.parseInt needs a numeric data name.
						if (Integer.parseInt(dataName) > 1000) {
							showMessage = true;
							messageCode = 0;
						} else if (containsId(canvas.messageBar.stallItems, timestamp)) {
							showMessage = true;
							messageCode = 1;
						} else {
							selected[k] = !selected[k];
							// If the toggle makes the stall too large it is undone and message 3
							// appears. Example: 4 slots used and one item already marked, so
							// marking another gives 4 + 2 = 6 > 5.
							if (checkSelectionLimit()) {
								selected[selectedIndex()] = false;
								showMessage = true;
								messageCode = 3;
							}
							// The "￥" mark list follows the final flag, so an undone toggle
							// removes the id again.
							if (selected[k]) {
								canvas.messageBar.selectedIds.addElement(itemId.toString());
							} else {
								canvas.messageBar.selectedIds.removeElement(itemId.toString());
							}
						}
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Reads a reply type byte, then a status byte compared with TokenCodes. Returns 0 when handled
	 * and -2 for statuses it does not handle; unknown types return 0 untouched.
	 */
	public int parseResponse(PacketReader data) throws Exception {
		int result = 0;
		int responseCode = -1;
		// 网络包类型
		int response = data.readUnsignedByte();
		// Type 81 (publish) is handled in the final else branch; 87 withdraw, 84 stall contents
		// and 85 purchase are handled in the branches before it.
		if (response != 81) {
			if (response == 87) {
				responseCode = data.readUnsignedByte();
				// 撤摊成功
				if (responseCode == TokenCodes.REPLY_OK) {
					try {
						// Reads the sales flag first, then waits for the current frame to finish
						// and holds stallEditing at 1, so paint skips frames while the stall and
						// bag change.
						int hasSales = data.readIntString();
						while (canvas.stallPainting == 1) {
							try {
								Thread.currentThread();
								Thread.sleep(10L);
							} catch (Exception ex) {
							}
						}
						canvas.stallEditing = 1;
						if (hasSales == 1) {
							// 售出记录数量
							int numEntries = data.readIntString();
							// Each sale record is read as buyer, timestamp, data name, quality,
							// secondary value and money, in that order; -1 in quality or secondary
							// means the field is not set.
							for (int k = 0; k < numEntries; k++) {
								// 售出记录：买家、道具时间戳、道具编号、品质、附加属性、所得金钱
								String buyerName = data.readString();
								long itemTimestamp = data.readLongString();
								String dataName = data.readString();
								int quality = data.readIntString();
								int secondary = data.readIntString();
								int goldBonus = data.readIntString();
								StatsBase buyItem = null;
								buyItem = StatsBase.create(dataName);
								buyItem.setTimestamp(itemTimestamp);
								if (quality != -1) {
									buyItem.setRandomLevel(quality);
								}
								if (secondary != -1) {
									buyItem.setItemLevel(secondary);
								}
								// Each sold item is removed via removeSoldItem and its sale money
								// is added locally.
								canvas.removeSoldItem(itemTimestamp);
								// Sale money is added on the client; a purchase message names the
								// buyer and the item.
								MapScene.getInstance().role.money = MapScene.getInstance().role.money + goldBonus;
								canvas.addMessage(buyerName + " 购买了你的道具 " + buyItem.getName() + "!");
								buyItem = null;
							}
						}
						// Whatever stayed unsold goes back to the bag, from the end as in the
						// cancel key, and the prices and marks are cleared.
						for (int j = canvas.messageBar.stallItems.size() - 1; j > -1; j--) {
							depositItem(1, "", j);
						}
						for (int j = 0; j < 5; j++) {
							canvas.messageBar.stallPrices[j] = "";
						}
						canvas.messageBar.selectedIds.removeAllElements();
						canvas.stallEditing = 0;
						waitingForServer = false;
						canvas.subScreen = -1;
						return result;
					} catch (Exception ex2) {
						// A parse failure still releases stallEditing and the wait flag, so paint
						// and the keys work again.
						canvas.stallEditing = 0;
						waitingForServer = false;
						return -2;
					}
				}
				if (responseCode == TokenCodes.PLAYER_OFFLINE) {
					return -2;
				}
				return -2;
			} else if (response == 84) {
				responseCode = data.readUnsignedByte();
				if (responseCode == TokenCodes.REPLY_OK) {
					// 买家查询摊位物品
					canvas.messageBar.stallGoods.removeAllElements();
					// This local count hides the itemCount field; the field keeps the page-74 bag
					// snapshot.
					int itemCount = data.readIntString();
					for (int k = 0; k < itemCount; k++) {
						long itemTimestamp = data.readLongString();
						String dataName = data.readString();
						int quality = data.readIntString();
						int secondaryStat = data.readIntString();
						int goldValue = data.readIntString();
						StatsBase buyItem = null;
						buyItem = StatsBase.create(dataName);
						buyItem.setTimestamp(itemTimestamp);
						if (quality != -1) {
							buyItem.setRandomLevel(quality);
						}
						if (secondaryStat != -1) {
							buyItem.setItemLevel(secondaryStat);
						}
						// The asking price is stored in hp, where itemField 14 and the buy checks
						// read it.
						buyItem.setHp(goldValue);
						canvas.messageBar.stallGoods.addElement(buyItem); 
					}

					waitingForServer = false;
					// Opens page 72 for the new goods, then drops the player arrays page 71 no
					// longer needs.
					canvas.openStall(72, 0);
					this.playerNames = null;
					this.playerDescs = null;
				} else if (responseCode == TokenCodes.NO_SUCH_PLAYER) {
					// NO_SUCH_PLAYER and PLAYER_OFFLINE both close the screen and hand errorCode 6 to
					// the canvas.
					canvas.subScreen = -1;
					// NO_SUCH_PLAYER and PLAYER_OFFLINE close the screen and set errorCode 6;
					// other statuses return -2.
					canvas.errorCode = 6;
					canvas.showMessage = true;
				} else {
					if (responseCode != TokenCodes.PLAYER_OFFLINE) {
						return -2;
					}
					canvas.subScreen = -1;
					canvas.errorCode = 6;
					canvas.showMessage = true;
				}
			} else if (response == 85) {
				responseCode = data.readUnsignedByte();
				// 购买成功
				if (responseCode == TokenCodes.REPLY_OK) {
					StatsBase buyItem = null;
					// Uses the cursor row as it was when the request was sent; keys are dropped
					// while waitingForServer is true, so the cursor cannot have moved.
					buyItem = (StatsBase) canvas.messageBar.stallGoods.elementAt(selectedIndex());
					int itemPrice = buyItem.getHp();
					int quality = 0;
					if (Integer.parseInt(buyItem.getType()) < 7) {
						quality = ((ZoneStats) buyItem).getRandomLevel();
					}
					// The price is taken from local money once the server accepts the purchase.
					MapScene.getInstance().role.money = MapScene.getInstance().role.money - itemPrice;
					StatsBase bagItem = null;
					StatsBase equipItem = null;
					for (int j = 0; j < MapScene.getInstance().role.bag.size(); j++) {
						StatsBase bagEntry = null;
						bagEntry = (StatsBase) MapScene.getInstance().role.bag.elementAt(j);
						String bagItemName = bagEntry.getDataName();
						int bagQuality = 0;
						if (Integer.parseInt(bagEntry.getType()) < 7) {
							bagQuality = ((ZoneStats) bagEntry).getRandomLevel();
						}
						// Among bag entries with the same data name, one whose tier equals the
						// bought tier and is above 10 becomes equipItem; the others become
						// bagItem, and a later match replaces an earlier one.
						if (bagItemName.equals(buyItem.getDataName())) {
							// 品质相同且大于 10 的装备单独叠加
							if ((bagQuality == quality) && (bagQuality > 10 && quality > 10)) {
								equipItem = bagEntry;
							} else {
								bagItem = bagEntry;
							}
						}
					}
					// An existing stack gets one more count, with equipItem preferred for types
					// below 7; without a same-name entry, the bought object joins the bag with
					// count 1.
					if (containsName(MapScene.getInstance().role.bag, buyItem.getDataName())) {
						if (Integer.parseInt(buyItem.getType()) < 7) {
							if (equipItem != null) {
								equipItem.setGold(equipItem.getGold() + 1);
								equipItem = null;
							} else {
								bagItem.setGold(bagItem.getGold() + 1);
								bagItem = null;
							}
						} else {
							bagItem.setGold(bagItem.getGold() + 1);
							bagItem = null;
						}
					} else {
						buyItem.setGold(1);
						MapScene.getInstance().role.bag.addElement(buyItem);
						buyItem = null;
					}
					waitingForServer = false;
					canvas.subScreen = -1;
					return result;
				}
				// Purchase failures close the screen with errorCode 4 for NO_SUCH_PLAYER and 5 for
				// PLAYER_OFFLINE.
				if (responseCode == TokenCodes.NO_SUCH_PLAYER) {
					canvas.subScreen = -1;
					canvas.errorCode = 4;
					canvas.showMessage = true;
				} else {
					if (responseCode != TokenCodes.PLAYER_OFFLINE) {
						return -2;
					}
					canvas.subScreen = -1;
					canvas.errorCode = 5;
					canvas.showMessage = true;
				}
			}
		} else {
			responseCode = data.readUnsignedByte();
			// 摆摊成功
			if (responseCode == TokenCodes.REPLY_OK) {
				// A published stall switches to page 69, which shows the listed items and prices.
				waitingForServer = false;
				canvas.openStall(69, 0);
			} else if (responseCode == TokenCodes.NO_SUCH_PLAYER) {
				canvas.subScreen = -1;
				canvas.errorCode = 6;
				canvas.showMessage = true;
				return result;
			} else if (responseCode == TokenCodes.PLAYER_OFFLINE) {
				canvas.subScreen = -1;
				canvas.errorCode = 6;
				canvas.showMessage = true;
				return result;
			} else {
				return -2;
			}
		}
		return result;
	}

	/**
	 * Lets a caller put the cursor back at the first row without reloading the page.
	 */
	public void resetCursor() {
		this.cursorIndex = 0;
		this.scrollOffset = 0;
	}

	// 将选中道具从背包移入摊位列表
	private void commitSelectedItems() {
		// stallReady is set false here and not raised again in this method.
		canvas.stallReady = false;
		Vector removedItems = new Vector();
		// Each selected bag index adds a new single-count copy with the same timestamp (and tier
		// and item level for types below 7) to the stall, and lowers the source count by one.
		for (int i = 0; i < this.itemCount; i++) {
			if (this.selected[i]) {
				StatsBase sourceItem = (StatsBase) MapScene.getInstance().role.bag.elementAt(i);
				StatsBase selectedItem = StatsBase.create(sourceItem.getDataName());
				selectedItem.setTimestamp(sourceItem.getTimestamp());
				selectedItem.setGold(1);
				if (Integer.parseInt(sourceItem.getType()) < 7) {
					selectedItem.setRandomLevel(((ZoneStats) sourceItem).getRandomLevel());
					selectedItem.setItemLevel(((ZoneStats) sourceItem).getItemLevel());
				}
				canvas.messageBar.stallItems.addElement(selectedItem);
				// Entries whose count reaches 0 are only collected here, so bag indices stay in
				// line with selected[] for the rest of the loop.
				sourceItem.setGold(sourceItem.getGold() - 1);
				if (sourceItem.getGold() == 0) {
					removedItems.addElement(sourceItem);
				}
				sourceItem = null;
			}
		}
		// Removes the emptied entries after the loop, when no index-based reads remain.
		for (int j = 0; j < removedItems.size(); j++) {
			MapScene.getInstance().role.bag.removeElement(removedItems.elementAt(j));
		}
		removedItems = null;
	}

	// 购买物品
	private void sendBuyRequest() {

		PacketWriter packet = new PacketWriter();
		// Field order is type 85, user id, role name, map code, seller name, item timestamp,
		// price, then the role's x and y.
		packet.writeByte(85); // 购买物品代码

		packet.writeString(canvas.userId);
		packet.writeString(canvas.roleName);
		packet.writeString(canvas.mapCode);
		packet.writeString(canvas.messageBar.footer);

		// The item is the cursor row of stallGoods; its hp holds the price that reply 84 sent.
		StatsBase item = (StatsBase) canvas.messageBar.stallGoods.elementAt(selectedIndex());
		packet.writeLongAsString(item.getTimestamp());

		//  价格
		int price = item.getHp();
		packet.writeIntAsString(price);

		//  玩家当前坐标 x
		packet.writeIntAsString(MapScene.getInstance().role.getX());

		//  玩家当前坐标 y
		packet.writeIntAsString(MapScene.getInstance().role.getY());

		NetManager.getInstance().send(85, packet, this);
	}

	// 撤摊请求
	private void sendWithdrawRequest() {
		PacketWriter packet = new PacketWriter();
		packet.writeByte(87);
		packet.writeString(canvas.userId);
		packet.writeString(canvas.roleName);
		packet.writeString(canvas.mapCode);
		// The stall title is sent with the withdraw request, after the account strings and before
		// the role's position.
		packet.writeString(canvas.messageBar.title);

		int posX = MapScene.getInstance().role.getX();
		int posY = MapScene.getInstance().role.getY();

		// 坐标位置
		packet.writeIntAsString(posX);
		packet.writeIntAsString(posY);
		NetManager.getInstance().send(87, packet, this);

	}

	// 发布摊位
	private void sendStallUpdate() {
		PacketWriter packet = null;
		int posX = 0;
		int count = canvas.messageBar.stallItems.size();
		packet = new PacketWriter();
		packet.writeByte(81);
		packet.writeString(canvas.userId);
		packet.writeString(canvas.roleName);
		packet.writeString(canvas.mapCode);
		packet.writeString(canvas.messageBar.title);
		// After the count come timestamp and price pairs; price i is taken from stallPrices[i], so
		// both lists must stay in the same order.
		packet.writeIntAsString(count);

		// 出售道具及价格	
		for (int i = 0; i < count; i++) {
			StatsBase item = (StatsBase) canvas.messageBar.stallItems.elementAt(i);
			long timestamp = item.getTimestamp();
			packet.writeLongAsString(timestamp);
			// Integer.parseInt throws NumberFormatException for a price that is not a number; the
			// blank-price check on the publish key runs before this.
			int price = Integer.parseInt(canvas.messageBar.stallPrices[i]);
			packet.writeIntAsString(price);
		}

		posX = MapScene.getInstance().role.getX();
		int posY = MapScene.getInstance().role.getY();

		// 角色坐标位置 x
		packet.writeIntAsString(posX);

		// 角色坐标位置 y
		packet.writeIntAsString(posY);

		NetManager.getInstance().send(81, packet, this);
	}

	/**
	 * Keys are dropped while a request is outstanding. Otherwise the handler waits until paint has
	 * cleared canvas.stallPainting. It then holds canvas.stallEditing at 1, so paint returns early
	 * while the stall, bag or buy lists are being changed.
	 */
	public void onKey(int keyCode) {
		// The wait and the setting of stallEditing happen under this screen's lock, the same lock
		// paint uses for its check, so a frame cannot start between them.
		if (!this.waitingForServer) {
			synchronized (this) {
				while (canvas.stallPainting == 1) {
					try {
						Thread.currentThread();
						Thread.sleep(10L);
					} catch (Exception e) {
					}
				}
				canvas.stallEditing = 1;
			}
			handleKey(keyCode);
			// Cleared outside the lock once handleKey returns, which lets paint draw again.
			canvas.stallEditing = 0;
		}
	}
}
