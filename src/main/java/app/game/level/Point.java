package app.game.level;

/**
 * Position, size and count holder; every field starts at zero.
 */
public class Point {
   public int x = 0;
   public int y = 0;
   public int count = 0;
   public int width = 0;
   public int height = 0;

   public Point() {
      this.x = 0;
      this.y = 0;
      this.width = 0;
      this.height = 0;
   }
}
