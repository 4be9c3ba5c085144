/*
 * Checks that OffsetBuffer writes single bytes and byte runs at their offsets, and reads a
 * little-endian value of a given length.
 */
package de.melrobex.stpad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OffsetBufferTest {

	@Test
	void bytesGoToTheirPositionAndValuesHaveTheirLength() {
		OffsetBuffer b = new OffsetBuffer(4);
		b.putByte(0, (byte) 7);
		b.putBytes(1, new byte[] {1, 2});
		// Byte 3 is never written, so it stays 0.
		assertArrayEquals(new byte[] {7, 1, 2, 0}, b.getData());

		// two bytes at the end of the array: 0x0201
		assertEquals(0x0201, OffsetBuffer.readIntLittleEndian(new byte[] {9, 9, 1, 2}, 2, 2));
	}
}
