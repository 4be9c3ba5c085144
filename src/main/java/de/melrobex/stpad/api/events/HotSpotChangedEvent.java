/*
 * Holds the new status and the enabled flag of one hotspot, handed to
 * SigPadListener.hotSpotChanged.
 */
package de.melrobex.stpad.api.events;

import de.melrobex.stpad.enums.HotSpotStatus;

/**
 * The status of a hotspot has changed.
 */
public class HotSpotChangedEvent {

    /**
     * Identifies which hotspot changed.
     */
    public final int id;

    public final HotSpotStatus status;

    public final boolean enabled;

    public HotSpotChangedEvent(final int id, final HotSpotStatus status, final boolean enabled) {
        this.id = id;
        this.status = status;
        this.enabled = enabled;
    }
}
