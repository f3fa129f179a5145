/*
 * Runs the game's single full-screen canvas. keyPressed routes keys, update advances one tick,
 * paintFrame draws one frame, and parseResponse handles each server reply by its command byte.
 * Every open method first clears all screens through closeScreens, then builds the one wanted and
 * sets currentScreen and subScreen, which both paintFrame and keyPressed switch on. Requests go
 * out through NetManager with this canvas as the handler. Most replies store downloaded data in
 * record stores, hand the reader to the MapScene singleton, or open a screen. Entering the game
 * runs reply 54, then map data from 62 and 61, pictures from 63 to 67 or from the jar, and role
 * info from 9; updateTimers polls in the background, and onStatus and reply 254 drive the exit.
 */
package prirevel;

import app.stats.StatsBase;
import app.tokens.NetManager;
import app.net.packet.PacketReader;
import app.net.packet.PacketWriter;
import app.net.packet.ResponseHandler;
import app.net.packet.RequestSender;
import app.tokens.TokenCodes;
import app.ui2.GameConfig;
import app.ui2.ImageCache;
import app.ui2.ScreenRenderer;
import app.ui.AboutScreen;
import app.ui.AccountForm;
import app.ui.CharSelectScreen;
import app.ui.EquipPanel;
import app.ui.FightScene;
import app.ui.SettingsPanel;
import app.ui.HelpScreen;
import app.ui.TitleScreen;
import app.ui.InventoryScreen;
import app.ui.DialogMenu;
import app.ui.LoadingIndicator;
import app.ui.LoginScreen;
import app.ui.StatsPanel;
import app.ui.MainMenu;
import app.ui.MessageBar;
import app.ui.PauseMenu;
import app.ui.TaskPanel;
import app.ui.LoginScreen2;
import app.ui.ServicePanel;
import app.ui.ServerSelectCanvas;
import app.ui.ShopScreen;
import app.ui.SkillPanel;
import app.ui.TaskScreen;
import app.ui.UploadPanel;
import app.ui.PropUploader;
import app.player.RankEntry;
import app.player.InputForm;
import app.player.PlayerListPanel;
import app.player.SocialScreen;
import app.player.StallScreen;
import app.storage.RecordStoreHelper;
import game.ui.TeamPanel;
import app.game.level.Monster;
import app.game.level.PlayerSprite;
import app.game.level.LevelData;
import app.game.level.MapScene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Single canvas that owns every screen and routes painting, keys and server replies. currentScreen
 * picks the top-level screen: -1 none, 1 loading, 2 fight, 3 title (titleScreen), 4 login form
 * (loginScreen), 5 register, 6 character select (charSelectScreen), 7 server list
 * (serverSelectCanvas), 8 account form, 9 map, 10 and 11 standalone service and help, 1000 to
 * 1002 splash. On screen 9, subScreen picks an overlay, with -1 for none.
 */
public class MainCanvas extends GameCanvas implements ResponseHandler {
	/**
	 * 1 only while the reply 86 handler is removing a sold item from messageBar.stallItems, and 0
	 * the rest of the time.
	 */
	public int stallEditing;
	public AboutScreen aboutScreen;
	public EquipPanel equipPanel;
	/**
	 * The reply 86 handler sleeps in 10 ms steps while this is 1, before it edits the stall list.
	 * Within this class it is only ever set to 0.
	 */
	public int stallPainting;
	/**
	 * While set, paintFrame draws the errorCode text over each frame and counts messageTimer down.
	 * When the timer reaches 0 the flag clears and the timer goes back to 30, so the box lasts 30
	 * frames.
	 */
	public boolean showMessage;
	/**
	 * False while paintFrame is drawing. closeScreens busy-waits on it from the key thread, and
	 * volatile makes that loop see the paint thread's write rather than a cached value.
	 */
	public volatile boolean paintDone;
	private boolean repaintPending;
	/**
	 * True after init and restart. Reply 61 posts EVENT_MAP_STORED only when this is false, so the
	 * map download that follows entering the game posts no event.
	 */
	public boolean firstMapLoad;
	/**
	 * True while reply 86 handles one sold item, from before the slot search until the item has
	 * been removed.
	 */
	public boolean saleInProgress;
	/**
	 * restart sets it to true only when the title opens with the network-error message, and to
	 * false otherwise.
	 */
	public boolean errorShown;
	/**
	 * Set by onStatus. While it is set, reply 254 posts EVENT_EXIT_ANSWERED at once instead of
	 * going through exitState 1, and restart opens the title with an error message and then clears
	 * the flag.
	 */
	public boolean networkError;
	/**
	 * clearDirectionKeys clears all four direction flags whenever closeScreens runs or the account
	 * form opens. This class never sets them to true.
	 */
	public boolean downPressed;
	public boolean upPressed;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean centerPressed;
	// Set when reply 59 says the client is outdated; FIRE on the login form then exits.
	public boolean versionOutdated;
	/**
	 * Gates releaseQueuedMonster, which clears it once MapScene.pendingMonsters is empty.
	 */
	public boolean monsterQueueActive;
	/**
	 * Gates the whole of updateTimers. onStatus and a return to town in endFight clear it, and
	 * init and restart start with it off.
	 */
	public boolean timersEnabled;
	public boolean dialogVisible;
	public boolean rememberPassword;
	/**
	 * Overlay 60 paints and takes keys only while this is set; openSocial sets it.
	 */
	public boolean socialActive;
	/**
	 * Set by reply 69 when another player invites this role. While it is set, paintInvite draws
	 * the question box, keyPressed sends every key to the invite choice rather than to the screen,
	 * and update does not move the hero.
	 */
	private boolean inviteReceived;
	/**
	 * The inventory overlay (13), the shop (21) and the inventory inside a fight paint and take
	 * keys only while this is set. openInventory and openShop set it.
	 */
	public boolean subScreenActive;
	/**
	 * Shows the full-bag box on the map. Reply 27 sets it when the bag holds more than 20 items
	 * outside a fight, or it is copied from MapScene.bagFull when a timed message ends. The next
	 * key press clears it and opens the inventory.
	 */
	public boolean bagFull;
	/**
	 * FIRE on the bare map flips both name flags together.
	 */
	public boolean showMonsterNames;
	public boolean showPlayerNames;
	/**
	 * Shows the initializing box for 10 frames, counted with initCounter. keyPressed sets it when
	 * -6 or -7 arrives before mapLoadStage allows that key.
	 */
	public boolean showInitializing;
	/**
	 * Set by onStatus. While it is set, keyPressed drops every key, paintFrame draws the exiting
	 * box on the map, and showNotify does not open the pause menu.
	 */
	public boolean exiting;
	/**
	 * Shows messageText for 30 frames, counted with initCounter. Any key ends it early.
	 */
	public boolean messageShowing;
	public boolean mapRequested;
	public boolean showRolePanel;
	private boolean stateFlagA;
	private boolean stateFlagB;
	public boolean unusedFlag;
	/**
	 * Overlay 63 paints and takes keys only while this is set. removeSoldItem clears it during its
	 * Vector edit, and openStall sets it.
	 */
	public boolean stallReady = false;
	/**
	 * While set, the map draws the stall marker label at 160,160, -6 opens main menu mode 1
	 * instead of mode 0, and -7 opens stall type 69.
	 */
	public boolean stallOpen = false;
	/**
	 * Each sale in reply 86 sets this to make the stall marker blink. -7 clears it together with
	 * stallOpen.
	 */
	public boolean saleBlink = false;
	public SocialScreen socialScreen;
	public PlayerListPanel playerListPanel;
	/**
	 * Survives closeScreens while currentScreen is 2, so overlays opened during a fight keep the
	 * fight. endFight disposes it, and so do close and restart through closeScreens.
	 */
	public FightScene battleScene;
	/**
	 * Countdown for splash stage 1000. It starts at 30 and is reloaded to 30 when the stage ends.
	 */
	private int startFrames;
	/**
	 * Frame counter for the stall marker blink, running 1 to 21 and then back to 0.
	 */
	private int charCycle;
	public InputForm inputForm;
	public AccountForm accountForm;
	/**
	 * Fetched from getGraphics on the first paint and reused after that. init and restart set it
	 * to null so the next frame fetches it again.
	 */
	private Graphics graphics;
	/**
	 * Built by openGame and kept through closeScreens. It holds the chat lines, the rank buffer
	 * that reply 49 fills, and the stall items and price labels that reply 86 edits.
	 */
	public MessageBar messageBar;
	public HelpScreen helpScene;
	/**
	 * Read from replies 54 and 15 together with baseImageOffset; this class only stores the two
	 * values.
	 */
	public int overlayImageOffset;
	public int unusedCounter;
	/**
	 * Read from replies 54 and 15 just after the map code. init and restart reset it to 0.
	 */
	public int monsterKinds;
	/**
	 * Frame counter shared by the initializing box and the timed message box. Each box that is
	 * showing adds one per frame, so with both set the counter rises by two a frame and both end
	 * sooner.
	 */
	private int initCounter;
	private int walkSpeed;
	private long framesPerSecond;
	public int currentScreen;
	public int subScreen;
	public int baseImageOffset;
	public int npcIndex;
	/**
	 * On the bare map, -6 opens the main menu only from stage 1, and -7 opens the pause menu only
	 * at exactly stage 2. init and restart set it to -1.
	 */
	public int mapLoadStage;
	// Map flags the world sets (a portal step, the other players read after reply 10, the menu
	// cursors reset on an NPC or monster contact); nothing reads them.
	public boolean teleporting;
	public boolean rolesReady;
	public int cursorIndex;
	public int actionIndex;
	// Set by a portal script's loadmap: pending before the map is ready, cleared when it leaves.
	// Nothing reads them.
	public boolean loadPending;
	public boolean mapReady;
	/**
	 * Frame counts for splash stages 1001 and 1002, together with redFrames. Each runs from 1 to
	 * 30, then the next stage starts and the count returns to 1.
	 */
	private int sinaFrames;
	public int loginError;
	public int registerError;
	/**
	 * Highlighted answer in the invite box. FIRE on 1 sends command 70 with "1", and FIRE on 0
	 * sends it with "0".
	 */
	private int inviteChoice;
	public int monsterNameIndex;
	public int playerNameIndex;
	/**
	 * Stored by openListDialog before closeScreens runs.
	 */
	private int listType;
	private int maxHpValue;
	private int maxMpValue;
	/**
	 * Frames left for the showMessage box. It falls only while that box shows and is reloaded to
	 * 30 when it reaches 0.
	 */
	private int messageTimer;
	/**
	 * setServers stores the server arrays side by side, so index i of each array describes the
	 * same server.
	 */
	public int[] serverLoads;
	/**
	 * Target point for the drag walk in update: the hero walks along one axis until it is within
	 * 10 pixels of the point, then along the other. This class only ever sets them to 0.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * A GameCanvas key-state bit (UP 2, LEFT 4, RIGHT 32, DOWN 64) that update feeds to the map as
	 * if the key were held, or 0 for none. Any real key press resets it.
	 */
	public int dragDirection;
	private int monsterQueueTimer;
	/**
	 * updateTimers ticks since the last message poll. On the map the sends come at 125, 225 and
	 * 325, and in a fight only at 500.
	 */
	private int idleCounter;
	public int serverCount;
	private int redFrames;
	/**
	 * -1 means no exit, 0 means onStatus sent the exit, 1 means reply 254 was handled without a
	 * network error, and 2 means update has posted EVENT_EXIT_ANSWERED.
	 */
	public int exitState;
	private int taskId;
	/**
	 * Picks the text that paintError draws. Codes 0 to 6 each have a text, and any other value
	 * leaves the text null.
	 */
	public int errorCode;
	/**
	 * Splash images, together with redImage and sinaImage. init loads them, and each is dropped
	 * when its stage ends or when the title opens.
	 */
	private Image startImage;
	private Image redImage;
	private Image sinaImage;
	public InventoryScreen inventoryScene;
	public LoginScreen loginScreen;
	private TitleScreen titleScreen;
	public MainMenu mainMenu;
	public DialogMenu listDialog;
	public TaskScreen taskDialog;
	public PauseMenu pauseMenu;
	public LoginScreen2 registerScene;
	/**
	 * A fresh Vector on each init and restart; close sets it to null.
	 */
	public Vector roleList;
	public CharSelectScreen charSelectScreen;
	public UploadPanel uploadPanel;
	public PropUploader propUploader;
	public ServerSelectCanvas serverSelectCanvas;
	public ServicePanel serviceScene;
	public TaskPanel taskPanel;
	public SkillPanel skillScene;
	/**
	 * Parallel arrays that replies 71 and 72 fill. openTeam hands them to the team panel and then
	 * sets both to null.
	 */
	public String[] memberLevels;
	public String[] memberNames;
	public StallScreen stallScreen;
	public StatsPanel statsPanel;
	public String userId;
	public String mapCode;
	public String mapTitle;
	public StringBuffer chatBuffer;
	public String serverTime;
	public String statusText;
	// The new account's id, shown on the login form after registering.
	public String newUserId;
	// The name of the character highlighted on character select.
	public String displayName;
	/**
	 * Name read from reply 69. The invite box shows it, command 70 sends it back, and reply 70
	 * builds its join and decline messages around it.
	 */
	public String inviterName;
	public String[] serverNames;
	public String userPassword;
	public String mapFile;
	public String roleName;
	public String[] serverPaths;
	public String[] serverHosts;
	private String messageText;
	public String[] serverUrls;
	/**
	 * The two answer labels of the invite box, built in init. Index 0 is the option that declines.
	 */
	private String[] inviteOptions;
	public SettingsPanel settingsPanel;
	public TeamPanel teamScene;
	public ShopScreen shopScene;
	public LoadingIndicator loadingScene;

