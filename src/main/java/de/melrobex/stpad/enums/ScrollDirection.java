package de.melrobex.stpad.enums;

/**
 * Direction of a scroll hotspot.
 */
public enum ScrollDirection {
    UP(-1), DOWN(1);

    private final int sign;

    ScrollDirection(final int sign) {
        this.sign = sign;
    }

    /**
     * @param speed the scroll speed in pixels per second
     * @return the signed speed: negative scrolls up, positive scrolls down
     */
    public int getScrollSpeed(final int speed) {
        return this.sign * speed;
    }
}
