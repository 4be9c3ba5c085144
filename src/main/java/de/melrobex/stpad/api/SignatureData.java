package de.melrobex.stpad.api;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;

/**
 * A decoded signature: the header of the signature data and its points.
 * <p>
 * The signature data starts with a header of {@link #HEADER_LENGTH} bytes, all values
 * little-endian:
 *
 * <pre>
 *  0  byte   format version, always 11
 *  1  byte   reserved, 0
 *  2  short  header version: pad model type in the low byte, the pad's encoding version in the high byte
 *  4  short  flags: 0x01 plain points, 0x10 secure container, 0x200 everything after the header is deflated
 *  6  short  low 16 bits of the pad's serial number
 *  8  short  capture date, DOS format: (year - 1980) &lt;&lt; 9 | month &lt;&lt; 5 | day
 * 10  int    width of the sensor area in micrometres
 * 14  int    height of the sensor area in micrometres
 * 18  short  sample time: microseconds between two samples (unsigned)
 * 20  int    number of points
 * 24  short  options: 0x01 captured in secure sign mode
 * </pre>
 *
 * Plain data (flag 0x01) then holds {@link #POINT_LENGTH} bytes per point: x and y in micrometres
 * (int each), the pressure (short, 1 to 1023 while the pen writes, 0 pen up, -1 hovering pen) and
 * the time in milliseconds since the start of the signature (int). A secure container (flag 0x10)
 * holds the data of {@link PureFacade} instead.
 */
public class SignatureData {

    /**
     * The format version in the first byte.
     */
    static final int FORMAT_VERSION = 11;

    static final int HEADER_LENGTH = 26;

    static final int POINT_LENGTH = 14;

    static final int FLAG_PLAIN = 0x01;

    static final int FLAG_SECURE = 0x10;

    static final int FLAG_COMPRESSED = 0x200;

    /**
     * Option bit set when the points were captured in secure sign mode.
     */
    static final int OPTION_SECURE_SIGN_MODE = 0x01;

    /**
     * Coordinates are micrometres: 25400 of them make an inch.
     */
    static final float UNITS_PER_INCH = 25400f;

    /**
     * The pressure of the points lies in 0 to 1023.
     */
    static final int PRESSURE_LEVELS = 1024;

    private final short version;

    private final short serial;

    private final short date;

    private final int width;

    private final int height;

    private final short sampleTime;

    private final short options;

    private final SignaturePoint[] points;

    SignatureData(final short version, final short serial, final short date, final int width, final int height, final short sampleTime,
            final short options, final SignaturePoint[] points) {
        this.version = version;
        this.serial = serial;
        this.date = date;
        this.width = width;
        this.height = height;
        this.sampleTime = sampleTime;
        this.options = options;
        this.points = points;
    }

    /**
     * Returns the model type of the pad, which the header version holds in its low byte.
     *
     * @param headerVersion the header version of the signature data
     * @return the model type
     */
    public static int getModelType(final short headerVersion) {
        return headerVersion & 0xFF;
    }

    /**
     * Returns the points of the signature; coordinates are micrometres and times milliseconds.
     *
     * @return the points
     */
    public SignaturePoint[] getBiometric() {
        return this.points;
    }

    /**
     * Returns the bounds of the points the pen wrote (pressure above 0), in micrometres. Without
     * such points the bounds are empty.
     *
     * @return a new rectangle with the bounds
     */
    public Rectangle2D.Float getBounds() {
        Rectangle2D.Float bounds = null;
        for (final SignaturePoint p : this.points) {
            if (p.getPressure() <= 0) {
                continue;
            }
            if (bounds == null) {
                bounds = new Rectangle2D.Float(p.getX(), p.getY(), 0f, 0f);
            } else {
                bounds.add(p.getX(), p.getY());
            }
        }
        return bounds != null ? bounds : new Rectangle2D.Float();
    }

    /**
     * Returns the bounds in pixels of the given resolution.
     *
     * @param resolution the resolution in dots per inch
     * @return a new rectangle with the bounds
     */
    public Rectangle2D.Float getBounds(final float resolution) {
        final Rectangle2D.Float b = getBounds();
        final float f = resolution / UNITS_PER_INCH;
        return new Rectangle2D.Float(b.x * f, b.y * f, b.width * f, b.height * f);
    }

    /**
     * Returns the number of pressure levels of the points.
     *
     * @return the pressure levels
     */
    public int getPressureLevels() {
        return PRESSURE_LEVELS;
    }

    /**
     * Writes the header and, for plain data, the points; a secure container takes the given
     * payload instead. With {@link #FLAG_COMPRESSED} everything after the header is deflated.
     */
    final byte[] toBytes(final int flags, final byte[] securePayload) {
        final byte[] body;
        if ((flags & FLAG_SECURE) != 0) {
            body = securePayload;
        } else {
            final ByteBuffer b = ByteBuffer.allocate(this.points.length * POINT_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            for (final SignaturePoint p : this.points) {
                b.putInt(p.getX()).putInt(p.getY()).putShort((short) p.getPressure()).putInt(p.getTime());
            }
            body = b.array();
        }

        final byte[] stored = (flags & FLAG_COMPRESSED) != 0 ? deflate(body) : body;
        final ByteBuffer out = ByteBuffer.allocate(HEADER_LENGTH + stored.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) FORMAT_VERSION).put((byte) 0).putShort(this.version).putShort((short) flags).putShort(this.serial)
                .putShort(this.date).putInt(this.width).putInt(this.height).putShort(this.sampleTime).putInt(this.points.length)
                .putShort(this.options).put(stored);
        return out.array();
    }

    private static byte[] deflate(final byte[] data) {
        final Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
            final byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }
}
