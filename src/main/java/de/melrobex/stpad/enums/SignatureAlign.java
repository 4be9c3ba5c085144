package de.melrobex.stpad.enums;

/**
 * Position of a signature inside its bounding area.
 */
public enum SignatureAlign {
    TOPLEFT, TOPCENTER, TOPRIGHT, CENTERLEFT, CENTER, CENTERRIGHT, BOTTOMLEFT, BOTTOMCENTER, BOTTOMRIGHT
}
