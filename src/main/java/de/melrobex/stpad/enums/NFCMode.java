package de.melrobex.stpad.enums;

/**
 * Modes of the NFC reader of pads that have one.
 */
public enum NFCMode {
    OFF, ON
}
