// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen.event;

import jpen.PButtonEvent;
import jpen.PLevelEvent;

/**
 * Receives the events of the pen over a component.
 */
public interface PenListener {

	void penLevelEvent(PLevelEvent ev);

	void penButtonEvent(PButtonEvent ev);
}
