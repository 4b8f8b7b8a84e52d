/*
 * Runs Bluetooth discovery for the connecting side: inquire collects nearby devices whose major
 * class is phone, searchServices looks for one fixed service UUID on each of them, and connect
 * opens the chosen service record as a MessageConnection. Discovery callbacks run on other threads
 * and update the shared vectors, the volatile status and the active-search count, while inquire
 * and searchServices poll them every 50 ms and check the task for cancellation. Failures reach the
 * task as result codes: -23 for inquiry errors, -4 for I/O and -3 for anything else.
 */
package com.velrerix.framework.bt;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.MessageConnection;
import com.siemens.ct.util.midp.logging.Log;
import com.velrerix.seabattle.AppInfo;
import com.velrerix.seabattle.GameLoop;
import com.velrerix.seabattle.GameState;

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

public final class BluetoothClient implements DiscoveryListener
{
	/**
	 * Parallel to deviceClasses: one index names a device and its class.
	 */
	private Vector devices;
	private Vector deviceClasses;
	/**
	 * Index order here is the serviceId that connect takes and the order of getServiceNames.
	 */
	private Vector services;
	private Vector serviceNames;
	/**
	 * Volatile because inquiryCompleted writes it on the discovery thread while inquire polls it.
	 */
	public volatile int inquiryStatus;
	public MessageConnection connection = null;
	public String localName;
	private DiscoveryAgent agent;
	private int maxTransactions = 0;
	/**
	 * Raised and lowered only while holding this object's lock; the wait loops read it without the
	 * lock.
	 */
	private int activeSearches;
	// Each slot holds a search transaction id and a flag set once its records were taken.
	private int[][] searchSlots;
	
	public BluetoothClient( GameLoop game ) throws BluetoothStateException
	{
		this.devices = new Vector();
		this.deviceClasses = new Vector();
		this.services = new Vector();
		this.serviceNames = new Vector();
		LocalDevice local = null;
		try
		{
			local = LocalDevice.getLocalDevice();
			AppInfo.jsrVersion = LocalDevice.getProperty("bluetooth.api.version");
			localName = local.getFriendlyName();
			if ( localName == null )
				localName = local.getBluetoothAddress();
			
			local.setDiscoverable( DiscoveryAgent.GIAC );
			agent = local.getDiscoveryAgent();
			try
			{
				maxTransactions = Integer.parseInt( LocalDevice.getProperty( "bluetooth.sd.trans.max" ) );
			}
			catch( NumberFormatException e )
			{
				Log.severe( "BluetoothClient(): Could not retrieve: bluetooth.sd.trans.max" );
				// A missing or non-numeric property ends up here, since parseInt throws
				// NumberFormatException on null too.
				maxTransactions = 1;
			}
			searchSlots = new int[maxTransactions][2];
			for( int currentSlot = 0; currentSlot < maxTransactions; currentSlot++ )
			{
				searchSlots[currentSlot][0] = searchSlots[currentSlot][1] = -1;
			}
		}
		catch ( BluetoothStateException e )
		{
			throw e;
		}
	}

	public final void release()
	{
		agent = null;
	}
	
	public final void inquire( StateThread task )
	{
		try
		{
			devices.removeAllElements();
			deviceClasses.removeAllElements();
			// Marks the inquiry as running until inquiryCompleted stores its outcome.
			inquiryStatus = -21;
			agent.startInquiry( DiscoveryAgent.GIAC, this );
			// On normal completion the method returns without touching the task, leaving its state
			// to the caller.
			while( inquiryStatus != DiscoveryListener.INQUIRY_COMPLETED )
			{
				if ( inquiryStatus == DiscoveryListener.INQUIRY_ERROR )
				{
					task.setResult( -23 );
					return;
				} else if ( inquiryStatus == DiscoveryListener.INQUIRY_TERMINATED )
				{
					task.markCancelled();
					return;
				} else if ( task.isCancelRequested() )
				{
					// A requested cancel stops the inquiry and moves the task from 2 to 3.
					agent.cancelInquiry( this );
					task.markCancelled();
					return;
				}
				try
				{
					Thread.sleep( 50 );
				}
				catch( Exception e )
				{

				}
			}
		}
		catch( BluetoothStateException e )
		{
			task.setResult( -23 );
		}
		catch( Exception e )
		{
			task.setResult( -3 );
		}
	}
	
	public final void searchServices( int[] attr_set, StateThread task )
	{
		UUID[] uuidSet = new UUID[1];
		uuidSet[0] = new UUID( "63541730133211299669080020039166", false );
	    services.removeAllElements();
	    clearSlots();
	    activeSearches = 0;
		for( Enumeration e = devices.elements(); e.hasMoreElements(); )
		{
			RemoteDevice rd = (RemoteDevice)e.nextElement();
			int transID = 0;
			try
			{			
				// A BluetoothStateException skips this device without using a slot or counting it.
				transID = agent.searchServices( attr_set, uuidSet, rd, this );
				synchronized( this )
				{
					occupySlot( transID );
					activeSearches++;
				}
			}
			catch( BluetoothStateException e1 )
			{
			}
			catch( Exception e2 )
			{
				cancelSearches();
				task.setResult( -3 );
				return;
			}
			if ( task.isCancelRequested() )
			{
				cancelSearches();
				task.markCancelled();
				return;
			}
			int semaphoreValue = 0;
			// Throttles while every slot is busy; serviceSearchCompleted frees one. Example: with
			// maxTransactions 1, devices are searched one after another.
			while( activeSearches == maxTransactions )
			{
				try
				{
					Thread.sleep(50);
					// 20000 ms is 400 rounds of 50 ms; the counter restarts after each forced
					// cancel.
					semaphoreValue += 50;
					// All slots stayed busy too long: give up the last started search.
					if ( semaphoreValue >= 20000 )
					{
						synchronized( this )
						{
							agent.cancelServiceSearch( transID );
							releaseSlot( transID );
							activeSearches--;
							semaphoreValue = 0;
						}
					}
				}
				catch( Exception e1 )
				{
					
				}
				if ( task.isCancelRequested() )
				{
					cancelSearches();
					task.markCancelled();
					return;
				}
			}
		}
		// Waits for the remaining completions, each lowering activeSearches by one.
		while( activeSearches > 0 )
		{
			try
			{
				Thread.sleep( 50 );				
			}
			catch( Exception e )
			{
				
			}
			if ( task.isCancelRequested() )
			{
				cancelSearches();
				task.markCancelled();
				return;
			}			
		}
	}
	
