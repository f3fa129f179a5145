/*
 * Holds one task's settings as private fields, each with its own getter and setter. The int fields
 * cover counts, rates, targets, level bounds and rewards; the string fields cover text, NPC names,
 * tags and item or task codes. No method reads a second field or computes a value. Any consistency
 * between fields, such as a reward count against the reward arrays, depends on whatever fills the
 * object.
 */
package app.game.level;

/**
 * A plain holder for one task's settings. It does no validation, and every setter stores its
 * argument as is.
 */
public class LevelData {
    
    /**
     * All int fields start at zero, so a reader cannot tell an unset count, rate or target from
     * one deliberately set to zero.
     */
    private int dropCount;
    private int killCount;
    private int dropRate;
    private int rewardExp;
    
    /**
     * These three int arrays start as null and are stored by reference. The object never allocates
     * or sizes them, and nothing checks that they have matching lengths.
     */
    private int[] rewardLevels;
    private int[] rewardQualities;
    private int[] rewardCounts;
    
    /**
     * rewardItemCount is kept apart from the reward arrays. No code here derives it from their
     * lengths or checks one against the other.
     */
    private int rewardItemCount;
    private int rewardMoney;
    private int rewardType;
    
    /**
     * No check keeps minLevel at or below maxLevel. Both start at zero.
     */
    private int maxLevel;
    private int minLevel;
    
    private int selector;
    private int dropTarget;
    private int killTarget;
    private int difficulty;
    
    /**
     * Every String field starts as null and stays null until its setter runs, so callers must
     * handle null for any text or code that was left unset.
     */
    private String offerText;
    private String doneText;
    private String reportNpc;
    private String dropMonsterTag;
    private String dropItem;
    private String monsterTag;
    private String helpText;
    private String notDoneText;
    private String giverNpc;
    private String deliverItem;
    
    private String[] rewardItems;
    private String requiredItem;
    private String requiredTask;
    private String details;
    /**
     * key gets its null here and is the only field the constructor does not assign. The result
     * matches the other fields: null until setKey runs.
     */
    private String key = null;
    private String subtitle;
    private String reachedText;
    
    /**
     * Assigns every field except key the value Java gives it anyway, zero or null, so a new object
     * holds only zeros and nulls.
     */
    public LevelData() {
        minLevel = 0;
        rewardExp = 0;
        maxLevel = 0;
        requiredItem = null;
        requiredTask = null;
        difficulty = 0;
        subtitle = null;
        giverNpc = null;
        reportNpc = null;
        helpText = null;
        offerText = null;
        doneText = null;
        notDoneText = null;
        details = null;
        deliverItem = null;
        monsterTag = null;
        dropMonsterTag = null;
        killCount = 0;
        dropItem = null;
        dropRate = 0;
        selector = 0;
        dropTarget = 0;
        killTarget = 0;
        dropCount = 0;
        rewardType = 0;
        rewardMoney = 0;
        rewardItemCount = 0;
        rewardItems = null;
        rewardLevels = null;
        rewardCounts = null;
        rewardQualities = null;
        reachedText = null;
    }
    
    public int getDropCount() { return dropCount; }
    public int getKillCount() { return killCount; }
    public int getDropRate() { return dropRate; }
    public int getRewardExp() { return rewardExp; }
    
    /**
     * The array getters return the stored array itself, not a copy, so a caller that writes into
     * the result changes this object's data too.
     */
    public int[] getRewardLevels() { return rewardLevels; }
    public int[] getRewardQualities() { return rewardQualities; }
    public int[] getRewardCounts() { return rewardCounts; }
    
    public int getRewardItemCount() { return rewardItemCount; }
    public int getRewardMoney() { return rewardMoney; }
    public int getRewardType() { return rewardType; }
    public int getMaxLevel() { return maxLevel; }
    public int getMinLevel() { return minLevel; }
    public int getSelector() { return selector; }
    public int getDropTarget() { return dropTarget; }
    public int getKillTarget() { return killTarget; }
    public int getDifficulty() { return difficulty; }
    
    // ============ 文本信息 ============
    
