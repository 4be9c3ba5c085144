package de.melrobex.stpad;

import de.melrobex.stpad.enums.HotSpotStatus;

/**
 * The status of a button on the pad has changed.
 */
public class ButtonEvent {

	public final int id;

	public final HotSpotStatus status;

	public ButtonEvent(final int id, final HotSpotStatus status) {
		this.id = id;
		this.status = status;
	}
}
