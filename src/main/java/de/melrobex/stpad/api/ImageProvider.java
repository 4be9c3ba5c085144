package de.melrobex.stpad.api;

import java.awt.image.BufferedImage;

/**
 * Delivers a tall image in parts while the pad is scrolled, for SigPadApi.setImage.
 */
public interface ImageProvider {

    /**
     * Returns the lines from start on, counted from the top of the image.
     *
     * @param start the first line
     * @param height the number of lines wanted, or -1 for any number; the returned image may be
     * lower or higher
     * @return the lines, or null when there are none
     */
    BufferedImage getLines(int start, int height);
}
