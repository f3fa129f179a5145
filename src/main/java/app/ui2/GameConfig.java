/*
 * Gathers the client's shared constants as static fields: colors, state bytes, layout sizes,
 * record store names, login endpoint parts, version strings and two fonts. It has no methods, so
 * other code reads the fields directly. Every field is final except rowHeight and lineHeight,
 * which any class can reassign at runtime. Final primitive and String fields with constant
 * initializers are compile-time constants that Java copies into the classes using them, so
 * changing one needs those classes recompiled too.
 */
package app.ui2;

import javax.microedition.lcdui.Font;

public class GameConfig {
   /**
    * The state flags are bytes, so a caller comparing them against an int widens without loss.
    */
   public static final byte STATE_IDLE = 0;
   public static final byte STATE_ACTIVE = 1;
   /**
    * Colors are written in decimal as 24-bit RGB values; 16777215 is 0xFFFFFF, every channel at
    * 255, and COLOR_BLACK is 0.
    */
   public static final int COLOR_YELLOW = 16776960;
   public static final int COLOR_WHITE = 16777215;
   public static final int COLOR_BLACK = 0;
   public static final int COLOR_CREAM = 16775065;
   public static final int COLOR_GRAY = 14145495;
   public static final String LOGIN_PATH = "/MobModule/loginpro?";
   public static final String SERVER_HOST = "login.example:7001";
   public static final String LOGIN_URL = "http://login.example:7001/MobModule/loginpro?";
   public static final int ITEM_HEIGHT = 116;
   /**
    * The byte constants must stay within -128 to 127; a larger value fails to compile until the
    * field's type is widened.
    */
   public static final byte MAX_FRAMES = 95;
   public static final byte SLOT_COUNT = 44;
   public static final byte SLOT_START = 48;
   public static final byte LIST_OFFSET = 19;
   public static final byte ANIM_DELAY = 95;
   public static final byte PAGE_SIZE = 20;
   public static final byte INDENT = 10;
   public static final byte PADDING = 10;
   public static final byte GRID_COLS = 3;
   public static final String MODE_D = "3";
   public static final byte BUTTON_GAP = 5;
   public static final byte ICON_SIZE = 16;
   public static final byte TEXT_GAP = 18;
   public static final byte TIMEOUT_SEC = 60;
   public static final byte RETRY_LIMIT = 62;
   public static final byte BORDER = 2;
   public static final byte SHADOW = 8;
   public static final byte MARGIN = 9;
   public static final byte ROW_GAP = 11;
   public static final byte CURSOR_W = 13;
   public static final byte CURSOR_H = 28;
   public static final byte MENU_ITEMS = 15;
   public static final byte LINE_GAP = 4;
   public static final byte DIGIT_BITS = 3;
   public static final byte HEADER_H = 12;
   public static final byte FOOTER_H = 20;
   /**
    * A negative sentinel, so any valid index of zero or more can be told apart from no selection.
    */
   public static final byte NO_SELECTION = -1;
   public static final byte SCROLL_STEP = 25;
   public static final byte TAB_WIDTH = 17;
   public static final byte SPEED_STEP = 5;
   public static final byte LAYER_A = 6;
   public static final byte LAYER_B = 7;
   public static final byte LAYER_C = 10;
   public static final byte LAYER_D = 23;
   public static final byte LAYER_E = 26;
   public static final byte LAYER_F = 14;
   public static final byte LAYER_G = 24;
   public static final byte CHAR_MASK = 63;
   public static final byte ALPHA = 19;
   public static final byte BLEND = 27;
   public static final byte FLAG_A = 61;
   public static final byte FLAG_B = 21;
   public static final byte SELECTED = 1;
   public static final byte FLAG_C = 3;
   /**
    * VERSION and BUILD_VERSION hold equal strings but are separate literals, so editing one leaves
    * the other unchanged.
    */
   public static final String VERSION = "1.2.14";
   public static final String BUILD_VERSION = "1.2.14";
   public static final byte OFFSET_X = -6;
   public static final int OFFSET_Y = 0;
   public static final int OFFSET_Z = -23;
   /**
    * MODE_B and MODE_D share the same string, so comparing a mode value cannot tell those two
    * apart, while MODE_A and MODE_C are distinct.
    */
   public static final String MODE_A = "1";
   public static final String MODE_B = "3";
   public static final String MODE_C = "2";
   public static final byte OFFSET_W = -7;
   /**
    * Record store names are plain strings; a store opened under a different spelling is a
    * different store.
    */
   public static final String RECORD_BUG_CFG = "record_bug_cfg";
   public static final String RECORD_BUG_IMG = "record_bug_img";
   public static final String RECORD_CHAT = "record_chat";
   public static final String RECORD_ROLE_WOMAN_SKILL_PIC = "record_rolewomanskillpic";
   public static final String RECORD_DOWNLOAD_FLAG = "record_downloadflag";
   public static final String RECORD_LOGIN = "record_login";
   public static final String RECORD_ROLE_MAN_SKILL_PIC = "record_rolemanskillpic";
   public static final String RECORD_MAP = "record_map";
   public static final String RECORD_NPC_PIC = "record_npcpic";
   /**
    * ImageCache.loadWalkPics opens a store by this same name but writes it as its own literal, so
    * renaming this constant does not move that call.
    */
   public static final String RECORD_ROLE_WALK_PIC = "record_rolewalkpic";
   public static final String RECORD_TASK_CFG = "record_task_cfg";
   /**
    * RESERVED_A through RESERVED_Y, and the later RESERVED fields, all hold 0.
    */
   public static final int RESERVED_A = 0;
   public static final int RESERVED_B = 0;
   public static final int RESERVED_C = 0;
   public static final int RESERVED_D = 0;
   public static final int RESERVED_E = 0;
   public static final int RESERVED_F = 0;
   public static final int RESERVED_G = 0;
   public static final int RESERVED_H = 0;
   public static final int RESERVED_I = 0;
   public static final int RESERVED_J = 0;
   public static final int RESERVED_K = 0;
   public static final int RESERVED_L = 0;
   public static final int RESERVED_M = 0;
   public static final int RESERVED_N = 0;
   public static final int RESERVED_O = 0;
   public static final int RESERVED_P = 0;
   public static final int RESERVED_Q = 0;
   public static final int RESERVED_R = 0;
   public static final int RESERVED_S = 0;
   public static final int RESERVED_T = 0;
   public static final int RESERVED_U = 0;
   public static final int RESERVED_V = 0;
   public static final int RESERVED_W = 0;
   public static final int RESERVED_X = 0;
   public static final int RESERVED_Y = 0;
   /**
    * Both fonts are created when the class first loads, so any first use of GameConfig calls into
    * the LCDUI font system.
    */
   public static final Font FONT_DEFAULT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * Differs from FONT_DEFAULT only in size, small against medium, with the same monospace face
    * and plain style.
    */
   public static final Font FONT_ALT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final int RESERVED_Z = 0;
   /**
    * The ALT screen sizes and the PANEL sizes all equal the main 176 by 208 screen.
    */
   public static final int SCREEN_HEIGHT = 208;
   public static final int SCREEN_WIDTH = 176;
   public static final int SCREEN_HEIGHT_ALT = 208;
   public static final int SCREEN_WIDTH_ALT = 176;
   public static final int TOP_OFFSET = 20;
   /**
    * These two are not final, so they are shared mutable state: a change made by any class is seen
    * by every reader afterwards, and they are not inlined like BAR_HEIGHT, which also holds 24.
    */
   public static int rowHeight = 24;
   public static int lineHeight = 24;
   public static final int BAR_HEIGHT = 24;
   public static final int ICON_HEIGHT = 24;
   public static final int PANEL_HEIGHT = 208;
   public static final int PANEL_WIDTH = 176;

   public static final int FRAME_GAP = 6;
   public static final int FRAME_PAD = 8;
   public static final int RESERVED_AA = 0;
   public static final int RESERVED_AB = 0;
   public static final int RESERVED_AC = 0;
   public static final int RESERVED_AD = 0;
   public static final int SPLASH_Y = 137;
   public static final int RESERVED_AE = 0;
   /**
    * The map is 652 by 382, larger than the 176 by 208 screen on both axes.
    */
   public static final int MAP_WIDTH = 652;
   public static final int MAP_HEIGHT = 382;
   public static final int RESERVED_AF = 0;
   public static final int RESERVED_AG = 0;
}
