/*
 * Tests the TCP driver, SignatureDeviceManager, against a StandInPad started before each test with
 * SAMPLES as its input file. Each test registers the pad by address and attaches with the shared
 * listener, which turns events into strings in one blocking queue that tests poll with a timeout.
 * The tests check registration, captured points, button status order and error codes, and every
 * registered device is closed before the pad stops.
 */
package de.melrobex.stpad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TCP driver against the stand-in pad (type F, model 33) on a free loopback port.
 */
class SignatureDeviceManagerTest {

	/** A stroke in the signature window, then a tap on the button that leaves and re-enters it. */
	private static final String SAMPLES = "120 120 300 0\n140 130 400 10\n160 140 0 20\n"
			+ "520 420 200 30\n620 420 200 40\n530 430 200 50\n530 430 0 60\n";

	@TempDir
	Path dir;

	private StandInPad pad;
	private InetSocketAddress address;
	/**
	 * A new manager rather than getInstance, so pads registered elsewhere do not show up in
	 * getDevices.
	 */
	private final SignatureDeviceManager manager = new SignatureDeviceManager();
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private final PadEventListener listener = new PadEventListener() {
		public void onDisconnected() {
			events.add("disconnected");
		}

		public void onButtonStatusChanged(ButtonEvent event) {
			// Button events become "<id> <status>", such as "7 RELEASED", the strings the tests
			// compare.
			events.add(event.id + " " + event.status);
		}

		public void onScrollPositionChanged(ScrollEvent event) {
			events.add(event.x + "," + event.y);
		}

		public void onSignatureCaptured() {
		}
	};

	@BeforeEach
	void startPad() throws IOException {
		Path samples = Files.writeString(dir.resolve("samples.txt"), SAMPLES);
		pad = StandInPad.start(0, 33, samples);
		address = new InetSocketAddress("127.0.0.1", pad.getPort());
	}

	@AfterEach
	void stopPad() throws STPadException {
		for (PadInfo info : manager.getDevices()) {
			manager.close(info);
		}
		pad.stop();
	}

	/**
	 * replaceDevices leaves the pad as the only device, so it sits at index 0.
	 */
	private PadInfo open() throws STPadException {
		manager.replaceDevices(address);
		PadInfo info = manager.getDevices()[0];
		manager.attachWindow(info, null, listener);
		return info;
	}

	@Test
	void registersPadByAddress() throws Exception {
		manager.replaceDevices(address);
		PadInfo[] devices = manager.getDevices();
		assertEquals(1, devices.length);
		assertEquals(33, devices[0].getModelNumber());
		assertEquals(4711, devices[0].getSerialNumber());
		assertEquals("Stand-in", devices[0].getLabel());
		assertEquals(new Rectangle(640, 480), devices[0].getRawBounds());
		assertEquals(3, devices[0].getMarginX());

		// nothing listens there: nothing registered
		int port;
		// Binding port 0 and closing the socket yields a port with nothing listening, for
		// addDevice to try.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		manager.addDevice(new InetSocketAddress("127.0.0.1", port));
		assertEquals(1, manager.getDevices().length);

		// the first of two pads goes away and is added again: its slot is dropped, the second stays
		StandInPad second = StandInPad.start(0, 33, null);
		try {
			manager.addDevice(new InetSocketAddress("127.0.0.1", second.getPort()));
			pad.stop();
			manager.addDevice(address);
			devices = manager.getDevices();
			assertEquals(1, devices.length);
			assertEquals(1, devices[0].getDeviceId());
		} finally {
			second.stop();
		}
	}

