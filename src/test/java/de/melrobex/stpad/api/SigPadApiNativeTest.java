package de.melrobex.stpad.api;

import static de.melrobex.stpad.api.SigPadApiDisplayTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.api.events.SigPadAdapter;
import de.melrobex.stpad.api.events.StandbyImageChangedEvent;
import de.melrobex.stpad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.NFCMode;
import de.melrobex.stpad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SigPadApi on a pad of the native library (model 33, 640 x 480, three image stores), through the
 * library's stand-in: the standby image, slide shows, permanent image stores and the NFC mode.
 */
class SigPadApiNativeTest {

    private SigPadApi api;

    @BeforeEach
    void open() throws Exception {
        final PadInfo info = new PadInfo();
        info.setModelNumber(33);
        info.setWidth(640);
        info.setHeight(480);
        info.setRawWidth(640);
        info.setRawHeight(480);
        info.setMarginX(3);
        info.setSampleRate(500);
        api = new SigPadApi(PadDevice.create(info, DriverType.STPAD_NATIVE));
        api.openDevice(() -> { });
    }

    @AfterEach
    void close() throws Exception {
        api.closeDevice();
    }

    @Test
    void standbyImageIsSetAndShown() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        api.addSigPadListener(new SigPadAdapter() {
            @Override
            public void standbyImageChanged(final StandbyImageChangedEvent event) {
                events.add("changed");
            }

            @Override
            public void standbyImageDisplayed(final StandbyImageDisplayedEvent event) {
                events.add("shown");
            }
        });
        api.setStandbyImage(SigPadUtils.getImage(640, 480, Color.RED));
        api.showStandbyImage();
        assertEquals(List.of("changed", "shown"), events);
    }

    @Test
    void slideShowOfTwoReservedPermanentStores() throws Exception {
        final ImageMemory first = ImageMemory.requestPermanentStore(api);
        final ImageMemory second = ImageMemory.requestPermanentStore(api);
        api.setImage(0, 0, SigPadUtils.getImage(640, 480, Color.RED), first);
        api.setImage(0, 0, SigPadUtils.getImage(640, 480, Color.BLUE), second);
        final SlideShowStartMode mode = SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE;
        assertThrows(IllegalArgumentException.class,
            () -> api.configSlideShow(mode, 1000, new ImageMemory[] {first, ImageMemory.requestForegroundBuffer(api)}));
        assertThrows(IllegalArgumentException.class, () -> api.configSlideShow(mode, 50, new ImageMemory[] {first, second}));
        api.configSlideShow(mode, 1000, new ImageMemory[] {first, second});
    }

    @Test
    void imageOfAPermanentStoreIsShown() throws Exception {
        final ImageMemory store = ImageMemory.requestPermanentStore(api);
        api.setImage(100, 50, SigPadUtils.getImage(40, 30, Color.GREEN), store);
        assertNull(find(api.saveDisplayImageAsStream(), Color.GREEN));
        api.setImageFromStore(store);
        assertEquals(new Rectangle(100, 50, 40, 30), find(api.saveDisplayImageAsStream(), Color.GREEN));
    }

    @Test
    void nfcModeIsReadBack() throws Exception {
        api.setNFCMode(NFCMode.ON);
        assertEquals(NFCMode.ON, api.getNFCMode());
    }
}
