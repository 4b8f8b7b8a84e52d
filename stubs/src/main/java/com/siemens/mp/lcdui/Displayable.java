/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Displayable (no package serves it).
 * On the phone setHeadlineIcon puts an icon into a screen's title bar; MicroEmulator's title bar
 * has no place for one, so the icon is kept with the screen and not drawn.
 */
package com.siemens.mp.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Displayable {

    private static final Hashtable headlineIcons = new Hashtable();

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable displayable, Image icon) {
        if (icon == null) {
            headlineIcons.remove(displayable);
        } else {
            headlineIcons.put(displayable, icon);
        }
    }
}
