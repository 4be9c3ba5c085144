// Stand-in for the listener adapter of de.melrobex.jwinpointer, the Windows pointer bridge, which
// cannot be had here.
package de.melrobex.jwinpointer;

/**
 * Empty implementation of {@link PointerEventListener}.
 */
public abstract class PointerEventAdapter implements PointerEventListener {

  @Override
  public void pointerXYEvent(int pointerType, int pointerId, int eventType, boolean inverted,
      int x, int y, int pressure) {
  }
}
