package app.stats;

import app.config.ConfigTable;

/**
 * Stats for ids in the four zone ranges, with a low and a high value of attack, magic attack,
 * defence and magic defence.
 */
public class ZoneStats extends StatsBase {
   private int randomLevel;
   private int maxAttack;
   private int maxDefence;
   private int maxMAttack;
   private int maxMDefence;
   private int minAttack;
   private int minDefence;
   private int minMAttack;
   private int minMDefence;
   private int itemLevel;

   public ZoneStats(String dataName) {
      this.setDataName(dataName);
   }

   public int getRandomLevel() {
      return this.randomLevel;
   }

   public int getMaxAttack() {
      return this.maxAttack;
   }

   public int getMaxDefence() {
      return this.maxDefence;
   }

   public int getMaxMAttack() {
      return this.maxMAttack;
   }

   public int getMaxMDefence() {
      return this.maxMDefence;
   }

   public int getMinAttack() {
      return this.minAttack;
   }

   public int getMinDefence() {
      return this.minDefence;
   }

   public int getMinMAttack() {
      return this.minMAttack;
   }

   public int getMinMDefence() {
      return this.minMDefence;
   }

   public int getItemLevel() {
      return this.itemLevel;
   }

   /**
    * Entries map by position: 0 itemLevel, 1 randomLevel, 2 to 4 name, type and limitJob, 5 exp,
    * 6 to 13 min/max pairs of attack, defence, magic attack and magic defence, and 14 hp. A numeric
    * entry that fails to parse throws NumberFormatException.
    */
   public void load() {
      ConfigTable table = new ConfigTable();
      table.loadList("/res/data/" + this.dataName + ".bin");
      table.getValueAt(0);
      this.setValue(Integer.parseInt(table.getValueAt(0)));
      this.setAmount(Integer.parseInt(table.getValueAt(1)));
      this.setName(table.getValueAt(2));
      this.setType(table.getValueAt(3));
      this.setLimitJob(table.getValueAt(4));
      this.setExp(Integer.parseInt(table.getValueAt(5)));
      this.setMinAttack(Integer.parseInt(table.getValueAt(6)));
      this.setMaxAttack(Integer.parseInt(table.getValueAt(7)));
      this.setMinDefence(Integer.parseInt(table.getValueAt(8)));
      this.setMaxDefence(Integer.parseInt(table.getValueAt(9)));
      this.setMinMAttack(Integer.parseInt(table.getValueAt(10)));
      this.setMaxMAttack(Integer.parseInt(table.getValueAt(11)));
      this.setMinMDefence(Integer.parseInt(table.getValueAt(12)));
      this.setMaxMDefence(Integer.parseInt(table.getValueAt(13)));
      this.setHp(Integer.parseInt(table.getValueAt(14)));
      // Level comes from the hp read just above. For example, hp 25 gives level 100.
      this.setLevel(this.getHp() * 4);
      table.clear();
      table = null;
   }

   public void setAmount(int amount) {
      this.randomLevel = amount;
   }

   public void setMaxAttack(int maxAttack) {
      this.maxAttack = maxAttack;
   }

   public void setMaxDefence(int maxDefence) {
      this.maxDefence = maxDefence;
   }

   public void setMaxMAttack(int maxMAttack) {
      this.maxMAttack = maxMAttack;
   }

   public void setMaxMDefence(int maxMDefence) {
      this.maxMDefence = maxMDefence;
   }

   public void setMinAttack(int minAttack) {
      this.minAttack = minAttack;
   }

   public void setMinDefence(int minDefence) {
      this.minDefence = minDefence;
   }

   public void setMinMAttack(int minMAttack) {
      this.minMAttack = minMAttack;
   }

   public void setMinMDefence(int minMDefence) {
      this.minMDefence = minMDefence;
   }

   public void setValue(int value) {
      this.itemLevel = value;
   }

