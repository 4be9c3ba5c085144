package de.melrobex.stpad.driver;

/**
 * Static helpers for the byte encoding of device data. Multi-byte values are little-endian.
 */
public final class ByteUtils {

	private ByteUtils() {
	}
}
