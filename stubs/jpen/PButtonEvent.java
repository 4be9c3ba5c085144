// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

/**
 * A button of the pen changed. The pen already holds the new state.
 */
public class PButtonEvent {

	public final Pen pen;

	public PButtonEvent(Pen pen) {
		this.pen = pen;
	}
}
