/*
 * Runs a shop screen that either buys from a supplied goods list (shop types 23, 27, 29 and 31) or
 * sells from the role's bag (shop type 100). Keys and taps move a three-row window, given by
 * firstRow plus selectedIndex, and open a yes/no dialog. A confirmed buy or sell changes a local
 * copy of the role's money and queues an entry in pendingTrades. The close key sends the whole
 * queue as one packet and locks input. paint draws the list, the dialog, the timed messages and
 * the item details once per frame. The input handlers and paint take turns through the updating
 * and drawing flags, and setShopType must run before the screen is painted or used.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.level.MapScene;
import app.net.packet.PacketWriter;
import app.stats.StatsBase;
import app.stats.ZoneStats;
import app.tokens.NetManager;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

/**
 * All screen state lives in instance fields that are shared by the input handlers and paint, which
 * take turns only through the updating and drawing flags.
 */
public class ShopScreen {
  // 标题栏花样
  private Image flowerImage = null;
  // 功能条
  private Image okCancelImage = null;
  // 列表箭头
  private Image pointerImage = null;
  // 标题栏
  private Image titleBarImage = null;
  // 金钱--购买
  private int cash = 0;
  // 金钱--出售
  private int money = 0;
  /**
   * Only rowHeight of these layout fields is never read by the code shown; the list row spacing
   * comes from the local rowSpacing of 19 in showItem.
   */
  private int rowHeight = 60;
  // 面板横坐标
  private int panelX = 24;
  // 面板纵坐标
  private int panelY = 30;
  // 商品起始横坐标偏移
  private int listLeft = 30;
  // 商品第一项纵坐标偏移
  private int listTop = 60;
  // 当前选中项
  private int selectedIndex = 0;
  // 新购物品种类数
  private int newKindCount = 0;
  // 等待动画帧
  private int animFrame = 0;
  // 列表第一行对应的物品序号
  private int firstRow = 0;
  // 输入锁定标志
  private int inputLock = 0;
  /**
   * Set when a trade is sent. While it is true, paint draws the waiting box and hides the key bar.
   * It is cleared by reset or when the close key finds an empty queue.
   */
  private boolean showActiveMessage = false;
  /**
   * Package-private. A buy sets it when the bag would exceed its kind limit, and paint clears it
   * once messageTimer runs out.
   */
  boolean showFullMessage = false;
  /**
   * Goods for the buy shops as StatsBase elements, supplied through setItems and read only when
   * shopType is not 100.
   */
  private Vector items = null;
  /**
   * Trade queue. It stays null until the first dialog is opened after reset. Buy shops hold
   * String[2] entries of data name and count, and the sell shop holds long[2] entries of timestamp
   * and count.
   */
  private Vector pendingTrades = null;
  /**
   * Cached from items.size() in setItems, so it does not follow later changes to the vector.
   */
  private int itemCount = 0;
  /**
   * Rewritten by showItem on every paint to the bag count or the goods count, then handed to the
   * scroll-arrow drawing.
   */
  private int listItemCount = 0;
  // 背包物品数
  private int bagItemCount = 0;

  // 商店ID
  private int shopType = 0;
  private int scrollStep = 1;
  /**
   * Supplies the user ID, role name and map code written into trade packets. It also holds the
   * subScreen fields that this class sets to leave the shop.
   */
  private MainCanvas gameContext = null;
  /**
   * Package-private. While true, paint draws the confirm box and the yes/no labels.
   */
  boolean showBuyDialog = false;
  // 金钱不足
  private boolean showNoMoney = false;
  /**
   * Built in setShopType with two labels: index 0 confirms and index 1 cancels.
   */
  private String[] menuLabels = null;
  /**
   * Starts at 1 so that the dialog opens on the cancel label, and it is set back to 1 after every
   * confirm or cancel.
   */
  private int selectedMenuIndex = 1;
  // 物品详细信息显示计时
  private int detailTimer = 30;
  // 提示消息显示计时
  private int messageTimer = 40;
  /**
   * Set by key 8. It stays true for detailTimer painted frames, 30 by default.
   */
  private boolean showItemDetails = false;
  // 标题显示标志 true show,false unshow
  public boolean titleOn = true;
  // 字体颜色
  private int textColor = 0xD7D7D7;
  // 选项画面状态
  private int dialogMode = 0;
  /**
   * Busy-wait handshake. Input handlers wait while drawing is 1 and then set updating. paint
   * returns at once while updating is 1, and otherwise holds drawing at 1 until it finishes.
   */
  int updating = 0, drawing = 0;

  /**
   * 构造方法。
   * 
   * @param context
   *        MainCanvas.
   */
  public ShopScreen(MainCanvas context) {
    // Only the context is stored here. Images, labels and balances are filled in later by
    // setShopType.
    gameContext = context;
  }

