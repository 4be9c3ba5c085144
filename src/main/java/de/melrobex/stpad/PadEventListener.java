package de.melrobex.stpad;

/**
 * Listens for events that are triggered from signature devices.
 */
public interface PadEventListener {

	/**
	 * The device has been disconnected.
	 */
	void onDisconnected();

	/**
	 * The status of a button has changed.
	 */
	void onButtonStatusChanged(ButtonEvent event);

	/**
	 * The scroll position has changed.
	 */
	void onScrollPositionChanged(ScrollEvent event);

	/**
	 * A new signature has been captured.
	 */
	void onSignatureCaptured();
}
