/*
 * Renders signature-pad output in an SWT canvas by handing every paint to a SignatureGraphicsSWT
 * instance and turning pad events into changes of that graphics state. SigPadListener callbacks
 * queue their work on the display thread through SWTUtil.execAsync or execSync, check for disposal
 * there, update graphics and, where needed, the HotSpotManager, then redraw. Without an api the
 * canvas sizes freely and stretches the signature inside a border; with an api it keeps a fixed
 * size and draws the prepared image. A SignatureAnimation replays decoded points on a 10 ms
 * display timer, and each method that replaces sign data stops that animation first.
 */
package de.melrobex.stpad.control;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignatureData;
import de.melrobex.stpad.api.SignatureDecoder;
import de.melrobex.stpad.api.SignatureGraphicsSWT;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.events.ErrorOccurredEvent;
import de.melrobex.stpad.api.events.HotSpotAddedEvent;
import de.melrobex.stpad.api.events.HotSpotChangedEvent;
import de.melrobex.stpad.api.events.HotSpotsRemovedEvent;
import de.melrobex.stpad.api.events.ImageAddedEvent;
import de.melrobex.stpad.api.events.ImagesRemovedEvent;
import de.melrobex.stpad.api.events.OverlayAreaChangedEvent;
import de.melrobex.stpad.api.events.ScrollPositionChangedEvent;
import de.melrobex.stpad.api.events.SigPadListener;
import de.melrobex.stpad.api.events.SignDataAddedEvent;
import de.melrobex.stpad.api.events.SignDataRemovedEvent;
import de.melrobex.stpad.api.events.StandbyImageChangedEvent;
import de.melrobex.stpad.api.events.StandbyImageDisplayedEvent;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.security.SignatureException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** SWT-Signature-Widget */
public class SignatureWidget extends Canvas implements SigPadListener {
  /**
   * Null means dynamic sizing. Only the api constructor sets it, and both the paint listener and
   * computeSize branch on it.
   */
  private Point fixedSize = null;
  private final SignatureGraphicsSWT graphics;
  private final HotSpotManager hotSpotManager;
  /**
   * Image built by createStandbyImage from a StandbyImageChangedEvent; the widget owns it and
   * disposes it when it is replaced or when the widget is disposed.
   */
  private Image standbyImage = null;
  /**
   * Lets signDataAdded queue one redraw for a burst of events; it is set before queueing and
   * cleared once the queued redraw has run.
   */
  private boolean redrawPending = false;

  /**
   * Replay currently running, or null when none is.
   */
  private SignatureAnimation animation = null;

  /**
   * Without an api there is no HotSpotManager, so the hot-spot and mouse setters do nothing and
   * isMouseEnabled returns false.
   */
  public SignatureWidget(Composite parent, int style) {
    super(parent, style | SWT.DOUBLE_BUFFERED);
    graphics = new SignatureGraphicsSWT(parent.getDisplay());
    hotSpotManager = null;
    // The overridden setBackground copies the color into graphics as well; graphics is already
    // assigned by this point.
    setBackground(graphics.getBackgroundColor());
    addListeners();
  }

  public SignatureWidget(Composite parent, int style, SigPadApi api, int width, int height) {
    super(parent, style | SWT.DOUBLE_BUFFERED);
    fixedSize = new Point(width, height);
    graphics = new SignatureGraphicsSWT(parent.getDisplay(), api, width, height);
    // The manager gets this widget and the shared graphics, so hot spots and drawing use the same
    // coordinates.
    hotSpotManager = new HotSpotManager(api, this, graphics);

    setBackground(graphics.getBackgroundColor());
    setSize(width, height);
    addListeners();
  }

  /**
   * Pad display dimensions at the given scale come back as floats and are rounded, e.g. 319.6
   * becomes 320 pixels.
   */
  public SignatureWidget(Composite parent, int style, SigPadApi api, float scale) {
    this(
        parent,
        style,
        api,
        Math.round(api.getPad().getDisplayWidth(scale)),
        Math.round(api.getPad().getDisplayHeight(scale)));
  }

