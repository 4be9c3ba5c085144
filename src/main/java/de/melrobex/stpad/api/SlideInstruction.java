package de.melrobex.stpad.api;

/**
 * One step of a slide show: an image store shown for a time, or the display turned off.
 */
public final class SlideInstruction {

    private final ImageMemory image;

    private final int duration;

    SlideInstruction(final ImageMemory image, final int duration) {
        this.image = image;
        this.duration = duration;
    }

    /**
     * Returns the image store to show, or null when the display is turned off.
     */
    public ImageMemory getImage() {
        return this.image;
    }

    /**
     * Returns the time of this step in milliseconds.
     */
    public int getDuration() {
        return this.duration;
    }
}
