/*
 * Part of the stand-in for the phone (MicroEmulator's J2SE form UI): as on the phone, a form that
 * is shown gives the focus to its first field. MicroEmulator's form loses its focus when it is
 * shown again, and keeps none once it has been shown with no field, so typing reaches no field.
 * PhoneDevice gives it to every form of 001's phone; the Siemens form's UI (ItemCommandsUI)
 * extends it. It is loaded by the emulator's own class loader.
 */
package com.velrerix.stubs.phone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.microemu.device.j2se.ui.J2SEFormUI;

public class FocusFormUI extends J2SEFormUI implements Runnable {

    private static Field focusIndex;
    private static Method hasFocus;
    private static Method formShowNotify;
    private static Field currentDisplay;
    private static Method repaint;

    public FocusFormUI(Form form) {
        super(form);
        if (currentDisplay == null) {
            try {
                focusIndex = Form.class.getDeclaredField("focusItemIndex");
                focusIndex.setAccessible(true);
                hasFocus = Item.class.getDeclaredMethod("hasFocus", new Class[0]);
                hasFocus.setAccessible(true);
                formShowNotify = Form.class.getDeclaredMethod("showNotify", new Class[0]);
                formShowNotify.setAccessible(true);
                currentDisplay = javax.microedition.lcdui.Displayable.class.getDeclaredField("currentDisplay");
                currentDisplay.setAccessible(true);
                repaint = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("repaint", new Class[0]);
                repaint.setAccessible(true);
            } catch (Exception e) {
                throw new IllegalStateException("not MicroEmulator 2.0.4's Form: " + e);
            }
        }
    }

    public void showNotify() {
        super.showNotify();
        run();
    }

    /** Also called when a field is added to a shown form: it may take the focus. */
    public void run() {
        try {
            // after the events already queued: showing the form again queues its own hideNotify
            ((Display) currentDisplay.get(displayable)).callSerially(new Runnable() {
                public void run() {
                    focusFirstField();
                }
            });
        } catch (Exception e) {
            // not shown on a display
        }
    }

    /** A shown form with no focus gets it on its first field, as MicroEmulator does for a new form. */
    private void focusFirstField() {
        Form form = (Form) displayable;
        try {
            if (!form.isShown()) {
                return;
            }
            for (int i = 0; i < form.size(); i++) {
                if (((Boolean) hasFocus.invoke(form.get(i), new Object[0])).booleanValue()) {
                    return;
                }
            }
            focusIndex.setInt(form, -2);
            formShowNotify.invoke(form, new Object[0]);
            repaint.invoke(form, new Object[0]);
        } catch (Exception e) {
            // the form is being changed
        }
    }
}
