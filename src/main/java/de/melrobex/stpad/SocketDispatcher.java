package de.melrobex.stpad;

import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.driver.SignatureCoordinate;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verarbeitet asynchron die vom Gerät empfangenen Signatur- und Ereignisdaten.
 * Detektiert gedrückte Hotspots und versendet notwendige Ereignisse.
 */
final class SocketDispatcher extends Thread {
  private static final Logger LOGGER = Logger.getLogger(SocketDispatcher.class.getName());

  private final BlockingQueue<SignatureCoordinate> events;

  private final List<List<SignaturePoint>> points;

  private final Rectangle[] areas;

  /**
   * Derzeit registrierte Hotspots.
   */
  private Button[] hotSpots = null;

  /**
   * Zur Kommunikation mit der Anwendung.
   */
  private PadEventDispatcher listener = null;

  /**
   * Zur Dateninterpretation.
   */
  private PadConnection connection = null;

  SocketDispatcher(int windows) {
    super("STPL-SocketDispatcher");
    // put in enqueue blocks once 5000 coordinates are waiting, until run takes one.
    this.events = new ArrayBlockingQueue<>(5000);
    this.points = new ArrayList<>();
    for (int i = 0; i < windows; i++) {
      this.points.add(new ArrayList<>());
    }
    // One slot per window. getArea and setArea throw for ids outside 0..windows-1.
    this.areas  = new Rectangle[windows];
  }

  /**
   * Setzt und initialisiert den Kommunikationskanal zur Anwendung.
   * Tritt ein Ereignis auf wird der hinterlegte Listener benachrichtig.
   *
   * @param dispatch Liste an der Ereignisse an die Anwendung weitergereicht
   *    werden.
   */
  final void setListener(PadEventDispatcher dispatch) {
    this.listener = dispatch;
  }

  /**
   * Setzt neue Hotspots als Daten des Signaturprozesses.
   */
  final synchronized void setHotSpots(Button[] hots) {
    // Null and empty arrays are both stored as null, so findHotSpot needs only one null check.
    if (SigPadUtils.isArrayEmpty(hots)) {
      this.hotSpots = null;
    } else {
      this.hotSpots = hots;
    }
  }

  /**
   * Ruft die Liste der derzeit hinterlegten Hotspots ab.
   */
  private synchronized Button[] getHotSpots() {
    return this.hotSpots;
  }

  /**
   * Setzt den Kommunikationskanal auf den entsprechenden Pad.
   */
  final void setConnection(PadConnection data) {
    this.connection = data;
  }

  /**
   * Leert alle im Buffer befindlichen Signaturdaten eines Signaturbereichs.
   */
  final synchronized List<SignaturePoint> drainPoints(int windowId) {
    // Copy and clear happen under the same lock as addPoint, so no concurrently added point is
    // lost. An empty buffer yields an immutable shared empty list.
    final List<SignaturePoint> window = this.points.get(windowId);
    if (window.isEmpty()) {
      return Collections.emptyList();
    }

    final List<SignaturePoint> clone = new ArrayList<>(window);
    window.clear();
    return clone;
  }

  /**
   * Fügt einen Punkt in die gepufferte Signaturkoordinatenliste seines Signaturbereichs hinzu.
   */
  private synchronized void addPoint(int windowId, SignaturePoint data) {
    this.points.get(windowId).add(data);
  }

  /**
   * Ruft einen Signaturbereich ab.
   */
  final Rectangle getArea(int windowId) {
    return this.areas[windowId];
  }

  /**
   * Setzt einen Signaturbereich.
   */
  final void setArea(int windowId, Rectangle value) {
    this.areas[windowId] = value;
  }

