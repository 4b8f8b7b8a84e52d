/*
 * Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Image (no package serves it): its
 * static calls that read a picture file into a MIDP Image scaled to a size, and write a MIDP Image
 * to a file as JPEG (format 2). Paths are the phone's ("0:/Pictures/x.jpg"); the files are reached
 * through the Siemens file connection stand-in (org.microemu.cldc.file.SiemensFileConnection),
 * so drive 0:/ is the same folder as for Connector.open("file:///0:/...").
 */
package com.siemens.mp.lcdui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.microemu.cldc.file.SiemensFileConnection;

public class Image {

    /** The format writeImageToFile takes for JPEG. */
    public static final int FORMAT_JPEG = 2;

    public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height)
            throws IOException {
        SiemensFileConnection file = open(path);
        BufferedImage picture;
        try {
            InputStream in = file.openInputStream();
            try {
                picture = ImageIO.read(in);
            } finally {
                in.close();
            }
        } finally {
            file.close();
        }
        if (picture == null) {
            throw new IOException("not a picture: " + path);
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        int[] rgb = scaled.getRGB(0, 0, width, height, null, 0, width);
        return javax.microedition.lcdui.Image.createRGBImage(rgb, width, height, true);
    }

    public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int format)
            throws IOException {
        if (format != FORMAT_JPEG) {
            throw new IllegalArgumentException("unknown picture format " + format);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, w, h, rgb, 0, w);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!ImageIO.write(picture, "jpg", jpeg)) {
            throw new IOException("no JPEG writer");
        }
        SiemensFileConnection file = open(path);
        try {
            if (!file.exists()) {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            try {
                jpeg.writeTo(out);
            } finally {
                out.close();
            }
        } finally {
            file.close();
        }
    }

    /** "0:/a/b.jpg" or "file:///0:/a/b.jpg" */
    private static SiemensFileConnection open(String path) throws IOException {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new SiemensFileConnection(path.startsWith("/") ? path : "/" + path);
    }
}
