/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Form (no package serves it).
 * A MIDP Form that also takes "static" items, which on the phone cannot take the focus;
 * MicroEmulator has no such mode, so they are appended as plain items. Removing a null command
 * does nothing, as on the phone (MicroEmulator's Form throws NullPointerException). The soft
 * keys offer the commands of the form's items, as the phone does (ItemCommandsUI).
 */
package com.siemens.mp.lcdui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {

    /** The form UI (ItemCommandsUI), told of each item added. */
    private Runnable itemsAdded;

    public Form(String title) {
        super(title);
        // the UI class is taken from the loader of MicroEmulator's own classes, whose types it
        // extends (the MIDlet's class loader may hold a copy of this class)
        try {
            ClassLoader emulator = javax.microedition.lcdui.Form.class.getClassLoader();
            Method setUI = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("setUI",
                    new Class[] {Class.forName("org.microemu.device.ui.DisplayableUI", false, emulator)});
            setUI.setAccessible(true);
            Class ui = Class.forName("com.siemens.mp.lcdui.ItemCommandsUI", true, emulator);
            itemsAdded = (Runnable) ui.getConstructor(new Class[] {javax.microedition.lcdui.Form.class})
                    .newInstance(new Object[] {this});
            setUI.invoke(this, new Object[] {itemsAdded});
        } catch (Exception e) {
            // another emulator UI: item commands stay as it has them
        }
    }

    public int append(Item item) {
        int i = super.append(item);
        if (itemsAdded != null) {
            itemsAdded.run();
        }
        return i;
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
