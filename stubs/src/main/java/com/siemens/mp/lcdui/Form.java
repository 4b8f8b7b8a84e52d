/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Form (no package serves it).
 * A MIDP Form that also takes "static" items, which on the phone cannot take the focus;
 * MicroEmulator has no such mode, so they are appended as plain items. Removing a null command
 * does nothing, as on the phone (MicroEmulator's Form throws NullPointerException).
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {

    public Form(String title) {
        super(title);
    }

    public int appendStaticItem(Item item) {
        return append(item);
    }

    public void removeCommand(Command cmd) {
        if (cmd != null) {
            super.removeCommand(cmd);
        }
    }
}
