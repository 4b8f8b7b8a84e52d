/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.XList (no package serves it).
 * A MIDP List that tells its XListStateListener which row is highlighted. MicroEmulator's List
 * keeps the highlight in its ChoiceGroup's private highlightedItemIndex and announces no change,
 * so the stand-in reads that field and reports it before each command of the list reaches the
 * list's CommandListener: the row the user stands on when picking a command.
 */
package com.siemens.mp.lcdui;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class XList extends List {

    private XListStateListener stateListener;
    private int reported = -1;

    public XList(String title, int listType, String[] items, Image[] images, XListConfig config) {
        super(title, listType, items, images);
    }

    public void setXListStateListener(XListStateListener listener) {
        stateListener = listener;
    }

    public void setCommandListener(final CommandListener listener) {
        super.setCommandListener(listener == null ? null : new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                reportHighlight();
                listener.commandAction(c, d);
            }
        });
    }

    private void reportHighlight() {
        int row = highlightedRow();
        if (stateListener != null && row >= 0 && row != reported) {
            reported = row;
            stateListener.highlightStateChanged(this, row);
        }
    }

    /** The row MicroEmulator's List has highlighted, or -1 if it cannot be read. */
    private int highlightedRow() {
        try {
            Field group = List.class.getDeclaredField("choiceGroup");
            group.setAccessible(true);
            Object choiceGroup = group.get(this);
            Field index = choiceGroup.getClass().getDeclaredField("highlightedItemIndex");
            index.setAccessible(true);
            return index.getInt(choiceGroup);
        } catch (Exception e) {
            return -1;
        }
    }
}
