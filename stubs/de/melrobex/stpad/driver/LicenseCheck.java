// Stand-in for the licence check of the pen-display driver, whose key data cannot be had here.
// It refuses every key, so the check stays in force.
package de.melrobex.stpad.driver;

/**
 * Checks the licence key of the pen-display driver.
 */
public final class LicenseCheck {

  private LicenseCheck() {
  }

  /**
   * @param key the licence key given to the driver, or <code>null</code>.
   * @return <code>true</code> if the key is valid; never, here.
   */
  public static boolean isValid(final String key) {
    return false;
  }
}
