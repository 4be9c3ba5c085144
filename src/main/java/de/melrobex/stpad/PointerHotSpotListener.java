package de.melrobex.stpad;

import de.melrobex.jwinpointer.JWinPointerReader;
import de.melrobex.jwinpointer.PointerEventAdapter;
import de.melrobex.stpad.driver.CoordinateSink;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.driver.SignatureCoordinate;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Turns the events of one pointer type into scaled signature coordinates for the sampler, limited
 * to the bounds set at attach time.
 */
final class PointerHotSpotListener extends PointerEventAdapter {

  private PadInfo device = null;
  private final long startTime;

  private Rectangle bounds = null;
  private CoordinateSink eventSink = null;
  private Component targetComponent = null;
  private Component sourceComponent = null;
  private JWinPointerReader pointerReader = null;

  private SignatureCoordinate lastEvent = null;
  private PressureRange pressureRange = null;

  private PointerType pointerType = null;

  /**
   * Records the start time to which the event timestamps are relative.
   */
  PointerHotSpotListener() {
    super();
    // Event times are milliseconds since this listener was created, narrowed to int.
    this.startTime = System.currentTimeMillis();
  }

  /**
   * Sets the area inside which the pointer coordinates are collected.
   *
   * @param rect the signature window.
   */
  final void setBounds(final Rectangle rect) {
    this.bounds = rect;
    // New bounds drop the remembered event, so no pen-up is produced from a point inside the old
    // bounds.
    this.lastEvent = null;
  }

  /**
   * Sets the consumer that receives the generated coordinates.
   *
   * @param eventSink the coordinate consumer.
   */
  final void setEventSink(final CoordinateSink eventSink) {
    this.eventSink = eventSink;
  }

  /**
   * Sets the device configuration whose parameters are used for scaling.
   *
   * @param device the device configuration.
   */
  final void setDevice(final PadInfo device) {
    this.device = device;
  }

  /**
   * Sets the pointer source type that is accepted by this listener.
   *
   * @param sourceType the accepted pointer type.
   */
  final void setPointerType(final PointerType sourceType) {
    this.pointerType = sourceType;
  }

  /**
   * Sets the component in whose coordinate space the pointer events arrive.
   *
   * @param source the source component.
   */
  final void setSourceComponent(final Component source) {
    this.sourceComponent = source;
  }

  /**
   * Sets the component into whose coordinate space the pointer events are
   * converted.
   *
   * @param target the destination component.
   */
  final void setTargetComponent(final Component target) {
    this.targetComponent = target;
  }

  /**
   * Sets the event reader from which the maximum pen pressure is read.
   *
   * @param reader the reader object.
   */
  final void setPointerReader(final JWinPointerReader reader) {
    this.pointerReader = reader;
  }

  @Override
  public void pointerXYEvent(final int pointerType, final int penId, final int value,
      final boolean w2kCompat, final int x, final int y, final int pressure) {

    // check if the source type of the mouse/pen is allowed
    if(!this.pointerType.matches(pointerType)) {
      return;
    }

    // calculate the pressure value for the recent pen
    final int pValue;
    // An event without pressure takes the full sample-rate value.
    if (pressure == 0) {
      // for events without pressure
      pValue = this.device.getSampleRate();
    } else {
      // The maximum pressure is read again only when the pen id changes.
      if (pressureRange == null || pressureRange.getDeviceId() != penId) {
        // read pressure range for the recent pen
        this.pressureRange = new PressureRange(penId, pointerReader.getMaxPressure());
      }

      // Non-stylus pointers have two levels. Maximum pressure gives half the sample rate and any
      // other value gives the full rate; with 1024 that is 512 or 1024.
      if (this.pointerType != PointerType.STYLUS) {
        pValue = (pressure == pressureRange.getMaxPressure())
            ? this.device.getSampleRate()/2
            : this.device.getSampleRate();
      } else {
        // compute pValue from inverted pressure for stylus pens
        final float invPressure = 1f - Math.min(1f, ((float)pressure) / pressureRange.getMaxPressure());
        // With maximum 1024, pressure 256 gives 1-0.25=0.75 and pValue 768 at rate 1024. Pressure
        // above the maximum clamps to 0.
        pValue = Math.round(invPressure * this.device.getSampleRate());
      }
    }

    // skip a repeated pen-up event with unchanged pressure value
    if (lastEvent != null && lastEvent.isPenUp() && lastEvent.getPValue() == pValue) {
      return;
    }

    // translate to a Point object on the corresponding drawing area
    final Point abs = SwingUtilities.convertPoint(this.sourceComponent, x, y, this.targetComponent);

    // bounds must be non-null; startCapture attaches this listener only when a signature window
    // exists. Points outside are dropped, except that the first one after an inside point sends a
    // single pen-up copy of the last point.
    if (bounds.contains(abs)) {
      final int time = (int)(System.currentTimeMillis() - this.startTime);
      final int xRaw = Math.round(abs.x);
      final int yRaw = Math.round(abs.y);

      // Scale x/y according to the display dimensions
      final int xAbs = Math.round(((float) abs.x - this.device.getOffsetX()) * this.device.getActiveWidth() / this.device.getScaleX());
      final int yAbs = Math.round(((float) abs.y - this.device.getOffsetY()) * this.device.getActiveHeight() / this.device.getScaleY());

      // penUp is true exactly when pValue equals the sample rate.
      final boolean penUp = pValue == device.getSampleRate();
      final SignatureCoordinate dataPacket = new SignatureCoordinate(xAbs, xRaw, yAbs, yRaw, pValue, time, true, 0, penUp);
      this.eventSink.accept(dataPacket);
      this.lastEvent = new SignatureCoordinate(dataPacket);

    } else if (lastEvent != null && !lastEvent.isPenUp()) {
      // Pen is UP
      final SignatureCoordinate dataPacket = SignatureCoordinate.withPValue(lastEvent, device.getSampleRate(), true);
      this.eventSink.accept(dataPacket);
      this.lastEvent = null;
      return;
    }
  }
}