	/**
	 * Only sets defaults. currentScreen stays -1, so paintFrame draws nothing until init loads the
	 * splash images and starts stage 1000.
	 */
	public MainCanvas() {
		// Passing false keeps key events for game keys flowing to keyPressed; true would suppress
		// them.
		super(false);
		saleInProgress = false;
		charCycle = 0;
		currentScreen = -1;
		subScreen = -1;
		socialActive = false;
		mapRequested = false;
		unusedCounter = 0;
		dialogVisible = false;
		errorCode = -1;
		showMessage = false;
		messageTimer = 30;
		socialScreen = null;
		graphics = null;
		timersEnabled = false;
		showMonsterNames = false;
		showPlayerNames = false;
		repaintPending = false;
		firstMapLoad = true;
		subScreenActive = false;
		paintDone = true;
		exitState = -1;
		mapLoadStage = -1;
		monsterKinds = 0;
		idleCounter = 0;
		walkSpeed = 1;
		framesPerSecond = 0L;
		monsterQueueTimer = 0;
		mapFile = null;
		stallScreen = null;
		playerListPanel = null;
		loadingScene = null;
		battleScene = null;
		titleScreen = null;
		loginScreen = null;
		serverSelectCanvas = null;
		charSelectScreen = null;
		registerScene = null;
		serviceScene = null;
		helpScene = null;
		accountForm = null;
		messageBar = null;
		mainMenu = null;
		skillScene = null;
		inventoryScene = null;
		taskPanel = null;
		aboutScreen = null;
		pauseMenu = null;
		equipPanel = null;
		statsPanel = null;
		listDialog = null;
		shopScene = null;
		taskDialog = null;
		uploadPanel = null;
		inputForm = null;
		settingsPanel = null;
		teamScene = null;
		memberLevels = null;
		memberNames = null;
		inviterName = null;
		npcIndex = 0;
		inviteReceived = false;
		redImage = null;
		startImage = null;
		sinaImage = null;
		startFrames = 30;
		sinaFrames = 1;
		redFrames = 1;
		serverCount = 0;
		userId = null;
		userPassword = null;
		roleName = null;
		serverNames = null;
		serverUrls = null;
		serverHosts = null;
		serverPaths = null;
		serverLoads = null;
		mapCode = null;
		mapTitle = null;
		roleList = null;
		baseImageOffset = 0;
		overlayImageOffset = 0;
		showRolePanel = false;
		showInitializing = false;
		exiting = false;
		initCounter = 0;
		monsterQueueActive = false;
		messageShowing = false;
		messageText = null;
		errorShown = false;
		bagFull = false;
		stateFlagA = false;
		stateFlagB = false;
		monsterNameIndex = 0;
		playerNameIndex = 0;
		listType = 0;
		maxHpValue = 100;
		maxMpValue = 100;
		taskId = 0;
		dragStartX = 0;
		dragStartY = 0;
		dragDirection = 0;
		statusText = null;
		serverTime = null;
		unusedFlag = false;
		loginError = 0;
		registerError = 0;
		rememberPassword = false;
		stallEditing = 0;
		stallPainting = 0;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		inviteOptions = null;
		inviteChoice = 0;
		networkError = false;
		// Full-screen mode gives the canvas the whole display, though paintFrame still fills and
		// clips a fixed 176 by 208 area.
		setFullScreenMode(true);
	}

	/**
	 * Returns a new array one slot longer than the input, with value in the last slot; the input
	 * array is left unchanged. For {"a","b"} and "c" the result is {"a","b","c"}.
	 */
	private String[] appendString(String[] array, String value) {
		int length = array.length;
		String[] result = new String[length + 1];
		for (int i = 0; i < length; i++) {
			result[i] = array[i];
		}
		result[length] = value;
		return result;
	}

	// Shifts the stall slot labels down by one starting at the given slot.
	private void removeSlotLabel(int index) {
		// The copy has one extra empty slot, so reading labels[i + 1] stays in range even when i
		// is the last index of stallPrices. Example: prices {p0, p1, p2}, three items, index 1:
		// the loop writes p2 into slot 1 and an empty label into slot 2, giving {p0, p2, ""}.
		String[] labels = appendString(messageBar.stallPrices, "");
		// size still counts the sold item, which is why reply 86 calls this before removeSoldItem.
		// With no stall items at all, size - 1 would be -1.
		int size = messageBar.stallItems.size();
		for (int i = index; i < size; i++) {
			messageBar.stallPrices[i] = labels[i + 1];
		}
		messageBar.stallPrices[size - 1] = "";
	}

	// Copies the pictures bundled in the jar into the record stores.
	private void storeBundledPictures() {
		// Writes the same layout that download replies 63 to 67 produce: a count record as text
		// first, then one record per image. Code that reads the stores later finds the same
		// records whichever source filled them.
		RecordStoreHelper store = new RecordStoreHelper();
		int npcCount = 10;
		byte[][] npcPics = new byte[npcCount][];
		store.createStore("record_npcpic");
		store.addRecord(String.valueOf(npcCount).getBytes());
		for (int i = 0; i < npcCount; i++) {
			npcPics[i] = ScreenRenderer.getInstance()
					.readResource(new StringBuffer().append("/res/imgRes/npc_1_3_").append(String.valueOf(i + 1)).append(".png")
					.toString());
			store.addRecord(npcPics[i]);
		}
		// Both walk sheets go into record_rolewalkpic, img_1_3 first and img_0_3 second, in the
		// same order that replies 64 and 65 store theirs.
		byte[] maleWalkPic = ScreenRenderer.getInstance().readResource("/res/imgRes/img_1_3.png");
		store.createStore("record_rolewalkpic");
		store.addRecord(maleWalkPic);
		byte[] femaleWalkPic = ScreenRenderer.getInstance().readResource("/res/imgRes/img_0_3.png");
		store.createStore("record_rolewalkpic");
		store.addRecord(femaleWalkPic);
		int maleSkillCount = 4;
		byte[][] maleSkillPics = new byte[maleSkillCount][];
		store.createStore("record_rolemanskillpic");
		store.addRecord(String.valueOf(maleSkillCount).getBytes());
		for (int i = 0; i < 4; i++) {
			maleSkillPics[i] = ScreenRenderer.getInstance()
					.readResource(new StringBuffer().append("/res/imgRes/img_1_3_").append(String.valueOf(i + 1)).append(".png")
					.toString());
			store.addRecord(maleSkillPics[i]);
		}
		int femaleSkillCount = 4;
		byte[][] femaleSkillPics = new byte[femaleSkillCount][];
		store.createStore("record_rolewomanskillpic");
		store.addRecord(String.valueOf(femaleSkillCount).getBytes());
		for (int i = 0; i < 4; i++) {
			femaleSkillPics[i] = ScreenRenderer.getInstance()
					.readResource(new StringBuffer().append("/res/imgRes/img_0_3_").append(String.valueOf(i + 1)).append(".png")
					.toString());
			store.addRecord(femaleSkillPics[i]);
		}
		// Unlike reply 67, this path writes no record_downloadflag. Reply 54 therefore keeps
		// calling downloadPictures on later entries and copies the pictures again.
		store.closeStore();
		ImageCache.getInstance().loadWalkPics();
		// Ends the same way as reply 67: once the walk pictures are cached, role info is
		// requested, and reply 9 passes it to MapScene.readRoleInfo.
		NetManager.getInstance().send(9, userId, roleName, mapCode, null, null, null, this);
	}

	/**
	 * Command 21 with "1". Reply 21 passes the answer to MapScene.readSkill, and a failure status
	 * returns -2.
	 */
	public void requestAddSkill() {
		NetManager.getInstance().send(21, userId, roleName, mapCode, "1", null, null, this);
	}

	public void requestBuyItems() {
		// Builds the buy packet by hand: the command byte, user, role and map, then an item count
		// of 2 and two id and quantity pairs, id "1" once and id "2" twice. Reply 23 applies the
		// change through MapScene.applyItemDelta.
		PacketWriter writer = new PacketWriter();
		writer.writeByte(23);
		writer.writeString(userId);
		writer.writeString(roleName);
		writer.writeString(mapCode);
		writer.writeInt(2);
		writer.writeString("1");
		writer.writeInt(1);
		writer.writeString("2");
		writer.writeInt(2);
		NetManager.getInstance().send(23, writer, this);
	}

	/**
	 * Points request slot 0 at url. In network mode 1, slot 1 also gets a fixed host and path, and
	 * that slot stays the same whatever url is given.
	 */
	public void setServerUrl(String url) {
		RequestSender.getInstance().configureUrl(url, 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("203.0.113.10:7001", "/MobModule/playing?", 1);
		}
	}

	/**
	 * Disposes every screen and nulls its field, so each open method builds a fresh one. messageBar
	 * and inputForm are left for closeCanvases, so messages added through addMessage outlive
	 * screen changes.
	 */
	private void closeScreens() {
		clearDirectionKeys();
		// In a fight currentScreen stays 2. That keeps battleScene alive below, and it lets
		// openInventory and openSkills, which only switch screens from -1, leave the fight on
		// screen.
		if (currentScreen != 2) {
			currentScreen = -1;
		}
		// Wait until the current frame has been painted.
		while (!paintDone) {}
		if (stallScreen != null) {
			stallScreen.releaseImages();
			stallScreen = null;
		}
		if (socialScreen != null) {
			socialScreen.releaseResources();
			socialScreen = null;
		}
		if (aboutScreen != null) {
			aboutScreen.release();
			aboutScreen.clearOwner();
			aboutScreen = null;
		}
		if (playerListPanel != null) {
			playerListPanel.releaseImages();
			playerListPanel = null;
		}
		if (equipPanel != null) {
			equipPanel.release();
			equipPanel.detach();
			equipPanel = null;
		}
		// A fight is stopped only when the caller is not on screen 2. close and restart set -1
		// first, so the fight goes too.
		if (currentScreen != 2 && battleScene != null) {
			battleScene.stop();
			battleScene = null;
		}
		if (accountForm != null) {
			accountForm.release();
			accountForm = null;
		}
		if (helpScene != null) {
			helpScene.releaseImages();
			helpScene.clearOwner();
			helpScene = null;
		}
		if (inventoryScene != null) {
			inventoryScene.releaseResources();
			inventoryScene.release();
			inventoryScene = null;
		}
		if (loginScreen != null) {
			loginScreen.clearImages();
			loginScreen.destroy();
			loginScreen = null;
		}
		if (titleScreen != null) {
			titleScreen.releaseImages();
			titleScreen.clearOwner();
			titleScreen = null;
		}
		if (mainMenu != null) {
			// Only the images: 社交→队伍 opens the team panel and then sends 72 through game.
			mainMenu.releaseImages();
			mainMenu = null;
		}
		if (listDialog != null) {
			listDialog.reset();
			listDialog.release();
			listDialog = null;
		}
		if (taskDialog != null) {
			taskDialog.clearCache();
			taskDialog.release();
			taskDialog = null;
		}
		if (pauseMenu != null) {
			pauseMenu.releaseLabels();
			pauseMenu.release();
			pauseMenu = null;
		}
		if (registerScene != null) {
			registerScene.releaseImages();
			registerScene.clearData();
			registerScene = null;
		}
		if (charSelectScreen != null) {
			charSelectScreen.releaseImages();
			charSelectScreen.releaseReferences();
			charSelectScreen = null;
		}
		if (uploadPanel != null) {
			uploadPanel.releaseResources();
			uploadPanel.detachController();
			uploadPanel = null;
		}
		if (serverSelectCanvas != null) {
			serverSelectCanvas.releaseImages();
			serverSelectCanvas.release();
			serverSelectCanvas = null;
		}
		if (serviceScene != null) {
			serviceScene.releaseImages();
			serviceScene.clearOwner();
			serviceScene = null;
		}
		if (taskPanel != null) {
			taskPanel.releaseResources();
			taskPanel.detachController();
			taskPanel = null;
		}
		if (skillScene != null) {
			skillScene.reset();
			skillScene = null;
		}
		if (statsPanel != null) {
			statsPanel.release();
			statsPanel.detach();
			statsPanel = null;
		}
		if (shopScene != null) {
			shopScene.releaseImages();
			shopScene.dispose();
			shopScene = null;
		}
		if (loadingScene != null) {
			loadingScene.clearMessage();
			loadingScene = null;
		}
		if (settingsPanel != null) {
			settingsPanel.releaseResources();
			settingsPanel.detachController();
			settingsPanel = null;
		}
		if (teamScene != null) {
			teamScene.releaseImages();
			teamScene = null;
		}
	}

	/**
	 * Releases the two objects that closeScreens keeps: the message bar and the input form. After
	 * this, addMessage drops text until openGame builds a new bar.
	 */
	public void closeCanvases() {
		if (messageBar != null) {
			messageBar.reset();
			messageBar = null;
		}
		if (inputForm != null) {
			inputForm.clearRefs();
			inputForm = null;
		}
	}

	/**
	 * Returns the GameCanvas key states. Reading them also clears presses latched since the last
	 * read, so update does not see those presses.
	 */
	public int getKeys() {
		return getKeyStates();
	}

	public void close() {
		// Full shutdown. Unlike restart, it also empties and releases the image cache, and it
		// opens no screen afterwards.
		System.out.println("Start to close main frame...");
		// Set to -1 before closeScreens so that a running fight is stopped as well.
		currentScreen = -1;
		closeScreens();
		serverNames = null;
		serverUrls = null;
		serverPaths = null;
		serverHosts = null;
		serverLoads = null;
		roleList = null;
		MapScene.destroy();
		ImageCache.getInstance().clearCache();
		ImageCache.release();
		statusText = null;
		mapFile = null;
		System.out.println("Main frame close successfully!");
	}

