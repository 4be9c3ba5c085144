package de.melrobex.stpad.api.events;

/**
 * The points of a signature window were removed; window -1 means all windows.
 */
public class SignDataRemovedEvent {

    public final int window;

    public SignDataRemovedEvent(final int window) {
        this.window = window;
    }
}
