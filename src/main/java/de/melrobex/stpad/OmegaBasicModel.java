/*
 * Completes the shared Omega base for a variant with compression, encoding version 0x03 and a
 * fixed buffer length of 0x10. RSA comes from flag 0x10 with no version check, and rectangles are
 * clipped to the pad size without snapping.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

final class OmegaBasicModel extends OmegaModel
{
    OmegaBasicModel(PadInfo padInfo, DriverType driverType)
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
        return 0x10;
    }

    @Override
    public final Rectangle clipToDisplay(Rectangle rectangle)
    {
        Rectangle clipped = this.getPadInfo().getSizeRectangle();
        Rectangle2D.intersect(rectangle, clipped, clipped);

        return clipped;
    }

    @Override
    public final boolean isSignInterruptible()
    {
        return false;
    }

    @Override
    public final boolean isServiceMenuSupported()
    {
        // Version 2.3 is the only firmware condition in this variant.
        return this.isMinVersion(2, 3);
    }

}
