/*
 * Holds the state of one map as a lazily created singleton and moves it between the record store,
 * the network and the screen. loadMap and loadMapObjects rebuild the tile layers, NPCs and portals
 * from record_map, and loadMonsters and loadTasks parse cached config tables. The read methods
 * apply server packets to the local player, the bag, the skills, the tasks and the other roles,
 * and the send methods write packets back through NetManager. paint draws the layers, sprites,
 * labels and an optional stats panel in map coordinates, and advance steps the player, the
 * monsters and the other roles. Four int flags, tested and set under the instance lock, keep the
 * paint, advance, role-update and clear passes off the role list while another pass holds it.
 * readRoleInfo must have set role before loadMap or any handler that touches the player runs.
 */
package app.game.level;

import java.io.IOException;
import java.util.Vector;

import app.config.ConfigTable;
import app.config.ScriptRunner;
import app.tokens.NetManager;
import app.tokens.TokenCodes;
import app.net.packet.PacketReader;
import app.net.packet.PacketWriter;
import app.stats.ItemStats;
import app.stats.LevelStats;
import app.stats.StatsBase;
import app.stats.ZoneStats;
import app.storage.RecordStoreHelper;
import app.ui2.ImageCache;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Singleton for the current map. It holds the tile map, NPCs, portals, monsters, other players
 * (roles), the local player (role) and the viewport. It also parses the server packets that change
 * them and builds the packets sent back.
 */
public class MapScene {
    // Busy flags that keep the network, update and paint passes off the role list at the same time
    volatile int syncing;
    volatile int moving;
    volatile int clearing;
    volatile int drawing;
    /**
     * Read and cleared by advance. When it is set, the next advance call lets the local player act
     * and then returns before the monsters and the other roles are stepped, so they pause for that
     * one frame.
     */
    public boolean skipNextUpdate;
    /**
     * Set by applyBattleReward when a stacked drop item brings a difficulty-4 task exactly to its
     * target. It stays set until applyBattleReward finds the map screen open with a negative
     * exitState and opens the task dialog with followUpText.
     */
    public boolean needsFollowUp;
    /**
     * Raised when the bag holds more than 20 entries after a battle reward or a type-3 task
     * reward. applyBattleReward hands it on to the canvas flags and clears it when the current
     * screen is not 2.
     */
    public boolean bagFull;
    /**
     * Created empty next to monsters by loadMonsters, and dropped by reset and releaseResources.
     */
    public Vector pendingMonsters;
    /**
     * Monster sprites built by loadMonsters in row order. The list stays null while the map has no
     * monster kinds, and paint and advance both accept that.
     */
    public Vector monsters;
    /**
     * Point entries from rows 41 to 59 of record 3. Each holds tile and pixel coordinates, with
     * the row number kept in section.
     */
    public Vector portals;
    /**
     * The tile layers of the current map. It is null between unloadMap and reloadMap, and
     * reloadMap uses that null to decide whether it has work to do.
     */
    private MapLoader mapData;
    /**
     * Panel background, loaded from /res/bg.png on the first drawRolePanel call and reused on
     * later frames.
     */
    private Image background;
    private static MapScene instance = null;
    /**
     * The canvas given through setGame. The loaders and packet handlers read user ids, map codes,
     * stage fields and dialogs from it, so it must be set before any of them runs.
     */
    public MainCanvas game = null;
    /**
     * Map extent in pixels, set by setViewSize. scrollView keeps viewY between 0 and mapHeight -
     * viewHeight, and viewX likewise with mapWidth.
     */
    private int mapHeight;
    private int mapWidth;
    /**
     * The local player. readRoleInfo replaces it as a whole. loadMap, reset, refreshEquipment and
     * the packet handlers use it without a null check, so it has to exist before they run.
     */
    public PlayerSprite role;
    /**
     * NPC sprites from rows 1 to 20 of record 3, rebuilt by loadMapObjects and drawn by paint
     * before the monsters.
     */
    public Vector npcs;
    /**
     * Other players shown on the map. readRoleList replaces it, readMapUpdate adds, moves and
     * trims entries, and paint and advance walk it. The busy flags keep these passes from changing
     * and walking it at the same time.
     */
    public Vector roles;
    String key;
    String title;
    /**
     * Completion text of the drop task that last matched a stacked item in applyBattleReward. It
     * is passed to the task dialog when the follow-up opens.
     */
    public String followUpText;
    /**
     * Task templates from loadTasks that are not yet accepted or completed. readTaskStatus moves
     * entries out to the role's accepted and completed lists. While it is null, loadMap deletes
     * the cached task config and requests it again.
     */
    public Vector tasks;
    /**
     * View size in pixels, set by setViewport. paint clips to it and scrollView centres on half of
     * it.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Top-left corner of the view in map pixels. paint translates by it, scrollView moves it, and
     * drawRolePanel places the panel relative to it.
     */
    public int viewX;
    public int viewY;

    /**
     * Every list starts null. paint and advance check for null, but the loaders and packet
     * handlers expect their lists to be built first.
     */
    private MapScene() {
        mapData = null;
        mapWidth = 0;
        mapHeight = 0;
        viewX = 0;
        viewY = 0;
        viewWidth = 0;
        viewHeight = 0;
        npcs = null;
        portals = null;
        roles = null;
        monsters = null;
        tasks = null;
        pendingMonsters = null;
        role = null;
        key = null;
        title = null;
        background = null;
        needsFollowUp = false;
        followUpText = null;
        bagFull = false;
        skipNextUpdate = false;
        syncing = 0;
        moving = 0;
        clearing = 0;
        drawing = 0;
    }

    /**
     * The sex string selects the sprite type and must be numeric. Unlike readRoleList, this does
     * not set resetX and resetY.
     */
    private void addRole(String name, String sex, String job, String areaCode, int x, int y) {
        // sex must parse as an int, because it picks the sprite type. A non-numeric value throws
        // NumberFormatException before anything is added to roles.
        ActorSprite actor = ActorSprite.createByType(Integer.parseInt(sex));
        actor.spriteName = name;
        actor.sex = sex;
        actor.job = job;
        actor.areaCode = areaCode;
        // Spawn and target both start at the reported point, so the new actor has no path to walk
        // until a later update moves it.
        actor.spawnX = x;
        actor.spawnY = y;
        actor.targetX = actor.spawnX;
        actor.targetY = actor.spawnY;
        actor.setPosition(x, y);
        roles.addElement(actor);
    }

    /**
     * The role fields receive the item stats in the order readRoleInfo fills and prints them.
     * Every equipped item must be a ZoneStats.
     */
    private void addItemStats(StatsBase item) {
        role.minAttack += ((ZoneStats) item).getMinAttack();
        role.maxAttack += ((ZoneStats) item).getMaxAttack();
        role.minDefence += ((ZoneStats) item).getMinDefence();
        role.maxDefence += ((ZoneStats) item).getMaxDefence();
        role.minMagicAttack += ((ZoneStats) item).getMinMAttack();
        role.maxMagicAttack += ((ZoneStats) item).getMaxMAttack();
        role.minMagicDefence += ((ZoneStats) item).getMinMDefence();
        role.maxMagicDefence += ((ZoneStats) item).getMaxMDefence();
    }

    /**
     * Adds the bonuses of equipped items on top of the role's current stats, so callers run it
     * right after the base stats are set: readItems after the whole item list, and the level-up
     * paths after the stats were overwritten from the packet. Each slot is credited at most once,
     * by the first equipped item whose serial string equals that slot code. One item can credit
     * several slots in the same pass. When hand1Code equals hand2Code, the first of the two copies
     * that addItemToBag equips matches both tests and adds its stats twice, and the second copy
     * then matches nothing.
     */
    public void refreshEquipment() {
        boolean weaponFound = false;
        boolean hatFound = false;
        boolean neckFound = false;
        boolean clothFound = false;
        boolean hand1Found = false;
        boolean hand2Found = false;
        boolean ring1Found = false;
        boolean ring2Found = false;
        int size = role.equipped.size();
        for (int i = 0; i < size; i++) {
            StatsBase item = (StatsBase) role.equipped.elementAt(i);
            // Serials are compared as decimal strings, the same form addItemToBag uses when it
            // decides whether an item is equipped.
            String serial = String.valueOf(item.getTimestamp());
            if (!weaponFound && serial.equals(role.weaponCode)) {
                addItemStats(item);
                weaponFound = true;
            }
            if (!hatFound && serial.equals(role.hatCode)) {
                addItemStats(item);
                hatFound = true;
            }
            if (!neckFound && serial.equals(role.neckCode)) {
                addItemStats(item);
                neckFound = true;
            }
            if (!clothFound && serial.equals(role.clothCode)) {
                addItemStats(item);
                clothFound = true;
            }
            if (!hand1Found && serial.equals(role.hand1Code)) {
                addItemStats(item);
                hand1Found = true;
            }
            if (!hand2Found && serial.equals(role.hand2Code)) {
                addItemStats(item);
                hand2Found = true;
            }
            if (!ring1Found && serial.equals(role.ring1Code)) {
                addItemStats(item);
                ring1Found = true;
            }
            if (!ring2Found && serial.equals(role.ring2Code)) {
                addItemStats(item);
                ring2Found = true;
            }
        }
    }
    /**
     * Drops every list, the player and the tile loader, which leaves the instance as empty as the
     * constructor did. Unlike reset, it loads nothing back and nulls role, so a later loadMap
     * needs readRoleInfo first. tasks, key and title are not touched.
     */
    public void releaseResources() {
        if (roles != null) {
            roles.removeAllElements();
            roles = null;
        }
        if (npcs != null) {
            npcs.removeAllElements();
            npcs = null;
        }
        if (portals != null) {
            portals.removeAllElements();
            portals = null;
        }
        if (monsters != null) {
            monsters.removeAllElements();
            monsters = null;
        }
        if (role != null) {
            role = null;
        }
        if (pendingMonsters != null) {
            pendingMonsters = null;
        }
        if (mapData != null) {
            mapData.reset();
            mapData = null;
        }
    }

    /**
     * Needs an existing instance. instance is nulled afterwards, so the next getInstance builds a
     * fresh one with every list null.
     */
    public static void destroy() {
        instance.releaseResources();
        instance = null;
    }

    /**
     * Sleeps 10 ms at a time while a paint, role-update or advance pass holds the role list. It
     * then marks clearing, so that paint skips the other roles and readMapUpdate and advance wait
     * while the list is dropped. The wait runs inside the lock, the list is removed and nulled
     * after the lock is released, and clearing returns to 0 at the end. readRoleList calls this
     * before it builds the new list.
     */
    public void waitAndClearRoles() {
        synchronized (this) {
            while (drawing == 1 || syncing == 1 || moving == 1) {
                try {
                    Thread.currentThread();
                    Thread.sleep(10L);
                } catch (Exception ex) {}
            }
            clearing = 1;
        }
        if (getInstance().roles != null) {
            getInstance().roles.removeAllElements();
            getInstance().roles = null;
        }
        clearing = 0;
    }

    /**
     * With monster kinds, this drops the cached monster image and config, then requests ids 1 to
     * monsterKinds with packet 7 and closes with 56. For example, monsterKinds 3 sends 7 with "1",
     * "2" and "3", then 56. Without monster kinds, monster loading is marked done right away.
     */
    public void requestBugImages() {
        if (game.monsterKinds > 0) {
            RecordStoreHelper.deleteStore("record_bug_img");
            RecordStoreHelper.deleteStore("record_bug_cfg");
            ImageCache.getInstance().clearImage();
            for (int i = 1; i <= game.monsterKinds; i++) {
                String idText = String.valueOf(i);
                NetManager.getInstance().send(7, game.userId, game.mapCode, "3", idText, null, null, game);
            }
            NetManager.getInstance().send(56, game.userId, game.mapCode, "3", null, null, null, game);
        } else {
            game.mapLoadStage = 2;
            game.timersEnabled = true;
        }
    }

