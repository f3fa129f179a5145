package app.stats;

/**
 * Neither subclass load sets gold or timestamp, so they stay 0 until their setters run.
 */
public class StatsBase {
   protected String fileName;
   protected String dataName;
   protected String limitJob;
   protected String name;
   protected String type;
   protected int exp;
   protected int gold;
   protected int level;
   protected int hp;
   protected long timestamp;

   /**
    * Protected, so instances come only from subclasses or from create.
    */
   protected StatsBase() {
   }

   public int getLevel() {
      return this.level;
   }

   public int getExp() {
      return this.exp;
   }

   public int getGold() {
      return this.gold;
   }

   public int getHp() {
      return this.hp;
   }

   // Picks the stats type from the numeric id range and loads its data file.
   public static StatsBase create(String id) {
      StatsBase stats = null;
      // A non-numeric id throws NumberFormatException. Ids outside the listed ranges, such as 0,
      // 150 or 1501, return null without loading. The four ZoneStats ranges act alike here, but
      // ZoneStats.setItemLevel maps each range to its own stat.
      int number = Integer.parseInt(id);
      if(number >= 1 && number <= 100) {
         stats = new ZoneStats(id);
         stats.load();
      } else if(number >= 201 && number <= 300) {
         stats = new ZoneStats(id);
         stats.load();
      } else if(number >= 401 && number <= 500) {
         stats = new ZoneStats(id);
         stats.load();
      } else if(number >= 601 && number <= 700) {
         stats = new ZoneStats(id);
         stats.load();
      } else if(number >= 801 && number <= 1500) {
         stats = new LevelStats(id);
         stats.load();
      }

      return stats;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public String getFileName() {
      return this.fileName;
   }

   public String getDataName() {
      return this.dataName;
   }

   public String getLimitJob() {
      return this.limitJob;
   }

   public String getName() {
      return this.name;
   }

   public String getType() {
      return this.type;
   }

   /**
    * Does nothing here. create calls it right after construction so a subclass can fill its fields
    * from its data file.
    */
   protected void load() {
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public void setExp(int exp) {
      this.exp = exp;
   }

   public void setGold(int gold) {
      this.gold = gold;
   }

   public void setHp(int hp) {
      this.hp = hp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   /**
    * No-op here. Only ZoneStats overrides this and setItemLevel, so on LevelStats both calls change
    * nothing.
    */
   public void setRandomLevel(int amount) {
   }

   public void setItemLevel(int value) {
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public void setDataName(String dataName) {
      this.dataName = dataName;
   }

   public void setLimitJob(String limitJob) {
      this.limitJob = limitJob;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setType(String type) {
      this.type = type;
   }
}
