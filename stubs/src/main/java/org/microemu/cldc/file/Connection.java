/*
 * Stand-in for the Siemens phone's file:// protocol (no package serves it). MicroEmulator's
 * Connector opens a scheme through the class org.microemu.cldc.<scheme>.Connection; this one takes
 * the place of microemu-jsr-75's class of the same name (the stubs jar comes first on the class
 * path) so that Connector.open("file:///0:/...") gives a com.siemens.mp.io.file.FileConnection.
 * The file work is microemu-jsr-75's (SiemensFileConnection hands it on).
 */
package org.microemu.cldc.file;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public static final String PROTOCOL = "file://";

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(PROTOCOL)) {
            throw new IOException("Invalid Protocol " + name);
        }
        return new SiemensFileConnection(name.substring(PROTOCOL.length()));
    }
}
