/*
 * Controls the player character on the map: it holds the role's stats, item and task lists and
 * equipment codes, and drives movement, frame animation and contact handling on top of the MIDP
 * game Sprite. Two movement paths share the cached position posX/posY and the last step
 * lastDx/lastDy. act turns one pressed key into a 5 px step, tests walls by stepping and undoing,
 * slides along walls, then reacts to monsters, portals and NPCs under the sprite. updatePlayer
 * steers toward a target point 4 px per call and keeps a bounded stack of blocked directions, so
 * it can walk around a wall and take up the blocked heading again once it is free. The field state
 * picks the animation, but the two paths number directions differently: the key path (startWalk*,
 * endWalk*, resetIdle) uses 0 up, 1 down, 2 left, 3 right, while the target path (play*Anim,
 * steer, applyDirection, updatePlayer) uses 0 up, 1 right, 2 down, 3 left.
 */
package app.game.level;

import java.util.Random;
import java.util.Vector;

import app.config.ScriptRunner;
import app.ui2.ImageCache;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

// 主角精灵，继承javax.microedition.lcdui.game.Sprite
public class PlayerSprite extends Sprite {
    public Vector pickups;
    public int entryY;
    /**
     * Start, walk and idle frame sequences stay null until initState fills them. Each start
     * sequence has 4 entries, each walk sequence 12 and each idle sequence 2.
     */
    private int[] startRightFrames = null;
    public int[] specialFrames;
    public boolean resting;
    public Vector events;
    public Vector bag;

    //为true时优先按横向位移选择方向动画
    public boolean preferHorizontal;
    private boolean inputLocked;
    /**
     * stepDone[i] marks history slot i as a pending detour. Together with historyStates,
     * historyTop and historyIndex it forms the stack that handleCollision pushes onto and
     * popHistory pops.
     */
    private boolean[] stepDone;
    public int[] idleRightFrames;
    private int[] startDownFrames;
    public Vector completedTasks;
    public Vector acceptedTasks;
    /**
     * Cached position that moveBy adds to. It must equal getX/getY before a move, so act and
     * updatePlayer reload it at entry.
     */
    public int posX;
    public int posY;

    public Vector equipped;
    public int entryX;
    private int[] walkDownFrames;
    public String spriteName;
    public String sex;
    /**
     * -1 until act touches an NPC; it is then passed to openListDialog together with the dialog
     * id.
     */
    public int hitNpcIndex;
    /**
     * Next free slot of the detour stack. historyIndex points at the newest record, one below
     * this, and stays at 0 while the stack is empty.
     */
    private int historyTop;
    private int[] idleDownFrames;
    private int[] walkLeftFrames;
    /**
     * -1 when no monster is touched. act sets it to the monster's list index before startFight,
     * and resetPath sets it back to -1.
     */
    public int hitMonsterIndex;
    public int exp;
    /**
     * Starts at -5. The values -1 to -4 are stopped poses set by idleAnimation, and any value
     * outside 0..3 makes updatePlayer animate in place instead of moving.
     */
    public int state;
    public int stepCount;
    public int animPhase;
    public int pendingSteps;
    private int[] defendFrames;
    public int bonusCount;
    public int hitX;
    public int hitY;
    /**
     * Where handleCollision puts the sprite when the detour stack fills up. The constructor sets
     * both coordinates to -1.
     */
    public int startX;
    public int startY;
    /**
     * Delta of the most recent moveBy. undoLastMove reverses exactly this one step.
     */
    public int lastDx;
    public int lastDy;
    public int energy;
    public int shield;
    public int nextExp;
    private int lastFacing;
    private int[] startUpFrames;
    private int[] standFrames;
    public int direction;
    public int maxQili;
    public int hp;
    public int mp;
    public int moveSpeed;
    public String job;
    public int followTarget;
    public int poison;
    public int stun;
    public String areaCode;
    private int[] startLeftFrames;
    public String nickname;
    public int lastHitIndex;
    public int money;
    /**
     * Idle counter shared by act and updatePlayer. It counts up from 1, and only the call that
     * finds a multiple of 20 goes on and resets it to 1.
     */
    public int frameCounter;
    /**
     * Phase of the key-driven walk: -1 after initState, 0 stopped by resetIdle, 1 playing the
     * start sequence, 2 playing the walk loop.
     */
    public int stateStage;
    public int minAttack;
    public int rank;
    public int maxMagicAttack;
    public int minMagicAttack;
    public int dodgeChance;
    public int maxAttack;
    public int frameDelay;
    public int maxMp;
    public int skill;
    public int maxHp;
    public int maxDefence;
    public int maxMagicDefence;
    public String weaponCode;
    public String hatCode;
    public String neckCode;
    public String clothCode;
    public String hand1Code;
    public String hand2Code;
    public String ring1Code;
    public String ring2Code;
    /**
     * Set on the first call of a key press and cleared once the start sequence reaches frame index
     * 3. While this flag or blocked is set, a call with no key keeps the current frames instead of
     * calling resetIdle.
     */
    private boolean recovering;
    private int[] idleUpFrames;
    private int moveStep;
    /**
     * Set on the later calls of a held key. It is cleared when the walk sequence reaches frame
     * index 2, when the start sequence reaches index 3 while recovering, or when a monster is
     * touched.
     */
    private boolean blocked;
    private int historyIndex;
    private int[] walkUpFrames;
    private int[] walkRightFrames;
    private boolean keyHeld;
    private int[] hurtFrames;
    public int jumpPower;
    private int[] historyStates;
    public int dashSpeed;
    public int minMagicDefence;
    public int mapLayer;
    private int[] idleLeftFrames;
    public int orientation;
    public Vector skills;
    public String guild;
    public int minDefence;
    // Reputation and pk of the role record; only stored and printed.
    public int reputation;
    public int pk;
    // 0 no team, 1 in a team, 2 an invite accepted here.
    public int teamState;


