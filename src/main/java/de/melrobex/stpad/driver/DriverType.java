package de.melrobex.stpad.driver;

/**
 * The PadDriver implementations that PadDriverFactory builds.
 */
public enum DriverType {
	STPAD_NATIVE, STPAD_JAVA, JWIN_POINTER, JPEN
}
