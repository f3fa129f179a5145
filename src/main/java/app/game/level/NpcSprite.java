/*
 * Holds an NPC's sprite with its names, text and tile and pixel position; createNpc loads the
 * image from the record store and builds the sprite at frame 0.
 */
package app.game.level;

import app.storage.RecordStoreHelper;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class NpcSprite extends Sprite {
   public String name;
   public String label;
   public int picture;
   public int pixelX;
   public int pixelY;
   public int tileX;
   public int tileY;
   public String text;
   public String caption;
   public int speed;

   public NpcSprite(Image image, int frameWidth, int frameHeight) {
      super(image, frameWidth, frameHeight);
      this.name = null;
      this.picture = 0;
      this.pixelX = 0;
      this.pixelY = 0;
      this.tileX = 0;
      this.tileY = 0;
      this.text = null;
      this.caption = null;
      this.speed = 1;
   }

   public static NpcSprite createNpc(int index, int frameWidth, int frameHeight) {
      RecordStoreHelper store = null;
      Image image = null;
      byte[] data = null;
      store = new RecordStoreHelper();
      store.createStore("record_npcpic");
      // Record ids start at 1, so NPC index 0 reads record 1.
      data = store.getRecord(index + 1);
      image = Image.createImage(data, 0, data.length);
      data = null;
      store.closeStore();
      store = null;
      NpcSprite npc = new NpcSprite(image, frameWidth, frameHeight);
      npc.setFrame(0);
      // Collision box at offset (13, 25), 27 by 21 pixels.
      npc.defineCollisionRectangle(13, 25, 27, 21);
      return npc;
   }
}
