package de.melrobex.stpad;

import java.nio.ByteBuffer;
import java.security.SignatureException;

/**
 * One sample, written as four shorts: X, Y, time and pressure.
 */
public final class SamplePoint
{
    private int x;
    private int y;
    private int time;
    private int pressure;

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
     * @return the time
     */
    public final int getTime()
    {
        return this.time;
    }

    /**
     * @param time the time to set
     */
    public final void setTime(int time)
    {
        this.time = time;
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
        // Time and pressure are written as given, cut to 16 bits and without the marker bit.
        buffer.putShort((short)this.time);
        buffer.putShort((short)this.pressure);
    }

}
