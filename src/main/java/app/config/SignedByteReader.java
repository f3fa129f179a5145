/*
 * Opens a classpath resource and reads its bytes one at a time as signed values from -128 to 127,
 * returning -1 at end of stream; a byte of 255 also maps to -1.
 */
package app.config;

import java.io.InputStream;

public class SignedByteReader
{

    private InputStream      in;
    
    
    /**
     * A missing resource leaves in null without an exception, so the failure shows only when
     * readSigned throws.
     */
    public SignedByteReader( String resource )
    {
        in = null;
        try
        {
            open( resource );
        }
        catch ( Exception e )
        {
System.out.println( "Read Config failed" );        
        }
    }
 
    /**
     * Maps 128 to 255 onto -128 to -1 as two's complement; 200 gives -((255-200)+1) = -56.
     */
    public int toSigned ( int val )
    {
        int retval;
        retval = 0;

        if (  val  > 127 )
        {
            retval =  - (( 0xff - val ) + 1);
        }
        else
        {
            retval = val;
        }
        return retval;
    }
    public void close ()
    {
        try
        {
            in.close();
        }
        catch ( Exception e )
        {
        }
        in = null;
    }
    public void open( String resource )
            throws Exception
    {
        in  = getClass().getResourceAsStream( resource );
    }
    public int readSigned() throws Exception
    {
        int retval = -10;

        retval = in.read();
        if ( retval  != -1)
        {
            retval = toSigned( retval );
        }
        return retval;
    }
}
