package de.melrobex.stpad.api.events;

import java.awt.image.BufferedImage;

/**
 * An image was put on the display, or on the overlay.
 */
public class ImageAddedEvent {

    public final int x;

    public final int y;

    public final BufferedImage image;

    public final boolean overlay;

    public ImageAddedEvent(final int x, final int y, final BufferedImage image, final boolean overlay) {
        this.x = x;
        this.y = y;
        this.image = image;
        this.overlay = overlay;
    }
}
