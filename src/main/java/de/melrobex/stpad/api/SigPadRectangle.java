package de.melrobex.stpad.api;

import java.awt.Rectangle;

/**
 * A rectangle in display pixels of a pad, as SigPadApi takes and returns it.
 */
public final class SigPadRectangle {

    private int left;

    private int top;

    private int width;

    private int height;

    /**
     * @param api the pad whose display the coordinates refer to
     */
    public SigPadRectangle(final int left, final int top, final int width, final int height, final SigPadApi api) {
        set(left, top, width, height);
    }

    public void set(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return this.left;
    }

    public int getTop() {
        return this.top;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public Rectangle toRectangle() {
        return new Rectangle(this.left, this.top, this.width, this.height);
    }
}
