/*
 * Holds an image together with its rectangle on the pad and a store id. The image-only constructor
 * derives the bounds from the image size and uses store id -1. The rectangle constructor keeps the
 * given rectangle and accepts a null image. The copy constructor copies the rectangle and passes
 * the image through SigPadUtils.cloneImage. Equality compares store id, bounds and actual pixel
 * data, and hashCode stays consistent with that by using only the image's size and type.
 */
package de.melrobex.stpad.api;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Objects;

final class ImageStruct {
  private final Rectangle bounds;

  private final int storeId;
  private final BufferedImage image;

  /**
   * Only the rectangle is checked here; the image may be null, and the store id is stored as
   * given.
   */
  ImageStruct(final Rectangle rect, final int storeId, final BufferedImage img) {
    if (rect == null) {
      throw new IllegalArgumentException("The parameter rect must not be null!");
    }
    this.bounds = rect;

    this.storeId = storeId;
    this.image = img;
  }

  ImageStruct(final int x, final int y, final BufferedImage img) {
    if (img == null) {
      throw new IllegalArgumentException("The parameter img must not be null!");
    }

    // Bounds come from the image size, e.g. a 100x40 image at (5,10) gives right 105 and bottom 50.
    this.bounds = new Rectangle(x, y, img.getWidth(), img.getHeight());
    this.storeId = -1;
    this.image = img;
  }

  ImageStruct(final ImageStruct o) {
    // A new Rectangle, so later changes to either struct's bounds do not reach the other.
    this.bounds = new Rectangle(o.bounds);
    this.storeId = o.storeId;
    this.image = SigPadUtils.cloneImage(o.image);
  }

  final int getX() {
    return bounds.x;
  }

  final int getY() {
    return bounds.y;
  }

  final int getRight() {
    return bounds.x + bounds.width;
  }

  final int getBottom() {
    return bounds.y + bounds.height;
  }

  final int getWidth() {
    return bounds.width;
  }

  final int getHeight() {
    return bounds.height;
  }

  final BufferedImage getImage() {
    return (image);
  }

  final int getStoreId() {
    return (storeId);
  }

  /**
   * Returns the internal rectangle itself. Changing it through this reference alters this struct's
   * coordinates, equality and hash code.
   */
  final Rectangle getBounds() {
    return bounds;
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ImageStruct [rect=").append(bounds).append(", img=").append(image).append(", storeId=")
        .append(storeId).append("]");
    return builder.toString();
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    // Size and type only, which equal images share, as equals compares pixels and not identity.
    result = prime * result + ((image == null) ? 0 : Objects.hash(image.getWidth(), image.getHeight(), image.getType()));
    result = prime * result + ((bounds == null) ? 0 : bounds.hashCode());
    result = prime * result + storeId;
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ImageStruct other = (ImageStruct) obj;
    if (image == null) {
      if (other.image != null)
        return false;
    } else if (other.image == null) {
      if (image != null) {
        return false;
      }
    } else {
      // Size and type are compared first, so the pixel arrays compared below have matching layout
      // and mismatches return cheaply.
      if (image.getWidth() != other.image.getWidth() || image.getHeight() != other.image.getHeight()
          || image.getType() != other.image.getType()) {
        return false;
      }

      // getData copies the whole raster and getPixels returns every band's samples. The comparison
      // therefore covers each channel, at a cost that grows with the image area.
      final int[] pixels = image.getData().getPixels(0, 0, image.getWidth(), image.getHeight(), (int[]) null);
      final int[] otherPixels = other.image.getData().getPixels(0, 0, other.image.getWidth(), other.image.getHeight(),
          (int[]) null);

      if (!Arrays.equals(pixels, otherPixels)) {
        return false;
      }
    }
    if (bounds == null) {
      if (other.bounds != null)
        return false;
    } else if (!bounds.equals(other.bounds))
      return false;
    if (storeId != other.storeId)
      return false;
    return true;
  }
}
