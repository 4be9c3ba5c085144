// Stand-in for the pad maker's native library that the JPen driver checks for, which cannot be
// had here. It never reports the library available, so the check stays in force.
package de.melrobex.stpad.driver;

/**
 * Checks the native pad library that a driver needs.
 */
public final class PadLibrary {

	private PadLibrary() {
	}

	/**
	 * @param libPath path of the library file, or <code>null</code>.
	 * @return <code>true</code> if the library is loaded; never, here.
	 */
	public static boolean isAvailable(final String libPath) {

		return false;
	}
}
