// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

/**
 * A pen button.
 */
public class PButton {

	public enum Type { LEFT }
}
