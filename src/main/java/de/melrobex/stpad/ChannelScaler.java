/*
 * Holds the offset, span and scale of one sample channel and writes them as a 7-byte block: marker
 * byte 0xE0, a packed floating-point scale, then offset and span as shorts. createScale first
 * shrinks offset and span to fit the channel's limit, 0x7FFE for X and Y and 0xFFFE for every
 * other channel, and returns a Scale carrying the factor applied. write packs the separately set
 * scale field, not the factor createScale returned.
 */
package de.melrobex.stpad;

import java.nio.ByteBuffer;
import java.security.SignatureException;

public final class ChannelScaler
{

    private int offset;
    private int span;
    private float scale = 1.0f;

    public final Scale createScale(Channel channel)
    {
        float scale;

        switch (channel)
        {
        case X:
        case Y:
        {
            scale = this.fitToRange(0x7FFE);
            break;
        }
        default:
        {
            scale = this.fitToRange(0xFFFE);
            break;
        }
        }

        Scale result = new Scale();
        result.setScale(scale);

        return result;
    }

    private float fitToRange(int maxValue)
    {
        // fitToRange changes offset and span, so a second call finds both within the limit and
        // returns 1.0; set the span before calling createScale.
        int maxChannelValue = Math.max(this.offset, this.span);

        if (maxChannelValue > maxValue)
        {
            // Example: offset 1000 and span 0x10000 against limit 0x7FFE give a factor just under
            // 0.5, offset 499 and span 0x7FFE.
            final float scale = (float)maxValue / maxChannelValue;
            this.offset = (int)(this.offset * scale);
            this.span = maxValue;

            return scale;
        }

        return 1.0f;
    }

    public final void setScale(float scale)
    {
        this.scale = scale;
    }

    @SuppressWarnings("unused")
    public final void resetOffset(int offset)
    {
        this.offset = 0;
    }

    public final void setSpan(int span)
    {
        this.span = span;
    }

    public final void write(ByteBuffer buffer) throws SignatureException
    {
        buffer.put((byte)0xE0);
        float scaleValue = this.scale;

        // The upper bound is the largest value the packing holds, 2^15 times (1 + 2047/2048); the
        // lower bound is 2^-16, the smallest exponent the search below reaches.
        if (scaleValue < 1.52587890625E-05 || scaleValue == 0 || scaleValue > 65520)
        {
            throw new SignatureException("invalid channel scaling value: " + scaleValue);
        }

        int exponent = 15;

        // Searches from 2^15 down to 2^-16 for the largest power of two not above the value. For
        // example, 3.0 stops at exponent 1 and 1.0 at exponent 0.
        for (; exponent >= -16; --exponent)
        {
            if (scaleValue >= Math.pow(2, exponent))
            {
                break;
            }
        }

        scaleValue = scaleValue / (float)Math.pow(2, exponent);

        if (scaleValue < 1.0f || scaleValue >= 2.0f)
        {
            throw new SignatureException("invalid channel scaling mantissa: " + scaleValue);
        }

        byte exponentValue = (byte)(exponent + 16);

        if (exponentValue > 31)
        {
            throw new SignatureException("invalid channel scaling exponent: " + exponentValue);
        }

        // 5 bit exponent in the upper bits, 11 bit mantissa fraction in the lower bits
        short mantissaValue = (short)(Math.round((scaleValue - 1.0f) * 0x800) & 0x7FF);
        // Example: scale 3.0 has exponent 1 and mantissa 1.5, stored as 17 << 11 | 0x400 = 0x8C00.
        short scalingValue = (short)((exponentValue << 11) | mantissaValue);

        buffer.putShort(scalingValue);
        buffer.putShort((short)this.offset);
        buffer.putShort((short)this.span);
    }

    public enum Channel
    {

        /**
         * X-Axis.
         */
        X,
        /**
         * Y-Axis.
         */
        Y,
        T,
        F

    }

    public static final class Scale
    {

        private float scale;
        private int   offset;

        public final float getScale()
        {
            return this.scale;
        }

        public final void setScale(float scale)
        {
            this.scale = scale;
        }

        public final void setOffset(int offset)
        {
            this.offset = offset;
        }

        /**
         * The offset is added before scaling and the result rounded half up, so value 100, offset
         * 5 and scale 0.5 give 53; a scale of exactly 1.0 skips the float step.
         */
        public final int applyScale(int value)
        {
            if (this.scale == 1.0f)
            {
                return value + this.offset;
            }

            return Math.round((value + this.offset) * this.scale);
        }

    }

}
