/*
 * Reads the newest record of an existing record store and wraps it in an input stream. readRecord
 * takes the record whose ID is getNextRecordID minus one. Any failure, such as a missing store,
 * yields null after the store is closed.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreReader
{
	
	public static InputStream openStream(String storeName)
	{
		byte[] data;
	
		if((data = readRecord(storeName)) == null)
			return null;
		
		return new ByteArrayInputStream(data);
	}
	
	private static byte[] readRecord(String storeName)
	{
	
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			
			// If that last record was deleted, getRecord throws and the method returns null.
			int id = rs.getNextRecordID() - 1;
		
			byte[] data;
			
			data = rs.getRecord(id);
			
			rs.closeRecordStore();
			
			return data;
		}
		catch(Exception e)
		{
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e2) {}
			return null;
		}
	}
}