   // Splits the last digit of the amount between the min and max of the stat chosen by the
   // amount's range of ten.
   public void setRandomLevel(int amount) {
      // Overwrites the stored randomLevel before splitting it.
      this.randomLevel = amount;
      int remainder = this.randomLevel % 10;
      // Segment is amount/10 rounded up: 7 gives 1, 17 gives 2, 20 gives 2 and 0 gives 0. Amounts
      // from -1 to -9 give segment 1 with a negative remainder, so the attack pair decreases.
      int segment;
      if(this.randomLevel == 0) {
         segment = 0;
      } else if(this.randomLevel % 10 == 0) {
         segment = this.randomLevel / 10;
      } else {
         segment = this.randomLevel / 10 + 1;
      }

      // Segments 1 and 2 feed attack, 3 and 4 defence, 5 and 6 magic attack, and 7 and 8 magic
      // defence. Odd segments add remainder/2 to min and remainder%2 to max, and even segments swap
      // the two. Amount 7 adds 3 to min and 1 to max, and 17 adds 1 to min and 3 to max. Multiples
      // of ten add nothing, and amounts above 80 match no case.
      switch(segment) {
      case 1:
         this.minAttack += remainder / 2;
         this.maxAttack += remainder % 2;
         break;
      case 2:
         this.minAttack += remainder % 2;
         this.maxAttack += remainder / 2;
         break;
      case 3:
         this.minDefence += remainder / 2;
         this.maxDefence += remainder % 2;
         break;
      case 4:
         this.minDefence += remainder % 2;
         this.maxDefence += remainder / 2;
         break;
      case 5:
         this.minMAttack += remainder / 2;
         this.maxMAttack += remainder % 2;
         break;
      case 6:
         this.minMAttack += remainder % 2;
         this.maxMAttack += remainder / 2;
         break;
      case 7:
         this.minMDefence += remainder / 2;
         this.maxMDefence += remainder % 2;
         break;
      case 8:
         this.minMDefence += remainder % 2;
         this.maxMDefence += remainder / 2;
      }

   }

   /**
    * The stat comes from the numeric dataName: 1 to 100 is attack, 201 to 300 magic attack, 401 to
    * 500 defence and 601 to 700 magic defence. This order differs from the one in setRandomLevel. A
    * non-numeric dataName throws NumberFormatException.
    */
   public void setItemLevel(int value) {
      this.itemLevel = value;
      int id = Integer.parseInt(this.getDataName());
      if(id >= 1 && id <= 100) {
         // Values 1 to 10 add value/2 to min and value%2 to max, so 7 gives 3 and 1. Values 11 to
         // 20 subtract 10 and swap, so 17 gives 1 to min and 3 to max. Any other value is stored
         // but changes no stat.
         if(this.itemLevel >= 1 && this.itemLevel <= 10) {
            this.minAttack += this.itemLevel / 2;
            this.maxAttack += this.itemLevel % 2;
         } else if(this.itemLevel >= 11 && this.itemLevel <= 20) {
            this.minAttack += (this.itemLevel - 10) % 2;
            this.maxAttack += (this.itemLevel - 10) / 2;
         }
      } else if(id >= 201 && id <= 300) {
         if(this.itemLevel >= 1 && this.itemLevel <= 10) {
            this.minMAttack += this.itemLevel / 2;
            this.maxMAttack += this.itemLevel % 2;
         } else if(this.itemLevel >= 11 && this.itemLevel <= 20) {
            this.minMAttack += (this.itemLevel - 10) % 2;
            this.maxMAttack += (this.itemLevel - 10) / 2;
         }
      } else if(id >= 401 && id <= 500) {
         if(this.itemLevel >= 1 && this.itemLevel <= 10) {
            this.minDefence += this.itemLevel / 2;
            this.maxDefence += this.itemLevel % 2;
         } else if(this.itemLevel >= 11 && this.itemLevel <= 20) {
            this.minDefence += (this.itemLevel - 10) % 2;
            this.maxDefence += (this.itemLevel - 10) / 2;
         }
      } else if(id >= 601 && id <= 700) {
         if(this.itemLevel >= 1 && this.itemLevel <= 10) {
            this.minMDefence += this.itemLevel / 2;
            this.maxMDefence += this.itemLevel % 2;
         } else if(this.itemLevel >= 11 && this.itemLevel <= 20) {
            this.minMDefence += (this.itemLevel - 10) % 2;
            this.maxMDefence += (this.itemLevel - 10) / 2;
         }
      }

   }
}
