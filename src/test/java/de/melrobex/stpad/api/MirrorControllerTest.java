/*
 * Feeds one stroke of points to a MirrorController once with secure sign mode off and once with it
 * on, and checks what reaches a registered input target and a listener. Both test doubles only
 * record: Recorder keeps each SignDataAddedEvent and Target keeps the stroke ids passed to
 * addPoints.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.melrobex.stpad.api.events.SigPadAdapter;
import de.melrobex.stpad.api.events.SignDataAddedEvent;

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
            // The target gets the stroke in both modes, and the stroke id 2 passed to
            // signaturePoints also comes back as the event's window.
            assertEquals(List.of(2), target.strokes);
            SignDataAddedEvent event = (SignDataAddedEvent) recorder.events.get(0);
            assertEquals(2, event.window);
            // in secure sign mode the listeners get no points
            assertEquals(secure ? 0 : 1, event.points.length);
        }
    }
}
