/*
 * Builds a framed packet whose payload, placed after the frame header, starts with type byte 0x02
 * and a one-byte length.
 */
package de.melrobex.stpad;

final class HeaderPacket extends FramedMessage
{
    HeaderPacket(int payloadLength)
    {
        byte[] data = new byte[PREFIX + payloadLength];
        System.arraycopy(HEADER, 0, data, 0, HEADER.length);
        writeLittleEndian(data, HEADER.length, 2, 2);

        this.setOffset(PREFIX);
        this.setData(data);

        this.putByte(0, (byte)0x02);
        // A payloadLength above 255 is cut to its low byte.
        this.putByte(1, (byte)payloadLength);
    }

}
