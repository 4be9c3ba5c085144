package de.melrobex.stpad;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of a pen device attached to an AWT component.
 */
final class SessionState {

	private final Component component;
	private final ButtonRegistry buttonRegistry = new ButtonRegistry();
	private final List<PenHotSpotListener> hotSpotListeners = new ArrayList<PenHotSpotListener>();
	private final List<PenStrokeListener> penListeners = new ArrayList<PenStrokeListener>();

	private DeviceConfig device = null;
	private StoreSlot[] storeSlots = null;
	private SignatureCollector collector = null;
	/**
	 * Null until setSignatureWindow sets it.
	 */
	private Rectangle signatureArea = null;
	/**
	 * Non-null from startCapture until stopCapture.
	 */
	private SignatureDispatcher sessionThread = null;

	SessionState(final Component component) {

		this.component = component;
	}

	/**
	 * The component whose pen events are read.
	 */
	final Component getComponent() {

		return component;
	}

	final DeviceConfig getDevice() {

		return device;
	}

	final void setDevice(final DeviceConfig device) {

		this.device = device;
	}

	final StoreSlot[] getStoreSlots() {

		return storeSlots;
	}

	final void setStoreSlots(final StoreSlot[] storeSlots) {

		this.storeSlots = storeSlots;
	}

	/**
	 * No range check here; callers check the index first.
	 */
	final StoreSlot getStoreSlot(final int index) {

		return storeSlots[index];
	}

	final void setCollector(final SignatureCollector collector) {

		this.collector = collector;
	}

	/**
	 * The collector set by setCollector, which hands the events to the session's listener.
	 */
	final PadEventDispatcher getEventDispatcher() {

		return collector;
	}

	final ButtonRegistry getButtonRegistry() {

		return buttonRegistry;
	}

	final Rectangle getSignatureArea() {

		return signatureArea;
	}

	final void setSignatureArea(final Rectangle signatureArea) {

		this.signatureArea = signatureArea;
	}

	final SignatureDispatcher getSessionThread() {

		return sessionThread;
	}

	final void setSessionThread(final SignatureDispatcher sessionThread) {

		this.sessionThread = sessionThread;
	}

	/**
	 * Mutable list of the hotspot listeners attached to the component.
	 */
	final List<PenHotSpotListener> getHotSpotListeners() {

		return hotSpotListeners;
	}

	/**
	 * Mutable list of the stroke listeners attached while capture runs.
	 */
	final List<PenStrokeListener> getPenListeners() {

		return penListeners;
	}
}
