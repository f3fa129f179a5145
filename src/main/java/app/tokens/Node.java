/*
 * Holds one mutable record of fifteen fields: an int kind, six long positions and flags, two
 * Object slots and six strings. Each field is read and written only through its own getter and
 * setter, with no checks. Nothing here gives the fields meaning beyond storing them.
 */
package app.tokens;

public class Node
{
    private int kind;
    /**
     * Numeric fields start at -1 and reference fields at null. note and target are not assigned
     * here but still start null by Java's field defaults, so a new node reports every field unset.
     */
    public Node (  )
    {
        kind = -1;
        value = null;
        start = -1;
        end = -1;
        pos = -1;
        length =  -1;
        offset = -1;
        flags = -1;
        extra = null;
        text = null;
        name = null;
        source = null;
        label = null;
    }
    public Object getValue (  )
    {
        return value;
    }
    /**
     * kind is the only int field; the other numeric getters return long.
     */
    public int getKind (  )
    {
        return kind;
    }
    public long getStart (  )
    {
        return start;
    }
    public long getEnd ( )
    {
        return end;
    }
    public long getPos ( )
    {
        return pos;
    }
    public long getLength (  )
    {
        return length;
    }
    public long getOffset (  )
    {
        return offset;
    }
     public long getFlags (  )
    {
        return flags;
    }
    public Object getExtra (  )
    {
        return extra;
    }
    public String getText (  )
    {
        return text;
    }
    public String getName (  )
    {
        return name;
    }
    public String getLabel (  )
    {
        return label;
    }
    public String getSource (  )
    {
        return source;
    }
    public String getNote (  )
    {
        return note;
    }
    public String getTarget (  )
    {
        return target;
    }
    /**
     * Stores the caller's reference, so later changes to a mutable object show through getValue.
     */
    public void setValue ( Object val )
    {
        value = val;
    }
    public void setKind ( int val )
    {
        kind = val;
    }
    public void setStart ( long val )
    {
        start = val;
    }
    public void setEnd ( long val )
    {
        end = val;
    }
    public void setPos ( long val )
    {
        pos = val;
    }
    public void setLength ( long val )
    {
        length = val;
    }
    public void setOffset ( long val )
    {
        offset = val;
    }
    public void setFlags ( long val )
    {
        flags = val;
    }
    public void setExtra ( Object val )
    {
        extra = val;
    }
    public void setText ( String val )
    {
        text = val;
    }
    public void setName ( String val )
    {
        name = val;
    }
    public void setLabel ( String val )
    {
        label = val;
    }
    public void setSource ( String val )
    {
        source = val;
    }
    public void setNote ( String val )
    {
        note = val;
    }
    public void setTarget ( String val )
    {
        target = val;
    }

    private Object  value;
    private long    start;
    private long    end;
    private long    pos;
    private long    length;
    private long    offset;
    private long    flags;
    private Object  extra;
    private String  text;
    private String  name;
    private String  label;
    private String  source;
    private String  note;
    private String  target;
}