    public String getOfferText() { return offerText; }
    public String getDoneText() { return doneText; }
    public String getReportNpc() { return reportNpc; }
    public String getDropMonsterTag() { return dropMonsterTag; }
    public String getDropItem() { return dropItem; }
    public String getMonsterTag() { return monsterTag; }
    public String getHelpText() { return helpText; }
    public String getNotDoneText() { return notDoneText; }
    public String getGiverNpc() { return giverNpc; }
    public String getDeliverItem() { return deliverItem; }
    /**
     * rewardItems follows the same sharing rule as the int arrays: the returned array is the one
     * held here.
     */
    public String[] getRewardItems() { return rewardItems; }
    public String getRequiredItem() { return requiredItem; }
    public String getRequiredTask() { return requiredTask; }
    public String getDetails() { return details; }
    /**
     * Returns null until setKey runs, because no default key is ever made.
     */
    public String getKey() { return key; }
    public String getSubtitle() { return subtitle; }
    public String getReachedText() { return reachedText; }
    
    // ============ Setter ============
    
    public void setDropCount(int count) {
        dropCount = count;
    }
    
    public void setKillCount(int count) {
        killCount = count;
    }
    
    public void setDropRate(int rate) {
        dropRate = rate;
    }
    
    public void setRewardExp(int exp) {
        rewardExp = exp;
    }
    
    public void setRewardLevels(int[] levels) {
        // Keeps the caller's array rather than a copy, so later writes by the caller show up here.
        // Passing null returns the field to its initial state.
        rewardLevels = levels;
    }
    
    public void setRewardQualities(int[] qualities) {
        // Same reference rule as setRewardLevels. No check ties this array's length to the other
        // reward arrays.
        rewardQualities = qualities;
    }
    
    public void setRewardCounts(int[] counts) {
        rewardCounts = counts;
    }
    
    // ============ 扩展 Setter ============
    
    public void setRewardItemCount(int count) {
        // Stored as given, even when it disagrees with the lengths of the reward arrays or is
        // negative.
        rewardItemCount = count;
    }
    
    public void setRewardMoney(int money) {
        rewardMoney = money;
    }
    
    public void setRewardType(int type) {
        rewardType = type;
    }
    
    public void setMaxLevel(int level) {
        // Accepts any value, including one below minLevel. No range is enforced.
        maxLevel = level;
    }
    
    public void setMinLevel(int level) {
        minLevel = level;
    }
    
    public void setSelector(int type) {
        // selector is stored unchecked, and any int, negatives included, is accepted.
        selector = type;
    }
    
    public void setDropTarget(int target) {
        dropTarget = target;
    }
    
    public void setKillTarget(int target) {
        killTarget = target;
    }
    
    public void setDifficulty(int diff) {
        difficulty = diff;
    }
    
    // ============ 文本设置 ============
    
    public void setOfferText(String text) {
        offerText = text;
    }
    
    public void setDoneText(String text) {
        doneText = text;
    }
    
    public void setReportNpc(String npc) {
        reportNpc = npc;
    }
    
    public void setDropMonsterTag(String tag) {
        dropMonsterTag = tag;
    }
    
    public void setDropItem(String code) {
        dropItem = code;
    }
    
    public void setMonsterTag(String tag) {
        monsterTag = tag;
    }
    
    public void setHelpText(String text) {
        helpText = text;
    }
    
    public void setNotDoneText(String text) {
        notDoneText = text;
    }
    
    public void setGiverNpc(String npc) {
        giverNpc = npc;
    }
    
    public void setDeliverItem(String code) {
        deliverItem = code;
    }
    
    public void setRewardItems(String[] codes) {
        // Like the int reward arrays, stores the reference as is, so null or an array of any
        // length is accepted.
        rewardItems = codes;
    }
    
    public void setRequiredItem(String code) {
        requiredItem = code;
    }
    
    public void setRequiredTask(String taskKey) {
        // Takes a task key as a plain string. Nothing checks that a task with that key exists.
        requiredTask = taskKey;
    }
    
    public void setDetails(String text) {
        details = text;
    }
    
    public void setKey(String taskKey) {
        // Passing null puts key back in the state a new object starts in.
        key = taskKey;
    }
    
    public void setSubtitle(String sub) {
        subtitle = sub;
    }
    
    public void setReachedText(String text) {
        reachedText = text;
    }
}
