// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

/**
 * A pen level: position in component pixels, pressure from 0 to 1.
 */
public class PLevel {

	public enum Type { X, Y, PRESSURE }
}
