package de.melrobex.stpad.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadRectangle;
import de.melrobex.stpad.api.StandInApi;
import de.melrobex.stpad.enums.SigPadAlign;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SignatureJPanel in a JFrame, mirroring a SigPadApi on the stand-in pad (640 x 480); the panel is
 * registered as a host does it, with addSigPadListener and mouse support on.
 */
class SignatureJPanelTest {

	/** A V from 100,150 down to 300,250 and up to 500,150 in the signature window; then the pen is lifted. */
	private static final String STROKE = "100 150 700 0\n200 200 700 20\n300 250 700 40\n400 200 700 60\n500 150 700 80\n500 150 0 100\n";

	/**
	 * A fresh directory for each test, holding the sample file.
	 */
	@TempDir
	Path dir;

	private StandInPad pad;

	private SigPadApi api;

	private JFrame frame;

	private SignatureJPanel panel;

	private Robot robot;

	/**
	 * The id that addHotSpot returned for the OK hotspot. It is used both to find the hotspot's
	 * panel and to match events.
	 */
	private int ok;

	private void open(int model, String samples) throws Exception {
		// With no samples a null path is passed, and the pad plays no pen input.
		pad = StandInPad.start(0, model, samples == null ? null : Files.writeString(dir.resolve("samples.txt"), samples));
		api = StandInApi.create(pad);
		api.openDevice(() -> { });
		// The panel is built and shown on the event thread, and invokeAndWait makes sure it exists
		// before open returns.
		SwingUtilities.invokeAndWait(() -> {
			panel = new SignatureJPanel(api, 640, 480);
			api.addSigPadListener(panel);
			panel.setMouseEnabled(true);
			show(panel);
		});
	}

	private void show(Component component) {
		frame = new JFrame("pad");
		frame.add(component);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Disposes the frame first, then removes the listener before closing the device so the panel
	 * gets no further calls. Stops the pad in finally so that even a failing closeDevice leaves no
	 * pad running. This method is also called directly by one test.
	 */
	@AfterEach
	void close() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		try {
			if (api != null) {
				api.removeSigPadListener(panel);
				api.closeDevice();
			}
		} finally {
			if (pad != null) {
				pad.stop();
			}
		}
	}

