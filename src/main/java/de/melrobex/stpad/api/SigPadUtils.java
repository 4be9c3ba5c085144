package de.melrobex.stpad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Static helpers shared by the API, the drivers and the controls.
 */
public final class SigPadUtils {

    private SigPadUtils() {
    }

    /**
     * Tells whether the program runs on Linux.
     */
    public static boolean isOSLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }

    /**
     * Tells whether the program runs on Windows.
     */
    public static boolean isOSWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Returns the BufferedImage type that holds the colour: with alpha when the colour is not opaque.
     */
    public static int getImageType(Color color) {
        return color.getAlpha() < 255 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * Returns an image of the given size and type, filled with the colour.
     */
    public static BufferedImage getImage(int width, int height, Color color, int imageType) {
        BufferedImage image = new BufferedImage(width, height, imageType);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Returns the length of the array, 0 for null.
     */
    public static int getArrayLength(byte[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Returns the length of the array, 0 for null.
     */
    public static int getArrayLength(Object[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Tells whether the array is null or has no elements.
     */
    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Inflates the zlib data in the given part of the array.
     *
     * @throws IllegalArgumentException if the data is not complete zlib data
     */
    public static byte[] uncompress(byte[] data, int offset, int length) {
        final Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            final ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2);
            final byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                final int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("compressed data is incomplete");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("compressed data is corrupt", e);
        } finally {
            inflater.end();
        }
    }
}
