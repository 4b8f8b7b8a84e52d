package com.velrerix.seabattle;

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

/**
 * Client side of the game: finds nearby devices, searches each for the game service, lists the
 * hosts, waits for a selection and opens a connection. Discovery callbacks wake run() through
 * lock.
 */
public class BluetoothClient implements Runnable, DiscoveryListener {

    // -1 until the user picks a host
    private byte selectedIndex = -1;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    private String localName;

    public Vector devices;

    public Vector services;

    public Thread thread;

    /**
     * A false second argument makes this a 128-bit UUID. Only devices offering this service end up
     * in services.
     */
    private static final UUID serviceUuid = new UUID("10200230034004085005600670078001", false);

    private SeaBattle game;

    private Object lock = new Object();

    private boolean cancelled = false;


    public BluetoothClient(SeaBattle game) {
        log("[BTClient]");
        this.game = game;

        // the lists exist before the search can report into them
        devices = new Vector();
        services = new Vector();

        thread = new Thread(this);
        thread.start();

    }

    /**
     * Ends the search (or the wait for a pick) without a connection: set by the user's cancel.
     */
    public void cancel() {
        cancelled = true;
        try {
            discoveryAgent.cancelInquiry(this);
        } catch (Exception e) {
            log("[BTClient]: ERROR: " + e);
        }
        synchronized (thread) {
            thread.notify();
        }
    }

    /**
     * Read in run() as an index into services. Set it before the thread waiting in run() is
     * notified.
     */
    public void setSelectedIndex(byte index) {
        selectedIndex = index;
    }


    public void run() {

        // retrieve the local device
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            localName = localDevice.getFriendlyName();

            //enable discoverable option
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

        } catch (BluetoothStateException e) {
            log("[BTClient]: ERROR: " + e);
            // no Bluetooth, nothing to search with: the error is shown
            if (discoveryAgent == null) {
                game.showConnectionError2();
                return;
            }
        }

        /*********************************************************
         * begin bluetooth discovery
         ********************************************************/
        //start inquiry
        synchronized (lock) {
            // startInquiry runs while lock is held, so inquiryCompleted, which needs the same lock
            // to notify, cannot fire before wait releases it.
            try {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);

                //wait until device inquiry completes
                lock.wait();
            } catch (BluetoothStateException e) {
                log("[BTClient]: ERROR: " + e);
            } catch (InterruptedException e) {
                log("[BTClient]: ERROR: " + e);
            }
        }


        /**********************************************************
         * start service discovery on the discovered bluetooth devices
         *********************************************************/
        log("start service discovery on the discovered bluetooth devices");

        Enumeration devicesEnum = devices.elements();
        /**
         * start service discovery
         */
        while (devicesEnum.hasMoreElements() && !cancelled) {
            // Devices are searched one at a time. Each search waits for serviceSearchCompleted
            // before the next starts.
            synchronized (lock) {
                try {

                    discoveryAgent.searchServices(null, new UUID[]{serviceUuid}, (RemoteDevice) devicesEnum.nextElement(), this);

                    //wait until service discovery completes
                    lock.wait();
                } catch (BluetoothStateException e) {
                    log("[BTClient]: ERROR: " + e);
                } catch (InterruptedException e) {
                    log("[BTClient]: ERROR: " + e);
                }
            }
        }

        if (cancelled) {
            return;
        }
        Enumeration svcsEnum = services.elements();

        //remove previous services
        game.deviceList.deleteAll();

        // True when at least one device offered the service.
        boolean found = svcsEnum.hasMoreElements();

        while (svcsEnum.hasMoreElements()) {

            try {
                ServiceRecord sr = (ServiceRecord) svcsEnum.nextElement();
                RemoteDevice rd = sr.getHostDevice();
                String name = rd.getFriendlyName(true);    //gets the friendly name of the device

                game.deviceList.append(name, null);    //appends the devices names to the list for the user
            } catch (IOException e) {
                log("[BTClient]: ERROR: " + e);
                // the host keeps its row, under its address, so each row stays its service's
                ServiceRecord unnamed = (ServiceRecord) services.elementAt(game.deviceList.size());
                game.deviceList.append(unnamed.getHostDevice().getBluetoothAddress(), null);
            }
        }

        //set connection state to offline/online
        game.showConnectionState(found);
        // nothing found: nothing to wait for
        if (!found) {
            return;
        }

        //wait user to select a service
        synchronized (thread) {
            // Blocks until notify is called on the thread object itself, unless the pick (or
            // cancel) came before this wait.
            try {

                if (selectedIndex < 0 && !cancelled) thread.wait();

            } catch (InterruptedException e) {
                log("[BTClient]: ERROR: " + e);
            }
        }
        if (cancelled) {
            return;
        }


        /**
         * start having Bluetooth connection
         */
        try {
            //selected service record
            ServiceRecord selected = (ServiceRecord) services.elementAt(selectedIndex);

            //retrieve the url of the selected service
            String url = selected.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);

            //open a client connection
            StreamConnection conn = (StreamConnection) Connector.open(url);

            //start dialogue with the server
            game.createBluetoothConnectionTo(conn, localName);

        } catch (IOException e) {
            log("[BTClient]: ERROR: " + e);
            game.showConnectionError2();
        } catch (Exception e) {
            log("[BTClient]: ERROR: " + e);
            game.showConnectionError2();
        }
    }


    /**
     * call back methods for the service discovery listener *
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {

        // A device already listed is not added again.
        if (!devices.contains(btDevice)) {
            log("device found");
            devices.addElement(btDevice);
        }

    }


    public void inquiryCompleted(int discType) {
        log("inquiryCompleted");

        synchronized (lock) {
            lock.notify();
        }

    }


    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        log("servicesDiscovered");
        // Only the first record of each batch is kept.
        services.addElement(servRecord[0]);
    }


    /**
     * This callback ends every search, matched or not, so the waiting loop in run() resumes.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        log("serviceSearchCompleted:--------------------->" + respCode);
        synchronized (lock) {
            lock.notify();
        }
    }


    /**
     * end call back methods *
     */
    public void log(String msg) {
    }


}
