package de.melrobex.stpad;

/**
 * The scroll position of the pad display has changed.
 */
public class ScrollEvent {

	public final int x;

	public final int y;

	public ScrollEvent(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
}
