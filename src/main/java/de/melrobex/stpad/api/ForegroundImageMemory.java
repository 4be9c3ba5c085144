/*
 * Image memory of the given width and height that reports itself only as the foreground buffer,
 * never as permanent store, background or overlay; -1 goes to the superclass as its first
 * argument.
 */
package de.melrobex.stpad.api;

final class ForegroundImageMemory extends ImageMemory {

    ForegroundImageMemory(final int width, final int height) {
        super(-1, width, height);
    }

    @Override
    public final boolean isPermanentStore() {
        return false;
    }

    @Override
    public final boolean isForegroundBuffer() {
        return true;
    }

    @Override
    public final boolean isBackgroundBuffer() {
        return false;
    }

    @Override
    public final boolean isOverlayBuffer() {
        return false;
    }
}
