/*
 * Runs one turn-based fight between the player sprite and a monster on an 8 by 9 tiled arena. init
 * must run first: it wires the hero, the monster, a SkillEffect and a BattleAnimation, and builds
 * the tile layers and the menu images. Each tick, update advances a state machine held in mode,
 * subState and phase. drawFrame paints the layers, HP bars and names and then calls paintSprites,
 * which also advances some timers and changes mode, so both calls must keep running. Keys reach
 * handleKey through doMenuAction, and the skill and item screens report back through onSkillResult
 * and onItemResult. Mode 86 sends the result packets and ends the fight, and exitFight puts the
 * monster back on the map.
 */
package app.ui;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import app.game.level.LevelData;
import app.game.level.MapScene;
import app.game.level.Monster;
import app.game.level.PlayerSprite;
import app.net.packet.PacketWriter;
import app.stats.ItemStats;
import app.stats.LevelStats;
import app.stats.StatsBase;
import app.storage.RecordStoreHelper;
import app.tokens.NetManager;
import app.ui2.GameConfig;
import app.ui2.ImageCache;
import app.ui2.ScreenRenderer;
import prirevel.MainCanvas;

public class FightScene {
	/**
	 * Both are set by init; update, drawFrame and exitFight use them without a null check, so init
	 * must come first.
	 */
	private PlayerSprite hero = null;
	private Monster monster = null;
	/**
	 * init sets this false before choosing caseCount, so the menu has 5 entries; while false,
	 * drawTextBar also draws teImage over the first slot.
	 */
	public boolean flag;
	/**
	 * init creates this and exitFight releases it and sets it to null. update reads its hit and
	 * done flags, which its own drawing calls in paintSprites raise.
	 */
	public BattleAnimation animation;
	/**
	 * init creates this; FightLoader resets and refills it from a fight data resource, and
	 * exitFight clears it and sets it to null.
	 */
	private SkillEffect effects;
	/**
	 * These byte values double as mode, phase and sub-state codes. update and paintSprites switch
	 * on both the names and raw numbers such as 25, 30, 80, 85 and 86, so changing a value also
	 * means changing the matching literal cases.
	 */
	public final byte ATTACK_TICK = 70;
	public final byte DEFEND_TICK = 30;
	public final byte HIT_TICK = 36;
	public final byte MP_SHORT_TICK = 75;
	public final byte STEP_TICK = 20;
	public final byte INTRO_TICK = 50;
	public final byte FRAME_TICK = 26;
	public final byte BASE_TICK = 25;
	public final byte WAIT_TICK = 80;
	public final byte ROUND_TICK = 40;
	/**
	 * 物品回血
	 */
	public final byte END_TICK = 85;
	/**
	 * 战斗结束等待
	 */
	public final byte END_DELAY = 86;
	public final byte EXTRA_TICK = 51;
	public final byte TEXT_TICK = 55;
	public final byte SHAKE_TICK = 60;
	public final byte MISS_TICK = 35;
	public final byte BLINK_TICK = 65;

	/**
	 * Number of menu entries that handleKey wraps around.
	 */
	private int caseCount;
	/**
	 * Top-level state. 20 is the idle menu, 25 is a player action detailed by subState, 30 is an
	 * enemy attack detailed by phase, 35 and 36 float the damage numbers, 75 pauses when MP is
	 * short, 80 and 85 play an item, and 86 ends the fight.
	 */
	public int mode;
	/**
	 * Set only by sendFightResult, after a defeat.
	 */
	public boolean returnToTown = false;
	/**
	 * Raised once per chosen action; init and exitFight reset it to 0.
	 */
	private int attemptCount;
	/**
	 * Running score: +10 for an attack, +20 for a skill, +30 for a defend, -50 for a failed escape
	 * and +20 for each enemy hit taken. getHitInterval divides it.
	 */
	private int gold;
	/**
	 * Copy of hero.rank taken in init for pickRankBucket.
	 */
	private int heroRank;
	/**
	 * Copy of hero.maxQili taken in init; getHitInterval splits it by rankBucket.
	 */
	private int playerDef;
	private int maxEnemyHp;
	/**
	 * Enemy HP during the fight. It can drop below 0, and MISS_TICK treats any value of 0 or less
	 * as a win.
	 */
	private int enemyHp;
	private int defenseStat;
	/**
	 * Index into the three hit arrays used by multiHit; it is reset to 0 when the counter attack
	 * ends.
	 */
	private int hitIndex;
	private int[] hitDivs;
	private int[] hitBases;
	private int[] hitCounts;
	private int attackStat;
	private int escapeRate ;
	private int maxEscape;
	
	// 当前选中菜单
	private int menuCase;
	/**
	 * Reset to -1 when the counter attack ends.
	 */
	private int cursorPos = -1;
	/**
	 * Frame counter shared by several modes; each of them resets it before handing over.
	 */
	private int timer;
	/**
	 * Chooses the skill image record and the fight_data_<id>.bin resource. It holds 1 to 6 when
	 * sex is "1" and 51 to 56 otherwise.
	 */
	private int fightId;
	/**
	 * fightId of the last full load; 0 means nothing is loaded, so the next load is a full one.
	 */
	private int lastFightId = 0;
	/**
	 * subState saved after a full load and restored by a repeat load.
	 */
	public int savedSubState = 0;
	public int savedFrameId = 0;

	/**
	 * Step within mode 25: 40 escape result, 50 and 60 single hits, 51 loading, 65 counter attack.
	 */
	public int subState;
	/**
	 * While true, mode 20 stops advancing sprite frames.
	 */
	private boolean paused;
	/**
	 * Guard that lets sub-state 51 start only one loader. update and the loader set it to true;
	 * the action that enters 51 first sets it to false.
	 */
	public boolean loading = false;
	private Image textImage;
	private Image nameImage;
	private Image teImage;
	public Image standImage ;
	public Image beatenImage ;
	public Image defImage;
	/**
	 * Full width of textImage; drawTextBar splits it into six segments.
	 */
	private int textWidth;
	/**
	 * Half the height of textImage. The strip keeps unselected entries in one half and the
	 * highlighted version in the other.
	 */
	private int textHalfH;
	/**
	 * HP and MP gains of the item in use, shown in mode 85.
	 */
	private int addHp = 0;
	private int addMp = 0;
	public final byte TILE_SIZE = 24;
	public final byte TILE_SPAN = 24;
	public final byte COLS = 8;
	public final byte ROWS = 9;
	private MainCanvas canvas;
	/**
	 * Shift applied to the menu strip, accumulated by addOffset.
	 */
	private int offsetX;
	private int offsetY;
	private TiledLayer backgroundLayer;
	private TiledLayer overlayLayer;
	/**
	 * HP和MP增幅y坐标
	 */
	private int addY = 0;
	
