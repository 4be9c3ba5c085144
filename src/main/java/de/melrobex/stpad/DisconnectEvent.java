package de.melrobex.stpad;

/**
 * The pad has been disconnected.
 */
public class DisconnectEvent {
}
