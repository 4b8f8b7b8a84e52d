/*
 * Stand-in for the Siemens phone API class com.siemens.mp.game.Light (no package serves it).
 * The emulated phone has no backlight: the stand-in keeps its state.
 */
package com.siemens.mp.game;

public class Light {

    public static boolean on = true;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
