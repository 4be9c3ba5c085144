/*
 * An image memory that reports itself as a permanent store and as none of the buffer kinds. It
 * passes the caller's id, width and height to ImageMemory unchanged.
 */
package de.melrobex.stpad.api;

final class PermanentImageMemory extends ImageMemory {

  PermanentImageMemory(final int id, final int width, final int height) {
    super(id, width, height);
  }

  @Override
  public final boolean isPermanentStore() {
    return true;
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
    return false;
  }
}
