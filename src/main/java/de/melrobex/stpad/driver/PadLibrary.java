package de.melrobex.stpad.driver;

import java.io.File;

/**
 * Checks the native pad library that a driver needs.
 */
public final class PadLibrary {

	private PadLibrary() {
	}

	/**
	 * Tests if the native library at the given path can be loaded.
	 *
	 * @param libPath path of the library file, or <code>null</code>.
	 * @return <code>true</code> if the library is loaded.
	 */
	public static boolean isAvailable(final String libPath) {

		if (libPath == null) {
			return false;
		}
		try {
			System.load(new File(libPath).getAbsolutePath());
			return true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			return false;
		}
	}
}
