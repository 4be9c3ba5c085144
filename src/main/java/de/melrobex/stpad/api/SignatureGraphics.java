package de.melrobex.stpad.api;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.api.events.SignPoint;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Draws captured or loaded signatures onto a {@link Graphics}. Holds all properties for drawing
 * like pen width, pen color, etc.
 */
public final class SignatureGraphics extends SignatureInputTarget {

  /** Synchronizes access to the signature data points. */
  private final Object lock = new Object();

  /** Pad API this graphics is registered with */
  private SigPadApi api = null;

  /**
   * Pen sample with pressure p. The shared origin has p 0 and serves as the "pen up" state after
   * construction and reset.
   */
  static final class PointSample {
    private static final PointSample origin = new PointSample(0, 0, 0);

    private final int x;
    private final int y;
    private final int p;

    private PointSample(int x, int y, int p) {
      this.x = x;
      this.y = y;
      this.p = p;
    }
  }

  /** Signature data points. */
  private final List<StrokeSegment> strokes;

  /** Last signature point. */
  private PointSample lastPoint = null;

  /** On screen display scale for x and y separately */
  private float overlayScaleX, overlayScaleY;

  /**
   * Scale from pad sensor coordinates to target pixels in capture mode. Loaded signature data
   * resets it to 1.
   */
  private float signatureScaleX, signatureScaleY;

  /** Adjust the pen color to the pen pressure or not */
  private boolean colorAdjust;

  /** Pen color for drawing the signature */
  private Color penColor = null;

  /** Minimum pen width */
  private float minPenWidth;

  /** Maximum pen width */
  private float maxPenWidth;

  /** Standby image for overlay */
  private BufferedImage standbyImage = null;

  /** Background image in capture mode */
  private RasterCanvas captureImage = null;

  /** Overlay image; will be scaled on {@link SignatureGraphics#drawImage(Graphics)} ) */
  private final BufferedImage overlayImage;

  /** Show the watermark */
  private boolean watermarkVisible = true;

  /** Background color */
  private Color backgroundColor = null;

  /** Border color for graphic */
  private Color borderColor = null;

  /** Skip drawing the background */
  private boolean transparent;

  /** Offset of the drawing on the target graphics */
  private float offsetX, offsetY;

  /** Scroll position of data drawn */
  private final Point scrollPosition;

  /** The pad display size in pixels */
  private final Dimension displaySize;

  /**
   * Bounds of the captured or loaded signature points.
   */
  private Rectangle2D.Float signatureBounds = null;

  /** Displayed overlay rectangle area */
  private Rectangle overlayArea = null;

  private int pressureLevels;

  /**
   * Standard constructor of a Graphics.
   */
  public SignatureGraphics() {
    super();
    this.backgroundColor = Color.WHITE;
    this.strokes = new ArrayList<>();
    this.overlayScaleX = 1;
    this.overlayScaleY = 1;
    this.colorAdjust = true;
    this.minPenWidth = 0.1F;
    this.maxPenWidth = 3F;
    this.signatureScaleX = 1F;
    this.signatureScaleY = 1F;
    this.scrollPosition = new Point(0, 0);
    this.lastPoint = PointSample.origin;
    pressureLevels = SignatureData.PRESSURE_LEVELS;
    this.displaySize = new Dimension();
    this.overlayImage = null;
    this.watermarkVisible = false;
    this.penColor = Color.BLACK;
    this.transparent = false;
  }