	/**
	 * Only the first three samples, at x 120 to 160 and y 120 to 140, fall in window
	 * (100,100)-(300,200); the button samples from x 520 lie outside.
	 */
	@Test
	void capturesPointsInsideTheSignatureWindow() throws Exception {
		PadInfo info = open();
		manager.fillArea(info, Color.WHITE, null);
		manager.drawImage(info, 10, 10, new java.awt.image.BufferedImage(100, 40, java.awt.image.BufferedImage.TYPE_INT_RGB));
		manager.setSignatureWindow(info, new Rectangle(100, 100, 200, 100), 0);
		manager.startCapture(info, null, 0, 0, false);

		List<SignaturePoint> points = new ArrayList<>();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms for up to 5 s until three points have come; each call's points are
		// appended.
		while (points.size() < 3 && System.currentTimeMillis() < end) {
			points.addAll(manager.getSignaturePoints(info, 0));
			Thread.sleep(20);
		}
		manager.stopCapture(info);

		assertEquals(3, points.size());
		// The first sample "120 120 300 0" comes back unchanged as x, y, pressure and time.
		assertEquals(List.of(120, 120, 300, 0), List.of(points.get(0).getX(), points.get(0).getY(),
				points.get(0).getPressure(), points.get(0).getTime()));
		// the lift ends the stroke with pressure 0
		assertEquals(160, points.get(2).getX());
		assertEquals(0, points.get(2).getPressure());

		// the next session starts without the window that this one left on the pad, which would
		// take the points of a new window in the same place
		manager.close(info);
		manager.attachWindow(info, null, listener);
		manager.setSignatureWindow(info, new Rectangle(100, 100, 200, 100), 1);
		manager.addButton(info, 7, new Rectangle(500, 400, 100, 50), true);
		manager.startCapture(info, null, 0, 0, false);
		Object event;
		// Skips other events until "7 RELEASED"; the stroke's samples precede the button samples
		// in SAMPLES, so the three points should be in by then.
		do {
			event = events.poll(5, TimeUnit.SECONDS);
		} while (event != null && !"7 RELEASED".equals(event));
		assertEquals("7 RELEASED", event);
		assertEquals(3, manager.getSignaturePoints(info, 1).size());
	}

	/**
	 * Samples 4 to 7 press at (520,420) inside the button (500,400)-(600,450), move to x 620
	 * outside, return to (530,430) and lift there.
	 */
	@Test
	void buttonFollowsThePen() throws Exception {
		PadInfo info = open();
		manager.addButton(info, 7, new Rectangle(500, 400, 100, 50), true);
		manager.setSignatureWindow(info, new Rectangle(100, 100, 200, 100), 0);
		manager.startCapture(info, null, 0, 0, false);

		for (HotSpotStatus status : List.of(HotSpotStatus.CLICKED, HotSpotStatus.LEFT, HotSpotStatus.REENTER,
				HotSpotStatus.RELEASED)) {
			assertEquals("7 " + status, events.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void errorPaths() throws Exception {
		// With the pad attached, replaceDevices fails with ALREADYOPEN and a second attachWindow
		// with IllegalStateException.
		PadInfo info = open();
		STPadException ex = assertThrows(STPadException.class, () -> manager.replaceDevices(address));
		assertEquals(PadError.ALREADYOPEN.getCode(), ex.getErrorCode());
		assertThrows(IllegalStateException.class, () -> manager.attachWindow(info, null, listener));
		// a window that overlaps a fixed button
		manager.addButton(info, 1, new Rectangle(0, 0, 50, 50), true);
		// Button (0,0)-(50,50) and window (10,10)-(110,110) share the area (10,10)-(50,50).
		assertEquals(PadError.BUTTONOVERLAP.getCode(), assertThrows(STPadException.class,
				() -> manager.setSignatureWindow(info, new Rectangle(10, 10, 100, 100), 0)).getErrorCode());

		// After close, drawing on the device throws IllegalStateException until it is attached
		// again.
		manager.close(info);
		assertThrows(IllegalStateException.class, () -> manager.fillArea(info, Color.WHITE, null));

		// the pad goes away while the session is open
		manager.attachWindow(info, null, listener);
		// onDisconnected is the only source of "disconnected" in the queue, expected within 10 s.
		pad.stop();
		assertEquals("disconnected", events.poll(10, TimeUnit.SECONDS));
	}
}
