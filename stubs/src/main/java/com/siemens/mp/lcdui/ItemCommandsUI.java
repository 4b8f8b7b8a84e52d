/*
 * Part of the stand-in for the Siemens phone's Form (com.siemens.mp.lcdui.Form): the phone's soft
 * keys offer the commands a program adds to the items of a form (Item.addCommand) beside the
 * form's own. MicroEmulator 2.0.4 never offers item commands (its soft keys list the screen's
 * commands only, and an ImageItem never takes the focus), so this form UI adds the commands of
 * the form's items to the screen's. Choosing one reaches the item's ItemCommandListener, the way
 * MicroEmulator routes an item command. A command that two items share is offered once, for the
 * first of them. And as on the phone, a form that is shown gives the focus to its first field
 * (FocusFormUI). Form installs it; it is loaded by the emulator's own class loader.
 */
package com.siemens.mp.lcdui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

import org.microemu.device.ui.CommandUI;

import com.velrerix.stubs.phone.FocusFormUI;

public class ItemCommandsUI extends FocusFormUI {

    private static Field itemCommands;
    private static Field commandUI;
    private static Method itemCommand;

    public ItemCommandsUI(javax.microedition.lcdui.Form form) throws Exception {
        super(form);
        if (itemCommand == null) {
            itemCommands = Item.class.getDeclaredField("commands");
            itemCommands.setAccessible(true);
            commandUI = Command.class.getDeclaredField("ui");
            commandUI.setAccessible(true);
            itemCommand = Command.class.getDeclaredMethod("getItemCommand", new Class[] {Item.class});
            itemCommand.setAccessible(true);
        }
    }

    public Vector getCommandsUI() {
        Vector all = new Vector(super.getCommandsUI());
        Vector seen = new Vector();
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) displayable;
        try {
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                Vector commands = (Vector) itemCommands.get(item);
                for (int j = 0; j < commands.size(); j++) {
                    Object c = commands.elementAt(j);
                    if (!seen.contains(c)) {
                        seen.addElement(c);
                        // in order of priority, as MicroEmulator's command list expects them
                        int k = 0;
                        while (k < all.size() && ((CommandUI) all.elementAt(k)).getCommand().getPriority()
                                <= ((Command) c).getPriority()) {
                            k++;
                        }
                        all.insertElementAt(commandUI.get(itemCommand.invoke(c, new Object[] {item})), k);
                    }
                }
            }
        } catch (Exception e) {
            // the form is being changed: its next update lists the items again
        }
        return all;
    }
}
