package de.melrobex.stpad.api;

/**
 * A signature pad or pen display that a {@link SigPadApi} can be created for.
 */
public interface SigPadDevice {

    String getModelName();

    String getSerialNumber();

    /**
     * Returns the firmware version as "major.minor".
     */
    String getVersion();

    /**
     * Tells whether the firmware is at least the given version.
     */
    boolean isMinVersion(int major, int minor);

    boolean isModelPenDisplay();

    boolean isModelAlpha();

    boolean isModelDelta();

    boolean isModelGamma();

    boolean isModelOmega();

    boolean isModelSigma();

    boolean isModelZeta();

    /**
     * Returns the width of the display in pixels.
     */
    int getDisplayWidth();

    int getDisplayHeight();

    /**
     * Returns the width of the display at the given resolution in dots per inch.
     */
    float getDisplayWidth(float dpi);

    float getDisplayHeight(float dpi);

    /**
     * Returns the width of a display buffer in pixels; it may be larger than the display.
     */
    int getBufferWidth();

    int getBufferHeight();

    /**
     * Tells whether a running signing command on the pad can be cancelled.
     */
    boolean isSignInterruptible();
}