	private void clearDirectionKeys() {
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
	}

	/**
	 * Sends fight command 16 with action "2", then the hero's hp and mp as text. Reply 16 passes
	 * the result to MapScene.applyBattleReward, and a failure status returns -3.
	 */
	public void requestFlee() {
		String targetId = String.valueOf(MapScene.getInstance().role.hp);
		String targetType = String.valueOf(MapScene.getInstance().role.mp);
		NetManager.getInstance().send(16, userId, roleName, "2", targetId, targetType, null, this);
	}

	/**
	 * 62 goes out before 61 because reply 62 deletes record_map and starts it with the image data,
	 * while reply 61 adds three records to it. If the replies were handled the other way round,
	 * the three records would be wiped.
	 */
	public void requestMapData() {
		NetManager.getInstance().send(62, userId, roleName, mapCode, "3", null, null, this);
		NetManager.getInstance().send(61, userId, roleName, mapCode, "3", null, null, this);
	}

	/**
	 * The four picture stores are deleted first, so each reply or copy starts from an empty store.
	 * With pictureSource 0 the server sends the pictures in five replies, 63 to 67, and reply 67
	 * ends by requesting role info. Any other value copies the pictures from the jar.
	 */
	public void downloadPictures() {
		RecordStoreHelper.deleteStore("record_npcpic");
		RecordStoreHelper.deleteStore("record_rolewalkpic");
		RecordStoreHelper.deleteStore("record_rolemanskillpic");
		RecordStoreHelper.deleteStore("record_rolewomanskillpic");
		if (Prirevel.pictureSource == 0) {
			NetManager.getInstance().send(63, userId, "3", null, null, null, null, this);
			NetManager.getInstance().send(64, userId, "3", null, null, null, null, this);
			NetManager.getInstance().send(65, userId, "3", null, null, null, null, this);
			NetManager.getInstance().send(66, userId, "3", null, null, null, null, this);
			NetManager.getInstance().send(67, userId, "3", null, null, null, null, this);
		} else {
			storeBundledPictures();
		}
	}

