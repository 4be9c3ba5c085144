// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

/**
 * A level of the pen changed. The pen already holds the new state.
 */
public class PLevelEvent {

	public final Pen pen;

	public PLevelEvent(Pen pen) {
		this.pen = pen;
	}
}
