/*
 * Drives a SigPadApi on a StandInPad fed with a sample file through one sequence of calls, and
 * after each step checks the exact events the listener got, in order. Recorder turns each event
 * into a text line and take returns and empties that list, so each assertion sees only the events
 * of the steps just before it.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.events.ErrorOccurredEvent;
import de.melrobex.stpad.api.events.HotSpotAddedEvent;
import de.melrobex.stpad.api.events.HotSpotChangedEvent;
import de.melrobex.stpad.api.events.HotSpotsRemovedEvent;
import de.melrobex.stpad.api.events.ImageAddedEvent;
import de.melrobex.stpad.api.events.ImagesRemovedEvent;
import de.melrobex.stpad.api.events.OverlayAreaChangedEvent;
import de.melrobex.stpad.api.events.ScrollPositionChangedEvent;
import de.melrobex.stpad.api.events.SigPadListener;
import de.melrobex.stpad.api.events.SignDataAddedEvent;
import de.melrobex.stpad.api.events.SignDataRemovedEvent;
import de.melrobex.stpad.api.events.StandbyImageChangedEvent;
import de.melrobex.stpad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.SigPadAlign;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The events a SigPadListener gets from SigPadApi for each change on the stand-in pad.
 */
class SigPadApiEventsTest {

    /** Writes each event as a line; new points only count down (in secure sign mode they come without points). */
    private static final class Recorder implements SigPadListener {
        private final List<String> events = new ArrayList<>();
        private final CountDownLatch signData = new CountDownLatch(1);

        /**
         * add and take share the list under one lock, so an event recorded while the test takes a
         * snapshot is neither lost nor seen twice.
         */
        private synchronized void add(final String event) {
            events.add(event);
        }

        synchronized List<String> take() {
            // The snapshot is copied before clearing, so the caller keeps its events after the
            // list is emptied.
            final List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }

        @Override
        public void signDataAdded(final SignDataAddedEvent e) {
            signData.countDown();
        }

        @Override
        public void signDataRemoved(final SignDataRemovedEvent e) {
            add("signDataRemoved " + e.window);
        }

        @Override
        public void imagesRemoved(final ImagesRemovedEvent e) {
            add("imagesRemoved " + e.overlay);
        }

        @Override
        public void imageAdded(final ImageAddedEvent e) {
            add("imageAdded " + e.x + " " + e.y + " " + e.image.getWidth() + " " + e.image.getHeight() + " " + e.overlay);
        }

        @Override
        public void standbyImageChanged(final StandbyImageChangedEvent e) {
            add("standbyImageChanged");
        }

        @Override
        public void standbyImageDisplayed(final StandbyImageDisplayedEvent e) {
            add("standbyImageDisplayed");
        }

        @Override
        public void hotSpotAdded(final HotSpotAddedEvent e) {
            add("hotSpotAdded " + e.id + " " + e.x + " " + e.y + " " + e.width + " " + e.height + " " + e.moving);
        }

        @Override
        public void hotSpotChanged(final HotSpotChangedEvent e) {
            add("hotSpotChanged " + e.id + " " + e.status);
        }

        @Override
        public void hotSpotsRemoved(final HotSpotsRemovedEvent e) {
            add("hotSpotsRemoved");
        }

        @Override
        public void scrollPositionChanged(final ScrollPositionChangedEvent e) {
            add("scrollPositionChanged " + e.x + " " + e.y + " " + e.oldX + " " + e.oldY);
        }

        @Override
        public void overlayAreaChanged(final OverlayAreaChangedEvent e) {
            add("overlayAreaChanged " + e.x + " " + e.y + " " + e.width + " " + e.height);
        }

        @Override
        public void errorOccurred(final ErrorOccurredEvent e) {
            add("errorOccurred");
        }
    }