    /**
     * Draws a 163-pixel square panel 40 pixels inside the view's top-left corner, with the
     * player's identity and stats in two text columns. paint calls it while the graphics are
     * translated into map coordinates, so every position adds viewX or viewY. For example, with
     * viewX 100 and viewY 50 the clip starts at 139, 89 and the first text row lands at 145, 110.
     */
    private void drawRolePanel(Graphics graphics) {
        String nameText = role.spriteName;
        String sexCode = role.sex;
        String jobCode = role.job;
        String mapName = game.mapCode;
        int rank = role.rank;
        int minAttack = role.minAttack;
        int maxAttack = role.maxAttack;
        int minDefence = role.minDefence;
        int maxDefence = role.maxDefence;
        int hp = role.hp;
        int maxHp = role.maxHp;
        int mp = role.mp;
        int maxMp = role.maxMp;
        // Loaded once. An IOException is swallowed and leaves background null, so the next call
        // tries the load again.
        if (background == null) {
            try {
                background = Image.createImage("/res/bg.png");
            } catch (IOException ex) {}
        }
        graphics.setClip(40 + viewX - 1, 40 + viewY - 1, 163, 163);
        graphics.drawImage(background, 40 + viewX, 40 + viewY, 0);
        graphics.setColor(0, 0, 255);
        graphics.drawRect(40 + viewX - 1, 40 + viewY - 1, 162, 162);
        String sexText = null;
        String jobName = null;
        String areaText = null;
        // A sex code of "1" picks the first label and any other value the second. The job code in
        // the next test works the same way.
        if (sexCode.equals("1")) {
            sexText = "\u7537";
        } else {
            sexText = "\u5973";
        }
        if (jobCode.equals("1")) {
            jobName = "\u6218\u58eb";
        } else {
            jobName = "\u6cd5\u5e08";
        }
        // Only map codes "1" and "11" have an area label. For any other code areaText stays null,
        // and the string concatenation below prints it as null.
        if (mapName.equals("1")) {
            areaText = "\u843d\u971e\u6751";
        } else if (mapName.equals("11")) {
            areaText = "\u843d\u971e\u5c9b";
        }
        graphics.setColor(255, 0, 0);
        // The left column at x 45 holds name, sex, job, area, rank and the attack range, in rows
        // 20 pixels apart from y 60. The right column at x 130 starts one row lower, at y 80, with
        // the defence range, hp and mp.
        graphics.drawString("\u89d2\u8272\u540d\u79f0: " + nameText, 45 + viewX, 60 + viewY, 0);
        graphics.drawString("\u89d2\u8272\u6027\u522b: " + sexText, 45 + viewX, 80 + viewY, 0);
        graphics.drawString("\u89d2\u8272\u804c\u4e1a: " + jobName, 45 + viewX, 100 + viewY, 0);
        graphics.drawString("\u89d2\u8272\u533a\u57df: " + areaText, 45 + viewX, 120 + viewY, 0);
        graphics.drawString("\u7b49\u7ea7: " + rank, 45 + viewX, 140 + viewY, 0);
        graphics.drawString("\u6700\u5c0f\u653b\u51fb: " + minAttack, 45 + viewX, 160 + viewY, 0);
        graphics.drawString("\u6700\u5927\u653b\u51fb: " + maxAttack, 45 + viewX, 180 + viewY, 0);
        graphics.drawString("\u6700\u5c0f\u9632\u5fa1: " + minDefence, 130 + viewX, 80 + viewY, 0);
        graphics.drawString("\u6700\u5927\u9632\u5fa1: " + maxDefence, 130 + viewX, 100 + viewY, 0);
        graphics.drawString("\u5f53\u524d\u751f\u547d\u503c: " + hp, 130 + viewX, 120 + viewY, 0);
        graphics.drawString("\u6700\u5927\u751f\u547d\u503c: " + maxHp, 130 + viewX, 140 + viewY, 0);
        graphics.drawString("\u5f53\u524d\u9b54\u6cd5\u503c: " + mp, 130 + viewX, 160 + viewY, 0);
        graphics.drawString("\u6700\u5927\u9b54\u6cd5\u503c: " + maxMp, 130 + viewX, 180 + viewY, 0);
    }

    /**
     * Clears the NPC, portal, monster, pending and role lists, then rebuilds the map through
     * loadMap, which needs role and game still set. Unlike releaseResources, it keeps the player,
     * and through loadMap it sends the map-built event again.
     */
    public void reset() {
        if (roles != null) {
            roles.removeAllElements();
            roles = null;
        }
        if (npcs != null) {
            npcs.removeAllElements();
            npcs = null;
        }
        if (portals != null) {
            portals.removeAllElements();
            portals = null;
        }
        if (monsters != null) {
            monsters.removeAllElements();
            monsters = null;
        }
        if (pendingMonsters != null) {
            pendingMonsters.removeAllElements();
            pendingMonsters = null;
        }
        loadMap();
        role.unlockInput();
    }

    /**
     * Creates the instance on first use and returns the same one until destroy clears it. The null
     * check is not synchronized.
     */
    public static MapScene getInstance() {
        if (instance == null) {
            instance = new MapScene();
        }
        return instance;
    }

    /**
     * Converts a map x into an x relative to the view's left edge. scrollView compares the result
     * with half the view width.
     */
    private int toLocalX(int x) {
        return x - viewX;
    }

    private int toLocalY(int y) {
        return y - viewY;
    }

