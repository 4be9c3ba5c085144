package de.melrobex.stpad.api;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import javax.imageio.ImageIO;

/**
 * Static helpers shared by the API, the drivers and the controls.
 */
public final class SigPadUtils {

    private SigPadUtils() {
    }

    /**
     * Tells whether the program runs on Linux.
     */
    public static boolean isOSLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }

    /**
     * Tells whether the program runs on Windows.
     */
    public static boolean isOSWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Returns the BufferedImage type that holds the colour: with alpha when the colour is not opaque.
     */
    public static int getImageType(Color color) {
        return color.getAlpha() < 255 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * Returns an image of the given size and type, filled with the colour.
     */
    public static BufferedImage getImage(int width, int height, Color color, int imageType) {
        BufferedImage image = new BufferedImage(width, height, imageType);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Returns the length of the array, 0 for null.
     */
    public static int getArrayLength(byte[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Returns the length of the array, 0 for null.
     */
    public static int getArrayLength(Object[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Tells whether the array is null or has no elements.
     */
    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Inflates the zlib data in the given part of the array.
     *
     * @throws IllegalArgumentException if the data is not complete zlib data
     */
    public static byte[] uncompress(byte[] data, int offset, int length) {
        final Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            final ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2);
            final byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                final int n = inflater.inflate(buffer);
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("compressed data is incomplete");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("compressed data is corrupt", e);
        } finally {
            inflater.end();
        }
    }

    /**
     * Allows keys of any length for the JCE ciphers.
     */
    public static void enableUnlimitedCryptoPolicy() {
        Security.setProperty("crypto.policy", "unlimited");
    }

    /**
     * Returns a deep copy of the image, or null for null.
     */
    public static BufferedImage cloneImage(final BufferedImage image) {
        if (image == null) {
            return null;
        }
        return new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
    }

    /**
     * Returns an RGB image of the given size filled with the colour.
     */
    public static BufferedImage getImage(final int width, final int height, final Color color) {
        return getImage(width, height, color, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Replaces every pixel of the colour from with the colour to, in place.
     */
    public static void replaceColor(final BufferedImage image, final Color from, final Color to) {
        final int f = from.getRGB();
        final int t = to.getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == f) {
                    image.setRGB(x, y, t);
                }
            }
        }
    }

    /**
     * Inverts the colours of the rectangle, in place; parts outside the image are ignored.
     */
    public static void invertImage(final BufferedImage image, final int x, final int y, final int w, final int h) {
        final Rectangle r = new Rectangle(x, y, w, h).intersection(new Rectangle(image.getWidth(), image.getHeight()));
        for (int j = r.y; j < r.y + r.height; j++) {
            for (int i = r.x; i < r.x + r.width; i++) {
                image.setRGB(i, j, image.getRGB(i, j) ^ 0x00FFFFFF);
            }
        }
    }

    /**
     * Returns the part x, y, w, h of the image scaled by sx and sy.
     */
    public static BufferedImage scaledImageDetail(final BufferedImage image, final int x, final int y, final int w, final int h,
            final float sx, final float sy) {
        final BufferedImage result = new BufferedImage(Math.max(1, Math.round(w * sx)), Math.max(1, Math.round(h * sy)),
                BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = result.createGraphics();
        g.scale(sx, sy);
        g.drawImage(image, -x, -y, null);
        g.dispose();
        return result;
    }

    /**
     * Returns the factor that fits a width x height area into dstWidth x dstHeight and keeps its
     * aspect ratio.
     */
    public static float getScale(final float width, final float height, final int dstWidth, final int dstHeight) {
        return Math.min(dstWidth / width, dstHeight / height);
    }

    private static float pressureShare(final int pressure, final int pressureLevels) {
        return Math.max(0F, Math.min(1F, pressure / (float) pressureLevels));
    }

    /**
     * Returns the pen colour for the pressure: full colour at the highest level, lighter below.
     */
    public static Color getPenColor(final int pressure, final int pressureLevels, final Color penColor) {
        // At the lowest pressure the colour lies halfway between the pen colour and white.
        final float f = 0.5F + 0.5F * pressureShare(pressure, pressureLevels);
        return new Color(Math.round(255 - (255 - penColor.getRed()) * f), Math.round(255 - (255 - penColor.getGreen()) * f),
                Math.round(255 - (255 - penColor.getBlue()) * f), penColor.getAlpha());
    }

    /**
     * Returns the pen width for the pressure, between min and max.
     */
    public static float getPenWidth(final int pressure, final int pressureLevels, final float min, final float max) {
        return min + (max - min) * pressureShare(pressure, pressureLevels);
    }

    /**
     * Crops the image to the pixels that differ from the background and reserves a band of
     * reserveHeight above them, at least reserveWidth wide, for a caption.
     */
    public static BufferedImage shrink(final BufferedImage image, final Color background, final int reserveWidth, final int reserveHeight) {
        final int bg = background.getRGB();
        Rectangle content = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) != bg) {
                    if (content == null) {
                        content = new Rectangle(x, y, 1, 1);
                    } else {
                        content.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        if (content == null) {
            content = new Rectangle(image.getWidth(), image.getHeight());
        }

        final int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
        final BufferedImage result = new BufferedImage(Math.max(content.width, reserveWidth), content.height + reserveHeight, type);
        final Graphics2D g = result.createGraphics();
        g.setBackground(background);
        g.clearRect(0, 0, result.getWidth(), result.getHeight());
        g.drawImage(image.getSubimage(content.x, content.y, content.width, content.height), 0, reserveHeight, null);
        g.dispose();
        return result;
    }

    /**
     * Returns the largest font, at most the size of the font of g and not below minSize, whose
     * lines of text each fit into width x height.
     */
    public static Font getFitFont(final String text, final Graphics2D g, final int minSize, final int width, final int height) {
        Font font = g.getFont();
        while (font.getSize() > minSize && !fits(text, g.getFontMetrics(font), width, height)) {
            font = font.deriveFont((float) font.getSize() - 1);
        }
        return font;
    }

    private static boolean fits(final String text, final FontMetrics metrics, final int width, final int height) {
        if (metrics.getFont().getSize() > height) {
            return false;
        }
        for (final String line : text.split("\n")) {
            if (metrics.stringWidth(line) > width) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the file with the extension added to the name.
     */
    public static File toFile(final String fileName, final String extension) {
        return new File(fileName + "." + extension);
    }

    /**
     * Returns the MD5 digest of the image's pixels, row by row, each as 4 bytes ARGB. The stores
     * keep it to tell whether an image must be uploaded again.
     */
    public static byte[] toHash(final BufferedImage image) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final int[] row = new int[image.getWidth()];
            final byte[] bytes = new byte[row.length * 4];
            for (int y = 0; y < image.getHeight(); y++) {
                image.getRGB(0, y, row.length, 1, row, 0, row.length);
                for (int i = 0; i < row.length; i++) {
                    bytes[4 * i] = (byte) (row[i] >>> 24);
                    bytes[4 * i + 1] = (byte) (row[i] >>> 16);
                    bytes[4 * i + 2] = (byte) (row[i] >>> 8);
                    bytes[4 * i + 3] = (byte) row[i];
                }
                md.update(bytes);
            }
            return md.digest();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null-safe equals.
     */
    public static boolean isEqual(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isStringEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isArrayNotEmpty(final byte[] array) {
        return array != null && array.length > 0;
    }

    public static String encodeBase64String(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decodeBase64(final String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /**
     * Returns the bytes as upper-case hexadecimal text.
     */
    public static String toHexBinary(final byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    /**
     * Parses hexadecimal text of either case; throws IllegalArgumentException on an odd length or
     * a character that is no hex digit.
     */
    public static byte[] parseHexBinary(final String text) {
        return HexFormat.of().parseHex(text);
    }

    /**
     * Returns a reversed copy of the array, or null for null.
     */
    public static byte[] reverseArray(final byte[] data) {
        if (data == null) {
            return null;
        }
        final byte[] result = data.clone();
        swapArray(result);
        return result;
    }

    /**
     * Fills the array with zeros; null is ignored.
     */
    public static void clearArray(final byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Creates a cursor from the image at url.
     *
     * @throws IOException if url is null or the image cannot be read
     */
    public static Cursor getCursor(final URL url, final Point hotspot, final String name) throws IOException {
        if (url == null) {
            throw new FileNotFoundException(name);
        }
        final BufferedImage image = ImageIO.read(url);
        if (image == null) {
            throw new IOException("no image: " + name);
        }
        return Toolkit.getDefaultToolkit().createCustomCursor(image, hotspot, name);
    }

    /**
     * Returns count consecutive values from start on: (3, 1) gives 1, 2, 3.
     */
    public static int[] getIncrementalArray(final int count, final int start) {
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = start + i;
        }
        return values;
    }

    /**
     * Reverses the array in place.
     */
    public static void swapArray(final byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            final byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }
}