  /**
   * Standard constructor of {@link SignatureGraphics}.
   *
   * @param api - pad delegate
   * @param width - width in pixels of the target graphics
   * @param height - height in pixels of the target graphics
   */
  public SignatureGraphics(final SigPadApi api, final int width, final int height) {
    PadDevice pad = api.getInnerDevice();
    final PadInfo padInfo = pad.getPadInfo();
    int displayWidth = pad.getDisplayWidth();
    final int displayHeight = pad.getDisplayHeight();
    int bufferWidth = pad.getBufferWidth();

    this.api = api;
    // Target size over pad display size. Example: 640 over a 320-pixel display gives 2.0. A
    // display width of 0 yields Infinity rather than an exception.
    this.overlayScaleX = (float)width / (float)displayWidth;
    this.overlayScaleY = (float)height / (float)displayHeight;
    this.backgroundColor = Color.WHITE;
    this.strokes = new ArrayList<>();
    this.penColor = Color.BLACK;
    this.colorAdjust = true;
    this.minPenWidth = 0.1F;
    this.maxPenWidth = 3F;
    this.standbyImage = null;
    this.transparent = false;
    this.scrollPosition = new Point();
    displaySize = new Dimension(displayWidth, displayHeight);
    this.lastPoint = PointSample.origin;
    pressureLevels = pad.getPressureLevels();
    watermarkVisible = true;

    // Stretch the active area by the ratio between the two aspect values.
    float aspectRatio = padInfo.getAspectRatio();
    float activeAspect = padInfo.getActiveAspect();
    // Only one of the two factors can exceed 1: the width one when aspectRatio > activeAspect, the
    // height one otherwise. Example: aspectRatio 1.6 and activeAspect 1.25 give widthFac 1.28 and
    // heightFac 1.
    float widthFac = aspectRatio > activeAspect ? aspectRatio / activeAspect : 1F;
    float heightFac = activeAspect > aspectRatio ? activeAspect / aspectRatio : 1F;

    widthFac *= padInfo.getActiveWidth();
    heightFac *= padInfo.getActiveHeight();

    // Maps active-area units to target pixels. Example: width 640 with activeWidth 2000 and
    // widthFac 1.28 gives 640 / 2560 = 0.25.
    this.signatureScaleX = width / widthFac;
    this.signatureScaleY = height / heightFac;

    // The capture canvas uses the buffer width, not the display width, so it can be wider than the
    // display and is viewed through scrollPosition.
    this.captureImage = new RasterCanvas(bufferWidth, displayHeight);
    this.captureImage.setBackground(this.backgroundColor);
    this.overlayImage = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);
    clearScreen();
    // Registration comes last, so listener callbacks never see a partly initialized instance.
    api.addListenerInternal(this);
  }

  /**
   * Standard constructor of {@link SignatureGraphics}.
   *
   * @param api - pad delegate
   * @param dpi - dots per inch resolution which determines the size of the data graphics to draw
   */
  public SignatureGraphics(final SigPadApi api, final float dpi) {
    // The pad size at the given dpi is rounded to whole target pixels.
    this(api, Math.round(api.getPad().getDisplayWidth(dpi)),
        Math.round(api.getPad().getDisplayHeight(dpi)));
  }

  /**
   * Converts the specified point in the pad coordinate system which is also the overlay coordinate
   * system into a point in the target graphics coordinate system.
   *
   * @param x the x coordinate of the point in pad display pixels
   * @param y the y coordinate of the point in pad display pixels
   * @return the point in the target graphics coordinate system
   */
  public final Point toGraphics(final int x, final int y) {
    // The scroll position is subtracted before scaling. Example: x 100, scroll 20 and scale 0.5
    // give 40.
    return new Point(Math.round((x - scrollPosition.x) * overlayScaleX),
        Math.round((y - scrollPosition.y) * overlayScaleY));
  }

  /**
   * Converts the specified rectangle in the pad coordinate system which is also the overlay
   * coordinate system into a rectangle in the target graphics coordinate system.
   *
   * @param x the x coordinate of the point in pad display pixels
   * @param y the y coordinate of the point in pad display pixels
   * @param width the width of the rectangle in pad display pixels
   * @param height the height of the rectangle in pad display pixels
   * @return the rectangle in the target graphics coordinate system
   */
  public final Rectangle toGraphics(final int x, final int y, final int width, final int height) {
    return new Rectangle(Math.round((x - scrollPosition.x) * overlayScaleX),
        Math.round((y - scrollPosition.y) * overlayScaleY), Math.round(width * overlayScaleX),
        Math.round(height * overlayScaleY));
  }

  /**
   * Converts the specified point in the overlay coordinate system into a point in the target
   * graphics coordinate system, ignoring the scroll position.
   *
   * @param x the x coordinate of the point in pad display pixels
   * @param y the y coordinate of the point in pad display pixels
   * @return the point in the target graphics coordinate system
   */
  public final Point toOverlay(final int x, final int y) {
    return new Point(Math.round(x * overlayScaleX), Math.round(y * overlayScaleY));
  }

  /**
   * Converts the specified rectangle in the overlay coordinate system into a rectangle in the
   * target graphics coordinate system, ignoring the scroll position.
   *
   * @param x the x coordinate of the point in pad display pixels
   * @param y the y coordinate of the point in pad display pixels
   * @param width the width of the rectangle in pad display pixels
   * @param height the height of the rectangle in pad display pixels
   * @return the rectangle in the target graphics coordinate system
   */
  public final Rectangle toOverlay(final int x, final int y, final int width, final int height) {
    return new Rectangle(Math.round(x * overlayScaleX), Math.round(y * overlayScaleY),
        Math.round(width * overlayScaleX), Math.round(height * overlayScaleY));
  }

  /**
   * Converts the specified point in the target graphics coordinate system into a point in the pad
   * coordinate system which is also the overlay coordinate system.
   *
   * @param x the x coordinate of the point in the target graphics coordinate system
   * @param y the y coordinate of the point in the target graphics coordinate system
   * @return the point in pad display pixels
   */
  public final Point toPadDisplay(final int x, final int y) {
    // Inverse of toOverlay, not of toGraphics: the scroll position is not added back.
    return new Point(Math.round(x / overlayScaleX), Math.round(y / overlayScaleY));
  }

  /**
   * Get the minimum stroke width..
   *
   * @return the minimum pen width in pixels
   */
  public final float getMinPenWidth() {
    return minPenWidth;
  }

  /**
   * Set the minimum stroke width.
   *
   * @param width the value, in pixels for the minimum pen width
   */
  public final void setMinPenWidth(final float width) {
    this.minPenWidth = width;
  }

  /**
   * Get the maximum stroke width.
   *
   * @return the maximum pen width in pixels
   */
  public final float getMaxPenWidth() {
    return maxPenWidth;
  }

  /**
   * Set the maximum stroke width.
   *
   * @param width the value, in pixels, for the maximum pen width
   */
  public final void setMaxPenWidth(final float width) {
    this.maxPenWidth = width;
  }

  /**
   * Returns the pen color.
   *
   * @return the color to use for painting the pen
   */
  public final Color getPenColor() {
    return penColor;
  }

  /**
   * Sets the pen color.
   *
   * @param color - the color to use for painting the pen
   */
  public final void setPenColor(final Color color) {
    this.penColor = color;
  }

  /**
   * Sets the X-offset in pixels used for the drawing on the target graphics.
   *
   * @param offsetX the X-offset to set
   */
  public final void setOffsetX(final float offsetX) {
    this.offsetX = offsetX;
  }

  /**
   * Returns the X-offset in pixels used for the drawing on the target graphics.
   *
   * @return the X-offset in pixels
   */
  public final float getOffsetX() {
    return this.offsetX;
  }

  /**
   * Sets the Y-offset in pixels used for the drawing on the target graphics.
   *
   * @param offsetY the Y-offset to set
   */
  public final void setOffsetY(final float offsetY) {
    this.offsetY = offsetY;
  }

  /**
   * Returns the Y-offset in pixels used for the drawing on the target graphics.
   *
   * @return the Y-offset in pixels
   */
  public final float getOffsetY() {
    return this.offsetY;
  }

  /**
   * Sets whether the background is left undrawn.
   *
   * @param isTransparent should the background be transparent
   */
  public final void setTransparent(final boolean isTransparent) {
    this.transparent = isTransparent;
  }

  /**
   * Checks, if the background is left undrawn.
   *
   * @return transparent should the background be transparent
   */
  public final boolean isTransparent() {
    return this.transparent;
  }

  /**
   * Sets whether the pen color is adjusted to the pen pressure.
   *
   * @param on true to adjust the pen color, false will disable it
   */
  public final void setColorAdjust(final boolean on) {
    this.colorAdjust = on;
  }

  /**
   * Returns whether the pen color is adjusted to the pen pressure.
   *
   * @return true |false if color adjustment is active|not active
   */
  public final boolean isColorAdjust() {
    return colorAdjust;
  }

  /** Shows the standby image. */
  public final void showStandbyImage() {
    // The standby image is drawn into the capture background. Without one, the background and the
    // overlay are both cleared.
    if (standbyImage != null) {
      // show standby image
      setImage(0, 0, standbyImage);
    } else {
      // clear display
      clearScreen();
    }
  }

  /**
   * Sets the standby image
   *
   * @param image - standby image to set
   */
  public final void setStandbyImage(final BufferedImage image) {
    this.standbyImage = image;
  }

  /**
   * Gets the standby image
   *
   * @return - standby image
   */
  public final BufferedImage getStandbyImage() {
    return standbyImage;
  }

  /**
   * Gets the background color for {@link SignatureGraphics#drawImage(Graphics)} mode and standby
   * display.
   *
   * @return background color
   */
  public final Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Sets the background color for {@link SignatureGraphics#drawImage(Graphics)} mode and standby
   * display.
   *
   * @param color background color
   */
  public final void setBackgroundColor(final Color color) {
    // A null color or the current color is ignored.
    if (color != null && !this.backgroundColor.equals(color)) {
      // background colours are different
      if (captureImage != null) {
        // apply the new background color to the capture image
        captureImage.setBackground(color);
      }

      if (overlayImage != null) {
        // replace the old background color of the overlay with the new one
        SigPadUtils.replaceColor(overlayImage, this.backgroundColor, color);
      }

      this.backgroundColor = color;
    }
  }

  /**
   * Gets the border color for {@link SignatureGraphics#drawImage(Graphics)} mode or standby display.
   *
   * @return the border color or null
   */
  public final Color getBorderColor() {
    return borderColor;
  }

  /**
   * Sets the border color for {@link SignatureGraphics#drawImage(Graphics)} mode or standby
   * display. The border is drawn with a width of 1 pixel around the image.
   *
   * @param color the border color or null
   */
  public final void setBorderColor(final Color color) {
    borderColor = color;
  }

  /**
   * Gets the current scroll position for the {@link SignatureGraphics#drawImage(Graphics)} mode or
   * standby display mode. The scroll position points, where the vertical and horizontal scrollbars
   * are located at the moment, referred to the upper left corner.
   *
   * @return the scroll position point
   */
  public final Point getScrollPosition() {
    // Returns a copy, so changing the returned point does not move the scroll position.
    return new Point(scrollPosition.x, scrollPosition.y);
  }

  /**
   * Sets the current scroll position for the {@link SignatureGraphics#drawImage(Graphics)} mode or
   * standby display mode. The scroll position points, where the vertical and horizontal scrollbars
   * are located at the moment, referred to the upper left corner.
   *
   * @param x x scroll position
   * @param y y scroll position
   */
  public final void setScrollPosition(final int x, final int y) {
    scrollPosition.x = x;
    scrollPosition.y = y;
  }

  /**
   * Sets the current scroll position for the {@link SignatureGraphics#drawImage(Graphics)} mode or
   * standby display mode. The scroll position points, where the vertical and horizontal scrollbars
   * are located at the moment, referred to the upper left corner.
   *
   * @param point scroll position point
   */
  public final void setScrollPosition(final Point point) {
    setScrollPosition(point.x, point.y);
  }

  /**
   * Returns the overlay rectangle area of the {@link SignatureGraphics#drawImage(Graphics)} mode or
   * standby display mode. The overlay area is drawn above the background image.
   *
   * @return the overlay rectangle area
   */
  public final Rectangle getOverlayArea() {
    return overlayArea;
  }

  /**
   * Sets the overlay rectangle area of the {@link SignatureGraphics#drawImage(Graphics)} mode or
   * standby display mode. The overlay area is drawn above the background image.
   *
   * @param area the new overlay rectangle area to set
   */
  public final void setOverlayArea(final Rectangle area) {
    overlayArea = area;
  }

  /**
   * Returns the live rectangle, and added points keep growing it.
   */
  public final Rectangle2D.Float getSignatureBounds() {
    return signatureBounds;
  }

  public final void setSignatureBounds(final Rectangle2D.Float bounds) {
    this.signatureBounds = bounds;
  }

  /**
   * Returns the number of pressure levels used for pressure detection.
   *
   * @return number of pressure levels used for pressure detection
   */
  public final int getPressureLevels() {
    return pressureLevels;
  }

  /**
   * Sets the number of used pressure levels.
   *
   * @param levels - number of pressure levels
   */
  public final void setPressureLevels(final int levels) {
    this.pressureLevels = levels;
  }

  /**
   * Draws the background, the overlay and the signature in capture mode. The target
   * {@link Graphics} is modified.
   *
   * @param target - target {@link Graphics} object for painting
   */
  public final void drawImage(final Graphics target) {
    // Instances from the no-argument constructor have no capture canvas and must use drawSignature
    // instead.
    if (captureImage == null)
      throw new UnsupportedOperationException("only available in capture mode. use drawSignature() instead");

    Graphics2D g = (Graphics2D) target;

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

    // One less than the scaled size because drawRect covers width + 1 pixels. Example: 320 at
    // scale 1.5 gives 480 - 1 = 479, so the border spans pixels 0 to 479.
    final int imgDestWidth = Math.round(displaySize.width * overlayScaleX) - 1;
    final int imgDestHeight = Math.round(displaySize.height * overlayScaleY) - 1;

    if (!transparent) {
      // draw visible capture image
      BufferedImage img = captureImage.render(scrollPosition.x, scrollPosition.y, displaySize.width,
          displaySize.height, overlayScaleX, overlayScaleY);
      g.drawImage(img, 0, 0, null);

      // The overlay is placed at its scaled area position without subtracting the scroll position.
      if (overlayArea != null && overlayImage != null) {
        // overlay should be drawn above signature
        int x = Math.round(overlayArea.x * overlayScaleX);
        int y = Math.round(overlayArea.y * overlayScaleY);

        g.drawImage(SigPadUtils.scaledImageDetail(overlayImage, overlayArea.x, overlayArea.y,
            overlayArea.width, overlayArea.height, overlayScaleX, overlayScaleY), x, y, null);
      }
    }

    drawWatermark(g, imgDestWidth, imgDestHeight);
    // draw border around drawable area
    if (borderColor != null) {
      g.setColor(borderColor);
      g.drawRect(0, 0, imgDestWidth, imgDestHeight);
    }

    final AffineTransform transform = g.getTransform();
    final AffineTransform shifting = new AffineTransform(transform);

    // For this model the strokes move with the scrolled background. Otherwise only the offset
    // applies.
    if (api.getPad().isModelAlpha()) {
      // shift the signature along with the scroll position
      float originalX = scrollPosition.x * overlayScaleX;
      float originalY = scrollPosition.y * overlayScaleY;
      shifting.translate(offsetX - originalX, offsetY - originalY);
    } else {
      shifting.translate(offsetX, offsetY);
    }
    // Scaling is applied after the translation, so offsetX and offsetY stay in unscaled target
    // pixels.
    shifting.scale(signatureScaleX, signatureScaleY);

    g.setTransform(shifting);
    for (final StrokeSegment stroke : getStrokes()) {
      // Only the x scale enters the per-stroke factor, and signatureScaleY is ignored here.
      float strokeScale = stroke.getWidth() / signatureScaleX;
      stroke.draw(g, strokeScale);
    }

    // Restores the caller's transform so that later painting on target is unaffected.
    g.setTransform(transform);
  }

  /**
   * Draws the signature at a certain position, scaled to the given size. The target
   * {@link Graphics} is modified.
   *
   * @param target - target {@link Graphics} object for painting
   * @param width - destination image width
   * @param height - destination image height
   */
  public final void drawSignature(final Graphics target, final int width, final int height) {
    // Only for instances without a capture canvas, i.e. those made with the no-argument
    // constructor or otherwise without a pad API.
    if (captureImage != null)
      throw new UnsupportedOperationException("only available in SignData mode. use drawImage() instead");

    Graphics2D g = (Graphics2D) target;

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

    if (!transparent) {
      target.setColor(backgroundColor);
      target.fillRect(Math.round(offsetX), Math.round(offsetY), width, height);
    }

    // The watermark is centered in 0..width, 0..height and ignores the offset.
    drawWatermark(g, width, height);

    final AffineTransform transform = g.getTransform();
    float scale = 1F;
    // Without bounds the strokes are drawn in raw coordinates under the caller's transform, and
    // the offset is not applied.
    if (signatureBounds != null) {
      final AffineTransform transformation = new AffineTransform(transform);
      transformation.translate(offsetX, offsetY);
      // When the bounds already match the target size, scale stays 1 and only translation is used.
      if (signatureBounds.width != width || signatureBounds.height != height) {
        scale = SigPadUtils.getScale(signatureBounds.width, signatureBounds.height, width, height);
        transformation.scale(scale, scale);
      }
      // Applied last, so the top-left corner of the bounds lands on the offset position.
      transformation.translate(-signatureBounds.x, -signatureBounds.y);
      g.setTransform(transformation);
    }

    for (final StrokeSegment stroke : getStrokes()) {
      float strokeScale = stroke.getWidth() / scale;
      stroke.draw(g, strokeScale);
    }

    g.setTransform(transform);
  }

  /**
   * Draws the signature with the current transformation of the target {@link Graphics}. The target
   * {@link Graphics} is modified.
   *
   * @param target - target {@link Graphics} object for painting
   */
  public final void drawSignature(final Graphics target) {
    Graphics2D g = (Graphics2D) target;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

    // Only the x scale factor of the current transform is read and used for all strokes.
    final float baseScale = (float) g.getTransform().getScaleX();

    if (baseScale == 1F) {
      // simple unscaled rendering
      for (final StrokeSegment stroke : getStrokes()) {
        stroke.draw(g);
      }
      return;
    }

    for (final StrokeSegment stroke : getStrokes()) {
      final float strokeScale = stroke.getWidth() / baseScale;
      stroke.draw(g, strokeScale);
    }
  }

  /**
   * Stores one pen sample and reports whether it changed the drawing. Hovering samples are dropped
   * before lastPoint is touched. Unpressed samples (p <= 0) only update lastPoint, so the next
   * pressed sample opens a new stroke. Example: (10,10,p5), (12,10,p5), (14,11,p7) gives a stroke
   * from 10,10 through 12,10 to 14,11, then a second stroke starting at 14,11 whose width and
   * color come from p7.
   */
  private boolean addPoint(final int x, final int y, final int p, final int strokeId) {
    if (SignaturePoint.isHoveringPen(p)) return false;

    boolean changed = false;

    final PointSample point = new PointSample(x, y, p);

    // Avoid to store points that have not changed (unpressed & position unchanged).
    try {
      if (point.p > 0 && (lastPoint.x != point.x || lastPoint.y != point.y || lastPoint.p != point.p)) {

        // While the pen stays down, the current last stroke is extended to this sample first. When
        // the pressure changes, the old stroke therefore ends exactly where the new one starts,
        // and the line has no gap.
        if (lastPoint.p > 0 && !strokes.isEmpty()) {
          final StrokeSegment stroke = strokes.get(strokes.size() - 1);

          stroke.addPoint(point.x, point.y);
        }

        // A new stroke begins after a pen-up, on any pressure change, or when no stroke exists
        // yet. Width and color are fixed per stroke, so one stroke only ever holds points of a
        // single pressure value.
        if (lastPoint.p <= 0 || point.p != lastPoint.p || strokes.isEmpty()) {
          // start a new stroke when the pen was up or the pressure changed

          Color strokeColor = colorAdjust ? SigPadUtils.getPenColor(point.p, pressureLevels, penColor)
              : penColor;

          float strokeWidth = SigPadUtils.getPenWidth(point.p, pressureLevels, minPenWidth,
              maxPenWidth);

          final StrokeSegment stroke = new StrokeSegment(point.x, point.y, strokeId, strokeWidth,
              strokeColor);

          strokes.add(stroke);
        }

        // The bounds start as a zero-size rectangle at the first stored point and only ever grow.
        // This mutates the instance handed to setSignatureBounds or taken from the decoded data.
        if (signatureBounds == null)
          signatureBounds = new Rectangle2D.Float(point.x, point.y, 0F, 0F);
        else
          signatureBounds.add(point.x, point.y);

        changed = true;
      }
    } finally {
      // lastPoint advances even for unpressed or unchanged samples and when an exception escapes.
      // Pen-up detection depends on seeing every non-hovering sample.
      lastPoint = point;
    }

    return changed;
  }

  public final boolean addSignData(final SignaturePoint point, final int strokeId) {
    synchronized (lock) {
      return addPoint(point.getX(), point.getY(), point.getPressure(), strokeId);
    }
  }

  @Override
  final void addPoints(final SignaturePoint[] points, int strokeId) {
    synchronized (lock) {
      for (SignaturePoint point : points) {
        addPoint(point.getX(), point.getY(), point.getPressure(), strokeId);
      }
    }
  }

  @Override
  final void setWatermarkVisible(boolean visible) {
    watermarkVisible = visible;
  }

  public final boolean addSignData(final SignPoint[] points, final int strokeId) {
    boolean changed = false;

    synchronized (lock) {
      // Uses the non-short-circuit |= so that every point is processed, even after one has already
      // reported a change.
      for (final SignPoint point : points)
        changed |= addPoint(point.getX(), point.getY(), point.getPressure(), strokeId);
    }

    return changed;
  }

  /**
   * Returns a snapshot taken under the lock. Drawing can then iterate without holding it, and
   * concurrent additions cannot cause a ConcurrentModificationException.
   */
  private StrokeSegment[] getStrokes() {
    synchronized (lock) {
      StrokeSegment[] segments = new StrokeSegment[strokes.size()];
      segments = strokes.toArray(segments);
      return segments;
    }
  }

  /** Resets the signature data points. */
  public final void resetSignData() {
    resetSignData(-1);
  }

  /**
   * Resets the signature data points.
   *
   * @param strokeId the stroke id to clear or -1
   */
  public final void resetSignData(final int strokeId) {
    synchronized (lock) {
      if (strokeId == -1) {
        strokes.clear();
      } else {
        for (Iterator<StrokeSegment> it = strokes.iterator(); it.hasNext();) {
          if (it.next().getStrokeId() == strokeId) {
            it.remove();
          }
        }
      }

      // Back to the pen-up origin, so the next pressed sample always starts a fresh stroke.
      this.lastPoint = PointSample.origin;
      // The bounds are cleared even when only one stroke id is removed. They are rebuilt only from
      // points added afterwards.
      this.signatureBounds = null;
    }
  }

  /**
   * Clears screen in {@link SignatureGraphics#drawImage(Graphics)} mode.
   */
  public final void clearScreen() {
    clearBackground();
    clearOverlay();
  }

  /**
   * Clears background in {@link SignatureGraphics#drawImage(Graphics)} mode.
   */
  public final void clearBackground() {
    if (captureImage != null) {
      final int width = captureImage.getWidth(), height = captureImage.getHeight();
      // A new canvas of the same size discards everything drawn onto the old one.
      captureImage = new RasterCanvas(width, height);
      captureImage.setBackground(backgroundColor);
    }
  }

  /**
   * Clears overlay in {@link SignatureGraphics#drawImage(Graphics)} mode.
   */
  public final void clearOverlay() {
    if (overlayImage != null) {
      final Graphics2D g = overlayImage.createGraphics();
      g.setColor(backgroundColor);
      g.fillRect(0, 0, overlayImage.getWidth(), overlayImage.getHeight());
      g.dispose();
    }
  }

  /**
   * Draws an {@link BufferedImage} object onto the internal background image at the specified
   * position.
   *
   * @param x - x axis offset
   * @param y - y axis offset
   * @param image - image that shall be drawn onto
   */
  public final void setImage(final int x, final int y, final BufferedImage image) {
    // Only tiles covering rows y to y + image height are updated. Without a capture canvas nothing
    // happens.
    if (this.captureImage != null)
      for (final RasterCanvas.CanvasTile t : captureImage.getTilesInRange(y, image.getHeight()))
        t.update(image, x, y);
  }

  /**
   * Draws an {@link BufferedImage} object onto the internal overlay image at the specified
   * position.
   *
   * @param x - x axis offset
   * @param y - y axis offset
   * @param overlay - image that shall be drawn onto
   */
  public final void setOverlayImage(final int x, final int y, final BufferedImage overlay) {
    // Requires an instance created with a pad API, because the no-argument constructor leaves
    // overlayImage null.
    final Graphics2D g = overlayImage.createGraphics();
    g.drawImage(overlay, x, y, null);
    g.dispose();
  }

  /**
   * Inverts pixels in {@link SignatureGraphics#drawImage(Graphics)} mode
   *
   * @param x - X-offset to paint
   * @param y - Y-offset to paint
   * @param w - Width to paint
   * @param h - Height to paint
   */
  public final void invertImage(final int x, final int y, final int w, final int h) {
    // The overlay is inverted only when the whole rectangle lies inside the overlay area. A
    // partial overlap inverts the capture canvas instead.
    boolean isOverlay = overlayImage != null && overlayArea != null && overlayArea.contains(x, y, w, h);

    if (isOverlay) {
      SigPadUtils.invertImage(overlayImage, x, y, w, h);
    } else if (captureImage != null) {
      captureImage.invert(x, y, w, h);
    }
  }

  /**
   * Disposes {@link SignatureGraphics}.
   */
  public final void dispose() {
    // Unregisters only once, so a repeated call is harmless. The images and bounds are kept.
    if (api != null) {
      api.removeListenerInternal(this);
      api = null;
    }
    strokes.clear();
  }

  public final void setSignatureData(final byte[] signatureData) throws SignatureException {
    final SignatureDecoder decoder = new SignatureDecoder();
    decoder.setSkipHoveringPen(true);
    final SignatureData data = decoder.decode(signatureData);

    // Decoding runs before the reset, so a SignatureException leaves the current signature
    // untouched.
    resetSignData();
    applySignatureData(data);
  }

  final void applySignatureData(final SignatureData data) {
    // Points added below are merged into these decoded bounds rather than replacing them. Loaded
    // points carry stroke id -1, so resetSignData can remove them only together with everything
    // else.
    // Under the lock, as the other writers of strokes, last point and bounds.
    synchronized (lock) {
      this.signatureBounds = data.getBounds();
      // Must be set before the points are added, because every stroke's width and color are
      // derived from the pressure range.
      this.pressureLevels = data.getPressureLevels();
      this.signatureScaleX = 1F;
      this.signatureScaleY = 1F;
      for (final SignaturePoint point : data.getBiometric())
        addPoint(point.getX(), point.getY(), point.getPressure(), -1);
    }
  }

  private void drawWatermark(final Graphics2D g, final int width, final int height) {
    if (!watermarkVisible) return;

    final AffineTransform transform = g.getTransform();
    final Font font = g.getFont();
    final Color color = g.getColor();
    final Shape clip = g.getClip();

    final Font f = new Font("Arial", Font.PLAIN, 30);
    final Color color1 = new Color(128, 128, 128, 64);
    final Color color2 = new Color(255, 255, 255, 64);

    g.setFont(f);

    final FontRenderContext frc = g.getFontRenderContext();

    final TextLayout textTl = new TextLayout("Example Demo", f, frc);
    final Shape text = textTl.getOutline(null);
    final Rectangle bounds = text.getBounds();

    // Centers the text box. Example: width 400 and text 200 wide give x 100. The baseline sits
    // half the text height below the vertical center.
    final int outlineX = (width - bounds.width) / 2;
    final int outlineY = (height + bounds.height) / 2;

    final AffineTransform otransform = new AffineTransform(transform);

    otransform.translate(outlineX, outlineY);
    g.setTransform(otransform);

    // The light outline is drawn first and the gray fill on top of it.
    g.setColor(color2);
    g.draw(text);

    g.setColor(color1);
    g.fill(text);

    g.setClip(null);

    // Restores the caller's transform, font, color and clip.
    g.setTransform(transform);
    g.setFont(font);
    g.setColor(color);
    g.setClip(clip);
  }
}
