package de.melrobex.stpad.api;

/**
 * Static helpers shared by the API, the drivers and the controls.
 */
public final class SigPadUtils {

    private SigPadUtils() {
    }
}