  private void addListeners() {
    addPaintListener(
        e -> {
          // High-quality rendering hints are applied only on Windows.
          if (SigPadUtils.isOSWindows()) {
            e.gc.setAdvanced(true);
            e.gc.setAntialias(SWT.ON);
            e.gc.setInterpolation(SWT.HIGH);
          }

          if (fixedSize == null) { // Only stretch in dynamic sized canvas
            // The border is at least 3 pixels, or half the max pen width rounded up, so wide
            // strokes at the edge are not clipped. Example: max pen 9.0 gives ceil(4.5) = 5, so a
            // 200x100 canvas draws into 190x90 at offset (5, 5).
            int border = Math.max(3, (int) Math.ceil(getMaxPenWidth() / 2.0F));
            Point size = getSize();
            final int width = size.x - (2 * border);
            final int height = size.y - (2 * border);

            graphics.setOffsetX(border);
            graphics.setOffsetY(border);
            graphics.drawSignature(e.gc, width, height);
          } else graphics.drawImage(e.gc);
        });

    addDisposeListener(
        (e) -> {
          // Only the widget-owned standby image is disposed here; images passed to setStandbyImage
          // stay with the caller.
          graphics.dispose();
          if (standbyImage != null) {
            standbyImage.dispose();
            standbyImage = null;
          }
        });
  }

  /** @return the current standby-image. */
  public Image getStandbyImage() {
    // Reads from graphics, which may hold a caller-supplied image rather than the one in the
    // standbyImage field.
    return graphics.getStandbyImage();
  }

  /**
   * Sets the standby image for the pad.
   *
   * @param standby image object to display as standby image on the pad.
   */
  public void setStandbyImage(Image standby) {
    if (isDisposed()) return;
    graphics.setStandbyImage(standby);
  }

  /** Shows the standby image and redraws the widget. */
  public void showStandbyImage() {
    if (isDisposed()) return;

    graphics.showStandbyImage();
    redraw();
  }

  // ------------------------------------------------------ Signature Graphics Control

  /** @return true, if color-adjust is enabled */
  public boolean isColorAdjust() {
    return graphics.isColorAdjust();
  }

  /** Enables or disables the color adjustment of the signature graphics. */
  public void setColorAdjust(boolean color_adjust) {
    graphics.setColorAdjust(color_adjust);
  }

  public float getMinPenWidth() {
    return graphics.getMinPenWidth();
  }

  public void setMinPenWidth(float min_pen_width) {
    if (isDisposed()) return;
    graphics.setMinPenWidth(min_pen_width);
  }

  public float getMaxPenWidth() {
    return graphics.getMaxPenWidth();
  }

  public void setMaxPenWidth(float max_pen_width) {
    if (isDisposed()) return;
    graphics.setMaxPenWidth(max_pen_width);
  }

  public Color getPenColor() {
    return graphics.getPenColor();
  }

  public void setPenColor(Color pen_color) {
    if (isDisposed()) return;
    graphics.setPenColor(pen_color);
  }

  @Override
  public void setBackground(Color color) {
    // This guard covers any call made before the graphics field is assigned.
    if (graphics != null) graphics.setBackgroundColor(color);
    super.setBackground(color);
    redraw();
  }

  public Color getBorderColor() {
    return graphics.getBorderColor();
  }

  public void setBorderColor(Color color) {
    if (isDisposed()) return;
    graphics.setBorderColor(color);
  }

  public void setHotSpotEnabled(int id, boolean enabled) {
    if (isDisposed()) return;
    if (hotSpotManager != null) hotSpotManager.setHotSpotMouseActive(id, enabled);
  }

  public void setMouseEnabled(boolean enabled) {
    if (isDisposed()) return;
    if (hotSpotManager != null) hotSpotManager.setListening(enabled);
  }

  public boolean isMouseEnabled() {
    if (hotSpotManager != null) return hotSpotManager.isListening();
    return false;
  }

  @Override
  public Point computeSize(int wHint, int hHint) {
    // In fixed-size mode both size hints are ignored, and a new Point is returned each time so
    // callers cannot alter fixedSize.
    if (fixedSize == null) return super.computeSize(wHint, hHint);
    else return new Point(fixedSize.x, fixedSize.y);
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    if (fixedSize == null) return super.computeSize(wHint, hHint, changed);
    else return new Point(fixedSize.x, fixedSize.y);
  }

  /** clears the in-memory signdata and the screen */
  public void clearScreen() {
    // Unlike resetSignData, this neither checks for disposal, stops an animation, nor redraws.
    graphics.clearScreen();
    graphics.resetSignData();
  }

  /**
   * Disposes the previous owned image before building a new one. If conversion yields null, the
   * field stays null and null is returned.
   */
  private synchronized Image createStandbyImage(BufferedImage image) {
    if (standbyImage != null) {
      standbyImage.dispose();
      standbyImage = null;
    }
    ImageData imgData = SWTUtil.toSWTImage(image);
    if (imgData != null) standbyImage = new Image(getDisplay(), imgData);
    return standbyImage;
  }