    /**
     * initState runs last and overrides maxMagicAttack, moveSpeed, rank, minAttack and the hp and
     * mp values set here. The move methods use moveStep (4 px), not moveSpeed. State -5 marks a
     * sprite that updatePlayer has not run for yet.
     */
    public PlayerSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
        this.startLeftFrames = null;
        this.startUpFrames = null;
        this.startDownFrames = null;
        this.walkRightFrames = null;
        this.walkLeftFrames = null;
        this.walkUpFrames = null;
        this.walkDownFrames = null;
        this.idleRightFrames = null;
        this.idleLeftFrames = null;
        this.idleUpFrames = null;
        this.idleDownFrames = null;
        this.recovering = false;
        this.blocked = false;
        this.keyHeld = false;
        this.state = -5;
        this.stateStage = -1;
        this.frameCounter = 1;
        this.inputLocked = false;
        this.lastFacing = -1;
        this.spriteName = null;
        this.sex = null;
        this.job = null;
        this.areaCode = null;
        this.entryX = 0;
        this.entryY = 0;
        this.nickname = "小毛";
        this.money = 50;
        this.guild = "华山";
        this.frameDelay = 10;
        this.weaponCode = "1";
        this.hatCode = "2";
        this.neckCode = "3";
        this.clothCode = "4";
        this.hand1Code = "5";
        this.hand2Code = "6";
        this.ring1Code = "7";
        this.ring2Code = "8";
        this.maxMagicAttack = 0;
        this.moveSpeed = 0;
        this.rank = 0;
        this.maxAttack = 0;
        this.minAttack = 0;
        this.minMagicAttack = 0;
        this.maxMagicDefence = 0;
        this.dodgeChance = 0;
        this.skill = 0;
        this.hp = 0;
        this.maxHp = 0;
        this.mp = 0;
        this.maxMp = 0;
        this.minMagicDefence = 0;
        this.maxDefence = 0;
        this.energy = 100;
        this.maxQili = 0;
        this.completedTasks = null;
        this.bag = null;
        this.events = null;
        this.equipped = null;
        this.pickups = null;
        this.standFrames = null;
        this.hurtFrames = null;
        this.defendFrames = null;
        this.hitX = 0;
        this.hitY = 0;
        this.hitMonsterIndex = -1;
        this.hitNpcIndex = -1;
        this.exp = 5;
        this.lastHitIndex = -1;
        this.pendingSteps = 0;
        this.stepCount = 0;
        this.animPhase = 0;
        this.stun = 0;
        this.poison = 0;
        this.specialFrames = null;
        this.dashSpeed = 4;
        this.jumpPower = 12;
        this.acceptedTasks = null;
        this.skills = null;
        this.bonusCount = 0;
        this.posX = 0;
        this.posY = 0;
        this.lastDx = 0;
        this.lastDy = 0;
        this.startX = -1;
        this.startY = -1;
        // Both history arrays have 100 slots. handleCollision resets the stack when it reaches 99
        // records, so historyTop never indexes past them.
        this.stepDone = new boolean[100];
        this.historyStates = new int[100];
        this.historyTop = 0;
        this.historyIndex = 0;
        this.moveStep = 4;
        this.preferHorizontal = false;
        this.initState();
    }


    /**
     * Each of the four moves steps moveStep pixels and advances one entry of the current frame
     * sequence. The caller chooses the sequence beforehand and must have synced posX/posY.
     */
    public void moveDown() {
        this.moveBy(0, moveStep);
        //切换动画帧
        this.nextFrame();

    }

    public void moveLeft() {

        this.moveBy(-moveStep, 0);
        this.nextFrame();
    }


    public void moveRight() {
        this.moveBy(moveStep, 0);
        this.nextFrame();
    }

    public void moveUp() {

        this.moveBy(0, -moveStep);
        this.nextFrame();
    }


    /**
     * Turns the target-path direction a quarter clockwise: up (0) becomes right, right becomes
     * down, down becomes left and left becomes up, each through its play*Anim so that state
     * changes too. handleCollision calls it after a wall hit, so the next updatePlayer step runs
     * along the wall. A stopped or unset state goes to idleAnimation instead.
     */
    public void steer() {
        switch (this.state) {
            case 0:
                this.playRightAnim();
                break;
            case 1:
                this.playDownAnim();
                break;
            case 2:
                this.playLeftAnim();
                break;
            case 3:
                this.playUpAnim();
                break;
            default:
                this.idleAnimation();
                break;
        }

    }

    /**
     * Empties the detour stack by putting new, all-false and all-zero arrays in place, so no old
     * record can trigger a probe.
     */
    public void clearHistory() {
        this.historyTop = 0;
        this.historyIndex = 0;
        this.historyStates = null;
        this.stepDone = null;
        this.historyStates = new int[100];
        this.stepDone = new boolean[100];
    }

    public void tick() {

    }

    //清除特殊帧序列和碰撞索引
    public void resetPath() {
        this.standFrames = null;
        this.defendFrames = null;
        this.hurtFrames = null;
        this.specialFrames = null;
        this.hitMonsterIndex = -1;
        this.pendingSteps = 0;
        this.stepCount = 0;
        this.resting = false;
        this.lastHitIndex = -1;
    }

    /**
     * Key-path state 1. It returns only while the state is already 1 and past stage 0, so holding
     * Down does not restart the 4-entry start sequence. Coming from another state, or from a stop
     * at stage 0, it starts over; for example state 2 at stage 2 followed by Down gives state 1 at
     * stage 1.
     */
    public void startWalkDown() {
        if (this.stateStage != 0 && this.state == 1) {
            return;
        }

        this.setFrameSequence(this.startDownFrames);
        this.state = 1;
        this.stateStage = 1;

    }

    /**
     * Runs once after startWalkDown; repeated calls in state 1 at stage 2 return. The same guards
     * apply to the other start and end pairs.
     */
    public void endWalkDown() {
        // Coming from another state, this skips the start sequence: state 2 at stage 2 becomes
        // state 1 at stage 2 with the walk loop.
        if (this.stateStage != 1 && this.state == 1) {
            return;
        }

        this.setFrameSequence(this.walkDownFrames);
        this.state = 1;
        this.stateStage = 2;

    }

    /**
     * Types 1 and 2 differ only in the sheet, walkImage or skillImage, and any other type returns
     * null. The collision box covers the bottom 5 of the 37 rows across the full width, so walls
     * and contacts are tested at the feet.
     */
    public static PlayerSprite createForType(int type) {
        PlayerSprite p = null;
        switch (type) {
            case 1:
                p = new PlayerSprite(ImageCache.getInstance().walkImage, 25, 37);

                p.defineCollisionRectangle(0, 32, 25, 5);
                break;
            case 2:
                p = new PlayerSprite(ImageCache.getInstance().skillImage, 25, 37);

                p.defineCollisionRectangle(0, 32, 25, 5);
                break;
            default:
                break;
        }
        return p;
    }


    /**
     * range = (minAttack - maxAttack) * factor + 1 and the result = random % range + maxAttack *
     * factor. Example: minAttack 2, maxAttack 0, factor 3 gives 0..6. >>> 1 keeps the random value
     * non-negative. The zero guard covers (minAttack - maxAttack) * factor == -1. A negative range
     * still yields a non-negative remainder: minAttack 0, maxAttack 2, factor 1 gives -1, so the
     * result is 2.
     */
    public int rollDefence(int factor) {
        int range = this.minAttack * factor - this.maxAttack * factor + 1;
        if (range == 0) {
            range = 1;
        }

        int result = new Random().nextInt() >>> 1;
        result = result % range + (this.maxAttack * factor);
        System.out.println("PlayerDefence::" + result);
        return result;
    }
