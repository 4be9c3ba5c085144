package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.ScrollDirection;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SigPadApi against the stand-in pad: hotspots and their events.
 */
class SigPadApiHotspotTest {

    @Test
    void tapsReachTheListenerWithAndWithoutInvertModeButNotFromAnInactiveHotspot(@TempDir Path dir) throws Exception {
        final Path taps = dir.resolve("taps.txt");
        Files.write(taps, List.of(
                "50 50 500 0", "50 50 0 20",          // tap on a
                "250 50 500 100", "250 50 0 120",     // tap on b, which is not inverted
                "450 50 500 200", "450 50 0 220",     // tap on c, which is inactive
                "50 50 500 300", "300 150 500 320", "300 150 0 340", // pressed on a, lifted outside
                "250 50 500 400", "250 50 0 420"));   // tap on b
        final StandInPad pad = StandInPad.start(0, 33, taps);
        try {
            final SigPadApi api = StandInApi.create(pad);
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            api.setHotSpotEventHandler((id, pressed) -> events.add(id + " " + pressed));
            api.openDevice(() -> { });
            final int a = api.addHotSpot(new SigPadRectangle(20, 20, 100, 60, api));
            final int b = api.addHotSpot(new SigPadRectangle(220, 20, 100, 60, api));
            final int c = api.addHotSpot(new SigPadRectangle(420, 20, 100, 60, api));
            api.setHotSpotInvertMode(false, b);
            api.setHotSpotActiveMode(false, c);
            api.setSignRect(new SigPadRectangle(0, 200, 640, 280, api));
            api.startSignature();

            final List<String> got = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                got.add(events.poll(5, TimeUnit.SECONDS));
            }
            assertEquals(List.of(a + " true", a + " false", b + " true", b + " false", a + " true", b + " true", b + " false"), got);
            api.cancelSignature();
            api.closeDevice();
        } finally {
            pad.stop();
        }
    }

    @Test
    void statusSetByTheProgramAndReleasingOnDeactivateAndClear() throws Exception {
        final StandInPad pad = StandInPad.start(0, 33, null);
        try {
            final SigPadApi api = StandInApi.create(pad);
            final List<String> events = new ArrayList<>();
            api.setHotSpotEventHandler((id, pressed) -> events.add(id + " " + pressed));
            api.openDevice(() -> { });
            final int a = api.addHotSpot(new SigPadRectangle(20, 20, 100, 60, api));
            api.setHotSpotStatus(a, HotSpotStatus.CLICKED);
            // deactivating releases it first; an inactive hotspot keeps its status
            api.setHotSpotActiveMode(false, a);
            api.setHotSpotStatus(a, HotSpotStatus.CLICKED);
            final int b = api.addHotSpot(new SigPadRectangle(220, 20, 100, 60, api));
            api.setHotSpotStatus(b, HotSpotStatus.CLICKED);
            api.clearHotSpots();
            assertEquals(List.of(a + " true", a + " false", b + " true", b + " false"), events);
            // the ids start over
            assertEquals(0, api.addHotSpot(new SigPadRectangle(20, 20, 100, 60, api)));
            api.closeDevice();
        } finally {
            pad.stop();
        }
    }

    @Test
    void placementRules() throws Exception {
        final StandInPad pad = StandInPad.start(0, 33, null);
        try {
            final SigPadApi api = StandInApi.create(pad);
            api.openDevice(() -> { });
            // pen scroll and scrolling hotspots need a type E pad
            assertThrows(UnsupportedOperationException.class, () -> api.setPenScrollEnabled(true));
            assertThrows(UnsupportedOperationException.class, () -> api.addScrollingHotSpot(new Rectangle(0, 0, 10, 10)));
            // scroll hotspots need an overlay area that holds them, outside the signature windows
            final SigPadRectangle bar = new SigPadRectangle(500, 410, 100, 60, api);
            assertThrows(IllegalStateException.class, () -> api.addScrollHotSpot(bar, ScrollDirection.DOWN));
            api.setOverlayArea(new Rectangle(0, 400, 640, 80));
            api.setSignRect(new SigPadRectangle(400, 300, 240, 120, api));
            assertThrows(IllegalArgumentException.class, () -> api.addScrollHotSpot(bar, ScrollDirection.DOWN));
            // a hotspot must lie in the overlay area, and the area must keep holding it
            assertThrows(IllegalArgumentException.class, () -> api.addHotSpot(new SigPadRectangle(20, 380, 100, 60, api)));
            api.addHotSpot(new SigPadRectangle(20, 410, 100, 60, api));
            assertThrows(IllegalArgumentException.class, () -> api.setOverlayArea(new Rectangle(200, 400, 440, 80)));
            assertEquals(new Rectangle(0, 400, 640, 80), api.getOverlayArea());
            api.closeDevice();
        } finally {
            pad.stop();
        }
    }
}
