/*
 * Checks that a SocketDispatcher turns a burst of queued pen samples into one capture notice for a
 * PadEventDispatcher listener, and counts the points it keeps. The test waits up to five seconds
 * on a latch that only onSignatureCaptured releases, then reads the points gathered for area 0.
 */
package de.melrobex.stpad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.driver.SignatureCoordinate;

import java.awt.Rectangle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SocketDispatcherTest {

	/**
	 * Builds a sample in which x also fills the second and sixth arguments and 50 fills the third
	 * and fourth, so only position, pressure and the pen-up flag vary between samples.
	 */
	private static SignatureCoordinate sample(int x, int pressure, boolean penUp) {
		return new SignatureCoordinate(x, x, 50, 50, pressure, x, true, 0, penUp);
	}

	@Test
	void burstOfPointsEndingWithThePenUpIsNotified() throws Exception {
		CountDownLatch captured = new CountDownLatch(1);
		PadEventDispatcher events = new PadEventDispatcher();
		events.addListener(new PadEventListener() {
			public void onDisconnected() {
			}

			public void onButtonStatusChanged(ButtonEvent event) {
			}

			public void onScrollPositionChanged(ScrollEvent event) {
			}

			public void onSignatureCaptured() {
				captured.countDown();
			}
		});
		SocketDispatcher dispatcher = new SocketDispatcher(1);
		dispatcher.setArea(0, new Rectangle(0, 0, 640, 480));
		dispatcher.setListener(events);
		// the whole burst is queued before the dispatcher takes the first sample
		dispatcher.enqueue(sample(10, 500, false));
		dispatcher.enqueue(sample(20, 0, false));
		dispatcher.enqueue(sample(20, 0, true));
		dispatcher.start();
		try {
			assertTrue(captured.await(5, TimeUnit.SECONDS));
			// Three samples go in and area 0 holds two points afterwards, so not every sample is
			// stored as a point.
			assertEquals(2, dispatcher.drainPoints(0).size());
		} finally {
			// Interrupting in finally keeps the started dispatcher from running on after a failed
			// assertion.
			dispatcher.interrupt();
		}
	}
}
