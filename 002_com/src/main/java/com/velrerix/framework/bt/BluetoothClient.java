/*
 * Finds nearby devices of major class 0x0200 and searches them for one fixed service UUID. It then
 * opens a MessageChannel to a service the caller picks by index. Discovery callbacks arrive on
 * another thread and update fields that the caller's thread polls every 50 ms. A paused requester
 * cancels the work and gets beginStop, and failures end in complete with a negative code. Calls
 * run in order: discoverDevices, then searchAllServices, then getServiceNames, then
 * connectService.
 */
package com.velrerix.framework.bt;

import com.siemens.ct.util.midp.logging.Log;
import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.MessageChannel;
import com.velrerix.framework.io.ServiceCallback;
import com.velrerix.seabattle.GameEngine;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothClient implements DiscoveryListener {
		
	/**
	 * inquiryCompleted writes this, and discoverDevices polls it.
	 */
	public int inquiryStatus;
	//
	public GameEngine game;
	public MessageChannel connection = null;
	//
	private Vector devices = new Vector();
	private Vector deviceClasses = new Vector();
	private Vector services = new Vector();
	private Vector serviceNames = new Vector();
	//
	private DiscoveryAgent agent;
	private int maxSearches = 0;
	private int pendingSearches;
	/**
	 * Each row holds a search transaction id and a response flag, where -1 means free or no
	 * response yet.
	 */
	private int[][] searchSlots;
	public String localName;
	
	public BluetoothClient(GameEngine game) throws BluetoothStateException {
		 this.game = game;
		 LocalDevice localDevice = LocalDevice.getLocalDevice();
		 localName = localDevice.getFriendlyName();
		 if(localName==null){
			 localName = localDevice.getBluetoothAddress();
		 }
		 localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		 agent = localDevice.getDiscoveryAgent();
		 // Fall back to a single search when bluetooth.sd.trans.max is unavailable
		 try{
			 this.maxSearches = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
		 }catch(NumberFormatException nfe){
			 Log.severe("BluetoothClient(): Could not retrieve: bluetooth.sd.trans.max");
			 this.maxSearches = 1;
		 }
		 // This overwrites the parsed value, so there is one slot and searches run one at a time.
		 this.maxSearches = 1;
		 
		 searchSlots = new int[this.maxSearches][2];
		 for(int i=0; i<this.maxSearches; i++){
		  searchSlots[i][0] = -1;
		  searchSlots[i][1] = -1;
		 }
	}
	
	public String getLocalName(){
		return localName;
	}
	
	public MessageChannel getConnection(){
		return connection;
	}
	
/*****************************************************************************************/
	public void discoverDevices(StateThread requester) {
		// A successful inquiry returns with the requester's state unchanged.
		try{
			devices.removeAllElements();
			deviceClasses.removeAllElements();
			// Setting -21 keeps a status left over from an earlier inquiry from ending the loop.
			inquiryStatus = -21;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		    while(inquiryStatus != DiscoveryListener.INQUIRY_COMPLETED){
		    	if(inquiryStatus == DiscoveryListener.INQUIRY_ERROR){
		        	requester.complete(-23);
		        	return;
		        }else if(inquiryStatus == DiscoveryListener.INQUIRY_TERMINATED){
		        	requester.beginStop();
		        	return;
		        }
		        if(requester.isPaused()){
		        	agent.cancelInquiry(this);
		        	requester.beginStop();
		        	return;
		        }
		        try{
		          	Thread.sleep(50);
		        }catch(Exception e){
		          	;
		        }
		    }
		}catch(BluetoothStateException bste){
			requester.complete(-23);
        }catch(Exception e){
        	requester.complete(-3);
        }
	}
	
	/**
	 * Starts one search per device, waits while every slot is busy, then waits for all pending
	 * searches to finish. Pausing cancels the searches and calls beginStop.
	 */
	public void searchAllServices(int[] attrSet, StateThread requester) {
		services.removeAllElements();
		clearSlots();
		pendingSearches = 0;
		Enumeration devIter = devices.elements();
		while (devIter.hasMoreElements()) {
			RemoteDevice device = (RemoteDevice) devIter.nextElement();
			UUID[] uuidSet = new UUID[1];
			uuidSet[0] = new UUID("6354b7301ccd11d996690800200c9a66", false);
			int searchTransId = 0;
			try {
				searchTransId = agent.searchServices(attrSet, uuidSet, device, this);
				// serviceSearchCompleted also changes the slots and pendingSearches on the
				// discovery thread, so both sides lock this object.
				synchronized (this) {
					reserveSlot(searchTransId);
					pendingSearches++;
				}
			} catch (BluetoothStateException bste) {
				/* 
				 * Skip this device and continue with the next one.
				 */
			}catch(Exception e){
				cancelSearches();
				requester.complete(-3);
				return;
			}
			if(requester.isPaused()){
				cancelSearches();
				requester.beginStop();
				return;
			}
			/*
			 * Wait until a search slot is free
			 */
			int totalWait=0;
			// With one slot, each search blocks here until serviceSearchCompleted drops the count
			// to 0, or until 20000 ms pass, which is 400 sleeps of 50 ms.
			while(pendingSearches==maxSearches){
				try {
					Thread.sleep(50);
					totalWait+=50;
					if(totalWait>=20000){
						synchronized (this) {
							// A search that times out is cancelled and its slot freed. If its
							// completion arrives later, releaseSlot finds no slot and does not
							// decrement again.
							agent.cancelServiceSearch(searchTransId);
							releaseSlot(searchTransId);
							pendingSearches--;
							totalWait = 0;
						}

					}
				} catch (Exception e) {
					;
				}
				if(requester.isPaused()){
					cancelSearches();
					requester.beginStop();
					return;
				}
			}
		}
		int totalWaitPending=0;
		// This final wait has no time limit. It ends only when the searches complete or the
		// requester pauses.
		while(pendingSearches > 0){
			try {
				Thread.sleep(50);
				totalWaitPending+=50;
				if(totalWaitPending==(50*100)){
					totalWaitPending=0;
				}
			} catch (Exception ex) {
				;
			}
			if(requester.isPaused()){
				cancelSearches();
				requester.beginStop();
				return;
			}
		}
	}
	
	private void clearSlots(){
		for(int i=0; i<searchSlots.length; i++){
			searchSlots[i][0] = -1;
			searchSlots[i][1] = -1;
		}
	}
	
	/**
	 * This frees the slots but leaves pendingSearches as it was. Each caller returns straight
	 * after.
	 */
	private void cancelSearches(){
		for(int i=0; i<searchSlots.length; i++){
			if(searchSlots[i][0] != -1){
				agent.cancelServiceSearch(searchSlots[i][0]);
				searchSlots[i][0] = -1;
				searchSlots[i][1] = -1;
			}
		}
	}
	
	private void reserveSlot(int transId){
		for(int i=0; i<searchSlots.length; i++){
			// The first free slot is used. When every slot is taken, the id goes unrecorded.
			if(searchSlots[i][0] == -1){
				searchSlots[i][0] = transId;
				searchSlots[i][1] = -1;
				return;
			}
		}
	}
	
	private boolean releaseSlot(int transId){
		for(int i=0; i<searchSlots.length; i++){
			if(searchSlots[i][0] == transId){
				searchSlots[i][0] = -1;
				searchSlots[i][1] = -1;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false only for the first response of a tracked search. Repeat responses and unknown
	 * ids return true, so servicesDiscovered keeps one batch per search.
	 */
	private boolean markResponseReceived(int transId){
		for(int i=0; i<searchSlots.length; i++){
			if(searchSlots[i][0] == transId){
				if(searchSlots[i][1] == -1){
					searchSlots[i][1] = 1; 
					return false;
				}else{
					return true;
				}
			}
		}
		return true;
	}
	
	/***********************************************/
	
	/**
	 * DiscoveryListener interface: store discovered device
	 */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
	    // Duplicates are skipped, and deviceClasses stays index-aligned with devices.
	    if ( (cod.getMajorDeviceClass() == 0x0200) && !devices.contains(btDevice)) {
	    	devices.addElement(btDevice);
	    	deviceClasses.addElement(cod);
	    }
	}
	
	/**
	 * DiscoveryListener interface: store discovered service record
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		if(!markResponseReceived(transID)){
			for (int i = 0; i < servRecord.length; i++) {
				services.addElement(servRecord[i]);
			}
		}
	}
	
	/**
	 * DiscoveryListener interface: finish search
	 */
	public synchronized void serviceSearchCompleted(int transID, int service) {
		// Only searches that still hold a slot lower the count, which avoids double counting after
		// a timeout cancel.
		if(releaseSlot(transID)){
			pendingSearches--;
		}
	}
	
	/**
	 * DiscoveryListener interface: finish discovery
	 */
	public void inquiryCompleted(int discType){
		this.inquiryStatus = discType;
	}
	
	/**
	 * Get list of duplex service names
	 */
	public Vector getServiceNames() throws Exception {
		// Names follow the order of services, so an index chosen from this list selects the same
		// record in connectService. getFriendlyName's IOException propagates to the caller.
		serviceNames.removeAllElements();
	    int n = services.size();
	    for (int i = 0; i < n; i++) {	
	    	ServiceRecord record = (ServiceRecord)services.elementAt(i);
	    	String name = (record).getHostDevice().getFriendlyName(false);
	    	serviceNames.addElement(name);
	    }
	    return serviceNames;
	}
	
	/**
	 * Get list of discovered service records
	 */
	public Vector getServices(){
		return services;
	}
	
	/**
	 * Open connection to a Service
	 */
	public void connectService(int selectedIndex, ServiceCallback callback, StateThread requester) {
		try {
			// The URL asks for authentication and encryption, and master is false.
			String hostUrl = ((ServiceRecord) services.elementAt(selectedIndex)).getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
			StreamConnection sc = (StreamConnection)Connector.open(hostUrl);
			connection = new MessageChannel(sc);
			// If the requester paused during the connect, the channel is closed and beginStop is
			// called. The connection field still refers to the closed channel.
			if(requester.isPaused()){
				requester.beginStop();
				try{
					if(connection!=null){
						connection.close();
					}
				}catch(Exception e){
				}
			}
		}catch(IOException ioe){
	        requester.complete(-4);
        }catch(Exception e){
        	requester.complete(-3);
        }	
	}
	
}