	private int rankOffsetX;
	private int rankOffsetY;
	private int introStartX;
	private int introEndX;
	/**
	 * One tile index per cell of the 8 by 9 layers, read row by row.
	 */
	private int[] backgroundTiles;
	private int[] overlayTiles;
	/**
	 * Menu status: 0 accepts menu actions, 1 means an action is running, 2 the skill screen, 4 the
	 * inventory, and 3 is set by menu entry 5. handleKey acts only when it is 0.
	 */
	public int state;
	/**
	 * 战斗结果(1.胜利，2.死亡，3.逃跑)
	 */
	public int outcome;
	/**
	 * Last damage dealt to the enemy, drawn as "-damage".
	 */
	private int damage;
	private int heroDamage ;
	/**
	 * Y of the enemy damage number; it resets to 95 and rises while the number is shown.
	 */
	private int textY;
	private int heroTextY;
	private int spareFlag = 0;
	/**
	 * Item uses collected during the fight; mode 86 sends them with sendSkillTimes when the list
	 * is not empty.
	 */
	public Vector usedItems;
	private boolean shaking = false;
	/**
	 * Skill factors that onSkillResult fills from the chosen skill; singleHit multiplies and
	 * divides by them.
	 */
	private int skillAttack = 1 ;
	private int skillDivisor = 1;
	private int skillMult = 1;
	/**
	 * Handshake between doMenuAction and drawFrame. executing makes drawFrame skip a frame, and
	 * drawing makes doMenuAction wait.
	 */
	int executing;
	int drawing;
	 private boolean escaped;
 	private FightLoader loader = null;

	/**
	 * Background thread that loads the skill image for fightId into defImage and, on a new
	 * fightId, reloads the SkillEffect data.
	 */
	static class FightLoader extends Thread {
		private final FightScene scene;

		public FightLoader(final FightScene scene) {
			this.scene = scene;
		}

		/**
		 * Takes a short path when fightId repeats the last full load and a full path otherwise.
		 * Both paths choose the record store by sex.
		 */
		public void run() {
			this.scene.loading = true;
			// Repeating the last skill keeps the parsed SkillEffect. Only the image is reloaded,
			// and the sub-state saved on the first load is restored.
			if (this.scene.fightId != 0
					&& this.scene.fightId == this.scene.lastFightId) {
				this.scene.defImage = null;
				try {
					// Record numbers are offset by one from the skill number. fightId 2 reads
					// record 3 of the man store, and fightId 52 reads record (52 - 50) + 1 = 3 of
					// the woman store.
					if (MapScene.getInstance().role.sex.equals("1")) {
						final RecordStoreHelper rsh = new RecordStoreHelper();
						rsh.createStore("record_rolemanskillpic");
						final byte[] buffer = rsh
								.getRecord(this.scene.fightId + 1);
						this.scene.defImage = Image.createImage(buffer, 0,
								buffer.length);
						rsh.closeStore();
					} else {
						final RecordStoreHelper rsh = new RecordStoreHelper();
						rsh.createStore("record_rolewomanskillpic");
						final byte[] buffer = rsh.getRecord((this.scene.fightId - 50) + 1);
						this.scene.defImage = Image.createImage(buffer, 0,
								buffer.length);
						rsh.closeStore();
					}
				} catch (final Exception ex) {
				}
				this.scene.hero.setImage(this.scene.defImage, 48, 44);
				this.scene.hero
						.setFrameSequence(this.scene.effects.frameSequence);
				this.scene.subState = this.scene.savedSubState;
			} else {
				// Clears the old effect data before loading the new fightId.
				this.scene.effects.reset();
				try {
					this.scene.defImage = null;
					
					if (MapScene.getInstance().role.sex.equals("1")) {
						final RecordStoreHelper rsh = new RecordStoreHelper();
						rsh.createStore("record_rolemanskillpic");
						final byte[] buffer = rsh
								.getRecord(this.scene.fightId + 1);
						this.scene.defImage = Image.createImage(buffer, 0,
								buffer.length);
						rsh.closeStore();
					} else {
						final RecordStoreHelper rsh = new RecordStoreHelper();
						rsh.createStore("record_rolewomanskillpic");
						final byte[] buffer = rsh.getRecord((this.scene.fightId - 50) + 1);
						this.scene.defImage = Image.createImage(buffer, 0,
								buffer.length);
						rsh.closeStore();
					}
					this.scene.effects.load("/res/fight/fight_data_"
							+ this.scene.fightId + ".bin");
				} catch (final Exception ex) {
					// A failed image or data read only prints this line; prepare still runs on
					// whatever was loaded.
					System.out.println("read fight config failed");
				}
				this.scene.effects.prepare();
				// Remembering fightId lets the next use of the same skill skip reparsing.
				this.scene.lastFightId = this.scene.fightId;
				this.scene.savedSubState = this.scene.subState;
			}
		}
	}

	/**
	 * Sets only defaults. hero, monster, animation and effects stay null until init runs.
	 */
	public FightScene(final MainCanvas canvas) {
		this.gold = 0;
		state = -1;
		fightId = 0;
		lastFightId = 0;
		savedSubState = 0;
		savedFrameId = 0;
		gold = 0;
		rankOffsetY = rankOffsetX = offsetY = offsetX = 0;
		introStartX = -72;
		introEndX = 172;
		spareFlag = 0;
 		paused=false;
 		loading = false;
 		caseCount = 0;
 		returnToTown = false;
 		backgroundTiles = null;
		overlayTiles = null;
		backgroundLayer = null;
		overlayLayer = null;
		executing = 0;
		drawing = 0;
		this.canvas = canvas;
	}

	/**
	 * Ends the fight and returns the monster to the map. It releases the animation and effects,
	 * restores the monster's HP for known tags, moves it back to its spawn point, queues it in
	 * pendingMonsters, clears the hero's path and sends a snapshot. It needs init to have run, and
	 * a later fight needs init again.
	 */
	public void exitFight() {
		state = -1;
		gold = 0;
		timer = 0;
		attemptCount = 0;
		mode = 20;
		subState = 0;
		phase = 0;
		animation.releaseImages();
		animation = null;
		effects.reset();
		effects = null;
		monster.releaseFrames();
		monster.animState = -1;
		// Each known tag sets its own hp value; other tags keep the current one.
		if(monster.tag.equals("11")){
			monster.hp =15;
		} else if(monster.tag.equals("12")){
			monster.hp = 30;
		} else if(monster.tag.equals("13")){                     
			monster.hp = 50;
		}else if(monster.tag.equals("14")){
			monster.hp = 70;
		} else if(monster.tag.equals("21")){
			monster.hp = 100;
		} else if(monster.tag.equals("22")){
			monster.hp = 150;
		} else if(monster.tag.equals("23")){
			monster.hp = 200;
		} else if(monster.tag.equals("31")){
			monster.hp = 250;
		} else if(monster.tag.equals("32")){
			monster.hp = 300;
		}else if(monster.tag.equals("33")){
			monster.hp = 350;
		} 
		monster.posX = monster.spawnX;
		monster.posY = monster.spawnY;
		monster.setPosition(monster.posX,monster.posY);
		monster.animState = -1;
		MapScene.getInstance().pendingMonsters.addElement(monster);
		canvas.monsterQueueActive = true;
		hero.resetPath();
		usedItems = null;
		loader = null;
		MapScene.getInstance().sendSnapshot();
	}

	/**
	 * Waits for a running FightLoader, so that no load touches the scene while it is torn down.
	 */
	public void stop() {
		if (loader != null) {
			try {
				loader.join();
			} catch (final Exception ex) {
			}
			loader = null;
		}
	}

