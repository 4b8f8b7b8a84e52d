/*
 * Holds three on/off setting bytes and a one-byte record of whether the friend screen has been
 * shown, and keeps both in RecordStores. loadSettings writes the defaults on first use, and
 * saveSettings later overwrites that record 1. Store failures go to the StateThread as -12 for a
 * full store and -3 for anything else. The illumination flag also drives the backlight when it is
 * loaded or changed.
 */
package com.velrerix.framework;

import com.siemens.mp.game.Light;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class Settings{
	
	/**
	 * Indexes 0, 1 and 2 are sound, illumination and silent alert, as toString shows. Each value
	 * is 1 for on and 0 for off.
	 */
	private byte[] values;
	private final String settingsStoreName;
	private final String friendStoreName;
	public byte[] friendRecord;
	public boolean friendShown;
	
	public Settings(){
		values = new byte[]{1,1,1};
		settingsStoreName = "SettingsRS";
		friendStoreName = "ShowafriendRS";
		friendRecord = new byte[]{0};
		friendShown = false;
	}
	
	//-----------------------------------------------------------------------------------//
	public byte loadSettings(StateThread worker){
		// rc is returned unchanged. Failures are reported only through worker.complete.
		byte rc = 0;
		RecordStore recordStore = null;
		try{
			recordStore = RecordStore.openRecordStore(settingsStoreName, true);
			// On first use, the defaults become record 1. After that, record 1 replaces the whole
			// array.
			if(recordStore.getNumRecords() == 0){
				recordStore.addRecord(values, 0, values.length);
			}else{
				values = recordStore.getRecord(1);
			}
			if(values[1]==1){
				Light.setLightOn();	
			}
		}catch(RecordStoreFullException rsfe){
			worker.complete(-12);
		}catch(Exception e){
			worker.complete(-3);
		}finally{
			try{
				recordStore.closeRecordStore();
			}catch(Exception e){
			}
		}
		return rc;
	}
	
	public byte markFriendShown(){
		friendShown = true;
		byte rc=0;
		byte[] tempFriendRecord = {(byte)1};
		RecordStore recordStore = null;
		try{
			// The store is opened without create, so it must already exist from loadFriendShown,
			// or the call returns -3. friendShown is set in memory even when this fails.
			recordStore = RecordStore.openRecordStore(friendStoreName, false);
			recordStore.setRecord(1, tempFriendRecord, 0, tempFriendRecord.length);
		}catch(RecordStoreFullException rsfe){
			rc=-12;
		}catch(Exception e){
			rc=-3;
		}finally{
			try{
				recordStore.closeRecordStore();
			}catch(Exception e){
			}
		}
		return rc;
	}
	
	public byte loadFriendShown(){
		byte rc=0;
		RecordStore recordStore = null;
		try{
			recordStore = RecordStore.openRecordStore(friendStoreName,true);
			// A new store gets friendRecord, {0}, as record 1. If the store already has a record,
			// friendShown becomes true and the record is copied in.
			if(recordStore.getNumRecords() == 0){
				recordStore.addRecord(friendRecord, 0, friendRecord.length);
			}else{
				friendShown = true;
				friendRecord = recordStore.getRecord(1);
			}
		}catch(RecordStoreFullException rsfe){
			rc=-12;
		}catch(Exception e){
			rc=-3;
		}finally{
			try{
				recordStore.closeRecordStore();
			}catch(Exception e){
			}
		}
		return rc;
	}
	
	/** Returns true for ON and false for OFF
	 */
	public boolean getValue(byte type){
		// Only types 0 to 2 are read. Any other type ends up returning false through the swallowed
		// exception.
		try{
			if(type==0||type==1||type==2){
				return values[type]==(byte)1;
			}else{
				throw new Exception("Settings.setValue() - InvalidType:"+type);
			}
		}catch(Exception e){
		}
		return false;
	}
	
	/**
	 * Invalid types or values are silently ignored. A valid write to type 1 switches the backlight
	 * at once.
	 */
	public void setValue(byte type, byte value){
		try{
			if(type==0||type==1||type==2){
				if(value==(byte)1||value==(byte)0){
					values[type] = value;
				}else{
					throw new Exception("Settings.setValue() - InvalidValue"+value);
				}
			}else{
				throw new Exception("Settings.setValue() - InvalidType:"+type);
			}
			if(type==1){
				if(values[1]==(byte)1){
					Light.setLightOn();
				}else{
					Light.setLightOff();
				}
			}
		}catch(Exception e){
		}
	}
	
	public void saveSettings(StateThread worker){
		RecordStore recordStore = null;
		try{
			// The store is opened without create, so loadSettings must have made record 1 first.
			recordStore = RecordStore.openRecordStore(settingsStoreName, false);
			recordStore.setRecord(1, values, 0, values.length);
		}catch(RecordStoreFullException rsfe){
			worker.complete(-12);
		}catch(Exception e){
			worker.complete(-3);
		}finally{
			try{
				recordStore.closeRecordStore();
			}catch(Exception e){
			}
		}
		// This runs even after complete(). complete() already moved the state to 5, and state 5
		// has no allowed move, so requestStop leaves it at 5.
		worker.requestStop();
	}
	
	public String toString(){
		// Fields are not separated, so the defaults print as
		// Settings[SOUND=1ILLUMINATION=1SILENT_ALERT=1].
		StringBuffer sb = new StringBuffer();
		sb.append("Settings[");
		sb.append("SOUND=");
		sb.append(values[0]);
		sb.append("ILLUMINATION=");
		sb.append(values[1]);
		sb.append("SILENT_ALERT=");
		sb.append(values[2]);
		sb.append("]");
		return sb.toString();
	}
	
}
