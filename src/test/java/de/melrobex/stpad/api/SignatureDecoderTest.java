/*
 * Checks SignatureDecoder against bytes that SignatureData.toBytes writes from one fixed record of
 * five points. The plain and the compressed encodings must both decode to the same points and give
 * back the same header bytes. A decoder set to skip hovering points must drop them before its
 * bounds are taken. Secure data, a wrong version byte and cut-short input must each be refused
 * with SignatureException. Every test builds its bytes fresh from data(), so the tests share no
 * state.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.geom.Rectangle2D;
import java.security.SignatureException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SignatureDecoderTest {

    /**
     * The fourth point has pressure -1 and lies far from the others. The last point's time of
     * 70000 is above 65535, and the round trip below expects it back unchanged.
     */
    private static final SignaturePoint[] POINTS = {
        new SignaturePoint(1000, 2000, 0, 0), new SignaturePoint(1000, 2000, 500, 4),
        new SignaturePoint(3540, 2500, 1023, 8), new SignaturePoint(9000, 9000, -1, 12),
        new SignaturePoint(2000, 4000, 300, 70000)
    };

    private static SignatureData data() {
        // Builds a new record on each call. The first argument is the header version 0x0321, whose
        // low byte 0x21 getModelType returns below.
        return new SignatureData((short) 0x0321, (short) 4711, (short) 0x5A21, 216960, 135600, (short) 2000, (short) 1, POINTS);
    }

    /**
     * Lays the points out as x, y, pressure and time, four ints each, so that one
     * assertArrayEquals compares every field of every point in order. The five points give twenty
     * ints.
     */
    private static int[] flat(SignaturePoint[] points) {
        return Arrays.stream(points).flatMapToInt(p -> Arrays.stream(new int[] {p.getX(), p.getY(), p.getPressure(), p.getTime()})).toArray();
    }

    @Test
    void plainAndCompressedDataDecodeToTheSamePointsAndHeader() throws SignatureException {
        for (int flags : new int[] {SignatureData.FLAG_PLAIN, SignatureData.FLAG_PLAIN | SignatureData.FLAG_COMPRESSED}) {
            byte[] bytes = data().toBytes(flags, null);
            // The first byte is 11 whichever flags are set. The last test shows that a 12 in this
            // place is refused.
            assertEquals(11, bytes[0]);
            SignatureData d = new SignatureDecoder().decode(bytes);
            assertArrayEquals(flat(POINTS), flat(d.getBiometric()));
            // the header values come back as they were written
            assertArrayEquals(data().toBytes(flags, null), d.toBytes(flags, null));
        }
        // the header version holds the model type in its low byte
        assertEquals(0x21, SignatureData.getModelType((short) 0x0321));
    }

    @Test
    void boundsCoverTheWrittenPointsOnlyAndScaleToTheResolution() throws SignatureException {
        SignatureDecoder decoder = new SignatureDecoder();
        // Skipping the hovering point (9000, 9000, -1) leaves four points. The bounds therefore
        // run from x 1000 to 3540 and from y 2000 to 4000, giving a width of 2540 and a height of
        // 2000.
        decoder.setSkipHoveringPen(true);
        SignatureData d = decoder.decode(data().toBytes(SignatureData.FLAG_PLAIN, null));
        assertEquals(4, d.getBiometric().length);
        assertEquals(new Rectangle2D.Float(1000, 2000, 2540, 2000), d.getBounds());
        // With 2540 passed, every value of the bounds comes out at one tenth: 1000 becomes 100 and
        // 2540 becomes 254.
        assertEquals(new Rectangle2D.Float(100, 200, 254, 200), d.getBounds(2540f));
    }

    @Test
    void secureWrongOrCorruptDataIsRefused() {
        byte[] plain = data().toBytes(SignatureData.FLAG_PLAIN, null);
        byte[] secure = data().toBytes(SignatureData.FLAG_SECURE, new byte[8]);
        byte[] version = plain.clone();
        // The same plain bytes, but with 12 where the first byte is 11.
        version[0] = 12;
        SignatureDecoder decoder = new SignatureDecoder();
        assertThrows(SignatureException.class, () -> decoder.decode(secure));
        assertThrows(SignatureException.class, () -> decoder.decode(version));
        // The plain bytes one byte short of their full length.
        assertThrows(SignatureException.class, () -> decoder.decode(Arrays.copyOf(plain, plain.length - 1)));
        // Only the first 20 bytes of the plain data.
        assertThrows(SignatureException.class, () -> decoder.decode(Arrays.copyOf(plain, 20)));
    }
}
