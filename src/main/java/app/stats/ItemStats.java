/*
 * A plain mutable bean of eleven int fields and three strings, each read and written only through
 * its own getter and setter pair, with no method touching more than one field.
 */
package app.stats;

/**
 * The skill record of replies 18, 21 and 22. Setters store values as given with no range or
 * consistency checks, so currentExp is not tied to nextExp. Fields never set stay 0, and strings
 * stay null.
 */
public class ItemStats {
   /**
    * Not linked to StatsBase.level: ItemStats declares no superclass, so nothing in this code
    * copies a LevelStats or ZoneStats level into this field.
    */
   private int level;
   private int needLevel;
   private int useMp;
   private int nbs;
   private int njf;
   private int nwt;
   private int mbs;
   private int currentExp;
   private int nextExp;
   private int mjf;
   private int mwt;
   private String id;
   private String name;
   private String description;

   public int getLevel() {
      return this.level;
   }

   public int getNeedLevel() {
      return this.needLevel;
   }

   public int getUseMp() {
      return this.useMp;
   }

   public int getNbs() {
      return this.nbs;
   }

   public int getNjf() {
      return this.njf;
   }

   public int getNwt() {
      return this.nwt;
   }

   public int getMbs() {
      return this.mbs;
   }

   public int getCurrentExp() {
      return this.currentExp;
   }

   public int getNextExp() {
      return this.nextExp;
   }

   public int getMjf() {
      return this.mjf;
   }

   public int getMwt() {
      return this.mwt;
   }

   public String getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }

   public String getDescription() {
      return this.description;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public void setNeedLevel(int needLevel) {
      this.needLevel = needLevel;
   }

   public void setUseMp(int useMp) {
      this.useMp = useMp;
   }

   public void setNbs(int nbs) {
      this.nbs = nbs;
   }

   public void setNjf(int njf) {
      this.njf = njf;
   }

   public void setNwt(int nwt) {
      this.nwt = nwt;
   }

   public void setMbs(int mbs) {
      this.mbs = mbs;
   }

   public void setCurrentExp(int currentExp) {
      this.currentExp = currentExp;
   }

   public void setNextExp(int nextExp) {
      this.nextExp = nextExp;
   }

   public void setMjf(int mjf) {
      this.mjf = mjf;
   }

   public void setMwt(int mwt) {
      this.mwt = mwt;
   }

   /**
    * The id is held as a string and never parsed here, unlike the numeric ids that
    * StatsBase.create and ZoneStats.setItemLevel pass to Integer.parseInt, so a non-numeric value
    * is accepted without error.
    */
   public void setId(String id) {
      this.id = id;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
