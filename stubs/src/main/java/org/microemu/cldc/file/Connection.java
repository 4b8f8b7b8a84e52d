/*
 * Stand-in for the Siemens phone's file:// protocol (no package serves it). MicroEmulator's
 * Connector opens a scheme through the class org.microemu.cldc.<scheme>.Connection; this one takes
 * the place of microemu-jsr-75's class of the same name (the stubs jar comes first on the class
 * path) so that Connector.open("file:///0:/...") gives a com.siemens.mp.io.file.FileConnection.
 * The file work is microemu-jsr-75's (SiemensFileConnection hands it on).
 * MicroEmulator's relaxed MIDlet class loader keeps its own copy of every class outside java.* and
 * javax.* that the MIDlet reaches, com.siemens.* included: the connection is made by that loader's
 * copy of SiemensFileConnection, so that it is of the type the MIDlet casts it to.
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public static final String PROTOCOL = "file://";

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(PROTOCOL)) {
            throw new IOException("Invalid Protocol " + name);
        }
        return inMIDletLoader(SiemensFileConnection.class, name.substring(PROTOCOL.length()));
    }

    /** A new cls(arg), cls as the current MIDlet's class loader has it. */
    public static javax.microedition.io.Connection inMIDletLoader(Class cls, String arg) throws IOException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            if (midlet != null && midlet.getClass().getClassLoader() != cls.getClassLoader()) {
                cls = Class.forName(cls.getName(), true, midlet.getClass().getClassLoader());
            }
            return (javax.microedition.io.Connection) cls.getConstructor(new Class[] {String.class})
                    .newInstance(new Object[] {arg});
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IOException(e.getCause().toString());
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
