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
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Hashtable;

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

    /** The constructor (String) of each class, as a method handle. */
    private static final Hashtable constructors = new Hashtable();

    /**
     * A new cls(arg), cls as the current MIDlet's class loader has it. Made through a method
     * handle, not reflection: after some calls, reflection defines an accessor class under the
     * class's own loader, which the MIDlet's class loader refuses (IllegalAccessError).
     */
    public static javax.microedition.io.Connection inMIDletLoader(Class cls, String arg) throws IOException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            if (midlet != null && midlet.getClass().getClassLoader() != cls.getClassLoader()) {
                cls = Class.forName(cls.getName(), true, midlet.getClass().getClassLoader());
            }
            MethodHandle make = (MethodHandle) constructors.get(cls);
            if (make == null) {
                make = MethodHandles.publicLookup().findConstructor(cls, MethodType.methodType(void.class, String.class));
                constructors.put(cls, make);
            }
            return (javax.microedition.io.Connection) make.invokeWithArguments(new Object[] {arg});
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }
}
