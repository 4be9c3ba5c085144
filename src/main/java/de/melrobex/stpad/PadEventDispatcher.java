package de.melrobex.stpad;

import de.melrobex.stpad.enums.HotSpotStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fans pad events out to all registered listeners. An exception from one listener is logged and
 * does not stop delivery to the others.
 */
public class PadEventDispatcher {

	private static final Logger LOGGER = Logger.getLogger(PadEventDispatcher.class.getName());

	private final List<PadEventListener> listeners;
	private final ListenerHelper helper;
	/**
	 * Snapshot of the listener list used for iteration. It is reset to null whenever the list
	 * changes, so the next fire rebuilds it.
	 */
	private PadEventListener[] cachedListeners = null;

	/**
	 * Creates a new event dispatcher.
	 */
	public PadEventDispatcher() {

		listeners = new ArrayList<PadEventListener>();
		helper = new ListenerHelper();
	}

	/**
	 * Returns a possibly cached array with the listeners.
	 */
	private PadEventListener[] getListenerArray() {

		// Rebuilt only after addListener cleared it. A listener added during a fire first receives
		// the next event, because the running loop iterates the old array.
		if (cachedListeners == null) {
			cachedListeners = new PadEventListener[listeners.size()];
			listeners.toArray(cachedListeners);
		}
		return cachedListeners;
	}

	/**
	 * Adds a listener to the event dispatcher.
	 */
	public final void addListener(final PadEventListener listener) {

		listeners.add(listener);
		// Invalidate the snapshot so the next fire includes the new listener.
		cachedListeners = null;
	}

	/**
	 * Informs all registered listeners that the device has been disconnected.
	 */
	public void fireDisconnected() {

		// the event object is created but not passed to the listeners
		new DisconnectEvent();
		for (PadEventListener listener : getListenerArray()) {
			// Each call is isolated so a failing listener does not keep later ones from being
			// informed.
			try {
				listener.onDisconnected();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "error processing disconnected event", e);
			}
		}
	}

	/**
	 * Informs all registered listeners about a button status change.
	 */
	public void fireButtonStatusChanged(int buttonId, HotSpotStatus status) {

		// One event object is shared by all listeners.
		ButtonEvent event = new ButtonEvent(buttonId, status);
		for (PadEventListener listener : getListenerArray()) {

			try {
				listener.onButtonStatusChanged(event);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "error processing button status changed event", e);
			}
		}
	}

	/**
	 * Informs all registered listeners about a scroll position change.
	 */
	public void fireScrollPositionChanged(int x, int y) {

		ScrollEvent event = new ScrollEvent(x, y);
		for (PadEventListener listener : getListenerArray()) {

			try {
				listener.onScrollPositionChanged(event);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "error processing scroll position changed event", e);
			}
		}
	}

	/**
	 * Informs all registered listeners that a new signature has been captured.
	 */
	public final void fireSignatureCaptured() {

		for (PadEventListener listener : getListenerArray()) {

			try {
				listener.onSignatureCaptured();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "error processing signature capture event", e);
			}
		}
	}
}
