package de.melrobex.stpad;

/**
 * The event dispatcher that a driver hands its pad events to while a session is open.
 */
public class SignatureCollector extends PadEventDispatcher {

	/**
	 * Registers the listener of the session.
	 */
	public void setListener(final PadEventListener listener) {

		addListener(listener);
	}
}
