/*
 * Holds one pad device's identity, firmware level, capability bits, display and raw sizes, and the
 * scale and offset used to map between pad and display coordinates. Values arrive through the
 * setters, and the other methods derive answers from them: model family checks on modelNumber, bit
 * tests on the capabilities mask, firmware comparisons on protocolLevel and protocolSubLevel, and
 * rectangle conversions through the active size, scale and offset. No method validates what it
 * reads, and unset int fields stay 0, so the derived results depend on the setters having been
 * called first. equals and hashCode cover every field, while toString shows only three of them.
 */
package de.melrobex.stpad.driver;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Pad related information.
 */
public class PadInfo {

	// general
	private int deviceId;
	private int version;
	private String name;
	/**
	 * Decides the model family: 1-2 type A, 5-6 B, 11-12 C, 15-16 D, 21-23 E, 31-33 F. Any other
	 * number matches none of the isType checks.
	 */
	private int modelNumber;
	private int mode;
	/**
	 * Compared together with protocolSubLevel by isMinFirmware and meetsVersion, and alone by
	 * isTypeCLegacy and isTypeCModern.
	 */
	private int protocolLevel;
	private int protocolSubLevel;
	/**
	 * Bit mask tested by hasFlag and lacksFlag; hasAutoScroll, isDirectInput, isDirectBit,
	 * isSecureSignMode and hasEncryptedPenData each read fixed bits of it.
	 */
	private int capabilities;
	private long serialNumber;
	private String label;

	// size
	private int rawWidth;
	/**
	 * With rawWidth, bounds the area fitsWithin accepts, and minus the display size gives the
	 * scroll range.
	 */
	private int rawHeight;
	/**
	 * width and height are the display size, and the raw size may be larger. getMaxScrollX and
	 * getMaxScrollY give the difference.
	 */
	private int width;
	private int height;
	private int physicalWidth;
	private int physicalHeight;
	private int resolutionX;
	private int marginX;
	private int marginY;
	private int topMargin;
	/**
	 * activeWidth and activeHeight are divisors in toDisplay, getActiveAspect and the toDisplayX/Y
	 * helpers. Because those divisions run in float, a zero here yields infinity or NaN instead of
	 * throwing.
	 */
	private int activeWidth;
	private int activeHeight;

	// capture
	private int sampleRate;
	private int sampleDepth;
	private int pressureLevels;
	private int ledMask;

	private int penMin;
	private int penMax;

	/**
	 * Like sampleDepth and pressureLevels, seed has only a setter here and is read only by equals
	 * and hashCode.
	 */
	private int seed;

	/**
	 * scaleX and scaleY, together with offsetX and offsetY, map local pad coordinates to display
	 * coordinates in toDisplay and back again in toLocal.
	 */
	private int scaleX;
	private int scaleY;
	private int offsetX;
	private int offsetY;

	public final int getDeviceId() {
		return this.deviceId;
	}

