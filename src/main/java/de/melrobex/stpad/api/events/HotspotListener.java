package de.melrobex.stpad.api.events;

/**
 * Is told when a hotspot is pressed, and when it is released.
 */
public interface HotspotListener {

    void pressHotSpot(int id, boolean pressed);
}
