package de.melrobex.stpad;

import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.driver.SignatureCoordinate;

import java.awt.Rectangle;

import jpen.PButton;
import jpen.PButtonEvent;
import jpen.PKind;
import jpen.PLevel;
import jpen.PLevelEvent;
import jpen.Pen;
import jpen.event.PenAdapter;

/**
 * Turns pen events of one pen type into scaled signature coordinates for the dispatcher, limited
 * to the signature area.
 */
final class PenStrokeListener extends PenAdapter {

	private final long startTime = System.currentTimeMillis();

	private PadInfo device = null;
	private Rectangle signatureArea = null;
	private PKind.Type penType = null;
	private SignatureDispatcher dispatcher = null;

	private SignatureCoordinate lastEvent = null;

	final void setDevice(final PadInfo device) {

		this.device = device;
	}

	final void setSignatureArea(final Rectangle signatureArea) {

		this.signatureArea = signatureArea;
	}

	final void setPenType(final PKind.Type penType) {

		this.penType = penType;
	}

	final void setSignatureDispatcher(final SignatureDispatcher dispatcher) {

		this.dispatcher = dispatcher;
	}

	@Override
	public final void penLevelEvent(final PLevelEvent ev) {

		update(ev.pen);
	}

	@Override
	public final void penButtonEvent(final PButtonEvent ev) {

		update(ev.pen);
	}

	private void update(final Pen pen) {

		if (pen.getKind().getType() != penType) {
			return;
		}
		// As with the pointer driver, the full sample rate is pen up. A cursor is down at half the
		// rate while its left button is held; a stylus gives the inverted pressure.
		final int rate = device.getSampleRate();
		final int pValue;
		if (penType != PKind.Type.STYLUS) {
			pValue = pen.getButtonValue(PButton.Type.LEFT) ? rate / 2 : rate;
		} else {
			pValue = Math.round((1f - Math.min(1f, pen.getLevelValue(PLevel.Type.PRESSURE))) * rate);
		}
		// skip a repeated pen-up event with unchanged pressure value
		if (lastEvent != null && lastEvent.isPenUp() && lastEvent.getPValue() == pValue) {
			return;
		}
		final int x = Math.round(pen.getLevelValue(PLevel.Type.X));
		final int y = Math.round(pen.getLevelValue(PLevel.Type.Y));
		if (signatureArea.contains(x, y)) {
			final int time = (int) (System.currentTimeMillis() - startTime);
			final int xAbs = Math.round(((float) x - device.getOffsetX()) * device.getActiveWidth() / device.getScaleX());
			final int yAbs = Math.round(((float) y - device.getOffsetY()) * device.getActiveHeight() / device.getScaleY());
			lastEvent = new SignatureCoordinate(xAbs, x, yAbs, y, pValue, time, true, 0, pValue == rate);
			dispatcher.accept(lastEvent);
		} else if (lastEvent != null && !lastEvent.isPenUp()) {
			// leaving the area lifts the pen once
			dispatcher.accept(SignatureCoordinate.withPValue(lastEvent, rate, true));
			lastEvent = null;
		}
	}
}
