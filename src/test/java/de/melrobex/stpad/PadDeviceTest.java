/*
 * Tests PadDevice.create. A pad found by the TCP driver from a running StandInPad becomes a model
 * with its name, memory and buffer counts and driver type. A bare PadInfo becomes a model class
 * chosen by model number and protocol level, and a model number that no model covers ends in
 * IllegalArgumentException.
 */
package de.melrobex.stpad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.standin.StandInPad;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * PadDevice.create turns the pads that the drivers find into their models.
 */
class PadDeviceTest {

    @Test
    void standInPadFoundByTheTcpDriverIsAnAlpha() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        StandInPad pad = StandInPad.start(0, 33, null);
        try {
            SignatureDeviceManager manager = SignatureDeviceManager.getInstance();
            manager.addDevice(new InetSocketAddress("127.0.0.1", pad.getPort()));
            PadInfo[] devices = manager.getDevices();

            // getInstance returns a shared manager that may already hold other pads, so the test
            // takes the last entry as the pad just added.
            PadDevice device = (PadDevice) PadDevice.create(devices[devices.length - 1], DriverType.STPAD_JAVA);
            assertEquals("Alpha Ethernet", device.getModelName());
            assertEquals(3, device.getMemoryCount());
            assertEquals(3, device.getBufferCount());
            assertEquals(DriverType.STPAD_JAVA, device.getDriverType());
        } finally {
            pad.stop();
        }
    }

    @Test
    void modelFollowsTypeAndProtocolLevel() {
        PadDevice penDisplay = (PadDevice) PadDevice.create(PenDisplayDriver.createConfig(true, true), DriverType.JWIN_POINTER);
        assertTrue(penDisplay.isModelPenDisplay());
        // 216.96 mm wide: 820 pixels at 96 dpi
        assertEquals(820, Math.round(penDisplay.getDisplayWidth(96f)));

        PadInfo info = new PadInfo();
        info.setModelNumber(11);
        info.setProtocolLevel(1);
        // The same PadInfo is changed between calls: model 11 gives OmegaRsaModel at protocol
        // level 1 and OmegaBasicModel at level 2.
        assertTrue(PadDevice.create(info, DriverType.STPAD_NATIVE) instanceof OmegaRsaModel);
        info.setProtocolLevel(2);
        assertTrue(PadDevice.create(info, DriverType.STPAD_NATIVE) instanceof OmegaBasicModel);

        // types 1 and 2 pass the TCP driver, but no model covers them
        info.setModelNumber(1);
        assertThrows(IllegalArgumentException.class, () -> PadDevice.create(info, DriverType.STPAD_JAVA));
    }
}
