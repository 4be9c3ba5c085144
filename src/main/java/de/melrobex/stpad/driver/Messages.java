package de.melrobex.stpad.driver;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized message access. Messages are loaded from the resource bundle
 * <tt>de.melrobex.stpad.driver.messages</tt>.
 */
final class Messages {
	
	/**
	 * Loaded once when the class initializes. If the bundle cannot be found, getBundle throws and
	 * the class fails to initialize, so every later message lookup fails too.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle("de.melrobex.stpad.driver.messages");

	/**
	 * Returns the localized message for the given key or the key enclosed in
	 * exclamation marks if a mapping for this key was not found.
	 * 
	 * @param key
	 *            message code
	 * @return the localized message of the key
	 */
	static String getMessage(final String key) {
		// A missing key never throws to the caller. For example, a missing "STPadError.34" comes
		// back as "!STPadError.34!", so the gap stays visible in the output.
		try {
			return bundle.getString(key);
		} catch (final MissingResourceException mre) {
			// The fallback wraps the key in exclamation marks, giving "!" + key + "!".
			return new StringBuilder("!").append(key).append('!').toString();
		}
	}

}
