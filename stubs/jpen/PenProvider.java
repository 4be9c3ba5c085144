// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

/**
 * A source of pen input.
 */
public interface PenProvider {

	interface Constructor {

		String getName();

		Exception getConstructionException();
	}
}
