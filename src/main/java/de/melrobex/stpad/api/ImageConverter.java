/*
 * Makes an opaque RGB copy of an image by painting it over a solid background colour; images
 * without an alpha channel come back as the same instance, not a copy.
 */
package de.melrobex.stpad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Image conversions for export.
 */
final class ImageConverter {

    private ImageConverter() {
    }

    /**
     * Returns the image without transparency, painted over the background colour.
     */
    static BufferedImage flatten(final BufferedImage image, final Color background) {
        if (!image.getColorModel().hasAlpha()) {
            return image;
        }
        final BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = result.createGraphics();
        g.setColor(background);
        // The fill must come first so that translucent pixels blend with the background rather
        // than the black of a new RGB image.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }
}
