package app.game.level;

/**
 * Tile position, pixel position and script section holder; every field starts at zero.
 */
public class Point {
   public int x = 0;
   public int y = 0;
   public int section = 0;
   public int pixelX = 0;
   public int pixelY = 0;

   public Point() {
      this.x = 0;
      this.y = 0;
      this.pixelX = 0;
      this.pixelY = 0;
   }
}