//返回玩家的最大生命值。
    public int getMaxHp() {
        return this.maxHp;
    }
// 返回玩家的最大魔法值。
    public int getMaxMp() {
        return this.maxMp;
    }
// 返回玩家的当前生命值。
    public int getHp() {
        return this.hp;
    }
//返回玩家的当前魔法值。
    public int getMp() {
        return this.mp;
    }

    /**
     * Fills the direction sequences with frame indices 0..11: down uses 0-2, up 3-5, left 6-8 and
     * right 9-11, and the first frame of each group is the standing pose. Start sequences run
     * stand, step, stand, other step once. Walk sequences hold each frame for 3 ticks
     * (a,a,a,b,b,b,a,a,a,c,c,c), and idle sequences repeat the stand frame. It also replaces every
     * list with a new empty Vector, so calling it on a live player drops the bag, tasks, skills
     * and the other lists.
     */
    public void initState() {
        this.startDownFrames = new int[4];
        this.startRightFrames = new int[4];
        this.startLeftFrames = new int[4];
        this.startUpFrames = new int[4];
        this.walkDownFrames = new int[12];
        this.walkRightFrames = new int[12];
        this.walkLeftFrames = new int[12];
        this.walkUpFrames = new int[12];
        this.idleDownFrames = new int[2];
        this.idleRightFrames = new int[2];
        this.idleLeftFrames = new int[2];
        this.idleUpFrames = new int[2];
        this.startDownFrames[0] = 0;
        this.startDownFrames[1] = 1;
        this.startDownFrames[2] = 0;
        this.startDownFrames[3] = 2;
        this.startRightFrames[0] = 9;
        this.startRightFrames[1] = 10;
        this.startRightFrames[2] = 9;
        this.startRightFrames[3] = 11;
        this.startLeftFrames[0] = 6;
        this.startLeftFrames[1] = 7;
        this.startLeftFrames[2] = 6;
        this.startLeftFrames[3] = 8;
        this.startUpFrames[0] = 3;
        this.startUpFrames[1] = 4;
        this.startUpFrames[2] = 3;
        this.startUpFrames[3] = 5;
        this.walkDownFrames[0] = 0;
        this.walkDownFrames[1] = 0;
        this.walkDownFrames[2] = 0;
        this.walkDownFrames[3] = 1;
        this.walkDownFrames[4] = 1;
        this.walkDownFrames[5] = 1;
        this.walkDownFrames[6] = 0;
        this.walkDownFrames[7] = 0;
        this.walkDownFrames[8] = 0;
        this.walkDownFrames[9] = 2;
        this.walkDownFrames[10] = 2;
        this.walkDownFrames[11] = 2;
        this.walkRightFrames[0] = 9;
        this.walkRightFrames[1] = 9;
        this.walkRightFrames[2] = 9;
        this.walkRightFrames[3] = 10;
        this.walkRightFrames[4] = 10;
        this.walkRightFrames[5] = 10;
        this.walkRightFrames[6] = 9;
        this.walkRightFrames[7] = 9;
        this.walkRightFrames[8] = 9;
        this.walkRightFrames[9] = 11;
        this.walkRightFrames[10] = 11;
        this.walkRightFrames[11] = 11;
        this.walkLeftFrames[0] = 6;
        this.walkLeftFrames[1] = 6;
        this.walkLeftFrames[2] = 6;
        this.walkLeftFrames[3] = 7;
        this.walkLeftFrames[4] = 7;
        this.walkLeftFrames[5] = 7;
        this.walkLeftFrames[6] = 6;
        this.walkLeftFrames[7] = 6;
        this.walkLeftFrames[8] = 6;
        this.walkLeftFrames[9] = 8;
        this.walkLeftFrames[10] = 8;
        this.walkLeftFrames[11] = 8;
        this.walkUpFrames[0] = 3;
        this.walkUpFrames[1] = 3;
        this.walkUpFrames[2] = 3;
        this.walkUpFrames[3] = 4;
        this.walkUpFrames[4] = 4;
        this.walkUpFrames[5] = 4;
        this.walkUpFrames[6] = 3;
        this.walkUpFrames[7] = 3;
        this.walkUpFrames[8] = 3;
        this.walkUpFrames[9] = 5;
        this.walkUpFrames[10] = 5;
        this.walkUpFrames[11] = 5;
        this.idleDownFrames[0] = 0;
        this.idleDownFrames[1] = 0;
        this.idleRightFrames[0] = 9;
        this.idleRightFrames[1] = 9;
        this.idleLeftFrames[0] = 6;
        this.idleLeftFrames[1] = 6;
        this.idleUpFrames[0] = 3;
        this.idleUpFrames[1] = 3;
        this.stateStage = -1;
        this.maxMagicAttack = 1;
        this.moveSpeed = 4;
        this.rank = 7;
        this.maxAttack = 0;
        this.minAttack = 2;
        this.hp = 19;
        this.maxHp = 19;
        this.mp = 15;
        this.maxMp = 15;
        this.completedTasks = new Vector();
        this.bag = new Vector();
        this.equipped = new Vector();
        this.events = new Vector();
        this.pickups = new Vector();
        this.acceptedTasks = new Vector();
        this.skills = new Vector();
    }

    /**
     * sex must be non-null. standFrames shows frame 0 for 16 ticks, then frame 1 for 16.
     */
    public void loadFrames() {
        this.standFrames = new int[]{
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1
        };
        this.defendFrames = new int[]{0};
        this.hurtFrames = new int[]{0};
        // Both branches build the same 16-entry run of frame 0.
        if (this.sex.equals("1")) {
            this.specialFrames = new int[16];
            this.specialFrames[0] = 0;
            this.specialFrames[1] = 0;
            this.specialFrames[2] = 0;
            this.specialFrames[3] = 0;
            this.specialFrames[4] = 0;
            this.specialFrames[5] = 0;
            this.specialFrames[6] = 0;
            this.specialFrames[7] = 0;
            this.specialFrames[8] = 0;
            this.specialFrames[9] = 0;
            this.specialFrames[10] = 0;
            this.specialFrames[11] = 0;
            this.specialFrames[12] = 0;
            this.specialFrames[13] = 0;
            this.specialFrames[14] = 0;
            this.specialFrames[15] = 0;
        } else {
            this.specialFrames = new int[16];
            this.specialFrames[0] = 0;
            this.specialFrames[1] = 0;
            this.specialFrames[2] = 0;
            this.specialFrames[3] = 0;
            this.specialFrames[4] = 0;
            this.specialFrames[5] = 0;
            this.specialFrames[6] = 0;
            this.specialFrames[7] = 0;
            this.specialFrames[8] = 0;
            this.specialFrames[9] = 0;
            this.specialFrames[10] = 0;
            this.specialFrames[11] = 0;
            this.specialFrames[12] = 0;
            this.specialFrames[13] = 0;
            this.specialFrames[14] = 0;
            this.specialFrames[15] = 0;
        }
    }

    //stateStage为0或state不为2时，进入状态2的第1阶段
    public void startWalkLeft() {
        if (this.stateStage != 0 && this.state == 2) {
            return;
        }

        this.setFrameSequence(this.startLeftFrames);
        this.state = 2;
        this.stateStage = 1;

    }

    public void endWalkLeft() {
        if (this.stateStage != 1 && this.state == 2) {
            return;
        }

        this.setFrameSequence(this.walkLeftFrames);
        this.state = 2;
        this.stateStage = 2;

    }

    /**
     * Moves from the cached posX/posY rather than from getX/getY, so a stale cache makes the
     * sprite jump. The delta is kept for undoLastMove; for example posX 40 followed by moveBy(-5,
     * 0) places x at 35 and sets lastDx to -5.
     */
    public void moveBy(int dx, int dy) {
        this.setPosition(this.posX + dx, this.posY + dy);
        this.posX += dx;
        this.posY += dy;
        this.lastDx = dx;
        this.lastDy = dy;
    }


    //按目标位移选择方向动画，碰撞时记录方向并回退
    public void handleCollision(int fromX, int fromY, int toX, int toY, TiledLayer walls) {
        // While a detour record is pending, the direction choice is skipped, so the turned
        // direction from steer stays in force.
        if (!this.stepDone[this.historyIndex]) {
            int deltaX = toX - fromX;
            int deltaY = toY - fromY;
            // A component under 4 px counts as no movement. From (100,100) to (103,110), deltaX is
            // 3 and deltaY is 10, so down is chosen even with preferHorizontal. Without it,
            // vertical movement wins whenever |deltaY| >= 4.
            if(this.preferHorizontal) {
                if (deltaX >= 4) {
                    this.playRightAnim();
                }
                else if (deltaX <= -4) {
                    this.playLeftAnim();
                }
                else if (deltaY >= 4) {
                    this.playDownAnim();
                }
                else if (deltaY <= -4) {
                    this.playUpAnim();
                }
                else {
                    this.idleAnimation();
                }
            }
            else if (deltaY >= 4) {
                this.playDownAnim();
            }
            else if (deltaY <= -4) {
                this.playUpAnim();
            }
            else if (deltaX >= 4) {
                this.playRightAnim();
            }
            else if (deltaX <= -4) {
                this.playLeftAnim();
            }
            else {
                this.idleAnimation();
            }

        }

        // Tested on collision rectangles only (pixelLevel false). The last step is undone, the
        // current direction is pushed, and steer turns it clockwise so the next step follows the
        // wall.
        if (this.collidesWith(walls, false)) {
            this.undoLastMove();
            this.stepDone[this.historyTop] = true;
            this.historyStates[this.historyTop] = this.state;
            this.steer();
            ++this.historyTop;

            // At 99 pushed records the walker stops detouring: it jumps to startX/startY and
            // empties the stack, which keeps historyTop inside the 100-slot arrays.
            if (this.historyTop == 99) {
                this.setPosition(this.startX, this.startY);
                this.posX = this.startX;
                this.posY = this.startY;
                this.clearHistory();
            }

            // After a reset historyTop is 0, and clearHistory has already set historyIndex to 0.
            if (this.historyTop > 0) {
                this.historyIndex = this.historyTop - 1;
            }
        }



        // While the top record is marked, each call probes 4 px in the blocked direction (state 0
        // up, 1 right, 2 down, 3 left, the same as updatePlayer's moves). If the wall is still
        // there, the probe is undone and the record kept. If it is free, the sprite keeps the 4 px
        // and popHistory pops the record.
        if (this.stepDone[this.historyIndex]) {
            switch (historyStates[historyIndex]) {
                case 0:
                    // The probe's moveBy overwrites lastDx/lastDy, so undoLastMove takes back the
                    // probe and not the earlier step. A free probe plus the step updatePlayer
                    // takes afterwards can move the sprite up to 8 px in one call.
                    moveBy(0,-4);
                    if (collidesWith(walls, false)) {
                        this.undoLastMove();
                    }
                    else {
                        this.popHistory();
                    }
                    break;
                case 1:
                    moveBy(4,0);
                    if (collidesWith(walls, false)) {
                        this.undoLastMove();
                    }
                    else {
                        this.popHistory();
                    }
                    break;
                case 2:
                    moveBy(0,4);
                    if (collidesWith(walls, false)) {
                        this.undoLastMove();
                    }
                    else {
                        this.popHistory();
                    }
                    break;
                case 3:
                    moveBy(-4,0);
                    if (collidesWith(walls, false)) {
                        this.undoLastMove();
                    }
                    else {
                        this.popHistory();
                    }
                    break;
                default:
                    break;
                }
        }
    }

    //按记录的方向切换动画，并弹出一条记录
    private void popHistory() {
        // applyDirection puts state back to the recorded direction, so updatePlayer's next move
        // resumes the heading that was blocked.
        this.applyDirection(historyStates[historyIndex]);
        stepDone[this.historyIndex] = false;
        --this.historyTop;

        // When the stack becomes empty, historyIndex keeps its old value. That slot was just
        // cleared, so no probe follows.
        if (this.historyTop > 0) {
            this.historyIndex = this.historyTop - 1;
        }
    }

    /**
     * Right is state 3 on the key path but state 1 on the target path, so the same number selects
     * different sequences depending on which path last set it.
     */
    public void startWalkRight() {
        if (this.stateStage != 0 && this.state == 3) {
            return;
        }

        this.setFrameSequence(this.startRightFrames);
        this.state = 3;
        this.stateStage = 1;

    }

    public void endWalkRight() {
        if (this.stateStage != 1 && this.state == 3) {
            return;
        }

        this.setFrameSequence(this.walkRightFrames);
        this.state = 3;
        this.stateStage = 2;

    }

    /**
     * Uses the target-path numbering. Values outside 0..3 leave state and frames unchanged.
     */
    private void applyDirection(int recordedState) {
        switch (recordedState) {
            case 0: {
                this.playUpAnim();

                break;
            }
            case 1: {
                this.playRightAnim();

                break;
            }
            case 2: {
                this.playDownAnim();

                break;
            }

            case 3: {
                this.playLeftAnim();

                break;
            }
        }
    }

    /**
     * Maps a walking state to its stopped pose: down 2 to -2, right 1 to -1, left 3 to -3, up 0 to
     * -4. A state that is already negative matches no branch, so the idle sequence is set once and
     * its frame position is kept.
     */
    private void idleAnimation() {
        if (this.state != -2 && this.state == 2){
            this.setFrameSequence(this.idleDownFrames);
            this.state = -2;
        } else if (this.state != -1 && this.state == 1) {
            this.setFrameSequence(this.idleRightFrames);
            this.state = -1;
        } else if (this.state != -3 && this.state == 3) {
            this.setFrameSequence(this.idleLeftFrames);
            this.state = -3;
        } else if (this.state != -4 && this.state == 0) {
            this.setFrameSequence(this.idleUpFrames);
            this.state = -4;
        }
    }

    /**
     * Each play*Anim swaps the sequence only when the state changes. setFrameSequence restarts at
     * index 0, so calling it on every tick would freeze the walk on its first frame.
     */
    private void playDownAnim() {
        if (this.state != 2) {
            this.setFrameSequence(this.walkDownFrames);
            this.state = 2;
        }
    }

    private void playLeftAnim() {
        if (this.state != 3) {
            this.setFrameSequence(this.walkLeftFrames);
            this.state = 3;
        }
    }

    private void playRightAnim() {
        if (this.state != 1) {
            this.setFrameSequence(this.walkRightFrames);
            this.state = 1;
        }
    }

    private void playUpAnim() {
        if (this.state != 0) {
            this.setFrameSequence(this.walkUpFrames);
            this.state = 0;
        }
    }

    public void setHp(int hp) {
        this.hp = hp;
    }
