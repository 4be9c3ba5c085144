/*
 * Abstract base holding the answers both Omega variants share: model name, non-inverted
 * coordinates, touch and backlight support, no pen scroll or signature optimization, and fixed
 * coordinate offset, resolution and pressure level constants. Subclasses supply the RSA, buffer,
 * clipping, interrupt and service menu answers. Display calibration follows hasDisplay.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

abstract class OmegaModel extends PadDevice
{
    OmegaModel(PadInfo padInfo, DriverType driverType)
    {
        super(padInfo, driverType);
    }

    @Override
    public final int[] getPermanentMemoryIds()
    {
        // The memory ids are the only shared answer that reads the PadInfo, through its top-margin
        // value.
        return SigPadUtils.getIncrementalArray(this.getPadInfo().getTopMargin(), 1);
    }

    @Override
    public final String getModelName()
    {
        // Types 11 and 12 are named; type 11 is USB only for connection type 1.
        switch (this.getModelType())
        {
        case 11:
        {
            if (this.getConnectionType() == 1)
            {
                return "Omega USB";
            }

            return "Omega HID";
        }

        case 12:
        {
            return "Omega Serial";
        }

        default:
        {
            return (new StringBuilder("Unknown (Type ")).append(this.getModelType()).append(")").toString();
        }
        }
    }

    @Override
    public final boolean isCoordinatesInverted()
    {
        return false;
    }

    @Override
    public final int getCoordinateOffset()
    {
        // These three constants ignore the PadInfo, unlike the models that return its sample rate.
        return 0x0BA8;
    }

    @Override
    public final int getResolution()
    {
        return 0x15B8;
    }

    @Override
    public final int getPressureLevels()
    {
        return 0x0400;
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
    public final boolean isDisplayCalibrationSupported()
    {
        return this.hasDisplay();
    }

}
