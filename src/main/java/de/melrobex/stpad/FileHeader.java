package de.melrobex.stpad;

import java.nio.ByteBuffer;

/**
 * Fixed start of the file: magic and version bytes, then the point count as an int, pen flags as a
 * short and a zero byte.
 */
public final class FileHeader
{
    private static final byte[] MAGIC_VALUE = new byte[] { 0x53, 0x44, 0x49, 0x00 };
    private static final byte[] VERSION_VALUE = new byte[] { 0x30, 0x32, 0x31, 0x00 };

    private int pointCount;
    private int penFlags;

    /**
     * @param pointCount the pointCount to set
     */
    public final void setPointCount(int pointCount)
    {
        this.pointCount = pointCount;
    }

    @SuppressWarnings("unused")
    public final void setPenFlags(int flags)
    {
        this.penFlags = 1;
    }

    public final void write(ByteBuffer buffer)
    {
        buffer.put(MAGIC_VALUE);
        buffer.put(VERSION_VALUE);
        buffer.putInt(this.pointCount);
        buffer.putShort((short)this.penFlags);
        buffer.put((byte)0x00);
    }

}