  /** Deletes the signature data in memory */
  public void resetSignData() {
    if (isDisposed()) return;
    // The animation is stopped first, otherwise its next timer tick would add points back after
    // the reset.
    stopAnimation();
    graphics.resetSignData();
    redraw();
  }

  /**
   * Deletes the signature data from memory for the window with the specified <code>windowID</code>.
   */
  public void resetSignData(int windowID) {
    if (isDisposed()) return;
    stopAnimation();
    graphics.resetSignData(windowID);
    redraw();
  }

  // ---------------------------------------------------------------------------------------------
  // synchronized redraw
  private synchronized boolean isRedrawPending() {
    return redrawPending;
  }

  private synchronized void setRedrawPending(boolean v) {
    this.redrawPending = v;
  }

  // ---------------------------------------------------------------------------------------------
  // EVENTS
  // ---------------------------------------------------------------------------------------------
  @Override
  public void hotSpotChanged(HotSpotChangedEvent e) {
    // Without a manager there is nowhere to keep hot spots, so the event is dropped.
    if (hotSpotManager == null) return;

    SWTUtil.execAsync(
        this,
        () -> {
          try {
            if (isDisposed()) return;

            // Status and enabled state are applied through two separate calls.
            hotSpotManager.setHotSpotStatus(e.id, e.status);
            hotSpotManager.setHotSpotActive(e.id, e.enabled);
            redraw();
          } catch (Exception ex) {
            Logger.getLogger(SignatureWidget.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
          }
        });
  }

  @Override
  public void signDataAdded(SignDataAddedEvent e) {
    // Further events that arrive while a redraw is queued add no new ones; the next repaint draws
    // all accumulated data.
    if (isRedrawPending()) return;
    setRedrawPending(true);

    SWTUtil.execAsync(
        this,
        () -> {
          if (!this.isDisposed()) redraw();
          // Cleared even when the widget is disposed, so the flag never stays set.
          setRedrawPending(false);
        });
  }

  @Override
  public void signDataRemoved(SignDataRemovedEvent e) {
    // Runs synchronously, so the sender waits until the window's data is gone.
    SWTUtil.execSync(
        this,
        () -> {
          if (!isDisposed()) {
            graphics.resetSignData(e.window);
            redraw();
          }
        });
  }

  @Override
  public void imagesRemoved(ImagesRemovedEvent e) {
    SWTUtil.execAsync(
        this,
        () -> {
          if (!isDisposed()) {
            if (e.overlay) graphics.clearOverlay();
            else graphics.clearBackground();
            redraw();
          }
        });
  }

  @Override
  public void imageAdded(ImageAddedEvent e) {
    if (isDisposed()) return;

    // Conversion runs on the calling thread before anything is queued; if it yields null, the
    // event is ignored.
    ImageData data = SWTUtil.toSWTImage(e.image);

    if (data != null)
      SWTUtil.execAsync(
          this,
          () -> {
            if (isDisposed()) return;
            Image img = new Image(getDisplay(), data);
            try {
              if (e.overlay) graphics.setOverlayImage(e.x, e.y, img);
              else graphics.setImage(e.x, e.y, img);

              redraw();
            } finally {
              // The SWT image exists only for the duration of the graphics call and is freed right
              // after.
              img.dispose();
            }
          });
  }

  @Override
  public void standbyImageDisplayed(StandbyImageDisplayedEvent e) {
    SWTUtil.execAsync(
        this,
        () -> {
          if (!isDisposed()) {
            graphics.showStandbyImage();
            redraw();
          }
        });
  }

  @Override
  public void standbyImageChanged(StandbyImageChangedEvent e) {
    SWTUtil.execAsync(
        this,
        () -> {
          if (!isDisposed()) {
            // createStandbyImage may return null when the AWT image could not be converted.
            graphics.setStandbyImage(createStandbyImage(e.image));
          }
        });
  }

  @Override
  public void hotSpotAdded(HotSpotAddedEvent e) {
    if (hotSpotManager == null) return;

    SWTUtil.execAsync(
        this,
        () -> {
          if (!isDisposed()) {
            // Bounds stay in pad coordinates, while overlay bounds are mapped by graphics and
            // converted to an AWT rectangle for the manager.
            HotSpotOverlay area = new HotSpotOverlay(e.id, e.moving);

            area.setBounds(new Rectangle(e.x, e.y, e.width, e.height));
            area.setOverlayBounds(
                SWTUtil.toAWTRectangle(graphics.toOverlay(e.x, e.y, e.width, e.height)));
            hotSpotManager.addHotSpot(area);
          }
        });
  }

  @Override
  public void hotSpotsRemoved(HotSpotsRemovedEvent e) {
    if (hotSpotManager == null) return;

    SWTUtil.execAsync(
        this,
        () -> {
          if (!isDisposed()) {
            hotSpotManager.clearHotSpots();
            redraw();
          }
        });
  }

  @Override
  public void scrollPositionChanged(ScrollPositionChangedEvent e) {
    // Synchronous, and only a position that differs from the current one updates graphics, the
    // manager and the screen.
    SWTUtil.execSync(
        this,
        () -> {
          if (isDisposed()) return;

          Point p = new Point(e.x, e.y);

          if (!p.equals(graphics.getScrollPosition())) {
            graphics.setScrollPosition(p);
            if (hotSpotManager != null) {
              hotSpotManager.setScrollPosition(e.x, e.y);
            }
            redraw();
          }
        });
  }

  @Override
  public void overlayAreaChanged(OverlayAreaChangedEvent e) {
    SWTUtil.execAsync(
        this,
        () -> {
          if (isDisposed()) return;

          org.eclipse.swt.graphics.Rectangle area = null;

          // An x of -1 means no overlay area, and null is passed to both graphics and the manager.
          if (e.x != -1) {
            area = new org.eclipse.swt.graphics.Rectangle(e.x, e.y, e.width, e.height);
          }

          graphics.setOverlayArea(area);

          if (hotSpotManager != null) hotSpotManager.setOverlayArea(area);

          redraw();
        });
  }

  @Override
  public void errorOccurred(ErrorOccurredEvent e) {
    // no action
  }

  public void setSignatureData(String signatureData) throws SignatureException {
    stopAnimation();
    // The Base64 text is decoded to bytes before the same path as the byte[] overload is taken.
    graphics.setSignatureData(SigPadUtils.decodeBase64(signatureData));
    redraw();
  }

  public void setSignatureData(byte[] data) throws SignatureException {
    stopAnimation();
    graphics.setSignatureData(data);
    redraw();
  }

  public void stopAnimation() {
    if (animation != null) {
      animation.stop();
      animation = null;
    }
  }

  public void animateSignature(String signatureData) throws SignatureException {
    animateSignature(SigPadUtils.decodeBase64(signatureData));
  }

  /**
   * Decoding happens before stopAnimation and resetSignData, so if it throws, the current drawing
   * and any running replay stay unchanged.
   */
  public void animateSignature(byte[] data) throws SignatureException {
    SignatureDecoder decoder = new SignatureDecoder();
    decoder.setSkipHoveringPen(true);
    SignatureData signData = decoder.decode(data);
    SignaturePoint[] points = signData.getBiometric();
    stopAnimation();

    // Old data is cleared and bounds and pressure levels are set before any point is replayed.
    graphics.resetSignData();
    graphics.setSignatureBounds(signData.getBounds());
    graphics.setPressureLevels(signData.getPressureLevels());
    redraw();
    animation = new SignatureAnimation(points);
    // The first tick fires 10 ms later on the display thread.
    getDisplay().timerExec(10, animation);
  }
  // -------------------------------------------------------------------------

  /** Replays signature points according to their time stamps. */
  final class SignatureAnimation implements Runnable {
    private final SignaturePoint[] points;
    private long startTime;
    private int index;
    private boolean running;
    private SignatureWidget owner;

    private SignatureAnimation(SignaturePoint[] points) {
      this.owner = SignatureWidget.this;
      this.startTime = System.currentTimeMillis();
      this.points = points;
      this.running = true;
      this.index = 0;
    }

    final void stop() {
      running = false;
    }

    @Override
    public final void run() {
      // After stop() or disposal the tick returns without rescheduling, which ends the timer
      // chain.
      if (!running || owner.isDisposed()) return;
      long now = System.currentTimeMillis();
      long elapsedTime = now - startTime;
      // Example: 35 ms elapsed with point times 0, 10, 30 and 40 adds three points, leaves index
      // at 3 and schedules another tick.
      while (running && index < points.length && points[index].getTime() <= elapsedTime) {
        owner.graphics.addSignData(points[index], 0);
        ++index;
      }
      owner.redraw();
      // Once index reaches the array length no further tick is scheduled; an empty array still
      // redraws once.
      if (index != points.length) {
        owner.getDisplay().timerExec(10, this);
      }
    }
  }
}
