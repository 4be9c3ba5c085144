package de.melrobex.stpad;

/**
 * A frame as it goes over the wire in both directions: the 6-byte header 00 FF FF FF FF FE, the
 * payload length as a little-endian short, then the payload. Positions of the put methods count
 * from the start of the payload, and {@link #remaining()} is the payload length, which is also
 * the length the device acknowledges.
 */
class FramedMessage extends OffsetBuffer {

    static final byte[] HEADER = new byte[]{0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};

    /**
     * Bytes before the payload: the header and the length field.
     */
    static final int PREFIX = HEADER.length + 2;

    /**
     * The largest image data frame of the devices without their own frame size: one packet.
     */
    static int maxPayload = 63;

    FramedMessage() {
    }

    /**
     * Creates a frame for a payload of the given length, to be filled with the put methods.
     */
    FramedMessage(int payloadLength) {
        byte[] data = new byte[PREFIX + payloadLength];
        System.arraycopy(HEADER, 0, data, 0, HEADER.length);
        writeLittleEndian(data, HEADER.length, payloadLength, 2);
        setData(data);
        setOffset(PREFIX);
    }

    /**
     * Creates a frame that carries the payload of the message. A message that is a frame itself
     * is not framed twice.
     */
    FramedMessage(OffsetBuffer message) {
        this(message.remaining());
        putBytes(0, message.getPayload());
    }
}
