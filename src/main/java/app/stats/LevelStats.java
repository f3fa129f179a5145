/*
 * Reads one level record from /res/data/<dataName>.bin through ConfigTable, fills StatsBase fields
 * and its own maxHp, maxMp and skillId by entry position, and derives level from hp;
 * StatsBase.create builds it for ids 801 to 1500 and calls load right after the constructor.
 */
package app.stats;

import app.config.ConfigTable;

public class LevelStats extends StatsBase {
   private int maxHp;
   private int maxMp;
   private String skillId;

   public LevelStats(String dataName) {
      this.setDataName(dataName);
   }

   public int getMaxHp() {
      return this.maxHp;
   }

   public int getMaxMp() {
      return this.maxMp;
   }

   public String getSkillId() {
      return this.skillId;
   }

   public void load() {
      ConfigTable table = new ConfigTable();
      // Entries map by position: 0 name, 1 type, 2 limitJob, 3 exp, 4 skillId, 5 hp, 6 maxHp, 7
      // maxMp and 8 fileName.
      table.loadList("/res/data/" + this.dataName + ".bin");
      this.setName(table.getValueAt(0));
      this.setType(table.getValueAt(1));
      this.setLimitJob(table.getValueAt(2));
      this.setExp(Integer.parseInt(table.getValueAt(3)));
      this.setSkillId(table.getValueAt(4));
      this.setHp(Integer.parseInt(table.getValueAt(5)));
      this.setMaxHp(Integer.parseInt(table.getValueAt(6)));
      this.setMaxMp(Integer.parseInt(table.getValueAt(7)));
      // Must follow setHp, since level is read from hp: an hp of 25 gives level 100, and before
      // setHp runs it would give 0.
      this.setLevel(this.getHp() * 4);
      this.setFileName(table.getValueAt(8));
      table.clear();
      table = null;
   }

   public void setMaxHp(int maxHp) {
      this.maxHp = maxHp;
   }

   public void setMaxMp(int maxMp) {
      this.maxMp = maxMp;
   }

   public void setSkillId(String skillId) {
      this.skillId = skillId;
   }
}
