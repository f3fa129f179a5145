/*
 * Moves a sprite toward targetX/targetY in 4-pixel steps and animates it by direction. Each
 * updateSprite call reads the current position, steps in the direction held in state, then calls
 * update, which picks a new direction from the remaining distance. On a collision with the overlay
 * layer update undoes the step, turns clockwise and stacks the blocked direction; while the stack
 * is not empty the sprite follows the obstacle and retries the top direction each tick, resuming
 * it once clear. moveBy builds on lastX/lastY, so updateSprite must refresh them before stepping.
 */
package app.game.level;

import app.ui2.ImageCache;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class ActorSprite extends Sprite {
   /**
    * 0 up, 1 right, 2 down, 3 left while walking; -1 to -4 idle; -5 not yet shown, replaced by -2
    * on the first updateSprite.
    */
   public int state = -5;
   public int speed = 1;
   public String spriteName = null;
   public String sex = null;
   public String job = null;
   public String areaCode = null;
   public int spawnX = 0;
   public int spawnY = 0;
   private int[] rightFrames = null;
   private int[] leftFrames = null;
   private int[] upFrames = null;
   private int[] downFrames = null;
   public int[] idleUpFrames = null;
   private int[] idleLeftFrames = null;
   private int[] idleRightFrames = null;
   private int[] idleDownFrames = null;
   /**
    * Position the sprite jumps to when the blocked-direction stack fills.
    */
   public int resetX = -1;
   public int resetY = -1;
   /**
    * Stack of blocked directions: queued marks live slots, and actions holds the state that was
    * blocked.
    */
   private boolean[] queued = new boolean[100];
   private int[] actions = new int[100];
   private int queueSize;
   /**
    * Top of the stack, queueSize - 1, or 0 when empty.
    */
   private int currentIndex;
   /**
    * Pixels per walking step; the retry steps in update use a literal 4 instead.
    */
   private int stepSize = 4;
   /**
    * Delta of the latest moveBy, which undoStep reverses.
    */
   private int stepDx;
   private int stepDy;
   private int lastX;
   private int lastY;
   public int targetX;
   public int targetY;
   /**
    * Chooses whether update tests the x distance before the y distance.
    */
   public boolean preferHorizontal;

   public ActorSprite(Image image, int frameWidth, int frameHeight) {
      super(image, frameWidth, frameHeight);
      this.initFrames();
   }

   public void moveDown() {
      this.moveBy(0, this.stepSize);
      super.nextFrame();
   }

   public void moveLeft() {
      this.moveBy(-this.stepSize, 0);
      super.nextFrame();
   }

   public void moveRight() {
      this.moveBy(this.stepSize, 0);
      super.nextFrame();
   }

   public void moveUp() {
      this.moveBy(0, -this.stepSize);
      super.nextFrame();
   }

   /**
    * State 0 calls animateRight, which sets 1, and so on, so after a blocked step the sprite turns
    * to the next state in 0→1→2→3→0.
    */
   public void animateState() {
      switch(this.state) {
      case 0:
         this.animateRight();
         break;
      case 1:
         this.animateDown();
         break;
      case 2:
         this.animateLeft();
         break;
      case 3:
         this.animateUp();
         break;
      // An idle state only switches to its idle frames.
      default:
         this.faceIdle();
      }

   }

   /**
    * Clears the stack by allocating new arrays of 100 slots.
    */
   public void resetQueue() {
      this.queueSize = 0;
      this.currentIndex = 0;
      this.actions = null;
      this.queued = null;
      this.actions = new int[100];
      this.queued = new boolean[100];
   }

   /**
    * Types 1 and 2 use different cached images with 25 by 37 frames; any other type returns null.
    */
   public static ActorSprite createByType(int type) {
      ActorSprite sprite = null;
      switch(type) {
      case 1:
         sprite = new ActorSprite(ImageCache.getInstance().walkImage, 25, 37);
         break;
      case 2:
         sprite = new ActorSprite(ImageCache.getInstance().skillImage, 25, 37);
      }

      return sprite;
   }

   /**
    * Uses frames 0 to 11, three per direction: down 0–2, up 3–5, left 6–8, right 9–11, each walk
    * cycle playing base, step, base, other step.
    */
   public void initFrames() {
      this.downFrames = new int[4];
      this.rightFrames = new int[4];
      this.leftFrames = new int[4];
      this.upFrames = new int[4];
      this.idleUpFrames = new int[1];
      this.idleLeftFrames = new int[1];
      this.idleRightFrames = new int[1];
      this.idleDownFrames = new int[1];
      this.downFrames[0] = 0;
      this.downFrames[1] = 1;
      this.downFrames[2] = 0;
      this.downFrames[3] = 2;
      this.rightFrames[0] = 9;
      this.rightFrames[1] = 10;
      this.rightFrames[2] = 9;
      this.rightFrames[3] = 11;
      this.leftFrames[0] = 6;
      this.leftFrames[1] = 7;
      this.leftFrames[2] = 6;
      this.leftFrames[3] = 8;
      this.upFrames[0] = 3;
      this.upFrames[1] = 4;
      this.upFrames[2] = 3;
      this.upFrames[3] = 5;
      this.idleDownFrames[0] = 0;
      this.idleUpFrames[0] = 3;
      this.idleLeftFrames[0] = 6;
      this.idleRightFrames[0] = 9;
   }

   /**
    * Positions from lastX/lastY, not from getX, then remembers the delta for undoStep.
    */
   public void moveBy(int dx, int dy) {
      super.setPosition(this.lastX + dx, this.lastY + dy);
      this.lastX += dx;
      this.lastY += dy;
      this.stepDx = dx;
      this.stepDy = dy;
   }

   public void update(int fromX, int fromY, int toX, int toY, TiledLayer layer) {
      int dx;
      // A direction is chosen only while the stack top is empty, so a sprite going round an
      // obstacle ignores the target.
      if (!this.queued[this.currentIndex]) {
         dx = toX - fromX;
         int dy = toY - fromY;
         if (this.preferHorizontal) {
            // Example: from (100, 50) to (103, 80) with preferHorizontal, dx 3 is under 4 and dy
            // 30 gives down; within 3 pixels on both axes the sprite turns idle.
            if (dx >= 4) {
               this.animateRight();
            } else if (dx <= -4) {
               this.animateLeft();
            } else if (dy >= 4) {
               this.animateDown();
            } else if (dy <= -4) {
               this.animateUp();
            } else {
               this.faceIdle();
            }
         } else if (dy >= 4) {
            this.animateDown();
         } else if (dy <= -4) {
            this.animateUp();
         } else if (dx >= 4) {
            this.animateRight();
         } else if (dx <= -4) {
            this.animateLeft();
         } else {
            this.faceIdle();
         }
      }

      // on a collision the step is undone and the blocked direction is queued
      if (super.collidesWith(layer, false)) {
         this.undoStep();
         this.queued[this.queueSize] = true;
         this.actions[this.queueSize] = this.state;
         // Turns clockwise, e.g. blocked while going up (0), the sprite now walks right (1).
         this.animateState();
         ++this.queueSize;
         // At 99 entries the sprite jumps to resetX/resetY (-1, -1 unless set) and the stack
         // empties, so writes stop at slot 98 of the 100-slot arrays.
         if (this.queueSize == 99) {
            super.setPosition(this.resetX, this.resetY);
            this.resetQueue();
         }

         if (this.queueSize > 0) {
            this.currentIndex = this.queueSize - 1;
         }
      }

      // Each tick retries the top blocked direction; if still blocked the try is undone, otherwise
      // the entry is popped and that direction's animation resumes.
      if (this.queued[this.currentIndex]) {
         switch(this.actions[this.currentIndex]) {
         case 0:
            // Action 0 was up, so it retries (0, -4); actions 1 right, 2 down and 3 left follow
            // the same mapping.
            this.moveBy(0, -4);
            if (super.collidesWith(layer, false)) {
               this.undoStep();
            } else {
               this.removeLast();
            }
            break;
         case 1:
            this.moveBy(4, 0);
            if (super.collidesWith(layer, false)) {
               this.undoStep();
            } else {
               this.removeLast();
            }
            break;
         case 2:
            this.moveBy(0, 4);
            if (super.collidesWith(layer, false)) {
               this.undoStep();
            } else {
               this.removeLast();
            }
            break;
         case 3:
            this.moveBy(-4, 0);
            if (super.collidesWith(layer, false)) {
               this.undoStep();
            } else {
               this.removeLast();
            }
         }
      }

   }

   /**
    * Pops the top entry, restoring its walk state through playAction.
    */
   private void removeLast() {
      this.playAction(this.actions[this.currentIndex]);
      this.queued[this.currentIndex] = false;
      --this.queueSize;
      if (this.queueSize > 0) {
         this.currentIndex = this.queueSize - 1;
      }

   }

   private void playAction(int action) {
      switch(action) {
      case 0:
         this.animateUp();
         break;
      case 1:
         this.animateRight();
         break;
      case 2:
         this.animateDown();
         break;
      case 3:
         this.animateLeft();
      }

   }

   /**
    * Swaps a walking state 0 to 3 for a negative idle state with a one-frame sequence; other
    * states are left alone.
    */
   private void faceIdle() {
      if (this.state != -2 && this.state == 2) {
         super.setFrameSequence(this.idleDownFrames);
         this.state = -2;
      } else if (this.state != -1 && this.state == 1) {
         super.setFrameSequence(this.idleUpFrames);
         this.state = -1;
      } else if (this.state != -3 && this.state == 3) {
         super.setFrameSequence(this.idleLeftFrames);
         this.state = -3;
      } else if (this.state != -4 && this.state == 0) {
         super.setFrameSequence(this.idleRightFrames);
         this.state = -4;
      }

   }

   /**
    * Resets the frame sequence only on a change of direction, so repeated calls keep the walk
    * cycle going.
    */
   private void animateDown() {
      if (this.state != 2) {
         super.setFrameSequence(this.downFrames);
         this.state = 2;
      }

   }

   private void animateLeft() {
      if (this.state != 3) {
         super.setFrameSequence(this.leftFrames);
         this.state = 3;
      }

   }

   private void animateRight() {
      if (this.state != 1) {
         super.setFrameSequence(this.rightFrames);
         this.state = 1;
      }

   }

   private void animateUp() {
      if (this.state != 0) {
         super.setFrameSequence(this.upFrames);
         this.state = 0;
      }

   }

   /**
    * Meaningful only right after a moveBy, since it reverses stepDx/stepDy.
    */
   public void undoStep() {
      this.moveBy(-this.stepDx, -this.stepDy);
   }

   /**
    * Refreshes lastX/lastY from the real position, because moveBy builds on them.
    */
   public void updateSprite() {
      this.lastX = super.getX();
      this.lastY = super.getY();
      if (this.state == -5) {
         super.setFrameSequence(this.idleDownFrames);
         this.state = -2;
      }

      switch(this.state) {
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
         super.nextFrame();
      }

      // fromX/fromY passed to update already include this tick's step.
      this.update(this.lastX, this.lastY, this.targetX, this.targetY, MapLoader.overlayLayer);
   }
}
