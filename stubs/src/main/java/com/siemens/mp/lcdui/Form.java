/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Form (no package serves it).
 * A MIDP Form that also takes "static" items, which on the phone cannot take the focus;
 * MicroEmulator has no such mode, so they are appended as plain items.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {

    public Form(String title) {
        super(title);
    }

    public int appendStaticItem(Item item) {
        return append(item);
    }
}
