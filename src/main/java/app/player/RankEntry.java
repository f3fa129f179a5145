package app.player;

/**
 * Holds one row of a name, a level and a status, all strings. There are no setters, so the
 * fields are set only by the constructor.
 */
public class RankEntry {
    private String     level = null ;
    private String     name  = null;
    private String     status;
    
    public RankEntry(String name0, String level0, String status0){
        this.name = name0;
        this.level = level0;
        
        status = null;
        status = status0;
        
    }
    
    public String     getLevel(){
        return level;
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getStatus(){
        return this.status;
    }
}
