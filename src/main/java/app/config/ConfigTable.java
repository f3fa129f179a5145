/*
 * Parses a bracketed section format into two parallel vectors, keys for the titles and values for
 * the text between consecutive titles, and answers lookups by index or by section name. The three
 * load methods differ only in how they get the text, and each replaces both vectors, so
 * getListItem and getValueAt work on whichever load ran last and throw if none has run.
 * lookupValue rereads a resource on each call and parses name=value lines without touching the
 * fields. loadList fills only values, with comma-separated items.
 */
package app.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class ConfigTable
{
    private String      text;
    /**
     * values holds the text after each title at that title's index, so a section's body is found
     * by the index of its key; the last title gets no entry.
     */
    private Vector      values;
    private Vector      keys;

    public ConfigTable ( )
    {
        text = null;
        keys = null;
        values = null;
    }

    /**
     * After this, getListItem and getValueAt throw until another load runs.
     */
    public void clear ()
    {
        text = null;
        keys = null;
        values = null;
    }

    /**
     * Reads the whole stream, closes it and decodes it as UTF-8. Any exception, including a null
     * stream, makes it return an empty text.
     */
    private String readStream ( InputStream is )
    {
        int valByte;
        int iPtr;
        ByteArrayOutputStream byteArrayOutputStream;
        String result;
        byte[] bytes;

        result = "";
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream ();
            iPtr = 0;
            while (( valByte = is.read ()) != -1 )
            {
                byteArrayOutputStream.write ( valByte );
            }
            is.close();
            bytes = byteArrayOutputStream.toByteArray();
            result = new String( bytes, "UTF-8");
        }
        catch ( Exception e )
        {
        }

        return result;
    }

    /**
     * Finds the first key that equals section after trimming and splits that key's value at
     * commas, collecting trimmed items only until pos+1 exist. Text after the last comma is never
     * an item, so pos must be below the comma count: for "a, b, c," pos 1 collects "a" and "b" and
     * returns "b", while for "a,b" pos 1 finds nothing at index 1 and elementAt throws. Returns
     * null when no key matches.
     */
    public String getListItem( String section, int pos )
    {
        Vector outtokens;
        String value;
        int comma;
        Object key;

        outtokens = new Vector();

        for( int i = 0; i < values.size(); i++ )
        {
            value = values.elementAt(i).toString();
            key = keys.elementAt(i);
            if ( key.toString().trim().equals( section ) == true )
            {
                while (( comma = value.indexOf( ',' )) != -1 )
                {
                    outtokens.addElement(  value.substring( 0, comma ).trim());
                    value = value.substring( comma + 1 );
                    if( outtokens.size() > pos )
                    {
                        break;
                    }
                }
                return outtokens.elementAt(pos).toString().trim();
            }
        }
        return null;
    }

    /**
     * pos counts sections in file order; a pos at or past the end gives null, and a negative pos
     * throws.
     */
    public String getValueAt ( int pos )
    {
        if ( pos < values.size() )
        {
            return ((String) values.elementAt(pos)).trim();
        }

        return null;
    }

    /**
     * A missing resource leaves readStream's empty text, which yields empty keys and values rather
     * than null ones.
     */
    public void loadFromResource ( String resource )
    {
        text = null;
        text = readStream( getClass().getResourceAsStream( resource ));
        keys = new Vector();
        values = new Vector();

        String remaining;
        String name =  null;
        int start;
        int finish;

        remaining = text;
        // Load Titles
        while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
        {
            // start and finish are found independently in the remaining text, and each pass drops
            // everything through the ']' it used; for "[a]\n1,\n[b]\nx\n[end]" the keys become a,
            // b and end.
            keys.addElement( remaining.substring( start+1,finish ));
            remaining = remaining.substring( finish+1 );
        }

        remaining = text;
        // Load Values in the order of titles
        if (( finish = remaining.indexOf( "]" )) != -1 )
        {
            remaining = remaining.substring( finish+1 );

            while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
            {
                // Skips one character after the ']' and takes everything up to the next '[' as the
                // previous title's value. The example gives "1," and "x", and the final title gets
                // no value, so it acts as an end marker. At least one character must sit between a
                // ']' and the next '['.
                values.addElement( remaining.substring( 1, start ).trim());
                remaining = remaining.substring( finish+1 );
            }
        }

        // Only keys and values are kept once parsing is done.
        text = null;
    }

    /**
     * Same parse as loadFromResource, reading the given array instead of a resource.
     */
    public void loadFromBytes ( byte[] bytes )
    {
        text = null;
        text = readStream( new ByteArrayInputStream( bytes ));
        keys = new Vector();
        values = new Vector();

        String remaining;
        String name =  null;
        int start;
        int finish;

        remaining = text;
        // Load Titles
        while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
        {
            keys.addElement( remaining.substring( start+1,finish ));
            remaining = remaining.substring( finish+1 );
        }

        remaining = text;
        // Load Values in the order of titles
        if (( finish = remaining.indexOf( "]" )) != -1 )
        {
            remaining = remaining.substring( finish+1 );

            while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
            {
                values.addElement( remaining.substring( 1, start ).trim());
                remaining = remaining.substring( finish+1 );
            }
        }

        text = null;
    }

    /**
     * Scans the resource on every call and leaves keys and values untouched. A name is taken from
     * after a '\n' up to '=', and a value from after '=' up to '\r', so lines need "\r\n" endings.
     * The section must be followed by another title, since its end is the next '['. Returns null
     * when the title or the name is absent.
     */
    public String lookupValue( String resource, String titleName, String name )
    {
        String value;
        String content;
        String afterTitle;
        String body;
        String fromName;
        String remaining;
        Vector titles;
        Vector names;
        int start;
        int nstart;
        int finish;
        int i;
        int ii;
        int vend;

        value = null;

        titles = new Vector();
        names = new Vector();

        content = remaining = readStream( getClass().getResourceAsStream( resource ));
        // Load Titles
        while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
        {
            titles.addElement( remaining.substring( start+1,finish ));
            remaining = remaining.substring( finish+1 );
        }

        i = 0;
        while ( i < titles.size())
        {
            // The match is exact, with no trimming, unlike getListItem.
            if ( titles.elementAt( i ).equals( titleName ))
            {
                // Skips '[', the title, its ']' and one more character. In the example this leaves
                // "\nhost=x\r\n[end]".
                afterTitle = content.substring( content.indexOf( "[" + titleName + "]" ) + titleName.length() + 3 );
                if (( vend = afterTitle.indexOf( "[" )) != -1 )
                {
                    // Ends one character before the next '[', dropping the final '\n'; in the
                    // example body is "\nhost=x\r".
                    body = afterTitle.substring( 0, vend -1 );
                    while ((( start = body.indexOf( '\n' )) != -1 ) && (( nstart = body.indexOf( "=" )) != -1 ) && (( finish = body.indexOf('\r' )) != -1 ))
                    {
                        // Each pass takes the name between the first '\n' and the first '=', then
                        // drops the text through the first '\r'; the example yields the single
                        // name "host".
                        names.addElement( body.substring( start+1,nstart ));
                        body = body.substring( finish+1 );
                    }

                    ii = 0;
                    while ( ii < names.size() )
                    {
                        // There is no break, so a repeated name matches again; indexOf finds the
                        // same first line each time, so the value does not change.
                        if ( names.elementAt( ii ).equals( name ))
                        {
                            // The value runs from the '=' after the line's name to the next '\r'.
                            fromName = afterTitle.substring( afterTitle.indexOf( "\n" + name + "=" ) + name.length() + 1 );
                            // In the example afterTitle.indexOf("\nhost=") is 0, so fromName is
                            // "=x\r\n[end]"; '=' is at 0 and '\r' at 2, giving "x".
                            if ((( start = fromName.indexOf( "=" )) != -1 ) && (( finish = fromName.indexOf( '\r' )) != -1 ))
                            {
                                value = fromName.substring( start +1, finish );
                            }
                        }
                        ii++;
                        
                    }
                }
                // Only the first title with this name is examined.
                break;
            }
            i++;
        }

        return value;
    }

    /**
     * Same parse as loadFromBytes, but decodes without stream reading. Unlike the other loaders it
     * keeps the decoded text in the text field afterwards.
     */
    public void loadFromUtf8Bytes ( byte[] byts )
    {


        text = null;


        // decode as UTF-8, falling back to the platform charset
        try
        {
            text = new String( byts, "UTF-8" );
        }
        catch( Exception ee )
        {
            // Reached only when the UTF-8 charset is unsupported; the bytes are then decoded with
            // the platform default.
            text = new String( byts );
        }


        keys = new Vector();
        values = new Vector();

        String remaining;
        String name =  null;
        int start;
        int finish;

        remaining = text;
        // Load Titles
        while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
        {
            keys.addElement( remaining.substring( start+1,finish ));
            remaining = remaining.substring( finish+1 );
        }

        remaining = text;
        // Load Values in the order of titles
        if (( finish = remaining.indexOf( "]" )) != -1 )
        {
            remaining = remaining.substring( finish+1 );

            while ((( start = remaining.indexOf( "[" )) != -1 ) && (( finish = remaining.indexOf( "]" )) != -1 ))
            {
                values.addElement( remaining.substring( 1, start ).trim());
                remaining = remaining.substring( finish+1 );
            }
        }
    }



 /**
  * Fills values with comma-separated items from the resource, none when it can't be read. keys is
  * left as it was.
  */
 public void loadList ( String resource )
 {

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        String content;
        int finish;

        // Replaced before reading, so a missing resource leaves an empty list.
        values = new Vector();
        content  = "";

        is  = getClass().getResourceAsStream(  resource );

        // A missing resource makes is null, so the first read throws and content stays empty.
        try
        {
            // The first three bytes are discarded and never become part of the list.
            is.read(); // toss this
            is.read(); // toss this
            is.read(); // toss this
            baos = new ByteArrayOutputStream ();
            int valByte;
            int iPtr=0;

            while (( valByte = is.read ()) != -1 )
            {
                baos.write ( valByte );
            }
            is.close();
            byte[] byt = baos.toByteArray();
            content = new String( byt, "UTF-8");
            baos = null;

        }
        catch ( Exception e )
        {
        }

        // Split the list at commas
        finish = -1;
        int point = -1;

        // finish marks the previous comma, and each comma closes one untrimmed item. Text after
        // the last comma is dropped, so "a,b,c" gives "a" and "b", and "a,,b," gives "a", "" and
        // "b".
        for (int i =0; i< content.length(); i++)
        {
            if ( content.charAt( i ) == ',' )
            {
                point = i;
                values.addElement( content.substring( finish+1, point ) );
                finish = point;
            }
        }
        content = null;
        // End reading list
        System.gc();
    }

}
