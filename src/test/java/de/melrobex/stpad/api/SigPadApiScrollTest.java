package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.ScrollDirection;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SigPadApi against the stand-in pad (model 23, pen scroll): scrolling and the overlay area.
 */
class SigPadApiScrollTest {

    @Test
    void scrollPositionAreaOverlayAndAutoScroll() throws Exception {
        final StandInPad pad = StandInPad.start(0, 23, null);
        try {
            final SigPadApi api = StandInApi.create(pad);
            api.openDevice(() -> { });
            assertThrows(IllegalArgumentException.class, () -> api.setScrollArea(new Rectangle(0, 0, 640, 1000)));
            api.setScrollArea(new Rectangle(0, 0, 640, 720));
            // kept inside the area: at most its height less the display's
            api.setScrollPosition(-5, 5000);
            assertEquals(new Point(0, 240), api.getScrollPosition());

            // clipped to the display
            api.setOverlayArea(new Rectangle(-20, 400, 700, 200));
            assertEquals(new Rectangle(0, 400, 640, 80), api.getOverlayArea());

            // a pressed scroll hotspot scrolls until the edge of the scroll area
            final int up = api.addScrollHotSpot(new SigPadRectangle(500, 410, 100, 60, api), ScrollDirection.UP);
            api.setScrollSpeed(5000);
            assertEquals(1000, api.getScrollSpeed());
            api.setHotSpotStatus(up, HotSpotStatus.CLICKED);
            final long end = System.currentTimeMillis() + 5000;
            while (api.getScrollPosition().y > 0 && System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
            assertEquals(new Point(0, 0), api.getScrollPosition());
            api.setHotSpotStatus(up, HotSpotStatus.RELEASED);

            // removing the overlay area drops it, also while a signature is captured
            api.setSignRect(new SigPadRectangle(0, 0, 640, 300, api));
            api.startSignature();
            api.setOverlayArea(null);
            assertNull(api.getOverlayArea());
            api.closeDevice();
        } finally {
            pad.stop();
        }
    }

    /**
     * Pen scroll reports the scroll position on the pad's reader while a hotspot event inverts the
     * hotspot on the dispatcher: this hung when both took the connection's and the session's locks
     * in opposite order, or when the reader waited for the session.
     */
    @Test
    void penScrollWithTappedHotspots(@TempDir Path dir) throws Exception {
        final List<String> samples = new ArrayList<>();
        // drag the document up by 200, tap the scroll hotspot, then the scrolling hotspot
        for (int i = 0; i <= 20; i++) {
            samples.add("300 " + (300 - 10 * i) + " 500 " + (5 * i));
        }
        samples.addAll(List.of("300 100 0 110", "550 440 500 130", "550 440 0 330", "50 150 500 400", "50 150 0 420"));
        final Path file = dir.resolve("scroll.txt");
        Files.write(file, samples);
        final StandInPad pad = StandInPad.start(0, 23, file);
        try {
            final SigPadApi api = StandInApi.create(pad);
            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            api.setHotSpotEventHandler((id, pressed) -> events.add(id + " " + pressed));
            api.openDevice(() -> { });
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                api.setScrollArea(new Rectangle(0, 0, 640, 960));
                api.setOverlayArea(new Rectangle(0, 400, 640, 80));
                final int down = api.addScrollHotSpot(new SigPadRectangle(500, 410, 100, 60, api), ScrollDirection.DOWN);
                // lies at (50, 630) in the document: reached once scrolled to the end
                final int moving = api.addScrollingHotSpot(new Rectangle(20, 600, 100, 60));
                api.setPenScrollEnabled(true);

                final List<String> got = new ArrayList<>();
                String event;
                do {
                    event = events.poll(10, TimeUnit.SECONDS);
                    got.add(event);
                } while (event != null && !event.equals(moving + " false"));
                assertEquals(List.of(moving + " true", moving + " false"), got.subList(got.size() - 2, got.size()), got::toString);
                assertTrue(got.contains(down + " true"), got::toString);
                assertEquals(new Point(0, 480), api.getScrollPosition());
                api.setPenScrollEnabled(false);
                api.closeDevice();
            });
        } finally {
            pad.stop();
        }
    }
}
