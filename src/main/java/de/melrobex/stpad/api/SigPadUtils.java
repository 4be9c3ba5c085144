package de.melrobex.stpad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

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
}
