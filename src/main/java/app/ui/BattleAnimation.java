package app.ui;

import java.io.IOException;

import app.game.level.MapScene;
import app.game.level.Monster;
import app.game.level.PlayerSprite;
import app.storage.RecordStoreHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays attack animations between hero and monster frame by frame. It sets hit on the impact
 * frame and done when the sequence ends.
 */
public class BattleAnimation {
    public boolean ready;
    public boolean muted;
    private boolean paused;
    PlayerSprite hero;
    Monster monster;

    public boolean hit;             // hit frame landed
    public boolean done;            // animation over
    public boolean retreated;       // retreat finished

    public int floorY;
    public int posY;
    public int limit;
    public int startX;

    public int hitIndex;

    public int delay;
    public int index;
    private int posX;
    private int offsetX;
    public int selected;
    public boolean guarding;
    public int state;
    private int anim;
    public boolean dead;
    public boolean active;
    SkillEffect config;
    Image effectSheet = null;
    Image sheet = null;
    public int phase;
    private int tick;
    public int[] colors;
    public boolean frameDue;
    private int waitFrames;

    public BattleAnimation() {
        this.hit = false;
        this.done = false;
        this.retreated = false;
        this.selected = -1;
        this.guarding = false;
        this.state = 0;
        this.paused = false;
        this.anim = 0;
        this.offsetX = 0;
        this.startX = 30;
        this.posY = 100;
        this.floorY = 145;
        this.limit = 100;
        this.posX = this.startX;
        this.delay = 0;
        this.phase = 0;
        this.hitIndex = 0;
        this.dead = false;
        this.active = true;
        this.index = 0;
        this.waitFrames = 0;
        this.tick = -1;
        this.frameDue = true;
        this.colors = new int[]{16777215};
    }

    /**
     * Only phase 0 draws anything. The effect overlay shows for monster frames 10 to 21, in bands
     * 10-12, 13-15, 16-18 and 19-21. attackEffect 1 to 4 uses 76x62 cells and attackEffect 5 uses
     * 75x57 cells.
     */
    public void paintAttackFrame(Graphics g, int phase) {
        switch (phase) {
            case 0: {
                hero.nextFrame();
                monster.nextFrame();
                moveAlongPath(monster, monster.frameOffsets);
                
                if (monster.getFrame() >= 10 && monster.getFrame() <= 21) {
                    if (monster.attackEffect >= 1 && monster.attackEffect <= 4) {
                        if (monster.getFrame() <= 12) {
                            drawClipped(g, this.effectSheet, 0, 0, monster.getX() - 21, monster.getY() - 20, 76, 62);
                        } else if (monster.getFrame() <= 15) {
                            drawClipped(g, this.effectSheet, 76, 0, monster.getX() - 21, monster.getY() - 20, 76, 62);
                        } else if (monster.getFrame() <= 18) {
                            drawClipped(g, this.effectSheet, 152, 0, monster.getX() - 21, monster.getY() - 20, 76, 62);
                        } else {
                            drawClipped(g, this.effectSheet, 228, 0, monster.getX() - 21, monster.getY() - 20, 76, 62);
                        }
                    }
                    
                    if (monster.attackEffect == 5) {
                        if (monster.getFrame() <= 12) {
                            drawClipped(g, this.effectSheet, 0, 0, monster.getX() - 22, monster.getY() - 17, 75, 57);
                        } else if (monster.getFrame() <= 15) {
                            drawClipped(g, this.effectSheet, 75, 0, monster.getX() - 22, monster.getY() - 17, 75, 57);
                        } else if (monster.getFrame() <= 18) {
                            drawClipped(g, this.effectSheet, 150, 0, monster.getX() - 22, monster.getY() - 17, 75, 57);
                        } else {
                            drawClipped(g, this.effectSheet, 225, 0, monster.getX() - 22, monster.getY() - 17, 75, 57);
                        }
                    }
                }
                
                // Frame 10 pushes the hero 2 px left and frame 16 moves it back, so its net
                // position is unchanged. Each break means only one of these three checks acts per
                // call.
                if (monster.getFrame() == 10) {
                    if (!guarding && !muted) {
                        hero.applyStateFrames(3, 0);
                    }
                    this.hit = true;
                    hero.move(-2, 0);
                    break;
                }
                if (monster.getFrame() == 16) {
                    hero.move(2, 0);
                    break;
                }
                if (monster.getFrame() == monster.getFrameSequenceLength() - 1) {
                    this.done = true;
                    break;
                }
                break;
            }
        }
    }

