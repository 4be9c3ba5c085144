// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

/**
 * The kind of a pen.
 */
public class PKind {

	public enum Type { CURSOR, STYLUS }

	private final Type type;

	PKind(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