//设置玩家的当前魔法值
    public void setMp(int mp) {
        this.mp = mp;
    }

    /**
     * sex must be set first, or equals throws NullPointerException. States 1, 3 and 4 switch
     * to 48x44 sheets and need loadFrames to have run. Otherwise the null sequences fall back to
     * the sheet's default order. State 9 restores the 25x37 sheet and foot box of createForType.
     * Other values change nothing.
     */
    public void applyStateFrames(int frameState, int option) {

        if (this.sex.equals("1")) {
            switch (frameState) {
                case 0: {
                    this.setFrameSequence(new int[]{0});
                    break;
                }
                case 1: {
                    this.setImage(MapScene.getInstance().game.battleScene.standImage, 48, 44);
                    this.setFrameSequence(this.standFrames);
                    // Fixed position for the stand state, independent of the map position.
                    this.setPosition(19, 95);
                    break;
                }
                case 3: {
                    this.setImage(MapScene.getInstance().game.battleScene.beatenImage, 48, 44);
                    this.setFrameSequence(this.hurtFrames);
                    break;
                }
                case 4: {
                    this.setImage(MapScene.getInstance().game.battleScene.defImage, 48, 44);
                    this.setFrameSequence(this.defendFrames);
                    break;
                }
                case 8: {
                    this.setFrameSequence(this.specialFrames);
                    break;
                }
                case 9: {
                    this.setImage(ImageCache.getInstance().walkImage, 25, 37);
                    this.defineCollisionRectangle(0, 32, 25, 5);
                    break;
                }
                default:
                    break;
            }

        } else {

            // This branch differs only in state 9, which returns to skillImage. That matches
            // createForType type 2, just as the sex "1" branch matches type 1.
            switch (frameState) {
                case 0: {
                    this.setFrameSequence(new int[]{0});
                    break;
                }
                case 1: {
                    this.setImage(MapScene.getInstance().game.battleScene.standImage, 48, 44);
                    this.setFrameSequence(this.standFrames);
                    this.setPosition(19, 95);
                    break;
                }
                case 3: {
                    this.setImage(MapScene.getInstance().game.battleScene.beatenImage, 48, 44);
                    this.setFrameSequence(this.hurtFrames);
                    break;
                }
                case 4: {
                    this.setImage(MapScene.getInstance().game.battleScene.defImage, 48, 44);
                    this.setFrameSequence(this.defendFrames);
                    break;
                }
                case 8: {
                    this.setFrameSequence(this.specialFrames);
                    break;
                }
                case 9: {
                    this.setImage(ImageCache.getInstance().skillImage, 25, 37);
                    this.defineCollisionRectangle(0, 32, 25, 5);
                    break;
                }
                default:
                    break;
            }

        }
    }
