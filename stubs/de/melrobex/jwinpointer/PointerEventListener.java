// Stand-in for the listener interface of de.melrobex.jwinpointer, the Windows pointer bridge, which
// cannot be had here. Holds only the callback the project's listeners receive.
package de.melrobex.jwinpointer;

/**
 * Receives the pointer events of a window.
 */
public interface PointerEventListener {

  /**
   * A pointer moved or changed its pressure. x and y are in pixels of the window's root pane;
   * pressure 0 means no contact.
   */
  void pointerXYEvent(int pointerType, int pointerId, int eventType, boolean inverted,
      int x, int y, int pressure);
}