	public final void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public final int getVersion() {
		return this.version;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getModelNumber() {
		return this.modelNumber;
	}

	public final void setModelNumber(int modelNumber) {
		this.modelNumber = modelNumber;
	}

	public final int getMode() {
		return this.mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final int getProtocolLevel() {
		return this.protocolLevel;
	}

	public final void setProtocolLevel(int protocolLevel) {
		this.protocolLevel = protocolLevel;
	}

	public final int getProtocolSubLevel() {
		return this.protocolSubLevel;
	}

	public final void setProtocolSubLevel(int protocolSubLevel) {
		this.protocolSubLevel = protocolSubLevel;
	}

	public final int getCapabilities() {
		return this.capabilities;
	}

	public final void setCapabilities(int capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * True only when every bit of flag is set, so a multi-bit mask such as 5 needs both the 1 bit
	 * and the 4 bit; a flag of 0 always returns true.
	 */
	public final boolean hasFlag(int flag) {
		return (this.capabilities & flag) == flag;
	}

	public final long getSerialNumber() {
		return this.serialNumber;
	}

	public final void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Retrieves the screen width in pixels.
	 * 
	 * @return the screen size x component
	 */
	public final int getWidth() {
		return this.width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Retrieves the size as a rectangle (at 0/0)
	 * 
	 * @return the size as rectangle
	 */
	public final Rectangle getSizeRectangle() {
		// Each call builds a new Rectangle, so changing the result does not touch this PadInfo.
		return new Rectangle(this.width, this.height);
	}

	/**
	 * Returns the size as dimension.
	 * 
	 * @return the size as dimension
	 */
	public final Dimension getDimension() {
		return new Dimension(this.width, this.height);
	}

	/**
	 * Calculates the aspect ratio of the display (width / height).
	 * 
	 * @return the aspect ratio of the device
	 */
	public final float getAspectRatio() {
		// The cast makes this a float division: 320 by 160 gives 2.0, and a height of 0 gives
		// infinity or NaN rather than an ArithmeticException.
		return this.width / (float) this.height;
	}

	/**
	 * Returns the raw width of the device.
	 * 
	 * @return the raw width of the device in pixels
	 */
	public final int getRawWidth() {
		return this.rawWidth;
	}

	public final void setRawWidth(int value) {
		this.rawWidth = value;
	}

	public final int getRawHeight() {
		return this.rawHeight;
	}

	public final void setRawHeight(int value) {
		this.rawHeight = value;
	}

	/**
	 * Same result as getRawRectangle.
	 */
	public final Rectangle getRawBounds() {
		return new Rectangle(this.rawWidth, this.rawHeight);
	}

	public final int getPhysicalWidth() {
		return this.physicalWidth;
	}

	public final void setPhysicalWidth(int physicalWidth) {
		this.physicalWidth = physicalWidth;
	}

	public final int getPhysicalHeight() {
		return this.physicalHeight;
	}

	public final void setPhysicalHeight(int physicalHeight) {
		this.physicalHeight = physicalHeight;
	}

	public final int getResolutionX() {
		return this.resolutionX;
	}

	public final void setResolutionX(int value) {
		this.resolutionX = value;
	}

	public final int getMarginX() {
		return this.marginX;
	}

	public final void setMarginX(int value) {
		this.marginX = value;
	}

	public final int getMarginY() {
		return this.marginY;
	}

	public final void setMarginY(int value) {
		this.marginY = value;
	}

	public final int getTopMargin() {
		return this.topMargin;
	}

	public final void setTopMargin(int value) {
		this.topMargin = value;
	}

	public final int getActiveWidth() {
		return this.activeWidth;
	}

	public final void setActiveWidth(int activeWidth) {
		this.activeWidth = activeWidth;
	}

	public final int getActiveHeight() {
		return this.activeHeight;
	}

	public final void setActiveHeight(int activeHeight) {
		this.activeHeight = activeHeight;
	}

	/**
	 * Calculates the aspect ratio of the active area (active width / active
	 * height).
	 * 
	 * @return the aspect ratio of the active area
	 */
	public final float getActiveAspect() {
		// Float division as in getAspectRatio, so a zero activeHeight gives infinity or NaN.
		return this.activeWidth / (float) this.activeHeight;
	}

	public final int getSampleRate() {
		return this.sampleRate;
	}

	public final void setSampleRate(final int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public final void setSampleDepth(int sampleDepth) {
		this.sampleDepth = sampleDepth;
	}

	public final void setPressureLevels(int pressureLevels) {
		this.pressureLevels = pressureLevels;
	}

	public final int getLedMask() {
		return this.ledMask;
	}

	public final void setLedMask(int ledMask) {
		this.ledMask = ledMask;
	}

	public final int getPenMin() {
		return this.penMin;
	}

	public final void setPenMin(int penMin) {
		this.penMin = penMin;
	}

	public final int getPenMax() {
		return this.penMax;
	}

	public final void setPenMax(int penMax) {
		this.penMax = penMax;
	}

	public final void setSeed(int seed) {
		this.seed = seed;
	}

	public final int getScaleX() {
		return this.scaleX;
	}

	public final void setScaleX(int scaleX) {
		this.scaleX = scaleX;
	}

	public final int getScaleY() {
		return this.scaleY;
	}

	public final void setScaleY(int scaleY) {
		this.scaleY = scaleY;
	}

	public final int getOffsetX() {
		return this.offsetX;
	}

	public final void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public final int getOffsetY() {
		return this.offsetY;
	}

	public final void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public final boolean hasAutoScroll() {
        // Only models 21 to 23, the same set isTypeE accepts, can report auto scroll, and only
        // when capability bit 16384 is set; for every other model that bit is ignored.
        switch (this.modelNumber) {
            case 21:
            case 22:
            case 23:
                return hasFlag(16384);
            default:
                return false;
        }
    }

    /**
     * True when capability bit 524288 is clear, the same test isDirectBit makes, and the model is
     * neither type A (1, 2) nor type B (5, 6).
     */
    public final boolean isDirectInput() {
        return lacksFlag(524288) && !isTypeA()
                && !isTypeB();
    }

	public final int getMemoryCount() {
		return this.marginY + this.topMargin + this.marginX + this.topMargin;
	}

	/**
	 * The level decides first: with firmware 2.5, the pairs (2,3) and (1,9) pass, while (3,0) and
	 * (2,6) fail.
	 */
	public final boolean isMinFirmware(int level, int subLevel) {
		return this.protocolLevel > level
				|| this.protocolLevel == level && this.protocolSubLevel >= subLevel;
	}

	/**
	 * Example: rawWidth 640 and width 320 give 320. A raw width at or below the display width
	 * gives 0, never a negative value.
	 */
	public final int getMaxScrollX() {
		return Math.max(0, this.rawWidth - this.width);
	}

	public final int getMaxScrollY() {
		return Math.max(0, this.rawHeight - this.height);
	}

	/**
	 * Unlike hasFlag, true only when none of the bits in flag is set.
	 */
	private boolean lacksFlag(int flag) {
		return (this.capabilities & flag) == 0;
	}

	public final Rectangle getRawRectangle() {
		return new Rectangle(this.rawWidth, this.rawHeight);
	}

	private Rectangle getDisplayRectangle() {
		return new Rectangle(this.width, this.height);
	}

	/**
	 * A null bounds counts as fitting. Otherwise bounds must be at least the display size in both
	 * directions and lie inside the raw area at 0/0. With a 320x160 display and a 640x160 raw
	 * area, (0,0,480,160) fits, (200,0,480,160) ends at 680 and fails, and (0,0,300,160) is
	 * narrower than the display and fails.
	 */
	public final boolean fitsWithin(Rectangle bounds) {
		if (bounds == null) {
			return true;
		}
		Rectangle displayBounds = getDisplayRectangle();
		// A rectangle smaller than the display fails here even when it lies within the raw area.
		if (bounds.getWidth() < displayBounds.getWidth()
				|| bounds.getHeight() < displayBounds.getHeight()) {
			return false;
		}
		return getRawRectangle().contains(bounds);
	}

	public final boolean isTypeA() {
		switch (this.modelNumber) {
		case 1:
		case 2:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Combines the model check with meetsVersion, so other models return false whatever their
	 * firmware; the C, D and E variants work the same way.
	 */
	public final boolean isTypeAAtLeast(int major, int minor) {
		return isTypeA() && meetsVersion(major, minor);
    }

	public final boolean isTypeB() {
		switch (this.modelNumber) {
		case 5:
		case 6:
			return true;
		default:
			return false;
		}
	}

	public final boolean isTypeC() {
		switch (this.modelNumber) {
		case 11:
		case 12:
			return true;
		default:
			return false;
		}
	}

	public final boolean isTypeCAtLeast(final int major, final int minor) {
		return isTypeC() && meetsVersion(major, minor);
	}

	/**
	 * Models 11 and 12 split at protocolLevel 2: below 2 is legacy and 2 or above is modern. For
	 * these models exactly one of isTypeCLegacy and isTypeCModern is true, and for any other model
	 * neither is.
	 */
	public final boolean isTypeCLegacy() {
		switch (this.modelNumber) {
		case 11:
		case 12:
			return this.protocolLevel < 2;
		default:
			return false;
		}
	}

	public final boolean isTypeCModern() {
		switch (this.modelNumber) {
		case 11:
		case 12:
			return this.protocolLevel >= 2;
		default:
			return false;
		}
	}

	public final boolean isTypeD() {
		switch (this.modelNumber) {
		case 15:
		case 16:
			return true;
		default:
			return false;
		}
	}

    public final boolean isTypeDAtLeast(int major, int minor) {
        return isTypeD() && meetsVersion(major, minor);
    }

	public final boolean isTypeE() {
		switch (this.modelNumber) {
		case 21:
		case 22:
		case 23:
			return true;
		default:
			return false;
		}
	}

	public final boolean isTypeEAtLeast(int major, int minor) {
		return isTypeE() && meetsVersion(major, minor);
	}

	/**
	 * The only family with more than one signature window; see getWindowCount.
	 */
	public final boolean isTypeF() {
		switch (this.modelNumber) {
		case 31:
		case 32:
		case 33:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Same comparison as isMinFirmware. The level decides first, and the sub level counts only
	 * when the levels are equal.
	 */
	public final boolean meetsVersion(int level, int subLevel) {
		return this.protocolLevel > level
				|| this.protocolLevel == level
				&& this.protocolSubLevel >= subLevel;
	}

	/**
	 * Uses hasFlag, so both the 1 bit and the 4 bit of the mask 5 must be set; either bit alone
	 * gives false.
	 */
	public final boolean hasEncryptedPenData() {
		return hasFlag(5);
	}

	/**
	 * Type F (models 31 to 33) has 10 signature windows and every other model has 1; isOutOfRange
	 * uses this as its exclusive upper bound.
	 */
	public final int getWindowCount() {
		return isTypeF() ? 10 : 1;
	}

	/**
	 * Accepted range is 0 up to but excluding getWindowCount(). That is 0 to 9 for models 31 to 33
	 * and only 0 for every other model.
	 */
	public final boolean isOutOfRange(int windowIndex) {
		return windowIndex < 0 || windowIndex >= getWindowCount();
	}

	/**
	 * Scales from the active area to scaleX units, then shifts by offsetX. The arithmetic is in
	 * float because x is float, so a zero activeWidth yields infinity or NaN.
	 */
	private float toDisplayX(float x) {
		return x * this.scaleX / this.activeWidth + this.offsetX;
	}

	private float toDisplayY(float y) {
		return y * this.scaleY / this.activeHeight + this.offsetY;
	}

	/**
	 * Inverse of toDisplayX: removes offsetX first, then scales by activeWidth / scaleX.
	 */
	private float fromDisplayX(float x) {
		return this.activeWidth * (x - this.offsetX) / this.scaleX;
	}

	private float fromDisplayY(float y) {
		return this.activeHeight * (y - this.offsetY) / this.scaleY;
	}

	/**
	 * The position goes through fromDisplayX/Y, but the size is only scaled, with no offset. With
	 * activeWidth 1000, scaleX 500 and offsetX 10, display x 110 becomes 1000 * 100 / 500 = 200
	 * and width 50 becomes 100. Each value is rounded to the nearest int, so a round trip through
	 * toDisplay and toLocal can be off by one.
	 */
	public final Rectangle toLocal(Rectangle global) {
		int x = Math.round(fromDisplayX(global.x));
		int y = Math.round(fromDisplayY(global.y));
		int width = Math.round(this.activeWidth * (float) global.width / this.scaleX);
		int height = Math.round(this.activeHeight * (float) global.height / this.scaleY);
		return new Rectangle(x, y, width, height);
	}

	/**
	 * Reverse of toLocal with the same rounding; with the values above, local x 200 becomes 200 *
	 * 500 / 1000 + 10 = 110.
	 */
	public final Rectangle toDisplay(Rectangle local) {
		int x = Math.round(toDisplayX(local.x));
		int y = Math.round(toDisplayY(local.y));
		int width = Math.round((float) local.width * this.scaleX / this.activeWidth);
		int height = Math.round((float) local.height * this.scaleY / this.activeHeight);
		return new Rectangle(x, y, width, height);
	}

	/**
	 * Only the capability bit test of isDirectInput, without its model exclusions.
	 */
	public final boolean isDirectBit() {
		return lacksFlag(524288);
	}

	/**
	 * && binds tighter than ||, so types E and B always qualify, and type D only when capability
	 * bit 2048 is clear.
	 */
	public final boolean isSecureSignMode() {
		return isTypeE()
				|| isTypeB()
				|| isTypeD() && lacksFlag(2048);
    }


	/**
	 * Mixes every field, just as equals compares every field, so equal objects hash alike. Because
	 * the setters change fields, a PadInfo must not be modified while it is a key in a hash-based
	 * collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.seed;
		result = prime * result + this.rawHeight;
		result = prime * result + this.rawWidth;
		result = prime * result + this.version;
		result = prime * result + this.deviceId;
		result = prime * result + this.capabilities;
		result = prime * result + this.resolutionX;
		result = prime * result + this.height;
		result = prime * result + this.marginX;
		result = prime * result + this.marginY;
		result = prime * result + this.physicalHeight;
		result = prime * result + this.physicalWidth;
		result = prime * result + this.topMargin;
		result = prime * result + this.width;
		result = prime * result + this.mode;
		result = prime * result + (this.name == null ? 0 : this.name.hashCode());
		result = prime * result + this.ledMask;
		result = prime * result + this.protocolLevel;
		result = prime * result + this.penMin;
		result = prime * result + this.penMax;
		result = prime * result + this.protocolSubLevel;
		result = prime * result + this.modelNumber;
		result = prime * result + this.sampleRate;
		result = prime * result + this.sampleDepth;
		result = prime * result
				+ (this.label == null ? 0 : this.label.hashCode());
		// Folds the upper 32 bits of the long serial number into the lower ones before the int
		// cast, as Long.hashCode does.
		result = prime * result
				+ (int) (this.serialNumber ^ this.serialNumber >>> 32);
		result = prime * result + this.pressureLevels;
		result = prime * result + this.offsetX;
		result = prime * result + this.scaleX;
		result = prime * result + this.activeWidth;
		result = prime * result + this.offsetY;
		result = prime * result + this.scaleY;
		result = prime * result + this.activeHeight;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a PadInfo, even with
		// identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PadInfo other = (PadInfo) obj;
		if (this.seed != other.seed) {
			return false;
		}
		if (this.version != other.version) {
			return false;
		}
		if (this.deviceId != other.deviceId) {
			return false;
		}
		if (this.capabilities != other.capabilities) {
			return false;
		}
		if (this.resolutionX != other.resolutionX) {
			return false;
		}
		if (this.rawHeight != other.rawHeight) {
			return false;
		}
		if (this.marginX != other.marginX) {
			return false;
		}
		if (this.marginY != other.marginY) {
			return false;
		}
		if (this.physicalHeight != other.physicalHeight) {
			return false;
		}
		if (this.physicalWidth != other.physicalWidth) {
			return false;
		}
		if (this.height != other.height) {
			return false;
		}
		if (this.topMargin != other.topMargin) {
			return false;
		}
		if (this.width != other.width) {
			return false;
		}
		if (this.rawWidth != other.rawWidth) {
			return false;
		}
		if (this.mode != other.mode) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		if (this.ledMask != other.ledMask) {
			return false;
		}
		if (this.protocolLevel != other.protocolLevel) {
			return false;
		}
		if (this.penMin != other.penMin) {
			return false;
		}
		if (this.penMax != other.penMax) {
			return false;
		}
		if (this.protocolSubLevel != other.protocolSubLevel) {
			return false;
		}
		if (this.modelNumber != other.modelNumber) {
			return false;
		}
		if (this.sampleRate != other.sampleRate) {
			return false;
		}
		if (this.sampleDepth != other.sampleDepth) {
			return false;
		}
		if (this.label == null) {
			if (other.label != null) {
				return false;
			}
		} else if (!this.label.equals(other.label)) {
			return false;
		}
		if (this.serialNumber != other.serialNumber) {
			return false;
		}
		if (this.pressureLevels != other.pressureLevels) {
			return false;
		}
		if (this.offsetX != other.offsetX) {
			return false;
		}
		if (this.scaleX != other.scaleX) {
			return false;
		}
		if (this.activeWidth != other.activeWidth) {
			return false;
		}
		if (this.offsetY != other.offsetY) {
			return false;
		}
		if (this.scaleY != other.scaleY) {
			return false;
		}
		if (this.activeHeight != other.activeHeight) {
			return false;
		}
		return true;
	}

	/**
	 * Shows only deviceId, modelNumber and serialNumber, so two unequal PadInfo objects can print
	 * the same text.
	 */
	@Override
	public String toString() {
		return new StringBuilder("PadInfo [deviceId=").append(this.deviceId).append(
				", modelNumber=").append(this.modelNumber).append(
				", serialNumber=").append(this.serialNumber).append("]").toString();
	}

}
