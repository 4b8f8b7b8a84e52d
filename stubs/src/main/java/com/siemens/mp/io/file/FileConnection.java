/*
 * Stand-in for the Siemens phone API type com.siemens.mp.io.file.FileConnection (no package serves
 * it). On the phone it is the JSR-75 file connection that Connector.open("file:///0:/...") returns;
 * here it is JSR-75's FileConnection, and org.microemu.cldc.file.Connection opens it, handing the
 * file work on to microemu-jsr-75 with the phone's drive 0:/ mapped to a folder (see there).
 */
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
