/*
 * Checks, through an anonymous subclass that records setWatermarkVisible calls, that disabling a
 * SignatureInputTarget shows its watermark and enabling it hides the watermark again.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SignatureInputTargetTest {

    @Test
    void watermarkShowsWhileDisabled() {
        // A one-element array, so that the anonymous class can write into a captured local
        // variable.
        boolean[] watermark = {false};
        SignatureInputTarget target = new SignatureInputTarget() {
            // Point input is ignored here; only the watermark calls are recorded.
            @Override
            void addPoints(SignaturePoint[] points, int strokeId) {
            }

            @Override
            void setWatermarkVisible(boolean visible) {
                watermark[0] = visible;
            }
        };

        // The flag starts false, so finding it true proves that disabling made the call.
        target.setEnabled(false);
        assertTrue(watermark[0]);
        target.setEnabled(true);
        assertFalse(watermark[0]);
    }
}
