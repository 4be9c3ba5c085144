// Stand-in for the reader of de.melrobex.jwinpointer, the Windows pointer bridge, which cannot be
// had here. It reads the real AWT mouse input of the window instead: the mouse is pointer type 0
// (cursor), and button 1 held is contact at full pressure.
package de.melrobex.jwinpointer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Reads the pointer events of one window and hands them to the registered listeners, with
 * coordinates in pixels of the window's root pane.
 */
public class JWinPointerReader {

  private static final int MAX_PRESSURE = 1024;
  private static final int MOUSE_ID = 1;

  private final List<PointerEventListener> listeners = new CopyOnWriteArrayList<>();

  public JWinPointerReader(final JFrame window) {
    this((Window) window);
  }

  public JWinPointerReader(final JDialog window) {
    this((Window) window);
  }

  private JWinPointerReader(final Window window) {
    final Component root = ((RootPaneContainer) window).getRootPane();
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      final MouseEvent me = (MouseEvent) e;
      if (SwingUtilities.getWindowAncestor(me.getComponent()) == window || me.getComponent() == window) {
        dispatch(me, SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), root));
      }
    }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
  }

  /**
   * Loads the native bridge on Windows; there is nothing to load here.
   */
  public static void initializeBridge() {
  }

  public void addPointerEventListener(final PointerEventListener listener) {
    listeners.add(listener);
  }

  public void removePointerEventListeners(final Collection<? extends PointerEventListener> remove) {
    listeners.removeAll(remove);
  }

  /**
   * @return the pressure of full contact.
   */
  public int getMaxPressure() {
    return MAX_PRESSURE;
  }

  /**
   * Hands on presses and releases of button 1 and every move; the event type is the AWT event id,
   * which the project's listeners do not read.
   */
  private void dispatch(final MouseEvent e, final Point p) {
    switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
      case MouseEvent.MOUSE_RELEASED:
        if (e.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
      case MouseEvent.MOUSE_MOVED:
        break;
      default:
        return;
    }
    final int pressure = (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0 ? MAX_PRESSURE : 0;
    for (PointerEventListener l : listeners) {
      l.pointerXYEvent(0, MOUSE_ID, e.getID(), false, p.x, p.y, pressure);
    }
  }
}
