package de.melrobex.stpad.api;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.SignatureDeviceManager;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.standin.StandInPad;

import java.net.InetSocketAddress;

/**
 * Builds a SigPadApi for a stand-in pad the way a program does: the TCP driver finds the pad, and
 * PadDevice.create turns it into the device SigPadApi takes. The pad found before is forgotten,
 * so every SigPadApi opened by an earlier test must be closed.
 */
public final class StandInApi {

    private StandInApi() {
    }

    public static SigPadApi create(final StandInPad pad) throws STPadException {
        final SignatureDeviceManager manager = SignatureDeviceManager.getInstance();
        manager.replaceDevices(new InetSocketAddress("127.0.0.1", pad.getPort()));
        return new SigPadApi(PadDevice.create(manager.getDevices()[0], DriverType.STPAD_JAVA));
    }
}