	/** Hero攻击后计算伤害值 */
	private void hitEnemy() {
		// Damage is a roll in [hero.minAttack, hero.maxAttack] minus the monster's defence, plus 1,
		// never below 1. For example, with a roll of 12 against defence 8, damage is 5.
		damage = randomRange(hero.minAttack, hero.maxAttack) - monster.defence
				+ 1;
		System.out.println("Bug伤害::" + damage);
		if (damage <= 0) {
			damage = 1;
		}

		// enemyHp may go below 0 here; the win check in MISS_TICK uses <= 0.
		enemyHp -= damage;
		// Remaining enemy HP is mirrored to the monster through setHp. init reads the
		// starting HP back through getHp.
		monster.setHp(enemyHp);
	}

	/**
	 * Shifting right without sign keeps the roll non-negative, so roll % 100 lies in 0 to 99 and
	 * about half of the calls return true. The escape entry uses it.
	 */
	private boolean rollChance() {
		final Random rng = new Random();
		final int roll = rng.nextInt() >>> 1;
		return roll % 100 < 50;
	}

	/** Bug攻击后计算伤害值 */
	private void hitHero(final int baseDamage) {
		// Damage to the hero is the monster's attack minus a roll in [minDefence, maxDefence],
		// plus 1, with a minimum of 1. Hero HP lives in hp, and getMaxHp is its
		// maximum.
		final int randDmg = randomRange(hero.minDefence, hero.maxDefence);
		heroDamage = monster.attack - randDmg + 1;
		System.out.println("Player伤害::" + heroDamage);
		if (heroDamage <= 0) {
			heroDamage = 1;
		}

		hero.setHp(hero.getHp() - heroDamage);
		final int hpRatio = (hero.getHp() * 100)
				/ hero.getMaxHp();

	}
	/**
	 * Step within mode 30; update and paintSprites handle only 70, the enemy attack.
	 */
	private int phase;

	/**
	 * Advances the state machine by one tick. It reads the hit and done flags raised while the
	 * animation is drawn, applies damage, and moves between modes.
	 */
	public void update() {
		switch (mode) {
		case 25:
			switch (subState) {
			// Escape result. After 20 ticks of the result text, a success sets outcome 3 and goes
			// to 86, while a failure gives the enemy its attack in mode 30, phase 70.
			case 40:

				if (escaped) {
					if (timer < 20) {
						++timer;
					} else {
						outcome = 3;
						mode = 86;
						timer = 0;
					}
				} else {
					if (timer < 20) {
						++timer;
					} else {
						monster.setFrameSet(2);
						hero.applyStateFrames(1, 0);
						mode = DEFEND_TICK;
						phase = ATTACK_TICK;
						subState = 0;
						timer = 0;
					}
				}
				
				break;
			case 50:
				// hit is checked before done, so a tick where both are set applies the damage
				// first and finishes on the next tick.
				if (this.animation.hit) {
					this.hitEnemy();
					this.animation.hit = false;
				} else if (this.animation.done) {
					this.monster.setFrameSet(1);
					this.hero.applyStateFrames(1, 0);
					this.effects.hitCell = -1;
					this.animation.frameDue = true;
					this.mode = MISS_TICK;
					this.subState = 0;
				}
				break;
			// Starts FightLoader once per action. Joining the previous loader first keeps two
			// loaders from writing the scene at once; when none exists yet, the exception from
			// join is caught.
			case 51:
				if (!this.loading) {
					this.loading = true;
					try {
						this.loader.join();
					} catch (final Exception ex) {
					}
					this.loader = null;
					System.gc();
					this.loader = new FightLoader(this);
					this.loader.start();
				}
				break;
			case 60:
				if (this.animation.hit) {
					this.singleHit();
					this.animation.hit = false;
				} else if (this.animation.done) {
					this.monster.setFrameSet(1);
					this.hero.applyStateFrames(1, 0);
					this.effects.hitCell = -1;
					this.animation.frameDue = true;
					this.mode = MISS_TICK;
					this.subState = 0;
				}
				break;
			// Counter attack after a guarded enemy hit. The hit calls multiHit and starts the
			// "-damage" label at y 105, which rises 2 pixels per tick until done.
			case 65:
				if (this.animation.hit) {
					this.multiHit();
					this.shaking = true;
					this.textY = 105;
					this.animation.hit = false;
				} else if (this.animation.done) {
					this.monster.setFrameSet(1);
					this.hero.applyStateFrames(1, 0);
					this.mode = MISS_TICK;
					this.subState = 0;
					this.cursorPos = -1;
					this.hitIndex = 0;
					this.animation.state = 0;
					this.hero.resting = false;
					this.hero.lastHitIndex = -1;
					this.hero.stepCount = 0;
					this.hero.pendingSteps = 0;
					this.shaking = false;
					this.textY = 105;
				} else if (this.shaking) {
					this.textY -= 2;
				}
				break;
			}
			break;
		case 30:
			switch (this.phase) {
			case ATTACK_TICK:
				if (this.animation.hit) {
					// Both branches call hitHero(1), so a guarded hit deals the same damage as an
					// unguarded one.
					if (!this.animation.muted) {
						this.hitHero(1);
					} else {

						this.hitHero(1);
					}
					this.animation.hit = false;
					// Each enemy hit that lands adds 20 to gold.
					this.setGold(this.getGold() + 20);
				} else if (this.animation.done) {
					this.monster.setFrameSet(1);
					if (!this.animation.guarding) {
						this.hero.applyStateFrames(1, 0);
					}
					this.mode =  HIT_TICK;
					this.phase = 0;
				}
				break;
			}
			break;
		// Floats the enemy damage number for 20 ticks. It then ends the fight as a win, or clears
		// guarding and gives the enemy its turn.
		case MISS_TICK:
			if (timer < 20) {
				++timer;
				textY--;
			} else {
				if (enemyHp <= 0) {
					outcome = 1;
					mode = END_DELAY;
					subState = 0;
					animation.done = false;
					animation.muted = false;
					timer = 0;
					textY = 95;
				} else {
					// Defend trace: defend goes to 30, then HIT_TICK, then the counter in 65, then
					// here. guarding is cleared, the enemy attacks again, and HIT_TICK now returns
					// to the menu.
					if (animation.guarding) {
						animation.guarding = false;
					} 
					goToRoundEnd();
					animation.done = false;
					animation.muted = false;
					timer = 0;
					textY = 95;
				}

			}
			break;
		// Floats the hero damage number for 20 ticks, then checks whether the hero is defeated.
		case HIT_TICK:
			if (timer < 20) {
				++timer;
				heroTextY--;
			} else {
				if (hero.getHp() <= 0) {
					outcome = 2;
					mode = END_DELAY;
					subState = 0;
					timer = 0;
					heroTextY = 95;
					animation.done = false;
					animation.muted = false;
					// On a defeat the hero keeps 1 HP and enemyHp is set to 1 before the result is
					// sent.
					hero.setHp(1);
					enemyHp = 1;
				} else {
					// Without guarding the round is over and the menu reopens (mode 20, state 0).
					// With guarding the hero counters in sub-state 65.
					if(!animation.guarding){
						phase = 0;
						timer = 0;
						heroTextY = 95;
						animation.done = false;
						animation.muted = false;
						state = 0;
						mode = 20;
					}else{
						phase =0 ;
						monster.setFrameSet(1);
						timer = 0;
						heroTextY = 95;
						animation.done = false;
						animation.dead=false;
						mode = 25;
						subState = BLINK_TICK ;
						
					}
				}
			}
			break;
		// Waits for the item animation drawn in mode 80, then shows the gains in mode 85 with
		// timer starting at 1.
		case WAIT_TICK:
			if (this.animation.done) {
				this.hero.applyStateFrames(1, 0);
				this.animation.hitIndex = 0;
				this.hero.moveSpeed = 4;
				this.mode = END_TICK;
				this.timer = 1;
				this.animation.done = false;
			}
			break;
		case 86:
			// Sends the result for whichever outcome was set, adds a chat line, flushes the
			// collected item uses, and closes the fight scene.
			if (outcome == 1) {
				this.sendWinResult(monster.tag);
				canvas.chatBuffer.append("你杀死了:" + monster.name + ",");

				// countKill reads the task list without a null check, so it is called only when a
				// list exists.
				if (MapScene.getInstance().role.acceptedTasks != null) {
					this.countKill(monster.tag);
				}
				if (usedItems != null && usedItems.size() != 0) {
					MapScene.getInstance().sendSkillTimes(usedItems);
				}
				MapScene.getInstance().game.endFight();
			} else if (outcome == 2) {
				this.sendFightResult();

				canvas.chatBuffer.append("你被" + monster.name + "打败了,");
				if (usedItems != null && usedItems.size() != 0) {
					MapScene.getInstance().sendSkillTimes(usedItems);
				}
				MapScene.getInstance().game.endFight();
			} else if (outcome == 3) {
				if (usedItems != null && usedItems.size() != 0) {
					MapScene.getInstance().sendSkillTimes(usedItems);
				}
				MapScene.getInstance().game.endFight();
			}
			break;
		}
	}

