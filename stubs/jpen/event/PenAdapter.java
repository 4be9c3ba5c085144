// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen.event;

import jpen.PButtonEvent;
import jpen.PLevelEvent;

/**
 * Empty implementation of {@link PenListener}.
 */
public class PenAdapter implements PenListener {

	@Override
	public void penLevelEvent(PLevelEvent ev) {
	}

	@Override
	public void penButtonEvent(PButtonEvent ev) {
	}
}
