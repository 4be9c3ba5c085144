package de.melrobex.stpad.driver;

import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.SigPadService;

import java.awt.Color;

/**
 * Static helpers for the byte encoding of device data. Multi-byte values are little-endian.
 */
public final class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * Encodes the colour as 0x00RRGGBB. Alpha is dropped, so the value is never negative.
	 */
	public static int colorToInt(final Color color) {
		return color.getRGB() & 0xFFFFFF;
	}

	/**
	 * Reads len bytes (at most 4) as an unsigned value. Four bytes of 2^31 or more come out
	 * negative.
	 */
	public static int readUnsigned(final byte[] data, final int offset, final int len) {
		return (int) readLong(data, offset, len);
	}

	/**
	 * Reads a signed 32-bit value.
	 */
	public static int readInt(final byte[] data, final int offset) {
		return readUnsigned(data, offset, 4);
	}

	/**
	 * Reads len bytes (at most 8) as an unsigned value.
	 */
	public static long readLong(final byte[] data, final int offset, final int len) {
		long value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Returns the value of the backlight parameter for the mode. ON is read from the device instead.
	 */
	public static int toBacklightValue(final BacklightMode mode) {
		return mode == BacklightMode.OFF ? 0 : 1;
	}

	/**
	 * Returns the device's code of the service function: 4 for the display calibration, 13 for
	 * the service menu.
	 */
	public static int toServiceCode(final SigPadService service) {
		return service == SigPadService.DISPLAY_CALIBRATION ? 4 : 13;
	}
}