    /**
     * Linear search by spriteName that returns the first match or null. roles must be non-null.
     * readMapUpdate uses the null result to choose between adding and moving a role.
     */
    private ActorSprite findRole(String name) {
        for (int i = 0; i < roles.size(); i++) {
            ActorSprite actor = (ActorSprite) roles.elementAt(i);
            if (actor.spriteName.equals(name)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Rebuilds the map from record_map. Record 1 holds packed images, with the icon image at
     * baseImageOffset and the background at overlayImageOffset. Record 2 is the map data and
     * record 4 the script. loadMapObjects reads record 3. The old loader and the script runner
     * are reset before the new data goes in. Requires role to be set, since its position seeds
     * the view.
     */
    public void loadMap() {
        // Stage 0 marks the map as loading. readRoleList later sets 1, and loadMonsters or
        // requestBugImages set 2.
        game.mapLoadStage = 0;
        getInstance().game.dragDirection = 0;
        long offset = game.baseImageOffset;
        long size = game.overlayImageOffset;
        // The previous loader is reset and dropped before a new one is built, so its layers do not
        // outlive the map change.
        if (mapData != null) {
            mapData.reset();
            mapData = null;
        }
        RecordStoreHelper store = new RecordStoreHelper();
        store.createStore("record_map");
        byte[] bytes = store.getRecord(1);
        ImageCache.getInstance().iconImage =
            ScreenRenderer.getInstance().loadPackedImageFromBytes(bytes, offset);
        ImageCache.getInstance().bgImage =
            ScreenRenderer.getInstance().loadPackedImageFromBytes(bytes, size);
        mapData = new MapLoader();
        mapData.loadFromBytes(store.getRecord(2), ImageCache.getInstance().iconImage, ImageCache.getInstance().bgImage);
        // The script runner is cleared before it receives the new map's script bytes from record
        // 4.
        ScriptRunner.clear();
        ScriptRunner.getInstance().setScriptBytes(store.getRecord(4));
        store.closeStore();
        // The player is placed at the entry point stored by readRoleInfo, and the view origin is
        // derived from the same point on the next line.
        role.setPosition(role.entryX, role.entryY);
        // Worked: with entryX 200 and entryY 300, viewX becomes 6 - 80 = -74 and viewY becomes 8 -
        // 140 = -132, with a 176 by 208 view. setViewport accepts negative origins and rejects
        // only negative sizes.
        setViewport(6 - (role.entryX - 120), 8 - (role.entryY - 160), 176, 208);
        game.openGame();
        game.endFight();
        getInstance().role.unlockInput();
        // A null task list means the templates are not built or were dropped by resetTasksIfLevel.
        // The cached config is deleted and requested again with packet 28, and loadTasks later
        // rebuilds the list and answers with 32.
        if (tasks == null) {
            RecordStoreHelper.deleteStore("record_task_cfg");
            NetManager.getInstance().send(28, game.userId, game.roleName, null, null, null, null, game);
        }
        // Packets 17 and 18 go out on the first map load only. The flag is then cleared, so later
        // loads skip them.
        if (game.firstMapLoad) {
            NetManager.getInstance().send(17, game.userId, game.roleName, game.mapCode, null, null, null, game);
            NetManager.getInstance().send(18, game.userId, game.roleName, game.mapCode, null, null, null, game);
            game.firstMapLoad = false;
        }
        // The map-built token is sent last, after the view, the game state and the requests are
        // set up.
        NetManager.getInstance().send(TokenCodes.EVENT_MAP_BUILT);
    }

    /**
     * Rebuilds the tile layers that unloadMap dropped, from records 1 and 2 of record_map as
     * loadMap reads them. The lists, the player and its position stay, and nothing is sent. With
     * the layers still built (endFight is also reached from loadMap) nothing is done.
     */
    public void reloadMap() {
        if (mapData != null) {
            return;
        }
        RecordStoreHelper store = new RecordStoreHelper();
        store.createStore("record_map");
        byte[] bytes = store.getRecord(1);
        ImageCache.getInstance().iconImage =
            ScreenRenderer.getInstance().loadPackedImageFromBytes(bytes, game.baseImageOffset);
        ImageCache.getInstance().bgImage =
            ScreenRenderer.getInstance().loadPackedImageFromBytes(bytes, game.overlayImageOffset);
        mapData = new MapLoader();
        mapData.loadFromBytes(store.getRecord(2), ImageCache.getInstance().iconImage, ImageCache.getInstance().bgImage);
        store.closeStore();
    }

    /**
     * Drops the tile layers for a fight. The lists and the player stay for the return, and the
     * two tile images stay in ImageCache, since the fight builds its field from them.
     */
    public void unloadMap() {
        // MapLoader.overlayLayer is static, so it is nulled through the class. paint also tests
        // mapData, so after this call neither layer draws until reloadMap runs.
        if (mapData != null) {
            mapData.baseLayer = null;
            MapLoader.overlayLayer = null;
            mapData = null;
        }
    }

    /**
     * Forces syncing, moving and drawing back to 0, so that passes spinning on those flags can go
     * on. clearing is left as it is.
     */
    public void resetFlags() {
        syncing = 0;
        moving = 0;
        drawing = 0;
    }

    /**
     * Loads monsters from record_bug_cfg, with rows keyed "1" to "49", stopping at the first row
     * without column 0. Columns 5 and 6 are tile coordinates, and spawn and current position are
     * in pixels: tile times tile size. For example, tile x 3 with a tile width of 16 gives x 48.
     * mapLoadStage becomes 2 only after the whole table has parsed. With no monster kinds, monsters
     * is left null and mapLoadStage is untouched.
     */
    public void loadMonsters() {
        if (game.monsterKinds <= 0) {
            monsters = null;
        } else {
            ConfigTable config = new ConfigTable();
            // Both lists are rebuilt from scratch on every call, so monsters from an earlier load
            // do not survive.
            monsters = null;
            monsters = new Vector();
            pendingMonsters = null;
            pendingMonsters = new Vector();
            RecordStoreHelper store = new RecordStoreHelper();
            store.createStore("record_bug_cfg");
            byte[] bytes = store.getRecord(1);
            // The store is closed as soon as record 1 has been read, and parsing then runs on the
            // byte array alone.
            store.closeStore();
            config.loadFromUtf8Bytes(bytes);
            bytes = null;
            String tag = null;
            String stepCount = null;
            String frameWidth = null;
            String frameHeight = null;
            String title = null;
            String level = null;
            String homeX = null;
            String homeY = null;
            String name = null;
            String hp = null;
            String attack = null;
            String defence = null;
            String escape = null;
            String frameDelay = null;
            int attackEffect = 0;
            int row = 1;
            while (row < 50) {
                tag = config.getListItem(String.valueOf(row), 0);
                if (tag == null) {
                    break;
                }

                stepCount = config.getListItem(String.valueOf(row), 1);
                frameWidth = config.getListItem(String.valueOf(row), 2);
                frameHeight = config.getListItem(String.valueOf(row), 3);
                // The sprite is created from the frame width and height before the other columns are
                // read.
                Monster monster =
                    Monster.createSprite(ImageCache.getInstance().getImage(), Integer.parseInt(frameWidth), Integer.parseInt(frameHeight));
                title = String.valueOf(row);
                level = config.getListItem(String.valueOf(row), 4);
                homeX = config.getListItem(String.valueOf(row), 5);
                homeY = config.getListItem(String.valueOf(row), 6);
                name = config.getListItem(String.valueOf(row), 7);
                hp = config.getListItem(String.valueOf(row), 8);
                attack = config.getListItem(String.valueOf(row), 9);
                defence = config.getListItem(String.valueOf(row), 10);
                escape = config.getListItem(String.valueOf(row), 11);
                frameDelay = config.getListItem(String.valueOf(row), 12);
                // Column 13 is parsed here, while the other columns are kept as strings until the
                // fields are set. Every numeric column must parse as an int, otherwise the load
                // stops with NumberFormatException before mapLoadStage changes.
                attackEffect = Integer.parseInt(config.getListItem(String.valueOf(row), 13));
                monster.title = title;
                monster.tag = tag;
                monster.stepCount = Integer.parseInt(stepCount);
                monster.frameWidth = Integer.parseInt(frameWidth);
                monster.frameHeight = Integer.parseInt(frameHeight);
                monster.level = Integer.parseInt(level);
                monster.homeX = Integer.parseInt(homeX);
                monster.homeY = Integer.parseInt(homeY);
                monster.name = name;
                monster.hp = Integer.parseInt(hp);
                monster.attack = Integer.parseInt(attack);
                monster.defence = Integer.parseInt(defence);
                monster.escape = Integer.parseInt(escape);
                monster.frameDelay = Integer.parseInt(frameDelay);
                monster.attackEffect = attackEffect;
                // pixelX and pixelY are first set to the pixel position, and that position is
                // copied to spawn and pos.
                monster.pixelX = monster.homeX * MapLoader.tileWidth;
                monster.pixelY = monster.homeY * MapLoader.tileHeight;
                monster.spawnX = monster.pixelX;
                monster.spawnY = monster.pixelY;
                monster.posX = monster.spawnX;
                monster.posY = monster.spawnY;
                monster.setPosition(monster.pixelX, monster.pixelY);
                monsters.addElement(monster);
                row++;
            }
            // The table is cleared once every row has been copied into a monster.
            config.clear();
            config = null;
            game.mapLoadStage = 2;
            // The map is ready: the position, stall and message polls of updateTimers start.
            game.timersEnabled = true;
        }
    }

    /**
     * Reads record 3 of record_map, one table that holds NPC rows keyed 1 to 20 and portal rows
     * keyed 41 to 59, and replaces npcs and portals. Each block stops at its first row without
     * column 0, so a gap ends that block early. Once both lists are built, it sends packet 10 with
     * the user, role and map code.
     */
    public void loadMapObjects() {
        ConfigTable config = new ConfigTable();
        RecordStoreHelper store = new RecordStoreHelper();
        store.createStore("record_map");
        config.loadFromBytes(store.getRecord(3));
        store.closeStore();
        store = null;
        npcs = null;
        npcs = new Vector();
        // NPC columns: 0 name, 1 picture (also the sprite type), 2 text, 3 and 4 tile x and y, 5
        // caption, 6 and 7 further sprite arguments. pixelX and pixelY receive the pixel
        // position.
        for (int i = 1; i < 21 && config.getListItem(String.valueOf(i), 0) != null; i++) {
            // Column 1 and columns 6 and 7 are parsed as ints for the sprite factory. A
            // non-numeric value ends the load with NumberFormatException, leaving npcs partly
            // filled and portals unchanged.
            NpcSprite npc =
                NpcSprite.createNpc(Integer.parseInt(config.getListItem(String.valueOf(i), 1)),
                    Integer.parseInt(config.getListItem(String.valueOf(i), 6)),
                    Integer.parseInt(config.getListItem(String.valueOf(i), 7)));
            // label keeps the row number as a string, from "1" up to "20".
            npc.label = String.valueOf(i);
            npc.name = config.getListItem(String.valueOf(i), 0);
            npc.picture = Integer.parseInt(config.getListItem(String.valueOf(i), 1));
            npc.text = config.getListItem(String.valueOf(i), 2);
            npc.tileX = Integer.parseInt(config.getListItem(String.valueOf(i), 3));
            npc.tileY = Integer.parseInt(config.getListItem(String.valueOf(i), 4));
            npc.caption = config.getListItem(String.valueOf(i), 5);
            // Worked: an NPC at tile 5, 2 with 24 by 24 pixel tiles sits at pixel 120, 48.
            npc.pixelX = npc.tileX * MapLoader.tileWidth;
            npc.pixelY = npc.tileY * MapLoader.tileHeight;
            npc.setPosition(npc.pixelX, npc.pixelY);
            npcs.addElement(npc);
        }
        portals = null;
        portals = new Vector();
        for (int i = 41; i < 60 && config.getListItem(String.valueOf(i), 0) != null; i++) {
            Point point = new Point();
            // section keeps the row number, so portals are numbered from 41. pixelX and pixelY
            // receive the pixel position.
            point.section = i;
            // Portal columns 0 and 1 hold the tile coordinates. The pixel position comes from the
            // static tile size of MapLoader, as for the NPCs.
            point.x = Integer.parseInt(config.getListItem(String.valueOf(i), 0));
            point.y = Integer.parseInt(config.getListItem(String.valueOf(i), 1));
            point.pixelX = point.x * MapLoader.tileWidth;
            point.pixelY = point.y * MapLoader.tileHeight;
            portals.addElement(point);
        }
        config.clear();
        config = null;
        NetManager.getInstance().send(10, game.userId, game.roleName, game.mapCode, null, null, null, game);
    }

    /**
     * Builds the task list from record_task_cfg. Rows are keyed "1" to "100", and reading stops at
     * the first row without column 0. The column layout is variable. Column 0 is the tag and
     * column 1 the selector. The difficulty field then picks how many more columns follow. Next
     * come eight fixed strings, then rewardType, which picks the tail layout.
     */
    public void loadTasks() {
        ConfigTable config = new ConfigTable();
        // A fresh list replaces any earlier one, including templates that readTaskStatus had
        // already moved out of it.
        tasks = new Vector();
        RecordStoreHelper store = new RecordStoreHelper();
        store.createStore("record_task_cfg");
        byte[] bytes = store.getRecord(1);
        store.closeStore();
        store = null;
        config.loadFromUtf8Bytes(bytes);
        bytes = null;
        String tag = null;
        int col = 0;
        for (int row = 1; row <= 100; row++) {
            tag = config.getListItem(String.valueOf(row), 0);
            if (tag == null) {
                break;
            }
            LevelData task = new LevelData();
            col = 0;
            task.setKey(tag);
            col++;
            // The selector decides the requirement columns: 1 takes a minimum and maximum level, 2
            // a required item, and 3 a required task.
            task.setSelector(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
            col++;
            switch (task.getSelector()) {
                case 1:
                    task.setMinLevel(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    task.setMaxLevel(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    break;
                case 2:
                    task.setRequiredItem(config.getListItem(String.valueOf(row), col));
                    col++;
                    break;
                case 3:
                    task.setRequiredTask(config.getListItem(String.valueOf(row), col));
                    col++;
                    break;
                default:
                    // Any other selector sets col back to 0, so the difficulty below is parsed
                    // from column 0, the tag column.
                    col = 0;
                    break;
            }
            // Worked layout for selector 2 and difficulty 2: column 2 is the required item, 3 the
            // difficulty, 4 the item to deliver, 5 to 12 the eight strings, 13 rewardType, and 14
            // onward the reward tail.
            task.setDifficulty(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
            col++;
            // Difficulty 2 adds one column, 3 adds four (monster tag, kill target, kill count,
            // reached text), 4 adds six, and any other value adds none. Worked for selector 1 and
            // difficulty 3: columns 2 and 3 are the levels, 4 the difficulty, 5 to 8 the kill
            // fields, 9 to 16 the eight strings, and 17 rewardType.
            switch (task.getDifficulty()) {
                case 2:
                    task.setDeliverItem(config.getListItem(String.valueOf(row), col));
                    col++;
                    break;
                case 3:
                    task.setMonsterTag(config.getListItem(String.valueOf(row), col));
                    col++;
                    task.setKillTarget(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    task.setKillCount(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    task.setReachedText(config.getListItem(String.valueOf(row), col));
                    col++;
                    break;
                case 4:
                    task.setDropMonsterTag(config.getListItem(String.valueOf(row), col));
                    col++;
                    task.setDropRate(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    task.setDropItem(config.getListItem(String.valueOf(row), col));
                    col++;
                    task.setDropTarget(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    task.setDropCount(Integer.parseInt(config.getListItem(String.valueOf(row), col)));
                    col++;
                    task.setReachedText(config.getListItem(String.valueOf(row), col));
                    col++;
                    break;
            }
            // col++ as an argument reads the current column and then moves on, so the eight
            // strings and rewardType take consecutive columns.
            task.setSubtitle(config.getListItem(String.valueOf(row), col++));
            task.setGiverNpc(config.getListItem(String.valueOf(row), col++));
            task.setReportNpc(config.getListItem(String.valueOf(row), col++));
            task.setHelpText(config.getListItem(String.valueOf(row), col++));
            task.setOfferText(config.getListItem(String.valueOf(row), col++));
            task.setNotDoneText(config.getListItem(String.valueOf(row), col++));
            task.setDoneText(config.getListItem(String.valueOf(row), col++));
            task.setDetails(config.getListItem(String.valueOf(row), col++));
            // Reward types 1 and 2 add one int column, type 3 adds a count and its groups, and any
            // other type adds nothing.
            task.setRewardType(Integer.parseInt(config.getListItem(String.valueOf(row), col++)));
            switch (task.getRewardType()) {
                case 1:
                    task.setRewardMoney(Integer.parseInt(config.getListItem(String.valueOf(row), col++)));
                    break;
                case 2:
                    task.setRewardExp(Integer.parseInt(config.getListItem(String.valueOf(row), col++)));
                    break;
                case 3:
                    // For reward type 3, count groups of four columns follow: item code, count,
                    // level, quality. In the layout above, group j sits at columns 15+4j to
                    // 18+4j. sendTaskUpdate writes the groups in the same order.
                    int count = Integer.parseInt(config.getListItem(String.valueOf(row), col++));
                    task.setRewardItemCount(count);
                    String[] items = new String[count];
                    int[] counts = new int[count];
                    int[] levels = new int[count];
                    int[] qualities = new int[count];
                    // The groups are read through a separate index, so col stops after the count.
                    // Nothing in the row is read after the groups.
                    int index = col;
                    for (int j = 0; j < count; j++) {
                        items[j] = config.getListItem(String.valueOf(row), index);
                        index++;
                        counts[j] = Integer.parseInt(config.getListItem(String.valueOf(row), index));
                        index++;
                        levels[j] = Integer.parseInt(config.getListItem(String.valueOf(row), index));
                        index++;
                        qualities[j] = Integer.parseInt(config.getListItem(String.valueOf(row), index));
                        index++;
                    }
                    task.setRewardItems(items);
                    task.setRewardLevels(levels);
                    task.setRewardCounts(counts);
                    task.setRewardQualities(qualities);
                    break;
            }
            tasks.addElement(task);
        }
        // Packet 32 goes out only after the loop. A bad numeric column throws
        // NumberFormatException first, and then no packet is sent.
        NetManager.getInstance().send(32, game.userId, game.roleName, game.mapCode, null, null, null, game);
    }

    /**
     * Moves the view so the target sits at half the view size minus the margin from the view's
     * top-left corner, then clamps the view inside the map. After the first test on an axis moves
     * the view, the target sits at or below the threshold, so the second test on that axis does
     * not fire in the same call. Worked: viewWidth 176, margin 8, viewX 0 and targetX 150 give a
     * local x of 150 against a threshold of 80, so viewX grows by 70 to 70 and is then capped at
     * mapWidth - 176.
     */
    public void scrollView(int targetX, int targetY, int marginX, int marginY) {
        if (toLocalX(targetX) < viewWidth / 2 - marginX) {
            viewX += toLocalX(targetX) - (viewWidth / 2 - marginX);
            if (viewX < 0) {
                viewX = 0;
            }
        }
        if (toLocalX(targetX) > viewWidth / 2 - marginX) {
            viewX += toLocalX(targetX) - (viewWidth / 2 - marginX);
            if (viewX > mapWidth - viewWidth) {
                viewX = mapWidth - viewWidth;
            }
        }
        if (toLocalY(targetY) < viewHeight / 2 - marginY) {
            viewY += toLocalY(targetY) - (viewHeight / 2 - marginY);
            if (viewY < 0) {
                viewY = 0;
            }
        }
        if (toLocalY(targetY) > viewHeight / 2 - marginY) {
            viewY += toLocalY(targetY) - (viewHeight / 2 - marginY);
            if (viewY > mapHeight - viewHeight) {
                viewY = mapHeight - viewHeight;
            }
        }
    }

    public void update() {
    }

    /**
     * Draws the map so that map point viewX, viewY lands on screen point worldX, worldY. The clip,
     * given in map coordinates, limits drawing to the view rectangle. The order runs back to
     * front: base tiles, overlay tiles, NPCs, monsters, other roles, the local player, then the
     * optional panel. The caller's clip is saved first and the translation undone at the end, so
     * the Graphics leaves as it came in. Worked: worldX 0 and viewX 100 translate by -100, so a
     * sprite at map x 150 appears at screen x 50.
     */
    public void paint(Graphics graphics, int worldX, int worldY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.translate(worldX - viewX, worldY - viewY);
        graphics.clipRect(viewX, viewY, viewWidth, viewHeight);
        if (mapData != null && mapData.baseLayer != null) {
            mapData.baseLayer.paint(graphics);
        }
        if (mapData != null && MapLoader.overlayLayer != null) {
            MapLoader.overlayLayer.paint(graphics);
        }
        NpcSprite npc;
        if (npcs != null) {
            for (int i = 0; i < npcs.size(); i++) {
                npc = (NpcSprite) npcs.elementAt(i);
                npc.paint(graphics);
                if (game.showMonsterNames) {
                    // Labels sit 10 pixels above each sprite's top-left corner. NPC labels show
                    // the NPC's text and follow showMonsterNames, the same flag the monster labels
                    // use.
                    ScreenRenderer.getInstance().drawLabel(graphics, npc.text, npc.getX(), npc.getY() - 10, 65280, 16777215, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (monsters != null) {
            for (int i = 0; i < monsters.size(); i++) {
                Monster monster = (Monster) monsters.elementAt(i);
                monster.paint(graphics);
                if (game.showMonsterNames) {
                    ScreenRenderer.getInstance().drawLabel(graphics, monster.name, monster.getX(), monster.getY() - 10, 65280, 16777215, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Other roles are skipped for this frame while a sync, move or clear holds the list. The
        // paint waits only while another pass tests and sets its flag under the same lock.
        synchronized (this) {
            if (syncing != 1 && moving != 1 && clearing != 1) {
                drawing = 1;
                if (roles != null) {
                    for (int i = 0; i < roles.size(); i++) {
                        ActorSprite actor = (ActorSprite) roles.elementAt(i);
                        actor.paint(graphics);
                        if (game.showPlayerNames) {
                            ScreenRenderer.getInstance().drawLabel(graphics, actor.spriteName, actor.getX(), actor.getY() - 10, 255, 16777215, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                drawing = 0;
            }
        }
        // The local player is drawn after the other roles, so it stays on top of them. It is drawn
        // outside the lock, since it is not in the role list.
        if (role != null) {
            role.paint(graphics);
            if (game.showPlayerNames) {
                ScreenRenderer.getInstance().drawLabel(graphics, role.spriteName, role.getX(), role.getY() - 10, 16711680, 16777215, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (game.showRolePanel) {
            drawRolePanel(graphics);
        }
        graphics.translate(-worldX + viewX, -worldY + viewY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Prints every bag item to standard output: common fields for each item, then a block chosen
     * by the numeric item id from getDataName. Ids 1 to 100, 201 to 300, 401 to 500 and 601 to 700
     * are read as ZoneStats, and 701 to 800 as LevelStats. Other ids print only the common part. A
     * non-numeric data name throws NumberFormatException. applyBattleReward calls this at its end.
     */
    private void printItems() {
        int itemId;
        for (int i = 0; i < getInstance().role.bag.size(); i++) {
            StatsBase item = (StatsBase) getInstance().role.bag.elementAt(i);
            itemId = Integer.parseInt(item.getDataName());
            // Only this dump prints the serial. dumpItems is otherwise line for line the same.
            System.out.println("Item Serial" + item.getTimestamp());
            System.out.println("Item ID: " + item.getDataName());
            System.out.println("Item Name: " + item.getName());
            System.out.println("Item type: " + item.getType());
            System.out.println("Item Need Level: " + item.getExp());
            System.out.println("Item Limit Job: " + item.getLimitJob());
            System.out.println("Buy price: " + item.getLevel());
            System.out.println("Sell price: " + item.getHp());
            System.out.println("Item num: " + item.getGold());
            if (itemId >= 1 && itemId <= 100) {
                System.out.println("\u653b\u51fb\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 201 && itemId <= 300) {
                System.out.println("\u9b54\u51fb\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 401 && itemId <= 500) {
                System.out.println("\u9632\u5fa1\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 601 && itemId <= 700) {
                System.out.println("\u9b54\u9632\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 701 && itemId <= 800) {
                System.out.println("\u6d88\u8017\u7c7b\u7269\u54c1");
                System.out.println("Can Study Skill ID: " + ((LevelStats) item).getSkillId());
                System.out.println("Resume HealthNum: " + ((LevelStats) item).getMaxHp());
                System.out.println("Resume HealthMana: " + ((LevelStats) item).getMaxMp());
            }
            System.out.println("Item Des: " + item.getFileName() + "\n");
            System.out.println("-----------------------------");
        }
    }

    public void onEventDone() {
    }

    /**
     * Same output as printItems except the serial line, and reachable from outside the class.
     */
    public void dumpItems() {
        int itemId;
        for (int i = 0; i < getInstance().role.bag.size(); i++) {
            StatsBase item = (StatsBase) getInstance().role.bag.elementAt(i);
            itemId = Integer.parseInt(item.getDataName());
            System.out.println("Item ID: " + item.getDataName());
            System.out.println("Item Name: " + item.getName());
            System.out.println("Item type: " + item.getType());
            System.out.println("Item Need Level: " + item.getExp());
            System.out.println("Item Limit Job: " + item.getLimitJob());
            System.out.println("Buy price: " + item.getLevel());
            System.out.println("Sell price: " + item.getHp());
            System.out.println("Item num: " + item.getGold());
            if (itemId >= 1 && itemId <= 100) {
                System.out.println("\u653b\u51fb\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 201 && itemId <= 300) {
                System.out.println("\u9b54\u51fb\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 401 && itemId <= 500) {
                System.out.println("\u9632\u5fa1\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 601 && itemId <= 700) {
                System.out.println("\u9b54\u9632\u7269\u54c1");
                System.out.println("Item Random Level: " + ((ZoneStats) item).getRandomLevel());
                System.out.println("Item Level: " + ((ZoneStats) item).getItemLevel());
                System.out.println("Item MaxAttack: " + ((ZoneStats) item).getMaxAttack());
                System.out.println("Item MinAttack: " + ((ZoneStats) item).getMinAttack());
                System.out.println("Item MaxDefence: " + ((ZoneStats) item).getMaxDefence());
                System.out.println("Item MinDefence: " + ((ZoneStats) item).getMinDefence());
                System.out.println("Item MaxMAttack: " + ((ZoneStats) item).getMaxMAttack());
                System.out.println("Item MinMAttack: " + ((ZoneStats) item).getMinMAttack());
                System.out.println("Item MaxMDefence: " + ((ZoneStats) item).getMaxMDefence());
                System.out.println("Item MinMDefence: " + ((ZoneStats) item).getMinMDefence());
            }
            if (itemId >= 701 && itemId <= 800) {
                System.out.println("\u6d88\u8017\u7c7b\u7269\u54c1");
                System.out.println("Can Study Skill ID: " + ((LevelStats) item).getSkillId());
                System.out.println("Resume HealthNum: " + ((LevelStats) item).getMaxHp());
                System.out.println("Resume HealthMana: " + ((LevelStats) item).getMaxMp());
            }
            System.out.println("Item Des: " + item.getFileName() + "\n");
            System.out.println("-----------------------------");
        }
    }

    /**
     * Prints each known skill's fields in the order readSkills fills them, ending with the
     * description.
     */
    public void dumpSkills() {
        for (int i = 0; i < getInstance().role.skills.size(); i++) {
            ItemStats skill = (ItemStats) getInstance().role.skills.elementAt(i);
            System.out.println("Skill ID: " + skill.getId());
            System.out.println("Skill Level: " + skill.getLevel());
            System.out.println("Skill Name: " + skill.getName());
            System.out.println("Skill NeedLevel: " + skill.getNeedLevel());
            System.out.println("Skill Use Mp: " + skill.getUseMp());
            System.out.println("Skill NBS: " + skill.getNbs());
            System.out.println("Skill NJF: " + skill.getNjf());
            System.out.println("Skill NWT: " + skill.getNwt());
            System.out.println("Skill MBS: " + skill.getMbs());
            System.out.println("Skill MJF: " + skill.getMjf());
            System.out.println("Skill MWT: " + skill.getMwt());
            System.out.println("Skill CurrentExp: " + skill.getCurrentExp());
            System.out.println("Skill NextExp: " + skill.getNextExp());
            System.out.println("Skill Des: " + skill.getDescription());
        }
    }

    /**
     * Each entry here has three fields: serial, code, count. readItems and readTaskResult read
     * five, and applyBattleReward reads four. The leading int is taken off role.money.
     */
    public void applyItemDelta(PacketReader reader) throws Exception {
        // Worked: with money 500 and a leading 120, role.money ends at 380.
        int count = reader.readIntString();
        role.money -= count;
        int typeNum = reader.readIntString();
        System.out.println("Item type num: " + typeNum);
        for (int i = 0; i < typeNum; i++) {
            long itemId = reader.readLongString();
            String code = reader.readString();
            int randomLevel = 0;
            int itemLevel = 0;
            int amount = reader.readIntString();
            System.out.println("Item num: " + amount);
            // A stack with the same serial gets the count added. Only a serial not yet in the bag
            // becomes a new item, with random and item level 0 and no bag-size check.
            boolean found = false;
            int size = getInstance().role.bag.size();
            if (size != 0) {
                for (int j = 0; j < size; j++) {
                    StatsBase item = (StatsBase) getInstance().role.bag.elementAt(j);
                    if (item.getTimestamp() == itemId) {
                        int gold = item.getGold();
                        ((StatsBase) getInstance().role.bag.elementAt(j)).setGold(gold + amount);
                        found = true;
                        break;
                    }
                }
            }
            StatsBase item = null;
            if (!found) {
                item = StatsBase.create(code);
                item.setTimestamp(itemId);
                item.setGold(amount);
                item.setRandomLevel(randomLevel);
                item.setItemLevel(itemLevel);
                getInstance().role.bag.addElement(item);
            }
        }
        // The shop scene is reset after the bag and money change.
        game.shopScene.reset();
    }

    /**
     * Reads one int and adds it to role.money, then resets the shop scene as applyItemDelta does.
     */
    public void applyMoneyReward(PacketReader reader) throws Exception {
        int money = reader.readIntString();
        role.money += money;
        System.out.println("Get money: " + money);
        game.shopScene.reset();
    }

    /**
     * Packet 36 carries the user id, the role name and the eight slot codes in the order
     * readRoleInfo reads them, weapon first and ring2 last.
     */
    public void sendEquipment() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(36);
        writer.writeString(getInstance().game.userId);
        writer.writeString(getInstance().game.roleName);
        writer.writeString(getInstance().role.weaponCode);
        writer.writeString(getInstance().role.hatCode);
        writer.writeString(getInstance().role.neckCode);
        writer.writeString(getInstance().role.clothCode);
        writer.writeString(getInstance().role.hand1Code);
        writer.writeString(getInstance().role.hand2Code);
        writer.writeString(getInstance().role.ring1Code);
        writer.writeString(getInstance().role.ring2Code);
        NetManager.getInstance().send(36, writer, getInstance().game);
    }

    /**
     * Packet 30 mirrors the reward tail of the task config. Type 1 sends the money, type 2 the
     * exp, and type 3 the item count and then each item as code, count, level and quality. Each
     * of the four arrays must hold at least rewardItemCount entries.
     */
    public void sendTaskUpdate(LevelData task) {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(30);
        writer.writeString(game.userId);
        writer.writeString(game.roleName);
        writer.writeString(task.getKey());
        int rewardType = task.getRewardType();
        writer.writeIntAsString(rewardType);
        String[] items = null;
        int[] counts = null;
        int[] levels = null;
        int[] qualities = null;
        int itemCount;
        switch (rewardType) {
            case 1:
                writer.writeIntAsString(task.getRewardMoney());
                break;
            case 2:
                writer.writeIntAsString(task.getRewardExp());
                break;
            case 3:
                itemCount = task.getRewardItemCount();
                writer.writeIntAsString(task.getRewardItemCount());
                items = task.getRewardItems();
                counts = task.getRewardCounts();
                levels = task.getRewardLevels();
                qualities = task.getRewardQualities();
                for (int i = 0; i < itemCount; i++) {
                    writer.writeString(items[i]);
                    writer.writeIntAsString(counts[i]);
                    writer.writeIntAsString(levels[i]);
                    writer.writeIntAsString(qualities[i]);
                }
                break;
        }
        NetManager.getInstance().send(30, writer, game);
    }

    /**
     * Packet 31. Only difficulty 2 adds a body: a count of 1, then the item to deliver and the number 1. The
     * reply goes to the task panel rather than to the canvas.
     */
    public void sendTaskAccept(LevelData task) {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(31);
        writer.writeString(game.userId);
        writer.writeString(game.roleName);
        writer.writeString(task.getKey());
        int difficulty = task.getDifficulty();
        writer.writeIntAsString(difficulty);
        switch (difficulty) {
            case 2:
                int rewardCount = 1;
                writer.writeIntAsString(rewardCount);
                for (int i = 0; i < rewardCount; i++) {
                    writer.writeString(task.getDeliverItem());
                    writer.writeIntAsString(1);
                }
                break;
        }
        NetManager.getInstance().send(31, writer, game.taskDialog);
    }

    /**
     * Packet 35: the skill count, then an (id, current exp) pair for each skill. Next comes the
     * accepted task count, and for each task its key and difficulty plus one progress int for
     * difficulties 1 to 4. Types 1 and 2 always send 0, type 3 sends killCount and type 4 sends
     * dropCount. Other difficulties send no progress value, so the reader has to know the
     * difficulty first.
     */
    public void sendSnapshot() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(35);
        writer.writeString(getInstance().game.userId);
        writer.writeString(getInstance().game.roleName);
        int size = getInstance().role.skills.size();
        writer.writeIntAsString(size);
        for (int i = 0; i < size; i++) {
            String skillId = ((ItemStats) getInstance().role.skills.elementAt(i)).getId();
            int currentExp = ((ItemStats) getInstance().role.skills.elementAt(i)).getCurrentExp();
            writer.writeString(skillId);
            writer.writeIntAsString(currentExp);
        }
        size = getInstance().role.acceptedTasks.size();
        writer.writeIntAsString(size);
        for (int i = 0; i < size; i++) {
            LevelData task = (LevelData) getInstance().role.acceptedTasks.elementAt(i);
            writer.writeString(task.getKey());
            int difficulty = task.getDifficulty();
            writer.writeIntAsString(difficulty);
            switch (difficulty) {
                case 1:
                    int killCount = 0;
                    writer.writeIntAsString(killCount);
                    break;
                case 2:
                    int collectCount = 0;
                    writer.writeIntAsString(collectCount);
                    break;
                case 3:
                    int killProgress = task.getKillCount();
                    writer.writeIntAsString(killProgress);
                    break;
                case 4:
                    int dropProgress = task.getDropCount();
                    writer.writeIntAsString(dropProgress);
                    break;
                default:
                    break;
            }
        }
        NetManager.getInstance().send(35, writer, getInstance().game);
    }

    /**
     * Packet 27 sends the map code, then one pair for each entry of times. Each entry must be a
     * long[] with at least two cells. Cell 0 goes out as a long and cell 1 is narrowed to int, so
     * an entry {7, 1500} writes 7 then 1500, while a cell 1 above Integer.MAX_VALUE wraps to a
     * negative int.
     */
    public void sendSkillTimes(Vector times) {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(27);
        writer.writeString(getInstance().game.userId);
        writer.writeString(getInstance().game.roleName);
        writer.writeString(getInstance().game.mapCode);
        int size = times.size();
        writer.writeIntAsString(size);
        for (int i = 0; i < size; i++) {
            long[] pair = (long[]) times.elementAt(i);
            writer.writeLongAsString(pair[0]);
            writer.writeIntAsString((int) pair[1]);
        }
        NetManager.getInstance().send(27, writer, getInstance().game);
    }

    public void resetTasksIfLevel() {
        // Fires on ranks 1, 11, 21 and so on. For rank 11, (11 + 9) % 10 is 0, and for rank 10 it
        // is 9. It drops the task template list, the accepted list (acceptedTasks) and the
        // completed list (completedTasks), deletes the cached config and requests it again with 28.
        if ((getInstance().role.rank + 9) % 10 == 0) {
            // With tasks null, the next loadMap also finds the list missing and requests the
            // config again.
            tasks = null;
            role.acceptedTasks.removeAllElements();
            role.completedTasks.removeAllElements();
            RecordStoreHelper.deleteStore("record_task_cfg");
            NetManager.getInstance().send(28, game.userId, game.roleName, null, null, null, null, game);
        }
    }

    /**
     * Reads one skill record in the field order of readSkills, except that the current exp is not
     * on the wire and starts at 0. The skill is appended even when its id is already known.
     */
    public void readSkill(PacketReader reader) throws Exception {
        ItemStats skill = new ItemStats();
        skill.setId(reader.readString());
        skill.setLevel(reader.readIntString());
        skill.setName(reader.readString());
        skill.setNeedLevel(reader.readIntString());
        skill.setUseMp(reader.readIntString());
        skill.setNbs(reader.readIntString());
        skill.setNjf(reader.readIntString());
        skill.setNwt(reader.readIntString());
        skill.setMbs(reader.readIntString());
        skill.setMjf(reader.readIntString());
        skill.setMwt(reader.readIntString());
        skill.setCurrentExp(0);
        skill.setNextExp(reader.readIntString());
        skill.setDescription("有待生成");
        getInstance().role.skills.addElement(skill);
    }

    public void applyBattleReward(PacketReader reader) throws Exception {
        boolean found;
        // A leading "1" selects the layout with exp, item entries, a level flag and then the stats
        // or the money. Any other value selects the short layout in the else branch.
        if (reader.readString().equals("1")) {
            int exp = reader.readIntString();
            role.exp += exp;
            // Messages for this reward build up in chatBuffer and are posted together after both
            // branches.
            game.chatBuffer.append("获得经验值:" + exp + ",");
            System.out.println("Player add exp: " + exp);
            int itemNum = reader.readIntString();
            System.out.println("Item type num: " + itemNum);
            if (itemNum > 0) {
                game.chatBuffer.append("获得物品:");
            }
            for (int i = 0; i < itemNum; i++) {
                // Each battle item has four fields: serial, code, random level and count. The item
                // level is always 0 here.
                long itemId = reader.readLongString();
                String code = reader.readString();
                int randomLevel = reader.readIntString();
                int itemLevel = 0;
                int amount = reader.readIntString();
                System.out.println("Item num: " + amount);
                found = false;
                int size = getInstance().role.bag.size();
                if (size != 0) {
                    for (int j = 0; j < size; j++) {
                        StatsBase item = (StatsBase) getInstance().role.bag.elementAt(j);
                        // Serials are matched first, so a drop of an item already in the bag only
                        // raises its count and may credit a drop task.
                        if (item.getTimestamp() == itemId) {
                            int gold = item.getGold();
                            ((StatsBase) getInstance().role.bag.elementAt(j)).setGold(gold + amount);
                            game.chatBuffer.append(item.getName() + ",");
                            int q;
                            int progress;
                            int target;
                            progress = 0;
                            target = 0;
                            // Item codes above 1000 count toward a difficulty-4 task with the same
                            // item code. The first matching task takes the credit. dropCount is
                            // the progress and dropTarget the target. The code must be numeric.
                            if (Integer.parseInt(code) > 1000) {
                                int n = 0;
                                int taskCount = role.acceptedTasks.size();
                                for (q = 0; q < taskCount; q++) {
                                    String taskKey = ((LevelData) role.acceptedTasks.elementAt(q)).getDropItem();
                                    if (((LevelData) role.acceptedTasks.elementAt(q)).getDifficulty() == 4 && taskKey != null && taskKey.equals(code)) {
                                        target = ((LevelData) role.acceptedTasks.elementAt(q)).getDropTarget();
                                        progress = ((LevelData) role.acceptedTasks.elementAt(q)).getDropCount();
                                        followUpText = ((LevelData) role.acceptedTasks.elementAt(q)).getReachedText();
                                        // Progress stops at the target. For example, with a target
                                        // of 5 and progress 4, progress becomes 5 and
                                        // needsFollowUp is set with this task's completion text in
                                        // followUpText. At progress 5, nothing changes and no follow-up
                                        // is set.
                                        if (progress + 1 <= target) {
                                            ((LevelData) role.acceptedTasks.elementAt(q)).setDropCount(progress + 1);
                                        }
                                        break;
                                    }
                                }
                            }
                            // progress and target stay 0 when no task matched, so 1 == 0 keeps
                            // needsFollowUp unchanged.
                            if (progress + 1 == target) {
                                needsFollowUp = true;
                            }
                            found = true;
                            break;
                        }
                    }
                }
                StatsBase item = null;
                if (!found) {
                    // A new serial becomes a new bag entry. Its difficulty-4 credit raises
                    // dropCount by one without comparing it with dropTarget, and needsFollowUp is
                    // left as it is.
                    item = StatsBase.create(code);
                    item.setTimestamp(itemId);
                    item.setGold(amount);
                    item.setRandomLevel(randomLevel);
                    item.setItemLevel(itemLevel);
                    getInstance().role.bag.addElement(item);
                    if (Integer.parseInt(code) > 1000) {
                        int q = 0;
                        int taskCount = role.acceptedTasks.size();
                        for (int p = 0; p < taskCount; p++) {
                            String taskKey = ((LevelData) role.acceptedTasks.elementAt(p)).getDropItem();
                            if (((LevelData) role.acceptedTasks.elementAt(p)).getDifficulty() == 4 && taskKey != null && taskKey.equals(code)) {
                                int dropCount = ((LevelData) role.acceptedTasks.elementAt(p)).getDropCount();
                                ((LevelData) role.acceptedTasks.elementAt(p)).setDropCount(dropCount + 1);
                                break;
                            }
                        }
                    }
                    game.chatBuffer.append(item.getName() + ",");
                    // The check follows the add, so bagFull is raised from the 21st entry on.
                    if (getInstance().role.bag.size() > 20) {
                        bagFull = true;
                    }
                }
            }
            // The level flag comes after every item entry. oldMoney is taken here, after the
            // items, so the reported gain covers only the money field that follows.
            String levelFlag = reader.readString();
            int oldMoney = getInstance().role.money;
            if (levelFlag.equals("1")) {
                // A level-up replaces 17 stat fields from the packet, in the order readRoleInfo
                // reads them. refreshEquipment then adds the equipment bonuses back, and
                // resetTasksIfLevel may drop the task lists.
                getInstance().role.rank = reader.readIntString();
                getInstance().role.minAttack = reader.readIntString();
                getInstance().role.maxAttack = reader.readIntString();
                getInstance().role.minDefence = reader.readIntString();
                getInstance().role.maxDefence = reader.readIntString();
                getInstance().role.minMagicAttack = reader.readIntString();
                getInstance().role.maxMagicAttack = reader.readIntString();
                getInstance().role.minMagicDefence = reader.readIntString();
                getInstance().role.maxMagicDefence = reader.readIntString();
                getInstance().role.hp = reader.readIntString();
                getInstance().role.maxHp = reader.readIntString();
                getInstance().role.mp = reader.readIntString();
                getInstance().role.maxMp = reader.readIntString();
                getInstance().role.exp = reader.readIntString();
                getInstance().role.nextExp = reader.readIntString();
                getInstance().role.money = reader.readIntString();
                getInstance().role.maxQili = reader.readIntString();
                game.chatBuffer.append("您升到了:" + getInstance().role.rank + "级,");
                refreshEquipment();
                resetTasksIfLevel();
            } else {
                getInstance().role.money = reader.readIntString();
                System.out.println("Player don't level up!");
            }
            // Worked: with 100 money before and 160 after, 60 is reported. A level-up that lowers
            // money gives a negative gain.
            int gained = getInstance().role.money - oldMoney;
            game.chatBuffer.append("得到金钱：" + gained);
        } else {
            // The first int is read and discarded. The second replaces exp outright.
            int exp = reader.readIntString();
            role.exp = reader.readIntString();
            // The message choice depends only on rank being above 10. No field other than exp
            // changes in this branch.
            if (role.rank > 10) {
                game.chatBuffer.append("减少经验1%，自动返回城中。");
            } else {
                game.chatBuffer.append("自动返回城中。");
            }
        }
        // The buffer is posted and then swapped for a new one, so the next reward starts empty.
        game.messageBar.addMessage(game.chatBuffer.toString(), 1);
        game.chatBuffer = null;
        game.chatBuffer = new StringBuffer();
        // The follow-up request runs only on the map (screen 9) and while exitState is negative.
        // Otherwise needsFollowUp stays set for a later call (endFight opens one left during its
        // teardown). The bag-full screen is shown only when no follow-up was sent.
        if (needsFollowUp && game.currentScreen == 9 && game.exitState < 0) {
            getInstance().game.openTaskDialog(43, 1, "", followUpText, null);
            needsFollowUp = false;
        } else if (bagFull && game.currentScreen != 2) {
            game.subScreen = 28;
            game.bagFull = true;
            bagFull = false;
        }
        printItems();
    }

    /**
     * Flag 0 carries a full skill record that replaces the known skill with the same id. The
     * updated skill moves to the end of skills. A skill whose id is not already known is not
     * added. Flag 1 carries nothing more, and any other flag throws, leaving the rest of the
     * packet unread.
     */
    public void readTaskUpdate(PacketReader reader) throws Exception {
        int flag = reader.readIntString();
        switch (flag) {
            case 0:
                ItemStats skill = new ItemStats();
                skill.setId(reader.readString());
                skill.setLevel(reader.readIntString());
                skill.setName(reader.readString());
                skill.setNeedLevel(reader.readIntString());
                skill.setUseMp(reader.readIntString());
                skill.setNbs(reader.readIntString());
                skill.setNjf(reader.readIntString());
                skill.setNwt(reader.readIntString());
                skill.setMbs(reader.readIntString());
                skill.setMjf(reader.readIntString());
                skill.setMwt(reader.readIntString());
                skill.setCurrentExp(0);
                skill.setNextExp(reader.readIntString());
                skill.setDescription("有待生成");
                for (int i = 0; i < role.skills.size(); i++) {
                    if (((ItemStats) role.skills.elementAt(i)).getId().equals(skill.getId())) {
                        role.skills.removeElementAt(i);
                        role.skills.addElement(skill);
                        return;
                    }
                }
                break;
            case 1:
                System.out.println("Cann't levelup!");
                break;
            default:
                throw new Exception();
        }
    }

    /**
     * Reads the full role record in wire order: four identity strings, x and y, nickname,
     * reputation, guild, pk, the eight slot codes from weapon to ring2, then 17 stat ints. The
     * previous player sprite gets tick() before it is replaced. entryX and entryY hold the
     * position.
     */
    public void readRoleInfo(PacketReader reader) throws Exception {
        // Every field is read into locals before the old sprite is touched, so a short packet
        // throws while the previous player is still in place.
        String name = reader.readString();
        String sex = reader.readString();
        String job = reader.readString();
        String area = reader.readString();
        int x = reader.readIntString();
        int y = reader.readIntString();
        String nickname = reader.readString();
        int reputation = reader.readIntString();
        String guild = reader.readString();
        int pk = reader.readIntString();
        String weapon = reader.readString();
        String hat = reader.readString();
        String neck = reader.readString();
        String cloth = reader.readString();
        String hand1 = reader.readString();
        String hand2 = reader.readString();
        String ring1 = reader.readString();
        String ring2 = reader.readString();
        int rank = reader.readIntString();
        int minAttack = reader.readIntString();
        int maxAttack = reader.readIntString();
        int minDefence = reader.readIntString();
        int maxDefence = reader.readIntString();
        int minMagicAttack = reader.readIntString();
        int maxMagicAttack = reader.readIntString();
        int minMagicDefence = reader.readIntString();
        int maxMagicDefence = reader.readIntString();
        int hp = reader.readIntString();
        int maxHp = reader.readIntString();
        int mp = reader.readIntString();
        int maxMp = reader.readIntString();
        int exp = reader.readIntString();
        int nextExp = reader.readIntString();
        int money = reader.readIntString();
        int maxQili = reader.readIntString();
        if (role != null) {
            role.tick();
            role = null;
        }
        // sex must be numeric, because it picks the player sprite type, as it does for other roles
        // in readRoleList.
        role = PlayerSprite.createForType(Integer.parseInt(sex));
        role.spriteName = name;
        role.sex = sex;
        role.job = job;
        role.areaCode = area;
        role.entryX = x;
        role.entryY = y;
        role.nickname = nickname;
        role.reputation = reputation;
        role.guild = guild;
        role.pk = pk;
        role.weaponCode = weapon;
        role.hatCode = hat;
        role.neckCode = neck;
        role.clothCode = cloth;
        role.hand1Code = hand1;
        role.hand2Code = hand2;
        role.ring1Code = ring1;
        role.ring2Code = ring2;
        role.rank = rank;
        role.minAttack = minAttack;
        role.maxAttack = maxAttack;
        role.minDefence = minDefence;
        role.maxDefence = maxDefence;
        role.minMagicAttack = minMagicAttack;
        role.maxMagicAttack = maxMagicAttack;
        role.minMagicDefence = minMagicDefence;
        role.maxMagicDefence = maxMagicDefence;
        role.hp = hp;
        role.maxHp = maxHp;
        role.mp = mp;
        role.maxMp = maxMp;
        role.exp = exp;
        role.nextExp = nextExp;
        role.money = money;
        role.maxQili = maxQili;
        System.out.println("Role Name: " + role.spriteName);
        System.out.println("Role Sex: " + role.sex);
        System.out.println("Role Job: " + role.job);
        System.out.println("Role AreaCode: " + role.areaCode);
        System.out.println("Role X: " + role.entryX);
        System.out.println("Role Y: " + role.entryY);
        System.out.println("Cheng hao: " + role.nickname);
        System.out.println("Sheng wang: " + role.reputation);
        System.out.println("Bang pai: " + role.guild);
        System.out.println("PK: " + role.pk);
        System.out.println("Weapon: " + role.weaponCode);
        System.out.println("Hat: " + role.hatCode);
        System.out.println("Neck: " + role.neckCode);
        System.out.println("Cloth: " + role.clothCode);
        System.out.println("Hand1: " + role.hand1Code);
        System.out.println("Hand2: " + role.hand2Code);
        System.out.println("Ring1: " + role.ring1Code);
        System.out.println("Ring2: " + role.ring2Code);
        System.out.println("Level: " + role.rank);
        System.out.println("Min Attack: " + role.minAttack);
        System.out.println("Max Attack: " + role.maxAttack);
        System.out.println("Min Defence: " + role.minDefence);
        System.out.println("Max Defence: " + role.maxDefence);
        System.out.println("MMin Attack: " + role.minMagicAttack);
        System.out.println("MMax Attack: " + role.maxMagicAttack);
        System.out.println("MMin Defence: " + role.minMagicDefence);
        System.out.println("MMax Defence: " + role.maxMagicDefence);
        System.out.println("Cur hp: " + role.hp);
        System.out.println("Max hp: " + role.maxHp);
        System.out.println("Cur mp: " + role.mp);
        System.out.println("Max mp: " + role.maxMp);
        System.out.println("Current Exp: " + role.exp);
        System.out.println("Next Exp: " + role.nextExp);
        System.out.println("Money: " + role.money);
        System.out.println("MaxQili: " + role.maxQili);
        // The sprite is placed after every field is stored. loadMap later places it at entryX and
        // entryY again.
        role.setPosition(x, y);
        game.showLoading("角色信息下载成功, 正在初始化地图数据");
        // The role-read token goes out last, after the loading message is shown.
        NetManager.getInstance().send(TokenCodes.EVENT_ROLE_READ);
    }

    /**
     * Replaces the other roles with those in the packet and keeps at most six. Each entry has
     * name, sex, job, area, x and y, and the actor's spawn, reset and target all start at that
     * point, so it stands still. At i 6 the seventh actor is built and the loop ends before adding
     * it. Afterwards rolesReady is set, mapLoadStage becomes 1, and the players-read token goes
     * out. The local variable role shadows the field throughout this method.
     */
    public void readRoleList(PacketReader reader) throws Exception {
        int count = reader.readIntString();
        System.out.println("Role num: " + count);
        String name = null;
        String sex = null;
        String job = null;
        String area = null;
        int x = 0;
        int y = 0;
        ActorSprite role = null;
        // The old list is dropped once no paint, sync or move pass holds it.
        waitAndClearRoles();
        // The new list is assigned after waitAndClearRoles has released the lock, so paint and
        // advance may find roles null until this line. Both check for null.
        roles = new Vector();
        for (int i = 0; i < count; i++) {
            name = reader.readString();
            sex = reader.readString();
            job = reader.readString();
            area = reader.readString();
            x = reader.readIntString();
            y = reader.readIntString();
            System.out.println("Role Name: " + name);
            System.out.println("Role Sex: " + sex);
            System.out.println("Role Job: " + job);
            System.out.println("Role AreaCode: " + area);
            System.out.println("Role X: " + x);
            System.out.println("Role Y: " + y);
            role = ActorSprite.createByType(Integer.parseInt(sex));
            role.spriteName = name;
            role.sex = sex;
            role.job = job;
            role.areaCode = area;
            role.spawnX = x;
            role.spawnY = y;
            role.resetX = role.spawnX;
            role.resetY = role.spawnY;
            role.targetX = role.spawnX;
            role.targetY = role.spawnY;
            role.setPosition(x, y);
            if (i > 5) {
                break;
            }
            roles.addElement(role);
        }
        game.rolesReady = true;
        game.mapLoadStage = 1;
        NetManager.getInstance().send(TokenCodes.EVENT_PLAYERS_READ);
    }

    public void readFriends(PacketReader reader) throws Exception {
        int count = reader.readIntString();
        System.out.println("Friend num: " + count);
        for (int i = 0; i < count; i++) {
        }
        onEventDone();
    }

    /**
     * Each entry has five fields: serial, code, random level, item level, count. Every item goes
     * through addItemToBag, so equipped serials land in equipped. The equipment bonuses are applied
     * once after the whole list.
     */
    public void readItems(PacketReader reader) throws Exception {
        long itemId;
        String code;
        int randomLevel;
        int amount;
        StatsBase item = null;
        int count = reader.readIntString();
        System.out.println("Item type num: " + count);
        for (int i = 0; i < count; i++) {
            itemId = reader.readLongString();
            code = reader.readString();
            randomLevel = reader.readIntString();
            // Unlike applyItemDelta and applyBattleReward, the item level is on the wire here, and
            // every entry is built fresh rather than merged into an existing stack.
            int itemLevel = reader.readIntString();
            amount = reader.readIntString();
            System.out.println("Item num: " + amount);
            item = null;
            item = StatsBase.create(code);
            item.setTimestamp(itemId);
            item.setGold(amount);
            item.setRandomLevel(randomLevel);
            item.setItemLevel(itemLevel);
            System.out.println("物品名称：：" + item.getName());
            addItemToBag(item);
        }
        refreshEquipment();
    }

    /**
     * Appends each record to the role's skills without checking for known ids. A record has 13
     * fields: the 12 that readSkill reads, plus the current exp just before the next exp.
     */
    public void readSkills(PacketReader reader) throws Exception {
        ItemStats skill = null;
        int count = reader.readIntString();
        System.out.println("Item num: " + count);
        for (int i = 0; i < count; i++) {
            skill = new ItemStats();
            skill.setId(reader.readString());
            skill.setLevel(reader.readIntString());
            skill.setName(reader.readString());
            skill.setNeedLevel(reader.readIntString());
            skill.setUseMp(reader.readIntString());
            skill.setNbs(reader.readIntString());
            skill.setNjf(reader.readIntString());
            skill.setNwt(reader.readIntString());
            skill.setMbs(reader.readIntString());
            skill.setMjf(reader.readIntString());
            skill.setMwt(reader.readIntString());
            skill.setCurrentExp(reader.readIntString());
            skill.setNextExp(reader.readIntString());
            skill.setDescription("有待生成");
            getInstance().role.skills.addElement(skill);
        }
    }

    /**
     * Applies a task item list whose entries have three fields: serial, code and count. A serial
     * already in the bag adds to its count. A new serial becomes an item with random and item
     * level 0, added only while the bag holds fewer than 20 entries. At 20 the method returns at
     * once, so that item and any later entries are not applied. Names of applied items go into
     * chatBuffer with no separator.
     */
    public void readTaskItems(PacketReader reader) throws Exception {
        long itemId;
        String code;
        int randomLevel;
        int itemLevel;
        int amount;
        StatsBase item = null;
        int count = reader.readIntString();
        System.out.println("Get task item num::" + count);
        for (int i = 0; i < count; i++) {
            itemId = reader.readLongString();
            code = reader.readString();
            randomLevel = 0;
            itemLevel = 0;
            amount = reader.readIntString();
            boolean found = false;
            int size = getInstance().role.bag.size();
            for (int j = 0; j < size; j++) {
                item = (StatsBase) getInstance().role.bag.elementAt(j);
                if (item.getTimestamp() == itemId) {
                    int gold = item.getGold();
                    ((StatsBase) getInstance().role.bag.elementAt(j)).setGold(gold + amount);
                    found = true;
                    game.chatBuffer.append(item.getName());
                    break;
                }
            }
            item = null;
            if (!found) {
                item = StatsBase.create(code);
                item.setTimestamp(itemId);
                item.setGold(amount);
                item.setRandomLevel(randomLevel);
                item.setItemLevel(itemLevel);
                if (getInstance().role.bag.size() >= 20) {
                    return;
                }
                getInstance().role.bag.addElement(item);
                game.chatBuffer.append(item.getName());
            }
        }
    }

    /**
     * Applies a task reward. Type 1 is money, type 2 is exp with an optional level-up block, and
     * type 3 is item entries. Any other type reads no reward fields. A task key always follows,
     * and the matching task moves from the accepted list (acceptedTasks) to the
     * completed list (completedTasks).
     */
    public void readTaskResult(PacketReader reader) throws Exception {
        int gold;
        int exp;
        int itemNum;
        // The first int picks the reward type. Each listed branch clears subScreen and the task
        // dialog's request state and sets the message text. The key read below follows whichever
        // branch ran.
        switch (reader.readIntString()) {
            case 1: {
                gold = reader.readIntString();
                String text = new StringBuffer().append("\u5f97\u5230").append(gold).append("\u91d1\u94b1").toString();
                game.subScreen = -1;
                game.taskDialog.requesting = false;
                game.setMessageText(text);
                role.money += gold;
                break;
            }
            case 2: {
                exp = reader.readIntString();
                role.exp += exp;
                String levelFlag = reader.readString();
                // On a level-up the 17 stat fields are overwritten in readRoleInfo order and the
                // equipment bonuses are added back. Otherwise a single int replaces exp. Either
                // way exp ends as the value from the packet, so the addition above does not
                // survive.
                if (levelFlag.equals("1")) {
                    getInstance().role.rank = reader.readIntString();
                    getInstance().role.minAttack = reader.readIntString();
                    getInstance().role.maxAttack = reader.readIntString();
                    getInstance().role.minDefence = reader.readIntString();
                    getInstance().role.maxDefence = reader.readIntString();
                    getInstance().role.minMagicAttack = reader.readIntString();
                    getInstance().role.maxMagicAttack = reader.readIntString();
                    getInstance().role.minMagicDefence = reader.readIntString();
                    getInstance().role.maxMagicDefence = reader.readIntString();
                    getInstance().role.hp = reader.readIntString();
                    getInstance().role.maxHp = reader.readIntString();
                    getInstance().role.mp = reader.readIntString();
                    getInstance().role.maxMp = reader.readIntString();
                    getInstance().role.exp = reader.readIntString();
                    getInstance().role.nextExp = reader.readIntString();
                    getInstance().role.money = reader.readIntString();
                    getInstance().role.maxQili = reader.readIntString();
                    System.out.println("Level up \n");
                    System.out.println("Level UP: " + getInstance().role.rank);
                    System.out.println("Min Attack: " + getInstance().role.minAttack);
                    System.out.println("Max Attack: " + getInstance().role.maxAttack);
                    System.out.println("Min Defence: " + getInstance().role.minDefence);
                    System.out.println("Max Defence: " + getInstance().role.maxDefence);
                    System.out.println("MMin Attack: " + getInstance().role.minMagicAttack);
                    System.out.println("MMax Attack: " + getInstance().role.maxMagicAttack);
                    System.out.println("MMin Defence: " + getInstance().role.minMagicDefence);
                    System.out.println("MMax Defence: " + getInstance().role.maxMagicDefence);
                    System.out.println("Cur Hp: " + getInstance().role.hp);
                    System.out.println("Max Hp: " + getInstance().role.maxHp);
                    System.out.println("Cur MP: " + getInstance().role.mp);
                    System.out.println("Max MP: " + getInstance().role.maxMp);
                    System.out.println("Cur Exp:" + getInstance().role.exp);
                    System.out.println("Next Exp:" + getInstance().role.nextExp);
                    System.out.println("Money: " + getInstance().role.money);
                    System.out.println("Max Qili: " + getInstance().role.maxQili);
                    System.out.println("Level up end.\n");
                    refreshEquipment();
                    resetTasksIfLevel();
                } else {
                    getInstance().role.exp = reader.readIntString();
                    System.out.println("Player don't level up!");
                }
                if (levelFlag.equals("1")) {
                    game.subScreen = -1;
                    game.taskDialog.requesting = false;
                    String levelText = new StringBuffer().append("\u5f97\u5230").append(exp).append("\u7ecf\u9a8c,\u60a8\u5347\u5230\u4e86\uff1a").append(role.rank).append("\u7ea7").toString();
                    game.setMessageText(levelText);
                } else {
                    game.subScreen = -1;
                    game.taskDialog.requesting = false;
                    String expText = new StringBuffer().append("\u5f97\u5230").append(exp).append("\u7ecf\u9a8c").toString();
                    game.setMessageText(expText);
                }
                break;
            }
            case 3: {
                itemNum = reader.readIntString();
                String text = "";
                StatsBase item = null;
                for (int i = 0; i < itemNum; i++) {
                    // Item entries here have five fields, the same as readItems. A serial already
                    // in the bag adds to its count, and a new one is appended with no size check.
                    // bagFull is raised when the bag holds more than 20 entries.
                    long itemId = reader.readLongString();
                    String code = reader.readString();
                    int randomLevel = reader.readIntString();
                    int itemLevel = reader.readIntString();
                    int amount = reader.readIntString();
                    boolean found = false;
                    int size = getInstance().role.bag.size();
                    if (size != 0) {
                        for (int j = 0; j < size; j++) {
                            item = (StatsBase) getInstance().role.bag.elementAt(j);
                            if (item.getTimestamp() == itemId) {
                                int gold2 = item.getGold();
                                ((StatsBase) getInstance().role.bag.elementAt(j)).setGold(gold2 + amount);
                                text = new StringBuffer().append(text).append(((StatsBase) getInstance().role.bag.elementAt(j)).getName()).toString();
                                found = true;
                                break;
                            }
                        }
                    }
                    item = null;
                    if (!found) {
                        item = StatsBase.create(code);
                        item.setTimestamp(itemId);
                        item.setGold(amount);
                        item.setRandomLevel(randomLevel);
                        item.setItemLevel(itemLevel);
                        getInstance().role.bag.addElement(item);
                        text = new StringBuffer().append(text).append(item.getName()).toString();
                    }
                    if (getInstance().role.bag.size() > 20) {
                        bagFull = true;
                    }
                }
                game.subScreen = -1;
                game.taskDialog.requesting = false;
                String gotText = new StringBuffer().append("\u5f97\u5230").append(text).toString();
                game.setMessageText(gotText);
                break;
            }
        }
        // The key is matched over the accepted list. A key that is not accepted leaves both lists
        // unchanged and only prints a line.
        String key = reader.readString();
        int size = role.acceptedTasks.size();
        boolean found = false;
        LevelData task = null;
        for (int i = 0; i < size; i++) {
            if (((LevelData) role.acceptedTasks.elementAt(i)).getKey().equals(key)) {
                task = (LevelData) role.acceptedTasks.elementAt(i);
                found = true;
                break;
            }
        }
        if (found) {
            role.acceptedTasks.removeElement(task);
            role.completedTasks.addElement(task);
        } else {
            System.out.println("\u5b8c\u6210\u4efb\u52a1player\u5c5e\u6027\u6709\u8bef");
        }
        // messageShowing is set for every reward type, including one that read no reward fields.
        game.messageShowing = true;
    }

    /**
     * Reads two key lists. Entries in the first move from tasks to the accepted list. For type 3
     * they carry progress into killCount, and for type 4 into dropCount, the same fields sendSnapshot
     * reports. The second list moves tasks to the completed list. Unknown keys are skipped, and
     * their fields have already been consumed. tasks must already be built by loadTasks.
     */
    public void readTaskStatus(PacketReader reader) throws Exception {
        int count = reader.readIntString();
        int i;
        for (i = 0; i < count; i++) {
            String key = reader.readString();
            int type = reader.readIntString();
            // Every accepted entry carries key, type and value. The value is kept only for types 3
            // and 4.
            int value = reader.readIntString();
            LevelData task = null;
            int size = tasks.size();
            for (int j = 0; j < size; j++) {
                if (((LevelData) tasks.elementAt(j)).getKey().equals(key)) {
                    task = (LevelData) tasks.elementAt(j);
                    break;
                }
            }
            if (task != null) {
                if (type == 3) {
                    task.setKillCount(value);
                } else if (type == 4) {
                    task.setDropCount(value);
                }
                getInstance().role.acceptedTasks.addElement(task);
                // The template is removed after the inner search has ended, so the search indexes
                // stay valid. Each key moves at most one template.
                tasks.removeElement(task);
            }
        }
        count = reader.readIntString();
        for (i = 0; i < count; i++) {
            String key = reader.readString();
            LevelData task = null;
            int size = tasks.size();
            for (int j = 0; j < size; j++) {
                if (((LevelData) tasks.elementAt(j)).getKey().equals(key)) {
                    task = (LevelData) tasks.elementAt(j);
                    break;
                }
            }
            if (task != null) {
                getInstance().role.completedTasks.addElement(task);
                tasks.removeElement(task);
            }
        }
    }

    public void readMapUpdate(PacketReader reader) throws Exception {
        String name;
        String sex;
        String job;
        String areaCode;
        int x;
        int y;
        // Spins in 10 ms sleeps until no paint, advance or clear pass holds the role list. Setting
        // syncing afterwards makes paint skip other roles and makes advance wait until syncing
        // returns to 0.
        synchronized (this) {
            while (drawing == 1 || moving == 1 || clearing == 1) {
                try {
                    Thread.currentThread();
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
            syncing = 1;
        }
        // Each entry has name, sex, job, area and x, y. A known name is moved. An unknown name is
        // added only while the list holds five or fewer, so the list grows to six at most.
        int count = reader.readIntString();
        for (int i = 0; i < count; i++) {
            name = reader.readString();
            sex = reader.readString();
            job = reader.readString();
            areaCode = reader.readString();
            x = reader.readIntString();
            y = reader.readIntString();
            ActorSprite actor = findRole(name);
            if (actor == null) {
                if (roles.size() <= 5) {
                    addRole(name, sex, job, areaCode, x, y);
                }
            } else {
                moveRole(actor, x, y);
            }
        }
        // After the loop, the updated and new actors sit at the end of the list, so removing size
        // - count entries from the front drops the roles that were not in this packet. Worked:
        // roles A, B, C, D and a packet naming B, D and E give A, C, B, D, E, and five minus three
        // removes A and C.
        int size = roles.size();
        for (int i = 0; i < size - count; i++) {
            if (roles.size() > 0) {
                roles.removeElementAt(0);
            }
        }
        // syncing is cleared without the lock. An exception while reading leaves it at 1 until
        // resetFlags runs.
        syncing = 0;
    }

    /**
     * Sets the reported point as both spawn and target, flips preferHorizontal, clears the actor's
     * queue and moves the actor to the end of roles. The trimming in readMapUpdate relies on that
     * last step. resetX and resetY keep the values readRoleList gave.
     */
    private void moveRole(ActorSprite actor, int x, int y) {
        actor.spawnX = x;
        actor.spawnY = y;
        actor.targetX = actor.spawnX;
        actor.targetY = actor.spawnY;
        actor.preferHorizontal = !actor.preferHorizontal;
        actor.resetQueue();
        roles.removeElement(actor);
        roles.addElement(actor);
    }

    public void setGame(MainCanvas game) {
        this.game = game;
    }

    /**
     * Stores the map extent in pixels, not the view size: these are the bounds scrollView clamps
     * against. The view size comes from setViewport.
     */
    public void setViewSize(int width, int height) {
        mapWidth = width;
        mapHeight = height;
    }

    /**
     * Only negative sizes are rejected. The origin may be negative, as the one loadMap computes
     * from the entry point can be.
     */
    public void setViewport(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Puts an item either into the equipped list or into the bag. An item is
     * matched to a slot when its serial, as a string, equals a slot code. An equipped entry always
     * has a count of 1. Slots A to D take one copy, and the rest of the stack stays in the bag.
     * For example, a stack of 3 equipped in slot A leaves 1 equipped copy plus the same item with
     * count 2 in the bag.
     */
    private void addItemToBag(StatsBase item) {
        // Slot codes are compared with the serial's decimal string, so an item counts as equipped
        // only when a slot code equals its serial.
        String code = String.valueOf(item.getTimestamp());
        if (code.equals(role.weaponCode) || code.equals(role.hatCode) ||
            code.equals(role.neckCode) || code.equals(role.clothCode)) {
            if (item.getGold() == 1) {
                getInstance().role.equipped.addElement(item);
            } else {
                StatsBase copy = StatsBase.create(item.getDataName());
                copy.setTimestamp(item.getTimestamp());
                copy.setGold(1);
                copy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                copy.setItemLevel(((ZoneStats) item).getItemLevel());
                getInstance().role.equipped.addElement(copy);
                item.setGold(item.getGold() - 1);
                getInstance().role.bag.addElement(item);
            }
        } else if (!code.equals(role.hand1Code) && !code.equals(role.hand2Code)) {
            if (code.equals(role.ring1Code) || code.equals(role.ring2Code)) {
                // When both ring slots hold the same serial, two single copies are equipped.
                // Worked: a stack of 3 equips two copies and leaves the item with count 1 in the
                // bag. A stack of 1 or 2 still equips two copies and puts nothing in the bag.
                if (role.ring1Code.equals(role.ring2Code)) {
                    for (int i = 1; i <= 2; i++) {
                        StatsBase copy = StatsBase.create(item.getDataName());
                        copy.setTimestamp(item.getTimestamp());
                        copy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                        copy.setItemLevel(((ZoneStats) item).getItemLevel());
                        copy.setGold(1);
                        getInstance().role.equipped.addElement(copy);
                    }
                    if (item.getGold() > 2) {
                        item.setGold(item.getGold() - 2);
                        getInstance().role.bag.addElement(item);
                    }
                } else if (item.getGold() == 1) {
                    getInstance().role.equipped.addElement(item);
                } else {
                    StatsBase copy = StatsBase.create(item.getDataName());
                    copy.setTimestamp(item.getTimestamp());
                    copy.setGold(1);
                    copy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                    copy.setItemLevel(((ZoneStats) item).getItemLevel());
                    getInstance().role.equipped.addElement(copy);
                    item.setGold(item.getGold() - 1);
                    getInstance().role.bag.addElement(item);
                }
            } else if (getInstance().role.bag.size() < 20) {
                getInstance().role.bag.addElement(item);
            }
        } else if (role.hand1Code.equals(role.hand2Code)) {
            for (int i = 1; i <= 2; i++) {
                StatsBase copy = StatsBase.create(item.getDataName());
                copy.setTimestamp(item.getTimestamp());
                copy.setGold(1);
                copy.setRandomLevel(((ZoneStats) item).getRandomLevel());
                copy.setItemLevel(((ZoneStats) item).getItemLevel());
                getInstance().role.equipped.addElement(copy);
            }
            if (item.getGold() > 2) {
                item.setGold(item.getGold() - 2);
                getInstance().role.bag.addElement(item);
            }
        } else if (item.getGold() == 1) {
            getInstance().role.equipped.addElement(item);
        } else {
            StatsBase copy = StatsBase.create(item.getDataName());
            copy.setTimestamp(item.getTimestamp());
            copy.setGold(1);
            copy.setRandomLevel(((ZoneStats) item).getRandomLevel());
            copy.setItemLevel(((ZoneStats) item).getItemLevel());
            getInstance().role.equipped.addElement(copy);
            item.setGold(item.getGold() - 1);
            getInstance().role.bag.addElement(item);
        }
    }

    /**
     * Reads and drops one three-field entry per count (serial, code and an int), so the reader
     * ends up past the list.
     */
    public void skipItems(PacketReader reader) throws Exception {
        int count = reader.readIntString();
        System.out.println("Get task item num::" + count);
        for (int i = 0; i < count; i++) {
            reader.readLongString();
            reader.readString();
            reader.readIntString();
            getInstance().role.bag.size();
        }
    }

    /**
     * Steps one frame. The local player acts first, then the monsters update, then the other roles
     * animate under the busy-flag protocol. delta reaches only the local player's act.
     */
    public void advance(int delta) {
        Monster monster;
        ActorSprite actor;
        if (role != null) {
            role.act(delta);
            // A pending skip ends this call after the player has acted, so the monsters and the
            // other roles pause for one frame.
            if (skipNextUpdate) {
                skipNextUpdate = false;
                return;
            }
        }
        if (monsters != null) {
            for (int i = 0; i < monsters.size(); i++) {
                monster = (Monster) monsters.elementAt(i);
                monster.update();
            }
        }
        // Waits for a paint, a role update or a clear to finish, then marks moving, so that those
        // passes keep off the list while each actor updates. moving is cleared without the lock
        // once the loop ends.
        synchronized (this) {
            while (drawing == 1 || syncing == 1 || clearing == 1) {
                try {
                    Thread.currentThread();
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }
            moving = 1;
        }
        if (roles != null) {
            for (int i = 0; i < roles.size(); i++) {
                actor = (ActorSprite) roles.elementAt(i);
                actor.updateSprite();
            }
        }
        moving = 0;
    }
}
