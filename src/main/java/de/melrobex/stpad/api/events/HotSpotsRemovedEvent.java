package de.melrobex.stpad.api.events;

/**
 * All hotspots were removed.
 */
public class HotSpotsRemovedEvent {
}
