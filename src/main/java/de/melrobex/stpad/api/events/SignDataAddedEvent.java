package de.melrobex.stpad.api.events;

/**
 * New points of a signature window.
 */
public class SignDataAddedEvent {

    public final int window;

    public final SignPoint[] points;

    public SignDataAddedEvent(final int window, final SignPoint[] points) {
        this.window = window;
        this.points = points;
    }
}
