package de.melrobex.stpad;

/**
 * Pen type written as one code byte in the signature record. The codes are distinct single bits,
 * with zero for unknown.
 */
public enum PenTechnology
{
    /**
     * Unknown pen or pen type not specified.
     */
    UNKNOWN_UNSPECIFIED((byte)0x00),
    /**
     * Electromagnetic pen technology.
     */
    ELECTROMAGNETIC((byte)0x01),
    /**
     * Semiconductor pen technology.
     */
    SEMICONDUCTOR((byte)0x02),
    /**
     * Special pen with acceleration sensors.
     */
    SPECIAL_PEN_WITH_ACCELERATION_SENSORS((byte)0x04),
    /**
     * Special pen with optical sensors.
     */
    SPECIAL_PEN_WITH_OPTICAL_SENSORS((byte)0x08);

    private byte code;

    PenTechnology(byte code)
    {
        this.code = code;
    }

    /**
     * Returns the code.
     *
     * @return
     */
    public final byte getCode()
    {
        return this.code;
    }

}
