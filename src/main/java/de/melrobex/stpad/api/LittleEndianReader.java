/*
 * Reads little-endian values in sequence from a byte array by wrapping it in a ByteBuffer whose
 * position advances with every read; reading past the end throws BufferUnderflowException.
 */
package de.melrobex.stpad.api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class LittleEndianReader {

    private final ByteBuffer buffer;

    LittleEndianReader(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the whole backing array, whatever the current position.
     */
    final byte[] toArray() {
        return buffer.array();
    }

    final int getPosition() {
        return buffer.position();
    }

    final void setPosition(int newPosition) {
        buffer.position(newPosition);
    }

    final int remaining() {
        return buffer.remaining();
    }

    final byte readByte() {
        return buffer.get();
    }

    /**
     * Masks off sign extension, so the byte 0xFF gives 255 rather than -1.
     */
    final int readUnsignedByte() {
        return buffer.get() & 0xFF;
    }

    final void read(byte[] into, int offset, int length) {
        buffer.get(into, offset, length);
    }

    final short readShort() {
        return buffer.getShort();
    }

    /**
     * Reads an 16bit Integer value and returns as 32 bit Integer.
     *
     * @return the short Value as Integer.
     */
    final int readShortAsInt() {
        // The two bytes go into the low end of a zeroed four-byte little-endian buffer, giving an
        // unsigned result from 0 to 65535; bytes 0x34 0x12 give 0x1234, which is 4660.
        byte[] tmp = {0, 0, 0, 0};
        buffer.get(tmp, 0, 2);

        ByteBuffer clone = ByteBuffer.wrap(tmp);
        clone.order(ByteOrder.LITTLE_ENDIAN);
        return clone.getInt();
    }

    final int readInt() {
        return buffer.getInt();
    }

    /**
     * Reads an 32bit Integer value and returns as 64bit Long.
     *
     * @return the intValue as Long.
     */
    final long readUnsignedInt() {
        // Uses the same approach with eight bytes, so 0xFF 0xFF 0xFF 0xFF gives 4294967295 instead
        // of -1.
        byte[] tmp = {0, 0, 0, 0, 0, 0, 0, 0};
        buffer.get(tmp, 0, 4);

        ByteBuffer clone = ByteBuffer.wrap(tmp);
        clone.order(ByteOrder.LITTLE_ENDIAN);
        return clone.getLong();
    }

    final long readLong() {
        return buffer.getLong();
    }
}
