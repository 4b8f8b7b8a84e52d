/*
 * Part of the stand-in for the phone of 001 (device/phone240x320/device.xml names this class):
 * MicroEmulator's J2SE device whose forms give the focus to their first field when shown, as the
 * phone's do (FocusFormUI). Its other screens are the J2SE device's own.
 */
package com.velrerix.stubs.phone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {

    private final UIFactory ui = new UIFactory() {

        public EventDispatcher createEventDispatcher(Display display) {
            return PhoneDevice.super.getUIFactory().createEventDispatcher(display);
        }

        public AlertUI createAlertUI(Alert alert) {
            return PhoneDevice.super.getUIFactory().createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return PhoneDevice.super.getUIFactory().createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return PhoneDevice.super.getUIFactory().createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return new FocusFormUI(form);
        }

        public ListUI createListUI(List list) {
            return PhoneDevice.super.getUIFactory().createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return PhoneDevice.super.getUIFactory().createTextBoxUI(textBox);
        }
    };

    public UIFactory getUIFactory() {
        return ui;
    }
}
