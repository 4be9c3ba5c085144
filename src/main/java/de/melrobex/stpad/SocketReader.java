package de.melrobex.stpad;

import de.melrobex.stpad.driver.ByteUtils;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.driver.SignatureCoordinate;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.SEVERE;

/**
 * Reads what the pad sends. The pad frames its messages like the host ({@link FramedMessage}),
 * and the first payload byte tells them apart (values little-endian):
 * <ul>
 * <li>{@code 01 length:u16}: acknowledges a host frame with that payload length;</li>
 * <li>{@code 70 x:u16 y:u16 pressure:u16 time:u32 flags:u8 window:u8}: a pen sample in sensor
 * coordinates, time in milliseconds; flags bit 0 = pen up, bit 1 = inside a signature window.
 * After {@link #initCipher} everything after the code is AES encrypted;</li>
 * <li>{@code 71 x:i32 y:i32}: the scroll position that pen scroll reached;</li>
 * <li>anything else is the answer to a command, which goes whole to the answer queue.</li>
 * </ul>
 */
final class SocketReader extends Thread {

    private static final Logger LOG = Logger.getLogger(SocketReader.class.getName());

    static final int ACK = 0x01;
    static final int SAMPLE = 0x70;
    static final int SCROLL = 0x71;

    private final PadConnection connection;
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private Callback callback = Callback.DEFAULT;
    private volatile int sampleRate = -1;
    private volatile Cipher cipher = null;
    /**
     * Hands the scroll positions on in order. Their listeners wait for the session, whose calls
     * wait for this reader to read their answers, so they do not run on the reader.
     */
    private final ExecutorService scrollEvents = Executors.newSingleThreadExecutor(r -> new Thread(r, "STPL-ScrollEvents"));
    private InputStream in;

    SocketReader(PadConnection connection) {
        super("STPL-SocketReader");
        this.connection = connection;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    BlockingQueue<byte[]> getQueue() {
        return queue;
    }

    void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * The sample rate the pad applied, -1 while none has been set.
     */
    int getSampleRate() {
        return sampleRate;
    }

    /**
     * Decrypts the pen samples from now on with the session key.
     */
    void initCipher(SecretKey key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        cipher = c;
    }

    @Override
    public void run() {
        in = new BufferedInputStream(connection.getInputStream());
        try {
            while (!isInterrupted()) {
                handle(readFrame());
            }
        } catch (InterruptedException ex) {
            // the connection closes the reader
        } catch (IOException ex) {
            if (!isInterrupted()) {
                LOG.log(FINE, "connection to signature device lost", ex);
                callback.connectionLost(connection);
            }
        } finally {
            scrollEvents.shutdownNow();
        }
    }

    private void handle(byte[] payload) throws InterruptedException {
        if (payload.length == 0) {
            return;
        }
        switch (payload[0]) {
            case ACK:
                connection.setLastResponseLength(ByteUtils.readUnsigned(payload, 1, 2));
                break;
            case SAMPLE:
                byte[] data = Arrays.copyOfRange(payload, 1, payload.length);
                Cipher c = cipher;
                if (c != null) {
                    try {
                        data = c.doFinal(data);
                    } catch (GeneralSecurityException ex) {
                        LOG.log(SEVERE, "pen sample could not be decrypted", ex);
                        break;
                    }
                }
                enqueueSample(data);
                break;
            case SCROLL:
                int x = ByteUtils.readInt(payload, 1);
                int y = ByteUtils.readInt(payload, 5);
                scrollEvents.execute(() -> connection.updateCursor(x, y));
                break;
            default:
                queue.offer(payload);
        }
    }

    private void enqueueSample(byte[] data) throws InterruptedException {
        PadInfo info = connection.getDeviceInfo();
        SocketDispatcher dispatcher = connection.getDispatcher();
        if (info == null || dispatcher == null) {
            return;
        }
        int x = ByteUtils.readUnsigned(data, 0, 2);
        int y = ByteUtils.readUnsigned(data, 2, 2);
        int flags = data[10];
        Rectangle display = info.toDisplay(new Rectangle(x, y, 0, 0));
        dispatcher.enqueue(new SignatureCoordinate(x, display.x, y, display.y,
                ByteUtils.readUnsigned(data, 4, 2), ByteUtils.readInt(data, 6),
                (flags & 2) != 0, data[11], (flags & 1) != 0));
    }

    private byte[] readFrame() throws IOException, InterruptedException {
        int matched = 0;
        while (matched < FramedMessage.HEADER.length) {
            int b = read();
            if (b == (FramedMessage.HEADER[matched] & 0xFF)) {
                matched++;
            } else {
                matched = (b == FramedMessage.HEADER[0]) ? 1 : 0;
            }
        }
        int length = read() | (read() << 8);
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) read();
        }
        return payload;
    }

    /**
     * Reads one byte, waiting while the connection is open. The socket wakes the reader every
     * 100 ms to see whether it was interrupted.
     */
    private int read() throws IOException, InterruptedException {
        while (true) {
            if (isInterrupted()) {
                throw new InterruptedException();
            }
            try {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("connection closed by the signature device");
                }
                return b;
            } catch (SocketTimeoutException ex) {
                // look at the interrupt flag again
            }
        }
    }
}
