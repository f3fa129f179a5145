package app.stats;

/**
 * Holds item attributes. Setters store values as given with no range or consistency checks, so
 * sellPrice is not tied to price, and negative count or durability values are kept. Fields never
 * set stay 0, and strings stay null.
 */
public class ItemStats {
   private int price;
   private int sellPrice;
   private int weight;
   private int attack;
   private int defense;
   private int agility;
   private int magic;
   private int count;
   private int durability;
   private int type;
   private int quality;
   /**
    * Resource names are kept only as text. Nothing here checks that a matching icon or sound
    * exists.
    */
   private String iconName;
   private String soundName;
   private String description;

   public int getPrice() {
      return this.price;
   }

   public int getSellPrice() {
      return this.sellPrice;
   }

   public int getWeight() {
      return this.weight;
   }

   public int getAttack() {
      return this.attack;
   }

   public int getDefense() {
      return this.defense;
   }

   public int getAgility() {
      return this.agility;
   }

   public int getMagic() {
      return this.magic;
   }

   public int getCount() {
      return this.count;
   }

   public int getDurability() {
      return this.durability;
   }

   public int getType() {
      return this.type;
   }

   public int getQuality() {
      return this.quality;
   }

   public String getIconName() {
      return this.iconName;
   }

   public String getSoundName() {
      return this.soundName;
   }

   public String getDescription() {
      return this.description;
   }

   public void setPrice(int price) {
      this.price = price;
   }

   public void setSellPrice(int sellPrice) {
      this.sellPrice = sellPrice;
   }

   public void setWeight(int weight) {
      this.weight = weight;
   }

   public void setAttack(int attack) {
      this.attack = attack;
   }

   public void setDefense(int defense) {
      this.defense = defense;
   }

   public void setAgility(int agility) {
      this.agility = agility;
   }

   public void setMagic(int magic) {
      this.magic = magic;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public void setDurability(int durability) {
      this.durability = durability;
   }

   public void setType(int type) {
      this.type = type;
   }

   public void setQuality(int quality) {
      this.quality = quality;
   }

   public void setIconName(String iconName) {
      this.iconName = iconName;
   }

   public void setSoundName(String soundName) {
      this.soundName = soundName;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
