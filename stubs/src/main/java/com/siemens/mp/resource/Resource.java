/*
 * Stand-in for the Siemens phone API class com.siemens.mp.resource.Resource (no package serves it).
 * getCenterKeyIcon gives the character of the phone font that shows the centre key; this
 * stand-in answers with a character of Unicode's private use area, one per icon number.
 */
package com.siemens.mp.resource;

public class Resource {

    public static char getCenterKeyIcon(int icon) {
        return (char) (0xE000 + icon);
    }
}
