/*
 * Feeds live sensor points through SignatureProcessor in strict mode. Each processPoint call
 * rewrites its point in place to display scale. It returns false for a point outside the window or
 * one that comes too soon after the last point it kept at the given rate. The processor remembers
 * the last kept point between calls, so the order of the calls below matters.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class SignatureProcessorTest {

    @Test
    void livePointsAreStretchedCheckedAgainstTheWindowAndKeptAtTheRate() {
        // 500 x 600 sensor units on 800 x 600 pixels: x units are 1.6 times coarser
        SignatureProcessor p = new SignatureProcessor(0, 500, 600, 800, 600, 10, 20, 800, 600, 0, 255, 1024);
        p.setStrict(true);
        Rectangle window = new Rectangle(100, 100, 400, 300);

        SignaturePoint point = new SignaturePoint(250, 200, 128, 0);
        // x 250 times 800/500 gives 400, inside the window's 100 to 500. y stays 200, since 600
        // units map to 600 pixels. Pressure 128 comes back as 513.
        assertTrue(p.processPoint(point, 125, window));
        assertArrayEquals(new int[] {400, 200, 513}, new int[] {point.getX(), point.getY(), point.getPressure()});
        // The offsets 10 and 20 from the constructor are added here: 400 + 10 and 200 + 20.
        assertEquals(410, p.toDisplayX(point.getX()));
        assertEquals(220, p.toDisplayY(point.getY()));
        // 400 of the 800 pixels is half the width, so the result is half of 160000.
        assertEquals(80000, p.toMicrometresX(point.getX(), 160000));

        // x 50 stretches to 80, which is left of the window's x of 100.
        assertFalse(p.processPoint(new SignaturePoint(50, 200, 128, 8), 125, window), "left of the window");
        assertFalse(p.processPoint(new SignaturePoint(251, 200, 128, 4), 125, window), "4 ms after the last point at 125 Hz");
        // This point is kept although only 5 ms have passed since time 0, because its pressure is
        // 0.
        assertTrue(p.processPoint(new SignaturePoint(252, 200, 0, 5), 125, window), "the pen went up");
        SignaturePoint hovering = new SignaturePoint(253, 200, -7, 13);
        // Time 13 is 8 ms after 5, the interval at 125 Hz. The negative pressure is set to -1.
        assertTrue(p.processPoint(hovering, 125, window));
        assertEquals(-1, hovering.getPressure());
        // Time 2 is earlier than 13. It is taken as a restart and kept, not refused as too soon.
        assertTrue(p.processPoint(new SignaturePoint(254, 200, 128, 2), 125, window), "the time restarted");
    }
}
