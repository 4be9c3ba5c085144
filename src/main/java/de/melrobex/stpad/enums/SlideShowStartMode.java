package de.melrobex.stpad.enums;

/**
 * When the pad starts its slide show.
 */
public enum SlideShowStartMode {
    SIGPAD_SLIDE_NONE, SIGPAD_SLIDE_POWERUP_CLOSE
}
