package app.player;

/**
 * Holds one row of a name and two string values. There are no setters, so the fields are set only
 * by the constructor.
 */
public class RankEntry {
    private String     value = null ;
    private String     name  = null;
    private String     extra;
    
    public RankEntry(String name0, String value0, String extra0){
        this.name = name0;
        this.value = value0;
        
        extra = null;
        extra = extra0;
        
    }
    
    public String     getValue(){
        return value;
    }
    
    public String getName(){
        return this.name;
    }
    
    public String getExtra(){
        return this.extra;
    }
}
