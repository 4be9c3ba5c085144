// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;

import jpen.event.PenListener;

/**
 * Owns the pen and turns mouse events into pen events.
 */
public final class PenManager {

	public final Pen pen = new Pen();

	/**
	 * @return the constructors of the native providers; there are none here.
	 */
	public Set<PenProvider.Constructor> getProviderConstructors() {
		return Collections.emptySet();
	}

	/**
	 * Moves the pen to the event's position; button 1 held is the left button and full pressure.
	 * A press or release of button 1 fires a button event, any other change a level event.
	 */
	public void feed(MouseEvent e, PenListener listener) {
		boolean down = (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;
		pen.setLevelValue(PLevel.Type.X, e.getX());
		pen.setLevelValue(PLevel.Type.Y, e.getY());
		pen.setLevelValue(PLevel.Type.PRESSURE, down ? 1f : 0f);
		pen.setButtonValue(PButton.Type.LEFT, down);
		int id = e.getID();
		if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				listener.penButtonEvent(new PButtonEvent(pen));
			}
		} else {
			listener.penLevelEvent(new PLevelEvent(pen));
		}
	}
}
