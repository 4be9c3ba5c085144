/*
 * Immutable record of one captured pen sample: raw x and y, their display equivalents, pressure, a
 * time value, a sign-data flag, the window id and the pen state. Instances come from the
 * constructor, the copy constructor or withPValue, are compared by isDifferent, and are reduced to
 * an api SignaturePoint by toSignaturePoint.
 */
package de.melrobex.stpad.driver;

import de.melrobex.stpad.api.SignaturePoint;

/**
 * A coordinate of a captured signature.
 */
public final class SignatureCoordinate {
	
	/**
	 * All values zero, with the pen up and no sign data.
	 */
	public static final SignatureCoordinate EMPTY = new SignatureCoordinate(0, 0,
			0, 0, 0, 0, false, 0, true);

	private final int xValue;
	private final int yValue;
	private final int xValueDisplay;
	private final int yValueDisplay;
	private final int pValue;
	private final int tValue;

	private final boolean signData;

	private final int windowId;
	
	private final boolean penUp;

	/**
	 * The parameters interleave raw and display values (x, display x, y, display y), which differs
	 * from the field order above; callers must follow the parameter order.
	 */
	public SignatureCoordinate(final int xValue,
			final int xValueDisplay, final int yValue, final int yValueDisplay, final int pValue,
			final int tValue, final boolean signData, final int windowId, final boolean penUp) {
		this.xValue = xValue;
		this.xValueDisplay = xValueDisplay;
		this.yValue = yValue;
		this.yValueDisplay = yValueDisplay;
		this.pValue = pValue;
		this.tValue = tValue;
		this.signData = signData;
		this.windowId = windowId;
		this.penUp = penUp;
	}
	
	/**
	 * Copies all nine fields, so the new instance equals the source in every value.
	 */
	public SignatureCoordinate(final SignatureCoordinate coord) {
		this(coord.xValue, coord.xValueDisplay, coord.yValue, coord.yValueDisplay, coord.pValue, coord.tValue, coord.signData,
				coord.windowId, coord.penUp);
	}

	public final int getXValue() {
		return xValue;
	}

	public final int getYValue() {
		return yValue;
	}

	public final int getXValueDisplay() {
		return xValueDisplay;
	}

	public final int getYValueDisplay() {
		return yValueDisplay;
	}

	public final int getPValue() {
		return pValue;
	}

	public final int getTValue() {
		return tValue;
	}

	public final boolean hasSignData() {
		return signData;
	}

	public final int getWindowId() {
		return windowId;
	}

	public final boolean isPenUp() {
		return penUp;
	}
	
	@Override
	public final String toString() {
		return new StringBuilder().append("SignatureCoordinate [xValue=")
				.append(this.xValue).append(", yValue=").append(this.yValue).append(", xValueDisplay=").append(this.xValueDisplay).append(", yValueDisplay=").append(this.yValueDisplay).append(", pValue=")
				.append(this.pValue).append(", tValue=").append(this.tValue)
				.append(", signData=")
				.append(this.signData).append(", windowId=").append(this.windowId).append(", penUp=").append(this.penUp).append("]").toString();
	}

	public static SignatureCoordinate withPValue(final SignatureCoordinate sc,
			final int pressure, final boolean resetButtonState) {
		return new SignatureCoordinate(sc.xValue, sc.xValueDisplay, sc.yValue, sc.yValueDisplay, pressure,
				sc.tValue, sc.signData, sc.windowId, true);
	}

	/**
	 * Looks only at display position and pen state. Two samples with different raw coordinates,
	 * pressure or time are not counted as different if those three values match.
	 */
	public static boolean isDifferent(final SignatureCoordinate sc1, final SignatureCoordinate sc2) {
		return sc1.xValueDisplay != sc2.xValueDisplay || sc1.yValueDisplay != sc2.yValueDisplay
				|| sc1.penUp != sc2.penUp;
	}

	/**
	 * Keeps raw coordinates, pressure and time; the display values, window id, sign-data flag and
	 * pen state are dropped.
	 */
	public final SignaturePoint toSignaturePoint() {
		return new SignaturePoint(this.xValue, this.yValue, this.pValue, this.tValue);
	}

}
