package de.melrobex.stpad.enums;

/**
 * Status of a hotspot. A hotspot is pressed from the pen touching it (CLICKED) until the pen is
 * lifted, also while the pen is outside (LEFT). It is highlighted while the pen is on it.
 */
public enum HotSpotStatus {
    INACTIVE(false, false), CLICKED(true, true), LEFT(true, false), REENTER(true, true), RELEASED(false, false);

    private final boolean pressed;

    private final boolean highlighted;

    HotSpotStatus(final boolean pressed, final boolean highlighted) {
        this.pressed = pressed;
        this.highlighted = highlighted;
    }

    public boolean isPressed() {
        return this.pressed;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }
}