    @Test
    void eachChangeReachesTheListener(@TempDir final Path dir) throws Exception {
        // a hover outside the window at once, then three points of a stroke in it
        final Path samples = Files.writeString(dir.resolve("s.txt"), "600 470 0 0\n100 100 500 300\n120 110 500 400\n140 120 500 500\n");
        final StandInPad pad = StandInPad.start(0, 23, samples);
        try {
            final SigPadApi api = StandInApi.create(pad);
            api.openDevice(() -> { });
            final Recorder recorder = new Recorder();
            api.addSigPadListener(recorder);

            // images of the shown buffer and of the overlay; the hidden buffer is not mirrored
            api.setText(10, 10, SigPadAlign.LEFT, "Hi");
            // The text gives exactly one event; its content is not checked here.
            assertEquals(1, recorder.take().size());
            api.setImage(0, 380, SigPadUtils.getImage(20, 20, Color.RED), ImageMemory.requestOverlayBuffer(api));
            api.setImage(0, 0, SigPadUtils.getImage(30, 30, Color.RED), ImageMemory.requestBackgroundBuffer(api));
            api.clearImage(ImageMemory.requestForegroundBuffer(api), new Rectangle(0, 0, 5, 5));
            // The overlay image is reported with overlay true, the background image not at all,
            // and clearing a 5 by 5 area of the shown buffer comes as an image of that size.
            assertEquals(List.of("imageAdded 0 380 20 20 true", "imageAdded 0 0 5 5 false"), recorder.take());

            // hotspots
            final int id = api.addHotSpot(new SigPadRectangle(500, 400, 80, 40, api));
            api.setHotSpotStatus(id, HotSpotStatus.CLICKED);
            api.clearHotSpots();
            // clearHotSpots first reports the clicked hotspot as RELEASED, then sends one
            // hotSpotsRemoved for all of them.
            assertEquals(List.of("hotSpotAdded " + id + " 500 400 80 40 false", "hotSpotChanged " + id + " CLICKED",
                    "hotSpotChanged " + id + " RELEASED", "hotSpotsRemoved"), recorder.take());

            // the overlay area
            api.setOverlayArea(new Rectangle(0, 376, 640, 96));
            api.setOverlayArea(null);
            // Removing the overlay area with null is reported as x and y -1 with size 0.
            assertEquals(List.of("overlayAreaChanged 0 376 640 96", "overlayAreaChanged -1 -1 0 0"), recorder.take());

            // scrolling the shown buffer is reported once, scrolling the hidden one not at all
            final ImageMemory background = ImageMemory.requestBackgroundBuffer(api);
            api.setScrollPosition(0, 100);
            api.setScrollPosition(0, 50, background);
            // The event gives the new position before the old one: 0 100, then 0 0.
            assertEquals(List.of("scrollPositionChanged 0 100 0 0"), recorder.take());

            // showing the hidden buffer clears the mirror and sends its position and content
            api.setImageFromStore(background);
            // The mirror is emptied, the scroll moves from the shown buffer's 0 100 to the
            // background's 0 50, and the background's 30 by 30 red image is sent.
            assertEquals(List.of("imagesRemoved false", "scrollPositionChanged 0 50 0 100", "imageAdded 0 0 30 30 false"), recorder.take());
            // The background handle now reports 0 100, the position of the buffer shown before the
            // switch, so the two buffers have traded roles.
            assertEquals(new Point(0, 100), api.getScrollPosition(background));

            // the points of a capture
            api.setSignRect(new SigPadRectangle(50, 50, 300, 200, api));
            api.startSignature();
            // The latch opens at the first points read from the sample file; the capture is then
            // cancelled.
            assertTrue(recorder.signData.await(5, TimeUnit.SECONDS));
            api.cancelSignature();
            final List<String> capture = recorder.take();
            assertEquals("signDataRemoved -1", capture.get(0));
            // Only the first and last lines are checked: the capture both begins and ends with
            // signDataRemoved for window -1.
            assertEquals("signDataRemoved -1", capture.get(capture.size() - 1));

            // closing blanks the mirrors
            api.closeDevice();
            // closeDevice empties every mirror in this order: sign data, images of the shown
            // buffer, overlay images, overlay area, hotspots.
            assertEquals(List.of("signDataRemoved -1", "imagesRemoved false", "imagesRemoved true", "overlayAreaChanged -1 -1 0 0",
                    "hotSpotsRemoved"), recorder.take());
        } finally {
            // The pad is stopped in finally even when an assertion fails.
            pad.stop();
        }
    }
}
