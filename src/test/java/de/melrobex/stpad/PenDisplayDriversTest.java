/*
 * Drives the JWIN_POINTER and JPEN pen-display drivers end to end. Each test shows a 400x300
 * JPanel in a JFrame, attaches a driver, and moves the real mouse with java.awt.Robot so the
 * driver sees strokes and presses. The shared listener records hotspot statuses in order and
 * counts captured signatures for later asserts. Parameterized tests run the same steps on both
 * drivers, and dispose closes the frame after each test.
 */
package de.melrobex.stpad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadRectangle;
import de.melrobex.stpad.api.SignatureDecoder;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadDriverFactory;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.driver.stpadnative.NativePadDriver;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Drives the pen-display drivers with real mouse input (java.awt.Robot) on a component in a
 * JFrame; the stand-ins of jwinpointer and JPen turn the mouse into pen input.
 */
class PenDisplayDriversTest {

  /**
   * Signature window in panel pixels, spanning (20,20) to (220,170); the capture strokes stay
   * inside it.
   */
  private static final Rectangle AREA = new Rectangle(20, 20, 200, 150);
  /**
   * Button spanning (260,200) to (360,260), clear of AREA; button strokes start inside it at
   * (300,230).
   */
  private static final Rectangle BUTTON = new Rectangle(260, 200, 100, 60);

  /**
   * Callbacks may come from another thread than the test, so a thread-safe list and an atomic
   * counter are used.
   */
  private final List<HotSpotStatus> statuses = new CopyOnWriteArrayList<>();
  private final AtomicInteger captured = new AtomicInteger();
  /**
   * Only button statuses and capture notices are kept; disconnect and scroll events are ignored.
   */
  private final PadEventListener listener = new PadEventListener() {
    @Override public void onDisconnected() { }
    @Override public void onButtonStatusChanged(ButtonEvent event) { statuses.add(event.status); }
    @Override public void onScrollPositionChanged(ScrollEvent event) { }
    @Override public void onSignatureCaptured() { captured.incrementAndGet(); }
  };

  private JFrame frame;
  private JPanel panel;
  private Robot robot;

  private static PadDriver driver(DriverType type) {
    return PadDriverFactory.createDriver(type);
  }

  /**
   * JPEN takes PenDisplayDriver2's config and JWIN_POINTER takes PenDisplayDriver's, with the same
   * two flags.
   */
  private static PadInfo config(DriverType type) {
    return type == DriverType.JPEN
        ? PenDisplayDriver2.createConfig(true, false)
        : PenDisplayDriver.createConfig(true, false);
  }

  /** Shows a 400x300 panel in a frame and attaches the driver to it. */
  private PadInfo attach(PadDriver driver, DriverType type) throws Exception {
    show();
    PadInfo device = config(type);
    // After this, attaching an equal config throws IllegalStateException until close.
    driver.attachWindow(device, panel, listener);
    return device;
  }

  /** Shows a 400x300 panel in a frame. */
  private void show() throws Exception {
    // The frame is built and shown on the event dispatch thread; invokeAndWait makes frame and
    // panel set once it returns.
    SwingUtilities.invokeAndWait(() -> {
      frame = new JFrame("pen display");
      panel = new JPanel();
      panel.setPreferredSize(new Dimension(400, 300));
      frame.add(panel);
      frame.pack();
      frame.setLocation(0, 0);
      frame.setVisible(true);
    });
    // The auto delay pauses 15 ms after each Robot action, and waitForIdle lets the showing events
    // finish before the first stroke.
    robot = new Robot();
    robot.setAutoDelay(15);
    robot.waitForIdle();
  }

  /** Presses button 1 at the first point, drags through the others and releases. */
  private void stroke(Point... points) {
    // Points are panel coordinates; adding the panel's screen location turns them into screen
    // positions for Robot.
    Point origin = panel.getLocationOnScreen();
    robot.mouseMove(origin.x + points[0].x, origin.y + points[0].y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i < points.length; i++) {
      robot.mouseMove(origin.x + points[i].x, origin.y + points[i].y);
      // AWT coalesces drag events that are still queued: let each one arrive
      robot.waitForIdle();
    }
    // waitForIdle lets the release reach the driver before the caller checks results.
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
  }

