package de.melrobex.stpad.api.events;

/**
 * The pad shows its standby image.
 */
public class StandbyImageDisplayedEvent {
}