	/**
	 * Draws the text chosen by errorCode in a box over the current frame; paintFrame calls it
	 * while showMessage is set. Codes 4 and 6 use the same text.
	 */
	private void paintError(Graphics g) {
		String message = null;
		if (errorCode == 0) {
			message = "\u6ca1\u6709\u8fd9\u4e2a\u7528\u6237\u540d";
		} else if (errorCode == 1) {
			message = "\u73a9\u5bb6\u4e0d\u5728\u7ebf";
		} else if (errorCode == 2) {
			message = "\u5df2\u5b58\u5728\u8fd9\u4e2a\u597d\u53cb";
		} else if (errorCode == 3) {
			message = "\u8bf7\u8f93\u5165\u73a9\u5bb6\u59d3\u540d";
		} else if (errorCode == 4) {
			message = "\u7f51\u7edc\u9519\u8bef!";
		} else if (errorCode == 5) {
			message = "\u73a9\u5bb6\u79bb\u7ebf!";
		} else if (errorCode == 6) {
			message = "\u7f51\u7edc\u9519\u8bef!";
		}
		ScreenRenderer.getInstance().drawBackgroundBox(g);
		ScreenRenderer.getInstance().drawText(g, message, 39, 80, 14145495, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the invite question with inviterName and the two options built in init, highlighting
	 * inviteChoice. paintFrame calls it last on screens 1, 2 and 9, so the box sits on top of
	 * every overlay; no other screen shows it.
	 */
	private void paintInvite(Graphics g) {
		if (inviteReceived) {
			int left = 50;
			int top = 52;
			ScreenRenderer.getInstance().drawBackgroundBox(g);
			ScreenRenderer.getInstance()
					.drawText(g, new StringBuffer().append("\u662f\u5426\u63a5\u53d7").append(inviterName).toString(), left + 16,
					top + 22, 14145495, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawText(g, "\u7684\u7ec4\u961f\u9080\u8bf7?", left + 16, top + 36, 14145495, Graphics.TOP | Graphics.LEFT);
			ScreenRenderer.getInstance().drawMenuItems(g, inviteOptions, left + 16, top + 50, 49, inviteChoice, 16776960, 1);
		}
	}

	/**
	 * Tears down like close but keeps the image cache. It resets session state and returns to
	 * the title screen, with a network-error message when networkError is set.
	 */
	public void restart() {
		// The first half repeats close but keeps the image cache. The second half resets session
		// state like init but loads no splash images, so it goes straight to title screen 3.
		System.out.println("Start to close main frame...");
		currentScreen = -1;
		closeScreens();
		serverNames = null;
		serverUrls = null;
		serverPaths = null;
		serverHosts = null;
		serverLoads = null;
		roleList = null;
		MapScene.destroy();
		System.out.println("Main frame close successfully!");
		System.out.println("Init main frame!");
		currentScreen = -1;
		graphics = null;
		exitState = -1;
		mapLoadStage = -1;
		timersEnabled = false;
		showMonsterNames = false;
		showPlayerNames = false;
		repaintPending = false;
		firstMapLoad = true;
		exiting = false;
		monsterKinds = 0;
		idleCounter = 0;
		walkSpeed = 1;
		framesPerSecond = 0L;
		loadingScene = null;
		battleScene = null;
		titleScreen = null;
		loginScreen = null;
		serverSelectCanvas = null;
		charSelectScreen = null;
		registerScene = null;
		serviceScene = null;
		helpScene = null;
		accountForm = null;
		messageBar = null;
		serverCount = 0;
		serverNames = null;
		serverUrls = null;
		serverPaths = null;
		serverHosts = null;
		userId = null;
		userPassword = null;
		roleName = null;
		serverLoads = null;
		mapCode = null;
		mapTitle = null;
		roleList = new Vector();
		chatBuffer = new StringBuffer();
		showRolePanel = false;
		// MapScene keeps a reference to this canvas, and onStatus and enterMap reach it as
		// MapScene.game.
		MapScene.getInstance().setGame(this);
		// As in init: a message left over from the login screens must not show on the title.
		errorShown = false;
		if (!networkError) {
			openTitle();
		} else {
			errorShown = true;
			openTitleWithMessage("\u7f51\u7edc\u9519\u8bef,\u91cd\u767b\u9646");
			// The error is shown once; the next session starts clean.
			networkError = false;
		}
		RequestSender.getInstance().configureUrl("http://game.example:7001/MobModule/loginpro?", 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("game.example:7001", "/MobModule/loginpro?", 1);
		}
		System.out.println("Game start successfully!");
	}

	/**
	 * Starts a forced exit after a network error; the code argument is not read. Pending requests
	 * and handlers are dropped, the hero stops, and command 254 reports the hero's last position,
	 * or 100 and 100 when there is no hero.
	 */
	public void onStatus(int code) {
		// networkError is set first so the 254 reply posts event 157 instead of setting
		// exitState to 1.
		networkError = true;
		// The queues are emptied before 254 is sent, so the exit request is not queued behind
		// earlier ones.
		RequestSender.getInstance().requests.removeAllElements();
		RequestSender.getInstance().handlers.removeAllElements();
		// exiting blocks keys and shows the exiting box. The flags are set through MapScene.game,
		// which setGame points at this canvas.
		MapScene.getInstance().game.exiting = true;
		String posX = "100";
		String posY = "100";
		if (MapScene.getInstance().role != null) {
			MapScene.getInstance().role.stopMovement();
			posX = String.valueOf(MapScene.getInstance().role.getX());
			posY = String.valueOf(MapScene.getInstance().role.getY());
		}
		MapScene.getInstance().game.subScreen = -1;
		RequestSender.getInstance().requestCleanup();
		NetManager.getInstance().send(254, MapScene.getInstance().game.userId, MapScene.getInstance().game.roleName,
				posX, posY, null, null, MapScene.getInstance().game);
		MapScene.getInstance().game.timersEnabled = false;
		MapScene.getInstance().game.exitState = 0;
	}

	public void refreshWorld() {
		MapScene.getInstance().update();
	}

	/**
	 * Must run once before the first paint. It loads the three images that splash stages 1000 to
	 * 1002 draw, builds the invite options, and gives MapScene this canvas.
	 */
	public void init() {
		inviteOptions = new String[2];
		inviteOptions[0] = "\u5426";
		inviteOptions[1] = "\u662f";
		System.out.println("Init main frame!");
		exiting = false;
		currentScreen = -1;
		graphics = null;
		exitState = -1;
		mapLoadStage = -1;
		timersEnabled = false;
		showMonsterNames = false;
		showPlayerNames = false;
		repaintPending = false;
		firstMapLoad = true;
		paintDone = true;
		monsterKinds = 0;
		idleCounter = 0;
		walkSpeed = 1;
		framesPerSecond = 0L;
		loadingScene = null;
		battleScene = null;
		titleScreen = null;
		loginScreen = null;
		serverSelectCanvas = null;
		charSelectScreen = null;
		registerScene = null;
		serviceScene = null;
		helpScene = null;
		accountForm = null;
		messageBar = null;
		serverCount = 0;
		serverNames = null;
		serverUrls = null;
		serverHosts = null;
		serverPaths = null;
		userId = null;
		userPassword = null;
		roleName = null;
		serverLoads = null;
		mapCode = null;
		mapTitle = null;
		roleList = new Vector();
		chatBuffer = new StringBuffer();
		showRolePanel = false;
		// Each splash image comes from a packed file at offset 0. paintFrame drops each image when
		// its stage ends.
		startImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/mob.bin", 0L);
		redImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/red.bin", 0L);
		sinaImage = ScreenRenderer.getInstance().loadPackedImageAt("/res/bin/sina.bin", 0L);
		MapScene.getInstance().setGame(this);
		// The title screen is built now but shown only after the splash stages, which 1000 starts.
		prepareTitle();
		currentScreen = 1000;
	}

	/**
	 * Maps FIRE and the four directions to their game action codes (UP 1, LEFT 2, RIGHT 5, DOWN 6,
	 * FIRE 8) and passes any other key on as its raw keyCode. The invite box takes the key if one
	 * is open; otherwise the current screen or overlay does.
	 */
	protected void keyPressed(int keyCode) {
		int isGameAction = 0;
		int key = 0;
		if (exiting) {
			return;
		}
		// Any key ends a timed message. If MapScene flagged a full bag, the flag moves here, and
		// the check just below opens the inventory with the same key press.
		if (messageShowing) {
			messageShowing = false;
			initCounter = 0;
			if (MapScene.getInstance().bagFull) {
				subScreen = 28;
				bagFull = true;
				MapScene.getInstance().bagFull = false;
			}
		}
		// Example: the bag fills while a message is showing. One key press ends the message, moves
		// the flag and opens the inventory at once, so subScreen 28 is replaced by 13.
		if (bagFull) {
			bagFull = false;
			subScreen = -1;
			openInventory();
		}
		switch (getGameAction(keyCode)) {
			case 1:
				key = 1;
				isGameAction = 1;
				break;
			case 2:
				key = 2;
				isGameAction = 1;
				break;
			case 5:
				key = 5;
				isGameAction = 1;
				break;
			case 6:
				key = 6;
				isGameAction = 1;
				break;
			case 8:
				key = 8;
				isGameAction = 1;
				break;
			default:
				break;
		}
		if (isGameAction == 0) {
			key = keyCode;
		}
		// While an invite is open every key goes to it. LEFT picks option 0, RIGHT picks option 1,
		// and FIRE sends command 70 with "1" to accept or "0" to decline, setting the hero's
		// teamState to 2 or 0.
		if (inviteReceived) {
			switch (key) {
				case 2:
					inviteChoice = 0;
					break;
				case 5:
					inviteChoice = 1;
					break;
				case 8:
					if (inviteChoice == 1) {
						NetManager.getInstance().send(70, userId, roleName, mapCode, inviterName, "1", null, this);
						inviteReceived = false;
						MapScene.getInstance().role.teamState = 2;
						break;
					}
					if (inviteChoice == 0) {
						NetManager.getInstance().send(70, userId, roleName, mapCode, inviterName, "0", null, this);
						inviteReceived = false;
						MapScene.getInstance().role.teamState = 0;
					}
					break;
				default:
					break;
			}
		} else {
			switch (currentScreen) {
				case 1:
					if (loadingScene != null) {
						loadingScene.handleEvent(key);
					}
					break;
				case 2:
					if (battleScene != null) {
						// With an overlay open in a fight, battleScene.state picks the target: 2
						// goes to the skill screen, 4 to the inventory, and any other state drops
						// the key.
						if (subScreen != -1) {
							if (battleScene.state == 2) {
								skillScene.dispatchKey(key);
								break;
							}
							if (battleScene.state == 3 || battleScene.state != 4) {
								break;
							}
							inventoryScene.handleKeyPress(key);
							break;
						}
						battleScene.handleKey(key);
					}
					break;
				case 3:
					if (titleScreen != null) {
						titleScreen.handleKey(key);
					}
					break;
				case 4:
					if (loginScreen != null) {
						loginScreen.onKey(key);
					}
					break;
				case 5:
					if (registerScene != null) {
						registerScene.onKey(key);
					}
					break;
				case 6:
					if (charSelectScreen != null) {
						charSelectScreen.onCommand(key);
					}
					break;
				case 7:
					if (serverSelectCanvas != null) {
						serverSelectCanvas.onKey(key);
					}
					break;
				case 9:
					if (subScreen != -1) {
						switch (subScreen) {
							case 10:
								if (serviceScene != null) {
									serviceScene.keyPressed(key);
								}
								break;
							case 11:
								if (helpScene != null) {
									helpScene.onKey(key);
								}
								break;
							case 12:
								if (mainMenu != null) {
									mainMenu.onKey(key);
								}
								break;
							case 13:
								if (inventoryScene != null && subScreenActive) {
									inventoryScene.handleKeyPress(key);
								}
								break;
							case 14:
								if (skillScene != null) {
									skillScene.dispatchKey(key);
								}
								break;
							case 16:
								if (aboutScreen != null) {
									aboutScreen.onKey(key);
								}
								break;
							case 17:
								if (pauseMenu != null) {
									pauseMenu.keyPressed(key);
								}
								break;
							case 18:
								if (equipPanel != null) {
									equipPanel.handleKey(key);
								}
								break;
							case 19:
								if (statsPanel != null) {
									statsPanel.handleKey(key);
								}
								break;
							case 20:
								if (listDialog != null) {
									listDialog.handleCommand(key);
								}
								break;
							case 21:
								if (shopScene != null && subScreenActive) {
									shopScene.handleKeyGuarded(key);
								}
								break;
							case 23:
								if (taskPanel != null) {
									taskPanel.keyPressed(key);
								}
								break;
							case 25:
								if (taskDialog != null) {
									taskDialog.onKey(key);
								}
								break;
							case 26:
								if (uploadPanel != null) {
									uploadPanel.keyPressed(key);
								}
								break;
							case 27:
								if (settingsPanel != null) {
									settingsPanel.keyPressed(key);
								}
								break;
							case 60:
								if (socialScreen != null && socialActive) {
									socialScreen.handleKeyInput(key);
								}
								break;
							case 61:
								if (teamScene != null) {
									teamScene.handleKey(key);
								}
								break;
							case 62:
								if (playerListPanel != null) {
									playerListPanel.onKey(key);
								}
								break;
							case 63:
								if (stallScreen != null && stallReady) {
									stallScreen.onKey(key);
								}
								break;
							default:
								break;
						}
						break;
					}
					// On the map with no overlay and exitState -1, mapLoadStage below 1 makes -6
					// show only the initializing notice. mapLoadStage below 2 does the same for -7.
					if (key == -6 && exitState == -1 && mapLoadStage < 1) {
						showInitializing = true;
					}
					if (key == -7 && exitState == -1 && mapLoadStage < 2) {
						showInitializing = true;
					}
					if (key == -7 && exitState == -1 && mapLoadStage == 2 && !stallOpen) {
						openPauseMenu();
					}
					if (key == -6 && exitState == -1 && mapLoadStage >= 1 && !stallOpen) {
						openMainMenu(0);
					}
					if (key == -6 && exitState == -1 && mapLoadStage >= 1 && stallOpen) {
						openMainMenu(1);
					}
					// -7 while stallOpen is set opens stall type 69 and clears both marker
					// flags, whatever exitState is.
					if (key == -7 && stallOpen) {
						stallOpen = false;
						saleBlink = false;
						openStall(69, 0);
					}
					// FIRE on the bare map flips both name flags together, whatever exitState or
					// mapLoadStage is.
					if (key == 8) {
						showMonsterNames = !showMonsterNames;
						showPlayerNames = !showPlayerNames;
					}
					break;
				case 10:
					if (serviceScene != null) {
						serviceScene.keyPressed(key);
					}
					break;
				case 11:
					if (helpScene != null) {
						helpScene.onKey(key);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Command 22 with "1". Reply 22 passes the answer to MapScene.readTaskUpdate, and a failure
	 * status returns -3.
	 */
	public void requestSkillLevelUp() {
		NetManager.getInstance().send(22, userId, roleName, mapCode, "1", null, null, this);
	}

	/**
	 * Starts moving to another map. It stores the entry point on the hero and sends command 15,
	 * whose reply reads the new map and requests its data. showLoading runs before
	 * showLoadingScreen, so its text appears only if a loading scene already exists.
	 */
	public void enterMap(String mapCode, String x, String y) {
		showLoading("\u6b63\u5728\u4e0b\u8f7d\u76ee\u6807\u5730\u56fe\u6570\u636e");
		showLoadingScreen();
		// parseInt throws on text that is not a number, and then no request is sent.
		MapScene.getInstance().role.entryX = Integer.parseInt(x);
		MapScene.getInstance().role.entryY = Integer.parseInt(y);
		MapScene.getInstance().game.mapCode = mapCode;
		NetManager.getInstance().send(15, userId, roleName, mapCode, "3", x, y, this);
	}

	protected void pointerPressed(int x, int y) {}

	protected void pointerReleased(int x, int y) {}

	/**
	 * The header is command 30, user, role, the task key and the reward type. Reply 30 passes the
	 * result to MapScene.readTaskResult.
	 */
	public void requestTaskReward(LevelData task) {
		PacketWriter writer = new PacketWriter();
		writer.writeByte(30);
		writer.writeString(userId);
		writer.writeString(roleName);
		writer.writeString(task.getKey());
		writer.writeInt(task.getRewardType());
		// Type 1 adds an amount and type 2 a value. Type 3 adds an item count, then id, count,
		// level and quality per item. Other types send the header only. The item arrays must hold
		// at least getRewardItemCount entries.
		switch (task.getRewardType()) {
			case 1:
				writer.writeInt(task.getRewardMoney());
				break;
			case 2:
				writer.writeInt(task.getRewardExp());
				break;
			case 3:
				{
					int itemCount = task.getRewardItemCount();
					writer.writeInt(task.getRewardItemCount());
					for (int i = 0; i < itemCount; i++) {
						writer.writeString(task.getRewardItems()[i]);
						writer.writeInt(task.getRewardCounts()[i]);
						writer.writeInt(task.getRewardLevels()[i]);
						writer.writeInt(task.getRewardQualities()[i]);
					}
					break;
				}
			default:
				break;
		}
		NetManager.getInstance().send(30, writer, this);
	}

	// Dispatches a server response by its command code.
	public int parseResponse(PacketReader reader) throws Exception {
		// Return codes: 0 on success and -2 for most failure statuses. -3 comes back when a
		// picture or image cannot be decoded, when reading the download flag fails, and for
		// failures of replies 16, 22, 23, 24 and 27. Replies 10, 12, 51, 52, 72, 73, 74 and 254
		// treat a failure status as 0, reply 53 does too except on a session error, and an unknown
		// command throws.
		int result = 0;
		int command = reader.readUnsignedByte();
		if (command == 54) {
			System.out.println("\n///////////////////Enter Game///////////////////////////");
			int status = reader.readUnsignedByte();
			if (status == 0) {
				// Field order is map code, monster kinds, the two image offsets, title; the 15
				// reply reads the same order.
				mapCode = reader.readString();
				monsterKinds = reader.readInt();
				baseImageOffset = reader.readInt();
				overlayImageOffset = reader.readInt();
				mapTitle = reader.readString();
				requestMapData();
				showLoading("\u8fdb\u5165\u6e38\u620f\u6210\u529f,\u6b63\u5728\u4e0b\u8f7d\u89d2\u8272\u4fe1\u606f");
				RecordStoreHelper store = new RecordStoreHelper();
				store.createStore("record_downloadflag");
				// An empty flag store means the pictures were never downloaded. Record 1 holding
				// "1" means reply 67 finished on an earlier entry, so the cached pictures are used
				// and only role info is requested.
				if (store.getNumRecords() == 0) {
					store.closeStore();
					downloadPictures();
				} else {
					try {
						if (new String(store.getRecord(1), "UTF-8").equals("1")) {
							store.closeStore();
							ImageCache.getInstance().loadWalkPics();
							NetManager.getInstance().send(9, userId, roleName, mapCode, null, null, null, this);
						} else {
							store.closeStore();
							downloadPictures();
						}
					} catch (Exception e) {
						// A failed flag read returns -3 before anything else is requested.
						return -3;
					}
				}
			} else {
				// Only ENTER_FAILED returns the player to the login form. Any other failure
				// status returns -2.
				if (status != TokenCodes.ENTER_FAILED) {
					return -2;
				}
				showLoading(new StringBuffer().append("\u8fdb\u5165\u6e38\u620f\u5931\u8d25: ").append(status).toString());
				openLoginForm();
			}
		} else if (command == 62) {
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			// Reply 62 starts record_map afresh with the image data as its first record, and reply
			// 61 then appends three more.
			byte[] data = reader.readBytes();
			RecordStoreHelper store = new RecordStoreHelper();
			RecordStoreHelper.deleteStore("record_map");
			store.createStore("record_map");
			store.addRecord(data);
			store.closeStore();
			System.out.println(new StringBuffer().append("Download Map img data size: ").append(data.length).toString());
		} else if (command == 49) {
			if (reader.readUnsignedByte() != TokenCodes.RESULT_OK) {
				return -2;
			}
			// Each rank entry is a name and two numbers turned into text. A count of 0 adds
			// nothing and still returns 0.
			int count = reader.readInt();
			if (count != 0) {
				for (int i = 0; i < count; i++) {
					RankEntry entry = new RankEntry(reader.readString(), String.valueOf(reader.readInt()),
							String.valueOf(reader.readInt()));
					// messageBar must exist here; openGame creates it.
					messageBar.buffer.addElement(entry);
				}
				return result;
			}
		} else if (command == 61) {
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			// Adds the map, object and script data as the next three records of record_map, after
			// the image record from reply 62.
			byte[] mapData = reader.readBytes();
			byte[] objectData = reader.readBytes();
			byte[] scriptData = reader.readBytes();
			RecordStoreHelper store = new RecordStoreHelper();
			store.createStore("record_map");
			store.addRecord(mapData);
			store.addRecord(objectData);
			store.addRecord(scriptData);
			store.closeStore();
			System.out.println(new StringBuffer().append("Download Map  data2 size: ").append(mapData.length).toString());
			System.out.println(new StringBuffer().append("Download Map  data3 size: ").append(objectData.length).toString());
			System.out.println(new StringBuffer().append("Download Map  data4 size: ").append(scriptData.length).toString());
			// Event 153 is posted only while firstMapLoad is false.
			if (!firstMapLoad) {
				NetManager.getInstance().postEvent(TokenCodes.EVENT_MAP_STORED);
			}
		} else if (command == 63) {
			if (reader.readUnsignedByte() == 0) {
				RecordStoreHelper store = new RecordStoreHelper();
				store.createStore("record_npcpic");
				// Record 1 holds the picture count as text. Every picture is read from the reader
				// before any is stored, then each must decode as an Image before it is added. The
				// first picture that fails returns -3, and the earlier ones stay stored.
				int count = reader.readUnsignedByte();
				store.addRecord(String.valueOf(count).getBytes());
				byte[][] pics = new byte[count][];
				for (int i = 0; i < count; i++) {
					pics[i] = reader.readBytes();
				}
				int index = 0;
				while (index < count) {
					try {
						Image.createImage(pics[index], 0, pics[index].length);
						store.addRecord(pics[index]);
						index++;
					} catch (Exception e) {
						System.out.println("Download img failed");
						store.closeStore();
						return -3;
					}
				}
				store.closeStore();
				return result;
			}
			System.out.println("DownLoad npcpic failed");
			return -2;
		} else if (command == 64) {
			if (reader.readUnsignedByte() != 0) {
				System.out.println("Download Male pic failed");
				return -2;
			}
			// Replies 64 and 65 each append one walk sheet to record_rolewalkpic, so the order the
			// replies arrive in is the order of the records.
			RecordStoreHelper store = new RecordStoreHelper();
			store.createStore("record_rolewalkpic");
			byte[] data = reader.readBytes();
			try {
				Image.createImage(data, 0, data.length);
				store.addRecord(data);
			} catch (Exception e) {
				System.out.println("Download Male pic failed");
				store.closeStore();
				return -3;
			}
			store.closeStore();
		} else if (command == 65) {
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			RecordStoreHelper store = new RecordStoreHelper();
			store.createStore("record_rolewalkpic");
			byte[] data = reader.readBytes();
			try {
				Image.createImage(data, 0, data.length);
				store.addRecord(data);
			} catch (Exception e) {
				System.out.println("Download Male pic failed");
				store.closeStore();
				return -3;
			}
			store.closeStore();
		} else if (command == 66) {
			// Same layout as reply 63: a count record as text, then each picture added only after
			// it decodes as an Image.
			if (reader.readUnsignedByte() == 0) {
				RecordStoreHelper store = new RecordStoreHelper();
				store.createStore("record_rolemanskillpic");
				int count = reader.readUnsignedByte();
				store.addRecord(String.valueOf(count).getBytes());
				byte[][] pics = new byte[count][];
				for (int i = 0; i < count; i++) {
					pics[i] = reader.readBytes();
				}
				int index = 0;
				while (index < count) {
					try {
						Image.createImage(pics[index], 0, pics[index].length);
						store.addRecord(pics[index]);
						index++;
					} catch (Exception e) {
						System.out.println("Down male skill pic failed");
						store.closeStore();
						return -3;
					}
				}
				store.closeStore();
				return result;
			}
			return -2;
		} else if (command == 67) {
			if (reader.readUnsignedByte() == 0) {
				RecordStoreHelper store = new RecordStoreHelper();
				store.createStore("record_rolewomanskillpic");
				int count = reader.readUnsignedByte();
				store.addRecord(String.valueOf(count).getBytes());
				byte[][] pics = new byte[count][];
				for (int i = 0; i < count; i++) {
					pics[i] = reader.readBytes();
				}
				int index = 0;
				while (index < count) {
					try {
						Image.createImage(pics[index], 0, pics[index].length);
						store.addRecord(pics[index]);
						index++;
					} catch (Exception e) {
						System.out.println("Down female skill pic failed");
						store.closeStore();
						return -3;
					}
				}
				store.closeStore();
				// Reply 67 is the last of the five picture replies. After storing its pictures it
				// writes "1" into record 1 of record_downloadflag, overwriting the record or
				// adding it, so the next reply 54 skips the download.
				RecordStoreHelper flagStore = new RecordStoreHelper();
				flagStore.createStore("record_downloadflag");
				String flag = "1";
				if (flagStore.getNumRecords() > 0) {
					flagStore.writeRecord(1, flag.getBytes());
				} else {
					flagStore.addRecord(flag.getBytes());
				}
				flagStore.closeStore();
				// Then the walk pictures are loaded and role info is requested, as in
				// storeBundledPictures and on the flagged path of reply 54.
				ImageCache.getInstance().loadWalkPics();
				NetManager.getInstance().send(9, userId, roleName, mapCode, null, null, null, this);
				return result;
			}
			return -2;
		} else if (command == 60) {
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			String experience = reader.readString();
			// A parseInt failure propagates out of parseResponse.
			MapScene.getInstance().role.exp = Integer.parseInt(experience);
			System.out.println("Minues Exp success!");
		} else if (command == 35) {
			System.out.println("\n///////////////////Refresh task and skill///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			System.out.println("Refresh task and skill success");
		} else if (command == 36) {
			System.out.println("\n///////////////////Refresh change arm///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			System.out.println("refresh change arm success");
		} else if (command == 9) {
			System.out.println("\n///////////////////Read My Role Info///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readRoleInfo(reader);
		} else if (command == 10) {
			System.out.println("\n///////////////////Read Other Player Info///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				// A failure status here is silent: 0 is returned and the other players are not
				// read.
				return 0;
			}
			MapScene.getInstance().readRoleList(reader);
		} else if (command == 28) {
			System.out.println("\n///////////////////Download task config///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			byte[] data = reader.readBytes();
			// The config is stored in record_task_cfg before EVENT_TASKS_STORED is posted, so
			// whatever handles the event can already read the record.
			RecordStoreHelper store = new RecordStoreHelper();
			store.createStore("record_task_cfg");
			store.addRecord(data);
			store.closeStore();
			System.out.println(new StringBuffer().append("Download task config size:").append(data.length)
					.toString());
			NetManager.getInstance().postEvent(TokenCodes.EVENT_TASKS_STORED);
		} else if (command == 29) {
			System.out.println("\n////////////////////Task addItem///////////////////////////");
			int status = reader.readUnsignedByte();
			if (status != 0) {
				System.out.println(new StringBuffer().append("Task addItem failed:").append(status).toString());
				addMessage(new StringBuffer().append("\u6dfb\u52a0\u4efb\u52a1\u9053\u5177\u5931\u8d25:")
						.append(status).toString());
				// A failed add shows the status in the message bar and then throws, so the caller
				// sees an exception instead of a return code.
				throw new Exception();
			}
		} else if (command == 30) {
			System.out.println("\n////////////////////Task getreward///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readTaskResult(reader);
		} else if (command == 32) {
			System.out.println("\n////////////////////Task readtaskinfo///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readTaskStatus(reader);
		} else if (command == 7) {
			System.out.println("\n///////////////////Download bug image///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			byte[] data = reader.readBytes();
			try {
				// The image is handed to ImageCache.createImage, and -3 is returned if it cannot
				// be built.
				ImageCache.getInstance().createImage(data);
			} catch (Exception e) {
				return -3;
			}
			System.out.println(new StringBuffer().append("Download bug img data size: ").append(data.length)
					.toString());
		} else if (command == 56) {
			System.out.println("\n///////////////////Download bug config file///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			byte[] config = reader.readBytes();
			byte[] light = reader.readBytes();
			// A missing config aborts with an exception. The light data is stored as it is, and
			// EVENT_MONSTERS_STORED is posted only after both records are written.
			if (config == null) {
				System.out.println("Download bug config file failed: wrong config file data.");
				throw new Exception();
			}
			RecordStoreHelper store = new RecordStoreHelper();
			store.createStore("record_bug_cfg");
			store.addRecord(config);
			store.addRecord(light);
			store.closeStore();
			System.out.println(new StringBuffer().append("Download bug config file data size: ")
					.append(config.length).toString());
			System.out.println(new StringBuffer().append("Download bug light file data size: ")
					.append(light.length).toString());
			NetManager.getInstance().postEvent(TokenCodes.EVENT_MONSTERS_STORED);
		} else if (command == 12) {
			if (reader.readUnsignedByte() != 0) {
				return 0;
			}
			// Errors while reading a map update are swallowed, so a bad update still returns 0.
			try {
				MapScene.getInstance().readMapUpdate(reader);
			} catch (Exception e) {}
		} else if (command == 254) {
			// Failure and success end the same way, so the server's answer never blocks the exit.
			// Without a network error, exitState 1 makes update wait for an idle NetManager
			// before leaving the map.
			int status = reader.readUnsignedByte();
			if (status != 0) {
				System.out.println(new StringBuffer().append("Exit game failed: ").append(status).toString());
				if (!networkError) {
					exitState = 1;
				} else {
					NetManager.getInstance().postEvent(TokenCodes.EVENT_EXIT_ANSWERED);
				}
				return 0;
			}
			if (!networkError) {
				exitState = 1;
			} else {
				NetManager.getInstance().postEvent(TokenCodes.EVENT_EXIT_ANSWERED);
			}
		} else if (command == 15) {
			System.out.println("\n///////////////////Enter new map///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			System.out.println("Enter new map ... ");
			mapCode = reader.readString();
			monsterKinds = reader.readInt();
			baseImageOffset = reader.readInt();
			overlayImageOffset = reader.readInt();
			mapTitle = reader.readString();
			requestMapData();
			showLoading("\u76ee\u6807\u5730\u56fe\u6570\u636e\u4e0b\u8f7d\u6210\u529f,\u6b63\u5728\u521d\u59cb\u5316\u5730\u56fe\u6570\u636e");
		} else if (command == 16) {
			System.out.println("\n///////////////////Fight result///////////////////////////");
			// A failed fight result returns -3 rather than -2.
			if (reader.readUnsignedByte() != 0) {
				return -3;
			}
			MapScene.getInstance().applyBattleReward(reader);
		} else if (command == 17) {
			System.out.println("\n///////////////////Read role item///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readItems(reader);
		} else if (command == 18) {
			System.out.println("\n///////////////////Read role skill///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readSkills(reader);
		} else if (command == 19) {
			System.out.println("\n///////////////////Read role store///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
		} else if (command == 20) {
			System.out.println("\n///////////////////Read role friend///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readFriends(reader);
		} else if (command == 21) {
			System.out.println("\n///////////////////Add skill///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			MapScene.getInstance().readSkill(reader);
		} else if (command == 22) {
			System.out.println("\n///////////////////Levelup Skill///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -3;
			}
			MapScene.getInstance().readTaskUpdate(reader);
		} else if (command == 23) {
			System.out.println("\n///////////////////Buy Item///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -3;
			}
			MapScene.getInstance().applyItemDelta(reader);
		} else if (command == 24) {
			System.out.println("\n///////////////////Sell Item///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -3;
			}
			MapScene.getInstance().applyMoneyReward(reader);
		} else if (command == 27) {
			System.out.println("\n///////////////////Use Item///////////////////////////");
			if (reader.readUnsignedByte() != 0) {
				return -3;
			}
			System.out.println("Use Item success!");
			// Example: after using an item outside a fight, a bag of 21 items sets subScreen 28
			// and bagFull, which paints the full-bag box; a bag of 20 items changes nothing.
			if (MapScene.getInstance().role.bag.size() > 20 && currentScreen != 2) {
				subScreen = 28;
				bagFull = true;
			}
		} else if (command == 51) {
			if (reader.readUnsignedByte() == TokenCodes.RESULT_OK) {
				int count = reader.readInt();
				String[] texts = new String[count];
				int[] channels = new int[count];
				for (int i = 0; i < count; i++) {
					channels[i] = reader.readInt();
					texts[i] = reader.readString();
				}
				for (int i = 0; i < count; i++) {
					// Channel 1 gets one prefix and every other channel gets a second prefix
					// before the line goes to the message bar.
					if (channels[i] == 1) {
						addMessage(new StringBuffer().append("\u3010\u533a\u3011").append(texts[i]).toString());
					} else {
						addMessage(new StringBuffer().append("\u3010\u5168\u3011").append(texts[i]).toString());
					}
				}
				return result;
			}
			return 0;
		} else if (command == 52) {
			if (reader.readUnsignedByte() == TokenCodes.RESULT_OK) {
				int count = reader.readInt();
				String[] texts = new String[count];
				for (int i = 0; i < count; i++) {
					texts[i] = reader.readString();
				}
				for (int i = 0; i < count; i++) {
					addMessage(new StringBuffer().append("\u3010\u79c1\u3011").append(texts[i]).toString());
				}
				return result;
			}
			return 0;
		} else if (command == 53) {
			int status = reader.readUnsignedByte();
			if (status == TokenCodes.RESULT_OK) {
				int count = reader.readInt();
				String[] texts = new String[count];
				for (int i = 0; i < count; i++) {
					texts[i] = reader.readString();
				}
				for (int i = 0; i < count; i++) {
					addMessage(texts[i]);
				}
				return result;
			}
			// A session error throws, unlike replies 51 and 52, which return 0 for any failure.
			if (status == TokenCodes.SESSION_ERROR) {
				throw new Exception();
			}
			return 0;
		} else if (command == 71) {
			if (reader.readUnsignedByte() == 0) {
				int count = reader.readInt();
				// Names and levels fill the shared member arrays, and openTeam(63) shows them and
				// then clears the arrays.
				memberNames = new String[count];
				memberLevels = new String[count];
				for (int i = 0; i < count; i++) {
					memberNames[i] = reader.readString();
					memberLevels[i] = String.valueOf(reader.readInt());
				}
				openTeam(63);
				return result;
			}
			return -2;
		} else if (command == 69) {
			if (reader.readUnsignedByte() != 0) {
				return -2;
			}
			// A 1 here reports that this role's own invite went out. Anything else is an invite
			// received, which sets inviteReceived so the question box appears and keys go to it.
			if (reader.readInt() == 1) {
				System.out.println("\u9080\u8bf7\u53d1\u9001\u5b8c\u6bd5");
				inviterName = reader.readString();
			} else {
				inviterName = reader.readString();
				inviteReceived = true;
				System.out.println(new StringBuffer().append("B\u5f97\u5230\u6d88\u606f\uff1a").append(inviterName)
						.append("\u7684\u9080\u8bf7").toString());
				System.out.println("1\u952e\u4e3a\u63a5\u53d7\uff0c2\u952e\u4e3a\u62d2\u7edd");
			}
		} else if (command == 70) {
			if (reader.readUnsignedByte() == 0) {
				// 1 means someone joined: teamState becomes 1 unless it is already 2, and each
				// joiner gets a join message that names inviterName when the joiner is someone
				// else. Any other value means every name read declined.
				if (reader.readInt() == 1) {
					System.out.println(new StringBuffer().append("\u670d\u52a1\u5668\u8fd4\u56de\u7ed9")
							.append(roleName).append("\u7ec4\u961f\u4fe1\u606f").toString());
					if (MapScene.getInstance().role.teamState != 2) {
						MapScene.getInstance().role.teamState = 1;
					}
					int count = reader.readInt();
					for (int i = 0; i < count; i++) {
						String name = reader.readString();
						if (inviterName != null && !inviterName.equals(name)) {
							addMessage(new StringBuffer().append(name).append("\u52a0\u5165").append(inviterName)
									.append("\u7684\u961f\u4f0d\u3002").toString());
						} else {
							addMessage(new StringBuffer().append(name)
									.append("\u52a0\u5165\u4f60\u7684\u961f\u4f0d\u3002").toString());
						}
					}
					return result;
				}
				int count = reader.readInt();
				for (int i = 0; i < count; i++) {
					if (inviterName != null) {
						addMessage(new StringBuffer().append(reader.readString()).append("\u62d2\u7edd\u4e86").append(inviterName)
								.append("\u7684\u9080\u8bf7\u3002").toString());
					} else {
						addMessage(new StringBuffer().append(reader.readString())
								.append("\u62d2\u7edd\u4e86\u7ec4\u961f\u9080\u8bf7\u3002").toString());
					}
				}
				System.out.println("\u88ab\u62d2\u7edd");
				return result;
			}
			return -2;
		} else if (command == 72) {
			if (reader.readUnsignedByte() == 0) {
				// A nonzero flag carries the member list, which needs at least one name for the
				// check below. The panel opens in mode 66 when this role is listed first and in
				// mode 67 otherwise. A zero flag opens mode 65 and clears teamState.
				if (reader.readInt() != 0) {
					int count = reader.readInt();
					memberLevels = null;
					memberNames = null;
					memberNames = new String[count];
					memberLevels = new String[count];
					for (int i = 0; i < count; i++) {
						memberNames[i] = reader.readString();
						memberLevels[i] = String.valueOf(reader.readInt());
					}
					if (roleName.equals(memberNames[0])) {
						openTeam(66);
						return result;
					}
					openTeam(67);
					return result;
				}
				openTeam(65);
				MapScene.getInstance().role.teamState = 0;
			}
		} else if (command == 73) {
			if (reader.readUnsignedByte() == 0) {
				int count = reader.readInt();
				for (int i = 0; i < count; i++) {
					String name = reader.readString();
					// Each member who leaves gets a message, and if this role is among them its
					// teamState drops to 0.
					if (roleName.equals(name)) {
						MapScene.getInstance().role.teamState = 0;
					}
					addMessage(new StringBuffer().append(name).append("\u9000\u51fa\u4e86\u961f\u4f0d")
							.toString());
				}
				System.out.println("Group away success");
				return result;
			}
		} else if (command == 74) {
			if (reader.readUnsignedByte() == 0) {
				System.out.println("Group dissolve success");
				MapScene.getInstance().role.teamState = 0;
				addMessage("\u4f60\u7684\u961f\u4f0d\u5df2\u89e3\u6563");
			}
		} else if (command == 86) {
			int status = reader.readUnsignedByte();
			if (status == TokenCodes.RESULT_OK) {
				int count = reader.readInt();
				// For each sold item: build the item from its type to get its name, find its stall
				// slot by uid, shift the price labels, wait while stallPainting is 1, remove the
				// item, then add the price to the hero's money and post a message.
				for (int i = 0; i < count; i++) {
					saleInProgress = true;
					if (stallScreen != null) {
						stallScreen.resetCursor();
					}
					saleBlink = true;
					String buyer = reader.readString();
					long uid = reader.readLongString();
					String type = reader.readString();
					int level = reader.readInt();
					int durability = reader.readInt();
					int price = reader.readInt();
					StatsBase item = StatsBase.create(type);
					item.setTimestamp(uid);
					if (level != -1) {
						item.setRandomLevel(level);
					}
					if (durability != -1) {
						item.setItemLevel(durability);
					}
					// slot ends as the last index whose timestamp equals uid. With no match it
					// stays 0, and the first label is shifted out.
					int slot = 0;
					for (int j = 0; j < messageBar.stallItems.size(); j++) {
						if (((StatsBase) messageBar.stallItems.elementAt(j)).getTimestamp() == uid) {
							slot = j;
						}
					}
					// The labels shift before the item is removed, because removeSlotLabel counts
					// stallItems with the sold item still in it.
					removeSlotLabel(slot);
					// Polls every 10 ms until stallPainting is no longer 1. stallEditing is 1 only
					// while removeSoldItem runs.
					while (stallPainting == 1) {
						try {
							Thread.sleep(10L);
						} catch (Exception e) {}
					}
					stallEditing = 1;
					removeSoldItem(uid);
					saleInProgress = false;
					stallEditing = 0;
					MapScene.getInstance().role.money = MapScene.getInstance().role.money + price;
					addMessage(new StringBuffer().append(buyer)
							.append(" \u8d2d\u4e70\u4e86\u4f60\u7684\u9053\u5177 ")
							.append(item.getName()).append("!").toString());
				}
				return result;
			}
			if (status == TokenCodes.SESSION_ERROR) {
				return -2;
			}
			return -2;
		} else {
			throw new Exception();
		}
		return result;
	}

	private void releaseQueuedMonster() {
		// monsterQueueTimer advances only while a queue is active, so one pending monster moves into
		// monsters on every second call. Since the call comes at tick 125, that is one monster per
		// two cycles.
		if (monsterQueueActive && (MapScene.getInstance().pendingMonsters != null && ++monsterQueueTimer > 1)) {
			// An active queue that is already empty only resets the timer and turns itself off.
			if (MapScene.getInstance().pendingMonsters.size() != 0) {
				Monster monster = (Monster) MapScene.getInstance().pendingMonsters.elementAt(0);
				MapScene.getInstance().monsters.addElement(monster);
				MapScene.getInstance().pendingMonsters.removeElementAt(0);
				monsterQueueTimer = 0;
				if (MapScene.getInstance().pendingMonsters.size() == 0) {
					monsterQueueActive = false;
				}
			} else {
				monsterQueueTimer = 0;
				if (MapScene.getInstance().pendingMonsters.size() == 0) {
					monsterQueueActive = false;
				}
			}
		}
	}

	// Sends the periodic position and keep-alive requests.
	public void updateTimers() {
		// On the map one cycle runs like this: tick 125 sends position command 11 and may release
		// a queued monster, tick 225 sends command 86, whose reply reports stall sales, and tick
		// 325 (25 times 13) sends command 53 for messages and restarts at 0. In a fight only the
		// poll at tick 500 (25 times 20) fires.
		if (timersEnabled) {
			idleCounter++;
			// The sends at 125 and 225 need an empty request queue on that exact tick. If requests
			// are pending then, that send is skipped for the cycle.
			if (currentScreen != 2 && (idleCounter == 125 && RequestSender.getInstance().requests.size() == 0)) {
				if (currentScreen != 2) {
					int x = MapScene.getInstance().role.getX();
					int y = MapScene.getInstance().role.getY();
					String xText = String.valueOf(x);
					String yText = String.valueOf(y);
					NetManager.getInstance().send(11, userId, roleName, mapCode, xText, yText, null, this);
				} else {
					NetManager.getInstance()
							.send(11, userId, roleName, mapCode, String.valueOf(MapScene.getInstance().role.hitX),
							String.valueOf(MapScene.getInstance().role.hitY), null, this);
				}
			}
			if (currentScreen != 2 && idleCounter == 125) {
				releaseQueuedMonster();
			}
			if (currentScreen != 2 && (idleCounter == 225 && RequestSender.getInstance().requests.size() == 0)) {
				int x = MapScene.getInstance().role.getX();
				int y = MapScene.getInstance().role.getY();
				NetManager.getInstance().send(86, x, y, 0L, userId, roleName, mapCode, this);
			}
			int interval;
			if (currentScreen != 2) {
				interval = 13;
			} else {
				interval = 20;
			}
			// The message poll uses >=, so a busy queue only delays it. It fires on the first
			// later tick with no pending requests, and only then does the counter restart.
			if (idleCounter >= 25 * interval && RequestSender.getInstance().requests.size() == 0) {
				int x = MapScene.getInstance().role.getX();
				int y = MapScene.getInstance().role.getY();
				NetManager.getInstance().send(53, x, y, 0L, userId, roleName, mapCode, this);
				idleCounter = 0;
			}
		}
	}

	public void removeSoldItem(long uid) {
		// With stallReady false, paintFrame and keyPressed skip the stall screen (subScreen 63)
		// while the Vector changes.
		stallReady = false;
		for (int i = 0; i < messageBar.stallItems.size(); i++) {
			StatsBase item = (StatsBase) messageBar.stallItems.elementAt(i);
			if (item.getTimestamp() == uid) {
				messageBar.stallItems.removeElement(item);
			}
		}
		stallReady = true;
	}

	/**
	 * Draws one frame: the current screen, then on the map its stacked boxes and overlay, then the
	 * invite box and the error text, and finally flushes to the display.
	 */
	public void paintFrame() {
		paintDone = false;
		if (graphics == null) {
			graphics = getGraphics();
		}
		graphics.setFont(GameConfig.FONT_DEFAULT);
		// Every screen except -1 starts from a black 176 by 208 area. With -1 nothing is drawn,
		// and the previous frame's pixels stay.
		if (currentScreen != -1) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		switch (currentScreen) {
			case 1:
				if (loadingScene != null) {
					loadingScene.paint(graphics);
					paintInvite(graphics);
				}
				break;
			case 2:
				if (battleScene != null) {
					battleScene.drawFrame(graphics);
					if (subScreen != -1) {
						if (battleScene.state == 2) {
							skillScene.drawPanel(graphics);
							if (battleScene.isMpShort()) {
								skillScene.drawWarning(graphics);
							}
						} else if (battleScene.state == 4) {
							if (subScreenActive) {
								inventoryScene.render(graphics);
							}
						} else if (battleScene.state == 3 && battleScene.isMpShort()) {}
					}
					paintInvite(graphics);
				}
				break;
			case 3:
				if (titleScreen != null) {
					titleScreen.paint(graphics);
				}
				break;
			case 4:
				if (loginScreen != null) {
					loginScreen.paint(graphics);
				}
				break;
			case 5:
				if (registerScene != null) {
					registerScene.paint(graphics);
				}
				break;
			case 6:
				if (charSelectScreen != null) {
					charSelectScreen.paint(graphics);
				}
				break;
			case 7:
				if (serverSelectCanvas != null) {
					serverSelectCanvas.paint(graphics);
				}
				break;
			case 9:
				// Map frame order, from bottom to top: map, message bar, initializing box, timed
				// message, stall marker, full-bag box, exiting box, overlay, invite box.
				MapScene.getInstance().paint(graphics, 0, 0);
				if (messageBar != null) {
					messageBar.paint(graphics);
				}
				if (showInitializing) {
					// initCounter runs 0 to 9 while the box draws, so the box shows for 10 frames
					// and clears on the 11th call.
					if (initCounter++ < 10) {
						ScreenRenderer.getInstance().drawBackgroundBox(graphics);
						int left = 34;
						int top = 74;
						graphics.setClip(left, top, 120, 48);
						ScreenRenderer.getInstance().drawText(graphics, "\u6b63\u5728\u521d\u59cb\u5316 ...", left, top, 16776960, Graphics.TOP | Graphics.LEFT);
					} else {
						initCounter = 0;
						showInitializing = false;
					}
				}
				if (messageShowing) {
					// Same pattern with a limit of 30: the message draws for 30 frames and ends on
					// the 31st call, when a pending full bag moves over to bagFull.
					if (initCounter++ < 30) {
						ScreenRenderer.getInstance().drawBackgroundBox(graphics);
						int left = 34;
						int top = 74;
						graphics.setClip(left, top, 120, 48);
						ScreenRenderer.getInstance().drawText(graphics, messageText, left, top, 16776960, Graphics.TOP | Graphics.LEFT);
					} else {
						initCounter = 0;
						messageShowing = false;
						if (MapScene.getInstance().bagFull) {
							subScreen = 28;
							bagFull = true;
							MapScene.getInstance().bagFull = false;
						}
					}
				}
				if (stallOpen) {
					ScreenRenderer.getInstance().drawLabel(graphics, "\uffe5", 160, 160, 16711680, 16777215, 0);
					charCycle++;
					// charCycle runs 1 to 21. With saleBlink set, the second color shows on
					// 4, 8, 12, 16 and 20, five frames of every 21.
					if (saleBlink && charCycle % 4 == 0) {
						ScreenRenderer.getInstance().drawLabel(graphics, "\uffe5", 160, 160, 255, 16777215, 0);
					}
					if (charCycle > 20) {
						charCycle = 0;
					}
				}
				if (bagFull && currentScreen != 2) {
					ScreenRenderer.getInstance().drawBackgroundBox(graphics);
					int left = 34;
					int top = 74;
					graphics.setClip(left, top, 120, 48);
					ScreenRenderer.getInstance().drawText(graphics, "\u7269\u54c1\u5df2\u6ee1\uff0c\u6574\u7406\u884c\u56ca", left, top, 16776960, Graphics.TOP | Graphics.LEFT);
				}
				if (exiting) {
					ScreenRenderer.getInstance().drawBackgroundBox(graphics);
					int left = 34;
					int top = 74;
					graphics.setClip(left, top, 120, 48);
					ScreenRenderer.getInstance().drawText(graphics, "\u6b63\u5728\u9000\u51fa\u6e38\u620f ...", left, top, 16776960, Graphics.TOP | Graphics.LEFT);
				}
				if (subScreen != -1) {
					switch (subScreen) {
						case 10:
							if (serviceScene != null) {
								serviceScene.paint(graphics);
							}
							break;
						case 11:
							if (helpScene != null) {
								helpScene.paint(graphics);
							}
							break;
						case 12:
							if (mainMenu != null) {
								mainMenu.paint(graphics);
							}
							break;
						case 13:
							if (inventoryScene != null && subScreenActive) {
								inventoryScene.render(graphics);
							}
							break;
						case 14:
							if (skillScene != null) {
								skillScene.drawPanel(graphics);
							}
							break;
						case 16:
							if (aboutScreen != null) {
								aboutScreen.paint(graphics);
							}
							break;
						case 17:
							if (pauseMenu != null) {
								pauseMenu.paint(graphics);
							}
							break;
						case 18:
							if (equipPanel != null) {
								equipPanel.paint(graphics);
							}
							break;
						case 19:
							if (statsPanel != null) {
								statsPanel.paint(graphics);
							}
							break;
						case 20:
							if (listDialog != null) {
								listDialog.paint(graphics);
							}
							break;
						case 21:
							if (shopScene != null && subScreenActive) {
								shopScene.paint(graphics);
							}
							break;
						case 23:
							if (taskPanel != null) {
								taskPanel.paint(graphics);
							}
							break;
						case 25:
							if (taskDialog != null) {
								taskDialog.paint(graphics);
							}
							break;
						case 26:
							if (uploadPanel != null) {
								uploadPanel.paint(graphics);
							}
							break;
						case 27:
							if (settingsPanel != null) {
								settingsPanel.paint(graphics);
							}
							break;
						case 60:
							if (socialScreen != null && socialActive) {
								socialScreen.render(graphics);
							}
							break;
						case 61:
							if (teamScene != null) {
								teamScene.paint(graphics);
							}
							break;
						case 62:
							if (playerListPanel != null) {
								playerListPanel.paint(graphics);
							}
							break;
						case 63:
							if (stallScreen != null && stallReady) {
								stallScreen.paint(graphics);
							}
							break;
						default:
							break;
					}
				}
				paintInvite(graphics);
				break;
			case 10:
				if (serviceScene != null) {
					serviceScene.paint(graphics);
				}
				break;
			case 11:
				if (helpScene != null) {
					helpScene.paint(graphics);
				}
				break;
			case 1000:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 208);
				// 88 and 104 are half of 176 and 208, which centers the image.
				graphics.drawImage(startImage, 88 - startImage.getWidth() / 2, 104 - startImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				// This stage shows 30 frames, and 1001 and 1002 show 30 each, before the title (screen
				// 3).
				startFrames--;
				if (startFrames < 0) {
					startFrames = 0;
				}
				if (startFrames == 0) {
					currentScreen = 1001;
					startFrames = 30;
					startImage = null;
				}
				break;
			case 1001:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 208);
				graphics.drawImage(sinaImage, 88 - sinaImage.getWidth() / 2, 104 - sinaImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				if (sinaFrames % 30 != 0) {
					sinaFrames++;
					break;
				}
				currentScreen = 1002;
				sinaFrames = 1;
				sinaImage = null;
				break;
			case 1002:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 176, 208);
				graphics.drawImage(redImage, 88 - redImage.getWidth() / 2, 104 - redImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				if (redFrames % 30 != 0) {
					redFrames++;
					break;
				}
				currentScreen = 3;
				redFrames = 1;
				redImage = null;
				break;
			default:
				break;
		}
		// messageTimer only falls while showMessage is set. Starting at 30, it reaches 0 on the
		// 30th frame, which hides the box and reloads the timer to 30.
		if (showMessage) {
			paintError(graphics);
			messageTimer--;
		}
		if (messageTimer == 0) {
			showMessage = false;
			messageTimer = 30;
		}
		checkRepaint();
		// The frame is drawn. MicroEmulator's flushGraphics waits for the key thread, which may be
		// spinning in closeScreens, so the flag is set before it.
		paintDone = true;
		flushGraphics();
	}

	/**
	 * Builds a 254 exit packet that holds only the command byte, the user id and the role name.
	 */
	public PacketWriter createExitPacket() {
		if (MapScene.getInstance().role != null) {
			MapScene.getInstance().role.getX();
			MapScene.getInstance().role.getY();
		}
		PacketWriter writer = new PacketWriter();
		writer.writeByte(254);
		writer.writeString(userId);
		writer.writeString(roleName);
		return writer;
	}

	/**
	 * Tears down a finished fight and returns to the map: either the map the fight started on or,
	 * with returnToTown set, a map entered through EVENT_ENTER_MAP.
	 */
	public void endFight() {
		int returned = 0;
		if (battleScene != null) {
			// Setting -1 first means paintFrame and update neither draw nor tick the fight while
			// it is torn down.
			currentScreen = -1;
			battleScene.stop();
			battleScene.exitFight();
			// pendingMonsters is made non-null here, so releaseQueuedMonster and MapScene find a
			// Vector after the fight.
			if (MapScene.getInstance().pendingMonsters == null) {
				MapScene.getInstance().pendingMonsters = new Vector();
			}
			// Because returned becomes 1 here, reloadMap is skipped and currentScreen stays -1;
			// the entry event carries the map change instead.
			if (battleScene.returnToTown) {
				MapScene.getInstance().game.timersEnabled = false;
				// Only blocks input: the hero still holds the fight image, so its walk stop frames
				// would be out of range; resetHero below puts the walk sheet back.
				MapScene.getInstance().role.lockInput();
				RequestSender.getInstance().requestCleanup();
				NetManager.getInstance().postEvent(TokenCodes.EVENT_ENTER_MAP, "1", "312", "264");
				returned = 1;
			}
			battleScene.returnToTown = false;
			// Reloads the images startFight unloaded, then puts the hero back on its walk sheet.
			ImageCache.getInstance().loadWalkPics();
			battleScene.resetHero();
			battleScene.releaseImages();
			battleScene = null;
		}
		if (returned == 0) {
			MapScene.getInstance().reloadMap();
			currentScreen = 9;
			// A task follow-up that the result [16] left during the teardown opens now.
			if (MapScene.getInstance().needsFollowUp && exitState < 0) {
				MapScene.getInstance().needsFollowUp = false;
				openTaskDialog(43, 1, "", MapScene.getInstance().followUpText, null);
			}
		}
	}

	public void setFramesPerSecond(long framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}

	public void addMessage(String message) {
		// Messages are dropped until openGame creates messageBar.
		if (messageBar != null) {
			messageBar.addMessage(message, 0);
		}
	}

	/**
	 * Stores the arrays as given, without copying them. serverCount is kept apart from their
	 * lengths.
	 */
	public void setServers(int serverCount, String[] serverNames, String[] serverUrls, int[] serverLoads, String[] serverHosts, String[] serverPaths) {
		this.serverCount = serverCount;
		this.serverNames = serverNames;
		this.serverUrls = serverUrls;
		this.serverHosts = serverHosts;
		this.serverPaths = serverPaths;
		this.serverLoads = serverLoads;
	}

	public void setAccount(String userId, String userPassword) {
		this.userId = userId;
		this.userPassword = userPassword;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * Does nothing until showLoadingScreen has built loadingScene. closeScreens drops that scene
	 * again, so text set before a screen change is lost.
	 */
	public void showLoading(String text) {
		if (loadingScene != null) {
			loadingScene.showMessage(text);
		}
	}

	/**
	 * Like every open method: closeScreens nulls all screens first, so the null check always
	 * builds a fresh one, and subScreen makes it an overlay on the map.
	 */
	public void openAbout() {
		closeScreens();
		if (aboutScreen == null) {
			aboutScreen = new AboutScreen(this);
			aboutScreen.loadImages();
		}
		currentScreen = 9;
		subScreen = 16;
	}

	/**
	 * Mode 0 lists the hero's items. Any other mode passes name and info to setTitleLevel instead.
	 */
	public void openEquip(String name, String info, int mode) {
		closeScreens();
		if (equipPanel == null) {
			equipPanel = new EquipPanel(this);
		}
		equipPanel.open(mode);
		if (mode == 0) {
			equipPanel.loadItems();
		} else {
			equipPanel.setTitleLevel(name, info);
		}
		currentScreen = 9;
		subScreen = 18;
	}

	public void makeCurrent() {
		// MicroEmulator notifies a canvas that is already shown again, which opens the pause
		// menu on the bare map when a chat or friend reply comes back late.
		if (Prirevel.display.getCurrent() == this) {
			return;
		}
		Prirevel.display.setCurrent(this);
	}

	public void openSocial(int mode) {
		closeScreens();
		if (socialScreen == null) {
			socialScreen = new SocialScreen(this);
		}
		socialScreen.open(mode);
		currentScreen = 9;
		subScreen = 60;
		socialActive = true;
	}

	private void checkRepaint() {
		if (repaintPending) {}
	}

	public void openPlayerList() {
		closeScreens();
		if (playerListPanel == null) {
			playerListPanel = new PlayerListPanel(this);
		}
		playerListPanel.loadResources();
		currentScreen = 9;
		subScreen = 62;
	}

	/**
	 * The monster is fetched by hitMonsterIndex before it is removed from MapScene.monsters;
	 * removing it first would shift that index to another monster.
	 */
	public void startFight() {
		closeScreens();
		if (battleScene == null) {
			PlayerSprite player = MapScene.getInstance().role;
			Monster monster = Monster.getMonster(player.hitMonsterIndex);
			MapScene.getInstance().monsters.removeElementAt(player.hitMonsterIndex);
			// The image cache and the map are unloaded before the fight is built, and endFight
			// reloads the walk pictures and the map afterwards. The 200 ms sleep comes between the
			// unloading and the FightScene construction.
			ImageCache.getInstance().clearCache();
			MapScene.getInstance().unloadMap();
			try {
				Thread.sleep(200L);
			} catch (Exception e) {}
			battleScene = new FightScene(this);
			battleScene.init(player, monster);
		}
		currentScreen = 2;
		repaintPending = true;
	}

	public void showAccountForm() {
		// Makes the account form the displayed screen. The canvas receives no keys until it is
		// made current again.
		Prirevel.display.setCurrent(accountForm);
	}

	/**
	 * Does not call closeScreens: the form goes over whatever screen is open, and inputForm is
	 * kept between uses with only its mode changed.
	 */
	public void openInput(int mode, int channel, int index) {
		if (inputForm == null) {
			inputForm = new InputForm(this);
		}
		inputForm.setMode(mode, channel, index);
		Prirevel.display.setCurrent(inputForm);
	}

	/**
	 * Screen 8 has no paint or key case, so while the form shows, the canvas would only paint
	 * black.
	 */
	public void openAccountForm(int mode) {
		clearDirectionKeys();
		if (accountForm == null) {
			accountForm = new AccountForm(this);
		}
		currentScreen = 8;
		accountForm.setMode(mode);
		showAccountForm();
	}

	/**
	 * The message bar is built once and survives later screen changes. Chat, rank and stall
	 * replies all write into it.
	 */
	public void openGame() {
		closeScreens();
		if (messageBar == null) {
			messageBar = new MessageBar();
			messageBar.initialize();
		}
		currentScreen = 9;
		repaintPending = true;
	}

	/**
	 * Mode "1" shows help as standalone screen 11 with its background. Any other mode shows it as
	 * map overlay 11 without the background.
	 */
	public void openHelp(String mode) {
		closeScreens();
		if (helpScene == null) {
			helpScene = new HelpScreen(this);
		}
		if (mode.equals("1")) {
			helpScene.setShowBackground(true);
			helpScene.loadImages();
			currentScreen = 11;
			repaintPending = true;
		} else {
			helpScene.setShowBackground(false);
			helpScene.loadImages();
			currentScreen = 9;
			subScreen = 11;
		}
	}

	public void openInventory() {
		closeScreens();
		if (inventoryScene == null) {
			inventoryScene = new InventoryScreen(this);
		}
		inventoryScene.loadResources();
		// Screen 2 is kept during a fight, where the inventory is shown when battleScene.state is
		// 4.
		if (currentScreen == -1) {
			currentScreen = 9;
		}
		subScreen = 13;
		subScreenActive = true;
	}

	/**
	 * Saved login data is reloaded each time, and requests are pointed back at the login path.
	 */
	public void openLoginForm() {
		closeScreens();
		if (loginScreen == null) {
			loginScreen = new LoginScreen(this);
			loginScreen.loadImages();
		}
		loginScreen.loadSavedLogin();
		RequestSender.getInstance().configureUrl("http://game.example:7001/MobModule/loginpro?", 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("game.example:7001", "/MobModule/loginpro?", 1);
		}
		currentScreen = 4;
		repaintPending = true;
	}

	/**
	 * Drops any splash images still held, so reaching the title through restart or early from the
	 * splash frees them.
	 */
	public void openTitle() {
		closeScreens();
		if (redImage != null) {
			redImage = null;
		}
		if (startImage != null) {
			startImage = null;
		}
		if (sinaImage != null) {
			sinaImage = null;
		}
		if (titleScreen == null) {
			titleScreen = new TitleScreen(this);
			titleScreen.loadImages();
		}
		RequestSender.getInstance().configureUrl("http://game.example:7001/MobModule/loginpro?", 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("game.example:7001", "/MobModule/loginpro?", 1);
		}
		currentScreen = 3;
	}

	/**
	 * Builds the title screen and sets the login path without changing currentScreen. init calls
	 * it so the title is ready when splash stage 1002 switches to screen 3.
	 */
	public void prepareTitle() {
		closeScreens();
		if (titleScreen == null) {
			titleScreen = new TitleScreen(this);
			titleScreen.loadImages();
		}
		RequestSender.getInstance().configureUrl("http://game.example:7001/MobModule/loginpro?", 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("game.example:7001", "/MobModule/loginpro?", 1);
		}
	}

	/**
	 * Same as openTitle, with a message handed to the title screen before it shows.
	 */
	public void openTitleWithMessage(String message) {
		closeScreens();
		if (redImage != null) {
			redImage = null;
		}
		if (startImage != null) {
			startImage = null;
		}
		if (sinaImage != null) {
			sinaImage = null;
		}
		if (titleScreen == null) {
			titleScreen = new TitleScreen(this);
			titleScreen.loadImages();
		}
		RequestSender.getInstance().configureUrl("http://game.example:7001/MobModule/loginpro?", 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("game.example:7001", "/MobModule/loginpro?", 1);
		}
		titleScreen.setMessage(message);
		currentScreen = 3;
	}

	/**
	 * Mode 0 comes from -6 on the bare map, and mode 1 when stallOpen is set. Because closeScreens
	 * nulls the menu, open(mode) runs on every call.
	 */
	public void openMainMenu(int mode) {
		closeScreens();
		if (mainMenu == null) {
			mainMenu = new MainMenu(this);
			mainMenu.open(mode);
		}
		currentScreen = 9;
		subScreen = 12;
	}

	/**
	 * Runs when the canvas becomes visible again. On the bare map, and when not exiting, it opens
	 * the pause menu, so returning from a form or another Displayable lands there.
	 */
	protected void showNotify() {
		if (currentScreen == 9 && (subScreen == -1 && !exiting)) {
			openPauseMenu();
		}
	}

	public void openListDialog(int listType, int mode) {
		this.listType = listType;
		closeScreens();
		if (listDialog == null) {
			listDialog = new DialogMenu(this);
		}
		listDialog.setup(listType, 65, 55, mode);
		listDialog.loadAssets();
		currentScreen = 9;
		subScreen = 20;
	}

	/**
	 * state picks the text: 0 and 100 use built-in messages, 1 shows title and text, 200 passes
	 * text as an item list with 60, and any other value sets nothing. task is used only when a new
	 * TaskScreen is built, which closeScreens makes happen on every call.
	 */
	public void openTaskDialog(int taskId, int state, String title, String text, LevelData task) {
		this.taskId = taskId;
		closeScreens();
		if (taskDialog == null) {
			taskDialog = new TaskScreen(this, task);
		}
		taskDialog.setMode(taskId);
		switch (state) {
			case 0:
				taskDialog.setMessage("", "\u7b49\u7ea7\u4f4e\uff0c\u4e0d\u80fd\u63a5\u4efb\u52a1");
				break;
			case 1:
				taskDialog.setMessage(title, text);
				break;
			case 100:
				taskDialog.setMessage("", "\u4f60\u7684\u4efb\u52a1\u680f\u5df2\u6ee1\uff0c\u8bf7\u5148\u505a\u76ee\u524d\u7684\u4efb\u52a1\u5427\uff0c\u597d\u8fd0\uff01~~~");
				break;
			case 200:
				taskDialog.setItemList(text, 60);
				break;
			default:
				break;
		}
		// Only a call from outside a fight moves to overlay 25. In a fight currentScreen stays 2
		// and subScreen is left as it was. endFight calls this after setting screen 9, which
		// closeScreens turns back to -1, so the dialog opens.
		if (currentScreen == -1) {
			subScreen = 25;
			currentScreen = 9;
		}
	}

	public void openPauseMenu() {
		closeScreens();
		if (pauseMenu == null) {
			pauseMenu = new PauseMenu(this);
			pauseMenu.loadResources();
		}
		currentScreen = 9;
		subScreen = 17;
	}

	public void openRegister() {
		closeScreens();
		if (registerScene == null) {
			registerScene = new LoginScreen2(this);
			registerScene.loadImages();
		}
		RequestSender.getInstance().configureUrl("http://game.example:7001/MobModule/loginpro?", 0);
		if (Prirevel.networkMode == 1) {
			RequestSender.getInstance().configure("game.example:7001", "/MobModule/loginpro?", 1);
		}
		currentScreen = 5;
		repaintPending = true;
	}

	public void openCharSelect() {
		closeScreens();
		if (charSelectScreen == null) {
			charSelectScreen = new CharSelectScreen(this);
			charSelectScreen.loadImages();
		}
		currentScreen = 6;
		repaintPending = true;
	}

	/**
	 * Collects bag items of type "99" or "98" in two passes: the first records their indexes as
	 * text, and the second parses that text back to fill five parallel arrays.
	 */
	public void openUpload() {
		closeScreens();
		if (uploadPanel == null) {
			uploadPanel = new UploadPanel(this);
			uploadPanel.loadResources();
		}
		int size = MapScene.getInstance().role.bag.size();
		// Indexes of matching items, separated by '|'.
		String indexes = "";
		int count = 0;
		for (int i = 0; i < size; i++) {
			String type = ((StatsBase) MapScene.getInstance().role.bag.elementAt(i)).getType();
			if (type.equals("99") || type.equals("98")) {
				count++;
				indexes = new StringBuffer().append(indexes).append(String.valueOf(i)).append('|').toString();
			}
		}
		String[] types = new String[count];
		String[] names = new String[count];
		String[] quantities = new String[count];
		String[] descriptions = new String[count];
		String[] codes = new String[count];
		int length = indexes.length();
		int start = -1;
		int n = 0;
		// Example: matches at bag indexes 2 and 15 give "2|15|" and a count of 2. The '|' at
		// position 1 parses "2" and start becomes 1; the '|' at position 4 parses "15".
		for (int i = 0; i < length; i++) {
			if (indexes.charAt(i) == '|') {
				int index = Integer.parseInt(indexes.substring(start + 1, i));
				types[n] = ((StatsBase) MapScene.getInstance().role.bag.elementAt(index)).getType();
				names[n] = ((StatsBase) MapScene.getInstance().role.bag.elementAt(index)).getName();
				quantities[n] = String.valueOf(((StatsBase) MapScene.getInstance().role.bag.elementAt(index)).getGold());
				descriptions[n] = ((StatsBase) MapScene.getInstance().role.bag.elementAt(index)).getFileName();
				codes[n] = ((StatsBase) MapScene.getInstance().role.bag.elementAt(index)).getDataName();
				start = i;
				n++;
			}
		}
		// With no matches, the panel gets false and null arrays.
		if (count == 0) {
			uploadPanel.setItems(false, null, null, null, null, null);
		} else {
			uploadPanel.setItems(true, types, names, quantities, descriptions, codes);
		}
		currentScreen = 9;
		subScreen = 26;
	}

	/**
	 * Starts the prop upload for a bag item: type 1 uploads the item itself (MS), type 2 converts
	 * amount exp (JY). PropUploader clears propUploader again when it is done.
	 */
	public void purchaseItem(StatsBase item, int type, int amount) {
		propUploader = new PropUploader(item, type, amount);
		propUploader.loadAreaList();
	}

	public void openServerSelect() {
		closeScreens();
		if (serverSelectCanvas == null) {
			serverSelectCanvas = new ServerSelectCanvas(this);
			serverSelectCanvas.loadImages();
		}
		currentScreen = 7;
		repaintPending = true;
	}

	public void openService(String mode) {
		closeScreens();
		if (serviceScene == null) {
			serviceScene = new ServicePanel(this);
		}
		if (mode.equals("1")) {
			serviceScene.setShowBackground(true);
			serviceScene.loadImages();
			currentScreen = 10;
			repaintPending = true;
		} else {
			serviceScene.setShowBackground(false);
			serviceScene.loadImages();
			currentScreen = 9;
			subScreen = 10;
		}
	}

	public void openTaskList() {
		closeScreens();
		if (taskPanel == null) {
			taskPanel = new TaskPanel(this);
			taskPanel.loadResources();
		}
		currentScreen = 9;
		subScreen = 23;
	}

	public void openSkills() {
		closeScreens();
		if (skillScene == null) {
			skillScene = new SkillPanel(this);
			skillScene.loadImages();
		}
		if (currentScreen == -1) {
			currentScreen = 9;
		}
		subScreen = 14;
	}

	/**
	 * stallReady is set only after the screen has entered its type and page, so overlay 63 starts
	 * painting and taking keys from that point.
	 */
	public void openStall(int type, int page) {
		closeScreens();
		if (stallScreen == null) {
			stallScreen = new StallScreen(this);
		}
		stallScreen.enter(type, page);
		currentScreen = 9;
		subScreen = 63;
		stallReady = true;
	}

	public void openStats() {
		closeScreens();
		if (statsPanel == null) {
			statsPanel = new StatsPanel(this);
			statsPanel.loadImages();
		}
		currentScreen = 9;
		subScreen = 19;
	}

	public void openSettings() {
		closeScreens();
		if (settingsPanel == null) {
			settingsPanel = new SettingsPanel(this);
			settingsPanel.loadResources();
		}
		currentScreen = 9;
		subScreen = 27;
	}

	/**
	 * mode tells the panel which view to show (63 from reply 71, 65 to 67 from reply 72). The
	 * member arrays are handed over and then set to null, so each reply has to refill them before
	 * the next call.
	 */
	public void openTeam(int mode) {
		closeScreens();
		if (teamScene == null) {
			teamScene = new TeamPanel(this);
		}
		teamScene.setMode(mode);
		teamScene.setMembers(memberNames, memberLevels);
		memberLevels = null;
		memberNames = null;
		currentScreen = 9;
		subScreen = 61;
		mapRequested = true;
	}

	/**
	 * Each shop type has a fixed list of item codes built through StatsBase.create. Any other type
	 * opens an empty shop, and subScreenActive lets the shop take keys.
	 */
	public void openShop(int type) {
		closeScreens();
		if (shopScene == null) {
			shopScene = new ShopScreen(this);
		}
		shopScene.setShopType(type);
		Vector goods = new Vector();
		switch (type) {
			case 23:
				{
					StatsBase[] items = new StatsBase[6];
					items[0] = StatsBase.create("81");
					items[1] = StatsBase.create("82");
					items[2] = StatsBase.create("411");
					items[3] = StatsBase.create("51");
					items[4] = StatsBase.create("441");
					items[5] = StatsBase.create("442");
					goods.addElement(items[0]);
					goods.addElement(items[1]);
					goods.addElement(items[2]);
					goods.addElement(items[3]);
					goods.addElement(items[4]);
					goods.addElement(items[5]);
					break;
				}
			case 27:
				{
					StatsBase[] items = new StatsBase[6];
					items[0] = StatsBase.create("1");
					items[1] = StatsBase.create("2");
					items[2] = StatsBase.create("3");
					items[3] = StatsBase.create("4");
					items[4] = StatsBase.create("6");
					items[5] = StatsBase.create("7");
					goods.addElement(items[0]);
					goods.addElement(items[1]);
					goods.addElement(items[2]);
					goods.addElement(items[3]);
					goods.addElement(items[4]);
					goods.addElement(items[5]);
					break;
				}
			case 29:
				{
					StatsBase[] items = new StatsBase[5];
					items[0] = StatsBase.create("401");
					items[1] = StatsBase.create("402");
					items[2] = StatsBase.create("421");
					items[3] = StatsBase.create("422");
					items[4] = StatsBase.create("423");
					goods.addElement(items[0]);
					goods.addElement(items[1]);
					goods.addElement(items[2]);
					goods.addElement(items[3]);
					goods.addElement(items[4]);
					break;
				}
			case 31:
				{
					StatsBase[] items = new StatsBase[9];
					items[0] = StatsBase.create("801");
					items[1] = StatsBase.create("802");
					items[2] = StatsBase.create("803");
					items[3] = StatsBase.create("811");
					items[4] = StatsBase.create("812");
					items[5] = StatsBase.create("813");
					items[6] = StatsBase.create("821");
					items[7] = StatsBase.create("822");
					items[8] = StatsBase.create("823");
					goods.addElement(items[0]);
					goods.addElement(items[1]);
					goods.addElement(items[2]);
					goods.addElement(items[3]);
					goods.addElement(items[4]);
					goods.addElement(items[5]);
					goods.addElement(items[6]);
					goods.addElement(items[7]);
					goods.addElement(items[8]);
					break;
				}
			default:
				break;
		}
		shopScene.setItems(goods);
		shopScene.titleOn = true;
		currentScreen = 9;
		subScreen = 21;
		subScreenActive = true;
	}

	/**
	 * Builds the loading indicator only when none exists, brings the canvas to the front without a
	 * second showNotify, and switches to screen 1.
	 */
	public void showLoadingScreen() {
		if (loadingScene == null) {
			loadingScene = new LoadingIndicator();
			loadingScene.showProcessing();
		}
		makeCurrent();
		currentScreen = 1;
		repaintPending = true;
	}

	/**
	 * Advances one tick. In a fight it updates battleScene and then the timers. On the map the
	 * hero moves only when no invite or overlay is open, but the timers run in every case.
	 */
	public void update() {
		// Read once per tick; reading also clears presses latched since the last read.
		int keyStates = getKeyStates();
		switch (currentScreen) {
			case 2:
				if (battleScene != null) {
					battleScene.update();
				}
				updateTimers();
				break;
			case 9:
				if (!inviteReceived && subScreen == -1) {
					// exitState 1 means the exit was answered. Once NetManager is idle, the
					// loading screen is shown and event 157 posted. exitState then becomes 2,
					// so this runs once.
					if (exitState == 1) {
						if (RequestSender.getInstance().isEmpty()) {
							currentScreen = -1;
							showLoadingScreen();
							NetManager.getInstance().postEvent(TokenCodes.EVENT_EXIT_ANSWERED);
							exitState = 2;
						}
					} else if (keyStates != 0) {
						// A held key wins and cancels any drag walk.
						MapScene.getInstance().advance(keyStates);
						dragDirection = 0;
					} else if (dragDirection != 0) {
						// Drag walk toward dragStartX and dragStartY, one axis at a time. Example:
						// start (100, 50), hero at (100, 80) walking UP (2). dy is -30, so the
						// walk goes on. At y 55, dy is -5 and dx is 0, both under 10, so the walk
						// stops. Had dx been 20, the hero would turn RIGHT (32).
						MapScene.getInstance().advance(dragDirection);
						int dx = dragStartX - MapScene.getInstance().role.getX();
						int dy = dragStartY - MapScene.getInstance().role.getY();
						if (dragDirection != 32 && dragDirection != 4) {
							if (Math.abs(dy) < 10) {
								if (Math.abs(dx) < 10) {
									dragDirection = 0;
								} else if (dx > 0) {
									dragDirection = 32;
								} else {
									dragDirection = 4;
								}
							}
						} else if (Math.abs(dx) < 10) {
							if (Math.abs(dy) < 10) {
								dragDirection = 0;
							} else if (dy > 0) {
								dragDirection = 64;
							} else {
								dragDirection = 2;
							}
						}
					} else {
						// With no key and no drag, the map still advances with an empty key mask.
						MapScene.getInstance().advance(keyStates);
					}
				}
				updateTimers();
				break;
			default:
				break;
		}
	}

	/**
	 * Sends fight command 16 with action "1", the chosen skill, and the hero's hp and mp as text.
	 * requestFlee uses action "2" with no skill.
	 */
	public void requestAttack(String skill) {
		String targetId = String.valueOf(MapScene.getInstance().role.hp);
		String targetType = String.valueOf(MapScene.getInstance().role.mp);
		NetManager.getInstance().send(16, userId, roleName, "1", skill, targetId, targetType, this);
	}
}
