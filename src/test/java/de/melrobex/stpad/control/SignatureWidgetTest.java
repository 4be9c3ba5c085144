package de.melrobex.stpad.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.ImageMemory;
import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadRectangle;
import de.melrobex.stpad.api.StandInApi;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SignatureWidget in a Shell, on its own UI thread, mirroring the stand-in pad at half its size
 * (320 x 240 for the 640 x 480 display).
 */
class SignatureWidgetTest {

    /**
     * Assigned on the UI thread and read by the test thread once the latch has opened.
     */
    private static Display display;
    private static Thread uiThread;
    /**
     * Volatile because stopDisplay writes it on the test thread while the UI loop reads it.
     */
    private static volatile boolean running = true;
    private static Robot robot;
    /**
     * Filled by listeners on the UI thread and drained by the test thread. It is shared by all
     * tests, and open clears it.
     */
    private static final BlockingQueue<Event> mouseEvents = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startDisplay() throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        // Creating the Display on this thread makes it the SWT UI thread, so every widget must be
        // touched there.
        uiThread = new Thread(() -> {
            display = new Display();
            ready.countDown();
            while (running) {
                // readAndDispatch returns false when nothing is queued, and the thread then sleeps
                // until an event or a wake arrives.
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            // The display is disposed on its own thread, after the loop has ended.
            display.dispose();
        }, "SWT");
        uiThread.start();
        // The test fails if the display is not ready within 10 seconds; the Robot is created after
        // that.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        robot = new Robot();
    }

    @AfterAll
    static void stopDisplay() throws InterruptedException {
        // running must be false before wake, or the woken loop could go back to sleep.
        running = false;
        display.wake();
        // Waits at most 10 seconds for the UI thread to end.
        uiThread.join(10000);
    }

