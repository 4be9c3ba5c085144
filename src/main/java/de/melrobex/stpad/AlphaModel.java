/*
 * Describes one pad family to the library by overriding the PadDevice capability queries, mostly
 * with constants. The RSA answers read flag 0x10 of the PadInfo passed to the constructor, and
 * resolution and pressure levels both return its sample rate. The model name depends on the model
 * type and, for type 31, on the connection type. Display rectangles are clipped to the pad size
 * and then snapped to multiples of 8.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

final class AlphaModel extends PadDevice
{
    AlphaModel(PadInfo padInfo, DriverType driverType)
    {
        super(padInfo, driverType);
    }

    @Override
    public final boolean supportsCompression()
    {
        return true;
    }

    @Override
    public final int getEncodingVersion()
    {
        return 0x03;
    }

    @Override
    public final String getModelName()
    {
        // Type 31 splits on connection type 1 versus any other value; a type with no case falls to
        // the default text, so type 40 gives "Unknown (Type 40)".
        switch (this.getModelType())
        {
        case 31:
        {
            if (this.getConnectionType() == 1)
            {
                return "Alpha USB";
            }

            return "Alpha HID";
        }

        case 32:
        {
            return "Alpha Serial";
        }

        case 33:
        {
            return "Alpha Ethernet";
        }

        default:
        {
            return (new StringBuilder("Unknown (Type ")).append(this.getModelType()).append(")").toString();
        }
        }
    }

    @Override
    public final boolean isRSAEnabled()
    {
        return this.getPadInfo().hasFlag(0x10);
    }

    @Override
    public final boolean isRSAPasswordSupported()
    {
        // Password support adds no condition of its own, so it is on exactly when flag 0x10 is
        // set.
        return this.isRSAEnabled();
    }

    @Override
    public final int getBufferLength()
    {
        return 0;
    }

    @Override
    public final boolean isCoordinatesInverted()
    {
        return true;
    }

    @Override
    public final int getCoordinateOffset()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getResolution()
    {
        return this.getPadInfo().getSampleRate();
    }

    @Override
    public final int getPressureLevels()
    {
        return this.getPadInfo().getSampleRate();
    }

    @Override
    public final boolean isSignInterruptible()
    {
        return false;
    }

    @Override
    public final boolean isSignatureOptimized()
    {
        return false;
    }

    @Override
    public final boolean isTouchSupported()
    {
        return true;
    }

    @Override
    public final Rectangle clipToDisplay(Rectangle rectangle)
    {
        // The intersection is written into the pad size rectangle itself, so the result never
        // reaches past the pad.
        Rectangle clipped = this.getPadInfo().getSizeRectangle();
        Rectangle2D.intersect(rectangle, clipped, clipped);
        // Each field is cut down to a multiple of 8: a request of (5, 10, 100, 50) inside a 320 by
        // 240 pad becomes (0, 8, 96, 48). Java's remainder keeps the sign, so a negative width
        // from a request with no overlap moves toward zero instead.
        clipped.x -= clipped.x % 8;
        clipped.y -= clipped.y % 8;
        clipped.width -= clipped.width % 8;
        clipped.height -= clipped.height % 8;

        return clipped;
    }

    @Override
    public final boolean isPenScrollSupported()
    {
        return false;
    }

    @Override
    public final boolean isBacklightAvailable()
    {
        return true;
    }

    @Override
    public final boolean isServiceMenuSupported()
    {
        return true;
    }

    @Override
    public final boolean isDisplayCalibrationSupported()
    {
        return true;
    }

}
