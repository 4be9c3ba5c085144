/*
 * Wraps a byte array with a base offset, so callers write fields by payload position while a
 * prefix stays in front. Every put method adds the offset, and the multi-byte ones go through
 * writeLittleEndian. getPayload returns the bytes from the offset onward.
 */
package de.melrobex.stpad;

import java.util.Arrays;

class OffsetBuffer
{
    private byte[] data = null;
    private int offset = 0;

    /**
     * Leaves data null; setData must come before any put, remaining or getPayload call.
     */
    OffsetBuffer()
    {
    }

    OffsetBuffer(int size)
    {
        this.data = new byte[size];
    }

    final void setOffset(int offset)
    {
        this.offset = offset;
    }

    final byte[] getData()
    {
        return this.data;
    }

    final void setData(byte[] data)
    {
        this.data = data;
    }

    final byte[] getPayload()
    {
        // With offset 0 the backing array itself is returned, so later writes show through; any
        // other offset yields a copy.
        return this.offset == 0 ? this.data : Arrays.copyOfRange(this.data, this.offset, this.data.length);
    }

    final int remaining()
    {
        return this.data.length - this.offset;
    }

    final void putByte(int pos, byte value)
    {
        this.data[this.offset + pos] = value;
    }

    final void putBytes(int pos, byte[] data)
    {
        System.arraycopy(data, 0, this.data, this.offset + pos, data.length);
    }

    final void putBytesRange(int pos, byte[] data, int offset, int length)
    {
        System.arraycopy(data, offset, this.data, this.offset + pos, length);
    }

  final void putShort(int pos, short value)
    {
        writeLittleEndian(this.data, this.offset + pos, value, 2);
    }

    final void putInt(int pos, int value)
    {
        writeLittleEndian(this.data, this.offset + pos, value, 4);
    }

    final void putInt24(int pos, int value, int reserved)
    {
        writeLittleEndian(this.data, this.offset + pos, value, 3);
    }

    static void writeLittleEndian(byte[] data, int offset, int value, int length)
    {
        for (int i = 0; i < length; ++i)
        {
            // Byte i holds bits 8i to 8i+7, so 0x1234 with length 2 is written as 0x34, 0x12; bits
            // above the length are dropped.
            data[offset + i] = (byte)(value >> (8 * i));
        }
    }

    static int readIntLittleEndian(byte[] data, int offset, int length)
    {
        int value = 0;

        for (int i = 0; i < length; ++i)
        {
            // Masking with 0xFF stops sign extension; with length 4, a top byte of 0x80 or more
            // makes the result negative.
            value += (data[offset + i] & 0xFF) << (8 * i);
        }

        return value;
    }

}
