package de.melrobex.stpad;

/**
 * Payload positions count from the end of the header and its two-byte field. Payload byte 1 keeps
 * only the low eight bits of payloadLength.
 */
final class HeaderPacket extends FramedMessage
{
    private static final byte[] HEADER = new byte[] { 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFE };

    HeaderPacket(int payloadLength)
    {
        byte[] data = new byte[HEADER.length + 2 + payloadLength];
        System.arraycopy(HEADER, 0, data, 0, HEADER.length);
        writeLittleEndian(data, HEADER.length, 2, 2);

        this.setOffset(HEADER.length + 2);
        this.setData(data);

        this.putByte(0, (byte)0x02);
        this.putByte(1, (byte)payloadLength);
    }

}
