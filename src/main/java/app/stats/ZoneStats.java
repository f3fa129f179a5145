package app.stats;

import app.config.ConfigTable;

/**
 * Stats for ids in the four zone ranges, with a low and a high counter for each zone.
 */
public class ZoneStats extends StatsBase {
   private int amount;
   private int zone1High;
   private int zone3High;
   private int zone2High;
   private int zone4High;
   private int zone1Low;
   private int zone3Low;
   private int zone2Low;
   private int zone4Low;
   private int value;

   public ZoneStats(String dataName) {
      this.setDataName(dataName);
   }

   public int getRandomLevel() {
      return this.amount;
   }

   public int getMaxAttack() {
      return this.zone1High;
   }

   public int getMaxDefence() {
      return this.zone3High;
   }

   public int getMaxMAttack() {
      return this.zone2High;
   }

   public int getMaxMDefence() {
      return this.zone4High;
   }

   public int getMinAttack() {
      return this.zone1Low;
   }

   public int getMinDefence() {
      return this.zone3Low;
   }

   public int getMinMAttack() {
      return this.zone2Low;
   }

   public int getMinMDefence() {
      return this.zone4Low;
   }

   public int getItemLevel() {
      return this.value;
   }

   /**
    * Entries map by position: 0 value, 1 amount, 2 to 4 name, type and limitJob, 5 exp, 6 to 13
    * low/high pairs in zone order 1, 3, 2, 4, and 14 hp. A numeric entry that fails to parse
    * throws NumberFormatException.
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
      this.setZone1Low(Integer.parseInt(table.getValueAt(6)));
      this.setZone1High(Integer.parseInt(table.getValueAt(7)));
      this.setZone3Low(Integer.parseInt(table.getValueAt(8)));
      this.setZone3High(Integer.parseInt(table.getValueAt(9)));
      this.setZone2Low(Integer.parseInt(table.getValueAt(10)));
      this.setZone2High(Integer.parseInt(table.getValueAt(11)));
      this.setZone4Low(Integer.parseInt(table.getValueAt(12)));
      this.setZone4High(Integer.parseInt(table.getValueAt(13)));
      this.setHp(Integer.parseInt(table.getValueAt(14)));
      // Level comes from the hp read just above. For example, hp 25 gives level 100.
      this.setLevel(this.getHp() * 4);
      table.clear();
      table = null;
   }

   public void setAmount(int amount) {
      this.amount = amount;
   }

   public void setZone1High(int zone1High) {
      this.zone1High = zone1High;
   }

   public void setZone3High(int zone3High) {
      this.zone3High = zone3High;
   }

   public void setZone2High(int zone2High) {
      this.zone2High = zone2High;
   }

   public void setZone4High(int zone4High) {
      this.zone4High = zone4High;
   }

   public void setZone1Low(int zone1Low) {
      this.zone1Low = zone1Low;
   }

   public void setZone3Low(int zone3Low) {
      this.zone3Low = zone3Low;
   }

   public void setZone2Low(int zone2Low) {
      this.zone2Low = zone2Low;
   }

   public void setZone4Low(int zone4Low) {
      this.zone4Low = zone4Low;
   }

   public void setValue(int value) {
      this.value = value;
   }

   // Splits the last digit of the amount between the low and high counters of the zone
   // chosen by the amount's range of ten.
   public void setRandomLevel(int amount) {
      // Overwrites the stored amount before splitting it.
      this.amount = amount;
      int remainder = this.amount % 10;
      // Segment is amount/10 rounded up: 7 gives 1, 17 gives 2, 20 gives 2 and 0 gives 0. Amounts
      // from -1 to -9 give segment 1 with a negative remainder, so the zone 1 counters decrease.
      int segment;
      if(this.amount == 0) {
         segment = 0;
      } else if(this.amount % 10 == 0) {
         segment = this.amount / 10;
      } else {
         segment = this.amount / 10 + 1;
      }

      // Segments 1 and 2 feed zone 1, 3 and 4 zone 3, 5 and 6 zone 2, and 7 and 8 zone 4. Odd
      // segments add remainder/2 to low and remainder%2 to high, and even segments swap the two.
      // Amount 7 adds 3 to low and 1 to high, and 17 adds 1 to low and 3 to high. Multiples of ten
      // add nothing, and amounts above 80 match no case.
      switch(segment) {
      case 1:
         this.zone1Low += remainder / 2;
         this.zone1High += remainder % 2;
         break;
      case 2:
         this.zone1Low += remainder % 2;
         this.zone1High += remainder / 2;
         break;
      case 3:
         this.zone3Low += remainder / 2;
         this.zone3High += remainder % 2;
         break;
      case 4:
         this.zone3Low += remainder % 2;
         this.zone3High += remainder / 2;
         break;
      case 5:
         this.zone2Low += remainder / 2;
         this.zone2High += remainder % 2;
         break;
      case 6:
         this.zone2Low += remainder % 2;
         this.zone2High += remainder / 2;
         break;
      case 7:
         this.zone4Low += remainder / 2;
         this.zone4High += remainder % 2;
         break;
      case 8:
         this.zone4Low += remainder % 2;
         this.zone4High += remainder / 2;
      }

   }

   /**
    * The zone comes from the numeric dataName: 1 to 100 is zone 1, 201 to 300 zone 2, 401 to 500
    * zone 3 and 601 to 700 zone 4. This order differs from the one in setRandomLevel. A non-numeric
    * dataName throws NumberFormatException.
    */
   public void setItemLevel(int value) {
      this.value = value;
      int id = Integer.parseInt(this.getDataName());
      if(id >= 1 && id <= 100) {
         // Values 1 to 10 add value/2 to low and value%2 to high, so 7 gives 3 and 1. Values 11 to
         // 20 subtract 10 and swap, so 17 gives 1 to low and 3 to high. Any other value is stored
         // but changes no counter.
         if(this.value >= 1 && this.value <= 10) {
            this.zone1Low += this.value / 2;
            this.zone1High += this.value % 2;
         } else if(this.value >= 11 && this.value <= 20) {
            this.zone1Low += (this.value - 10) % 2;
            this.zone1High += (this.value - 10) / 2;
         }
      } else if(id >= 201 && id <= 300) {
         if(this.value >= 1 && this.value <= 10) {
            this.zone2Low += this.value / 2;
            this.zone2High += this.value % 2;
         } else if(this.value >= 11 && this.value <= 20) {
            this.zone2Low += (this.value - 10) % 2;
            this.zone2High += (this.value - 10) / 2;
         }
      } else if(id >= 401 && id <= 500) {
         if(this.value >= 1 && this.value <= 10) {
            this.zone3Low += this.value / 2;
            this.zone3High += this.value % 2;
         } else if(this.value >= 11 && this.value <= 20) {
            this.zone3Low += (this.value - 10) % 2;
            this.zone3High += (this.value - 10) / 2;
         }
      } else if(id >= 601 && id <= 700) {
         if(this.value >= 1 && this.value <= 10) {
            this.zone4Low += this.value / 2;
            this.zone4High += this.value % 2;
         } else if(this.value >= 11 && this.value <= 20) {
            this.zone4Low += (this.value - 10) % 2;
            this.zone4High += (this.value - 10) / 2;
         }
      }

   }
}
