package de.melrobex.stpad.api.events;

/**
 * A hotspot was added. A moving hotspot scrolls with the display.
 */
public class HotSpotAddedEvent {

    public final int id;

    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public final boolean moving;

    public HotSpotAddedEvent(final int id, final int x, final int y, final int width, final int height, final boolean moving) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.moving = moving;
    }
}
