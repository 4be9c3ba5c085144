/*
 * Holds one pad area's fixed identity (id, bounds, fixed flag, optional scroll direction) next to
 * mutable flags for active, invert, highlight and press status, which callers set and read through
 * package-private accessors. A hotspot is a scroll hotspot exactly when it carries a scroll
 * direction, and movable exactly when it is not fixed.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.ScrollDirection;

import java.awt.Rectangle;

/**
 * A rectangular pad area known by id. It starts active and in invert mode, not highlighted, with status
 * INACTIVE.
 */
final class Hotspot {

    private final int id;
    private final Rectangle bounds;
    private final ScrollDirection scrollDirection;
    private final boolean fixed;
    private boolean inverted;
    private boolean active;
    private boolean highlighted;
    private HotSpotStatus status;

    /**
     * Every constructor ends here, so null bounds are always rejected.
     */
    private Hotspot(int id, Rectangle bounds, boolean fixed, ScrollDirection scrollDirection) {
        if (bounds == null) {
            throw new IllegalArgumentException("bounds must not be null");
        }

        this.id = id;
        this.bounds = bounds;
        this.scrollDirection = scrollDirection;
        this.inverted = true;
        this.active = true;
        this.highlighted = false;
        this.status = HotSpotStatus.INACTIVE;
        this.fixed = fixed;
    }

    /**
     * Scroll hotspots are always fixed. The null check for the direction has to follow the
     * this(...) call, which Java requires to come first, so the object is built before the
     * exception is thrown.
     */
    Hotspot(int id, Rectangle bounds, ScrollDirection scrollDirection) {
        this(id, bounds, true, scrollDirection);

        if (scrollDirection == null) {
            throw new IllegalArgumentException("scrollDirection must not be null");
        }
    }

    /**
     * These hotspots have no scroll direction, so isScrollHotSpot returns false.
     */
    Hotspot(int id, Rectangle bounds, boolean fixed) {
        this(id, bounds, fixed, null);
    }

    public final int getId() {
        return id;
    }

    /**
     * Returns the stored Rectangle itself, so changing it also changes the hotspot's area.
     */
    final Rectangle getRectangle() {
        return bounds;
    }

    final boolean isInvertMode() {
        return inverted;
    }

    final void setInvertMode(boolean inverted) {
        this.inverted = inverted;
    }

    final boolean isHighlighted() {
        return highlighted;
    }

    final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    final HotSpotStatus getStatus() {
        return status;
    }

    final void setStatus(HotSpotStatus status) {
        this.status = status;
    }

    final boolean isActive() {
        return active;
    }

    final void setActive(boolean active) {
        this.active = active;
    }

    final boolean isScrollHotSpot() {
        return this.scrollDirection != null;
    }

    final boolean isFixed() {
        return this.fixed;
    }

    final boolean isMovable() {
        return !this.fixed;
    }

    final ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    @Override
    public final String toString() {
        // The id, fixed and highlighted values are left out of this text.
        StringBuilder builder = new StringBuilder();
        builder.append("Hotspot [active=");
        builder.append(active);
        builder.append(", invert=");
        builder.append(inverted);
        builder.append(", status=");
        builder.append(status);
        builder.append(", scrollDirection=");
        builder.append(scrollDirection);
        builder.append(", bounds=");
        builder.append(bounds);
        builder.append("]");

        return builder.toString();
    }
}
