/*
 * Each test starts a new StandInPad, wraps it in a SigPadApi through StandInApi and opens it with
 * a callback that does nothing; afterwards the device is closed and the pad stopped in finally, so
 * the pad stops even if closing throws. Results are read back as the displayed image and located
 * with find, which reduces the pixels of one colour to their bounding rectangle, so most checks
 * compare exact rectangles or bounds.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.ImageType;
import de.melrobex.stpad.enums.NFCMode;
import de.melrobex.stpad.enums.SampleRate;
import de.melrobex.stpad.enums.SigPadAlign;
import de.melrobex.stpad.enums.SigPadLed;
import de.melrobex.stpad.enums.SlideShowStartMode;
import de.melrobex.stpad.standin.StandInPad;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SigPadApi against the stand-in pad (model 33, 640 x 480): text and images in the display
 * buffers, the display as an image, the device settings, and the jobs that only the native
 * facade runs.
 */
class SigPadApiDisplayTest {

    @TempDir
    Path dir;

    private StandInPad pad;
    private SigPadApi api;

    @BeforeEach
    void open() throws Exception {
        // The third argument null gives no sample file; the events test passes a file of samples
        // there.
        pad = StandInPad.start(0, 33, null);
        api = StandInApi.create(pad);
        api.openDevice(() -> { });
    }

    @AfterEach
    void close() throws Exception {
        try {
            api.closeDevice();
        } finally {
            pad.stop();
        }
    }

