package de.melrobex.stpad.api.events;

/**
 * The images of the display, or of the overlay, were removed.
 */
public class ImagesRemovedEvent {

    public final boolean overlay;

    public ImagesRemovedEvent(final boolean overlay) {
        this.overlay = overlay;
    }
}
