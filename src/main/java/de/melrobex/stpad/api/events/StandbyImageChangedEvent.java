package de.melrobex.stpad.api.events;

import java.awt.image.BufferedImage;

/**
 * The standby image of the pad has changed.
 */
public class StandbyImageChangedEvent {

    public final BufferedImage image;

    public StandbyImageChangedEvent(final BufferedImage image) {
        this.image = image;
    }
}