  @AfterEach
  void dispose() throws Exception {
    // frame stays null in tests that never call show, such as jWinPointerNeedsSwingWindow.
    if (frame != null) {
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }

  /**
   * Draws one four-point stroke inside AREA during capture, checks scaling and pressure of the
   * points, then checks that a stroke after stopCapture yields none.
   */
  @ParameterizedTest
  @EnumSource(value = DriverType.class, names = {"JWIN_POINTER", "JPEN"})
  void capturesMouseStrokeAsSignaturePoints(DriverType type) throws Exception {
    PadDriver driver = driver(type);
    PadInfo device = attach(driver, type);
    driver.setSignatureWindow(device, AREA, 0);
    driver.startCapture(device, null, 0, 0, false);

    stroke(new Point(50, 40), new Point(80, 60), new Point(120, 90), new Point(150, 120));
    List<SignaturePoint> points = new ArrayList<>();
    // Polls every 20 ms, at most 100 times (about 2 s), until at least four points and a capture
    // notice have come; each call's points are appended.
    for (int i = 0; i < 100 && (points.size() < 4 || captured.get() == 0); i++) {
      Thread.sleep(20);
      points.addAll(driver.getSignaturePoints(device, 0));
    }

    // scaled from panel pixels to the 43598 x 27398 sensor: 50*43598/1280, 40*27398/800
    SignaturePoint first = points.get(0);
    // 50*43598/1280 is 1703.05 and 40*27398/800 is 1369.9, so expecting 1370 shows the driver
    // rounds rather than cuts off.
    assertEquals(1703, first.getX());
    assertEquals(1370, first.getY());
    SignaturePoint last = points.get(points.size() - 1);
    // 150*43598/1280 is 5109.1, giving 5109; 120*27398/800 is 4109.7, giving 4110.
    assertEquals(Math.round(150 * 43598 / 1280f), last.getX());
    assertEquals(Math.round(120 * 27398 / 800f), last.getY());
    // the mouse is down at half the full scale of 1024; the lift ends the stroke with pressure 0
    assertTrue(points.subList(0, points.size() - 1).stream().allMatch(p -> p.getPressure() == 512), points::toString);
    assertEquals(0, last.getPressure());
    assertTrue(captured.get() > 0);

    // With the session stopped, a stroke inside AREA must add no points.
    driver.stopCapture(device);
    stroke(new Point(60, 60), new Point(90, 90));
    assertTrue(driver.getSignaturePoints(device, 0).isEmpty());
    driver.close(device);
  }

  /**
   * Presses inside BUTTON, drags out and back in and lifts; the listener must get CLICKED, LEFT,
   * REENTER, RELEASED in that order.
   */
  @ParameterizedTest
  @EnumSource(value = DriverType.class, names = {"JWIN_POINTER", "JPEN"})
  void onScreenButtonReportsClickLeaveReenterRelease(DriverType type) throws Exception {
    PadDriver driver = driver(type);
    PadInfo device = attach(driver, type);
    driver.addButton(device, 7, BUTTON, true);

    // (300,120) is above BUTTON's top at 200, giving LEFT; (310,240) is inside again, giving
    // REENTER, and the lift there RELEASED.
    stroke(new Point(300, 230), new Point(300, 120), new Point(310, 240));
    // pressing outside every button changes nothing
    stroke(new Point(100, 100), new Point(300, 230));
    assertEquals(List.of(HotSpotStatus.CLICKED, HotSpotStatus.LEFT, HotSpotStatus.REENTER,
        HotSpotStatus.RELEASED), statuses);

    // After removeButton, a press in the old area must report nothing.
    statuses.clear();
    driver.removeButton(device, 7);
    stroke(new Point(300, 230), new Point(305, 235));
    assertTrue(statuses.isEmpty());
    driver.close(device);
  }

  /**
   * Runs the flow through SigPadApi: two strokes in the sign rectangle, a dragged-out and a
   * completed hotspot press, then decodes the confirmed data to count stroke ends.
   */
  @ParameterizedTest
  @EnumSource(value = DriverType.class, names = {"JWIN_POINTER", "JPEN"})
  void strokesAndHotSpotThroughSigPadApi(DriverType type) throws Exception {
    show();
    SigPadApi api = new SigPadApi(PadDevice.create(config(type), type));
    api.openDevice(panel);
    List<String> presses = new CopyOnWriteArrayList<>();
    api.setHotSpotEventHandler((id, pressed) -> presses.add(pressed ? "pressed" : "released"));
    api.addHotSpot(new SigPadRectangle(BUTTON.x, BUTTON.y, BUTTON.width, BUTTON.height, api));
    api.setSignRect(new SigPadRectangle(AREA.x, AREA.y, AREA.width, AREA.height, api));
    api.startSignature();
    // samples further apart than the JPen stand-in's interval of 1000 / 60 ms, so none is too close to keep
    robot.setAutoDelay(40);
    stroke(new Point(40, 40), new Point(80, 60), new Point(120, 50), new Point(160, 70));
    stroke(new Point(60, 120), new Point(100, 140), new Point(150, 110), new Point(190, 130));
    // a press dragged out of the hotspot and lifted is no click, but the next press is
    stroke(new Point(300, 230), new Point(300, 120));
    stroke(new Point(300, 230), new Point(305, 235));
    // Hotspot callbacks come asynchronously, so this waits up to about 2 s for three.
    for (int i = 0; i < 100 && presses.size() < 3; i++) {
      Thread.sleep(20);
    }
    // The dragged-out press still reports pressed but gets no released; the second press gets
    // both.
    assertEquals(List.of("pressed", "pressed", "released"), presses);

    api.confirmSignature();
    // After confirmSignature the data bytes are decoded back into the biometric points.
    SignaturePoint[] points = new SignatureDecoder().decode(api.getSignatureDataBytes()).getBiometric();
    api.closeDevice();
    // two strokes, each ended by a lift (pressure 0) where its last sample was taken
    int lifts = 0;
    // points[i - 1] relies on every lift following at least one sample of its stroke.
    for (int i = 0; i < points.length; i++) {
      if (points[i].getPressure() == 0) {
        lifts++;
        assertEquals(points[i - 1].getX() + " " + points[i - 1].getY(), points[i].getX() + " " + points[i].getY());
      }
    }
    // One lift per stroke, and the data ends with the second.
    assertEquals(2, lifts);
    assertEquals(0, points[points.length - 1].getPressure());
  }

  /**
   * Data written to store 1 reads back equal through readMemoryHash, an unwritten store reads as
   * 16 zero bytes, and store numbers out of range throw on reading and writing.
   */
  @ParameterizedTest
  @EnumSource(value = DriverType.class, names = {"JWIN_POINTER", "JPEN"})
  void imageStoresHoldWhatIsWritten(DriverType type) throws Exception {
    PadDriver driver = driver(type);
    PadInfo device = attach(driver, type);
    byte[] data = {1, 2, 3};

    driver.storeImage(device, 1, 0, 0, 0, null, data);
    byte[] read = driver.readMemoryHash(device, 1);
    assertArrayEquals(data, read);
    assertNotSame(data, read);
    assertArrayEquals(new byte[16], driver.readMemoryHash(device, 0));
    // createConfig gives two stores
    assertThrows(IllegalArgumentException.class, () -> driver.readMemoryHash(device, 2));
    assertThrows(IllegalArgumentException.class, () -> driver.storeImage(device, -1, 0, 0, 0, null, data));
    driver.close(device);
  }

  /**
   * Walks the misuse errors in order: double attach, capture without a window, a window refused as
   * TOOSMALL, a button over the window, a false button flag and a second capture start; close then
   * allows a new attach.
   */
  @ParameterizedTest
  @EnumSource(value = DriverType.class, names = {"JWIN_POINTER", "JPEN"})
  void sessionRulesRejectMisuse(DriverType type) throws Exception {
    PadDriver driver = driver(type);
    PadInfo device = attach(driver, type);

    // an equal config is the same device
    assertThrows(IllegalStateException.class, () -> driver.attachWindow(config(type), panel, listener));
    STPadException noWindow = assertThrows(STPadException.class,
        () -> driver.startCapture(device, null, 0, 0, false));
    // The drivers use different codes for a missing window: SIGNATUREWINDOW for JPEN,
    // NOSIGNATUREWINDOW for JWIN_POINTER.
    PadError expected = type == DriverType.JPEN ? PadError.SIGNATUREWINDOW : PadError.NOSIGNATUREWINDOW;
    assertEquals(expected.getCode(), noWindow.getErrorCode());
    STPadException tooSmall = assertThrows(STPadException.class,
        () -> driver.setSignatureWindow(device, new Rectangle(1300, 900, 10, 10), 0));
    assertEquals(PadError.TOOSMALL.getCode(), tooSmall.getErrorCode());

    driver.setSignatureWindow(device, AREA, 0);
    STPadException overlap = assertThrows(STPadException.class,
        () -> driver.addButton(device, 1, new Rectangle(200, 150, 50, 50), true));
    assertEquals(PadError.BUTTONOVERLAP.getCode(), overlap.getErrorCode());
    // The BUTTON valid with true fails with false, as IllegalArgumentException rather than
    // STPadException.
    assertThrows(IllegalArgumentException.class, () -> driver.addButton(device, 1, BUTTON, false));

    driver.startCapture(device, null, 0, 0, false);
    STPadException started = assertThrows(STPadException.class,
        () -> driver.startCapture(device, null, 0, 0, false));
    assertEquals(PadError.SESSIONSTARTED.getCode(), started.getErrorCode());
    driver.close(device);
    // after close the device can be attached again
    driver.attachWindow(device, panel, listener);
    driver.close(device);
  }

  @Test
  void factoryBuildsEveryDriver() {
    // pen-display drivers are new on every call, the STPad drivers are shared
    assertNotSame(driver(DriverType.JPEN), driver(DriverType.JPEN));
    // Because the same instances come back, state on an STPad driver is seen by every later
    // createDriver call.
    assertSame(SignatureDeviceManager.getInstance(), driver(DriverType.STPAD_JAVA));
    assertSame(NativePadDriver.getInstance(), driver(DriverType.STPAD_NATIVE));
  }

  @Test
  void jWinPointerNeedsSwingWindow() {
    // The new JPanel is in no shown frame.
    assertThrows(SigPadException.class, () -> new PenDisplayDriver()
        .attachWindow(PenDisplayDriver.createConfig(true, false), new JPanel(), listener));
  }

  @Test
  void wintabIsAvailableOnLinux() {
    assertTrue(PenDisplayDriver2.isWintabAvailable());
  }

  /**
   * A new PenDisplayDriver is unavailable, and setting the license shown does not change that.
   */
  @Test
  void penDisplayDriverIsUnavailableWithoutValidKey() {
    PenDisplayDriver driver = new PenDisplayDriver();
    assertFalse(driver.isAvailable());
    driver.setLicense("0000-0000-0000-0000");
    assertFalse(driver.isAvailable());
  }
}
