/*
 * Static helpers for SWT code: they run work on a display's UI thread, dispose resources that may
 * be null, convert images and rectangles between AWT and SWT, and invert, fill, crop, scale,
 * brighten or darken images and colours. Only toSWTImage uses the shared palette field. Every
 * method that returns an Image, Color or Cursor creates a new SWT resource, which the caller must
 * dispose.
 */
package de.melrobex.stpad.control;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public final class SWTUtil {

    /**
     * The masks place red, green and blue in the same 0xRRGGBB bit layout that
     * BufferedImage.getRGB returns, so toSWTImage can copy those ints straight into 24-bit
     * ImageData.
     */
    private static final PaletteData rgbPalette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);

    private SWTUtil() {
    }

    /**
     * Runs inline when called on the display's own thread, so the runnable finishes before this
     * returns; from any other thread it is queued and this returns at once. On a disposed widget
     * the runnable is dropped.
     */
    public static void execAsync(final Widget widget, final Runnable runnable) {
        if (widget.isDisposed()) {
            return;
        }

        if (widget.getDisplay().getThread().equals(Thread.currentThread())) {
            runnable.run();
        } else {
            widget.getDisplay().asyncExec(runnable);
        }
    }

    /**
     * Like execAsync, but from another thread the caller blocks until the UI thread has run the
     * runnable.
     */
    public static void execSync(final Widget widget, final Runnable runnable) {
        if (widget.isDisposed()) {
            return;
        }

        if (widget.getDisplay().getThread().equals(Thread.currentThread())) {
            runnable.run();
        } else {
            widget.getDisplay().syncExec(runnable);
        }
    }

    /**
     * Same as the widget overload, for code that holds only a Display.
     */
    public static void execSync(final Display display, final Runnable runnable) {
        if (display.isDisposed()) {
            return;
        }

        if (display.getThread().equals(Thread.currentThread())) {
            runnable.run();
        } else {
            display.syncExec(runnable);
        }
    }

    /**
     * Accepts null so callers can dispose fields that were never created.
     */
    public static void dispose(final Resource resource) {
        if (resource != null) {
            resource.dispose();
        }
    }

    /**
     * Looks up each pixel through the palette, so both direct and indexed source palettes work.
     */
    public static BufferedImage toAWTImage(final ImageData imageData) {
        final int width = imageData.width;
        final int height = imageData.height;
        ImageData transparency = null;
        // WritableRaster.setPixel takes one sample per band, and the alpha raster has a single
        // band, so a one-element array is reused for every pixel.
        final int alpha[] = new int[1];
        // The transparency mask is needed only when there is no per-pixel alpha.
        if (imageData.alphaData == null) {
            transparency = imageData.getTransparencyMask();
        }
        final BufferedImage image = new BufferedImage(imageData.width, imageData.height,
                BufferedImage.TYPE_INT_ARGB);
        final WritableRaster alphaRaster = image.getAlphaRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final RGB rgb = imageData.palette.getRGB(imageData.getPixel(x, y));

                // Color(r, g, b) is opaque, so each pixel starts with alpha 255.
                image.setRGB(x, y, new Color(rgb.red, rgb.green, rgb.blue).getRGB());
                if (alphaRaster != null) {
                    if (imageData.alphaData != null) {
                        alpha[0] = imageData.getAlpha(x, y);
                    } else if (transparency != null) {
                        // A zero in the mask marks a fully transparent pixel; any other value
                        // makes it opaque.
                        alpha[0] = transparency.getPixel(x, y) == 0 ? 0 : 255;
                    } else {
                        // Without alpha data or a mask, the pixel keeps the opaque alpha written
                        // by setRGB.
                        continue;
                    }
                    alphaRaster.setPixel(x, y, alpha);
                }
            }
        }
        return image;
    }

    /**
     * Copies one row at a time into 24-bit direct ImageData.
     */
    public static ImageData toSWTImage(final BufferedImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final ImageData imageData = new ImageData(width, height, 24, rgbPalette);

        final int[] line = new int[width * 3 + 3];

        final WritableRaster alphaRaster = image.getAlphaRaster();
        final byte alpha[] = new byte[width];

        final int alphaLine[] = new int[width];

        for (int y = 0; y < height; y++) {
            // Only the first width entries are filled, one ARGB int per pixel.
            image.getRGB(0, y, width, 1, line, 0, line.length);
            // At depth 24 only the low three bytes of each int are stored, so the alpha byte is
            // dropped here and copied separately below.
            imageData.setPixels(0, y, width, line, 0);
            if (alphaRaster != null) {
                alphaRaster.getPixels(0, y, width, 1, alphaLine);
                for (int x = 0; x < width; x++) {
                    // Samples run from 0 to 255, and the cast wraps the high ones: 200 becomes
                    // -56, which SWT reads back as the unsigned value 200.
                    alpha[x] = (byte) alphaLine[x];
                }
                imageData.setAlphas(0, y, width, alpha, 0);
            }
        }

        return imageData;
    }

    /**
     * Works on a copy of the image data, so the source image is unchanged and the result is a new
     * Image.
     */
    public static Image invert(final Image image, final int offx, final int offy,
            final int width, final int height) {
        final ImageData inverted = image.getImageData();
        invert(inverted, offx, offy, width, height);
        return new Image(image.getDevice(), inverted);
    }

    /**
     * Inverts the given rectangle in place, and every pixel in it must lie inside the image. A
     * pixel with any channel at 127 or 128 is skipped, since those values only swap with each
     * other; for example (128, 0, 0) stays as it is, while (10, 200, 30) becomes (245, 55, 225).
     */
    public static void invert(final ImageData imageData, final int offx, final int offy,
            final int width, final int height) {
        for (int x = offx; x < offx + width; x++) {
            for (int y = offy; y < offy + height; y++) {

                final RGB cp = imageData.palette.getRGB(imageData.getPixel(x, y));
                if (cp.red == 128 || cp.green == 128 || cp.blue == 128 || cp.red == 127
                        || cp.green == 127 || cp.blue == 127) {
                    continue;
                }
                final int r = 255 - cp.red;
                final int g = 255 - cp.green;
                final int b = 255 - cp.blue;
                final RGB rgb = new RGB(r, g, b);
                imageData.setPixel(x, y, imageData.palette.getPixel(rgb));
            }
        }
    }

    /**
     * A null colour leaves the GC's default background in place.
     */
    public static void fill(final Image image, final org.eclipse.swt.graphics.Color color) {
        final Rectangle bounds = image.getBounds();
        final GC gc = new GC(image);
        if (color != null) {
            gc.setBackground(color);
        }

        gc.fillRectangle(0, 0, bounds.width, bounds.height);
        // The GC is released at once so the image can be drawn elsewhere.
        gc.dispose();
    }

    /**
     * Changes the given RGB in place by dividing each channel by 0.7, capped at 255: (100, 0, 200)
     * becomes (142, 0, 255). Channels that are zero stay zero, so black is returned unchanged.
     */
    public static void brighter(final RGB rgb) {
        if (rgb.red == 0 && rgb.green == 0 && rgb.blue == 0) {
            return;
        }

        // A channel of 1 or 2 would not grow, because 2 / 0.7 = 2.86 truncates back to 2. Raising
        // it to 3 first gives 4.
        if (rgb.red > 0 && rgb.red < 3) {
            rgb.red = 3;
        }
        if (rgb.green > 0 && rgb.green < 3) {
            rgb.green = 3;
        }
        if (rgb.blue > 0 && rgb.blue < 3) {
            rgb.blue = 3;
        }

        rgb.red = Math.min((int) (rgb.red / 0.7), 255);
        rgb.green = Math.min((int) (rgb.green / 0.7), 255);
        rgb.blue = Math.min((int) (rgb.blue / 0.7), 255);
    }

    public static org.eclipse.swt.graphics.Color brighter(
            final org.eclipse.swt.graphics.Color color) {
        final RGB rgb = color.getRGB();
        brighter(rgb);

        return new org.eclipse.swt.graphics.Color(color.getDevice(), rgb);
    }

    public static void darker(final RGB rgb) {
        // Multiplies by 0.7 and truncates: 100 becomes 70, 1 becomes 0.
        rgb.red = Math.max((int) (rgb.red * 0.7), 0);
        rgb.green = Math.max((int) (rgb.green * 0.7), 0);
        rgb.blue = Math.max((int) (rgb.blue * 0.7), 0);
    }

    public static org.eclipse.swt.graphics.Color darker(
            final org.eclipse.swt.graphics.Color color) {
        final RGB rgb = color.getRGB();
        darker(rgb);

        return new org.eclipse.swt.graphics.Color(color.getDevice(), rgb);
    }

    /**
     * The target size is the source region scaled and rounded: a width of 10 at scale 1.5 gives
     * 15. Antialiasing smooths the stretched result.
     */
    public static Image scaledImageDetail(final Image image, final int sourceX, final int sourceY,
            final int width, final int height, final float scaleX, final float scaleY) {
        final int targetWidth = Math.round(width * scaleX);
        final int targetHeight = Math.round(height * scaleY);

        final Image scaledImage = new Image(image.getDevice(), targetWidth, targetHeight);

        final GC context = new GC(scaledImage);
        context.setAdvanced(true);
        context.setAntialias(SWT.ON);
        context.drawImage(image, sourceX, sourceY, width, height, 0, 0, targetWidth, targetHeight);
        context.dispose();

        return scaledImage;
    }

    /**
     * Copies the region at its original size into a new Image.
     */
    public static Image imageDetail(final Image image, final int sourceX, final int sourceY,
            final int width, final int height) {
        final Image detail = new Image(image.getDevice(), width, height);

        final GC context = new GC(detail);
        context.drawImage(image, sourceX, sourceY, width, height, 0, 0, width, height);
        context.dispose();

        return detail;
    }

    public static Rectangle toSWTRectangle(final java.awt.Rectangle rectangle) {
        return new Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public static java.awt.Rectangle toAWTRectangle(final Rectangle rectangle) {
        return new java.awt.Rectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * The hotspot is given in image coordinates. An IOException from opening the URL reaches the
     * caller.
     */
    public static Cursor getCursor(final URL imageURL, final Point hotspot, final Device device)
            throws IOException {
        // The stream is closed even when the image data cannot be read.
        try (InputStream stream = imageURL.openStream()) {
            return new Cursor(device, new ImageData(stream), hotspot.x, hotspot.y);
        }
    }

}
