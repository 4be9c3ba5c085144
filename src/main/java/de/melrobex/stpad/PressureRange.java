package de.melrobex.stpad;

/**
 * Holds the maximum pressure read for one pen id, so the listener queries the reader again only
 * when the pen id changes.
 */
final class PressureRange {
  private final int deviceId;
  private final int maxPressure;

  /**
   * Creates a new pressure range for the specified input device.
   *
   * @param deviceId Defines the ID of the corresponding device.
   * @param maxPressure Defines the maximum pressure value.
   */
  PressureRange(final int deviceId, final int maxPressure) {
    this.deviceId = deviceId;
    this.maxPressure = maxPressure;
  }

  /**
   * Returns the ID of the corresponding input device.
   *
   * @return pointing device ID.
   */
  final int getDeviceId() {
    return deviceId;
  }

  /**
   * Returns the maximum pressure level of the input device.
   *
   * @return the maximum device pressure level.
   */
  final int getMaxPressure() {
    return maxPressure;
  }
}