	private void clearSlots()
	{
		for( int currentSlot = 0; currentSlot < searchSlots.length; currentSlot++ )
		{
			searchSlots[currentSlot][0] = searchSlots[currentSlot][1] = -1;
		}
	}
	
	/**
	 * activeSearches is not lowered here; every caller returns right after, and the next
	 * searchServices resets it.
	 */
	private synchronized void cancelSearches()
	{
		for( int currentSlot = 0; currentSlot < searchSlots.length; currentSlot++ )
		{
			if ( searchSlots[currentSlot][0] != -1 )
			{
				agent.cancelServiceSearch( searchSlots[currentSlot][0] );
				searchSlots[currentSlot][0] = searchSlots[currentSlot][1] = -1;
			}
		}
	}
	
	private void occupySlot( int transID )
	{
		for( int currentSlot = 0; currentSlot < searchSlots.length; currentSlot++ )
		{
			if( searchSlots[currentSlot][0] == -1 )
			{	
				searchSlots[currentSlot][0] = transID;
				searchSlots[currentSlot][1] = -1;
				return;
			}
		}	
	}
		
	/**
	 * True only if the id was recorded, so a search already cancelled and released is not counted
	 * down a second time when its completion arrives.
	 */
	private boolean releaseSlot( int transID )
	{
		for( int currentSlot = 0; currentSlot < searchSlots.length; currentSlot++ )
		{
			if( searchSlots[currentSlot][0] == transID )
			{	
				searchSlots[currentSlot][0] = searchSlots[currentSlot][1] = -1;
				return true;
			}
		}
		return false;
	}

	// Returns false only the first time records arrive for a known transaction.
	private boolean markSlot( int transID )
	{
		for( int currentSlot = 0; currentSlot < searchSlots.length; currentSlot++ )
		{
			if( searchSlots[currentSlot][0] == transID )
			{
				if( searchSlots[currentSlot][1] == -1 )
				{
					searchSlots[currentSlot][1] = 1;
					return false;
				}
				else
				{
					return true;
				}
			}
			
		}	
		return true;
	}

	
	public final void deviceDiscovered( RemoteDevice remoteDevice, DeviceClass deviceClass )
	{
		try
		{
			// 512 is the phone major device class
			if ( (deviceClass.getMajorDeviceClass() == 512) && (!devices.contains( remoteDevice )) )
			{
				// Both vectors grow together, and contains keeps a device reported twice in one
				// inquiry from being listed twice.
				devices.addElement( remoteDevice );
				deviceClasses.addElement( deviceClass );
			}
		}
		catch( Exception e )
		{
			
		}
	}
	
	public synchronized final void servicesDiscovered( int transID, ServiceRecord[] servRecord )
	{
		// Records from a repeated callback or from an unknown transaction are dropped.
		if ( !markSlot( transID ) )
		{
			for( int currentRecord = 0; currentRecord < servRecord.length; currentRecord++ )
			{
				services.addElement( servRecord[currentRecord] );
			}
		}
	}

	public synchronized final void serviceSearchCompleted( int transID, int respCode )
	{		
		if( releaseSlot( transID ) )
		{
			activeSearches--;	
		}
	}
	
	public final void inquiryCompleted( int discType )
	{
		this.inquiryStatus = discType;
	}
		
	
	public final Vector getServiceNames() throws Exception
	{
		// Rebuilt on each call; getFriendlyName(false) may use a name the stack has cached instead
		// of asking the device.
		serviceNames.removeAllElements();
		int serviceCnt = services.size();
			for( int currentService = 0; currentService < serviceCnt; currentService++ )
			{
				ServiceRecord service;
				service = (ServiceRecord) services.elementAt( currentService );				
				RemoteDevice host = service.getHostDevice();
				String friendlyName = host.getFriendlyName( false );
				serviceNames.addElement( friendlyName );
			}
		return serviceNames;
	}
	
	public final Vector getServices()
	{
		return this.services;
	}
	
	public final void connect( int serviceId, GameState gState, StateThread task )
	{
		try
		{
			ServiceRecord service = (ServiceRecord) services.elementAt( serviceId );
			// The URL asks for an authenticated, encrypted link without requiring this device to
			// be master.
			String address = service.getConnectionURL( ServiceRecord.AUTHENTICATE_ENCRYPT, false );
			StreamConnection streamConn = (StreamConnection) Connector.open( address );
			connection = new MessageConnection( streamConn );
            // Without a cancel request the connection is kept and the task state is left as it is;
            // with one, the task moves to 3 and the new connection is closed.
            if ( !task.isCancelRequested() )
            {
            	return;
            }
            task.markCancelled();
            try
            {
            	if ( connection != null )
            	{
            		connection.close3();
            	}
            }
            catch( Exception e )
            {
            	
            }
		}
		catch( IOException e )
		{
            task.setResult( -4 );			
		}
		catch( Exception e )
		{
			task.setResult( -3 );
		}
	}
}
