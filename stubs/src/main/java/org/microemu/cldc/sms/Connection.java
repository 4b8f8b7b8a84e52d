/*
 * Stand-in for the phone's JSR-120 sms:// protocol (no package serves it): MicroEmulator's
 * Connector opens a scheme through the class org.microemu.cldc.<scheme>.Connection.
 * The work is done by SmsConnection.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return new SmsConnection(name);
    }
}
