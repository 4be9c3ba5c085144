/*
 * Completes the shared Omega base for a variant in which RSA, password and interrupt support each
 * need a firmware threshold. It reports a buffer length of 0 and never offers the service menu.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

final class OmegaRsaModel extends OmegaModel
{
    OmegaRsaModel(PadInfo padInfo, DriverType driverType)
    {
        super(padInfo, driverType);
    }

    @Override
    public final boolean isRSAEnabled()
    {
        return this.getPadInfo().hasFlag(0x10) && this.isMinVersion(1, 25);
    }

    @Override
    public final boolean isRSAPasswordSupported()
    {
        // Password support needs both RSA conditions, flag 0x10 and version 1.25, and also version
        // 1.28.
        return this.isRSAEnabled() && this.isMinVersion(1, 28);
    }

    @Override
    public final int getBufferLength()
    {
        return 0;
    }

    @Override
    public final Rectangle clipToDisplay(Rectangle rectangle)
    {
        Rectangle clipped = this.getPadInfo().getSizeRectangle();
        Rectangle2D.intersect(rectangle, clipped, clipped);
        // After the intersection, each field is cut down to a multiple of 8, as for the Alpha
        // pads.
        clipped.x -= clipped.x % 8;
        clipped.y -= clipped.y % 8;
        clipped.width -= clipped.width % 8;
        clipped.height -= clipped.height % 8;

        return clipped;
    }

    @Override
    public final boolean isSignInterruptible()
    {
        return this.isMinVersion(1, 38);
    }

    @Override
    public final boolean isServiceMenuSupported()
    {
        return false;
    }

}
