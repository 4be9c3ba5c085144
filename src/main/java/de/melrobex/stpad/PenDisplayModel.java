/*
 * Describes a pen display rather than a pad: every answer is a constant independent of the
 * PadInfo, and every optional capability reports false. Resolution and pressure levels are both
 * 1024. clipToDisplay throws, so code that clips rectangles has to skip this model, which
 * isModelPenDisplay identifies.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Rectangle;

final class PenDisplayModel extends PadDevice
{
    PenDisplayModel(PadInfo padInfo, DriverType driverType)
    {
        super(padInfo, driverType);
    }

    @Override
    public final String getModelName()
    {
        return "Pen Display";
    }

    @Override
    public final boolean isModelPenDisplay()
    {
        return true;
    }

    @Override
    public final boolean isRSAEnabled()
    {
        return false;
    }

    @Override
    public final boolean isRSAPasswordSupported()
    {
        return false;
    }

    @Override
    public final int getBufferLength()
    {
        return 0;
    }

    @Override
    public final boolean isCoordinatesInverted()
    {
        return false;
    }

    @Override
    public final boolean supportsFeature(int featureId)
    {
        // Returns false for any feature id.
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
        // A fixed value, unlike the pad models that take resolution from the PadInfo sample rate.
        return 1024;
    }

    @Override
    public final int getPressureLevels()
    {
        return 1024;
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
        return false;
    }

    @Override
    public final Rectangle clipToDisplay(Rectangle rectangle)
    {
        // Throws for every argument, null included.
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isPenScrollSupported()
    {
        return false;
    }

    @Override
    public final boolean isBacklightAvailable()
    {
        return false;
    }

    @Override
    public final boolean isServiceMenuSupported()
    {
        return false;
    }

    @Override
    public final boolean isDisplayCalibrationSupported()
    {
        return false;
    }

}
