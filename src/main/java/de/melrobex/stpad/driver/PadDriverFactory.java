/*
 * Returns the PadDriver for a DriverType. STPAD_NATIVE and STPAD_JAVA come from getInstance calls,
 * the two pen display types get a new driver on each call, and a null type throws
 * NullPointerException from the switch.
 */
package de.melrobex.stpad.driver;

import de.melrobex.stpad.PenDisplayDriver;
import de.melrobex.stpad.SignatureDeviceManager;
import de.melrobex.stpad.PenDisplayDriver2;
import de.melrobex.stpad.driver.stpadnative.NativePadDriver;

/**
 * Creates pad drivers.
 */
public final class PadDriverFactory {

	public static PadDriver createDriver(DriverType type) {
		switch (type) {
		case STPAD_NATIVE:
			return NativePadDriver.getInstance();
		case STPAD_JAVA:
			return SignatureDeviceManager.getInstance();
		case JWIN_POINTER:
			return new PenDisplayDriver();
		case JPEN:
			return new PenDisplayDriver2();
		default:
			throw new IllegalArgumentException("unknown pad driver type: " + type);
		}
	}

}
