/*
 * A Sprite that wanders near its spawn point on the current map. Each update() takes one
 * speed-pixel step in the heading held in animState, then steers toward a target point along a
 * preferred axis. Collisions with MapLoader.overlayLayer are resolved through a small stack of
 * blocked headings, and a new random target is picked once the current one is reached. posX and
 * posY shadow the sprite position, and moveBy records each step so undoMove can take it back; the
 * collision probes rely on that pair. The overlay layer and spawn point must be set before
 * update() runs.
 */
package app.game.level;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import app.ui2.ScreenRenderer;

public class Monster extends Sprite {
   
   public String title = null;
   public String name;
   
   public String tag = null;
   public int stepCount = 0;
   
   public int frameWidth = 0;
   public int frameHeight = 0;
   public int level = 0;
   
   public int homeX = 0;
   public int homeY = 0;
   
   public int hp = 0;
   
   public int attack = 0;
   public int defence = 0;
   public int escape = 0;
   public int frameDelay = 0;
   
   public int attackEffect = 0;
   public int pixelX = 0;
   public int pixelY = 0;
   
   private int[] upFrames = null;
   private int[] leftFrames = null;
   public int[] downFrames = null;
   private int[] rightFrames = null;
   
   private int[] runFrames = null;
   private int[] attackFrames = null;
   public int[][] frameOffsets = null;
   private int[] deathFrames = null;
   
   /**
    * The play methods set these codes: playUp 0, playRight 1, playDown 2, playLeft 3. update()
    * moves by code: 0 up, 1 right, 2 down, 3 left.
    */
   public int animState = -1; // 移动方向: up=0, right=1, down=2, left=3
   
   /**
    * Shadow copy of the sprite position. update() refreshes it from getX/getY each frame, and
    * moveBy moves from it rather than from the sprite.
    */
   public int posX;
   public int posY;
   
   /**
    * Point the monster walks toward. pickNewTarget keeps it within 71 px of the spawn point on
    * each axis, or falls back to the spawn point itself.
    */
   public int targetX;
   public int targetY;
   
   public int spawnX;
   public int spawnY;
   
   /**
    * Starts true, but update() only consults it at the end. The first update() therefore steers
    * toward the default target (0, 0) before picking a real one.
    */
   private boolean needsNewTarget = true;
   
   /**
    * The last offset passed to moveBy. It is the only step undoMove can reverse.
    */
   private int moveDx = 0;
   private int moveDy = 0;
   
   private int speed = 1;
   /**
    * Axis preference shared by steering and by the arrival test. checkArrived flips it on each
    * arrival.
    */
   private boolean preferHorizontal = true;
   
   // 碰撞数据
   private boolean[] collided = new boolean[100];
   private int[] collisionTypes = new int[100];
   private int collisionCount = 0;
   private int topIndex = 0;

   
   public Monster(Image sprite, int width, int height) {
      super(sprite, width, height);
      
      downFrames = null;
      rightFrames = null;
      leftFrames = null;
      upFrames = null;
      
      runFrames = null;
      attackFrames = null;
      frameOffsets = null;
      deathFrames = null;
      
      animState = -1;
      
      // Only the walking tables are built here. initFrameSequences must run before setFrameSet
      // selects the run, attack or death set.
      initAnimationTables();
   }
   
   public void pickNewTarget() {
      // nextInt can be negative and Java's % keeps the sign of the dividend, so each offset falls
      // in -71..71. For example, -300001 % 72 is -49, which with spawnX 100 gives targetX 51.
      targetX = new Random().nextInt() % 72 + spawnX;
      targetY = new Random().nextInt() % 72 + spawnY;
      
      // Jumps the sprite to the target to test that spot against the overlay layer. undoMove below
      // puts it back whichever way the test goes.
      moveBy(targetX - posX, targetY - posY);
      
      // 检查碰撞走回
      if (collidesWith(MapLoader.overlayLayer, false)) {
         targetX = spawnX;
         targetY = spawnY;
         undoMove() ;
      } else {
         undoMove();
      }
      
      // Targets past 24 px times the row count in X, or 24 px times the column count in Y, also
      // fall back to the spawn point. The bound uses a fixed 24 rather than MapLoader.tileWidth.
      if (targetX > 24 * MapLoader.rows || targetY > 24 * MapLoader.columns) {
         targetX = spawnX;
         targetY = spawnY;
      }
      
      needsNewTarget = false;
      // Each fresh target starts with an empty collision stack, so blocked headings from the old
      // route do not carry over.
      resetCollisions();
   }
   
