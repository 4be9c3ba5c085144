package de.melrobex.stpad.control;

import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Rectangle;

/**
 * A hot spot of the pad as the SignatureWidget shows it, managed by the HotSpotManager.
 */
final class HotSpotOverlay {
    private final int id;
    private final boolean moving;
    private Rectangle padBounds = null;
    private Rectangle displayBounds = null;
    private HotSpotStatus status = HotSpotStatus.INACTIVE;
    private boolean highlighted = false;
    private boolean active = true;
    private boolean mouseActive = true;

    /**
     * Creates a new hot spot.
     * @param id the hot spot ID
     * @param moving true if the hot spot moves with the scrolled content
     */
    HotSpotOverlay(int id, boolean moving) {
        this.id = id;
        this.moving = moving;
    }

    final int getId() {
        return id;
    }

    /**
     * Gets whether the hot spot moves with the scrolled content, beneath the overlay area.
     * @return true for a moving hot spot
     */
    final boolean isMoving() {
        return moving;
    }

    /**
     * Sets the bounds in pad display pixels.
     * @param bounds the bounds on the pad
     */
    final void setBounds(Rectangle bounds) {
        padBounds = bounds;
    }

    final Rectangle getPadBounds() {
        return padBounds;
    }

    /**
     * Sets the bounds in pixels of the widget, without scrolling.
     * @param bounds the bounds on the widget
     */
    final void setOverlayBounds(Rectangle bounds) {
        displayBounds = bounds;
    }

    final Rectangle getDisplayBounds() {
        return displayBounds;
    }

    final HotSpotStatus getStatus() {
        return status;
    }

    final void setStatus(HotSpotStatus status) {
        this.status = status;
    }

    final boolean isHighlighted() {
        return highlighted;
    }

    final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Gets whether the pad has the hot spot active.
     * @return true if active
     */
    final boolean isActive() {
        return active;
    }

    final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Gets whether the hot spot takes mouse input in the widget.
     * @return true if mouse input is on
     */
    final boolean isMouseActive() {
        return mouseActive;
    }

    final void setMouseActive(boolean mouseActive) {
        this.mouseActive = mouseActive;
    }

    /**
     * Gets whether a click reaches the hot spot: it is active and takes mouse input.
     * @return true if clickable
     */
    final boolean isClickable() {
        return active && mouseActive;
    }
}
