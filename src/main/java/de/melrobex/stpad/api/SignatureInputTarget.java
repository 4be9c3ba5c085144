package de.melrobex.stpad.api;

/**
 * Receives the new signature points of a pad, registered through SigPadApi.addListenerInternal.
 * The "Example Demo" watermark of a target is shown while the target is disabled, and the pad's
 * driver decides whether it is enabled.
 */
public abstract class SignatureInputTarget {

    SignatureInputTarget() {
    }

    /**
     * Adds the new points of the signature window strokeId.
     */
    abstract void addPoints(SignaturePoint[] points, int strokeId);

    abstract void setWatermarkVisible(boolean visible);

    /**
     * Enabled by SigPadApi when the driver allows capture; the watermark is hidden exactly while
     * the target is enabled.
     */
    final void setEnabled(final boolean enabled) {
        setWatermarkVisible(!enabled);
    }
}
