package de.melrobex.stpad;

import de.melrobex.jwinpointer.PointerEventAdapter;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

/**
 * Turns the events of one pointer type into button status changes. Pressing inside a button gives
 * CLICKED, moving out and back in with the pointer down gives LEFT and REENTER, and lifting inside
 * gives RELEASED, outside INACTIVE.
 */
final class ButtonPointerListener extends PointerEventAdapter {

  private PadEventDispatcher eventDispatcher = null;
  private PointerType pointerType = null;
  private Button[] buttons = null;
  private Component targetComponent = null;
  private Component sourceComponent = null;

  /**
   * The button pressed last; it follows the pointer until the pointer is lifted.
   */
  private Button activeButton = null;
  private boolean wasDown = false;

  final void setEventDispatcher(final PadEventDispatcher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  final void setPointerType(final PointerType pointerType) {
    this.pointerType = pointerType;
  }

  /**
   * Replaces the buttons; <code>null</code> removes all.
   */
  final synchronized void setButtons(final Button... buttons) {
    this.buttons = buttons;
  }

  private synchronized Button[] getButtons() {
    return buttons;
  }

  /**
   * Sets the component in whose coordinate space the buttons are defined.
   */
  final void setTargetComponent(final Component target) {
    this.targetComponent = target;
  }

  /**
   * Sets the component in whose coordinate space the pointer events arrive.
   */
  final void setSourceComponent(final Component source) {
    this.sourceComponent = source;
  }

  @Override
  public void pointerXYEvent(final int pointerType, final int penId, final int value,
      final boolean w2kCompat, final int x, final int y, final int pressure) {

    if (!this.pointerType.matches(pointerType)) {
      return;
    }
    final Point p = SwingUtilities.convertPoint(this.sourceComponent, x, y, this.targetComponent);
    final boolean down = pressure > 0;

    if (activeButton != null) {
      final boolean inside = activeButton.getBounds().contains(p);
      final HotSpotStatus status = activeButton.getStatus();
      if (!down) {
        // lifting after LEFT ends the press with INACTIVE
        if (status == HotSpotStatus.CLICKED || status == HotSpotStatus.REENTER) {
          notifyStatus(activeButton, HotSpotStatus.RELEASED);
        } else if (status == HotSpotStatus.LEFT) {
          notifyStatus(activeButton, HotSpotStatus.INACTIVE);
        }
        activeButton = null;
      } else if (status == HotSpotStatus.LEFT && inside) {
        notifyStatus(activeButton, HotSpotStatus.REENTER);
      } else if (status != HotSpotStatus.LEFT && !inside) {
        notifyStatus(activeButton, HotSpotStatus.LEFT);
      }
    } else if (down && !wasDown) {
      // the first button that contains the point wins
      final Button[] current = getButtons();
      if (current != null) {
        for (Button button : current) {
          if (button.getBounds().contains(p)) {
            activeButton = button;
            notifyStatus(button, HotSpotStatus.CLICKED);
            break;
          }
        }
      }
    }
    wasDown = down;
  }

  private void notifyStatus(final Button button, final HotSpotStatus status) {
    button.setStatus(status);
    eventDispatcher.fireButtonStatusChanged(button.getId(), status);
  }
}