    /**
     * The result and any exception travel back from the UI thread in AtomicReferences. A thrown
     * exception becomes an AssertionError on the calling thread, and a Callable that returns null
     * gives null.
     */
    private static <T> T ui(final Callable<T> call) {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        display.syncExec(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return result.get();
    }

    /**
     * Evaluates the condition on the UI thread every 20 ms. It fails with "timed out" once 10
     * seconds have passed.
     */
    private static void waitFor(final String what, final Callable<Boolean> condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!ui(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Opens a shell holding a widget that mirrors api, or shows stored data when api is null. A
     * mirror takes the mouse once it is shown.
     */
    private static SignatureWidget open(final SigPadApi api) throws InterruptedException {
        final SignatureWidget widget = ui(() -> {
            final Shell shell = new Shell(display);
            final SignatureWidget w;
            if (api == null) {
                // The 200 x 200 size leaves 194 pixels inside a 3-pixel border, as the stored-data
                // test expects.
                w = new SignatureWidget(shell, SWT.NONE);
                w.setSize(200, 200);
                shell.setSize(240, 240);
            } else {
                // The widget is 320 x 240, half the pad's 640 x 480, so every pad coordinate is
                // halved.
                w = new SignatureWidget(shell, SWT.NONE, api, 320, 240);
                api.addSigPadListener(w);
                w.setMouseEnabled(true);
                shell.pack();
                // after the HotSpotManager's listeners
                for (final int type : new int[] {SWT.MouseMove, SWT.MouseDown, SWT.MouseUp}) {
                    // Only these listeners feed mouseEvents, which move, press and await rely on.
                    w.addListener(type, mouseEvents::add);
                }
            }
            shell.open();
            return w;
        });
        if (api != null) {
            // Moves the pointer between two neighbouring pixels, waiting up to 200 ms each time,
            // until a first event shows that the shell is receiving mouse input. The queue is then
            // cleared, so later awaits see only their own events.
            final Point p = ui(() -> widget.toDisplay(1, 1));
            for (int i = 0; i < 50 && mouseEvents.poll(200, TimeUnit.MILLISECONDS) == null; i++) {
                robot.mouseMove(p.x + i % 2, p.y);
            }
            mouseEvents.clear();
        }
        return widget;
    }

    /**
     * The listener is removed before the shell is disposed, both on the UI thread.
     */
    private static void close(final SigPadApi api, final SignatureWidget widget) {
        ui(() -> {
            if (api != null) {
                api.removeSigPadListener(widget);
            }
            widget.getShell().dispose();
            return null;
        });
    }

    /** True when the widget's pixel is darker than mid grey. */
    private static boolean dark(final SignatureWidget widget, final int x, final int y) {
        final Point size = widget.getSize();
        // The widget is printed into an image of its own size. The image is disposed once its
        // ImageData has been taken.
        final Image image = new Image(display, size.x, size.y);
        final GC gc = new GC(image);
        widget.print(gc);
        gc.dispose();
        final ImageData data = image.getImageData();
        image.dispose();
        // The pixel value is turned into RGB through the image's palette.
        final RGB rgb = data.palette.getRGB(data.getPixel(x, y));
        return rgb.red + rgb.green + rgb.blue < 384;
    }

    /**
     * Builds a one-colour AWT image to use as pad content.
     */
    private static BufferedImage block(final int width, final int height, final Color color) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /**
     * Moves the mouse to the widget's x, y and waits until the widget has handled the move. The
     * Robot's input comes from the X server, which holds the button during moves (input posted by
     * SWT does not); the state of a move is read when it is handled, so each step is awaited.
     */
    private static void move(final SignatureWidget widget, final int x, final int y) throws InterruptedException {
        final Point p = ui(() -> widget.toDisplay(x, y));
        robot.mouseMove(p.x, p.y);
        // The awaited coordinates are the widget's own x and y, not screen coordinates.
        await(SWT.MouseMove, x, y);
    }

    /** Presses or releases button 1 and waits until the widget has handled it. */
    private static void press(final boolean down) throws InterruptedException {
        // Reads the cursor position relative to the control under it before pressing, so the
        // awaited event's coordinates match.
        final Point p = ui(() -> display.getCursorControl().toControl(display.getCursorLocation()));
        if (down) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        } else {
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        await(down ? SWT.MouseDown : SWT.MouseUp, p.x, p.y);
    }

    /**
     * Skips events of another type or position. It fails if any single poll waits 10 seconds
     * without an event.
     */
    private static void await(final int type, final int x, final int y) throws InterruptedException {
        Event e;
        do {
            e = mouseEvents.poll(10, TimeUnit.SECONDS);
            assertNotNull(e, "no mouse event " + type + " at " + x + ", " + y);
        } while (e.type != type || e.x != x || e.y != y);
    }

    /**
     * Lets test lambdas throw checked exceptions.
     */
    private interface Job {
        void run(SigPadApi api, SignatureWidget widget) throws Exception;
    }

    /** Runs the job with a widget mirroring an open stand-in pad of the model. */
    private static void mirror(final int model, final Path samples, final Job job) throws Exception {
        // A null samples path means the pad plays no pen input.
        final StandInPad pad = StandInPad.start(0, model, samples);
        try {
            final SigPadApi api = StandInApi.create(pad);
            // The listener passed to openDevice does nothing.
            api.openDevice(() -> { });
            final SignatureWidget widget = open(api);
            try {
                job.run(api, widget);
            } finally {
                close(api, widget);
                api.closeDevice();
            }
        } finally {
            pad.stop();
        }
    }

    @Test
    void padContentAndSignatureAppearAsTheyAreWritten(@TempDir final Path dir) throws Exception {
        final Path samples = dir.resolve("stroke.txt");
        // A horizontal stroke along y 300 from x 100 to x 500, with the pen lifted at the end.
        Files.writeString(samples, "100 300 600 0\n300 300 600 100\n500 300 600 200\n500 300 0 300\n");
        mirror(33, samples, (api, widget) -> {
            api.setImage(40, 40, block(100, 60, Color.BLACK));
            // at half size: 20, 20 to 70, 50
            waitFor("image", () -> dark(widget, 45, 35));
            // x 75 lies beyond the image's right edge at 70.
            assertFalse(ui(() -> dark(widget, 75, 35)));

            api.setSignRect(new SigPadRectangle(0, 200, 640, 200, api));
            // Before startSignature there is no ink at 150,150, which is pad 300,300.
            assertFalse(ui(() -> dark(widget, 150, 150)));
            api.startSignature();
            // Pad points 100, 300 and 500 on row 300 halve to 50, 150 and 250 on row 150. The
            // checks at 60 and 240 stay inside the ends of the line.
            waitFor("stroke", () -> dark(widget, 60, 150) && dark(widget, 150, 150) && dark(widget, 240, 150));
            // Twenty widget pixels below the line, which is 40 pad pixels, there is no ink.
            assertFalse(ui(() -> dark(widget, 150, 170)));
        });
    }

    @Test
    void clickingTheOkHotSpotReachesTheApplication() throws Exception {
        mirror(33, null, (api, widget) -> {
            final BlockingQueue<String> presses = new LinkedBlockingQueue<>();
            api.setHotSpotEventHandler((id, pressed) -> presses.add(id + (pressed ? " down" : " up")));
            api.addHotSpot(new SigPadRectangle(20, 410, 160, 50, api));
            final int ok = api.addHotSpot(new SigPadRectangle(460, 410, 160, 50, api));
            // OK at half size: 230, 205 to 310, 230
            move(widget, 100, 100);
            // 270,218 lies inside OK's half-size bounds of 230 to 310 by 205 to 230.
            move(widget, 270, 218);
            press(true);
            assertEquals(ok + " down", presses.poll(10, TimeUnit.SECONDS));
            press(false);
            assertEquals(ok + " up", presses.poll(10, TimeUnit.SECONDS));
        });
    }

    @Test
    void draggingScrollsWhenPenScrollIsOn() throws Exception {
        mirror(23, null, (api, widget) -> {
            // a document twice the display's height, black in rows 700 to 760
            final BufferedImage document = block(640, 960, Color.WHITE);
            document.createGraphics().drawImage(block(640, 60, Color.BLACK), 0, 700, null);
            // get waits up to 10 seconds on the result that setImage returns.
            api.setImage(0, 0, List.of(document).iterator(), ImageMemory.requestForegroundBuffer(api)).get(10, TimeUnit.SECONDS);
            api.setPenScrollEnabled(true);
            // Widget row 215 is pad row 430, which is white because the black band lies in rows
            // 700 to 760.
            assertFalse(ui(() -> dark(widget, 160, 215)));

            // 150 widget pixels up are 300 pad pixels: rows 700 to 760 show at 400 to 460
            move(widget, 160, 200);
            press(true);
            // The drag to 50 is taken in two awaited steps.
            move(widget, 160, 120);
            move(widget, 160, 50);
            press(false);
            // The drag of 150 widget pixels up is 300 pad pixels of scroll.
            waitFor("scroll", () -> api.getScrollPosition().y == 300);
            // After the scroll, widget row 215 shows document row 430 + 300 = 730, which is inside
            // the black band.
            waitFor("scrolled image", () -> dark(widget, 160, 215));
        });
    }

    @Test
    void storedSignatureIsShownWithoutDevice() throws Exception {
        // plain signature data of an L along the top and down the right side: 0, 0 to 1000, 0 to
        // 1000, 1000 at pressure 800
        final String data = "CwAhAwEAAQABAIBPAwCwEQIA0AcDAAAAAQAAAAAAAAAAACADAAAAAOgDAAAAAAAAIAMEAAAA6AMAAOgDAAAgAwgAAAA=";
        final SignatureWidget widget = open(null);
        try {
            ui(() -> {
                widget.setMaxPenWidth(3);
                widget.setMinPenWidth(3);
                widget.setSignatureData(data);
                return null;
            });
            // fitted into 194 x 194 from the border of 3 pixels on
            waitFor("signature", () -> dark(widget, 100, 3) && dark(widget, 197, 100));
            // The middle of the L, away from both lines, stays blank.
            assertFalse(ui(() -> dark(widget, 100, 100)));
            // Row 0 lies in the border above the top line.
            assertFalse(ui(() -> dark(widget, 100, 0)));
        } finally {
            close(null, widget);
        }
    }

    @Test
    void invertingARegionAwayFromTheCornerInvertsJustThatRegion() {
        // A 4 x 4 image with 24 bits per pixel and a direct palette, filled white below.
        final ImageData data = new ImageData(4, 4, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000));
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                data.setPixel(x, y, 0xFFFFFF);
            }
        }
        // All four arguments are 2, so the region is columns 2 and 3 of rows 2 and 3 however they
        // are read.
        SWTUtil.invert(data, 2, 2, 2, 2);
        assertEquals(0, data.getPixel(3, 3));
        // Column 1 lies outside the region and stays white.
        assertEquals(0xFFFFFF, data.getPixel(1, 3));
    }
}
