/*
 * Holds decoded LCDUI images in a lazily created singleton. getInstance builds it on first call,
 * and loadWalkPics fills walkImage and skillImage from records 1 and 2 of the walk-picture store.
 * createImage decodes a byte array into the private image slot, and release clears the walk and
 * skill pair, then drops the instance so the next getInstance makes a fresh one.
 */
package app.ui2;

import app.storage.RecordStoreHelper;
import javax.microedition.lcdui.Image;

public class ImageCache {
   public Image walkImage;
   public Image skillImage;
   public Image iconImage;
   public Image bgImage;
   private Image image;
   private static ImageCache instance;

   public ImageCache() {
      this.walkImage = null;
      this.skillImage = null;
      this.iconImage = null;
      this.bgImage = null;
      this.image = null;
   }

   /**
    * Goes through getInstance, so calling it with no instance creates one only to clear and drop
    * it.
    */
   public static void release() {
      getInstance().clearCache();
      instance = null;
   }

   public void clearImage() {
      this.image = null;
   }

   /**
    * Leaves iconImage, bgImage and the private image set.
    */
   public void clearCache() {
      this.walkImage = null;
      this.skillImage = null;
   }

   public Image createImage(byte[] data) throws Exception {
      // A null array throws NullPointerException at data.length before any decoding.
      this.image = Image.createImage(data, 0, data.length);
      return this.image;
   }

   public Image getImage() {
      return this.image != null?this.image:null;
   }

   public static ImageCache getInstance() {
      if(instance == null) {
         instance = new ImageCache();
      }

      return instance;
   }

   public void loadWalkPics() {
      RecordStoreHelper store = new RecordStoreHelper();
      store.createStore("record_rolewalkpic");
      byte[] walkData = store.getRecord(1);
      byte[] skillData = store.getRecord(2);
      // The store is closed before decoding, so a failing createImage leaves no store open.
      store.closeStore();
      this.walkImage = Image.createImage(walkData, 0, walkData.length);
      this.skillImage = Image.createImage(skillData, 0, skillData.length);
      walkData = null;
      skillData = null;
      store = null;
   }
}
