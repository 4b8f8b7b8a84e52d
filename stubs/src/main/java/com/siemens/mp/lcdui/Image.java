/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Image (no package serves it): its
 * static calls that read a picture file into a scaled MIDP Image and write an Image to a file.
 */
package com.siemens.mp.lcdui;

import java.io.IOException;

public class Image {

    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height)
            throws IOException {
        throw new IOException("not yet");
    }

    public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int format)
            throws IOException {
        throw new IOException("not yet");
    }
}
