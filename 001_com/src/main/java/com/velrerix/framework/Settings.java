/*
 * Keeps two on/off flags in a two-byte array persisted as record 1 of the "SettingsRS" record
 * store. load creates the store with the defaults on first use and otherwise replaces the array
 * with the stored record; save overwrites record 1, then calls complete on the task. Failures
 * reach the task through setResult: -12 when the store is full, -3 otherwise.
 */
package com.velrerix.framework;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class Settings
{
	/**
	 * Index 0 and 1 each hold a flag, 1 for set and 0 for clear; both start set.
	 */
	private byte[] data = { 1, 1 };
	
	public Settings() {
		(new byte[ 1 ])[ 0 ] = 0;
	}

	public final byte load(StateThread task) {

        RecordStore rs = null;
        try
        {
        	rs = RecordStore.openRecordStore( "SettingsRS" , true );
        
        	if ( rs.getNumRecords() == 0 )
			{                 
        		rs.addRecord( data, 0, data.length );
			}
        	else
        	{
        		data = rs.getRecord( 1 );
        	}
        } 
        catch ( RecordStoreFullException e )
 		{
        	task.setResult( -12 );
 		} 
        catch ( Exception e )
		{
        	task.setResult( -3 );
		}
        finally
        {
        	try
        	{
        		rs.closeRecordStore();
        	}
        	catch( Exception e ) {}
        }
        // Always 0; the outcome is only visible through the task.
        return 0;
	}

	public final boolean getFlag( byte type )
	{
		boolean result = false;
		try
		{
			// Any type other than 0 or 1 reads as false, because the thrown exception is caught
			// right here.
			if( type == 0 || type == 1 )
			{
				if( data[type] == 1 )
					result = true;				
			}
			else
			{
				throw new Exception( "Settings.setValue() - InvalidType:" + type );			
			}
		}
		catch( Exception e )
		{
		}
		return result;
		
	}
	
	public final void setFlag( byte type, byte value )
	{
		try
		{
			// Invalid types or values leave data unchanged, and nothing reaches the caller.
			if( type == 0 || type == 1 )
			{	
				if( value == 1 || value == 0 )
				{
					data[type] = value;
				}
				else
				{
					throw new Exception( "Settings.setValue() - InvalidValue" + value );									
				}
			}
			else
			{
				throw new Exception( "Settings.setValue() - InvalidType:" + type );
			}
		}
		catch( Exception e )
		{
		}	
	}
	
	public final void save(StateThread task) {

		RecordStore rs = null;       
        try
        {
        	// Opened without creating, so load must have created the store first; otherwise
        	// opening fails and -3 is reported.
        	rs = RecordStore.openRecordStore( "SettingsRS", false );
    
        	rs.setRecord( 1, data, 0, data.length );
        }
        catch( RecordStoreFullException e )
 		{
 			task.setResult( -12 );
 		}
 		catch( Exception e )
 		{
 			task.setResult( -3 );
 		}
 		finally
 		{
        	try 
            {
            	rs.closeRecordStore();	        
            }
            catch( Exception e )
            {
            
            }
 		}
    	// After a failure the task is already in 5, so complete leaves it there; otherwise it
    	// moves from 1 to 4.
    	task.complete();    			
	}
}
