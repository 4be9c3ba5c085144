package de.melrobex.stpad.api;

/**
 * State of the signature capture.
 */
enum PadState {
    OFF, SIGNING, RETRYING, CONFIRMED, CANCELED
}