    /** The bounds of the pixels of the colour, null if there are none. */
    static Rectangle find(final BufferedImage image, final Color color) {
        Rectangle found = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is masked off on both sides, so only the RGB value decides; every pixel is
                // read, so one call costs width times height reads.
                if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) {
                    if (found == null) {
                        found = new Rectangle(x, y, 1, 1);
                    } else {
                        // Each further match widens the rectangle by union: pixels at (2,3) and
                        // (4,3) give (2,3,3,1).
                        found.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return found;
    }

    @Test
    void textAndImagesShowInTheDisplayImage() throws Exception {
        api.setFont(new Font(Font.DIALOG, Font.BOLD, 30));
        api.setTextColor(Color.RED);
        // setText returns the width of the drawn text, used below as the right bound of the red
        // pixels.
        final int width = api.setText(10, 10, SigPadAlign.LEFT, "Hello");
        final Rectangle text = find(api.saveDisplayImageAsStream(), Color.RED);
        // The check lets the glyphs begin up to five pixels right of x 10 and anywhere below y 10,
        // but not past the returned width.
        assertTrue(text.x >= 10 && text.x < 15 && text.y > 10 && text.getMaxX() <= 10 + width, text.toString());
        // underlining reaches below the letters
        api.setTextUnderline(true);
        api.setText(10, 10, SigPadAlign.LEFT, "Hello");
        assertTrue(find(api.saveDisplayImageAsStream(), Color.RED).getMaxY() > text.getMaxY());

        // right-aligned in its rectangle, and wrapped into lines of 150 pixels
        api.eraseDisplay();
        api.setTextInRect(100, 100, 200, 50, SigPadAlign.RIGHT, "OK");
        final Rectangle ok = find(api.saveDisplayImageAsStream(), Color.RED);
        // The rectangle spans x 100 to 300 and y 100 to 150, so right alignment puts the text
        // beyond x 200, in its right half.
        assertTrue(ok.x > 200 && ok.getMaxX() <= 300 && ok.y >= 100 && ok.getMaxY() <= 150, ok.toString());
        api.eraseDisplay();
        // setTextWrapped returns the height it used; over 60 pixels with the 30-point font points
        // to more than one line.
        final int height = api.setTextWrapped(0, 200, 150, SigPadAlign.LEFT, "a line that is too long for one row");
        final Rectangle wrapped = find(api.saveDisplayImageAsStream(), Color.RED);
        assertTrue(height > 60 && wrapped.getMaxX() <= 150 && wrapped.y >= 200 && wrapped.getMaxY() <= 200 + height, wrapped + " " + height);

        // images, also from a file and in tiles loaded in the background
        api.setImage(400, 300, SigPadUtils.getImage(50, 50, Color.GREEN));
        final File file = dir.resolve("blue.png").toFile();
        ImageIO.write(SigPadUtils.getImage(20, 20, Color.BLUE), "png", file);
        api.setImageFromFile(500, 300, file.getPath());
        final LoadImageFuture tiles = api.setImage(200, 100,
                List.of(SigPadUtils.getImage(50, 60, Color.PINK), SigPadUtils.getImage(50, 40, Color.GRAY)).iterator(),
                ImageMemory.requestForegroundBuffer(api));
        // get blocks until both tiles have been loaded in the background, for at most five
        // seconds.
        tiles.get(5, TimeUnit.SECONDS);
        BufferedImage shown = api.saveDisplayImageAsStream();
        assertEquals(new Rectangle(400, 300, 50, 50), find(shown, Color.GREEN));
        assertEquals(new Rectangle(500, 300, 20, 20), find(shown, Color.BLUE));
        assertEquals(new Rectangle(200, 100, 50, 60), find(shown, Color.PINK));
        // The tiles are stacked downward from the given point: the 60-row pink tile ends at y 160,
        // where the gray one starts.
        assertEquals(new Rectangle(200, 160, 50, 40), find(shown, Color.GRAY));

        // clearing fills with the background colour
        api.setBackgroundColor(Color.YELLOW);
        api.clearImage(ImageMemory.requestForegroundBuffer(api), new Rectangle(400, 300, 25, 50));
        shown = api.saveDisplayImageAsStream();
        // Clearing x 400 to 425 leaves the right half of the green square, 425 to 450.
        assertEquals(new Rectangle(425, 300, 25, 50), find(shown, Color.GREEN));
        assertEquals(new Rectangle(400, 300, 25, 50), find(shown, Color.YELLOW));

        // without the overlay the hotspot areas are blanked in the background colour
        api.addHotSpot(new SigPadRectangle(440, 300, 10, 50, api));
        assertEquals(new Rectangle(425, 300, 25, 50), find(api.saveDisplayImageAsStream(true), Color.GREEN));
        // With the overlay left out the hotspot at 440 to 450 is blanked, so the green shrinks
        // from 25 to 15 pixels wide.
        assertEquals(new Rectangle(425, 300, 15, 50), find(api.saveDisplayImageAsStream(false), Color.GREEN));

        // the file gets the type's extension
        api.saveDisplayImageAsFile(ImageType.PNG, dir.resolve("display").toString());
        assertEquals(new Rectangle(200, 100, 50, 60), find(ImageIO.read(dir.resolve("display.png").toFile()), Color.PINK));

        // the display is erased to white
        api.eraseDisplay();
        assertEquals(new Rectangle(640, 480), find(api.saveDisplayImageAsStream(), Color.WHITE));
    }

    @Test
    void loadCancelledWhileLoadingEndsSoTheNextOneRuns() throws Exception {
        final CountDownLatch loading = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // three images of 500 rows: two fill the rows up to twice the display height, and the
        // loader waits to scroll for the third
        final Iterator<BufferedImage> tall = new Iterator<>() {
            private int count;

            public boolean hasNext() {
                return count < 3;
            }

            public BufferedImage next() {
                // The first call to next signals that loading has begun, then holds the loader
                // until the test has cancelled; an interrupt during the wait becomes an
                // IllegalStateException.
                if (count++ == 0) {
                    loading.countDown();
                    try {
                        cancelled.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return SigPadUtils.getImage(10, 500, Color.GRAY);
            }
        };
        final ImageMemory foreground = ImageMemory.requestForegroundBuffer(api);
        final LoadImageFuture first = api.setImage(0, 0, tall, foreground);
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        // cancel runs while the loader is still inside next, so the load can only act on it after
        // the latch lets the first image go.
        first.cancel(false);
        cancelled.countDown();
        // The next load into the same buffer has to complete within five seconds, so the cancelled
        // load must not keep hold of it.
        api.setImage(100, 0, List.of(SigPadUtils.getImage(10, 10, Color.GREEN)).iterator(), foreground).get(5, TimeUnit.SECONDS);
        assertEquals(new Rectangle(100, 0, 10, 10), find(api.saveDisplayImageAsStream(), Color.GREEN));
    }

    @Test
    void backgroundBufferAndStores() throws Exception {
        final ImageMemory foreground = ImageMemory.requestForegroundBuffer(api);
        final ImageMemory background = ImageMemory.requestBackgroundBuffer(api);
        api.setImage(0, 0, SigPadUtils.getImage(100, 100, Color.RED), foreground);
        api.setImage(300, 0, SigPadUtils.getImage(100, 100, Color.BLUE), background);
        // Drawing into the background buffer leaves the displayed image unchanged.
        assertEquals(null, find(api.saveDisplayImageAsStream(), Color.BLUE));

        // a part of the background is copied to the shown buffer
        api.setImageFromStore(background, new SigPadRectangle(300, 0, 50, 40, api));
        assertEquals(new Rectangle(300, 0, 50, 40), find(api.saveDisplayImageAsStream(), Color.BLUE));

        // the shown buffer copied into the background shows the same when the buffers switch
        api.setImageFromStore(foreground, background);
        api.setImageFromStore(background);
        BufferedImage shown = api.saveDisplayImageAsStream();
        // Only the 50 by 40 part of blue is shown, not the 100 by 100 square drawn into the
        // background first, so the copy replaced the background's whole content.
        assertEquals(new Rectangle(100, 100), find(shown, Color.RED));
        assertEquals(new Rectangle(300, 0, 50, 40), find(shown, Color.BLUE));

        // a hidden buffer shown after drawing into it
        api.clearImage(background, new Rectangle(640, 480));
        api.setImage(0, 200, SigPadUtils.getImage(10, 10, Color.GREEN), background);
        api.setImageFromStore(background);
        shown = api.saveDisplayImageAsStream();
        assertEquals(new Rectangle(0, 200, 10, 10), find(shown, Color.GREEN));
        // No red is left, so the whole buffer was cleared before it was shown.
        assertEquals(null, find(shown, Color.RED));

        // two permanent stores are reserved, then the shown buffer is handed out
        final ImageMemory store = ImageMemory.requestPermanentStore(api);
        assertTrue(store.isPermanentStore());
        assertTrue(ImageMemory.requestPermanentStore(api).isPermanentStore());
        // The third request gets no permanent store, since two are reserved already.
        assertFalse(ImageMemory.requestPermanentStore(api).isPermanentStore());
        final ImageMemory notReserved = new PermanentImageMemory(0, 640, 480);
        // A permanent store built directly rather than requested from the api is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.setImage(0, 0, SigPadUtils.getImage(5, 5, Color.RED), notReserved));
    }

    @Test
    void deviceSettings() throws Exception {
        // StandInPad starts at 500 samples per second.
        assertEquals(500, api.getSampleRate());
        api.setSampleRate(SampleRate.HZ_125);
        assertEquals(125, api.getSampleRate());
        api.setLED(SigPadLed.LED_GREEN);
        api.setBacklightMode(BacklightMode.OFF);
        api.setBacklightMode(BacklightMode.ON);
        api.setSignaturePenWidth(3, Color.RED);
        // the pad takes widths 1 to 3, and no rate or pen change while it captures
        assertThrows(SigPadException.class, () -> api.setSignaturePenWidth(4));
        api.setSignRect(new SigPadRectangle(0, 0, 100, 100, api));
        api.startSignature();
        // Once startSignature has run, rate and pen changes throw SigPadException and the rate
        // stays at 125.
        assertThrows(SigPadException.class, () -> api.setSampleRate(SampleRate.HZ_250));
        assertThrows(SigPadException.class, () -> api.setSignaturePenWidth(2));
        assertEquals(125, api.getSampleRate());
        // cancelSignature ends the capture before the device is closed.
        api.cancelSignature();

        api.closeDevice();
        // After closeDevice calls throw IllegalStateException; the AfterEach method closes once
        // more, so a second closeDevice must not throw.
        assertThrows(IllegalStateException.class, () -> api.setLED(SigPadLed.LED_OFF));
    }

    @Test
    void nativeOnlyJobsStopAtTheirChecks() {
        // the TCP driver is no native facade
        assertThrows(UnsupportedOperationException.class, () -> api.setStandbyImage(SigPadUtils.getImage(10, 10, Color.RED)));
        final SlideShow show = new SlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE);
        show.turnOffDisplay();
        assertThrows(UnsupportedOperationException.class, () -> api.configSlideShow(show));
        assertThrows(UnsupportedOperationException.class, () -> api.setNFCMode(NFCMode.ON));
    }
}
