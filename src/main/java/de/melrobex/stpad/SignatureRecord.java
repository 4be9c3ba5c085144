/*
 * Writes one signature's header into a ByteBuffer in a fixed field order. All fields except the
 * sample count follow the buffer's byte order. The timestamp and all four scalers must be set
 * beforehand, and a scaler's SignatureException stops the write midway.
 */
package de.melrobex.stpad;

import java.nio.ByteBuffer;
import java.security.SignatureException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;

/**
 * Per-signature header holding the representation length, capture time, pen type, four channel
 * scalings and the sample count.
 */
public final class SignatureRecord
{

    private int representationLength;
    private LocalDateTime timestamp;
    /**
     * No setter exists for the pen type or the two reserved fields, so they are written as code
     * 0x00 and zeros.
     */
    private PenTechnology penType = PenTechnology.UNKNOWN_UNSPECIFIED;
    private int reserved1 = 0;
    private int reserved2 = 0;
    private int sampleCount;
    private ChannelScaler xScale;
    private ChannelScaler yScale;
    private ChannelScaler timeScale;
    private ChannelScaler pressureScale;

    public final void setRepresentationLength(int representationLength)
    {
        this.representationLength = representationLength;
    }

    public final void setTimestamp(LocalDateTime timestamp)
    {
        this.timestamp = timestamp;
    }

    public final void setSampleCount(int sampleCount)
    {
        this.sampleCount = sampleCount;
    }

    public final void setXScale(ChannelScaler xScale)
    {
        this.xScale = xScale;
    }

    public final void setYScale(ChannelScaler yScale)
    {
        this.yScale = yScale;
    }

    public final void setTimeScale(ChannelScaler timeScale)
    {
        this.timeScale = timeScale;
    }

    public final void setPressureScale(ChannelScaler pressureScale)
    {
        this.pressureScale = pressureScale;
    }

    public final void write(ByteBuffer buffer) throws SignatureException
    {
        buffer.putInt(this.representationLength);
        buffer.putShort((short)this.timestamp.getYear());
        buffer.put((byte)this.timestamp.getMonthValue());
        buffer.put((byte)this.timestamp.getDayOfMonth());
        buffer.put((byte)this.timestamp.getHour());
        buffer.put((byte)this.timestamp.getMinute());
        buffer.put((byte)this.timestamp.getSecond());
        // MILLI_OF_SECOND gives the millisecond part, 0 to 999, so the whole timestamp takes 9
        // bytes.
        buffer.putShort((short)this.timestamp.get(ChronoField.MILLI_OF_SECOND));
        buffer.put(this.penType.getCode());
        buffer.putShort((short)this.reserved1);
        buffer.putShort((short)this.reserved2);

        buffer.put((byte)0x00);
        buffer.putShort((short)0xC140);

        // The order is fixed: X, Y, time, pressure. All four scalers must be set before writing.
        this.xScale.write(buffer);
        this.yScale.write(buffer);
        this.timeScale.write(buffer);
        this.pressureScale.write(buffer);

        // The count takes three bytes, high byte first whatever the buffer order: 70000 (0x011170)
        // becomes 0x01, 0x11, 0x70, and counts above 0xFFFFFF lose their top bits.
        buffer.put((byte)(this.sampleCount >> 0x10));
        buffer.put((byte)(this.sampleCount >> 0x08));
        buffer.put((byte)this.sampleCount);
    }

}
