package de.melrobex.stpad.enums;

/**
 * Horizontal alignment of text lines.
 */
public enum SigPadAlign {
    LEFT, CENTER, RIGHT
}
