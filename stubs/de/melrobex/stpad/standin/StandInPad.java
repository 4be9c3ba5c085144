// Stand-in for a signature pad on the network, the device the TCP driver talks to (see below).
package de.melrobex.stpad.standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a signature pad on the network, the device that the TCP driver
 * (SignatureDeviceManager, PadConnection, SocketReader) talks to. It listens on 127.0.0.1 only.
 *
 * <p>Command line: {@code StandInPad <port> <model> [samples file]}. In a program:
 * {@code StandInPad pad = StandInPad.start(0, 33, samples);}, {@code pad.getPort()} is the bound
 * port, {@code pad.stop()} ends it and drops its connections (the host sees the pad go away).
 *
 * <p>Models 31 to 33 are type F (ten signature windows), 21 to 23 type E (one window, pen scroll).
 * Neither asks for the encrypted pen channel. The display is 640 x 480 with three image memories
 * (type E: memories of 640 x 960 to scroll through), sensor coordinates equal display pixels.
 *
 * <p>Samples file: one sample a line, {@code x y pressure time}, separated by blanks or commas;
 * x and y in display pixels, time in milliseconds; empty lines and lines starting with # are
 * skipped. Pressure above 0 is the pen on the pad; pressure 0 lifts it: the pad reports the point
 * with pressure 0 (which ends a stroke), then the pen up. The samples are played once each time
 * capture starts (0x82) or pen scroll is switched on, at their times. A point inside a signature
 * window defined on the pad is marked as signature data while capture runs. While pen scroll is on,
 * moving the pen on the pad drags the document, and the pad reports each new scroll position.
 *
 * <p>Wire: frames {@code 00 FF FF FF FF FE length:u16 payload} both ways, values little-endian.
 * Each host frame is acknowledged with {@code 01 length:u16}, then answered; pen samples go out as
 * {@code 70 x:u16 y:u16 p:u16 t:u32 flags:u8 window:u8} (flags: 1 pen up, 2 signature data),
 * scroll positions as {@code 71 x:i32 y:i32}.
 */
public final class StandInPad {

