/*
 * Answers the PadDevice capability queries for another pad family, mostly with constants. The
 * answers taken from the PadInfo are RSA through flag 0x10, pen scroll through flag 0x4000, and
 * resolution and pressure levels, which both return its sample rate. Buffer length depends on the
 * isMinVersion check. Display rectangles are only intersected with the pad size, with no snapping.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

final class DeltaModel extends PadDevice
{
    DeltaModel(PadInfo padInfo, DriverType driverType)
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
        // Model type 21 splits on connection type 1 versus any other value; unlisted types produce
        // "Unknown (Type n)".
        switch (this.getModelType())
        {
        case 21:
        {
            if (this.getConnectionType() == 1)
            {
                return "Delta USB";
            }

            return "Delta HID";
        }

        case 22:
        {
            return "Delta Serial";
        }

        case 23:
        {
            return "Delta Ethernet";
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
        // Pads passing isMinVersion(1, 8) report 32; every other pad reports 16.
        if (this.isMinVersion(1, 8))
        {
            return 32;
        }

        return 16;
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
        // The intersection is written into the pad size rectangle; with no overlap its width or
        // height comes out negative, and nothing here clamps it.
        Rectangle clipped = this.getPadInfo().getSizeRectangle();
        Rectangle2D.intersect(rectangle, clipped, clipped);

        return clipped;
    }

    @Override
    public final boolean isPenScrollSupported()
    {
        // Unlike the RSA query, pen scroll is read from flag 0x4000.
        return this.getPadInfo().hasFlag(0x4000);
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
