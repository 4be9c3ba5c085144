package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.events.HotSpotAddedEvent;
import de.melrobex.stpad.api.events.OverlayAreaChangedEvent;
import de.melrobex.stpad.api.events.SigPadAdapter;
import de.melrobex.stpad.api.events.SignDataAddedEvent;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MirrorControllerTest {

    private static final class Recorder extends SigPadAdapter {
        final List<Object> events = new ArrayList<>();

        @Override
        public void signDataAdded(SignDataAddedEvent event) {
            events.add(event);
        }

        @Override
        public void hotSpotAdded(HotSpotAddedEvent event) {
            events.add(event);
        }

        @Override
        public void overlayAreaChanged(OverlayAreaChangedEvent event) {
            events.add(event);
        }
    }

    private static final class Target extends SignatureInputTarget {
        final List<Integer> strokes = new ArrayList<>();

        @Override
        void addPoints(SignaturePoint[] points, int strokeId) {
            strokes.add(strokeId);
        }

        @Override
        void setWatermarkVisible(boolean visible) {
        }
    }

    @Test
    void pointsReachTargetsAndListeners() {
        SignaturePoint[] points = {new SignaturePoint(3, 4, 100, 0)};
        for (boolean secure : new boolean[] {false, true}) {
            MirrorController mirror = new MirrorController(null, secure);
            Recorder recorder = new Recorder();
            Target target = new Target();
            mirror.addListener(recorder);
            mirror.addTarget(target);

            mirror.signaturePoints(2, points);
            assertEquals(List.of(2), target.strokes);
            SignDataAddedEvent event = (SignDataAddedEvent) recorder.events.get(0);
            assertEquals(2, event.window);
            // in secure sign mode the listeners get no points
            assertEquals(secure ? 0 : 1, event.points.length);
        }
    }

    @Test
    void hotspotsAndOverlay() {
        MirrorController mirror = new MirrorController(null, false);
        Recorder recorder = new Recorder();
        mirror.addListener(recorder);
        assertTrue(mirror.hasListeners());

        mirror.hotSpotAdded(new Hotspot(1, new Rectangle(5, 6, 7, 8), false));
        HotSpotAddedEvent added = (HotSpotAddedEvent) recorder.events.get(0);
        assertArrayEquals(new int[] {1, 5, 6, 7, 8}, new int[] {added.id, added.x, added.y, added.width, added.height});
        assertTrue(added.moving);

        mirror.overlayChanged(null);
        assertEquals(-1, ((OverlayAreaChangedEvent) recorder.events.get(1)).x);
    }
}
