package de.melrobex.stpad.enums;

/**
 * Service functions that the pad can run on its display.
 */
public enum SigPadService {
    DISPLAY_CALIBRATION, SERVICE_MENU
}
