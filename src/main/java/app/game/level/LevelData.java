package app.game.level;

/**
 * A plain holder for one level's settings. It does no validation, and every setter stores its
 * argument as is.
 */
public class LevelData {
    
    private int levelIndex;
    private int lives;
    private int timeLimit;
    private int score;
    
    private int[] tileIds;
    private int[] collisionIds;
    private int[] spawnPoints;
    
    private int frameRate;
    private int enemyCount;
    private int bonusCount;
    
    private int startLives;
    private int stage;
    
    private int mapWidth;
    private int mapHeight;
    private int bonusTime;
    private int difficulty;
    
    private String name;
    private String musicName;
    private String background;
    private String title;
    private String description;
    private String hint;
    private String helpText;
    private String ending;
    private String intro;
    private String outro;
    
    private String[] dialogLines;
    private String theme;
    private String iconPath;
    private String thumbnail;
    private String credits = null;
    private String subtitle;
    private String tagline;
    
    /**
     * Sets every field to 0 or null explicitly, the same values Java would give by default.
     */
    public LevelData() {
        stage = 0;
        score = 0;
        startLives = 0;
        theme = null;
        iconPath = null;
        difficulty = 0;
        subtitle = null;
        intro = null;
        background = null;
        helpText = null;
        name = null;
        musicName = null;
        ending = null;
        thumbnail = null;
        outro = null;
        hint = null;
        title = null;
        lives = 0;
        description = null;
        timeLimit = 0;
        mapWidth = 0;
        mapHeight = 0;
        bonusTime = 0;
        levelIndex = 0;
        bonusCount = 0;
        enemyCount = 0;
        frameRate = 0;
        dialogLines = null;
        tileIds = null;
        spawnPoints = null;
        collisionIds = null;
        tagline = null;
    }
    
    // ============ 关卡基础参数 ============
    
    public int getLevelIndex() { return levelIndex; }
    public int getLives() { return lives; }
    public int getTimeLimit() { return timeLimit; }
    public int getScore() { return score; }
    
    // ============ 地图数据 ============
    
    public int[] getTileIds() { return tileIds; }
    public int[] getCollisionIds() { return collisionIds; }
    public int[] getSpawnPoints() { return spawnPoints; }
    
    // ============ 关卡属性 ============
    
    public int getFrameRate() { return frameRate; }
    public int getEnemyCount() { return enemyCount; }
    public int getBonusCount() { return bonusCount; }
    public int getStartLives() { return startLives; }
    public int getStage() { return stage; }
    public int getMapWidth() { return mapWidth; }
    public int getMapHeight() { return mapHeight; }
    public int getBonusTime() { return bonusTime; }
    public int getDifficulty() { return difficulty; }
    
    // ============ 文本信息 ============
    
    public String getName() { return name; }
    public String getMusicName() { return musicName; }
    public String getBackground() { return background; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getHint() { return hint; }
    public String getHelpText() { return helpText; }
    public String getEnding() { return ending; }
    public String getIntro() { return intro; }
    public String getOutro() { return outro; }
    public String[] getDialogLines() { return dialogLines; }
    public String getTheme() { return theme; }
    public String getIconPath() { return iconPath; }
    public String getThumbnail() { return thumbnail; }
    public String getCredits() { return credits; }
    public String getSubtitle() { return subtitle; }
    public String getTagline() { return tagline; }
    
    // ============ Setter ============
    
    public void setLevelIndex(int index) {
        levelIndex = index;
    }
    
    public void setLives(int count) {
        lives = count;
    }
    
    public void setTimeLimit(int time) {
        timeLimit = time;
    }
    
    public void setScore(int s) {
        score = s;
    }
    
    /**
     * Stores the caller's array reference, not a copy. Later changes to that array show up here.
     */
    public void setTileIds(int[] ids) {
        tileIds = ids;
    }
    
    public void setCollisionIds(int[] ids) {
        collisionIds = ids;
    }
    
    public void setSpawnPoints(int[] points) {
        spawnPoints = points;
    }
    
    // ============ 扩展 Setter ============
    
    public void setFrameRate(int rate) {
        frameRate = rate;
    }
    
    public void setEnemyCount(int counts) {
        enemyCount = counts;
    }
    
    public void setBonusCount(int counts) {
        bonusCount = counts;
    }
    
    public void setStartLives(int lives) {
        startLives = lives;
    }
    
    public void setStage(int stg) {
        stage = stg;
    }
    
    public void setMapWidth(int width) {
        mapWidth = width;
    }
    
    public void setMapHeight(int height) {
        mapHeight = height;
    }
    
    public void setBonusTime(int time) {
        bonusTime = time;
    }
    
    public void setDifficulty(int diff) {
        difficulty = diff;
    }
    
    // ============ 文本设置 ============
    
    public void setName(String n) {
        name = n;
    }
    
    public void setMusicName(String music) {
        musicName = music;
    }
    
    public void setBackground(String bg) {
        background = bg;
    }
    
    public void setTitle(String t) {
        title = t;
    }
    
    public void setDescription(String desc) {
        description = desc;
    }
    
    public void setHint(String h) {
        hint = h;
    }
    
    public void setHelpText(String text) {
        helpText = text;
    }
    
    public void setEnding(String end) {
        ending = end;
    }
    
    public void setIntro(String text) {
        intro = text;
    }
    
    public void setOutro(String text) {
        outro = text;
    }
    
    public void setDialogLines(String[] lines) {
        dialogLines = lines;
    }
    
    public void setTheme(String t) {
        theme = t;
    }
    
    public void setIconPath(String path) {
        iconPath = path;
    }
    
    public void setThumbnail(String thumb) {
        thumbnail = thumb;
    }
    
    public void setCredits(String text) {
        credits = text;
    }
    
    public void setSubtitle(String sub) {
        subtitle = sub;
    }
    
    public void setTagline(String tag) {
        tagline = tag;
    }
}
