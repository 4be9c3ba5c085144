package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.standin.StandInPad;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * SigPadApi against the stand-in pad: opening and closing a pad.
 */
class SigPadApiTest {

    @Test
    void openCloseAndLosingThePadCallsTheListenerOfTheOpenSession() throws Exception {
        final StandInPad pad = StandInPad.start(0, 33, null);
        try {
            final SigPadApi api = StandInApi.create(pad);
            final AtomicInteger first = new AtomicInteger();
            api.openDevice(first::incrementAndGet);
            api.closeDevice();

            // the pad is free again after closing: a second session opens on it
            final CountDownLatch lost = new CountDownLatch(1);
            api.openDevice(lost::countDown);
            pad.stop();
            assertTrue(lost.await(5, TimeUnit.SECONDS));
            // closing dropped the first session's listener
            assertEquals(0, first.get());
        } finally {
            pad.stop();
        }
    }
}
