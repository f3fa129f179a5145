/*
 * Stand-in for the servers that are not part of this project: the game server (RequestSender:
 * /MobModule/loginpro? and /MobModule/playing?), the account server (LoginTask: /gamev/all.mo) and
 * the prop service (PropUploader: /PostToGet/proxy). It is a plain test double with a tiny world,
 * not a rebuild of those servers. JDK only.
 *
 *   java stubs/StandInServer.java 8080        (listens on 127.0.0.1:8080)
 *
 * The game reaches it through the JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8080), so requests arrive with absolute URLs such as
 * POST http://10.0.0.172:80/MobModule/loginpro? and are told apart by their path only. It never
 * connects anywhere. Tests start it in-process with start(port) and end it with stop(server).
 *
 * Game packets (app.net.packet): request = command byte + fields; reply = command byte, status
 * byte (0 = success), fields. A string is UTF-8 followed by two zero bytes; numbers are decimal
 * strings (readIntString/readLongString), except the map header of replies 54 and 15, which
 * MainCanvas reads with readInt: 4-byte little-endian ints. A blob is a little-endian int length
 * followed by the bytes. Everything lives in memory.
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class StandInServer {

    // ---- Status values, as in app.tokens.TokenCodes ----------------------------------------
    static final int OK = 0;               // RESULT_OK = SUCCESS = REGISTER_OK = REPLY_OK
    static final int RESULT_FAILED = 1;
    static final int WRONG_PASSWORD = 4;
    static final int INVALID_ACCOUNT = 5;  // = WRONG_CREDENTIALS
    static final int NAME_EXISTS = 7;
    static final int PHONE_MISMATCH = 8;
    static final int ENTER_FAILED = 9;
    static final int SESSION_ERROR = 10;
    static final int NO_SUCH_PLAYER = 11;
    static final int PLAYER_OFFLINE = 12;

    /** Version of the client that needs no upgrade (request 59); another one gets apkState 1. */
    public static volatile String clientVersion = "1.2.14";
    /** The last body of each game command, for tests that check what the game sent. */
    public static final Map<Integer, byte[]> lastRequest = new java.util.concurrent.ConcurrentHashMap<>();
    /** Tests: the next badCount requests of command badCommand get badReply, unhandled. */
    public static volatile int badCommand, badCount;
    public static volatile byte[] badReply;
    static final long ONLINE_MS = 60000;
    static final String TOWN = "1";

    // ---- Start and stop ---------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, true);
        System.out.println("Stand-in server (game, account, prop) on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, false);
    }

    public static void stop(HttpServer server) {
        server.stop(0);
    }

    static HttpServer start(int port, boolean log) throws IOException {
        StandInServer world = new StandInServer();
        world.log = log;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ex -> {
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                String path = ex.getRequestURI().getPath();
                byte[] reply;
                String type = "application/octet-stream";
                synchronized (world) {
                    if (path.startsWith("/gamev")) {
                        reply = world.account(body);
                    } else if (path.startsWith("/PostToGet")) {
                        reply = world.prop(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        type = "text/plain; charset=UTF-8";
                    } else if (path.startsWith("/MobModule") && body.length > 0) {
                        reply = world.game(body);
                    } else {
                        reply = null;
                    }
                }
                if (reply == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", type);
                    ex.sendResponseHeaders(200, reply.length);
                    ex.getResponseBody().write(reply);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    // ---- Packet reading and writing ---------------------------------------------------------

    /** Reads a request: strings up to a zero byte and two zero bytes skipped. */
    static final class In {
        final byte[] d;
        int p;

        In(byte[] d) { this.d = d; }
        boolean more() { return p < d.length; }
        int u8() { return more() ? d[p++] & 0xFF : 0; }

        String s() {
            int e = p;
            while (e < d.length && d[e] != 0) {
                e++;
            }
            String r = new String(d, p, e - p, StandardCharsets.UTF_8);
            p = Math.min(d.length, e + 2);
            return r;
        }

        int i() { return (int) l(); }

        long l() {
            try {
                return Long.parseLong(s().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        List<String> rest() {
            List<String> r = new ArrayList<>();
            while (more()) {
                r.add(s());
            }
            return r;
        }
    }

    /** Builds a reply: command byte and status byte, then fields. */
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out(int cmd, int status) {
            b.write(cmd);
            b.write(status);
        }

        Out u8(int v) { b.write(v); return this; }

        /** A string, or a number as a decimal string (readString, readIntString, readLongString). */
        Out s(Object v) {
            byte[] x = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
            b.write(x, 0, x.length);
            b.write(0);
            b.write(0);
            return this;
        }

        /** Binary little-endian int (PacketReader.readInt). */
        Out i32(int v) {
            for (int i = 0; i < 4; i++) b.write(v >> (8 * i));
            return this;
        }

        Out blob(byte[] d) {
            i32(d.length);
            b.write(d, 0, d.length);
            return this;
        }

        Out stats(Role r) {
            for (int v : r.stats()) s(v);
            return this;
        }

        byte[] bytes() { return b.toByteArray(); }
    }

    static byte[] reply(int cmd, int status) { return new Out(cmd, status).bytes(); }

    /**
     * A request of NetManager's forms with the player's position: x, y, then one number (or
     * four), then three strings (or six), all as text; a null string is an empty one.
     */
    static final class PosReq {
        final int n1;
        final List<String> s;

        PosReq(In in, int numbers) {
            in.i(); // x
            in.i(); // y
            n1 = in.i();
            for (int i = 1; i < numbers - 2; i++) in.i();
            s = in.rest();
        }

        String get(int i) { return i < s.size() ? s.get(i) : ""; }
    }

    static String arg(List<String> f, int i) { return i < f.size() ? f.get(i) : ""; }

    static int intArg(List<String> f, int i) {
        try {
            return Integer.parseInt(arg(f, i).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- The world: maps, items, skills, tasks ----------------------------------------------

    static final class MapDef {
        String code, title;
        int monsterPics;
        byte[] rec1, rec2, rec3, rec4, monsterCfg;
        int offBase, offOverlay;
        int entryX, entryY;
    }

    static final Map<String, MapDef> MAPS = new HashMap<>();
    static byte[][] npcPics, malePics, femalePics;
    static byte[] walkMale, walkFemale, monsterSheet, monsterLight;

    /** Sell prices; the client's buy price is 4 times this (StatsBase.getLevel = hp × 4). */
    static final Map<String, Integer> SELL = new HashMap<>();

    /** Skill templates: id -> name, need level, mp, nbs, njf, nwt, mbs, mjf, mwt. */
    static final Map<String, Object[]> SKILLS = new LinkedHashMap<>();

    /** Task rules kept by the server; their text is in TASK_TABLE (reply 28). */
    static final class TaskDef {
        String key, monsterTag, item;
        int difficulty, target, rewardType, reward;
        String[] rewardItems = new String[0];
        int[] rewardCounts = new int[0];

        TaskDef(String key, int difficulty, String monsterTag, int target, String item, int rewardType, int reward) {
            this.key = key;
            this.difficulty = difficulty;
            this.monsterTag = monsterTag;
            this.target = target;
            this.item = item;
            this.rewardType = rewardType;
            this.reward = reward;
        }
    }

    static final Map<String, TaskDef> TASKS = new LinkedHashMap<>();

    /**
     * Task table (record_task_cfg, MapScene.loadTasks): key, selector (1: level from, to; 3:
     * task done first), difficulty (3: monster tag, target, progress, done text; 4: monster tag,
     * drop per mille, item code, target, progress, done text), subtitle, giver NPC, report NPC,
     * help, offer, not done, done, details, reward type (1 money; 2 exp; 3 n, n × (item, count,
     * level, quality)). Every field ends with a comma; [end] closes the table.
     */
    static final String TASK_TABLE = "[1]\r\n1,1,1,99,3,11,3,0,你已杀死3只野狼，回去找药师吧,除狼,6,6,"
            + "去城外杀死3只野狼,城外野狼成群，帮我杀死3只野狼吧,还没杀够3只野狼呢,多谢你，这是给你的经验,"
            + "杀死城外的3只野狼,2,50,\r\n"
            + "[2]\r\n2,3,1,4,11,500,1001,2,0,狼牙已经收齐，回去找药师吧,狼牙,6,6,去城外收集2个狼牙,"
            + "药师要做药，帮他收集2个狼牙吧,狼牙还不够2个呢,谢谢你的狼牙，这些药送给你,从野狼身上收集2个狼牙,"
            + "3,1,802,2,0,0,\r\n[end]\r\n";

    static {
        int[][] sell = {{1, 10}, {2, 30}, {3, 60}, {4, 100}, {6, 150}, {7, 200}, {51, 20}, {81, 50}, {82, 30},
            {401, 10}, {402, 40}, {411, 30}, {421, 10}, {422, 30}, {423, 60}, {441, 20}, {442, 40},
            {801, 5}, {802, 15}, {803, 40}, {811, 5}, {812, 15}, {813, 40}, {821, 50}, {822, 100}, {823, 150},
            {999, 0}, {1001, 0}};
        for (int[] e : sell) SELL.put(String.valueOf(e[0]), e[1]);
        SKILLS.put("1", new Object[] {"重击", 1, 5, 12, 15, 10, 0, 0, 10});
        SKILLS.put("2", new Object[] {"连斩", 2, 8, 13, 17, 10, 0, 0, 10});
        SKILLS.put("3", new Object[] {"旋风斩", 4, 12, 15, 19, 10, 0, 0, 10});
        SKILLS.put("4", new Object[] {"烈火斩", 6, 16, 17, 22, 10, 0, 0, 10});
        SKILLS.put("5", new Object[] {"破天斩", 8, 20, 20, 26, 10, 0, 0, 10});
        TASKS.put("1", new TaskDef("1", 3, "11", 3, null, 2, 50));
        TaskDef t = new TaskDef("2", 4, "11", 2, "1001", 3, 0);
        t.rewardItems = new String[] {"802"};
        t.rewardCounts = new int[] {2};
        TASKS.put("2", t);
        try {
            buildWorld();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Plain placeholder picture: frames of fw × fh filled with one colour and outlined. */
    static byte[] png(int w, int h, int fw, int fh, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        for (int y = 0; y + fh <= h; y += fh) {
            for (int x = 0; x + fw <= w; x += fw) {
                g.setColor(new Color(rgb));
                g.fillRect(x + 1, y + 1, fw - 2, fh - 2);
                g.setColor(new Color(rgb).darker());
                g.drawRect(x, y, fw - 1, fh - 1);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    static void buildWorld() throws IOException {
        npcPics = new byte[10][];
        for (int i = 0; i < npcPics.length; i++) npcPics[i] = png(48, 48, 48, 48, 0x3366CC + i * 0x101000);
        // Walk sheets of 4 x 4 frames (the game uses 0-11): MicroEmulator's pixel-level
        // collision finds a frame by image height / frame height, right only when that equals
        // the number of frames across.
        walkMale = png(100, 148, 25, 37, 0x2244AA);
        walkFemale = png(100, 148, 25, 37, 0xAA4466);
        malePics = new byte[6][];
        femalePics = new byte[6][];
        for (int i = 0; i < 6; i++) {
            malePics[i] = png(384, 88, 48, 44, 0x2244AA);
            femalePics[i] = png(384, 88, 48, 44, 0xAA4466);
        }
        // 5 x 5 frames (the game uses 0-17), square for the same MicroEmulator collision reason.
        monsterSheet = png(240, 300, 48, 60, 0x886633);
        monsterLight = png(304, 62, 76, 62, 0xFFCC33);
        byte[] base = png(240, 72, 24, 24, 0x55AA55);
        byte[] overlay = png(240, 72, 24, 24, 0x777777);
        ByteArrayOutputStream rec1 = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(rec1);
        o.writeInt(base.length);
        o.write(base);
        o.writeInt(overlay.length);
        o.write(overlay);

        MapDef town = new MapDef();
        town.code = TOWN;
        town.title = "新手村";
        town.monsterPics = 0;
        town.entryX = 312;
        town.entryY = 264;
        // NPC rows: id (menu kind), picture, label, tile x, tile y, caption, frame w, frame h.
        // Portal rows 41..59: tile x, tile y; the player's top-left pixel / 24 + 2 must hit them.
        town.rec3 = utf8("[1]\r\n1,1,铁匠,4,3,欢迎光临铁匠铺,48,48,\r\n"
                // 杂货商 sells potions and skill books: the client opens that shop (31) for NPC id 4.
                + "[2]\r\n4,2,杂货商,8,3,药水和技能书都在这里,48,48,\r\n"
                + "[3]\r\n5,3,老兵,12,3,道具可以上传到电脑世界,48,48,\r\n"
                + "[4]\r\n6,4,药师,16,8,受伤了就来找我,48,48,\r\n"
                + "[41]\r\n17,14,\r\n[end]\r\n");
        town.rec4 = utf8("[41]\r\nloadmap(11,120,264)\r\nreturn\r\n[end]\r\n");
        town.rec2 = grid(20, 20, 17, 14);
        MAPS.put(town.code, town);

        MapDef field = new MapDef();
        field.code = "11";
        field.title = "城外野地";
        field.monsterPics = 1;
        field.entryX = 120;
        field.entryY = 264;
        field.rec3 = utf8("[41]\r\n3,14,\r\n[end]\r\n");
        field.rec4 = utf8("[41]\r\nloadmap(1,312,264)\r\nreturn\r\n[end]\r\n");
        field.rec2 = grid(20, 20, 3, 14);
        // Monster rows: tag, steps, frame w, frame h, level, tile x, tile y, name, hp, attack,
        // defence, escape, frame delay, attack effect 1..5.
        int[][] spots = {{10, 5}, {14, 9}, {8, 12}, {15, 15}};
        StringBuilder cfg = new StringBuilder();
        for (int i = 0; i < spots.length; i++) {
            cfg.append('[').append(i + 1).append("]\r\n11,3,48,60,1,").append(spots[i][0]).append(',')
                .append(spots[i][1]).append(",野狼,15,6,1,10,3,1,\r\n");
        }
        field.monsterCfg = utf8(cfg + "[end]\r\n");
        MAPS.put(field.code, field);

        for (MapDef m : MAPS.values()) {
            m.rec1 = rec1.toByteArray();
            m.offBase = 0;
            m.offOverlay = 4 + base.length;
        }
    }

    /** Map record 2: columns, rows, tile w, tile h, then (base, overlay) per cell; border walls. */
    static byte[] grid(int cols, int rows, int portalX, int portalY) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(cols);
        b.write(rows);
        b.write(24);
        b.write(24);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean portal = c >= portalX - 2 && c <= portalX - 1 && r >= portalY - 1 && r <= portalY;
                b.write(portal ? 2 : 1);
                b.write(r == 0 || c == 0 || r == rows - 1 || c == cols - 1 ? 1 : 0);
            }
        }
        return b.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static MapDef map(String code) {
        MapDef m = MAPS.get(code);
        return m != null ? m : MAPS.get(TOWN);
    }

    static boolean isEquipment(String code) {
        try {
            return Integer.parseInt(code) < 801;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- State ------------------------------------------------------------------------------

    static final class Account {
        String name, password, phone; // phone: given at registration (none for vet)
        int id;
        List<String> roles = new ArrayList<>();
    }

    /** A bag stack; on a stall or in a sale record it also holds the price (and the buyer). */
    static final class Stack {
        long serial;
        String code, buyer;
        int quality, itemLevel, count, price;

        Stack copy(int n) {
            Stack c = new Stack();
            c.serial = serial;
            c.code = code;
            c.quality = quality;
            c.itemLevel = itemLevel;
            c.price = price;
            c.count = n;
            return c;
        }
    }

    static final class Skill {
        String id;
        int level = 1, curExp;
    }

    static final class Stall {
        String title;
        List<Stack> items = new ArrayList<>();
    }

    static final class Role {
        String account, name, sex, job, map = TOWN;
        int x = 312, y = 264, level = 1, exp, hp, mp, money = 1000;
        String[] slots = {"0", "0", "0", "0", "0", "0", "0", "0"};
        List<Stack> bag = new ArrayList<>();
        List<Skill> skills = new ArrayList<>();
        Map<String, Integer> tasks = new LinkedHashMap<>();
        Set<String> done = new LinkedHashSet<>();
        Set<String> friends = new LinkedHashSet<>();
        boolean inGame;
        long lastSeen;
        ArrayDeque<byte[]> pushes = new ArrayDeque<>();
        List<String> chat = new ArrayList<>();
        List<Stack> sales = new ArrayList<>();
        Stall stall;

        static int maxHp(int l) { return 40 + 15 * l; }
        static int maxMp(int l) { return 20 + 8 * l; }
        static int nextExp(int l) { return 30 * l * l; }

        /** The 17 numbers of reply 9 and of a level-up (MapScene.readRoleInfo order). */
        int[] stats() {
            int l = level;
            return new int[] {l, 3 + 2 * l, 6 + 3 * l, 1 + l, 3 + l, 1 + l, 2 + l, 1 + l, 2 + l,
                hp, maxHp(l), mp, maxMp(l), exp, nextExp(l), money, 100};
        }

        /** Adds exp; true when the level went up (then hp and mp are full). */
        boolean gainExp(int e) {
            exp += e;
            boolean up = false;
            while (exp >= nextExp(level)) {
                exp -= nextExp(level);
                level++;
                up = true;
            }
            if (up) {
                hp = maxHp(level);
                mp = maxMp(level);
            }
            return up;
        }

        boolean online(long now) { return inGame && now - lastSeen < ONLINE_MS; }

        Stack stack(long serial) {
            for (Stack s : bag) if (s.serial == serial) return s;
            return null;
        }

        boolean equipped(long serial) { return Arrays.asList(slots).contains(String.valueOf(serial)); }

        void take(long serial, int count) {
            Stack s = stack(serial);
            if (s != null) {
                s.count -= count;
                if (s.count <= 0 && !equipped(serial)) bag.remove(s);
            }
        }
    }

    static final class Team {
        List<String> members = new ArrayList<>();
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Role> roles = new LinkedHashMap<>();
    final Map<String, Team> teams = new HashMap<>();
    long nextSerial = 100001;
    boolean log;

    /**
     * A veteran to play the exp upload [60] with: account "vet", password "pw", character "vet"
     * at level 20 with 10500 exp and two 991 (each converts 10000 exp).
     */
    StandInServer() {
        Account a = new Account();
        a.name = "vet";
        a.password = "pw";
        a.id = 10001;
        accounts.put(a.name, a);
        Role r = newRole(a.name, "vet", "1", "1");
        r.level = 20;
        r.exp = 10500;
        give(r, "991", 2);
        roles.put(r.name, r);
        a.roles.add(r.name);
    }

    /** Adds count of code: consumables stack by code, each piece of equipment is a new stack. */
    Stack give(Role r, String code, int count) {
        if (!isEquipment(code)) {
            for (Stack s : r.bag) {
                if (s.code.equals(code)) {
                    s.count += count;
                    return s;
                }
            }
        }
        Stack s = new Stack();
        s.serial = nextSerial++;
        s.code = code;
        s.count = count;
        r.bag.add(s);
        return s;
    }

    Role newRole(String account, String name, String sex, String job) {
        Role r = new Role();
        r.account = account;
        r.name = name;
        r.sex = sex.equals("2") ? "2" : "1";
        r.job = job;
        r.hp = Role.maxHp(1);
        r.mp = Role.maxMp(1);
        r.slots[0] = String.valueOf(give(r, "1", 1).serial);
        r.slots[3] = String.valueOf(give(r, "401", 1).serial);
        give(r, "801", 5);
        give(r, "811", 3);
        give(r, "999", 1);
        Skill s = new Skill();
        s.id = "1";
        r.skills.add(s);
        return r;
    }

    Role roleOf(String name) {
        Role r = roles.get(name);
        if (r != null) r.lastSeen = System.currentTimeMillis();
        return r;
    }

    /** The character of an account that was last active (requests 73 carry no own name). */
    Role activeRole(String account) {
        Role best = null;
        for (Role r : roles.values()) {
            if (r.account.equals(account) && r.inGame && (best == null || r.lastSeen > best.lastSeen)) best = r;
        }
        return best;
    }

    List<Role> others(Role me, boolean sameMap) {
        long now = System.currentTimeMillis();
        List<Role> list = new ArrayList<>();
        for (Role r : roles.values()) {
            if (r != me && r.online(now) && (!sameMap || r.map.equals(me.map))) list.add(r);
        }
        return list;
    }

    void push(String roleName, byte[] packet) {
        Role r = roles.get(roleName);
        if (r != null && r.inGame) r.pushes.add(packet);
    }

    void say(Role to, String line) {
        if (to.chat.size() < 50) to.chat.add(line);
    }

    // ---- Account server (LoginTask, big-endian) ---------------------------------------------

    byte[] account(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.skipNBytes(in.readInt()); // protocol version "1.2"
        in.readInt();
        in.readByte();
        in.readInt();
        int cmd = in.readInt();
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(in.readNBytes(in.readInt())));
        String name = field(d), password = field(d);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        Account a = accounts.get(name);
        if (cmd == 1000) {
            boolean taken = a != null || name.isEmpty();
            if (!taken) {
                a = new Account();
                a.name = name;
                a.password = password;
                a.phone = field(d);
                a.id = 10001 + accounts.size();
                accounts.put(name, a);
            }
            String desc = taken ? "该账号已存在" : "注册成功";
            block(o, 1000, taken ? 1 : 0, desc, taken ? 0 : a.id, password, null);
            log("account register " + name + (taken ? " refused" : " ok"));
        } else {
            int status = a == null ? 1 : a.password.equals(password) ? 0 : 2;
            String desc = status == 0 ? "登录成功" : status == 1 ? "账号不存在" : "密码错误";
            block(o, 1080, status, desc, a == null ? 0 : a.id, null, null);
            block(o, 1103, status, status == 0 ? "" : desc, -1, null, status == 0 ? "S" + a.id : "");
            log("account login " + name + " status " + status);
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        new DataOutputStream(whole).writeInt(bytes.size());
        bytes.writeTo(whole);
        return whole.toByteArray();
    }

    static String field(DataInputStream d) throws IOException {
        return d.available() < 4 ? "" : new String(d.readNBytes(d.readInt()), StandardCharsets.UTF_8);
    }

    /** One block: cmd, length, status, description, then user id / password / session id. */
    static void block(DataOutputStream o, int cmd, int status, String desc, int userId, String password,
            String session) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(status);
        writeField(d, desc);
        if (userId >= 0) d.writeInt(userId);
        if (password != null) writeField(d, password);
        if (session != null) writeField(d, session);
        o.writeInt(cmd);
        o.writeInt(b.size());
        b.writeTo(o);
    }

    static void writeField(DataOutputStream d, String s) throws IOException {
        byte[] x = s.getBytes(StandardCharsets.UTF_8);
        d.writeInt(x.length);
        d.write(x);
    }

    // ---- Prop service (PropUploader: body is a URL, reply is '|'-separated text) ----------

    String prop(String url) {
        log("prop " + url);
        if (url.contains("GetAreaList")) return "0|3|0|电信一区|网通一区|";
        if (url.contains("GetServerList")) return "0|2|一号服务器|二号服务器|";
        if (url.contains("gameAccount=bare&")) return "0|0"; // no closing '|'
        if (url.contains("ValiProp")) return url.contains("gameAccount=&") ? "0|5|账号为空|" : "0|0|上传成功|";
        return "0|1|未知请求|";
    }

    // ---- Game server ------------------------------------------------------------------------

    byte[] game(byte[] body) throws IOException {
        In in = new In(body);
        int cmd = in.u8();
        lastRequest.put(cmd, body);
        if (cmd == badCommand && badCount > 0) {
            badCount--;
            return badReply;
        }
        byte[] r = dispatch(cmd, in);
        log("game " + cmd + " -> " + (r.length > 1 ? (r[0] & 0xFF) + "/" + (r[1] & 0xFF) : "?") + " " + r.length + "b");
        return r;
    }

    byte[] dispatch(int cmd, In in) throws IOException {
        switch (cmd) {
            case 59: return login(in.rest());
            case 3: return characters(in.rest());
            case 4: return createRole(in.rest());
            case 5: return deleteRole(in.rest());
            case 253: return leaveServer(in.rest());
            case 54: return enter(54, in.rest());
            case 15: return enter(15, in.rest());
            case 62: return new Out(62, OK).blob(map(arg(in.rest(), 2)).rec1).bytes();
            case 61: {
                MapDef m = map(arg(in.rest(), 2));
                return new Out(61, OK).blob(m.rec2).blob(m.rec3).blob(m.rec4).bytes();
            }
            case 63: return pictures(63, npcPics);
            case 64: return new Out(64, OK).blob(walkMale).bytes();
            case 65: return new Out(65, OK).blob(walkFemale).bytes();
            case 66: return pictures(66, malePics);
            case 67: return pictures(67, femalePics);
            case 7: return new Out(7, OK).blob(monsterSheet).bytes();
            case 56: {
                MapDef m = map(arg(in.rest(), 1));
                return new Out(56, OK).blob(m.monsterCfg != null ? m.monsterCfg : utf8("[end]\r\n")).blob(monsterLight)
                        .bytes();
            }
            case 28: return new Out(28, OK).blob(utf8(TASK_TABLE)).bytes();
            case 254: return exit(in.rest());
            case 51: case 52: case 84: case 88: return roleCommand(cmd, new PosReq(in, 6), null);
            case 11: case 53: case 86: case 47: case 48: case 49: case 50: case 71: case 72: case 83:
                return roleCommand(cmd, cmd == 11 ? null : new PosReq(in, 3), in);
            default: return roleCommand(cmd, null, in);
        }
    }

    /** Commands of a character in the game; the role name is the second string. */
    byte[] roleCommand(int cmd, PosReq pos, In in) throws IOException {
        String user, name;
        if (pos != null) {
            user = pos.get(cmd == 88 ? 1 : 0); // 88 names the player to view first
            name = pos.get(cmd == 88 ? 2 : 1);
        } else {
            user = in.s();
            name = in.s();
        }
        Role me = cmd == 73 ? activeRole(user) : roleOf(name);
        if (me == null || !me.account.equals(user)) return reply(cmd, SESSION_ERROR);
        if (cmd == 73) return leave(me, name);
        switch (cmd) {
            case 9: return new Out(9, OK).s(me.name).s(me.sex).s(me.job).s(me.map).s(me.x).s(me.y).s("")
                    .s(0).s("").s(0).s(me.slots[0]).s(me.slots[1]).s(me.slots[2]).s(me.slots[3])
                    .s(me.slots[4]).s(me.slots[5]).s(me.slots[6]).s(me.slots[7]).stats(me).bytes();
            case 10: return actors(10, me);
            case 11: {
                List<String> f = in.rest();
                me.map = arg(f, 0).isEmpty() ? me.map : arg(f, 0);
                me.x = intArg(f, 1);
                me.y = intArg(f, 2);
                return me.pushes.isEmpty() ? actors(12, me) : me.pushes.poll();
            }
            case 53: {
                if (!me.pushes.isEmpty()) return me.pushes.poll();
                Out o = new Out(53, OK).i32(me.chat.size());
                for (String line : me.chat) o.s(line);
                me.chat.clear();
                return o.bytes();
            }
            case 86: {
                if (!me.pushes.isEmpty()) return me.pushes.poll();
                Out o = new Out(86, OK).i32(me.sales.size());
                for (Stack s : me.sales) {
                    o.s(s.buyer).s(s.serial).s(s.code).i32(s.quality).i32(s.itemLevel).i32(s.price);
                }
                me.sales.clear();
                return o.bytes();
            }
            case 17: {
                Out o = new Out(17, OK).s(me.bag.size());
                for (Stack s : me.bag) o.s(s.serial).s(s.code).s(s.quality).s(s.itemLevel).s(s.count);
                return o.bytes();
            }
            case 18: {
                Out o = new Out(18, OK).s(me.skills.size());
                for (Skill s : me.skills) skill(o, s, true);
                return o.bytes();
            }
            case 21: return learnSkill(me, in.rest());
            case 22: return levelSkill(me, in.rest());
            case 23: return buy(me, in);
            case 24: return sell(me, in);
            case 27: {
                in.s();
                int n = in.i();
                for (int i = 0; i < n; i++) {
                    long serial = in.l();
                    me.take(serial, in.i());
                }
                return reply(27, OK);
            }
            case 36: {
                for (int i = 0; i < 8; i++) me.slots[i] = in.more() ? in.s() : "0";
                return reply(36, OK);
            }
            case 16: return fight(me, in);
            case 30: return handIn(me, in.s());
            case 31: return accept(me, in.s(), in.i());
            case 32: {
                Out o = new Out(32, OK).s(me.tasks.size());
                for (Map.Entry<String, Integer> t : me.tasks.entrySet()) {
                    TaskDef d = TASKS.get(t.getKey());
                    o.s(t.getKey()).s(d != null ? d.difficulty : 1).s(t.getValue());
                }
                o.s(me.done.size());
                for (String k : me.done) o.s(k);
                return o.bytes();
            }
            case 35: {
                int n = in.i();
                for (int i = 0; i < n; i++) {
                    String id = in.s();
                    int exp = in.i();
                    for (Skill s : me.skills) {
                        if (s.id.equals(id)) s.curExp = exp;
                    }
                }
                n = in.i();
                for (int i = 0; i < n && in.more(); i++) {
                    String key = in.s();
                    int difficulty = in.i();
                    int progress = difficulty >= 1 && difficulty <= 4 ? in.i() : 0;
                    if (me.tasks.containsKey(key)) me.tasks.put(key, progress);
                }
                return reply(35, OK);
            }
            case 60: {
                me.exp = Math.max(0, me.exp - intArg(in.rest(), 0));
                return new Out(60, OK).s(me.exp).bytes();
            }
            case 47: return addFriend(me, pos.get(2));
            case 48: {
                me.friends.remove(pos.get(2));
                return reply(48, OK);
            }
            case 49: {
                Out o = new Out(49, OK).s(me.friends.size());
                long now = System.currentTimeMillis();
                for (String fr : me.friends) {
                    Role r = roles.get(fr);
                    o.s(fr).s(r != null ? r.level : 0).s(r != null && r.online(now) ? 1 : 0);
                }
                return o.bytes();
            }
            case 50: {
                List<Role> list = others(me, true);
                Out o = new Out(50, OK).s(list.size());
                for (Role r : list) o.s(r.name).s(r.level);
                return o.bytes();
            }
            case 51: return chat(me, pos.n1, pos.get(3));
            case 52: return whisper(me, pos.get(4), pos.get(3));
            case 69: case 70: case 71: case 72: return team(cmd, me, in);
            case 81: case 83: case 84: case 85: case 87: return stall(cmd, me, pos, in);
            case 88: return viewPlayer(pos.get(0));
            default: return reply(cmd, OK);
        }
    }

    // ---- Login, characters, entering --------------------------------------------------------

    byte[] login(List<String> f) {
        Account a = accounts.get(arg(f, 0));
        if (a == null) return reply(59, INVALID_ACCOUNT);
        if (!a.password.equals(arg(f, 1))) return reply(59, WRONG_PASSWORD);
        if (!clientVersion.equals(arg(f, 2))) return new Out(59, OK).s(1).s(1).bytes();
        // Servers: name, host, path, load; the game then posts to http://host + path.
        return new Out(59, OK).s(0).s(0).s(2).s("一区 测试").s("game.example:7001").s("/MobModule/playing?").s(30)
                .s("二区 测试").s("game.example:7001").s("/MobModule/playing?").s(70).bytes();
    }

    byte[] characters(List<String> f) {
        Account a = accounts.get(arg(f, 0));
        if (a == null) return reply(3, INVALID_ACCOUNT);
        if (!a.password.equals(arg(f, 1))) return reply(3, WRONG_PASSWORD);
        Out o = new Out(3, OK).s(a.roles.size());
        for (String n : a.roles) {
            Role r = roles.get(n);
            o.s(r.name).s(r.sex).s(r.job).s(r.map);
        }
        return o.bytes();
    }

    byte[] createRole(List<String> f) {
        Account a = accounts.get(arg(f, 0));
        String name = arg(f, 1);
        if (a == null) return reply(4, INVALID_ACCOUNT);
        if (name.isEmpty() || roles.containsKey(name)) return reply(4, NAME_EXISTS);
        Role r = newRole(a.name, name, arg(f, 2), arg(f, 3).isEmpty() ? "1" : arg(f, 3));
        roles.put(name, r);
        a.roles.add(name);
        return new Out(4, OK).s(r.name).s(r.sex).s(r.job).s(r.map).bytes();
    }

    byte[] deleteRole(List<String> f) {
        Account a = accounts.get(arg(f, 0));
        String name = arg(f, 1);
        if (a != null && a.phone != null && !a.phone.equals(arg(f, 2))) return reply(5, PHONE_MISMATCH);
        if (a == null || !a.roles.remove(name)) return reply(5, RESULT_FAILED);
        leaveTeam(roles.remove(name));
        teams.remove(name);
        return reply(5, OK);
    }

    byte[] leaveServer(List<String> f) {
        for (Role r : roles.values()) {
            if (r.account.equals(arg(f, 0))) goOffline(r);
        }
        return reply(253, OK);
    }

    /** 54 (enter with a character) and 15 (change map: user, role, map, "3", x, y). */
    byte[] enter(int cmd, List<String> f) {
        Role r = roleOf(arg(f, 1));
        if (r == null || !r.account.equals(arg(f, 0))) {
            return reply(cmd, cmd == 54 ? ENTER_FAILED : SESSION_ERROR);
        }
        if (cmd == 15) {
            MapDef target = map(arg(f, 2));
            r.map = target.code;
            r.x = f.size() > 5 ? intArg(f, 4) : target.entryX;
            r.y = f.size() > 5 ? intArg(f, 5) : target.entryY;
        } else {
            r.map = map(r.map).code;
            r.inGame = true;
            r.pushes.clear();
        }
        MapDef m = map(r.map);
        // Map code, monster picture count, byte offsets of the two tile sets in record 1, title.
        return new Out(cmd, OK).s(m.code).i32(m.monsterPics).i32(m.offBase).i32(m.offOverlay).s(m.title).bytes();
    }

    byte[] exit(List<String> f) {
        Role r = roleOf(arg(f, 1));
        if (r != null && r.account.equals(arg(f, 0))) {
            if (f.size() > 3) {
                r.x = intArg(f, 2);
                r.y = intArg(f, 3);
            }
            goOffline(r);
        }
        return reply(254, OK);
    }

    void goOffline(Role r) {
        if (!r.inGame) return;
        r.inGame = false;
        if (r.stall != null) {
            for (Stack it : r.stall.items) unstall(r, it);
            r.stall = null;
        }
        leaveTeam(r);
        r.pushes.clear();
    }

    static byte[] pictures(int cmd, byte[][] pics) {
        Out o = new Out(cmd, OK).u8(pics.length);
        for (byte[] p : pics) o.blob(p);
        return o.bytes();
    }

    /** 10 (players on the map at entry) and 12 (answer to the position poll 11). */
    byte[] actors(int cmd, Role me) {
        List<Role> list = others(me, true);
        Out o = new Out(cmd, OK).s(list.size());
        for (Role r : list) o.s(r.name).s(r.sex).s(r.job).s(r.map).s(r.x).s(r.y);
        return o.bytes();
    }

    // ---- Skills, shop, fights, tasks --------------------------------------------------------

    static void skill(Out o, Skill s, boolean withExp) {
        Object[] t = SKILLS.getOrDefault(s.id, SKILLS.get("1"));
        int l = s.level;
        o.s(s.id).s(l).s(t[0]).s(t[1]).s((Integer) t[2] + 2 * (l - 1)).s((Integer) t[3] + 2 * (l - 1))
                .s((Integer) t[4] + 3 * (l - 1)).s(t[5]).s(t[6]).s(t[7]).s(t[8]);
        if (withExp) o.s(s.curExp);
        o.s(10 * l);
    }

    /** 21: user, role, map, skill id (from a skill book). */
    byte[] learnSkill(Role me, List<String> f) {
        String id = SKILLS.containsKey(arg(f, 1)) ? arg(f, 1) : "1";
        Skill s = null;
        for (Skill k : me.skills) {
            if (k.id.equals(id)) s = k;
        }
        if (s == null) {
            s = new Skill();
            s.id = id;
            me.skills.add(s);
        }
        Out o = new Out(21, OK);
        skill(o, s, false);
        return o.bytes();
    }

    /** 22: user, role, map, skill id; flag 0 + the levelled skill, or 1 (cannot level up). */
    byte[] levelSkill(Role me, List<String> f) {
        for (Skill s : me.skills) {
            if (s.id.equals(arg(f, 1)) && s.level < 9) {
                s.level++;
                s.curExp = 0;
                Out o = new Out(22, OK).s(0);
                skill(o, s, false);
                return o.bytes();
            }
        }
        return new Out(22, OK).s(1).bytes();
    }

    /** 23: user, role, map, n × (item id, count); reply: money spent, n × (serial, id, count). */
    byte[] buy(Role me, In in) {
        in.s();
        int n = in.i();
        int cost = 0;
        List<Object[]> got = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String code = in.s();
            int count = Math.max(1, in.i());
            cost += 4 * SELL.getOrDefault(code, 10) * count;
            if (isEquipment(code)) {
                for (int k = 0; k < count; k++) {
                    got.add(new Object[] {give(me, code, 1).serial, code, 1});
                }
            } else {
                got.add(new Object[] {give(me, code, count).serial, code, count});
            }
        }
        me.money -= cost;
        Out o = new Out(23, OK).s(cost).s(got.size());
        for (Object[] g : got) o.s(g[0]).s(g[1]).s(g[2]);
        return o.bytes();
    }

    /** 24: user, role, map, n × (serial, count); reply: money gained. */
    byte[] sell(Role me, In in) {
        in.s();
        int n = in.i();
        int gain = 0;
        for (int i = 0; i < n; i++) {
            long serial = in.l();
            int count = in.i();
            Stack s = me.stack(serial);
            if (s != null) {
                gain += SELL.getOrDefault(s.code, 0) * count;
                me.take(serial, count);
            }
        }
        me.money += gain;
        return new Out(24, OK).s(gain).bytes();
    }

    /**
     * 16 win: user, role, "1", monster tag, hp, mp, n × (item id, 1); defeat: user, role, "2", hp,
     * mp, 0. A win gives 10 exp, 5 money, one 小红药 (801) and the task drops the client rolled.
     */
    byte[] fight(Role me, In in) {
        if (!in.s().equals("1")) {
            me.hp = Math.max(1, in.i());
            me.mp = in.i();
            return new Out(16, OK).s("2").s(0).s(me.exp).bytes();
        }
        String tag = in.s();
        me.hp = in.i();
        me.mp = in.i();
        List<String> drops = new ArrayList<>();
        drops.add("801");
        int n = in.i();
        for (int i = 0; i < n && in.more(); i++) {
            drops.add(in.s());
            in.i();
        }
        for (Map.Entry<String, Integer> t : me.tasks.entrySet()) {
            TaskDef d = TASKS.get(t.getKey());
            if (d != null && d.difficulty == 3 && tag.equals(d.monsterTag) && t.getValue() < d.target) {
                t.setValue(t.getValue() + 1);
            }
        }
        Out o = new Out(16, OK).s("1").s(10).s(drops.size());
        for (String code : drops) {
            Stack s = give(me, code, 1);
            if (code.equals("1001")) {
                for (Map.Entry<String, Integer> t : me.tasks.entrySet()) {
                    TaskDef d = TASKS.get(t.getKey());
                    if (d != null && d.difficulty == 4 && code.equals(d.item)) {
                        t.setValue(Math.min(d.target, t.getValue() + 1));
                    }
                }
            }
            o.s(s.serial).s(code).s(s.quality).s(1);
        }
        me.money += 5;
        if (me.gainExp(10)) {
            o.s("1").stats(me);
        } else {
            o.s("0").s(me.money);
        }
        return o.bytes();
    }

    /** 31: user, role, task key, difficulty [, 1, item, 1]; reply: difficulty [, items given]. */
    byte[] accept(Role me, String key, int difficulty) {
        if (!me.done.contains(key)) me.tasks.putIfAbsent(key, 0);
        Out o = new Out(31, OK).s(difficulty);
        if (difficulty == 2) o.s(0);
        return o.bytes();
    }

    /** 30: user, role, task key, reward…; the reward is taken from the server's own table. */
    byte[] handIn(Role me, String key) {
        TaskDef d = TASKS.get(key);
        me.tasks.remove(key);
        me.done.add(key);
        Out o = new Out(30, OK);
        int type = d != null ? d.rewardType : 1;
        o.s(type);
        if (type == 1) {
            int money = d != null ? d.reward : 0;
            me.money += money;
            o.s(money);
        } else if (type == 2) {
            o.s(d.reward);
            if (me.gainExp(d.reward)) {
                o.s("1").stats(me);
            } else {
                o.s("0").s(me.exp);
            }
        } else {
            o.s(d.rewardItems.length);
            for (int i = 0; i < d.rewardItems.length; i++) {
                Stack s = give(me, d.rewardItems[i], d.rewardCounts[i]);
                o.s(s.serial).s(s.code).s(s.quality).s(s.itemLevel).s(d.rewardCounts[i]);
            }
        }
        return o.s(key).bytes();
    }

    // ---- Chat and friends -------------------------------------------------------------------

    /** 51: channel 1 area (same map), 2 all, 3 team, 4 guild; the lines reach others by poll 53. */
    byte[] chat(Role me, int channel, String text) {
        String prefix = channel == 1 ? "【区】" : channel == 3 ? "【队】" : channel == 4 ? "【帮】" : "【全】";
        Team team = teams.get(me.name);
        for (Role r : others(me, channel == 1)) {
            if (channel == 3 && (team == null || !team.members.contains(r.name)) || channel == 4) continue;
            say(r, prefix + me.name + "：" + text);
        }
        return new Out(51, OK).s(0).bytes();
    }

    /** 52: private line to a player; "G M" gets an automatic answer. */
    byte[] whisper(Role me, String target, String text) {
        if (target.equals("G M")) return new Out(52, OK).s(1).s("G M>：已收到你的留言").bytes();
        Role r = roles.get(target);
        if (r == null) return reply(52, NO_SUCH_PLAYER);
        if (!r.online(System.currentTimeMillis())) return reply(52, PLAYER_OFFLINE);
        say(r, "【私】" + me.name + ">：" + text);
        return new Out(52, OK).s(0).bytes();
    }

    byte[] addFriend(Role me, String name) {
        Role r = roles.get(name);
        if (r == null || r == me) return reply(47, NO_SUCH_PLAYER);
        me.friends.add(name);
        return new Out(47, OK).s(r.name).s(r.level).s(r.online(System.currentTimeMillis()) ? 1 : 0).bytes();
    }

    /** 88: x, y, 0, 0, 0, 0, target, user, role, map; the target's equipped items. */
    byte[] viewPlayer(String name) {
        Role r = roles.get(name);
        if (r == null) return reply(88, PLAYER_OFFLINE);
        List<Stack> worn = new ArrayList<>();
        for (String slot : r.slots) {
            for (Stack s : r.bag) {
                if (String.valueOf(s.serial).equals(slot)) worn.add(s);
            }
        }
        Out o = new Out(88, OK).s(r.name).s(r.level).s(worn.size());
        for (Stack s : worn) o.s(s.serial).s(s.code).s(SELL.getOrDefault(s.code, 0)).s(1);
        return o.bytes();
    }

    // ---- Teams (replies read by MainCanvas) -------------------------------------------------

    byte[] team(int cmd, Role me, In in) {
        Team team = teams.get(me.name);
        switch (cmd) {
            case 71: {
                List<Role> list = new ArrayList<>();
                for (Role r : others(me, true)) {
                    if (!teams.containsKey(r.name)) list.add(r);
                }
                Out o = new Out(71, OK).i32(list.size());
                for (Role r : list) o.s(r.name).i32(r.level);
                return o.bytes();
            }
            case 72: {
                if (team == null) return new Out(72, OK).i32(0).bytes();
                Out o = new Out(72, OK).i32(1).i32(team.members.size());
                for (String n : team.members) o.s(n).i32(roles.get(n).level);
                return o.bytes();
            }
            case 69: {
                List<String> f = in.rest();
                String invitee = arg(f, 1);
                Role r = roles.get(invitee);
                if (r != null && r != me && r.online(System.currentTimeMillis()) && !teams.containsKey(invitee)) {
                    push(invitee, new Out(69, OK).i32(0).s(me.name).bytes());
                }
                return new Out(69, OK).i32(1).s(me.name).bytes();
            }
            default: { // 70: user, role, map, inviter, "1" accept / "0" refuse
                List<String> f = in.rest();
                String inviter = arg(f, 1);
                Team t = teams.get(inviter);
                if (arg(f, 2).equals("1") && roles.containsKey(inviter) && team == null
                        && (t == null || t.members.size() < 5)) {
                    if (t == null) {
                        t = new Team();
                        t.members.add(inviter);
                        teams.put(inviter, t);
                    }
                    byte[] joined = new Out(70, OK).i32(1).i32(1).s(me.name).bytes();
                    for (String n : t.members) push(n, joined);
                    t.members.add(me.name);
                    teams.put(me.name, t);
                    return joined;
                }
                byte[] refused = new Out(70, OK).i32(0).i32(1).s(me.name).bytes();
                push(inviter, refused);
                return refused;
            }
        }
    }

    /** 73: user, name of the member who leaves (self, or kicked by the leader). */
    byte[] leave(Role me, String name) {
        Team t = teams.get(name);
        if (t != null && (name.equals(me.name) || t.members.get(0).equals(me.name))) {
            removeMember(t, name, me.name);
        }
        return new Out(73, OK).i32(1).s(name).bytes();
    }

    void leaveTeam(Role r) {
        Team t = r == null ? null : teams.get(r.name);
        if (t != null) removeMember(t, r.name, null);
    }

    /** Takes name out of the team; the leader leaving, or one member left, dissolves it. */
    void removeMember(Team t, String name, String requester) {
        if (t.members.get(0).equals(name)) {
            for (String n : t.members) {
                teams.remove(n);
                if (!n.equals(name)) push(n, reply(74, OK));
            }
            return;
        }
        byte[] left = new Out(73, OK).i32(1).s(name).bytes();
        for (String n : t.members) {
            if (!n.equals(requester)) push(n, left);
        }
        t.members.remove(name);
        teams.remove(name);
        if (t.members.size() == 1) {
            teams.remove(t.members.get(0));
            push(t.members.get(0), reply(74, OK));
        }
    }

    // ---- Stalls -----------------------------------------------------------------------------

    byte[] stall(int cmd, Role me, PosReq pos, In in) {
        long now = System.currentTimeMillis();
        switch (cmd) {
            case 81: { // user, role, map, title, n × (serial, price), x, y
                in.s();
                Stall st = new Stall();
                st.title = in.s();
                int n = in.i();
                for (int i = 0; i < n; i++) {
                    Stack s = me.stack(in.l());
                    int price = in.i();
                    if (s == null) continue;
                    Stack it = s.copy(1);
                    it.price = price;
                    me.take(s.serial, 1);
                    st.items.add(it);
                }
                if (me.stall != null) {
                    for (Stack it : me.stall.items) unstall(me, it);
                }
                me.stall = st;
                return reply(81, OK);
            }
            case 83: {
                List<Role> list = new ArrayList<>();
                for (Role r : others(me, false)) {
                    if (r.stall != null) list.add(r);
                }
                Out o = new Out(83, OK).s(list.size());
                for (Role r : list) o.s(r.name).s(r.stall.title.isEmpty() ? "摊位" : r.stall.title);
                return o.bytes();
            }
            case 84: {
                Role owner = roles.get(pos.get(3));
                if (owner == null || owner.stall == null || !owner.online(now)) {
                    return reply(84, owner == null ? NO_SUCH_PLAYER : PLAYER_OFFLINE);
                }
                Out o = new Out(84, OK).s(owner.stall.items.size());
                for (Stack it : owner.stall.items) {
                    o.s(it.serial).s(it.code).s(it.quality).s(it.itemLevel).s(it.price);
                }
                return o.bytes();
            }
            case 85: { // user, role, map, owner, serial, price, x, y
                in.s();
                Role owner = roles.get(in.s());
                long serial = in.l();
                if (owner == null || owner.stall == null || !owner.online(now)) return reply(85, PLAYER_OFFLINE);
                Stack found = null;
                for (Stack it : owner.stall.items) {
                    if (it.serial == serial) found = it;
                }
                if (found == null || me.money < found.price) return reply(85, NO_SUCH_PLAYER);
                owner.stall.items.remove(found);
                me.money -= found.price;
                owner.money += found.price;
                Stack s = null;
                for (Stack k : me.bag) {
                    if (k.code.equals(found.code)) s = k;
                }
                if (s == null) {
                    s = found.copy(0);
                    me.bag.add(s);
                }
                s.count++;
                found.buyer = me.name;
                owner.sales.add(found);
                return reply(85, OK);
            }
            default: { // 87: withdraw; sales not yet told by poll 86 come with the reply
                Out o = new Out(87, OK).s(me.sales.isEmpty() ? 0 : 1);
                if (!me.sales.isEmpty()) {
                    o.s(me.sales.size());
                    for (Stack s : me.sales) {
                        o.s(s.buyer).s(s.serial).s(s.code).s(s.quality).s(s.itemLevel).s(s.price);
                    }
                    me.sales.clear();
                }
                if (me.stall != null) {
                    for (Stack it : me.stall.items) unstall(me, it);
                    me.stall = null;
                }
                return o.bytes();
            }
        }
    }

    /** Puts an unsold stall item back into its owner's bag. */
    void unstall(Role r, Stack it) {
        Stack s = r.stack(it.serial);
        if (s == null) {
            s = it.copy(0);
            r.bag.add(s);
        }
        s.count++;
    }

    void log(String line) {
        if (log) System.out.println(line);
    }
}
