/*
 * Holds one hotspot button: an id, a private copy of its area, whether it is fixed or floating,
 * and a status that can change and starts as INACTIVE.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Rectangle;

public final class Button {

  private final int id;
  private final Rectangle bounds;
  private final boolean fixed;
  private HotSpotStatus status;

  public Button(final int buttonId, final Rectangle buttonArea, final boolean isFixed) {
    this.id = buttonId;
    // Copies the rectangle, so later edits to the caller's buttonArea do not move the button.
    this.bounds = new Rectangle(buttonArea);
    this.fixed = isFixed;
    this.status = HotSpotStatus.INACTIVE;
  }

  public final int getId() {
    return id;
  }

  public final boolean isFixed() {
    return fixed;
  }

  public final boolean isFloating() {
    return !fixed;
  }

  /**
   * Returns the stored copy itself, so changing the result changes this button's area as
   * OffsetButtonRegistry sees it in hit tests.
   */
  public final Rectangle getBounds() {
    return bounds;
  }

  public final HotSpotStatus getStatus() {
    return status;
  }

  public final void setStatus(final HotSpotStatus status) {
    this.status = status;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Button [id=");
    builder.append(id);
    builder.append(", bounds=");
    builder.append(bounds);
    builder.append(", fixed=");
    builder.append(fixed);
    builder.append(", status=");
    builder.append(status);
    builder.append("]");
    return builder.toString();
  }
}
