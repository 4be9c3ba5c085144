package de.melrobex.stpad;

import de.melrobex.stpad.driver.PadInfo;

/**
 * Device configuration of the pen display, extended by the enabled pointer
 * sources.
 *
 * @see PadInfo
 */
final class DeviceConfig extends PadInfo {

  private boolean cursorEnabled;
  private boolean stylusEnabled;

  /**
   * Enables or disables capturing of mouse cursor input.
   *
   * @param cursorEnabled Set <code>true</code> if cursor input is captured.
   */
  final void setCursorEnabled(final boolean cursorEnabled) {
    this.cursorEnabled = cursorEnabled;
  }

  /**
   * @return <tt>true</tt> if mouse cursor input is captured.
   */
  final boolean isCursorEnabled() {
    return cursorEnabled;
  }

  /**
   * Enables or disables capturing of stylus input.
   *
   * @param stylus Set <code>true</code> if stylus input is captured.
   */
  final void setStylusEnabled(final boolean stylus) {
    this.stylusEnabled = stylus;
  }

  /**
   * @return <tt>true</tt> if stylus input is captured.
   */
  final boolean isStylusEnabled() {
    return stylusEnabled;
  }

  /**
   * Both flags take part in equality and hashing on top of PadInfo, so configs that differ only in
   * enabled pointers are distinct session keys. Changing a flag after attach changes the hash of a
   * key already in the session map.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
    result = prime * result + (cursorEnabled ? 1231 : 1237);
    result = prime * result + (stylusEnabled ? 1231 : 1237);
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    DeviceConfig other = (DeviceConfig) obj;
    if (cursorEnabled != other.cursorEnabled)
      return false;
    if (stylusEnabled != other.stylusEnabled)
      return false;
    return true;
  }
}
