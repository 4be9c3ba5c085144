package de.melrobex.stpad.api;

import de.melrobex.stpad.control.SWTUtil;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.security.SignatureException;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * The SWT twin of {@link SignatureGraphics}: the same drawing with SWT colours, images, points and
 * rectangles. It draws through a {@link SignatureGraphics}, which in capture mode registers with
 * the {@link SigPadApi} for the live points and shows the watermark by the same rule; the result
 * is copied onto the SWT {@link GC}.
 */
public final class SignatureGraphicsSWT {

  private final Display display;

  private final SignatureGraphics graphics;

  /** Size of the target in capture mode. */
  private final int width, height;

  /** Standby image; the caller owns and disposes it. */
  private Image standbyImage = null;

  /**
   * Sign data mode: draws stored signature data with {@link #drawSignature(GC, int, int)}.
   *
   * @param display the display of the SWT target
   */
  public SignatureGraphicsSWT(final Display display) {
    this.display = display;
    this.graphics = new SignatureGraphics();
    this.width = 0;
    this.height = 0;
  }

  /**
   * Capture mode: draws the mirrored pad with {@link #drawImage(GC)}.
   *
   * @param display the display of the SWT target
   * @param api - pad delegate
   * @param width - width in pixels of the target
   * @param height - height in pixels of the target
   */
  public SignatureGraphicsSWT(final Display display, final SigPadApi api, final int width, final int height) {
    this.display = display;
    this.graphics = new SignatureGraphics(api, width, height);
    this.width = width;
    this.height = height;
  }

  private Color toSWT(final java.awt.Color color) {
    return color == null ? null : new Color(display, color.getRed(), color.getGreen(), color.getBlue());
  }

  private static java.awt.Color toAWT(final Color color) {
    return color == null ? null : new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
  }

  private static BufferedImage toAWT(final Image image) {
    return image == null ? null : SWTUtil.toAWTImage(image.getImageData());
  }

  /** Copies the image onto the GC at 0, 0. */
  private void copy(final BufferedImage image, final GC gc) {
    final Image img = new Image(display, SWTUtil.toSWTImage(image));
    try {
      gc.drawImage(img, 0, 0);
    } finally {
      img.dispose();
    }
  }

  /**
   * Draws the background, the overlay and the signature in capture mode.
   *
   * @param gc - target of the painting
   */
  public void drawImage(final GC gc) {
    final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();
    try {
      graphics.drawImage(g);
    } finally {
      g.dispose();
    }
    copy(image, gc);
  }

  /**
   * Draws the signature at the offset, scaled to the given size, in sign data mode. The margin
   * around it keeps the GC's background.
   *
   * @param gc - target of the painting
   * @param width - destination width
   * @param height - destination height
   */
  public void drawSignature(final GC gc, final int width, final int height) {
    final BufferedImage image = new BufferedImage(width + 2 * Math.round(graphics.getOffsetX()),
        height + 2 * Math.round(graphics.getOffsetY()), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = image.createGraphics();
    try {
      graphics.drawSignature(g, width, height);
    } finally {
      g.dispose();
    }
    copy(image, gc);
  }

  /** Unregisters from the pad. The standby image is left to its owner. */
  public void dispose() {
    graphics.dispose();
  }

  public Rectangle toOverlay(final int x, final int y, final int width, final int height) {
    return SWTUtil.toSWTRectangle(graphics.toOverlay(x, y, width, height));
  }

  public Point toOverlay(final int x, final int y) {
    final java.awt.Point p = graphics.toOverlay(x, y);
    return new Point(p.x, p.y);
  }

  public Point toPadDisplay(final int x, final int y) {
    final java.awt.Point p = graphics.toPadDisplay(x, y);
    return new Point(p.x, p.y);
  }

  public Point getScrollPosition() {
    final java.awt.Point p = graphics.getScrollPosition();
    return new Point(p.x, p.y);
  }

  public void setScrollPosition(final Point point) {
    graphics.setScrollPosition(point.x, point.y);
  }

  /** @return the overlay area in pad pixels, or null */
  public Rectangle getOverlayArea() {
    final java.awt.Rectangle area = graphics.getOverlayArea();
    return area == null ? null : SWTUtil.toSWTRectangle(area);
  }

  /** @param area the overlay area in pad pixels, null for none */
  public void setOverlayArea(final Rectangle area) {
    graphics.setOverlayArea(area == null ? null : SWTUtil.toAWTRectangle(area));
  }

  public void invertImage(final int x, final int y, final int w, final int h) {
    graphics.invertImage(x, y, w, h);
  }

  public void setOffsetX(final float offsetX) {
    graphics.setOffsetX(offsetX);
  }

  public void setOffsetY(final float offsetY) {
    graphics.setOffsetY(offsetY);
  }

  public Color getBackgroundColor() {
    return toSWT(graphics.getBackgroundColor());
  }

  public void setBackgroundColor(final Color color) {
    graphics.setBackgroundColor(toAWT(color));
  }

  public Color getPenColor() {
    return toSWT(graphics.getPenColor());
  }

  public void setPenColor(final Color color) {
    graphics.setPenColor(toAWT(color));
  }

  public Color getBorderColor() {
    return toSWT(graphics.getBorderColor());
  }

  public void setBorderColor(final Color color) {
    graphics.setBorderColor(toAWT(color));
  }

  public boolean isColorAdjust() {
    return graphics.isColorAdjust();
  }

  public void setColorAdjust(final boolean on) {
    graphics.setColorAdjust(on);
  }

  public float getMinPenWidth() {
    return graphics.getMinPenWidth();
  }

  public void setMinPenWidth(final float width) {
    graphics.setMinPenWidth(width);
  }

  public float getMaxPenWidth() {
    return graphics.getMaxPenWidth();
  }

  public void setMaxPenWidth(final float width) {
    graphics.setMaxPenWidth(width);
  }

  public Image getStandbyImage() {
    return standbyImage;
  }

  public void setStandbyImage(final Image image) {
    standbyImage = image;
    graphics.setStandbyImage(toAWT(image));
  }

  public void showStandbyImage() {
    graphics.showStandbyImage();
  }

  public void clearScreen() {
    graphics.clearScreen();
  }

  public void clearBackground() {
    graphics.clearBackground();
  }

  public void clearOverlay() {
    graphics.clearOverlay();
  }

  /** Copies the pixels of the image onto the background; the image may be disposed afterwards. */
  public void setImage(final int x, final int y, final Image image) {
    graphics.setImage(x, y, toAWT(image));
  }

  /** Copies the pixels of the image onto the overlay; the image may be disposed afterwards. */
  public void setOverlayImage(final int x, final int y, final Image image) {
    graphics.setOverlayImage(x, y, toAWT(image));
  }

  public void resetSignData() {
    graphics.resetSignData();
  }

  public void resetSignData(final int strokeId) {
    graphics.resetSignData(strokeId);
  }

  public void setSignatureData(final byte[] signatureData) throws SignatureException {
    graphics.setSignatureData(signatureData);
  }

  public void setSignatureBounds(final Rectangle2D.Float bounds) {
    graphics.setSignatureBounds(bounds);
  }

  public void setPressureLevels(final int levels) {
    graphics.setPressureLevels(levels);
  }

  public boolean addSignData(final SignaturePoint point, final int strokeId) {
    return graphics.addSignData(point, strokeId);
  }
}