   public void moveDown() {
      moveBy(0, speed);
      // nextFrame advances whichever sequence is active, so the walk cycle plays only while the
      // monster moves.
      nextFrame();
   }
   
   public void moveLeft() {
      moveBy(-speed, 0);
      nextFrame();
   }
   
   public void moveRight() {
      moveBy(speed, 0);
      nextFrame();
   }
   
   public void moveUp() {
      moveBy(0, -speed);
      nextFrame();
   }
   
   /**
    * Turns the heading one step clockwise: up to right, right to down, down to left, left to up.
    * The unset code -1 goes to up. steerToward calls this after a collision so the monster turns
    * aside from the wall.
    */
   public void updateAnimation() {
      switch (animState) {
         case 0:
            playRight();
            break;
         case 2:
            playLeft();
            break;
         case 3:
            playUp();
            break;
         case 1:
            playDown();
            break;
         default:
            playUp();
            break;
      }
   }
   
   public void releaseFrames() {
      // Until initFrameSequences runs again, setFrameSet passes null to setFrameSequence, which in
      // MIDP restores the default frame sequence.
      runFrames = null;
      attackFrames = null;
      frameOffsets = null;
      deathFrames = null;
   }
   
   public void resetCollisions() {
      collisionCount = 0;
      topIndex = 0;
      
      // Allocates new arrays rather than clearing the old ones, so every slot returns to false and
      // 0.
      collided = null;
      collisionTypes = null;
      collided = new boolean[100];
      collisionTypes = new int[100];
   }
   
   public int getHp() {
      return hp;
   }
   
   public int getEscape() {
      return escape;
   }

   public static Monster getMonster(int index) {
      // Casts whatever MapScene holds at index. An index outside the vector makes elementAt throw.
      return (Monster) MapScene.getInstance().monsters.elementAt(index);
   }
   
   public static Monster createMonster(int id, int type) {
      Monster monster = null;
      Image image = null;
      
      // Only type 1 is handled. It takes the id-th image packed in /res/bugbear.bin and cuts it
      // into 24x48 frames.
      switch (type) {
         case 1:
            image = ScreenRenderer.getInstance().loadPackedImageAt("/res/bugbear.bin", id);
            monster = new Monster(image, 24, 48); 
            break;
      }
      
      // The 24x24 box starting 24 px down covers the lower half of a 24x48 frame, so only that
      // half collides with the map.
      monster.defineCollisionRectangle(0, 24, 24, 24);
      return monster;
   }
   
   public static Monster createSprite(Image image, int frameWidth, int frameHeight) {
      Monster monster = null;
      
      monster = new Monster(image, frameWidth, frameHeight);
      // The collision box spans the full frame width, from 30 px down, for 28 px.
      monster.defineCollisionRectangle(0, 30, frameWidth, 28);
      
      return monster;
   }
   
