/*
 * Answers the PadDevice capability queries for a pad family whose features grow with firmware:
 * buffer length, optimized signatures and the service menu each switch on at a different
 * isMinVersion threshold. RSA reads flag 0x10 of the PadInfo, and resolution and pressure levels
 * both return its sample rate. Display calibration follows hasDisplay, rectangles are intersected
 * with the pad size without snapping, and coordinates are not inverted.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

final class GammaModel extends PadDevice
{
    GammaModel(PadInfo padInfo, DriverType driverType)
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
        // Only types 15 and 16 are named; type 15 is USB for connection type 1 and HID otherwise.
        switch (this.getModelType())
        {
        case 15:
        {
            if (this.getConnectionType() == 1)
            {
                return "Gamma USB";
            }

            return "Gamma HID";
        }

        case 16:
        {
            return "Gamma Serial";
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
        return this.isRSAEnabled();
    }

    @Override
    public final int getBufferLength()
    {
        // Version 1.10 or later per isMinVersion gives 32, everything else 16.
        if (this.isMinVersion(1, 10))
        {
            return 32;
        }

        return 16;
    }

    @Override
    public final boolean isCoordinatesInverted()
    {
        return false;
    }

    @Override
    public final int getCoordinateOffset()
    {
        return 0;
    }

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
        // Threshold 1.11 is separate from the buffer threshold, so a pad at 1.10 has the larger
        // buffer without optimization.
        return this.isMinVersion(1, 11);
    }

    @Override
    public final boolean isTouchSupported()
    {
        return true;
    }

    @Override
    public final Rectangle clipToDisplay(Rectangle rectangle)
    {
        Rectangle clipped = this.getPadInfo().getSizeRectangle();
        Rectangle2D.intersect(rectangle, clipped, clipped);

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
        // The service menu needs only 1.6, the lowest threshold in this class.
        return this.isMinVersion(1, 6);
    }

    @Override
    public final boolean isDisplayCalibrationSupported()
    {
        return this.hasDisplay();
    }

}
