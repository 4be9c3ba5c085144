/*
 * Adds an offset and some display flags and areas to the button registry. findButtonAt hit-tests a
 * rectangle against the buttons and shifts floating ones by the offset first.
 */
package de.melrobex.stpad;

import java.awt.Point;
import java.awt.Rectangle;

public final class OffsetButtonRegistry extends ButtonRegistry {

  /**
   * The same Point is used for the registry's whole life. setOffset changes its fields, so a Point
   * taken from getOffset follows later changes.
   */
  private final Point offset;
  private Rectangle clipBounds = null;
  private Rectangle maskBounds = null;
  private boolean active;
  private boolean centered;

  public OffsetButtonRegistry() {
    offset = new Point();
  }

  public final boolean isCentered() {
    return centered;
  }

  public final void setCentered(boolean centered) {
    this.centered = centered;
  }

  public final Rectangle getClipBounds() {
    return clipBounds;
  }

  public final void setClipBounds(final Rectangle clipBounds) {
    this.clipBounds = clipBounds;
  }

  public final Point getOffset() {
    return this.offset;
  }

  public final int getOffsetX() {
    return this.offset.x;
  }

  public final int getOffsetY() {
    return this.offset.y;
  }

  public final void setOffset(final int x, final int y) {
    this.offset.x = x;
    this.offset.y = y;
  }

  public final boolean isAtOffset(final int x, final int y) {
    return offset.x == x && offset.y == y;
  }

  public final boolean isActive() {
    return active;
  }

  public final void setActive(final boolean active) {
    this.active = active;
  }

  public final Button findButtonAt(final Rectangle testArea) {
    for (Button button : getButtons()) {
      Rectangle btnBounds = button.getBounds();
      // Floating buttons are shifted by minus the offset, and fixed ones are tested where they
      // are. Example: a floating button at x 100 with offset x 30 is tested at x 70.
      if (button.isFloating()) {
        // adjust floating button with offset
        btnBounds = new Rectangle(btnBounds.x - offset.x, btnBounds.y - offset.y, btnBounds.width, btnBounds.height);
      }
      if (testArea.intersects(btnBounds)) {
        // The first match in insertion order wins. The method returns null when no button
        // intersects.
        return button;
      }
    }
    return null;
  }

  public final Rectangle getMaskBounds() {
    return maskBounds;
  }

  public final void setMaskBounds(final Rectangle maskBounds) {
    this.maskBounds = maskBounds;
  }
}
