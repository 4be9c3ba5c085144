package de.melrobex.stpad.enums;

/**
 * LED states. The ordinal is the LED bit mask sent to the pad: 1 is yellow, 2 is green.
 */
public enum SigPadLed {
    LED_OFF, LED_YELLOW, LED_GREEN
}
