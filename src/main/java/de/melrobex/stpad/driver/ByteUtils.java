package de.melrobex.stpad.driver;

import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.SigPadService;

import java.awt.Color;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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

	/**
	 * Encodes the date as ASCII text in UTC, "yyyyMMddHHmmss" followed by "Z", e.g.
	 * "20301231235959Z".
	 */
	public static byte[] encodeDate(final Date date) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date).getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Encodes the public part of the RSA key as a Windows CryptoAPI PUBLICKEYBLOB for key exchange:
	 * BLOBHEADER (type 6, version 2, CALG_RSA_KEYX), RSAPUBKEY ("RSA1", bit length, public
	 * exponent) and the modulus, all little-endian.
	 *
	 * @throws IOException if the key is no public key
	 */
	public static byte[] toPublicKeyBlob(final RSAKey key) throws IOException {
		if (!(key instanceof RSAPublicKey)) {
			throw new IOException("the key is no public key");
		}
		final BigInteger exponent = ((RSAPublicKey) key).getPublicExponent();
		final int bits = key.getModulus().bitLength();
		final int length = (bits + 7) / 8;
		// big-endian magnitude, without a sign byte, padded to the key length
		final byte[] modulus = key.getModulus().toByteArray();
		final ByteBuffer blob = ByteBuffer.allocate(20 + length).order(ByteOrder.LITTLE_ENDIAN);
		blob.put((byte) 6).put((byte) 2).putShort((short) 0).putInt(0xA400);
		blob.putInt(0x31415352).putInt(bits).putInt(exponent.intValue());
		for (int i = 0; i < length; i++) {
			final int index = modulus.length - 1 - i;
			blob.put(index >= 0 ? modulus[index] : 0);
		}
		return blob.array();
	}
}
