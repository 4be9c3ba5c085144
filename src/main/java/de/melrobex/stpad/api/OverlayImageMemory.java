/*
 * An image memory that reports itself only as the overlay buffer; it always passes id 2 to
 * ImageMemory with the given width and height.
 */
package de.melrobex.stpad.api;

final class OverlayImageMemory extends ImageMemory {
  OverlayImageMemory(final int width, final int height) {
    super(2, width, height);
  }

  @Override
  public final boolean isPermanentStore() {
    return false;
  }

  @Override
  public final boolean isForegroundBuffer() {
    return false;
  }

  @Override
  public final boolean isBackgroundBuffer() {
    return false;
  }

  @Override
  public final boolean isOverlayBuffer() {
    return true;
  }
}
