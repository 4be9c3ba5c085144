package de.melrobex.stpad.enums;

/**
 * Backlight modes of the pad display. ON restores the brightness stored on the device.
 */
public enum BacklightMode {
    OFF, ON
}
