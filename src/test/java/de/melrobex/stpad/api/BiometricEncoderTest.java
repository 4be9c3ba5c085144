/*
 * Encodes three signature points with a fixed capture time and compares the result byte by byte
 * with a record built by hand. The expected record is written with big-endian ByteBuffer puts,
 * which makes its field layout readable: a 15-byte general header, then one representation.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class BiometricEncoderTest {

    @Test
    void isoRecordHoldsHeaderRepresentationAndSamplesOfTheChannelsXytf() throws Exception {
        // The third and fourth SignaturePoint arguments end up as F and T: the point (3540, 2500,
        // 1023, 8) gives T 8 and F 1023 in the samples below.
        SignaturePoint[] points = {
            new SignaturePoint(1000, 2000, 0, 0), new SignaturePoint(1000, 2000, 500, 4), new SignaturePoint(3540, 2500, 1023, 8)
        };
        SignatureData data = new SignatureData((short) 31, (short) 0, (short) 0, 200000, 100000, (short) 2000, (short) 0, points);
        // The 250,000,000 nanoseconds of the capture time appear as 250 in the millisecond field
        // below.
        byte[] iso = new BiometricEncoder().encode(data, LocalDateTime.of(2024, 5, 1, 10, 15, 30, 250_000_000));

        ByteBuffer expected = ByteBuffer.allocate(93);
        // general header: format, version, record length, one representation, not certified
        expected.put(new byte[] {0x53, 0x44, 0x49, 0, 0x30, 0x32, 0x31, 0}).putInt(93).putShort((short) 1).put((byte) 0);
        // representation: its length, capture time, technology, vendor and type, no quality blocks
        expected.putInt(78).putShort((short) 2024).put(new byte[] {5, 1, 10, 15, 30}).putShort((short) 250).put((byte) 0)
                .putInt(0).put((byte) 0).putShort((short) 0xC140);
        // channels X, Y (1000 units per mm), T (1000 per second), F (scaling 1): scaling, minimum, maximum
        expected.put((byte) 0xE0).putShort((short) 0xCFA0).putShort((short) 0).putShort((short) 2540);
        expected.put((byte) 0xE0).putShort((short) 0xCFA0).putShort((short) 0).putShort((short) 500);
        expected.put((byte) 0xE0).putShort((short) 0xCFA0).putShort((short) 0).putShort((short) 8);
        expected.put((byte) 0xE0).putShort((short) 0x8000).putShort((short) 0).putShort((short) 1023);
        // Three bytes ending in 3, matching the three samples that follow, each written as four
        // shorts.
        expected.put(new byte[] {0, 0, 3});
        // X and Y are stored as their offset from the first point plus 0x8000, T and F as given:
        // 3540 - 1000 = 2540 gives 0x8000 + 2540 = 0x89EC, and 2500 - 2000 = 500 gives 0x81F4;
        // these offsets are also the X and Y maxima above.
        expected.putShort((short) 0x8000).putShort((short) 0x8000).putShort((short) 0).putShort((short) 0);
        expected.putShort((short) 0x8000).putShort((short) 0x8000).putShort((short) 4).putShort((short) 500);
        expected.putShort((short) 0x89EC).putShort((short) 0x81F4).putShort((short) 8).putShort((short) 1023);
        // Two zero bytes close the record; the sizes add up as 15 + 21 + 28 + 3 + 24 + 2 = 93, and
        // the representation length 78 is 93 minus the 15-byte header.
        expected.putShort((short) 0);
        assertArrayEquals(expected.array(), iso);
    }
}
