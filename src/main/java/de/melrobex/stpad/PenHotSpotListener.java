/*
 * Turns jpen pen events of one pen type into button status reports sent through a
 * PadEventDispatcher. When the pen goes down inside a hotspot, that button becomes active and
 * reports CLICKED, then LEFT or REENTER as the pen moves out and back in, and RELEASED or INACTIVE
 * when the pen lifts. setHotSpots may replace the button array from another thread, and reads of
 * it are synchronized with that.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.enums.HotSpotStatus;

import jpen.PButton;
import jpen.PButtonEvent;
import jpen.PKind;
import jpen.PLevel;
import jpen.PLevelEvent;
import jpen.Pen;
import jpen.event.PenAdapter;

final class PenHotSpotListener extends PenAdapter {

	private PadEventDispatcher dispatcher = null;
	private Button[] hotSpots = null;
	/**
	 * The button the pen went down in; it stays set until the pen lifts, even if the hotspot array
	 * is replaced meanwhile.
	 */
	private Button activeHotSpot = null;

	private PKind.Type penType = null;

	/**
	 * Only a change from inactive to active picks a hotspot, so dragging a pressed pen onto a
	 * button does not click it.
	 */
	private boolean wasActive = false;

	final void setPenType(PKind.Type penType) {

		this.penType = penType;
	}

	final void setDispatcher(PadEventDispatcher dispatcher) {

		this.dispatcher = dispatcher;
	}

	final synchronized void setHotSpots(Button[] hotspots) {

		this.hotSpots = hotspots;
	}

	private synchronized Button[] getHotSpots() {

		return hotSpots;
	}

	/**
	 * Updates the hotspot state from a pen level event of the configured pen
	 * type.
	 */
	@Override
	public final void penLevelEvent(final PLevelEvent ev) {

		// Events from other pen types are ignored, as there is one listener per type.
		if (ev.pen.getKind().getType() == penType) {
			updateHotSpot(getPenX(ev.pen), getPenY(ev.pen), isPenActive(ev.pen));
		}
	}

	/**
	 * Updates the hotspot state from a pen button event of the configured pen
	 * type.
	 */
	@Override
	public final void penButtonEvent(final PButtonEvent ev) {

		if (ev.pen.getKind().getType() == penType) {
			updateHotSpot(getPenX(ev.pen), getPenY(ev.pen), isPenActive(ev.pen));
		}
	}

	private void updateHotSpot(final int x, final int y, final boolean isActive) {

		if (activeHotSpot != null) {
			// update active hotspot
			updateActiveHotSpot(x, y, isActive);
		} else if (isActive && !wasActive) {
			enterHotSpot(x, y);
		}
		wasActive = isActive;
	}

	private void updateActiveHotSpot(final int x, final int y, final boolean isActive) {

		// check, if the pen is inside the active hotspot
		boolean contains = activeHotSpot.getBounds().contains(x, y);
		// For example, press inside gives CLICKED, move out gives LEFT, back in gives REENTER, and
		// lifting then gives RELEASED; lifting while outside gives INACTIVE.
		if (isActive) {
			switch (activeHotSpot.getStatus()) {
			case LEFT:
				if (contains) {
					notifyStatus(activeHotSpot, HotSpotStatus.REENTER);
				}
				break;
			case CLICKED:
			case REENTER:
				if (!contains) {
					notifyStatus(activeHotSpot, HotSpotStatus.LEFT);
				}
				break;
			default:
				break;
			}
		} else {
			// Lifting the pen reports RELEASED only if the pen was inside (CLICKED or REENTER).
			// Lifting after LEFT reports INACTIVE.
			switch (activeHotSpot.getStatus()) {
			case INACTIVE:
			case RELEASED:
				break;
			case CLICKED:
			case REENTER:
				notifyStatus(activeHotSpot, HotSpotStatus.RELEASED);
				break;
			default:
				notifyStatus(activeHotSpot, HotSpotStatus.INACTIVE);
				break;
			}
			activeHotSpot = null;
		}
	}

	private void enterHotSpot(final int x, final int y) {

		Button[] hotspots;

		if ((hotspots = getHotSpots()) != null) {
			// The first button in array order that contains the point wins when buttons overlap.
			for (Button btn : hotspots) {
				if (btn.getBounds().contains(x, y)) {
					activeHotSpot = btn;
					notifyStatus(btn, HotSpotStatus.CLICKED);
					return;
				}
			}
		}
	}

	private void notifyStatus(Button btn, HotSpotStatus status) {

		// The status is stored on the button before dispatch, so updateActiveHotSpot sees it on
		// the next event.
		btn.setStatus(status);
		dispatcher.fireButtonStatusChanged(btn.getId(), status);
	}

	private static boolean isPenActive(final Pen pen) {

		// A cursor counts as active while its left button is down, a stylus while its pressure is
		// above zero.
		if (pen.getKind().getType() != PKind.Type.STYLUS) { // is cursor?
			return pen.getButtonValue(PButton.Type.LEFT);
		}
		return (pen.getLevelValue(PLevel.Type.PRESSURE) > 0.0f);
	}

	private static int getPenX(final Pen pen) {

		// The level value is rounded to the nearest whole number so it can be tested against
		// integer button bounds.
		return Math.round(pen.getLevelValue(PLevel.Type.X));
	}

	private static int getPenY(final Pen pen) {

		return Math.round(pen.getLevelValue(PLevel.Type.Y));
	}
}