    /**
     * In case 9 the hero steps 5 px left per call. From startX 30 it visits 30, 25, 20, 15, 10
     * and 5, and retreated is set on the call that finds 5. posX is not restored here.
     */
    public void updateFrame(Graphics g, int phase) {
        switch (phase) {
            case 9: {
                monster.nextFrame();
                hero.nextFrame();
                
                if (posX < 7) {
                    this.retreated = true;
                } else {
                    posX -= 5;
                }
                
                hero.setPosition(posX, posY);
                break;
            }
            case 10: {
                hero.nextFrame();
                monster.nextFrame();
                
                int sx = this.sheet.getWidth() / 4;
                int sy = this.sheet.getHeight();
                
                if (hero.getFrame() >= hero.moveSpeed && hero.getFrame() <= hero.moveSpeed + hero.frameDelay) {
                    if (hero.getFrame() <= hero.moveSpeed + hero.frameDelay / 4) {
                        drawClipped(g, this.sheet, 39 * hitIndex, 0, hero.getX() + 11, hero.getY() + 13, sx, sy);
                    } else if (hero.getFrame() >= hero.moveSpeed && hero.getFrame() <= hero.moveSpeed + hero.frameDelay / 4 * 2) {
                        drawClipped(g, this.sheet, 39 * hitIndex, 0, hero.getX() + 11, hero.getY() + 13, sx, sy);
                    } else if (hero.getFrame() >= hero.moveSpeed && hero.getFrame() <= hero.moveSpeed + hero.frameDelay / 4 * 3) {
                        drawClipped(g, this.sheet, 39 * hitIndex, 0, hero.getX() + 11, hero.getY() + 13, sx, sy);
                    } else {
                        drawClipped(g, this.sheet, 39 * hitIndex, 0, hero.getX() + 11, hero.getY() + 13, sx, sy);
                    }
                    
                    // Moves the window start forward a quarter of frameDelay and the sheet cell by
                    // one. With moveSpeed 4 and frameDelay 8, frame 6 moves moveSpeed to 6 and
                    // hitIndex to 1. This changes the hero's own moveSpeed.
                    if (hero.getFrame() == hero.moveSpeed + hero.frameDelay / 4) {
                        hero.moveSpeed += hero.frameDelay / 4;
                        hitIndex++;
                    }
                }
                
                if (hero.getFrame() == hero.getFrameSequenceLength() - 1) {
                    this.done = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Row 0 is the base position and row frame+1 is that frame's offset, so the table needs one
     * more row than the sequence has frames. A null table leaves the sprite where it is.
     */
    public void moveAlongPath(Sprite targetSprite, int[][] pathTable) {
        if (pathTable != null) {
            int frame = targetSprite.getFrame();
            targetSprite.setPosition(pathTable[0][0], pathTable[0][1]);
            targetSprite.move(pathTable[frame + 1][0], pathTable[frame + 1][1]);
        }
    }

    public void releaseImages() {
        this.effectSheet = null;
        this.sheet = null;
    }

    /**
     * Draws the clipW x clipH region at (clipX, clipY) of img at (dx, dy). The clip stays set
     * afterwards.
     */
    public void drawClipped(Graphics g, Image img, int clipX, int clipY, int dx, int dy, int clipW, int clipH) {
        g.setClip(dx, dy, clipW, clipH);
        g.drawImage(img, dx - clipX, dy - clipY, 0);
    }

    /**
     * ready is set before loading. On IOException the rest is skipped, so effectSheet or sheet can
     * stay null.
     */
    public void setup(PlayerSprite hero, Monster monster, SkillEffect config) {
        this.hero = hero;
        this.monster = monster;
        this.config = config;
        this.ready = true;
        this.dead = false;
        try {
            RecordStoreHelper store = new RecordStoreHelper();
            store.createStore("record_bug_cfg");
            byte[] bytes = store.getRecord(2);
            this.effectSheet = Image.createImage(bytes, 0, bytes.length);
            bytes = null;
            store.closeStore();
            this.sheet = Image.createImage("/res/resume.png");
        } catch (IOException e) {}
    }

    /**
     * tick starts at -1, so the first call sees tick 0.
     */
    public void update(Graphics g) {
        int frame = this.hero.getFrame();
        tick++;
        drawHitRegion(g);
        // wait the configured number of ticks before advancing the hero's frame
        if (frameDue) {
            waitFrames = config.frameWaits[frame];
            frameDue = false;
        }
        if (waitFrames > 0) {
            waitFrames--;
        } else {
            this.hero.nextFrame();
            if (tick >= config.leadTicks && tick < config.leadTicks + config.hitTicks) {
                config.hitCell++;
            }
            moveAlongPath(this.hero, config.framePath);
            frameDue = true;
        }
        this.monster.nextFrame();
        // These are else-if checks, so if two target ticks coincide only the first acts. The reset
        // at totalTicks-1 lets the same config play again, but hitCell is not reset.
        if (tick == config.leadTicks + config.strikeOffset) {
            this.monster.setFrameSet(3);
            this.hit = true;
            this.monster.move(2, 0);
        } else if (tick == config.leadTicks + config.strikeOffset + 4) {
            this.monster.move(-2, 0);
        } else if (tick == config.totalTicks - 1) {
            this.done = true;
            tick = -1;
            waitFrames = 0;
            config.flashIndex = 0;
            config.flashTick = 1;
        }
    }

    /**
     * Effect cells are config.cellWidth wide and config.cellHeight high. A hitCell of -1 means no
     * cell has been chosen yet.
     */
    private void drawHitRegion(Graphics g) {
        if (config.hitCellCount != 0 && (tick > config.leadTicks && tick < config.leadTicks + 1 + config.hitTicks && config.hitCell != -1)) {
            drawClipped(g, config.effectImage, config.hitCellColumns[config.hitCell] * config.cellWidth, 0, this.hero.getX() + config.hitCellOffsets[config.hitCell][0], this.hero.getY() + config.hitCellOffsets[config.hitCell][1], config.cellWidth, config.cellHeight);
        }
        if (config.flashMode == 1 && (tick > config.leadTicks + config.flashStart && tick < config.leadTicks + config.flashStart + config.flashTicks)) {
            // flashTick counts ticks on the current rectangle. flashIndex moves to the next one
            // after flashDelays[flashIndex] ticks.
            if (config.flashTick == config.flashDelays[config.flashIndex]) {
                config.flashIndex++;
                config.flashTick = 1;
            } else {
                config.flashTick++;
            }
            g.setColor(colors[config.flashColors[config.flashIndex]]);
            g.fillRect(config.flashPositions[config.flashIndex][0], config.flashPositions[config.flashIndex][1], config.flashSizes[config.flashIndex][0], config.flashSizes[config.flashIndex][1]);
        }
    }

    /**
     * Shifts the battle scene by (dx, dy) at tick startTick and shifts it back at endTick.
     * The net offset is zero only if both ticks are reached.
     */
    private void shake(int startTick, int endTick, int dx, int dy) {
        if (tick == startTick) {
            MapScene.getInstance().game.battleScene.addOffset(dx, dy);
        }
        if (tick == endTick) {
            MapScene.getInstance().game.battleScene.addOffset(-dx, -dy);
        }
    }
}
