/*
 * Checks how OverlayLayer keeps its list of positioned images: adding one drops the stored items
 * it covers in full, only items with an id and an image count as content, and rendering paints the
 * items onto white, either as one image from the origin or for a given region. Every layer here
 * uses BufferedImage.TYPE_INT_RGB, and colours are compared as ARGB ints.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class OverlayLayerTest {

    /**
     * Pixels read back from an INT_RGB image carry full alpha, so the expected colours are forced
     * opaque as well.
     */
    private static final int RED = Color.RED.getRGB() | 0xFF000000;

    private static final int WHITE = 0xFFFFFFFF;

    private static ImageStruct red(int x, int y, int w, int h) {
        return new ImageStruct(x, y, SigPadUtils.getImage(w, h, Color.RED));
    }

    @Test
    void addDropsCoveredItemsAndThePlaceholder() {
        OverlayLayer layer = new OverlayLayer(BufferedImage.TYPE_INT_RGB);
        // An entry with id -1 and no image is not kept at all.
        layer.add(new ImageStruct(new Rectangle(100, 50), -1, null));
        assertTrue(layer.isEmpty());

        ImageStruct inner = red(10, 10, 5, 5);
        ImageStruct partly = red(25, 25, 10, 10);
        layer.add(inner);
        layer.add(partly);
        assertEquals(List.of(inner, partly), layer.getStructs());

        ImageStruct cover = red(0, 0, 30, 30);
        layer.add(cover);
        // The cover (0 to 30) holds all of inner (10 to 15) but only part of partly (25 to 35), so
        // inner goes, partly stays and cover is appended after it.
        assertEquals(List.of(partly, cover), layer.getStructs());
        assertFalse(layer.isEmpty());
    }

    @Test
    void contentFollowsStoredItems() {
        OverlayLayer layer = new OverlayLayer(BufferedImage.TYPE_INT_RGB);
        layer.add(red(0, 0, 5, 5));
        // An image given only by its position does not count as content.
        assertFalse(layer.hasContent());

        layer.add(new ImageStruct(new Rectangle(10, 10, 5, 5), 3, SigPadUtils.getImage(5, 5, Color.RED)));
        assertTrue(layer.hasContent());
        // remove takes a list index: index 1 is the entry with id 3, added second.
        layer.remove(1);
        assertFalse(layer.hasContent());

        layer.add(new ImageStruct(new Rectangle(10, 10, 5, 5), 3, SigPadUtils.getImage(5, 5, Color.RED)));
        // a plain image covering the stored one replaces it
        layer.add(red(0, 0, 20, 20));
        // The 20 by 20 image spans the stored entry's 10 to 15 on both axes, so that entry is
        // dropped and no content is left.
        assertFalse(layer.hasContent());
    }

    @Test
    void renderAllCoversTheItemsFromTheOrigin() {
        OverlayLayer layer = new OverlayLayer(BufferedImage.TYPE_INT_RGB);
        // With nothing stored renderAll returns null rather than an empty image.
        assertNull(layer.renderAll());

        layer.add(red(10, 10, 5, 5));
        PositionedImage all = layer.renderAll();
        assertEquals(0, all.getX());
        // The width runs from x 0 to the item's right edge, 10 + 5 = 15, and uncovered pixels are
        // white.
        assertEquals(15, all.getImage().getWidth());
        assertEquals(WHITE, all.getImage().getRGB(9, 9));
        assertEquals(RED, all.getImage().getRGB(10, 10));

        layer.add(red(30, 0, 5, 5));
        layer.remove(1);
        // Once the item at x 30 is removed the width is 15 again, so the size follows only the
        // items still stored.
        assertEquals(15, layer.renderAll().getImage().getWidth());
    }

    @Test
    void renderAndCopyARegion() {
        OverlayLayer layer = new OverlayLayer(BufferedImage.TYPE_INT_RGB);
        Rectangle region = new Rectangle(20, 20, 10, 10);
        assertEquals(WHITE, layer.render(region).getImage().getRGB(0, 0));

        layer.add(red(25, 25, 5, 5));
        PositionedImage part = layer.render(region);
        assertEquals(20, part.getX());
        // Region pixel (5,5) is absolute (25,25), the item's corner, while (4,4) is (24,24), just
        // outside it.
        assertEquals(WHITE, part.getImage().getRGB(4, 4));
        assertEquals(RED, part.getImage().getRGB(5, 5));

        OverlayLayer target = new OverlayLayer(BufferedImage.TYPE_INT_RGB);
        // A region with no item in it copies nothing, returns null and leaves the target empty.
        assertNull(layer.copyTo(target, new Rectangle(0, 0, 10, 10)));
        assertTrue(target.isEmpty());
        BufferedImage copied = layer.copyTo(target, region);
        // The rendered image goes into the target as the very same object, with the region as its
        // bounds.
        assertSame(copied, target.getStructs().get(0).getImage());
        assertEquals(new Rectangle(region), target.getStructs().get(0).getBounds());
    }

    @Test
    void copyIsIndependent() {
        OverlayLayer layer = new OverlayLayer(BufferedImage.TYPE_INT_RGB);
        layer.add(new ImageStruct(new Rectangle(0, 0, 5, 5), 1, SigPadUtils.getImage(5, 5, Color.RED)));
        OverlayLayer copy = new OverlayLayer(layer);
        assertTrue(copy.hasContent());
        assertEquals(layer.getStructs(), copy.getStructs());
        // equal structs of distinct images hash alike
        assertEquals(layer.getStructs().hashCode(), copy.getStructs().hashCode());

        copy.getStructs().get(0).getImage().setRGB(0, 0, 0);
        // Changing a pixel of the copy leaves the original red, so the copy holds images of its
        // own.
        assertEquals(RED, layer.getStructs().get(0).getImage().getRGB(0, 0));
        copy.clear();
        // Clearing the copy leaves the original's list as it was.
        assertFalse(layer.isEmpty());
    }
}