	/**
	 * Draws the monster and then the hero, then the overlay for the current mode. Several modes
	 * advance frames or timers or change mode here, so progress depends on drawing.
	 */
	public void paintSprites(final Graphics g) {
		g.setColor(0xff0000);
		g.setClip(0, 0, 176, 208);
		monster.paint(g);
		hero.paint(g);
		switch (mode) {
		case 20:
			if (!paused) {
				hero.nextFrame();
				monster.nextFrame();
			}
			break;
		case 25:
			switch (subState) {
			case 40:
				// Escape text stays up for the 20 ticks that update counts in sub-state 40.
				ScreenRenderer.getInstance().drawBackgroundBox(g);
				if (escaped == true) {

					g.setColor(0);
					ScreenRenderer.getInstance().drawText(g, "逃跑成功", 50, 84,
							0xffff00, 0);
					hero.nextFrame();
					monster.nextFrame();
				} else {

					g.setColor(0);
					ScreenRenderer.getInstance().drawText(g, "逃跑失败", 50, 84,
							0xffff00, 0);
					hero.nextFrame();
					monster.nextFrame();
				}
				break;
			case 50:
				// The animation draws and advances itself here; update reacts to the hit and done
				// flags it raises.
				this.animation.update(g);
				break;
			case 51:

				hero.nextFrame();
				monster.nextFrame();
				break;
			case 60:
				this.animation.update(g);
				break;
			case 65:
				// The enemy runs in again, and the guarding hero's counter lands on its frame 10.
				animation.paintAttackFrame(g, 0);
				if (this.shaking) {
					g.setClip(0, 0, 176, 208);
					ScreenRenderer.getInstance().drawLabel(
							g,
							"-" + damage,
							122,
							textY,
							0xff0000,
							0xffffff,
							Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			break;
		case 30:
			switch (phase) {
			case ATTACK_TICK:
				animation.paintAttackFrame(g, 0);
				break;
			}
			break;
		// The damage number is hidden while guarding, because the counter already showed it with
		// drawLabel.
		case MISS_TICK:
				monster.nextFrame();
				hero.nextFrame();
				if (!animation.guarding) {
							drawOutlinedText(g, "-" + damage,  122, textY,
									0xff0000, 0xffffff);
				} 

			break;
		case HIT_TICK:

				hero.nextFrame();
				monster.nextFrame();
				// Hero damage is drawn at x 25, on the hero's side; enemy damage is drawn at x
				// 122.
				drawOutlinedText(g, "-" + heroDamage, 25, heroTextY,
						0xff0000, 0xffffff);


			break;
		case MP_SHORT_TICK:
			// timer starts at 1 and advances here in paintSprites, so the pause lasts 19 drawn
			// frames before returning to mode 25.
			if (timer % 20 != 0) {
				timer++;
			} else {
				timer = 1;
				mode = 25;
			}
			break;
		// Plays the item-use frames; update's WAIT_TICK waits for done.
		case 80:
			animation.updateFrame(g, 10);
			break;
		// For 19 frames it draws the gains rising 1 pixel per frame from addY 91, then the enemy
		// attacks, so using an item costs the turn. A gain of 0 is not drawn.
		case 85:
			if (timer % 20 != 0) {
				timer++;
				if (addHp > 0 && addMp > 0) {
					drawOutlinedText(g, "HP+" + addHp, 23, addY,
							0x00ff00, 0xffffff);
					drawOutlinedText(g, "MP+" + addMp, 23, addY + 10,
							0x00ff00, 0xffffff);
				} else if (addHp > 0) {
					drawOutlinedText(g, "HP+" + addHp, 23, addY,
							0x00ff00, 0xffffff);
				} else if (addMp > 0) {
					drawOutlinedText(g, "MP+" + addMp, 23, addY,
							0x00ff00, 0xffffff);
				}
				addY--;
			} else {
				timer = 1;
				addY = 91;
				monster.setFrameSet(2);
				hero.applyStateFrames(1, 0);
				mode = 30;
				phase = 70;

			}
			break;
		}

	}

	/**
	 * Gives the turn to the enemy: the monster switches to frame set 2, and update runs its attack
	 * in mode 30, phase 70.
	 */
	private void goToRoundEnd() {
		monster.setFrameSet(2);
		mode = 30;
		phase = 70;
	}

	/**
	 * Drops the images and tile layers; drawFrame cannot run again until init rebuilds them.
	 */
	public void releaseImages() {
		this.textImage = null;
		this.nameImage = null;
		this.teImage = null;
		this.standImage = null;
		this.defImage = null;
		this.beatenImage = null;
		backgroundTiles = null;
		overlayTiles = null;
		backgroundLayer = null;
		overlayLayer = null;
		System.gc();
	}

	private void multiHit() {
		// Per-hit range is minAttack × hitCounts[i] to maxAttack × hitBases[i], then divided by
		// hitDivs[i], where a 0 divisor becomes 50.
		int base = randomRange(hero.minAttack * hitCounts[hitIndex],
				hero.maxAttack * hitBases[hitIndex]);
		// Level bonus is half of the amount by which hero rank + 2 exceeds the monster's level,
		// floored at 0. For example, rank 10 against level 6 gives 2.
		int extra = (hero.rank + 2 - monster.level) / 2;
		if (extra < 0) {
			extra = 0;
		}
		// The replaced divisor is written back into hitDivs, so it stays 50 for later hits at this
		// index.
		if (hitDivs[hitIndex] == 0) {
			hitDivs[hitIndex] = 50;
		}
		damage = base / hitDivs[hitIndex] - monster.defence + extra;
		if (damage <= 0) {
			damage = 1;
		}
		enemyHp -= damage;
		monster.setHp(enemyHp);
		// hitIndex stops rising at 4.
		if (hitIndex < 4) {
			hitIndex++;
		}
	}

	private void singleHit() {
		// With minAttack 10 × skillAttack 3 and maxAttack 14 × skillMult 4, the roll is in [30, 56]. A
		// roll of 50 / divisor 5 - defence 8 + 1 gives 3.
		int base = randomRange(hero.minAttack * skillAttack, hero.maxAttack
				* skillMult);
		// The substitute divisor stays in skillDivisor until onSkillResult sets a new one.
		if (skillDivisor == 0) {
			skillDivisor = 50;
		}
		damage = base / skillDivisor - monster.defence + 1;
		if (damage <= 0) {
			damage = 1;
		}
		enemyHp -= damage;
		monster.setHp(enemyHp);
	}

	/**
	 * Draws a 26 by 4 white frame, a 24 by 2 black track and a red fill of 24 * ratio / 100
	 * pixels. For example, ratio 50 fills 12 pixels, and a ratio of 0 or less fills nothing.
	 */
	private void drawHpBar(Graphics g, int cx, int cy, int ratio) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.fillRect(cx, cy, 26, 4);
		g.setColor(0x00000);
		g.fillRect(cx + 1, cy + 1, 24, 2);
		g.setColor(0xff0202);
		g.fillRect(cx + 1, cy + 1, 24 * ratio / 100, 2);
	}

	private static final int COL_NAME = 0xfff799;

	/**
	 * Draws the menu strip centered at x 88 plus offsetX. The lower half of textImage holds normal
	 * entries and the upper half holds highlighted ones, each segment being textWidth / 6 wide.
	 */
	private void drawTextBar(final Graphics g, final int yOff) {
		final int segW = textWidth / 6;
		final int teW = teImage.getWidth();
		final int teH = teImage.getHeight();
		g.setClip(88 - textWidth / 2 + offsetX, 176 - textHalfH - yOff
				+ offsetY, textWidth, textHalfH);
		g.drawImage(textImage, 88 - textWidth / 2 - textWidth - segW + offsetX,
				176 - textHalfH - yOff - textHalfH + offsetY, 0);
		// Shows the lower half shifted right by one segment, so image segment i lands in slot i +
		// 1.
		g.setClip(88 - textWidth / 2 + segW + offsetX, 176 - textHalfH - yOff
				+ offsetY, textWidth - segW, textHalfH);
		g.drawImage(textImage, 88 - textWidth / 2 + segW + offsetX, 176 - textHalfH
						- yOff - textHalfH + offsetY, 0);
		if (!flag) {
			g.setClip(88 - textWidth / 2 + offsetX, 176 - textHalfH - yOff
					+ offsetY, teW, teH);
			g.drawImage(teImage, 88 - textWidth / 2 + offsetX, 176 - textHalfH
					- yOff + offsetY, 0);
		}
		// The highlighted slot shows the upper half of the same segment. For menuCase 2, the clip
		// covers slot 3 and the image is placed so that segment 2 appears in it.
		if (menuCase < 5) {
			g.setClip(88 - textWidth / 2 + segW + menuCase * segW + offsetX, 176
							- textHalfH - yOff + offsetY, segW, textHalfH);
			g.drawImage(textImage, 88 - textWidth / 2 + segW + menuCase * segW
					- menuCase * segW + offsetX, 176 - textHalfH - yOff + offsetY, 0);
		} else {
			// Entry 5 is highlighted in slot 0, the slot that teImage otherwise covers.
			g.setClip(88 - textWidth / 2 + offsetX, 176 - textHalfH - yOff
					+ offsetY, segW, textHalfH);
			g.drawImage(textImage, 88 - textWidth / 2 - menuCase * segW + offsetX, 176
							- textHalfH - yOff + offsetY, 0);
		}
	}

	/**
	 * Draws a name plate at each edge of the 176-pixel width and centers the hero's name on the
	 * left plate and the monster's name on the right one.
	 */
	private void drawNameBar(final Graphics g) {
		final int y = 10;
		final int nameW = GameConfig.FONT_DEFAULT
				.stringWidth(hero.spriteName);
		final int enemyNameW = GameConfig.FONT_DEFAULT.stringWidth(monster.name);

		final int imgW = nameImage.getWidth();
		g.drawImage(nameImage, 0, y, 0);
		g.setColor(COL_NAME);
		g.setFont(GameConfig.FONT_DEFAULT);
		g.drawString(hero.spriteName, imgW / 2 - nameW / 2, y + 4, 0);
		g.drawImage(nameImage, 176 - imgW, y, 0);
		g.drawString(monster.name, 176 - imgW + imgW / 2 - enemyNameW / 2,
				y + 4, 0);
	}

	private int rankBucket;

	/**
	 * heroRank, the hero rank, falls into buckets: below 20, 20–29, 30–39, and 40 or more.
	 */
	private void pickRankBucket() {
		if (heroRank < 20) {
			this.rankOffsetY = 0;
			this.rankOffsetX = 0;
			this.rankBucket = 0;
		} else if ((heroRank >= 20) && (heroRank < 30)) {
			this.rankOffsetY = 0;
			this.rankOffsetX = 0;
			this.rankBucket = 1;
		} else if ((heroRank >= 30) && (heroRank < 40)) {
			this.rankOffsetY = 0;
			this.rankOffsetX = 0;
			this.rankBucket = 2;
		} else if (heroRank >= 40) {
			this.rankOffsetY = 0;
			this.rankOffsetX = 0;
			this.rankBucket = 3;
		}
	}
	/**
	 * True while the pause after a skill without enough MP is running.
	 */
	public boolean isMpShort() {

		if (this.mode == MP_SHORT_TICK) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Worked example: bucket 2, playerDef 40 and gold 50 give 50 / 20 + 1 = 3. After a failed
	 * escape gold can be negative, and the result can then be 0 or less.
	 */
	public int getHitInterval() {
		// Below rank 20 (bucket 0), or with less qi than the bucket number, no hit is bought.
		if (this.rankBucket == 0 || this.playerDef / this.rankBucket == 0) {
			return 1;
		}
		return gold / (this.playerDef / this.rankBucket) + 1;
	}
	
	public int getGold(){
		return this.gold;
	}

	/**
	 * Returns a random integer between min and max, both inclusive; returns
	 * min when min is not less than max.
	 */
	public int randomRange(int min, final int max) {
		if (min > max)
			return min;
		if (min < max) {
			final Random rng = new Random();
			// Shifting right drops the sign, and the modulo gives 0 to max - min. For min 3 and
			// max 5 that is 0 to 2, so the result is 3 to 5.
			return ((rng.nextInt() >>> 1) % (max - min + 1)) + min;
		} else {
			return min;
		}
	}

	/**
	 * Builds a fight. It loads sprite frames, wires a new SkillEffect and BattleAnimation to the
	 * hero and monster, copies hero stats, places the monster at (116, 95) and records its HP and
	 * escape values. It then builds the layers from canvas.mapCode, which must parse as an
	 * integer, loads the menu images and opens the menu with state 0.
	 */
	public void init(PlayerSprite hero, Monster monster) {
		this.hero = hero;
		this.monster = monster;
		this.hero.loadFrames();
		this.monster.initFrameSequences();
		this.effects = new SkillEffect(this);
		// The fresh config holds no effect yet, so the first skill loads in full.
		lastFightId = 0;
		animation = new BattleAnimation();
		animation.setup(this.hero, this.monster, effects);
		flag = false;
		gold = 0;
		heroRank = this.hero.rank;
		playerDef = this.hero.maxQili;
		pickRankBucket();
		animation.muted = false;
		escaped = false;
		mode = 20;
		subState = 0;
		phase = 0;
		attemptCount = 0;
		textY = 95;
		heroTextY = 95;
		addY = 91;
		timer = 0;
		if (this.hero.sex.equals("1")) {
			this.standImage = ScreenRenderer.getInstance().loadImageFile(
					"/res/boy-stand.png", 1);
			this.beatenImage = ScreenRenderer.getInstance().loadImageFile(
							"/res/boy-beated.png", 1);

		} else {
			this.standImage = ScreenRenderer.getInstance().loadImageFile(
					"/res/girl-stand.png", 1);
			this.beatenImage = ScreenRenderer.getInstance().loadImageFile(
							"/res/girl-beated.png", 1);
		}
		this.hero.applyStateFrames(1, 0);
		this.monster.setPosition(116, 95);
		this.monster.setFrameSet(1);
		attackStat = this.monster.attack;
		defenseStat = this.monster.defence;
		System.out.println("bug攻击::" + attackStat);
		System.out.println("bug防御::" + defenseStat);
		this.maxEnemyHp = this.monster.getHp();
		this.maxEscape = this.monster.getEscape();
		this.enemyHp = maxEnemyHp;
		this.escapeRate = maxEscape;
		// flag was set false above, so this always picks 5 entries.
		if(!flag){
			caseCount = 5;
		}else{
			caseCount =6;
		}
		int mapId = Integer.parseInt(canvas.mapCode);
		// The map id from mapCode selects one of three battlefield layouts.
		if ((mapId >= 11) && (mapId <= 30)) {
			this.backgroundTiles = new int[] { 7, 18, 7, 7, 7, 7, 7, 7, 18, 7, 7, 7, 18, 7, 17, 7, 7, 18, 7, 1, 5, 2, 7, 18, 5, 5, 5, 3,
					20, 4, 5, 5, 20, 8, 20, 8, 8, 8, 20, 20, 8, 19, 8, 8, 20, 19, 8, 14, 6, 6, 6, 6, 6, 6, 6, 12, 17,
					18, 7, 7, 7, 17, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
			this.overlayTiles = new int[] { 7, 0, 7, 7, 7, 7, 7, 7, 0, 7, 7, 7, 0, 7, 0, 7, 7, 0, 7, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 0, 7, 7,
					7, 7, 7, 7, 7, 7, 7, 7 };
		} else if ((mapId >= 101) && (mapId <= 110)) {
			this.backgroundTiles = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1, 2, 6, 0, 0, 0, 11, 12, 2, 13, 1, 1, 1, 3, 1, 1, 1, 1, 1, 2,
					1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 5, 1, 3, 1, 1, 2, 3, 1, 0, 0, 0, 3, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0 };
			this.overlayTiles = new int[] { 6, 8, 8, 8, 8, 14, 1, 1, 3, 0, 0, 0, 0, 11, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 16, 4, 0, 0, 0, 0, 0, 9, 1, 5, 16, 16, 16,
					16, 16, 1, 1, 1, 1, 1, 1, 1, 1 };
		} else if ((mapId >= 111) && (mapId <= 120)) {
			this.backgroundTiles = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 4, 1, 1, 1, 0,
					4, 1, 2, 1, 5, 1, 1, 1, 1, 5, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0 };
			this.overlayTiles = new int[] { 12, 12, 1, 12, 1, 12, 12, 1, 7, 3, 18, 12, 1, 7, 3, 18, 6, 11, 17, 4, 15, 6, 11, 17, 0, 22, 0,
					0, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 14, 14, 14,
					14, 14, 14, 14, 19, 12, 12, 12, 1, 1, 12, 1, 12 };
		}
		// Both layers are 8 columns by 9 rows of 24-pixel tiles: the background draws from
		// iconImage and the overlay from bgImage.
		this.backgroundLayer = new TiledLayer(8, 9, ImageCache.getInstance().iconImage, 24,24);
		this.overlayLayer = new TiledLayer(8, 9, ImageCache.getInstance().bgImage, 24,24);
		final int length = this.backgroundTiles.length;
		for (int i = 0; i < length; ++i) {
			final int col = i % 8;
			// Row-major placement: index 19 goes to column 3, row 2.
			final int row = (i - col) / 8;
			this.backgroundLayer.setCell(col, row, this.backgroundTiles[i]);
			this.overlayLayer.setCell(col, row, this.overlayTiles[i]);
		}
		this.textImage = ScreenRenderer.getInstance().loadImageFile("/res/fight_text.png", 1);
		this.nameImage = ScreenRenderer.getInstance().loadImageFile("/res/fight_name.png", 1);
		this.teImage = ScreenRenderer.getInstance().loadImageFile("/res/fight_te.png", 1);
		this.textHalfH = this.textImage.getHeight() / 2;
		this.textWidth = this.textImage.getWidth();
		this.state = 0;
		// The guarded counter rolls as a plain attack does: minAttack to maxAttack, divided by 1.
		this.hitCounts = new int[] { 1, 1, 1, 1 };
		this.hitBases = new int[] { 1, 1, 1, 1 };
		this.hitDivs = new int[] { 1, 1, 1, 1 };
		// A new list for each fight; mode 86 sends its contents.
		usedItems = new Vector();
	}

	/**
	 * Counts one use of the skill with the given id. It stops at the first matching id and counts
	 * only when the role's rank meets the skill's needed level. When the count reaches getNextExp
	 * it sends packet 22 for that skill.
	 */
	public void checkSkillCount(String skill) {
		int skillCount = MapScene.getInstance().role.skills.size();
		for (int j = 0; j < skillCount; j++) {
			ItemStats item = (ItemStats) MapScene.getInstance().role.skills
					.elementAt(j);
			if(!skill.equals(item.getId())){
				continue;
			}
			if (!(MapScene.getInstance().role.rank >= item.getNeedLevel())) {
				break;
			}
			int skillTimes = item.getCurrentExp() + 1;
			((ItemStats) MapScene.getInstance().role.skills.elementAt(j)).setCurrentExp(skillTimes);
			
			if((skillTimes) >= item.getNextExp()){
				NetManager.getInstance().sendPacket(22, canvas.userId, canvas.roleName,
						canvas.mapCode, skill,  null, null, canvas);
			}
			 
			break;
		}
		
	}

	/**
	 * getMp is the hero's MP, the same value sent as userMp. When MP covers the cost, it
	 * is spent and the skill animation loads through mode 25 / sub-state 51. Otherwise
	 * MP_SHORT_TICK serves as a short pause, and MP is written back unchanged.
	 */
	public void fightWithEnemy(int selected,int mpCost) {
		int mp = hero.getMp();
		if (mp >= mpCost) {
			attemptCount++;
			state = 2;
			this.effects.setAttackKind(2);
			hero.applyStateFrames(0, 0);
			canvas.subScreen = -1;
			// A skill that is cast adds 20 to gold.
			this.setGold(this.getGold() + 20);
			mp -= mpCost;
			this.checkSkillCount(String.valueOf(selected));
			// Clearing loading lets sub-state 51 start the loader on the next update.
			this.loading = false;
			this.mode = BASE_TICK;
			this.subState = EXTRA_TICK;
		} else {
			timer = 1;
			mode = MP_SHORT_TICK;
		}
		hero.setMp(mp);
		int skillRatio = (hero.getMp() * 100)
				/ hero.getMaxMp();
	}

	/**
	 * Paints a full frame unless a key action is running or the fight is ending.
	 */
	public void drawFrame(final Graphics g) {
		if(executing == 1){
			return;
		}
		if ( mode == END_DELAY) {
			return;
		}
		// Background layers and the role panel are drawn first, then the menu, HP bars and names.
		// Sprites and effect text in paintSprites are drawn last, on top.
		drawing=1;
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		this.backgroundLayer.paint(g);
		this.overlayLayer.paint(g);
		MapScene.getInstance().game.messageBar.paint(g);

		if (this.state == 0) {
			this.drawTextBar(g, 5);
		}
		int hpRatio = (hero.getHp() * 100)
					/ hero.getMaxHp();

		// A negative enemyHp gives a negative ratio, which draws an empty bar. For example, 30 of
		// 120 gives 25, or 6 red pixels.
		int enemyHpRatio = (enemyHp * 100) / maxEnemyHp;

		// The hero's bar is drawn only once the animation reports ready.
		if (animation.ready) {
			this.drawHpBar(g, hero.getX() + 16,
					hero.getY() - 4, hpRatio);
		}
		this.drawHpBar(g, monster.getX(),
				monster.getY() - 6, enemyHpRatio);
		this.drawNameBar(g);
		this.paintSprites(g);
		drawing=0;
	}

	/**
	 * Sends packet 16 for a defeat: ids, "2", the role's HP and MP, and a drop count of 0.
	 */
	public void sendFightResult() {
		returnToTown = true;
		String userHp = String
				.valueOf(MapScene.getInstance().role.hp);
		String userMp = String
				.valueOf(MapScene.getInstance().role.mp);

		PacketWriter packet = new PacketWriter();
		// 构造包头
		packet.writeByte(16);
		// 服务器需要参数
		packet.writeString(canvas.userId);
		packet.writeString(canvas.roleName);
		packet.writeString("2");
		packet.writeString(userHp);
		packet.writeString(userMp);
		packet.writeIntAsString(0);
		NetManager.getInstance().sendPacket(16, packet, canvas);

	}

	/**
	 * Places the hero at hitX, hitY with state frames 9 and sets state 1.
	 */
	public void resetHero() {
		hero.stateStage = -1;
		hero.state = 1;
		hero.setPosition(hero.hitX, hero.hitY);
		hero.applyStateFrames(9,0);
	}
	
	/**
	 * Sends packet 16 with "1", the item id and the role's current HP and MP, using the parameter
	 * form of sendPacket.
	 */
	public void sendEscapeRequest(String itemId) {

			String userHp = String.valueOf(MapScene
					.getInstance().role.hp);
			String userMp = String.valueOf(MapScene
					.getInstance().role.mp);

			NetManager.getInstance().sendPacket(16, canvas.userId, canvas.roleName, "1", itemId,  userHp, userMp, canvas);

	}
	public void sendWinResult(String monsterTag){
		// Without a task list there is no drop to roll, and the win is still sent.
		int taskCount = MapScene.getInstance().role.acceptedTasks == null ? 0
				: MapScene.getInstance().role.acceptedTasks.size();
		int diff = 0;
		LevelData task = null;
		int dropCount = 0;
		Vector dropTasks = null;
		String[] dropNames = null ;
		int count = 0;
		String title = null;
		for (int i = 0; i < taskCount; i++) {
			diff = ((LevelData) MapScene.getInstance().role.acceptedTasks
					.elementAt(i)).getDifficulty();
			title = ((LevelData) MapScene.getInstance().role.acceptedTasks
					.elementAt(i)).getDropMonsterTag();
			// Only difficulty-4 tasks whose drop monster tag matches this monster can drop.
			if ((diff == 4)
					&& (title.equals(monster.tag))
			) {
				task = (LevelData) MapScene.getInstance().role.acceptedTasks
						.elementAt(i);

				if (dropTasks == null) {
					dropTasks = new Vector(3);
				}
				if (dropNames == null) {

					dropNames = new String[3];
				}
				dropTasks.addElement(task);
			}
		}
		if (dropTasks != null) {
			count = dropTasks.size();
			for (int k = 0; k < count; k++) {
				task = (LevelData) dropTasks.elementAt(k);
				// getDropRate is a chance out of 1000. For example, 250 keeps the drop about one
				// time in four.
				if (Math.abs(new java.util.Random().nextInt() % 1000) < task
						.getDropRate()) {
					dropNames[dropCount] = task.getDropItem();

					dropCount++;
				}
			}
		}

		String userHp = String.valueOf(MapScene
				.getInstance().role.hp);
		String userMp = String.valueOf(MapScene
				.getInstance().role.mp);
		
		PacketWriter packet = new PacketWriter();
		// 构造包头
		packet.writeByte(16);
		// 服务器需要参数
		packet.writeString(canvas.userId);
		packet.writeString(canvas.roleName);
		// "1" marks a win, followed by the monster tag, HP, MP and the number of drops. Each drop is
		// sent as its description with a count of 1.
		packet.writeString("1");
		packet.writeString(monsterTag);
		packet.writeString(userHp);
		packet.writeString(userMp);
		packet.writeIntAsString(dropCount);
		for (int j = 0; j < dropCount; j++) {
			packet.writeString(dropNames[j]);
			packet.writeIntAsString(1);
		}
		
		NetManager.getInstance().sendPacket(16, packet, canvas);
		dropNames = null;
		task = null;
		title = null;
		dropTasks = null;
	}
	/**
	 * Keys 2 and 5 move the menu cursor with wraparound; with 5 entries, pressing 2 on entry 0
	 * selects entry 4. Keys 8 and -6 confirm.
	 */
	public void handleKey(final int key) {
		switch (key) {
		case 2:
			menuCase--;
			if (menuCase < 0) {
				menuCase = caseCount - 1;
			}
			break;
		case 5:
			menuCase ++;
			if( menuCase > caseCount -1)
				menuCase = 0;
			break;

		case 8:
		case -6:
			switch (menuCase) {
			case 0:
				// Attack: it chooses the basic-attack fightId for the hero's sex, loads the
				// animation through sub-state 51 and adds 10 to gold.
				if (state == 0) {
					attemptCount++;

					this.state = 1;
					this.loading = false;
					this.effects.setAttackKind(1);
					if (hero.sex.equals("1")) {
						this.fightId = 1;
					} else {
						this.fightId = 51;
					}
					hero.applyStateFrames(0,0);
					this.mode = BASE_TICK;
					this.subState = EXTRA_TICK;
					this.setGold(this.getGold() + 10);
				}
				break;
			case 1:
				if (state == 0) {
					// Opens the skill screen; the choice comes back through onSkillResult.
					canvas.openSkills();
					state = 2;
				}
				break;
			case 2:
				if(state ==0){
					// Opens the inventory; the choice comes back through onItemResult.
					canvas.openInventory();
					state =4;
				}
				break;
			case 3:
				// Defend: it loads the defend image and sets muted and guarding, and the enemy
				// attacks at once in mode 30, phase 70, which leads to the counter.
				if (state == 0) {
					attemptCount++;
					state = 1;
					animation.muted = true;
					animation.guarding = true;
					this.defImage = null;
					if (hero.sex.equals("1")) {

						this.defImage = ScreenRenderer.getInstance().loadImageFile("/res/boy-def.png", 1);
					} else {
						this.defImage = ScreenRenderer.getInstance().loadImageFile("/res/girl-def.png", 1);
					}
					hero.applyStateFrames(4, 0);
					monster.setFrameSet(2);
					mode = 30;
					phase = 70;
					this.setGold(this.getGold() + 30);
				}
				break;
			case 4:
				if (state == 0) {
					attemptCount++;
					state = 1;
					// Escape succeeds in about half of the tries; a failure costs 50 gold.
					// Sub-state 40 shows the result.
					if (rollChance()) {
						escaped = true;
					} else {
						escaped =false ;
						this.setGold(this.getGold() - 50);
					}
					mode = BASE_TICK;
					subState = ROUND_TICK;
					
					System.out.println("逃跑成功？" + escaped);
				}
				break;
			case 5:
				System.out.println("5555");
				if (state == 0) {
					state = 3;
				}
				break;
			}
		// The confirm case has no break, so it falls through to -7, which only breaks.
		case -7:
			break;
		}
	}

	/**
	 * On cancel (-7) it reopens the menu. On confirm (-6) an item with a positive HP or MP gain
	 * plays item frames 8 and mode 80, and any other item reopens the menu. data must be a
	 * LevelStats.
	 */
	public void onItemResult(int key, StatsBase data) {
		if (key == -7) {
			state = 0;
			canvas.subScreen = -1;
		} else if (key == -6) {
			if (data != null) {
				if ((((LevelStats) data).getMaxHp() > 0)
						|| (((LevelStats) data).getMaxMp() > 0)) {
					this.addHp = ((LevelStats) data).getMaxHp();
					this.addMp = ((LevelStats) data).getMaxMp();
					hero.applyStateFrames(8, 0);
					mode = WAIT_TICK;
				} else {
					state = 0;
				}
			} else {
				state = 0;
			}
		}
	}
	/**
	 * On cancel it reopens the menu. On confirm, skill ids 1 to 5 set the animation choice, the
	 * fightId and the damage factors, then fightWithEnemy spends MP. Other ids change nothing.
	 */
	public void onSkillResult(int key, ItemStats data) {
		if (key == -7) {
			state = 0;
			canvas.subScreen = -1;
		} else if (key == 8 || key == -6) {
			int mpCost = 0;
			// Skill ids 1 to 5 map to fightId 2 to 6 for sex "1" and 52 to 56 otherwise, which
			// lines up with the loader's record numbering.
			switch (Integer.parseInt(data.getId())) {
			case 1:
				animation.selected =1;
				if (hero.sex.equals("1")) {
					this.fightId = 2;
				} else {
					this.fightId = 52;
				}
				// These three values become the min factor, max factor and divisor in singleHit.
				skillAttack = data.getNbs();
				skillMult = data.getNjf();
				skillDivisor = data.getNwt();
				mpCost = data.getUseMp();
				this.fightWithEnemy(animation.selected,mpCost);
				break;
			case 2:
				animation.selected =2;
				if (hero.sex.equals("1")) {
					this.fightId = 3;
				} else {
					this.fightId = 53;
				}
				skillAttack = data.getNbs();
				skillMult = data.getNjf();
				skillDivisor = data.getNwt();
				mpCost = data.getUseMp();
				this.fightWithEnemy(animation.selected,mpCost);
				break;
			case 3:
				animation.selected =3;
				if (hero.sex.equals("1")) {
					this.fightId = 4;
				} else {
					this.fightId = 54;
				}
				skillAttack = data.getNbs();
				skillMult = data.getNjf();
				skillDivisor = data.getNwt();
				mpCost = data.getUseMp();
				this.fightWithEnemy(animation.selected,mpCost);
					break;
			case 4:
				animation.selected =4;
				if (hero.sex.equals("1")) {
					this.fightId = 5;
				} else {
					this.fightId = 55;
				}
				skillAttack = data.getNbs();
				skillMult = data.getNjf();
				skillDivisor = data.getNwt();
				mpCost = data.getUseMp();
				this.fightWithEnemy(animation.selected,mpCost);
					break;
			case 5:
				animation.selected =5;
				if (hero.sex.equals("1")) {
					this.fightId = 6;
				} else {
					this.fightId = 56;
				}
				skillAttack = data.getNbs();
				skillMult = data.getNjf();
				skillDivisor = data.getNwt();
				mpCost = data.getUseMp();
				this.fightWithEnemy(animation.selected,mpCost);
					break;
			default:
				break;
			}
		}
	}

	public void setGold(final int gold) {
		this.gold = gold;
	}

	public void setMenuCase(final int menuCase) {
		this.menuCase = menuCase;
	}

	/**
	 * Offsets accumulate across calls; drawTextBar adds them to every position of the menu strip.
	 */
	public void addOffset(final int x, final int y) {
		this.offsetX += x;
		this.offsetY += y;
	}

	/** Draws text with a one-pixel outline */
	private void drawOutlinedText(final Graphics g, final String text,
			final int x, final int y, final int fillColor,
			final int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Counts kills for difficulty-3 entries whose monsterTag matches the monster tag, capped at
	 * getKillTarget.
	 */
	private void countKill(String monsterTag) {
		// Reads the task list without a null check; update calls this only when the list exists.
		int count = MapScene.getInstance().role.acceptedTasks.size();
		String taskName = null;
		for (int j = 0; j < count; j++) {
			if (((LevelData) MapScene.getInstance().role.acceptedTasks
					.elementAt(j)).getDifficulty() == 3
					&& ((LevelData) MapScene.getInstance().role.acceptedTasks
							.elementAt(j)).getMonsterTag().equals(monsterTag)) {
				int kills = ((LevelData) MapScene.getInstance().role.acceptedTasks
						.elementAt(j)).getKillCount();
				int killsNeeded = ((LevelData) MapScene.getInstance().role.acceptedTasks
						.elementAt(j)).getKillTarget();
				taskName = ((LevelData) MapScene.getInstance().role.acceptedTasks
						.elementAt(j)).getReachedText();
				// The kill count never rises above the cap.
				if ((kills + 1) <= killsNeeded) {
					((LevelData) MapScene.getInstance().role.acceptedTasks
							.elementAt(j)).setKillCount(kills + 1);
				}
				// A kill count of 4 with a cap of 5 becomes 5 and flags the map for follow-up once.
				// Later kills change nothing.
				if ((kills + 1) == killsNeeded) {

					MapScene.getInstance().needsFollowUp = true;
					MapScene.getInstance().followUpText = taskName;
				}
			}
		}
	}

	/**
	 * Polls every 10 ms until drawFrame has finished its frame, then sets executing so that
	 * drawFrame skips frames while handleKey runs. Keys are forwarded only while state is 0, which
	 * includes cursor moves.
	 */
	public void doMenuAction(final int key) {
		while (drawing == 1) {
			try {
				Thread.currentThread();
				Thread.sleep(10L);
			} catch (final Exception ex) {
			}
		}
		executing = 1;
		if (state == 0) {
			handleKey(key);
		}
		executing = 0;
	}
	/**
	 * One state-machine step per call; drawing happens separately in drawFrame.
	 */
	public void tick(){
	      update();
	}
}
