/*
 * Image memory of the given width and height that reports itself only as the background buffer,
 * never as permanent store, foreground or overlay; -1 goes to the superclass as its first
 * argument.
 */
package de.melrobex.stpad.api;

final class BackgroundImageMemory extends ImageMemory {

    BackgroundImageMemory(final int width, final int height) {
        super(-1, width, height);
    }

    @Override
    public final boolean isPermanentStore() {
        return false;
    }

    @Override
    public final boolean isForegroundBuffer() {
        return false;
    }

    @Override
    public final boolean isBackgroundBuffer() {
        return true;
    }

    @Override
    public final boolean isOverlayBuffer() {
        return false;
    }
}
