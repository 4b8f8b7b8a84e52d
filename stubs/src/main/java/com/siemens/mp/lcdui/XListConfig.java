/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.XListConfig (no package serves it).
 * On the phone it sets how an XList looks; the callers take the defaults, so it holds nothing.
 */
package com.siemens.mp.lcdui;

public class XListConfig {
}