    private static final byte[] HEADER = {0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private final ServerSocket server;
    private final int[][] samples;
    private final Map<Integer, byte[]> params = new HashMap<>();
    private final List<Socket> clients = new ArrayList<>();

    private StandInPad(ServerSocket server, int model, int[][] samples) {
        this.server = server;
        this.samples = samples;
        // type E keeps a document twice the display's height, to scroll through
        params.put(31, ints(model, 0, 0x0100, 4711, WIDTH, model < 31 ? 2 * HEIGHT : HEIGHT, 16, WIDTH, HEIGHT, 500, 1024, 3, 0, 0));
        params.put(3, ints(0, 1023, 0, WIDTH, HEIGHT, 0, 0, 3, 0, model < 31 ? 0x4000 : 0, HEIGHT, 0, WIDTH, 500));
        params.put(20, "Stand-in".getBytes(StandardCharsets.UTF_16LE));
        params.put(35, new byte[2]);
        params.put(38, ints(100));
    }

    /**
     * Starts a pad of the model on the port (0 for a free one), playing the samples file (may be
     * null).
     */
    public static StandInPad start(int port, int model, Path samplesFile) throws IOException {
        if (model < 21 || model > 23 && model < 31 || model > 33) {
            throw new IllegalArgumentException("model " + model + " is not 21 to 23 or 31 to 33");
        }
        List<int[]> list = new ArrayList<>();
        if (samplesFile != null) {
            for (String line : Files.readAllLines(samplesFile)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] v = line.split("[\\s,]+");
                    list.add(new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                            Integer.parseInt(v[2]), Integer.parseInt(v[3])});
                }
            }
        }
        StandInPad pad = new StandInPad(new ServerSocket(port, 5, InetAddress.getLoopbackAddress()),
                model, list.toArray(new int[0][]));
        Thread acceptor = new Thread(pad::accept, "StandInPad-" + pad.getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return pad;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Stops listening and closes every connection.
     */
    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
            clients.clear();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: StandInPad <port> <model 21-23|31-33> [samples file]");
            System.exit(2);
        }
        StandInPad pad = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("stand-in pad model " + args[1] + " listening on 127.0.0.1:" + pad.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(() -> new Session(s).run(), "StandInPad-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ex) {
            // stopped
        }
    }

    private static byte[] ints(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            put(b, i * 4, values[i], 4);
        }
        return b;
    }

    private static void put(byte[] b, int off, int value, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (value >> (8 * i));
        }
    }

    private static int get(byte[] b, int off, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    /** One connection from the host. */
    private final class Session {
        private final Socket socket;
        private OutputStream out;
        private volatile boolean capture;
        private volatile boolean penScroll;
        private Thread player;
        private int scrollX;
        private int scrollY;
        private int[] scrollArea;
        private int imageBytes = -1;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                out = s.getOutputStream();
                while (true) {
                    int matched = 0;
                    while (matched < HEADER.length) {
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        matched = b == (HEADER[matched] & 0xFF) ? matched + 1 : b == 0 ? 1 : 0;
                    }
                    byte[] len = in.readNBytes(2);
                    byte[] payload = in.readNBytes(get(len, 0, 2));
                    send(0x01, payload.length, 2);
                    handle(payload);
                }
            } catch (IOException ex) {
                // connection ended
            } finally {
                stopPlayer();
            }
        }

        private void handle(byte[] p) throws IOException {
            if (imageBytes >= 0) {
                // image data: packets of 63 bytes (62 data) or of 62 bytes (60 data)
                int size = p.length % 63 == 0 ? 63 : 62;
                imageBytes -= p.length / size * (size == 63 ? 62 : 60);
                if (imageBytes <= 0) {
                    imageBytes = -1;
                    send(0x94);
                }
                return;
            }
            int op = p[0] & 0xFF;
            switch (op) {
                case 0x00: {
                    byte[] value;
                    synchronized (params) {
                        value = params.getOrDefault(p[1] & 0xFF, new byte[4]);
                    }
                    byte[] a = new byte[3 + value.length];
                    a[0] = 0x20;
                    a[1] = p[1];
                    a[2] = (byte) value.length;
                    System.arraycopy(value, 0, a, 3, value.length);
                    answer(a);
                    break;
                }
                case 0x10: {
                    int value = get(p, 3, 4);
                    if ((p[1] & 0xFF) == 49 && value == -1) {
                        value = 500;
                    }
                    synchronized (params) {
                        params.put(p[1] & 0xFF, ints(value));
                    }
                    answer(new byte[]{0x20, p[1], 4, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
                    break;
                }
                case 0x82:
                    capture = true;
                    send(0x92);
                    play();
                    break;
                case 0x83:
                    capture = false;
                    stopPlayer();
                    send(0x93);
                    break;
                case 0x84: {
                    int w = get(p, 9, 4);
                    int h = get(p, 13, 4);
                    int format = get(p, 17, 4);
                    int rowBytes = format == 3 ? ((get(p, 1, 4) & 7) + w + 7) / 8 : (w * get(p, 21, 4) + 7) / 8;
                    imageBytes = rowBytes * h;
                    send(0x90);
                    break;
                }
                case 0xAA: {
                    int n = get(p, 1, 4);
                    int key = n == 0 ? 0x32 : 0x40 + 4 * n;
                    synchronized (params) {
                        params.keySet().removeIf(k -> k >= key && k < key + 4);
                    }
                    send(0x90);
                    break;
                }
                case 0xAB:
                    send(0x99);
                    break;
                case 0xAD:
                    penScroll(p);
                    break;
                default:
                    send(0x90);
            }
        }

        private void penScroll(byte[] p) throws IOException {
            switch (p[1]) {
                case 2:
                case 3:
                    penScroll = true;
                    send(0x90);
                    play();
                    break;
                case 7:
                    penScroll = false;
                    stopPlayer();
                    sendPosition(0x9A);
                    break;
                case 8:
                    scrollArea = new int[]{get(p, 10, 4), get(p, 14, 4)};
                    send(0x90);
                    break;
                case 9:
                    scrollTo(get(p, 2, 4), get(p, 6, 4));
                    sendPosition(0x9A);
                    break;
                default:
                    send(0x90);
            }
        }

        private synchronized boolean scrollTo(int x, int y) {
            int maxX = scrollArea == null ? Integer.MAX_VALUE : Math.max(0, scrollArea[0] - WIDTH);
            int maxY = scrollArea == null ? Integer.MAX_VALUE : Math.max(0, scrollArea[1] - HEIGHT);
            x = Math.max(0, Math.min(maxX, x));
            y = Math.max(0, Math.min(maxY, y));
            boolean moved = x != scrollX || y != scrollY;
            scrollX = x;
            scrollY = y;
            return moved;
        }

        private synchronized void sendPosition(int code) throws IOException {
            byte[] a = new byte[9];
            a[0] = (byte) code;
            put(a, 1, scrollX, 4);
            put(a, 5, scrollY, 4);
            answer(a);
        }

        private synchronized void play() {
            stopPlayer();
            player = new Thread(() -> {
                try {
                    long start = System.currentTimeMillis();
                    int[] last = null;
                    for (int[] s : samples) {
                        long wait = start + s[3] - samples[0][3] - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                        if (penScroll && last != null && last[2] > 0 && s[2] > 0
                                && scrollTo(scrollX - (s[0] - last[0]), scrollY - (s[1] - last[1]))) {
                            sendPosition(0x71);
                        }
                        sample(s, false);
                        if (s[2] == 0) {
                            sample(s, true);
                        }
                        last = s;
                    }
                } catch (InterruptedException | IOException ex) {
                    // stopped
                }
            }, "StandInPad-player");
            player.setDaemon(true);
            player.start();
        }

        private synchronized void stopPlayer() {
            if (player != null) {
                player.interrupt();
                player = null;
            }
        }

        private void sample(int[] s, boolean penUp) throws IOException {
            int window = capture ? window(s[0], s[1]) : -1;
            byte[] a = new byte[13];
            a[0] = 0x70;
            put(a, 1, s[0], 2);
            put(a, 3, s[1], 2);
            put(a, 5, s[2], 2);
            put(a, 7, s[3], 4);
            a[11] = (byte) ((penUp ? 1 : 0) | (window >= 0 ? 2 : 0));
            a[12] = (byte) Math.max(window, 0);
            answer(a);
        }

        /** The signature window holding the point, -1 for none. */
        private int window(int x, int y) {
            synchronized (params) {
                for (int n = 0; n < 10; n++) {
                    int key = n == 0 ? 0x32 : 0x40 + 4 * n;
                    if (params.containsKey(key + 3)) {
                        int l = get(params.get(key), 0, 4);
                        int t = get(params.get(key + 1), 0, 4);
                        int r = get(params.get(key + 2), 0, 4);
                        int b = get(params.get(key + 3), 0, 4);
                        if (x >= l && x < r && y >= t && y < b) {
                            return n;
                        }
                    }
                }
            }
            return -1;
        }

        private void send(int code) throws IOException {
            answer(new byte[]{(byte) code});
        }

        private void send(int code, int value, int len) throws IOException {
            byte[] a = new byte[1 + len];
            a[0] = (byte) code;
            put(a, 1, value, len);
            answer(a);
        }

        /** Writes one frame; the player and the session share the stream. */
        private void answer(byte[] payload) throws IOException {
            byte[] frame = new byte[HEADER.length + 2 + payload.length];
            System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
            put(frame, HEADER.length, payload.length, 2);
            System.arraycopy(payload, 0, frame, HEADER.length + 2, payload.length);
            synchronized (socket) {
                out.write(frame);
                out.flush();
            }
        }
    }
}
