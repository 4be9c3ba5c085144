package de.melrobex.stpad;

import java.awt.image.BufferedImage;

/**
 * An image in the form the pad takes it with the command 0x84. Rows follow each other from the
 * top, each row starting on a new byte.
 * <ul>
 * <li>Format 3: one bit a pixel, highest bit first, 1 for a dark pixel; {@link #getPalette()}
 * gives the colours of 0 and 1 (RGB 565).</li>
 * <li>Format 4: {@link #getDepth()} bits a pixel, here RGB 565 little-endian.</li>
 * </ul>
 * The mode tells the packets the data is sent in: 1 for packets of 62 data bytes, 2 for packets
 * of 60 data bytes behind a line start byte.
 */
final class EncodedBitmap {

    private static final short WHITE = (short) 0xFFFF;
    private static final short BLACK = 0x0000;

    private final int format;
    private final int mode;
    private final int depth;
    private final short[] palette;
    private final byte[] data;

    private EncodedBitmap(int format, int mode, int depth, short[] palette, byte[] data) {
        this.format = format;
        this.mode = mode;
        this.depth = depth;
        this.palette = palette;
        this.data = data;
    }

    /**
     * Encodes the image in one bit a pixel for a monochrome display. Each row starts at bit x % 8,
     * where the image lies in the display's bytes.
     */
    static EncodedBitmap fromMonochrome(BufferedImage image, int x) {
        int shift = x & 7;
        int width = image.getWidth();
        int rowBytes = (shift + width + 7) / 8;
        byte[] data = new byte[rowBytes * image.getHeight()];
        for (int row = 0; row < image.getHeight(); row++) {
            for (int col = 0; col < width; col++) {
                int rgb = image.getRGB(col, row);
                int luminance = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
                if (luminance < 128) {
                    int bit = shift + col;
                    data[row * rowBytes + bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return new EncodedBitmap(3, 1, 1, new short[]{WHITE, BLACK}, data);
    }

    /**
     * Encodes the image in RGB 565. alt selects the packets of mode 2.
     */
    static EncodedBitmap fromImage(BufferedImage image, boolean alt) {
        byte[] data = new byte[image.getWidth() * image.getHeight() * 2];
        int i = 0;
        for (int row = 0; row < image.getHeight(); row++) {
            for (int col = 0; col < image.getWidth(); col++) {
                int rgb = image.getRGB(col, row);
                int pixel = ((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F);
                data[i++] = (byte) pixel;
                data[i++] = (byte) (pixel >> 8);
            }
        }
        return new EncodedBitmap(4, alt ? 2 : 1, 16, null, data);
    }

    int getFormat() {
        return format;
    }

    int getMode() {
        return mode;
    }

    int getDepth() {
        return depth;
    }

    short[] getPalette() {
        return palette;
    }

    byte[] getData() {
        return data;
    }

    int getDataLength() {
        return data.length;
    }
}