  /**
   * Überprüft ob ein Signaturbereich existiert.
   */
  final boolean hasAreas() {
    for (final Rectangle area : this.areas) {
      if (area != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Versucht einen passenden Button für die angegebenen Koordinaten zu finden.
   */
  private synchronized Button findHotSpot(int x, int y) {
    final Button[] buttons = this.getHotSpots();
    if (null == buttons) {
      return null;
    }

    final Point      offset = connection.getCursorPosition();
    final Rectangle  rect   = connection.getPadState().getMaskBounds();
    // Inside the static area only fixed buttons can match. Outside it, non-fixed buttons are
    // tested with the cursor offset added. Example: offset (0, 100) tests point (10, 20) as (10,
    // 120).
    final boolean    insideStaticArea = (rect != null) && rect.contains(x, y);

    for (final Button button : buttons) {
        if (button.isFixed()) {
          if (button.getBounds().contains(x, y)) {
            return button;
          }
        } else if (insideStaticArea) {
          // skip non-fixed buttons for points inside the static area
        } else if (button.getBounds().contains(x + offset.x, y + offset.y)) {
          return button;
        }
    }

    return null;
  }

  /**
   * Benachrichtigt den verbunden Listener über einen Buttonstatusänderung.
   */
  private void notifyListener(Button btn) {
    if (null != this.listener) {
      this.listener.fireButtonStatusChanged(btn.getId(), btn.getStatus());
    }
  }

  @Override
  public final void run() {
    LOGGER.fine("STPadPure dispatcher thread started");

    try {
      SignatureCoordinate old = SignatureCoordinate.EMPTY;
      Button button = null;
      // points added and not yet notified
      boolean pending = false;

      while (!this.isInterrupted()) {
        final int x, y;
        final SignatureCoordinate coord = this.events.take();

        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.log(Level.FINEST, "processing {0}", coord);
        }

        // determine whether it is a signature event or event
        if (coord.isPenUp() || !coord.hasSignData()) {
          // cannot be signature data.
        } else {
          int windowId = coord.getWindowId();
          // Window ids beyond the area array count as having no signature area.
          final Rectangle r = (windowId < this.areas.length)
                            ? this.areas[windowId] : null;
          if ((r == null) || !r.contains(coord.getXValue(), coord.getYValue())) {
            // cannot be signature data. The point is out of the signature
            // area.
          } else {
            // inside an signature area
            this.addPoint(windowId, coord.toSignaturePoint());
            pending = true;

            // Fires only once the queue is empty, giving one notification per burst of points
            // instead of one per point.
            if ((null != this.listener) && (this.events.isEmpty())) {
              pending = false;
              this.listener.fireSignatureCaptured();
            }

            // Points inside a signature area never reach button handling.
            continue;
          }
        }

        // A burst of points that ended with another event, such as the pen up, is notified now.
        if (pending && (null != this.listener) && (this.events.isEmpty())) {
          pending = false;
          this.listener.fireSignatureCaptured();
        }

        // it must be a event.
        if ((SignatureCoordinate.isDifferent(old, coord))) {
          // Dispatch button events
          x = coord.getXValueDisplay();
          y = coord.getYValueDisplay();

          // when the pen up status has not changet...
          if (coord.isPenUp() == old.isPenUp()) {
            // when was not on a button do nothing...
            if (button != null) {
              // check whether the pointer is still on the button
              final Button newButton = this.findHotSpot(x, y);
              if ((button.equals(newButton))) {
                // the pointer is still on the button
                final HotSpotStatus status = button.getStatus();

                if (status == HotSpotStatus.LEFT) {
                  // the pointer is entering the button from outside.
                  button.setStatus(HotSpotStatus.REENTER);
                  this.notifyListener(button);
                }
                // else do nothing...
              } else if ((button.getStatus() == HotSpotStatus.CLICKED)
                      || (button.getStatus() == HotSpotStatus.REENTER)) {
                // the button has left...
                button.setStatus(HotSpotStatus.LEFT);
                this.notifyListener(button);
              }
            }

            // the pen did not change the state. Do nothing...
          } else if (coord.isPenUp()) {
            // we have a pen up on a button.
            if (button != null) {
              switch (button.getStatus()) {
                case CLICKED:
                case REENTER: {
                  // short click occurred.
                  button.setStatus(HotSpotStatus.RELEASED);
                  this.notifyListener(button);
                  break;
                }
                case LEFT: {
                  // set to inactive on pen up.
                  button.setStatus(HotSpotStatus.INACTIVE);
                  this.notifyListener(button);
                  break;
                }
              }
            }

            button = null;
          } else {
            // the pen state is changed to down. Check if was in a button
            if ((button != null) && (button.getStatus() != HotSpotStatus.INACTIVE)) {
              button.setStatus(HotSpotStatus.INACTIVE);
              this.notifyListener(button);
            }

            // receive the hit button
            button = this.findHotSpot(x, y);

            if (null != button) {
              // set hit button to CLICKED and notify the listener
              button.setStatus(HotSpotStatus.CLICKED);
              this.notifyListener(button);
            }
          }

          old = coord;
        }
      }
    } catch (final InterruptedException e) {
      // thread has been interrupted
      Thread.currentThread().interrupt();
    }

    LOGGER.fine("STPadPure dispatcher thread finished");
  }

  /**
   * Fügt eine Signatur oder Ereignisdaten in die Prozessliste ein.
   */
  final void enqueue(SignatureCoordinate coord) throws InterruptedException {
    this.events.put(coord);
  }

  /**
   * Zeigt an ob sich eine Fläche mit den definierten Bereichen überschneidet.
   */
  final boolean overlapsArea(Button button) {
    final PadInfo info = this.connection.getDeviceInfo();
    // Button bounds are converted with toLocal before being compared with the areas.
    final Rectangle rect = info.toLocal(button.getBounds());

    for (final Rectangle area : this.areas) {
      if ((area != null) && rect.intersects(area)) {
        return true;
      }
    }

    return false;
  }
}