  /**
   * 处理主菜单移动等操作。
   * 
   * @param keyCode
   *        控制键
   */
  public void handleKey(int keyCode) {
    // 出售
    int menuLength = 0;
    // menuLength bounds the downward move: the bag size for the sell shop, the goods count
    // otherwise.
    if (shopType == 100) {
      menuLength = MapScene.getInstance().role.bag.size();
    } else {
      menuLength = items.size();
    }
    // dialogMode 0 is list mode and 1 is the yes/no dialog. The close, detail and confirm checks
    // further down run in both modes.
    if (dialogMode == 0) {
      // 处理上下移动等键操作
      switch (keyCode) {
      // Up moves the cursor inside the three visible rows first and scrolls only at the top row.
      // For example, selectedIndex 0 with firstRow 2 gives firstRow 1.
      case 1:
        // 向上移动光标
        if (selectedIndex > 0) {
          // 光标上移
          selectedIndex--;
        } else {
          // 列表上滚
          if (firstRow > 0) {
            firstRow = firstRow - 1;
          }
        }
        break;
      case 6:
        // 向下移动光标
        scrollStep = 2;
        // Down moves the cursor until row 2 or the last item, and then scrolls while firstRow is
        // below menuLength minus 3. With 5 items firstRow stops at 2, so row 2 shows item 4.
        if (selectedIndex < 2 && selectedIndex < menuLength - 1) {
          // 光标到下一项
          selectedIndex++;
        } else {
          if (firstRow < menuLength - 3) {
            firstRow = firstRow + 1;
          }
        }
        break;

      default:
        break;
      }
    }
    // 是否弹出购买框
    else {
      // 处理光标移动
      switch (keyCode) {
      // Keys 2 and 5 step selectedMenuIndex forward and back with wraparound. With two labels,
      // each press toggles between 0 and 1.
      case 2:
        selectedMenuIndex++;
        if (selectedMenuIndex > menuLabels.length - 1) {
          // 如果已是末项
          selectedMenuIndex = 0; // 移到首项
        }
        break;
      case 5:
        selectedMenuIndex--;
        if (selectedMenuIndex < 0) {
          selectedMenuIndex = menuLabels.length - 1; // 移到末项
        }
        break;
      default:
        break;
      }
    }
    // Close key. In list mode it sends the queued trade and locks input with inputLock 1, or leaves
    // the screen when nothing is queued. In dialog mode it only closes the dialog.
    if (keyCode == -7) {
      // Only shop types 23, 27, 29, 31 and 100 react to the close key. Buy shops send String
      // entries and the sell shop sends long entries.
      switch (shopType) {
      case 23:
      case 27:
      case 29:
      case 31:
        switch (dialogMode) {
        case 0:
          // A null queue means no dialog was opened since reset, so the screen is left at once.
          if (pendingTrades != null) { // 交易动作
            if (pendingTrades.size() != 0) {
              // 显示等待信息。
              showActiveMessage = true;
              titleOn = false;
              // Input stays locked from here on. Only reset or the timed messages in paint set
              // inputLock back to 0.
              inputLock = 1;
              // 发送交易
              sendStringOrders();
            } else {
              // 不显示交易信息
              pendingTrades = null;
              showActiveMessage = false;
              titleOn = true;
              inputLock = 0;
              // Setting subScreen to -1 is how this class leaves the shop, as reset also does.
              gameContext.subScreen = -1;
            }
          } else {
            gameContext.subScreen = -1;
          }
          break;
        case 1:
          showBuyDialog = false;
          dialogMode = 0;
          break;
        default:
          break;
        }
        break;
      case 100:
        switch (dialogMode) {
        case 0:
          if (pendingTrades != null) {
            // 交易动作
            if (pendingTrades.size() != 0) {
              // 显示等待信息。
              showActiveMessage = true;
              titleOn = false;
              inputLock = 1;
              // 发送交易
              sendLongOrders();
            } else {
              // 不显示交易信息
              pendingTrades = null;
              showActiveMessage = false;
              titleOn = true;
              inputLock = 0;
              gameContext.subScreen = -1;
            }
          } else {
            gameContext.subScreen = -1;
          }
          break;
        case 1:
          showBuyDialog = false;
          dialogMode = 0;
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }
      // 显示物品详细信息
    } else if (keyCode == 8) {
      // Key 8 only turns on the detail view. pointerReleased sends this same code for row and
      // button taps.
      showItemDetails = true;
    } else if (keyCode == -6) {
      switch (shopType) {
      case 23:
      case 27:
      case 29:
      case 31:
        // Nothing happens on an empty goods list. The first press opens the dialog and makes sure
        // a queue exists, and a second press resolves the choice.
        if (items.size() > 0) {
          switch (dialogMode) {
          case 0:
            if (pendingTrades == null) {
              pendingTrades = new Vector();
            }
            dialogMode = 1;
            showBuyDialog = true;
            break;
          case 1:
            if (selectedMenuIndex == 0) {
              // 确认购买
              int subtrahend = Integer.parseInt(getItemText(10, selectedIndex,
                  firstRow, shopType));
              // newKindCount counts the kinds bought in this visit that the bag did not
              // hold. The check assumes a bag limit of 20 kinds, so 18 in the bag plus 2 new kinds
              // still passes.
              if (MapScene.getInstance().role.bag.size() + newKindCount <= 20) {
                // For example, with cash 100 and price 30 the cash becomes 70 and the item is
                // queued. With price 120, showNoMoney is set and inputLock holds until the message
                // timer expires in paint.
                int balance = getMoney(shopType);
                if (balance - subtrahend >= 0) {
                  // 金钱减少
                  adjustMoney(shopType, subtrahend);
                  // 购买列表中增加该商品
                  addTradeItem(getItemText(0, selectedIndex, firstRow,
                      shopType));
                } else {
                  showNoMoney = true;
                  inputLock = 1;
                }
              } else {
                // This path sets no inputLock, unlike the no-money path above.
                showFullMessage = true;
              }
              // Whatever the outcome, the dialog closes and the cursor returns to the cancel
              // label.
              showBuyDialog = false;
              dialogMode = 0;
              selectedMenuIndex = 1;
            } else {
              // 取消购买，恢复
              showBuyDialog = false;
              // 光标位置重置
              selectedMenuIndex = 1;
              // 返回商品列表
              dialogMode = 0;
            }
            break;
          default:
            break;
          }
        }
        break;
      case 100:
        // bagItemCount is refreshed in paint, so it reflects the bag size at the last drawn frame.
        if (bagItemCount > 0) {
          switch (dialogMode) {
          case 0:
            if (pendingTrades == null) {
              pendingTrades = new Vector();
            }
            dialogMode = 1;
            showBuyDialog = true;
            break;
          case 1:
            if (selectedMenuIndex == 0) {
              // 金钱增加
              adjustMoney(shopType, Integer.parseInt(getItemText(11,
                  selectedIndex, firstRow, shopType)));
              // The timestamp in field 200 identifies the bag entry and is parsed back from its
              // string form.
              long timestamp = Long.parseLong(getItemText(200, selectedIndex,
                  firstRow, shopType));
              // The timestamp is queued before removeItem runs, because removal can drop the entry
              // and reset the scroll, after which the selection would point at another item.
              addLongOrder(timestamp);

              // 出售物品减少
              removeItem(timestamp);
              showBuyDialog = false;
              dialogMode = 0;
              selectedMenuIndex = 1;
            } else {
              // 取消出售，恢复
              showBuyDialog = false;
              // 光标位置重置
              selectedMenuIndex = 1;
              // 返回商品列表
              dialogMode = 0;
            }
            break;
          default:
            break;
          }
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * 清空。
   */
  public void dispose() {
    // After this call, any method that reaches gameContext or items throws NullPointerException.
    gameContext = null;
    items = null;
    // Free memory using Garbage Collection.
    System.gc();
  }

  /**
   * 商店初始化。
   */
  public void reset() {
    // 交易列表初期化
    pendingTrades = null;
    // 显示交易中信息标志
    showActiveMessage = false;
    // 金钱不足消息标志
    showNoMoney = false;
    // 显示包已满消息标志
    showFullMessage = false;
    // 解除输入锁定
    inputLock = 0;
    // Both sub-screen fields are cleared, so the shop is neither active nor selected.
    gameContext.subScreenActive = false;
    gameContext.subScreen = -1;
  }

  /**
   * 显示金钱不足提示。
   * 
   * @param g
   *        Graphics
   */
  private void showNoMoney(Graphics g) {
    // The box sits at x 28 and y 80 from the default panel origin, with the text at 37, 91.
    int x = panelX + 4;
    int y = panelY + 50;
    int mx = 9;
    int my = 11;

    ScreenRenderer.getInstance().drawBackgroundBox(g);
    ScreenRenderer.getInstance().drawText(g, "金钱不足", x + mx, y + my,
        textColor, g.LEFT | g.TOP);
  }

  /**
   * 显示物品列表。
   * 
   * @param g
   *        Graphics
   * @param startIndex
   *        商品起始位置
   * @param storeType
   *        商店ID
   */
  private void showItem(Graphics g, int startIndex, int storeType) {
    // Three rows are visible, 19 pixels apart. The sell list moves the price 13 pixels left and
    // adds a quantity column at x 131.
    int visibleSlots = 3;
    int rowSpacing = 19;
    int listOffset = 0;
    int balance = 0;
    if (storeType == 100) {
      listItemCount = bagItemCount;
      balance = money;
      // 偏移
      listOffset = -13;
    } else {
      listItemCount = itemCount;
      balance = cash;
    }
    // An empty list draws nothing, and the arrows drawn by drawItemList then get a count of 0.
    if (listItemCount == 0) {

      return;
    } else {
      // 显示物品信息。
      // 名称
      for (int iIndex = 0; iIndex < (listItemCount > visibleSlots ? visibleSlots
          : listItemCount); iIndex++) {
        // The clip is reset to the full 176 by 208 screen before each row is drawn.
        g.setClip(0, 0, 176, 208);
        ScreenRenderer.getInstance().drawText(
            g,
            getItemText(1, iIndex, startIndex, storeType),
            panelX + listLeft - 17,
            panelY + listTop + -1 + iIndex * rowSpacing,
            colorFor(iIndex, startIndex, false, shopType),
            g.LEFT | g.TOP);
        if (storeType == 100) {
          // 售价
          ScreenRenderer.getInstance().drawText(
              g,
              getItemText(11, iIndex, startIndex, storeType),
              panelX + listLeft + 62 + listOffset,
              panelY + listTop + -1 + iIndex * rowSpacing,
              textColor,
              g.LEFT | g.TOP);
        } else {
          // 价格
          ScreenRenderer.getInstance().drawText(
              g,
              getItemText(10, iIndex, startIndex, storeType),
              panelX + listLeft + 62 + listOffset,
              panelY + listTop + -1 + iIndex * rowSpacing,
              textColor,
              g.LEFT | g.TOP);
        }

        if (storeType == 100) {
          // 数量
          ScreenRenderer.getInstance().drawText(
              g,
              getItemText(12, iIndex, startIndex, storeType),
              panelX + listLeft + 77,
              panelY + listTop + -1 + iIndex * rowSpacing,
              textColor,
              g.LEFT | g.TOP);
        }
        // 类型
        int type = Integer.parseInt(getItemText(3, iIndex, startIndex,
            storeType));
        int iconIndex = 0;
        if (type == 1) {
          iconIndex = 0;
        } else if (type == 4) {
          iconIndex = 1;
        } else if (type == 2) {
          iconIndex = 2;
        } else if (type == 3) {
          iconIndex = 3;
        } else if (type == 6) {
          iconIndex = 4;
        } else if (type == 7 || type == 8) {
          iconIndex = 5;
        } else if (type == 5) {
          iconIndex = 6;
        } else if (type == 99) {
          iconIndex = 7;
        } else if (type == 9) {
          iconIndex = 8;
        } else if (type == 100) {
          iconIndex = 9;
        }
      }

      // 选中项高亮显示
      g.setClip(0, 0, 176, 208);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(1, selectedIndex, startIndex, storeType),
          panelX + listLeft - 17,
          panelY + listTop + selectedIndex * rowSpacing,
          colorFor(selectedIndex, startIndex, true, shopType),
          g.LEFT | g.TOP);
      if (storeType == 100) {
        // 售价
        ScreenRenderer.getInstance().drawText(
            g,
            getItemText(11, selectedIndex, startIndex,
                storeType),
            panelX + listLeft + 62 + listOffset,
            panelY + listTop + selectedIndex * rowSpacing,
            0xffffff,
            g.LEFT | g.TOP);
      } else {
        // 价格
        ScreenRenderer.getInstance().drawText(
            g,
            getItemText(10, selectedIndex, startIndex,
                storeType),
            panelX + listLeft + 62 + listOffset,
            panelY + listTop + selectedIndex * rowSpacing,
            0xffffff,
            g.LEFT | g.TOP);
      }

      if (storeType == 100) {
        // 数量
        ScreenRenderer.getInstance().drawText(
            g,
            getItemText(12, selectedIndex, startIndex,
                storeType),
            panelX + listLeft + 77,
            panelY + listTop - 1 + selectedIndex * rowSpacing,
            0xffffff,
            g.LEFT | g.TOP);
      }
    }
  }

  /**
   * 显示当前所选择的买卖确认信息。
   * 
   * @param g
   *        Graphics
   */
  private void showBuyDialog(Graphics g) {
    // The dialog text starts at x 36 and y 84 from the default panel origin, and the item name
    // follows 30 pixels to the right.
    int x = panelX + 4;
    int y = panelY + 50;
    int mx = 8;
    int my = 4;

    ScreenRenderer.getInstance().drawBackgroundBox(g);
    if (shopType == 100) {
      // 已选择出售物品信息
      if (bagItemCount != 0) {
        // With an empty bag only the background box is drawn.
        ScreenRenderer.getInstance().drawText(g, "卖出", x + mx, y + my,
            0xFFFF00, g.LEFT | g.TOP);
        // selectedIndex-当前焦点
        // firstRow-当前第一项ID
        ScreenRenderer.getInstance().drawText(
            g,
            getItemText(1, selectedIndex, firstRow, shopType) + "?",
            x + mx + 30, y + my, 0xFFFFFF, g.LEFT | g.TOP);
      }
    } else {// 显示出将购买物品信息
      // The buy branch draws without a count check, so it relies on handleKey opening the dialog
      // only for a non-empty goods list.
      ScreenRenderer.getInstance().drawText(g, "买入", x + mx, y + my, 0xFFFF00,
          g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(1, selectedIndex, firstRow, shopType) + "?",
          x + mx + 30,
          y + my,
          0xFFFFFF,
          g.LEFT | g.TOP);
    }
  }

  /**
   * 显示物品信息。
   * 
   * @param g
   *        Graphics
   * @param storeType
   *        商店ID
   */
  private void showItemDetails(Graphics g, int storeType) {
    // 类型
    String type = getItemText(3, selectedIndex, firstRow, storeType);
    g.setClip(0, 0, 176, 208);
    g.drawImage(flowerImage, panelX, panelY + 50, g.TOP | g.LEFT);
    // detailOffsetY of -70 places the first detail row at panelY plus 58, which is 88, and each
    // further row is lineStep (16) pixels lower.
    int lineStep = 16;
    int detailOffsetY = -70;
    int rightOffsetX = -8;
    // Type codes 1 to 6 are equipment. Only these are cast to ZoneStats in getItemText, so the
    // stat rows below must stay inside this branch.
    if ((type.equals("1") || type.equals("2") || type.equals("3")
        || type.equals("4") || type.equals("5") || type.equals("6"))) {
      // 装备类
      // 等级
      ScreenRenderer.getInstance().drawText(g, "等级", panelX + 7, panelY + detailOffsetY
          + 128, 0xFFFFFF, g.LEFT | g.TOP);
      // The level value is field 4, which getItemText takes from getExp.
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(4, selectedIndex, firstRow, storeType),
          panelX + 12 + 30,
          panelY + detailOffsetY + 128,
          0xFFFFFF,
          g.LEFT | g.TOP);
      // 职业
      ScreenRenderer.getInstance().drawText(g, "职业", panelX + 5 + 70,
          panelY + detailOffsetY + 128, 0xFFFFFF, g.LEFT | g.TOP);
      String jobLabel = null;
      // Job code "1" and code "2" each get their own label, and every other code gets the third
      // label.
      if (getItemText(5, selectedIndex, firstRow, storeType).equals("1")) {
        jobLabel = "战";
      } else if (getItemText(5, selectedIndex, firstRow, storeType).equals(
          "2")) {
        jobLabel = "法";
      } else {
        jobLabel = "无";

      }
      // 112 plus lineStep equals 128, so this value shares the first row with the level.
      ScreenRenderer.getInstance().drawText(g, jobLabel, panelX + 5 + 70 + 35,
          panelY + detailOffsetY + 112 + lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      // 攻击
      ScreenRenderer.getInstance().drawText(g, "攻击", panelX + 7, panelY + detailOffsetY
          + 128
          + lineStep, 0xFFFFFF, g.LEFT | g.TOP);

      // Attack is shown as a range: field 13 (minimum), a dash, then field 6 (maximum). The same
      // pattern is used for the other three stats.
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(13, selectedIndex, firstRow, storeType),
          panelX + 12 + 30,
          panelY + detailOffsetY + 128 + lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(g, "-", panelX + 5 + 12 + 35,
          panelY + detailOffsetY + 128 + lineStep, 0xFFFFFF, g.LEFT | g.TOP);

      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(6, selectedIndex, firstRow, storeType),
          panelX + 5 + 12 + 40,
          panelY + detailOffsetY + 128 + lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      // 右
      // 防御
      ScreenRenderer.getInstance().drawText(g, "防御", panelX + 5 + 70,
          panelY + detailOffsetY + 128 + lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      // The right column is shifted by rightOffsetX, 8 pixels to the left.
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(14, selectedIndex, firstRow, storeType),
          panelX + 12 + 70 + 30 + rightOffsetX,
          panelY + detailOffsetY + 128 + lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(g, "-", panelX + 5 + 12 + rightOffsetX + 70
          + 35,
          panelY + detailOffsetY + 128 + lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(7, selectedIndex, firstRow, storeType),
          panelX + rightOffsetX + 5 + 12 + 70 + 40,
          panelY + detailOffsetY + 128 + lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      // 魔攻
      ScreenRenderer.getInstance().drawText(g, "魔攻", panelX + 7, panelY + detailOffsetY
          + 128 + 2
          * lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(15, selectedIndex, firstRow, storeType),
          panelX + 12 + 30,
          panelY + detailOffsetY + 128 + 2 * lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(g, "-", panelX + 5 + 12 + 35,
          panelY + detailOffsetY + 128 + 2
              * lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(8, selectedIndex, firstRow, storeType),
          panelX + 5 + 12 + 40,
          panelY + detailOffsetY + 128 + 2 * lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      // 右
      // 魔防
      ScreenRenderer.getInstance().drawText(g, "魔防", panelX + 5 + 70, panelY
          + detailOffsetY + 128
          + 2
          * lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(16, selectedIndex, firstRow, storeType),
          panelX + rightOffsetX + 12 + 70 + 30,
          panelY + detailOffsetY + 128 + 2 * lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(g, "-", panelX + rightOffsetX + 5 + 12 + 70
          + 35,
          panelY + detailOffsetY + 128 + 2 * lineStep, 0xFFFFFF, g.LEFT | g.TOP);
      ScreenRenderer.getInstance().drawText(
          g,
          getItemText(9, selectedIndex, firstRow, storeType),
          panelX + rightOffsetX + 5 + 12 + 70 + 40,
          panelY + detailOffsetY + 128 + 2 * lineStep,
          0xFFFFFF,
          g.LEFT | g.TOP);
    } else {
      // 其他类
      String info = getItemText(100, selectedIndex, firstRow, storeType);
      // Non-equipment items show the getFileName text wrapped inside the panel.
      ScreenRenderer.getInstance().drawWrappedText(g, info, 8, panelX + 5,
          panelY + 55,
          0xffffff, g.TOP | g.LEFT);
    }
  }

  /**
   * 显示物品列表及滚动指示。
   * 
   * @param g
   *        Graphics
   */
  private void drawItemList(Graphics g) {
    // The list starts at firstRow. The arrows get the total count, 3 visible rows and the absolute
    // selected index.
    showItem(g, firstRow, shopType);
    ScreenRenderer.getInstance().drawArrowsIfScrollable(g, listItemCount, 3,
        getSelectedIndex(), pointerImage, 35, 90, false);
  }

  /**
   * 处理主菜单移动等操作。
   * 
   * @param keyCode
   *        控制键
   */
  public void handleKeyGuarded(int keyCode) {
    // Waits in 10 ms sleeps until paint clears drawing, and any interruption is ignored.
    while (drawing == 1) {
      // 绘制时不能取得控制权
      try {
        Thread.sleep(10);
      } catch (Exception e) {}
    }
    updating = 1;
    // While inputLock is not 0 (waiting for a trade reply, or a message still counting down), keys
    // are dropped.
    if (inputLock == 0) {
      // Keys that arrive while input is locked are discarded rather than queued.
      handleKey(keyCode);
    }
    updating = 0;
  }

  /**
   * 处理触屏按下。
   * 
   * @param x
   *        横坐标
   * @param y
   *        纵坐标
   */
  public void pointerPressed(int x, int y) {
    // Uses the same wait-then-mark handshake as handleKeyGuarded.
    while (drawing == 1) {
      // 绘制时不能取得控制权
      try {
        Thread.sleep(10);
      } catch (Exception e) {}
    }
    updating = 1;
    int menuLength;
    if (shopType == 100) {
      menuLength = MapScene.getInstance().role.bag.size();
    } else {
      menuLength = items.size();
    }
    if (dialogMode == 0) {
      // 上箭头
      if (ScreenRenderer.getInstance().isInside(x, y, 116, 34, 16, 16)) {
        if (selectedIndex > 0) {
          selectedIndex--;
        } else if (firstRow > 0) {
          firstRow--;
        }
      }
      // 下箭头
      if (ScreenRenderer.getInstance().isInside(x, y, 116, 153, 16, 16)) {
        if (selectedIndex < 2 && selectedIndex < menuLength - 1) {
          selectedIndex++;
        } else if (firstRow < menuLength - 3) {
          firstRow++;
        }
      }
      // 点击列表行
      if (x > 40 && x < 185 && y > 96 && y < 111) {
        selectedIndex = 0;
        showBuyDialog = true;
      }
      // The second and third bands count only when that many items exist. The first band has no
      // such check.
      if (x > 40 && x < 185 && y > 115 && y < 130 && menuLength > 1) {
        selectedIndex = 1;
        showBuyDialog = true;
      }
      if (x > 40 && x < 185 && y > 134 && y < 149 && menuLength > 2) {
        selectedIndex = 2;
        showBuyDialog = true;
      }
    } else {
      // 是
      if (x > 83 && x < 103 && y > 128 && y < 148) {
        selectedMenuIndex = 0;
      }
      // 否
      if (x > 138 && x < 158 && y > 128 && y < 148) {
        selectedMenuIndex = 1;
      }
    }
    updating = 0;
  }

  /**
   * 处理触屏松开。
   * 
   * @param x
   *        横坐标
   * @param y
   *        纵坐标
   */
  public void pointerReleased(int x, int y) {
    while (drawing == 1) {
      // 绘制时不能取得控制权
      try {
        Thread.sleep(10);
      } catch (Exception e) {}
    }
    updating = 1;
    // Releases on the arrows do nothing. Releases on a row or a dialog button forward key 8
    // through handleKeyGuarded, which drops it while inputLock is set.
    if (dialogMode == 0) {
      // 箭头区域松开时不处理
      if (ScreenRenderer.getInstance().isInside(x, y, 116, 34, 16, 16)) {}
      if (ScreenRenderer.getInstance().isInside(x, y, 116, 153, 16, 16)) {}
      if (x > 40 && x < 185 && y > 96 && y < 111) {
        handleKeyGuarded(8);
      }
      if (x > 40 && x < 185 && y > 115 && y < 130) {
        handleKeyGuarded(8);
      }
      if (x > 40 && x < 185 && y > 134 && y < 149) {
        handleKeyGuarded(8);
      }
    } else {
      if (x > 83 && x < 103 && y > 128 && y < 148) {
        handleKeyGuarded(8);
      }
      if (x > 138 && x < 158 && y > 128 && y < 148) {
        handleKeyGuarded(8);
      }
    }
    updating = 0;
  }

  /**
   * 处理交易等待信息并输出。
   * 
   * @param g
   *        Graphics
   */
  private void showActiveMessage(Graphics g) {
    int x = panelX + 4;
    int y = panelY + 50;
    // 文字偏移
    int mx = 8;
    // 文字偏移
    int my = 6;

    // The background box is drawn first, so the waiting text sits on top of it.
    ScreenRenderer.getInstance().drawBackgroundBox(g);
    ScreenRenderer.getInstance().drawText(g, "交易中，请稍侯", x + mx, y + my,
        textColor, g.LEFT | g.TOP);
    // animFrame cycles through 0 to 9, so the dots are drawn on every other painted frame and
    // blink.
    if (animFrame % 2 == 0) {
      // 偶数帧时显示等待标点，形成闪烁
      g.setClip(0, 0, 176, 208);
      ScreenRenderer.getInstance().drawText(g, "......  ", x + mx + 10,
          y + my + 10, textColor, g.LEFT | g.TOP);
    }
    animFrame++;
    if (animFrame == 10) {
      animFrame = 0;
    }
  }

  /**
   * 获得商店菜单字体颜色。
   * 
   * @return 字体颜色
   */
  private int colorFor(int itemIndex, int scrollPos, boolean bSelected,
      int storeType) {
    int color = 0;
    // Field 99 is read for the list of the current shop. Equipment returns its random level and
    // everything else returns -1.
    int type = Integer.parseInt(getItemText(99, itemIndex, scrollPos,
        shopType));
    switch (type) {
    case -1:
      if (!bSelected) {
        color = textColor;
      } else {
        color = 0xffffff;
      }
      break;
    // Levels 11 to 15 get fixed colours whether or not the row is selected. Other values use the
    // normal colour, or white when selected.
    case 11:
      color = 0x46C157;
      break;
    case 12:
      color = 0x62D1FF;
      break;
    case 13:
      color = 0xFF4B52;
      break;
    case 14:
      color = 0xEB4EBD;
      break;
    case 15:
      color = 0xF5FD20;
      break;
    default:
      if (!bSelected) {
        color = textColor;
      } else {
        color = 0xffffff;
      }
    }
    return color;
  }

  /**
   * 当前焦点。
   * 
   * @return 当前焦点
   */
  private int getSelectedIndex() {
    // Converts the cursor row into an absolute list index. For example, firstRow 4 with
    // selectedIndex 2 gives 6.
    return selectedIndex + firstRow;
  }

  /**
   * 取得信息。
   * 
   * @param field
   *        数据位置
   * @param lineIndex
   *        当前位置
   * @param scrollPos
   *        列表第一行位置
   * @param storeType
   *        商店ID
   * @return 商店信息
   */
  private String getItemText(int field, int lineIndex, int scrollPos,
      int storeType) {
    // The item is taken at lineIndex plus scrollPos. An index past the end throws
    // ArrayIndexOutOfBoundsException from Vector.elementAt.
    StatsBase item = null;
    if (storeType == 100) {
      item = (StatsBase) MapScene.getInstance().role.bag.elementAt(lineIndex
          + scrollPos);
    } else {
      item = (StatsBase) items.elementAt(lineIndex + scrollPos);
    }
    String infoStr = null;
    // Every field is returned as a String. Callers parse the numeric ones back, such as 3, 10, 11,
    // 99 and 200.
    switch (field) {
    case 0:
      infoStr = item.getDataName();
      break;
    case 1:
      infoStr = item.getName();
      break;
    case 2:
      infoStr = String.valueOf(item.getGold());
      break;
    case 3:
      infoStr = item.getType();
      break;
    case 4:
      infoStr = String.valueOf(item.getExp());
      break;
    case 5:
      infoStr = item.getLimitJob();
      break;
    case 6:
      // Fields 6 to 9 and 13 to 16 cast to ZoneStats, so callers request them only for equipment
      // type codes 1 to 6.
      infoStr = String.valueOf(((ZoneStats) item).getMaxAttack());
      break;
    case 7:
      infoStr = String.valueOf(((ZoneStats) item).getMaxDefence());
      break;
    case 8:
      infoStr = String.valueOf(((ZoneStats) item).getMaxMAttack());
      break;
    case 9:
      infoStr = String.valueOf(((ZoneStats) item).getMaxMDefence());
      break;
    case 10:
      infoStr = String.valueOf(item.getLevel());
      break;
    case 11:
      infoStr = String.valueOf(item.getHp());
      break;
    case 12:
      infoStr = String.valueOf(item.getGold());
      break;
    case 13:
      infoStr = String.valueOf(((ZoneStats) item).getMinAttack());
      break;
    case 14:
      infoStr = String.valueOf(((ZoneStats) item).getMinDefence());
      break;
    case 15:
      infoStr = String.valueOf(((ZoneStats) item).getMinMAttack());
      break;
    case 16:
      infoStr = String.valueOf(((ZoneStats) item).getMinMDefence());
      break;
    case 99:
      // Reads the type through field 3 so that only equipment codes 1 to 6 reach the ZoneStats
      // cast.
      String type = getItemText(3, lineIndex, scrollPos, storeType);
      if ((type.equals("1") || type.equals("2") || type.equals("3")
          || type.equals("4") || type.equals("5") || type.equals("6"))) {
        infoStr = String.valueOf(((ZoneStats) item).getRandomLevel());
      } else {
        infoStr = "-1";
      }
      break;
    case 100:
      infoStr = item.getFileName();
      break;
    case 200:
      infoStr = String.valueOf(item.getTimestamp());
      break;
    // Unknown field codes return null.
    default:
      break;
    }
    return infoStr;
  }

  /**
   * 获取数值。
   * 
   * @param storeType
   *        商店ID
   * @return 金钱
   */
  private int getMoney(int storeType) {
    // 装备+消耗品购买
    if (storeType == 23 || storeType == 27 || storeType == 29
        || storeType == 31) {
      // 首饰,武器,防具,杂货
      return this.cash;
    } else if (storeType == 100) {
      return money;
    } else {
      // Any other shop type reports a balance of 0.
      return 0;
    }
  }

  /**
   * 取得非装备类物品说明的折行列表。
   */
  private Vector wrapDescription() {
    // Equipment returns an empty vector. Other types return their getFileName text split into
    // lines of width 114 by wrapLines.
    String type = getItemText(3, selectedIndex, firstRow, shopType);
    int wrapLen = 114;

    Vector itemInfo = null;
    if ((type.equals("1") || type.equals("2") || type.equals("3")
        || type.equals("4") || type.equals("5") || type.equals("6"))) {
      itemInfo = new Vector();
    } else {
      String info = getItemText(100, selectedIndex, firstRow, shopType);
      itemInfo = ScreenRenderer.getInstance().wrapLines(info, wrapLen);
    }
    return itemInfo;
  }

  /**
   * 设置商店类型并加载图片。
   * 
   * @param storeType
   *        商店ID
   */
  public void setShopType(int storeType) {
    // Loads the four images and the yes/no labels, then copies the role's money into both local
    // balances. Calling it again discards any local changes to those balances.
    this.shopType = storeType;
    // 设置功能条
    okCancelImage = ScreenRenderer.getInstance().loadPackedImage(
        "/res/bin/UI_OkCancel.bin");
    // 设置标题栏
    titleBarImage = ScreenRenderer.getInstance().loadPackedImage(
        "/res/bin/UI_l2.bin");
    // 设置标题栏花样
    flowerImage = ScreenRenderer.getInstance().loadPackedImage(
        "/res/bin/UI_FlowerPattern.bin");
    // 设置列表箭头
    pointerImage = ScreenRenderer.getInstance().loadPackedImage(
        "/res/bin/UI_MenuPointer.bin");
    // 设置选择选项
    menuLabels = new String[2];
    menuLabels[0] = "是";
    menuLabels[1] = "否";
    this.cash = MapScene.getInstance().role.money;
    this.money = MapScene.getInstance().role.money;
  }

  /**
   * 删除已出售的物品。
   * 
   * @param time
   *        物品时间标识
   */
  private void removeItem(long time) {
    // With an empty bag there is nothing to match, so the method returns at once.
    int maxLen = MapScene.getInstance().role.bag.size();
    if (maxLen == 0) {
      return;
    }
    for (int iIndex = 0; iIndex < maxLen; iIndex++) {
      StatsBase item = (StatsBase) MapScene.getInstance().role.bag.elementAt(iIndex);
      // Only the first bag entry with a matching timestamp is changed.
      if (time == item.getTimestamp()) {
        // 多个时只减少个数
        int gold = item.getGold();
        // getGold holds the stack count, which showItem draws as the quantity. For example, a
        // count of 3 becomes 2, and a count of 1 removes the entry.
        if (gold > 1) {
          ((StatsBase) MapScene.getInstance().role.bag.elementAt(iIndex))
              .setGold(gold - 1);
        } else {
          // subScreenActive is false while the bag element is removed and set back to true
          // afterwards.
          gameContext.subScreenActive = false;
          MapScene.getInstance().role.bag.removeElementAt(iIndex);

          // The list has shrunk, so the cursor and window return to the top and stay inside the
          // shorter list.
          resetScroll();
          gameContext.subScreenActive = true;
        }
        return;
      }
    }
  }

  /**
   * 光标归位。
   */
  private void resetScroll() {
    // Both the cursor and the window return to the first item.
    selectedIndex = 0;
    firstRow = 0;
  }

  /**
   * 画面绘制。
   * 
   * @param g
   *        Graphics
   */
  public void paint(Graphics g) {
    // A frame that arrives during input handling draws nothing.
    if (updating == 1) {
      return;
    }
    drawing = 1;

    // 背包物品数
    bagItemCount = MapScene.getInstance().role.bag.size();
    int menuSpacing = 56;
    // 菜单选择
    if (titleOn) {
      // 店名
      String title;
      // Shop types outside 23, 27, 29 and 31 get the sell title.
      if (shopType == 23) {
        title = "首饰店";
      } else if (shopType == 27) {
        title = "铁匠铺";
      } else if (shopType == 29) {
        title = "服饰店";
      } else if (shopType == 31) {
        title = "杂货铺";
      } else {
        title = "出售";
      }
      // 标题栏
      ScreenRenderer.getInstance().drawDialog(g, titleBarImage, title, 8,
          0xFFF799, g.LEFT | g.TOP);
      // 显示购买或出售货币数量
      int amount;
      if (shopType == 100) {
        amount = this.money;
      } else {
        amount = this.cash;
      }
      g.setClip(0, 0, 176, 208);
      ScreenRenderer.getInstance().drawText(g, "金钱    " + amount, panelX + 20,
          panelY + 40, textColor, g.LEFT | g.TOP);

      // 显示出售物品信息
      if (shopType == 100) {
        // The list and its arrows are drawn only when the active list is non-empty.
        if (bagItemCount != 0) {
          drawItemList(g);
        }
      }
      // 显示购买物品信息
      else {
        if (itemCount != 0) {
          drawItemList(g);
        }
      }
      // 金钱不足
      if (showNoMoney) {
        showNoMoney(g);

        // messageTimer counts frames, so a message shows for 40 painted frames before input
        // unlocks. The no-money and bag-full messages share this counter, and if both show at once
        // it runs down twice per frame.
        messageTimer--;

        if (messageTimer == 0) {
          showNoMoney = false;
          inputLock = 0;
          messageTimer = 40;
        }
      }

      // 确认选择项
      if (showBuyDialog) {
        // The confirm box and the yes/no labels are drawn only while titleOn is true.
        showBuyDialog(g);
        // 是否菜单显示
        ScreenRenderer.getInstance().drawMenuItems(g, menuLabels, panelX + 25,
            panelY + 74,
            menuSpacing, selectedMenuIndex, 0xFFFF00, Graphics.HCENTER);
      }
    }
    // 显示交易中信息
    if (showActiveMessage) {
      // The waiting box is drawn outside the titleOn block, and titleOn is false while a trade
      // waits, so the list is hidden.
      showActiveMessage(g);
    }

    // 显示物品满的消息
    if (showFullMessage) {
      // The bag-full box is also drawn outside the titleOn block.
      showFullMessage(g);

      messageTimer--;

      if (messageTimer == 0) {
        showFullMessage = false;
        inputLock = 0;
        messageTimer = 40;

      }
    }

    // 显示物品详细信息
    if (showItemDetails) {
      // detailTimer counts down one per frame while details show and is restored to 30 when it
      // reaches 0.
      showItemDetails(g, shopType);
      detailTimer--;
    }
    if (detailTimer == 0) {
      showItemDetails = false;
      detailTimer = 30;
    }
    // The key bar is hidden while a trade is waiting.
    if (!showActiveMessage) {
      ScreenRenderer.getInstance().drawDigitCounters(g, okCancelImage, 176,
          208,
          6, 0, 1, -1, 2, 105);
    }
    // Clearing drawing releases any input handler waiting in its sleep loop.
    drawing = 0;
  }

  /**
   * 添加物品到出售列表中。
   * 
   * @param time
   *        物品时间标识
   */
  private void addLongOrder(long time) {
    // Entries merge by timestamp, and a merged entry moves to the end. For example, [(A,1),(B,1)]
    // followed by selling A gives [(B,1),(A,2)].
    int maxLen = pendingTrades.size();
    // 交易未发生
    if (maxLen == 0) {
      // 记录添加交易物品，到出售列表中
      long[] cell = new long[2];
      cell[0] = time;
      cell[1] = 1;

      pendingTrades.addElement(cell);
    }
    // 交易已发生
    else {
      boolean existing = false;
      // 同种物品查找，对买卖个数加1
      for (int iIndex = 0; iIndex < maxLen; iIndex++) {
        long[] cell = (long[]) pendingTrades.elementAt(iIndex);
        // 是否已存在
        if (time == cell[0]) {
          cell[1] = cell[1] + 1;
          // 移到列表末尾
          pendingTrades.removeElementAt(iIndex);
          pendingTrades.addElement(cell);
          existing = true;
          break;
        }
      }
      // 是否已存在 false
      if (existing == false) {
        // 添加新商品
        long[] cell = new long[2];
        cell[0] = time;
        cell[1] = 1;

        pendingTrades.addElement(cell);
      }
    }
  }

  /**
   * 添加物品到购买列表中。
   * 
   * @param name
   *        商品名称
   */
  private void addTradeItem(String name) {
    // Entries merge by data name in the same way as addLongOrder. A name is checked against the
    // bag only when it first enters the queue, so repeat buys never raise newKindCount twice.
    int maxLen = pendingTrades.size();
    // 交易未发生
    if (maxLen == 0) {

      // 记录添加交易物品，到购买列表中
      String[] cell = new String[2];
      cell[0] = name;
      cell[1] = "1";

      pendingTrades.addElement(cell);
      // 购买道具判定是否为新购
      boolean inBag = false;
      // Scans the whole bag and compares data names. A match anywhere means the kind already has a
      // bag slot.
      int count = MapScene.getInstance().role.bag.size();
      for (int iIndex = 0; iIndex < count; iIndex++) {
        if (name.equals(((StatsBase) MapScene.getInstance().role.bag
            .elementAt(iIndex)).getDataName())) {
          inBag = true;
        }
      }
      // 为新购时，新物品种类数增加
      if (inBag == false) {
        newKindCount++;
      }
    }
    // 交易已发生
    else {
      boolean existing = false;
      // 同种物品查找，对买卖个数加1
      for (int iIndex = 0; iIndex < maxLen; iIndex++) {
        String cell[] = (String[]) pendingTrades.elementAt(iIndex);
        // 是否已存在
        if (cell[0].equals(name)) {

          // Counts are kept as strings and parsed back here and in sendStringOrders.
          int num = Integer.parseInt(cell[1]);
          num = num + 1;

          // The increased count is written back as a string into the same array before it moves to
          // the end.
          cell[1] = String.valueOf(num);
          // 移到列表末尾
          pendingTrades.removeElementAt(iIndex);
          pendingTrades.addElement(cell);
          existing = true;
          break;
        }
      }
      // 是否已存在 false
      if (existing == false) {
        // 添加新商品
        String[] cell = new String[2];
        cell[0] = name;
        cell[1] = "1";

        pendingTrades.addElement(cell);
        // 购买道具判定是否为新购
        boolean inBag = false;
        int count = MapScene.getInstance().role.bag.size();
        for (int iIndex = 0; iIndex < count; iIndex++) {
          if (name.equals(((StatsBase) MapScene.getInstance().role.bag
              .elementAt(iIndex)).getDataName())) {
            inBag = true;
          }
        }
        // 为新购时，新物品种类数增加
        if (inBag == false) {
          newKindCount++;

        }
      }
    }
  }

  // 发送出售交易列表
  public void sendLongOrders() {
    // Packet layout: byte 24, user ID, role name, map code, the entry count, and then a timestamp
    // and count string pair for each entry. It goes out with send code 24.
    PacketWriter pw = new PacketWriter();
    pw.writeByte(24);
    pw.writeString(gameContext.userId);
    pw.writeString(gameContext.roleName);
    pw.writeString(gameContext.mapCode);
    // 物品数量
    int count = pendingTrades.size();
    pw.writeIntAsString(count);
    // 写入列表
    for (int iIndex = 0; iIndex < count; iIndex++) {
      // The stored long count is narrowed to int when it is written.
      long cell[] = (long[]) pendingTrades.elementAt(iIndex);
      // 时间
      pw.writeLongAsString(cell[0]);
      // 个数
      pw.writeIntAsString((int) cell[1]);
    }

    // 发送商品
    NetManager.getInstance().send(24, pw, gameContext);
  }

  // 发送购买交易列表
  public void sendStringOrders() {
    // Same layout as sendLongOrders with byte and send code 23, using data names in place of
    // timestamps.
    PacketWriter pw = new PacketWriter();
    pw.writeByte(23);
    pw.writeString(gameContext.userId);
    pw.writeString(gameContext.roleName);
    pw.writeString(gameContext.mapCode);
    // 物品数量
    int count = pendingTrades.size();
    pw.writeIntAsString(count);
    // 写入列表
    for (int iIndex = 0; iIndex < count; iIndex++) {
      String cell[] = (String[]) pendingTrades.elementAt(iIndex);
      // 名称
      pw.writeString(cell[0]);
      // 个数
      pw.writeIntAsString(Integer.parseInt(cell[1]));
    }

    // 发送商品
    NetManager.getInstance().send(23, pw, gameContext);
  }

  /**
   * 调整金钱：购买时减少，出售时增加。
   * 
   * @param storeType
   *        商店ID
   * @param amount
   *        金额
   */
  private void adjustMoney(int storeType, int amount) {
    // 购买
    if (storeType == 23 || storeType == 27 || storeType == 29
        || storeType == 31) {
      // 金钱
      this.cash = this.cash - amount;
    } else if (storeType == 100) {
      // 金钱
      this.money = this.money + amount;
    }
  }

  /**
   * 设置商品列表。
   */
  public void setItems(Vector items) {
    // Also refreshes itemCount, which paint uses to decide whether to draw the goods list.
    this.items = items;
    itemCount = items.size();

  }

  /**
   * 释放图片。
   */
  public void releaseImages() {
    // The images and labels must be loaded again through setShopType before the screen is painted
    // or the dialog is used.
    pointerImage = null;
    okCancelImage = null;
    titleBarImage = null;
    flowerImage = null;
    menuLabels = null;

  }

  /**
   * 显示物品已满消息。
   * 
   * @param g
   *        Graphics
   */
  private void showFullMessage(Graphics g) {
    // Same layout as showNoMoney, with the bag-full text at 37, 91.
    int x = panelX + 4;
    int y = panelY + 50;
    int mx = 9;
    int my = 11;

    ScreenRenderer.getInstance().drawBackgroundBox(g);
    ScreenRenderer.getInstance().drawText(g, "物品满不能携带", x + mx, y + my,
        textColor, g.LEFT | g.TOP);
  }

}
