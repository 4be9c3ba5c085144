/*
 * Pairs an image with the x and y coordinates it belongs at. The fields never change after
 * construction, but the image is held by reference and may be null.
 */
package de.melrobex.stpad.api;

import java.awt.image.BufferedImage;

final class PositionedImage {
  private final int x;

  private final int y;

  private final BufferedImage image;

  PositionedImage(final int x, final int y, final BufferedImage image) {
    this.x = x;
    this.y = y;
    this.image = image;
  }

  final int getX() {
    return x;
  }

  final int getY() {
    return y;
  }

  final BufferedImage getImage() {
    return image;
  }
}