//stateStage不为0时，根据state切换到对应的停止帧
    public void resetIdle() {
        // Returning at stage 0 keeps repeated no-key calls from restarting the idle sequence.
        if (this.stateStage == 0) {
            return;
        }
        // Negative and unset states fall to the down pose.
        switch (this.state) {
            case 0: {
                this.setFrameSequence(this.idleUpFrames);

                break;
            }
            case 1: {
                this.setFrameSequence(this.idleDownFrames);
                break;
            }
            case 2: {
                this.setFrameSequence(this.idleLeftFrames);
                break;
            }
            case 3:
                this.setFrameSequence(this.idleRightFrames);
                break;
            default: {
                this.setFrameSequence(this.idleDownFrames);

                break;
            }
        }

        // Stage 0 lets the next startWalk* call pass its guard and replay the start sequence, and
        // it turns on the idle throttle in act.
        this.stateStage = 0;

    }
    public void unlockInput() {
        this.inputLocked = false;
    }

    public void lockInput() {
        this.inputLocked = true;
    }

    /**
     * Stops the walker before a map change or the exit: the stop frames are shown and act ignores
     * the keys until loadMap calls unlockInput again.
     */
    public void stopMovement() {
        this.resetIdle();
        this.lockInput();
    }

    /**
     * Undoing twice steps forward again, because the undo's own delta becomes the last move:
     * moveBy(5, 0), undo, undo leaves the sprite 5 px to the right.
     */
    public void undoLastMove() {
        this.moveBy(-this.lastDx, -this.lastDy);
    }

    public void startWalkUp() {
        if (this.stateStage != 0 && this.state == 0) {
            return;
        }

        this.setFrameSequence(this.startUpFrames);
        this.state = 0;
        this.stateStage = 1;

    }

    public void endWalkUp() {
        if (this.stateStage != 1 && this.state == 0) {
            return;
        }

        this.setFrameSequence(this.walkUpFrames);
        this.state = 0;
        this.stateStage = 2;

    }

    /**
     * posX/posY are reloaded so moveBy starts from the real position. MapLoader.overlayLayer
     * must be non-null here, because handleCollision calls collidesWith on it.
     */
    public void updatePlayer(int targetX, int targetY) {
        this.posX = this.getX();
        this.posY = this.getY();
        this.handleCollision(this.posX, this.posY, targetX, targetY, MapLoader.overlayLayer);
        //初始状态-5时切换为待机帧
        if (this.state == -5) {
            this.setFrameSequence(this.idleDownFrames);
            this.state = -2;
        }

        // 确定玩家角色在游戏地图中的移动位置。
        switch (this.state) {
            case 0:
                this.moveUp();
                break;
            case 1:
                this.moveRight();
                break;
            case 2:
                this.moveDown();
                break;
            case 3:
                this.moveLeft();
                break;
            default:
                // Stopped states animate slowly: the call that finds a multiple of 20 advances one
                // frame and resets the counter to 1, so with the counter at 1 that is every 20th
                // call. The other calls return before scrollView.
                if ((this.frameCounter % 20) != 0) {
                    ++this.frameCounter;
                    return;
                }
                this.frameCounter = 1;
                this.nextFrame();
                break;
        }
        // Reached only for a walking state or on the 20th idle call.
        MapScene.getInstance().scrollView(this.posX, this.posY, this.getWidth(), this.getHeight());

    }

    /**
     * Nothing is processed while inputLocked is true. lockInput sets it and unlockInput clears it.
     */
    public void act(int keyStates) {
        if (!this.inputLocked) {
            // While the game is exiting, no key is handled and no contact is checked.
            if (MapScene.getInstance().game.exiting) {
                return;
            }
            // 获取玩家移动前位置
            this.posX = this.getX();
            this.posY = this.getY();

            int dy = 0;
            int dx = 0;

            boolean canMoveUp = true;
            boolean canMoveDown = true;
            // collide is shared by the four key blocks, but at most one block runs per call
            // because the key values exclude each other.
            boolean collide = false;

            // getFrame is the index in the current sequence. Index 3 is the last entry of a
            // 4-entry start sequence, and index 2 is the third entry of a walk loop. Once either
            // is reached, a released key may switch to the stop frames.
            if (this.recovering && this.getFrame() == 3) {
                this.recovering = false;
                this.blocked = false;
            }

            if (this.blocked && this.getFrame() == 2) {
                this.blocked = false;
            }

            //无按键时切回停止帧，停止状态下每20次调用才继续处理一次
            if (keyStates == 0) {
                if (!this.blocked && !this.recovering) {
                    this.resetIdle();
                }

                keyHeld = false;
                // frameCounter is also updatePlayer's idle counter, so calls to either method
                // advance it.
                if (this.stateStage == 0) {
                    if ((this.frameCounter % 20) != 0) {
                        ++this.frameCounter;
                        return;
                    }
                    this.frameCounter = 1;
                }
            }

            //LEFT KEY
            if (keyStates == 4) {
                // The key values are the MIDP GameCanvas bits LEFT_PRESSED 4, RIGHT_PRESSED 32,
                // UP_PRESSED 2 and DOWN_PRESSED 64. Only a single pressed key matches, so a
                // diagonal leaves dx and dy at 0 while frames and contacts are still processed.
                dx = -5;
                //试探移动，记录是否碰撞后撤销
                this.moveBy(dx, dy);
                // do/while(false) runs once and lets break skip the tile checks when the probe is
                // free or the lookup fails.
                do {
                    // The probe is tested pixel by pixel. Its step is always undone, and only
                    // collide remains to decide on sliding.
                    if (this.collidesWith(MapLoader.overlayLayer, true)) {
                        collide = true;
                    }
                    this.undoLastMove();
                    if (!collide) {
                        break;
                    }
                    //检查左侧上、下两格是否有墙
                    try {
                        // Both cells lie in the column that holds x - 5. The first is at the foot
                        // row, (y + 36) / tileHeight, where y + 36 is the last of 37 rows; the
                        // second is at (y + 36 + tileHeight - 5) / tileHeight. With tileHeight 16
                        // and y 100 these are rows 8 and 9.
                        if (MapLoader.overlayLayer.getCell((this.getX() - 5) / MapLoader.tileWidth, (this.getY() + 36) / MapLoader.tileHeight) > 0) {
                            canMoveUp = false;
                        }
                        if (MapLoader.overlayLayer.getCell((this.getX() - 5) / MapLoader.tileWidth, (this.getY() + 36 + MapLoader.tileHeight - 5) / MapLoader.tileHeight) > 0) {

                            canMoveDown = false;
                        }

                    } catch (Exception e) {
                        // getCell outside the layer throws IndexOutOfBoundsException. Both flags
                        // then become true and dx stays -5, so the final collision test decides.
                        canMoveDown = true;
                        canMoveUp = canMoveDown;
                        break;
                    }

                    //只有一侧可通行时改为上下滑动
                    if(canMoveDown || canMoveUp) {
                        // If both cells are free or both are blocked, the horizontal step is kept
                        // and is undone at the end if it still collides. If exactly one is free,
                        // dx is dropped and the sprite slides 5 px toward it; for example a
                        // blocked lower cell gives dy -5.
                        if (canMoveDown && canMoveUp) {
                            dy = 0;
                        } else {
                            dx = 0;
                            if(canMoveUp) {
                                dy = -5;
                            }else if(canMoveDown) {
                                dy = 5;
                            }
                        }
                    }
                } while (false);

                // The first call of a key press runs the start method; later calls while the key
                // is held run the end method. keyHeld resets only on a call with no key. In this
                // method Left uses state 2, Right 3, Up 0 and Down 1.
                if (!keyHeld) {
                    startWalkLeft();
                    recovering = true;
                    keyHeld = true;
                } else if (keyHeld == true) {
                    endWalkLeft();
                    blocked = true;
                    recovering = false;
                }

            }
            //RIGHT KEY

            if (keyStates == 32) {
                dx = 5;

                moveBy(dx, dy);

                do {
                    if (this.collidesWith(MapLoader.overlayLayer, true)) {
                        collide = true;
                    }

                    this.undoLastMove();

                    if (!collide) {
                        break;
                    }
                    //检查右侧上、下两格是否有墙
                    try{

                        // Column (x + tileWidth) / tileWidth is one tile width right of the
                        // sprite's left edge; with tileWidth 16 and x 100 that is column 7. The
                        // rows are the same as for Left.
                        if (MapLoader.overlayLayer.getCell((this.getX() + MapLoader.tileWidth) / MapLoader.tileWidth, (this.getY() + 36) / MapLoader.tileHeight) > 0) {
                            canMoveUp = false;
                        }
                        if (MapLoader.overlayLayer.getCell((this.getX() + MapLoader.tileWidth) / MapLoader.tileWidth, (this.getY() + 36 + MapLoader.tileHeight - 5) / MapLoader.tileHeight) > 0) {
                            canMoveDown = false;
                        }
                    }catch(Exception e){
                        canMoveDown = true;
                        canMoveUp = canMoveDown;
                        break;
                    }
                    if(canMoveUp || canMoveDown){
                        if(canMoveUp && canMoveDown){
                            dy = 0;
                        }else {
                            dx = 0;
                            if (canMoveUp) {
                                dy = -5;
                            } else if (canMoveDown) {
                                dy = 5;
                            }
                        }
                    }
                } while (false);

                if (!keyHeld) {
                    startWalkRight();
                    recovering = true;
                    keyHeld = true;
                } else if (keyHeld) {
                    endWalkRight();
                    blocked = true;
                    recovering = false;
                }
            }
            //上键
            if (keyStates == 2) {
                dy = -5;

                moveBy(dx, dy);

                do{


                    if(this.collidesWith(MapLoader.overlayLayer, true)){
                        collide = true;
                    }

                    this.undoLastMove();

                    if (!collide) {
                        break;
                    }

                    //左方方块
                    try {
                        // Here canMoveUp stands for the cell at the left edge and canMoveDown for
                        // the cell at x + tileWidth - 5, both in row (y + 31) / tileHeight. If
                        // only the left cell is free, the sprite slides 5 px left; if only the
                        // right one is free, it slides 5 px right.
                        if (MapLoader.overlayLayer.getCell(this.getX() / MapLoader.tileWidth, (this.getY() + 36 - 5) / MapLoader.tileHeight) > 0) {
                            canMoveUp = false;
                        }
                        //右方方块
                        if (MapLoader.overlayLayer.getCell((this.getX() + MapLoader.tileWidth - 5) / MapLoader.tileWidth, (this.getY() + 36 - 5) / MapLoader.tileHeight) > 0) {
                            canMoveDown = false;
                        }
                    } catch (Exception e) {
                        canMoveDown = true;
                        canMoveUp = true;
                        break;
                    }
                    //只有一侧可通行时改为左右滑动
                    if(canMoveDown || canMoveUp){
                        if(canMoveUp && canMoveDown){
                            dx = 0;
                        }else {
                            if (canMoveUp) {
                                dx = -5;
                                dy = 0;
                            } else if (canMoveDown) {
                                dx = 5;
                                dy = 0;
                            }
                        }
                    }
                }while(false);


                if(!keyHeld){
                    startWalkUp();
                    recovering = true;
                    keyHeld = true;

                }else if(keyHeld){
                    endWalkUp();
                    blocked = true;
                    recovering = false;
                }

            }
            //下键
            if(keyStates == 64){
                dy = 5;

                moveBy(dx,dy);

                do{
                    if (this.collidesWith(MapLoader.overlayLayer, true)) {
                        collide = true;
                    }
                    this.undoLastMove();
                    if (!collide) {
                        break;
                    }

                    //左方方块
                    try {
                        // Uses the same columns as Up, but the row is (y + 36 + tileHeight) /
                        // tileHeight, one tile below the foot row. With tileHeight 16 and y 100
                        // that is row 9.
                        if (MapLoader.overlayLayer.getCell(this.getX() / MapLoader.tileWidth, (this.getY() + 36 + MapLoader.tileHeight) / MapLoader.tileHeight) > 0) {
                            canMoveUp = false;
                        }
                        //右方方块
                        if (MapLoader.overlayLayer.getCell((this.getX() + MapLoader.tileWidth - 5) / MapLoader.tileWidth, (this.getY() + 36 + MapLoader.tileHeight) / MapLoader.tileHeight) > 0) {
                            canMoveDown = false;
                        }
                    } catch (Exception e) {
                        canMoveDown = true;
                        canMoveUp = true;
                        break;
                    }

                    if(canMoveDown || canMoveUp){
                        if(canMoveDown && canMoveUp){
                            dx = 0;
                        }else {
                            if (canMoveUp) {
                                dx = -5;
                                dy = 0;
                            } else if (canMoveDown) {
                                dx = 5;
                                dy = 0;
                            }
                        }
                    }

                }while(false);
                if(!keyHeld){
                    startWalkDown();
                    recovering = true;
                    keyHeld = true;
                }else if(keyHeld){
                    endWalkDown();
                    blocked = true;
                    recovering = false;
                }
            }

            // Applies the chosen step. A step of 0,0 still advances the frame and scrolls the
            // view.
            this.moveBy(dx, dy);

            this.nextFrame();
            // scrollView gets posX/posY, which moveBy has just updated.
            MapScene.getInstance().scrollView(this.posX, this.posY, this.getWidth(), this.getHeight());

            // A step that still overlaps a wall is taken back here, and the view follows it.
            if(MapLoader.overlayLayer != null && this.collidesWith(MapLoader.overlayLayer, true)){
                this.undoLastMove();
                MapScene.getInstance().scrollView(this.posX, this.posY, this.getWidth(), this.getHeight());
            }

            if (MapScene.getInstance().monsters != null) {
                // The loop does not stop at the first hit. With several overlapping monsters,
                // startEncounter runs once per monster and hitMonsterIndex keeps the highest index.
                for (int i = 0; i < MapScene.getInstance().monsters.size(); ++i) {
                    if(MapScene.getInstance().monsters.elementAt(i) == null) {
                        continue;
                    }

                    if(this.collidesWith((Monster)MapScene.getInstance().monsters.elementAt(i), true)){
                        // The contact point is saved in hitX/hitY, and both walk flags are cleared
                        // so the next no-key call can stop cleanly. startFight and skipNextUpdate
                        // run inside the loop.
                        MapScene.getInstance().game.cursorIndex = 0;
                        this.hitMonsterIndex = i;
                        this.hitX = this.getX();
                        this.hitY = this.getY();
                        this.recovering = false;
                        this.blocked = false;
                        MapScene.getInstance().game.actionIndex = -1;
                        MapScene.getInstance().game.startFight();
                        MapScene.getInstance().skipNextUpdate = true;
                    }

                }
            }

            if (MapScene.getInstance().portals != null) {
                for(int i=0; i < MapScene.getInstance().portals.size(); ++i){
                    // Portal points are in tile units offset by 2. With tile width 16, x 100 gives
                    // 100 / 16 + 2 = 8.
                    int portalX = this.getX() / MapLoader.tileWidth + 2;
                    int portalY = this.getY() / MapLoader.tileHeight + 2;
                    Point portalPoint = (Point)MapScene.getInstance().portals.elementAt(i);
                    if(portalX==portalPoint.x && portalY==portalPoint.y){
                        // Below mapLoadStage 2 the step onto a portal is undone and the loop goes on.
                        // From 2 on, teleporting is set and lockInput sets inputLocked, so act
                        // ignores input. Then the script section named by the portal's section runs.
                        if(MapScene.getInstance().game.mapLoadStage < 2){
                            this.undoLastMove();
                            MapScene.getInstance().scrollView(this.posX, this.posY, this.getWidth(), this.getHeight());
                            continue;
                        }else{
                            MapScene.getInstance().game.teleporting = true;
                            MapScene.getInstance().role.lockInput();
                            ScriptRunner.getInstance().RunScript(String.valueOf(portalPoint.section));
                        }
                    }
                }

            }

            if(MapScene.getInstance().npcs != null){
                // Every NPC under the sprite is handled, so when several overlap, the last one
                // decides hitNpcIndex and the final position.
                for(int i=0;i< MapScene.getInstance().npcs.size();++i){
                    if(MapScene.getInstance().npcs.elementAt(i) == null){
                        continue;
                    }else if(this.collidesWith((NpcSprite)MapScene.getInstance().npcs.elementAt(i), true)){
                        hitNpcIndex = i;
                        // The name must parse as an integer, or parseInt throws
                        // NumberFormatException. Names 1 to 5 share a dialog with 104, 101, 102,
                        // 109 and 105 in that order. Any other name opens nothing but still gets
                        // the cursor reset and the placement below.
                        switch (Integer.parseInt(((NpcSprite)MapScene.getInstance().npcs.elementAt(i)).name)){
                            case 1:
                            case 104:
                                MapScene.getInstance().game.openListDialog(19, this.hitNpcIndex);
                                break;
                            case 2:
                            case 101:
                                MapScene.getInstance().game.openListDialog(20, this.hitNpcIndex);
                                break;
                            case 3:
                            case 102:
                                MapScene.getInstance().game.openListDialog(22, this.hitNpcIndex);
                                break;
                            case 4:
                            case 109:
                                MapScene.getInstance().game.openListDialog(21, this.hitNpcIndex);
                                break;
                            case 5:
                            case 105:
                                MapScene.getInstance().game.openListDialog(39, this.hitNpcIndex);
                                break;
                            case 6:
                                MapScene.getInstance().game.openListDialog(18, this.hitNpcIndex);
                                break;
                            case 7:
                                MapScene.getInstance().game.openListDialog(33, this.hitNpcIndex);
                                break;
                            case 8:
                                MapScene.getInstance().game.openListDialog(34, this.hitNpcIndex);
                                break;
                            case 9:
                                MapScene.getInstance().game.openListDialog(35, this.hitNpcIndex);
                                break;
                            case 10:
                                MapScene.getInstance().game.openListDialog(36, this.hitNpcIndex);
                                break;
                            case 11:
                                MapScene.getInstance().game.openListDialog(37, this.hitNpcIndex);
                                break;
                            case 12:
                                MapScene.getInstance().game.openListDialog(38, this.hitNpcIndex);
                                break;
                            case 103:
                                MapScene.getInstance().game.openListDialog(56, this.hitNpcIndex);
                                break;
                            case 106:
                                MapScene.getInstance().game.openListDialog(57, this.hitNpcIndex);
                                break;
                            case 107:
                                MapScene.getInstance().game.openListDialog(58, this.hitNpcIndex);
                                break;
                            case 108:
                                MapScene.getInstance().game.openListDialog(59, this.hitNpcIndex);
                                break;
                            case 110:
                                MapScene.getInstance().game.openListDialog(60,this.hitNpcIndex);
                                break;
                            default: break;
                        }
                        MapScene.getInstance().game.cursorIndex = 0;
                        // The player is placed from the NPC's tile in 24 px units: tileX 3,
                        // tileY 5 gives (68, 140). posX/posY are written too, so the next moveBy
                        // starts there.
                        this.posY = ((NpcSprite)MapScene.getInstance().npcs.elementAt(i)).tileY * 24 + 20;
                        this.posX = ((NpcSprite)MapScene.getInstance().npcs.elementAt(i)).tileX * 24 - 4;
                        this.setPosition(this.posX, this.posY);

                    }

                    }
            }
        }
    }

}
