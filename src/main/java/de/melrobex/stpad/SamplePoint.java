package de.melrobex.stpad;

import java.nio.ByteBuffer;
import java.security.SignatureException;

/**
 * One sample, written as four shorts: X, Y, pressure and tilt.
 */
public final class SamplePoint
{
    private int x;
    private int y;
    private int pressure;
    private int tilt;

    /**
     * @return the x
     */
    public final int getX()
    {
        return this.x;
    }

    /**
     * @param x the x to set
     */
    public final void setX(int x)
    {
        this.x = x;
    }

    /**
     * @return the y
     */
    public final int getY()
    {
        return this.y;
    }

    /**
     * @param y the y to set
     */
    public final void setY(int y)
    {
        this.y = y;
    }

    /**
     * @return the pressure
     */
    public final int getPressure()
    {
        return this.pressure;
    }

    /**
     * @param pressure the pressure to set
     */
    public final void setPressure(int pressure)
    {
        this.pressure = pressure;
    }

    /**
     * @return the tilt
     */
    public final int getTilt()
    {
        return this.tilt;
    }

    /**
     * @param tilt the tilt to set
     */
    public final void setTilt(int tilt)
    {
        this.tilt = tilt;
    }

    public final void write(ByteBuffer buffer) throws SignatureException
    {
        // Coordinates must be non-negative. The top bit of X and Y is forced to 1 below, so only
        // values up to 0x7FFF survive intact.
        if (this.x < 0)
        {
            throw new SignatureException("invalid X channel value: " + this.x);
        }

        if (this.y < 0)
        {
            throw new SignatureException("invalid Y channel value: " + this.y);
        }

        buffer.putShort((short)(this.x | 0x8000));
        buffer.putShort((short)(this.y | 0x8000));
        // Pressure and tilt are written as given, cut to 16 bits and without the marker bit.
        buffer.putShort((short)this.pressure);
        buffer.putShort((short)this.tilt);
    }

}