   public void initFrameSequences() {
      // These sequences index the image's raw frames, and the death set uses frame 17, so the
      // image needs at least 18 frames. Otherwise setFrameSequence throws when a set is selected.
      runFrames = new int[]{
         6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 
         12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12
      };
      
      attackFrames = new int[]{
         8, 8, 8, 8, 13, 13, 13, 13, 13, 14, 14, 14, 15, 15, 15, 14, 
         14, 14, 15, 15, 15, 16, 16, 16, 16, 8, 8, 8, 8, 6, 6, 6, 6
      };
      
      frameOffsets = new int[][] {
         {116, 95}, {-8, 0}, {-8, 0}, {-8, 0}, {-8, 0}, {-8, 0}, {-8, 0}, {-8, 0}, {-8, 0}, 
         {-8, 0}, {-45, 0}, {-45, 0}, {-45, 0}, {-45, 0}, {-45, 0}, {-45, 0}, {-45, 0}, {-45, 0}, 
         {-45, 0}, {-45, 0}, {-45, 0}, {-45, 0}, {-16, 0}, {-16, 0}, {-16, 0}, {-16, 0}, {-8, 0}, 
         {-8, 0}, {-8, 0}, {-8, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
      };
      
      deathFrames = new int[]{17};
   }
   
   public void initAnimationTables() {
      // Each 20-entry table holds a standing frame for 4 ticks, one step frame for 6, the standing
      // frame for 4, then the other step frame for 6. Down uses frames 0-2, up 3-5, left 6-8 and
      // right 9-11.
      downFrames = new int[20];
      rightFrames = new int[20];
      leftFrames = new int[20];
      upFrames = new int[20];
      
      // Down animation
      downFrames[0] = 0;
      downFrames[1] = 0;
      downFrames[2] = 0;
      downFrames[3] = 0;
      downFrames[4] = 1;
      downFrames[5] = 1;
      downFrames[6] = 1;
      downFrames[7] = 1;
      downFrames[8] = 1;
      downFrames[9] = 1;
      downFrames[10] = 0;
      downFrames[11] = 0;
      downFrames[12] = 0;
      downFrames[13] = 0;
      downFrames[14] = 2;
      downFrames[15] = 2;
      downFrames[16] = 2;
      downFrames[17] = 2;
      downFrames[18] = 2;
      downFrames[19] = 2;
      
      // Right animation
      rightFrames[0] = 9;
      rightFrames[1] = 9;
      rightFrames[2] = 9;
      rightFrames[3] = 9;
      rightFrames[4] = 10;
      rightFrames[5] = 10;
      rightFrames[6] = 10;
      rightFrames[7] = 10;
      rightFrames[8] = 10;
      rightFrames[9] = 10;
      rightFrames[10] = 9;
      rightFrames[11] = 9;
      rightFrames[12] = 9;
      rightFrames[13] = 9;
      rightFrames[14] = 11;
      rightFrames[15] = 11;
      rightFrames[16] = 11;
      rightFrames[17] = 11;
      rightFrames[18] = 11;
      rightFrames[19] = 11;
      
      // Left animation
      leftFrames[0] = 6;
      leftFrames[1] = 6;
      leftFrames[2] = 6;
      leftFrames[3] = 6;
      leftFrames[4] = 7;
      leftFrames[5] = 7;
      leftFrames[6] = 7;
      leftFrames[7] = 7;
      leftFrames[8] = 7;
      leftFrames[9] = 7;
      leftFrames[10] = 6;
      leftFrames[11] = 6;
      leftFrames[12] = 6;
      leftFrames[13] = 6;
      leftFrames[14] = 8;
      leftFrames[15] = 8;
      leftFrames[16] = 8;
      leftFrames[17] = 8;
      leftFrames[18] = 8;
      leftFrames[19] = 8;
      
      // Up animation
      upFrames[0] = 3;
      upFrames[1] = 3;
      upFrames[2] = 3;
      upFrames[3] = 3;
      upFrames[4] = 4;
      upFrames[5] = 4;
      upFrames[6] = 4;
      upFrames[7] = 4;
      upFrames[8] = 4;
      upFrames[9] = 4;
      upFrames[10] = 3;
      upFrames[11] = 3;
      upFrames[12] = 3;
      upFrames[13] = 3;
      upFrames[14] = 5;
      upFrames[15] = 5;
      upFrames[16] = 5;
      upFrames[17] = 5;
      upFrames[18] = 5;
      upFrames[19] = 5;
   }
   
   public void setHp(int points) {
      hp = points;
   }
   
   public void setEscape(int rate) {
      escape = rate;
   }
   
   public void setFrameSet(int set) {
      // Codes other than 1, 2 and 3 leave the current sequence unchanged.
      switch (set) {
         case 1:
            setFrameSequence(runFrames);
            break;
         case 2:
            setFrameSequence(attackFrames);
            break;
         case 3:
            setFrameSequence(deathFrames);
            break;
      }
   }
   
   public void undoMove() {
      // Goes through moveBy, so it also records the reverse offset. A second undoMove in a row
      // therefore replays the original step.
      moveBy(-moveDx, -moveDy);
   }
   
   public void update() {
      // Refreshing from the sprite picks up position changes made outside moveBy, such as the jump
      // back to the spawn point after too many collisions.
      posX = getX();
      posY = getY();
      
      switch (animState) {
         case 0:
            moveUp();
            break;
         case 1:
            moveRight();
            break;
         case 2:
            moveDown();
            break;
         case 3:
            moveLeft();
            break;
         default:
            // With no heading yet (-1), the monster stays put and steerToward below chooses a
            // direction.
            setPosition(posX, posY);
            break;
      }
      
      // Runs after the step so that a move into the overlay layer is caught and undone within the
      // same update.
      steerToward(posX, posY, targetX, targetY, MapLoader.overlayLayer);
      checkArrived();
      
      if (needsNewTarget == true) {
         pickNewTarget();
      }
   }
   
   /**
    * Arrival alternates between axes. The horizontal-first phase ends when Y is within 3 px of the
    * target, the other phase when X is. Each arrival flips the phase and asks for a new target.
    */
   public void checkArrived() {
      if (preferHorizontal == true) {
         if (Math.abs(posY - targetY) < 4) {
            needsNewTarget = true;
            preferHorizontal = !preferHorizontal;
         }
      } else if (Math.abs(posX - targetX) < 4) {
         needsNewTarget = true;
         preferHorizontal = !preferHorizontal;
      }
   }
   
   public void steerToward(int currentX, int currentY, int targetX, int targetY, TiledLayer collisionLayer) {
      // 方向处理
      if (collided[topIndex] == false) {
         int dx = targetX - currentX;
         int dy = targetY - currentY;
         
         // A target to the right (dx > 3) sets code 1, which moves right. The 3 px dead zone keeps
         // the direction from flickering near the target.
         if (preferHorizontal == true) {
            if (dx > 3) {
               playRight();
            } else if (dx < -3) {
               playLeft();
            } else if (dy > 3) {
               playDown();
            } else if (dy < -3) {
               playUp();
            }
         } else {
            if (dy > 3) {
               playDown();
            } else if (dy < -3) {
               playUp();
            } else if (dx > 3) {
               playRight();
            } else if (dx < -3) {
               playLeft();
            }
         }
      }
      
      // 碰撞检测
      if (collidesWith(collisionLayer, false)) {
         // Pushes the heading that hit the wall, then rotates the heading clockwise. For example,
         // walking right (1) into a wall pushes 1 and turns the monster down (2).
         undoMove();
         collided[collisionCount] = true;
         collisionTypes[collisionCount] = animState;
         updateAnimation();
         collisionCount++;
         
         System.out.println("iCollidNum: " + collisionCount);
         
         // At 98 stacked collisions the monster stops trying, jumps to its spawn point and clears
         // the stack.
         if (collisionCount == 98) {
            setPosition(spawnX, spawnY);
            resetCollisions();
         }
         
         if (collisionCount > 0) {
            // topIndex tracks the newest entry, which is the one the recovery below tests.
            topIndex = collisionCount - 1;
         }
      }
      
      // 碰撞处理
      if (collided[topIndex]) {
         switch (collisionTypes[topIndex]) {
            case 0:
               moveBy(0, -2);
               
               if (collidesWith(collisionLayer, false)) {
                  undoMove();
               } else {
                  undoCollision();
               }
               break;
            case 1:
               moveBy(2, 0);
               
               if (collidesWith(collisionLayer, false)) {
                  undoMove();
               } else {
                  undoCollision();
               }
               break;
            case 2:
               moveBy(0, 2);
               
               if (collidesWith(collisionLayer, false)) {
                  undoMove();
               } else {
                  undoCollision();
               }
               break;
            case 3:
               moveBy(-2, 0);
               
               if (collidesWith(collisionLayer, false)) {
                  undoMove();
               } else {
                  undoCollision();
               }
               break;
         }
      }
   }
   
   private void undoCollision() {
      // Restores the blocked heading before clearing the entry. playTypeAnim maps codes straight,
      // unlike the clockwise turn in updateAnimation.
      playTypeAnim(collisionTypes[topIndex]);
      collided[topIndex] = false;
      collisionCount--;
      
      // When the stack empties, topIndex stays at 0, whose entry was just cleared, so steering
      // resumes on the next update.
      if (collisionCount > 0) {
         topIndex = collisionCount - 1;
      }
   }
   
   private void playTypeAnim(int type) {
      switch (type) {
         case 0:
            playUp();
            break;
         case 1:
            playRight();
            break;
         case 2:
            playDown();
            break;
         case 3:
            playLeft();
            break;
      }
   }
   
   public void moveBy(int dx, int dy) {
      // Moves from posX/posY rather than getX/getY, so the shadow position must be current when
      // this runs.
      setPosition(posX + dx, posY + dy);
      posX += dx;
      posY += dy;
      
      // Only the latest offset is kept, which is why undoMove can undo just one step.
      moveDx = dx;
      moveDy = dy;
   }
   
   private void playDown() {
      // animState = 2
      if (animState != 2) {
         setFrameSequence(downFrames);
         animState = 2;
      }
   }
   
   private void playLeft() {
      // animState = 3
      if (animState != 3) {
         setFrameSequence(leftFrames);
         animState = 3;
      }
   }
   
   private void playUp() {
      // animState = 0
      if (animState != 0) {
         setFrameSequence(upFrames);
         animState = 0;
      }
   }
   
   private void playRight() {
      // animState = 1
      if (animState != 1) {
         setFrameSequence(rightFrames);
         animState = 1;
      }
   }
}
