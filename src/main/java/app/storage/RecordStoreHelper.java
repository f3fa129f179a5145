/*
 * Wraps one MIDP record store held in rs and turns store exceptions into a -1, false or null
 * result. createStore or openStore must succeed before the record methods are used; without a
 * store, rs is null and those methods return their failure value. The static methods work by name
 * and leave rs alone.
 */
package app.storage;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordStoreHelper
{

	private RecordStore     rs;
	private RecordEnumeration   re;

	private String          name;



	public RecordStoreHelper ()
	{
		rs = null;
		re = null;
		name = null;
	}

	/**
	 * Returns the new record's id, or -1 when no store is open or the add fails.
	 */
	public int addRecord( byte[] data )
	{
		int retval;
		retval = -1;

		try
		{
			retval = rs.addRecord( data, 0, data.length );
		}
		catch ( Exception e )
		{
		}
	return retval;

	}
	public boolean closeStore()
	{
		try
		{
			rs.closeRecordStore();
		}
		catch ( Exception e )
		{
			return false;
		}
	return true;
    }
	public static boolean deleteStore( String name )
	{
		// Names over 32 characters are rejected without calling RMS, which allows at most 32.
		if ( name.length() > 32 )
				return false;
		try
		{
			// RMS refuses to delete a store that is still open or does not exist, and false is
			// returned.
			RecordStore.deleteRecordStore(name);

		}
		catch ( Exception e )
		{
			return false;
		}
	return true;
	}
	public boolean deleteRecord( int recnum )
	{

		try
		{
			rs.deleteRecord( recnum );
		}
		catch ( Exception e )
		{
			return false;
		}
	return true;

    }

	/**
	 * Opens the store without creating it and closes it again in finally, so the open count stays
	 * balanced; when the open failed, rs is null and the close throws, which is caught.
	 */
	public static boolean storeExists( String storeName )
	{
        RecordStore    rs = null;
        boolean        bReturn = true;

        if ( storeName.length() > 32 )
            return false;
        try
        {

            rs = RecordStore.openRecordStore( storeName, false );


        }
        catch ( Exception e )
        {
            bReturn = false;
        }
        finally
        {
            try
            {
               rs.closeRecordStore();
            }
            catch ( Exception e )
            {
            }
            rs = null;
        }
        return bReturn;
    }


	public int getNumRecords()
	{
		int retval;
		retval = -1;
		
		try
		{
			retval = rs.getNumRecords();
		}
		catch ( Exception e )
		{
		}
		return retval;
	}
	/**
	 * Returns the number of bytes copied into data starting at offset, or -1 on failure, such as a
	 * buffer too small for the record.
	 */
	public int  copyRecord( int recnum, byte[] data, int offset )
	{
        try
        {

			return rs.getRecord( recnum, data, offset );

        }
        catch ( Exception e )
        {
            return -1;

        }


	}
	public byte[] getRecord( int recnum )
	{
        byte[]  data;
        String  temp;
        try
        {

			data = rs.getRecord( recnum );
			temp = new String( data );
			return data;
        }
        catch ( Exception e )
        {
            return null;

        }


	}
	/**
	 * Opens the named store, creating it if absent; name is kept even when the open fails.
	 */
	public boolean createStore( String storeName )
	{
		if ( storeName.length() > 32 == true ) return false;
		name = storeName;

		try
		{
			rs = RecordStore.openRecordStore( name, true );
		}
		catch ( Exception e )
		{
			return false;
		}
		return true;
	}

	public boolean openStore( String storeName )
	{
		if ( storeName.length() > 32 == true ) return false;
		name = storeName;

		try
		{
			rs = RecordStore.openRecordStore( name, false );
		}
		catch ( Exception e )
		{
			return false;
		}
		return true;

	}

	/**
	 * setRecord replaces the whole record with total bytes of data taken from offset, not just one
	 * section of it.
	 */
	public boolean writeRecordPart( int recnum, byte [] data,int offset, int total )
	{
		try
		{
			rs.setRecord( recnum, data, offset, total );
		}
		catch ( Exception e )
		{
			return false;
		}
		return true;

	}
	public boolean writeRecord( int recnum, byte [] data )
	{
		try
		{
			rs.setRecord( recnum, data, 0, data.length );
		}
		catch ( Exception e )
		{
			return false;
		}
		return true;

	}


}