	/** The panel as it paints itself. */
	private BufferedImage snapshot() throws Exception {
		// The image takes the panel's current size, and the panel paints into it on the event
		// thread.
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics2D g = image.createGraphics();
			panel.paint(g);
			g.dispose();
		});
		return image;
	}

	private static boolean isDark(BufferedImage image, int x, int y) {
		Color c = new Color(image.getRGB(x, y));
		// A sum of red, green and blue below 200 counts as ink. White does not, and neither does
		// pure red at 255.
		return c.getRed() + c.getGreen() + c.getBlue() < 200;
	}

	private static boolean hasDark(BufferedImage image, Rectangle area) {
		// The bounds are half-open, so x and y run up to getMaxX and getMaxY but not including
		// them.
		for (int x = area.x; x < area.getMaxX(); x++) {
			for (int y = area.y; y < area.getMaxY(); y++) {
				if (isDark(image, x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Ink on both arms and at the tip of the V. */
	private static boolean showsStroke(BufferedImage image) {
		// The squares cover 150,175 and 450,175, the midpoints of the outer segments, and the tip
		// at 300,250. These are the stroke's own coordinates, which the 640 x 480 panel shows at
		// the same size.
		return hasDark(image, new Rectangle(148, 173, 5, 5)) && hasDark(image, new Rectangle(298, 246, 5, 5))
				&& hasDark(image, new Rectangle(448, 173, 5, 5));
	}

	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// Checks at most 250 times, 20 ms apart, which is about five seconds. It then asserts once
		// more so that a failure carries the message.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	private BufferedImage waitForImage(Predicate<BufferedImage> condition, String what) throws Exception {
		BufferedImage image = snapshot();
		// Uses the same time budget as waitFor, taking a new snapshot each round. It returns the
		// last image so the caller can check more on it.
		for (int i = 0; i < 250 && !condition.test(image); i++) {
			Thread.sleep(20);
			image = snapshot();
		}
		assertTrue(condition.test(image), what);
		return image;
	}

	private static BufferedImage redSquare() {
		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		return red;
	}

	/**
	 * Looks only at the panel's direct children, and returns null until the hotspot's panel has
	 * been added.
	 */
	private HotSpotPanel hotSpot(int id) {
		for (Component c : panel.getComponents()) {
			if (c instanceof HotSpotPanel && ((HotSpotPanel) c).getId() == id) {
				return (HotSpotPanel) c;
			}
		}
		return null;
	}

	@Test
	void textImageAndHotSpotsAppear() throws Exception {
		open(33, null);
		api.setText(20, 20, SigPadAlign.LEFT, "Please sign");
		api.setImage(300, 200, redSquare());
		// The 40 x 40 image placed at 300,200 covers 320,220.
		ok = api.addHotSpot(new SigPadRectangle(460, 410, 160, 50, api));

		waitForImage(image -> hasDark(image, new Rectangle(20, 20, 100, 40)) && image.getRGB(320, 220) == Color.RED.getRGB(),
				"text and image in the panel");
		HotSpotPanel hotSpot = hotSpot(ok);
		// The bounds equal the pad rectangle because the panel has the display's 640 x 480 size.
		assertEquals(new Rectangle(460, 410, 160, 50), hotSpot.getBounds());
		assertTrue(hotSpot.isShowing());
	}

	@Test
	void playedSignatureAppearsWhileItIsWritten() throws Exception {
		open(33, STROKE);
		api.setSignRect(new SigPadRectangle(20, 80, 600, 300, api));
		api.startSignature();

		// shown before the signature is confirmed
		BufferedImage image = waitForImage(SignatureJPanelTest::showsStroke, "the stroke in the panel");
		// Below the V, whose lowest point is y 250, the panel stays free of ink.
		assertFalse(hasDark(image, new Rectangle(100, 300, 400, 60)));
		api.cancelSignature();
	}

	/** Opens the pad with Cancel and OK hotspots; the application hears their presses and releases. */
	private BlockingQueue<String> openWithButtons() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		open(33, null);
		// The handler appends each id with "pressed" or "released", so the tests can assert the
		// order of the events.
		api.setHotSpotEventHandler((id, pressed) -> events.add(id + (pressed ? " pressed" : " released")));
		// The Cancel hotspot is added first; its id is not kept.
		api.addHotSpot(new SigPadRectangle(20, 410, 160, 50, api));
		ok = api.addHotSpot(new SigPadRectangle(460, 410, 160, 50, api));
		// The hotspot's panel appears later, so the Robot acts only once it is showing.
		waitFor(() -> hotSpot(ok) != null && hotSpot(ok).isShowing(), "the OK hotspot in the panel");
		robot = new Robot();
		return events;
	}

	/** Moves the mouse to x, y of the panel, and lets AWT deliver the event. */
	private void mouseTo(int x, int y) {
		// Reads the panel's screen position on each call, since the window manager places the
		// frame.
		Point origin = panel.getLocationOnScreen();
		robot.mouseMove(origin.x + x, origin.y + y);
		robot.waitForIdle();
	}

	private void button(boolean down) {
		if (down) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		} else {
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	@Test
	void clickingTheOkHotSpotReachesTheApplication() throws Exception {
		BlockingQueue<String> events = openWithButtons();
		// The point 540,435 is the centre of OK's 460 to 620 by 410 to 460.
		mouseTo(540, 435);
		button(true);
		button(false);

		assertEquals(ok + " pressed", events.poll(5, TimeUnit.SECONDS));
		assertEquals(ok + " released", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void leavingTheHotSpotBeforeReleaseIsNoClick() throws Exception {
		BlockingQueue<String> events = openWithButtons();
		mouseTo(540, 435);
		button(true);
		// Row 300 is outside OK, and releasing there produces no released event. The queue
		// therefore holds two presses and then one release.
		mouseTo(540, 300);
		button(false);
		// a click on OK comes next, no release of the press before
		mouseTo(540, 435);
		button(true);
		button(false);

		assertEquals(ok + " pressed", events.poll(5, TimeUnit.SECONDS));
		assertEquals(ok + " pressed", events.poll(5, TimeUnit.SECONDS));
		assertEquals(ok + " released", events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void draggingScrollsWhenPenScrollIsOn() throws Exception {
		open(23, null);
		api.setImage(300, 300, redSquare());
		// Pen scrolling is turned on; the drag below then goes from y 400 up to 200 in steps of
		// 50.
		api.setPenScrollEnabled(true);

		robot = new Robot();
		mouseTo(100, 400);
		button(true);
		// AWT coalesces drag events that are still queued: mouseTo lets each one arrive
		for (int y = 350; y >= 200; y -= 50) {
			mouseTo(100, y);
		}
		button(false);

		// Dragging up by 400 - 200 = 200 pixels scrolls by 200.
		waitFor(() -> api.getScrollPosition().y == 200, "scrolled by the drag");
		// the image moved up with the document
		waitForImage(image -> image.getRGB(320, 120) == Color.RED.getRGB() && image.getRGB(320, 320) != Color.RED.getRGB(),
				"the image scrolled up");
	}

	@Test
	void storedSignatureDataIsShownWithoutDevice() throws Exception {
		open(33, STROKE);
		api.setSignRect(new SigPadRectangle(20, 80, 600, 300, api));
		api.startSignature();
		waitForImage(SignatureJPanelTest::showsStroke, "the stroke in the panel");
		// The signature is confirmed and its data read while the device is still open.
		api.confirmSignature();
		byte[] data = api.getSignatureDataBytes();
		close();
		// With api set to null, the @AfterEach close skips the device it has already closed. It
		// still disposes the new frame and stops the pad again.
		api = null;

		SwingUtilities.invokeAndWait(() -> {
			// A panel with no API, sized by its preferred size of 300 x 200.
			panel = new SignatureJPanel();
			panel.setPreferredSize(new Dimension(300, 200));
			show(panel);
		});
		panel.setSignatureData(data);

		// the V, 400 x 100, fitted into the panel's 294 pixels from the border of 3: its tip at 150, 76
		BufferedImage image = snapshot();
		assertTrue(hasDark(image, new Rectangle(145, 66, 10, 12)));
		// The V's height of 100 shrinks by 294/400 to about 74 pixels and ends near row 77, so
		// rows 90 and below stay blank.
		assertFalse(hasDark(image, new Rectangle(0, 90, 300, 110)));
	}
}
