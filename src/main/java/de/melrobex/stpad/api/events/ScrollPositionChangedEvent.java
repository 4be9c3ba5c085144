/*
 * Holds a scroll move: the new position in x and y, and the position before the move in oldX and
 * oldY.
 */
package de.melrobex.stpad.api.events;

/**
 * The scroll position of the display has changed.
 */
public class ScrollPositionChangedEvent {

    public final int x;

    public final int y;

    public final int oldX;

    public final int oldY;

    public ScrollPositionChangedEvent(final int x, final int y, final int oldX, final int oldY) {
        this.x = x;
        this.y = y;
        this.oldX = oldX;
        this.oldY = oldY;
    }
}
