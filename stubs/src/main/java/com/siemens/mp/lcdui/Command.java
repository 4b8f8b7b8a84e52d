/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Command (no package serves it).
 * A MIDP Command that also carries the glyph of the phone's centre key, which the phone draws
 * beside the label; MicroEmulator draws the plain label.
 */
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {

    public Command(String label, int commandType, int priority, char icon) {
        super(label, commandType, priority);
    }

    public Command(String label, int commandType, char icon) {
        this(label, commandType, 1, icon);
    }
}
