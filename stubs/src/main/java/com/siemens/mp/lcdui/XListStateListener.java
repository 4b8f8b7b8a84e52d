/*
 * Stand-in for the Siemens phone API interface com.siemens.mp.lcdui.XListStateListener (no package
 * serves it): told which row of an XList is highlighted.
 */
package com.siemens.mp.lcdui;

public interface XListStateListener {

    void highlightStateChanged(XList list, int index);
}
