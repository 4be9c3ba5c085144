package de.melrobex.stpad.example;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.SignatureDeviceManager;
import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadRectangle;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.enums.SigPadAlign;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * Example: captures one signature on a pad on the network. It shows a line of text and OK and
 * Cancel hotspots and starts the capture. OK confirms the signature and saves it as a PNG image
 * and as signature data; Cancel cancels it. Then the pad is closed.
 *
 * <p>Arguments: {@code <png file> <data file> [host] [port]}; host and port default to the
 * stand-in pad as the README starts it (127.0.0.1, 20000).
 */
public final class SignatureExample {

    private static final int DEFAULT_PORT = 20000;

    private SignatureExample() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SignatureExample <png file> <data file> [host] [port]");
            System.exit(2);
        }
        final String host = args.length > 2 ? args[2] : "127.0.0.1";
        final int port = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_PORT;

        final SignatureDeviceManager manager = SignatureDeviceManager.getInstance();
        manager.replaceDevices(new InetSocketAddress(host, port));
        final SigPadApi api = new SigPadApi(PadDevice.create(manager.getDevices()[0], DriverType.STPAD_JAVA));

        // Hotspot ids arrive on the driver's thread; the answer is given here.
        final BlockingQueue<Integer> released = new LinkedBlockingQueue<>();
        api.setHotSpotEventHandler((id, pressed) -> {
            if (!pressed) {
                released.add(id);
            }
        });
        api.openDevice(() -> System.err.println("the pad went away"));
        try {
            final int width = api.getPad().getDisplayWidth();
            final int height = api.getPad().getDisplayHeight();
            api.setText(20, 20, SigPadAlign.LEFT, "Please sign below");
            api.setTextInRect(20, height - 70, 160, 50, SigPadAlign.CENTER, "Cancel");
            api.setTextInRect(width - 180, height - 70, 160, 50, SigPadAlign.CENTER, "OK");
            final int cancel = api.addHotSpot(new SigPadRectangle(20, height - 70, 160, 50, api));
            final int ok = api.addHotSpot(new SigPadRectangle(width - 180, height - 70, 160, 50, api));
            api.setSignRect(new SigPadRectangle(20, 80, width - 40, height - 170, api));
            api.startSignature();

            int id;
            do {
                id = released.take();
            } while (id != ok && id != cancel);

            if (id == ok) {
                api.confirmSignature();
                // saveSignatureAsFile would add ".png" to the name; the file is written as named.
                ImageIO.write(api.saveSignatureAsStream(300, 0, false, BufferedImage.TYPE_BYTE_GRAY), "png", new File(args[0]));
                Files.write(Path.of(args[1]), api.getSignatureDataBytes());
                System.out.println("signature saved to " + args[0] + " and " + args[1]);
            } else {
                api.cancelSignature();
                System.out.println("signature cancelled");
            }
        } finally {
            api.closeDevice();
        }
    }
}
