/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Canvas (no package serves it).
 * The callers use only what the MIDP Canvas already has.
 */
package com.siemens.mp.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
