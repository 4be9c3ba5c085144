package de.melrobex.stpad;

import java.nio.ByteBuffer;

/**
 * Fixed start of the file: magic and version bytes, then the record length as an int, the
 * representation count as a short and a zero byte.
 */
public final class FileHeader
{
    private static final byte[] MAGIC_VALUE = new byte[] { 0x53, 0x44, 0x49, 0x00 };
    private static final byte[] VERSION_VALUE = new byte[] { 0x30, 0x32, 0x31, 0x00 };

    private int recordLength;
    private int representationCount;

    /**
     * @param recordLength the recordLength to set
     */
    public final void setRecordLength(int recordLength)
    {
        this.recordLength = recordLength;
    }

    @SuppressWarnings("unused")
    public final void setRepresentationCount(int count)
    {
        this.representationCount = 1;
    }

    public final void write(ByteBuffer buffer)
    {
        buffer.put(MAGIC_VALUE);
        buffer.put(VERSION_VALUE);
        buffer.putInt(this.recordLength);
        buffer.putShort((short)this.representationCount);
        buffer.put((byte)0x00);
    }

}
