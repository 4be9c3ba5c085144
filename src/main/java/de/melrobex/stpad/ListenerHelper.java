package de.melrobex.stpad;

/**
 * Helper object held by each {@link PadEventDispatcher}.
 */
class ListenerHelper {
}
