package de.melrobex.stpad.api.events;

/**
 * The overlay area has changed; x is -1 when the overlay was removed.
 */
public class OverlayAreaChangedEvent {

    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public OverlayAreaChangedEvent(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
