/*
 * Collects positioned images for an overlay and composes them into one picture. add drops the
 * items the new one fully covers and grows the tracked bounds. renderAll paints everything within
 * those bounds, and render paints a chosen region. copyTo paints a region and hands the result to
 * another layer as a single item.
 */
package de.melrobex.stpad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Items are painted in insertion order over white. The layer tracks the union bounds and whether
 * any item has storeId >= 0 (hasContent). A lone item with a null image counts as blank.
 */
final class OverlayLayer {

    private final int imageType;
    private final List<ImageStruct> items;
    private boolean hasInk = false;
    /**
     * Null means the bounds must be recomputed from the items at the next renderAll.
     */
    private Rectangle bounds = null;

    OverlayLayer(final int imageType) {
        // Bounds start as an empty rectangle at the origin, which Rectangle.add treats as the
        // point (0,0), so the union always includes the origin: one item at (5,5) sized 10x10
        // gives bounds (0,0,15,15).
        this.bounds = new Rectangle();
        this.imageType = imageType;
        this.items = new ArrayList<>();
    }

    OverlayLayer(final OverlayLayer other) {
        this(other.imageType);

        // Null bounds stay null, so the copy recomputes them from its items as well.
        this.bounds = other.bounds == null ? null : new Rectangle(other.bounds);
        this.hasInk = other.hasInk;

        for (ImageStruct struct : other.items) {
            this.items.add(new ImageStruct(struct));
        }
    }

    final boolean isEmpty() {
        return items.isEmpty() || (items.size() == 1 && items.get(0).getImage() == null);
    }

    final boolean hasContent() {
        return hasInk;
    }

    /**
     * Any item with storeId >= 0 sets the flag, and otherwise it is cleared, which also holds for
     * a lone blank placeholder.
     */
    private void updateInk() {
        if (!isEmpty()) {
            for (ImageStruct img : items) {
                if (img.getStoreId() >= 0) {
                    hasInk = true;
                    return;
                }
            }
        }

        hasInk = false;
    }

    final List<ImageStruct> getStructs() {
        return items;
    }

    final void add(ImageStruct struct) {
        // The lone placeholder is replaced by the first real item.
        if (items.size() == 1 && items.get(0).getImage() == null) {
            items.clear();
        }

        boolean updateInk = false;
        Rectangle area = struct.getBounds();
        Iterator<ImageStruct> iterator = items.iterator();
        while (iterator.hasNext()) {
            ImageStruct item = iterator.next();
            // Only items lying wholly inside the new item's bounds are dropped, and partly covered
            // ones are painted under it: adding (0,0,20,20) drops an item at (5,5,10,10) but keeps
            // one at (15,15,10,10).
            if (area.contains(item.getBounds())) {
                iterator.remove();
                updateInk = true;
            }
        }

        if (updateInk) {
            // The flag is recomputed only after a removal, since dropping items can clear it while
            // adding one never does.
            updateInk();
        }

        items.add(struct);

        if (struct.getStoreId() >= 0) {
            hasInk = true;
        }

        // Null bounds are left null here and rebuilt from the items in renderAll.
        if (bounds != null) {
            bounds.add(struct.getBounds());
        }
    }

    /**
     * Resetting bounds makes renderAll recompute them. An index out of range throws.
     */
    final void remove(int index) {
        if (items.remove(index) != null) {
            updateInk();
            bounds = null;
        }
    }

    final void clear() {
        items.clear();
        hasInk = false;
        bounds = null;
    }

    final PositionedImage renderAll() {
        if (!isEmpty()) {
            if (bounds == null) {
                Rectangle b = new Rectangle();
                for (ImageStruct struct : items) {
                    b.add(struct.getBounds());
                }

                bounds = b;
            }

            Rectangle area = bounds;
            BufferedImage image = new BufferedImage(area.width, area.height, imageType);

            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, area.width, area.height);
            paintItems(g);
            g.dispose();

            return new PositionedImage(area.x, area.y, image);
        } else {
            return null;
        }
    }

    /**
     * Always returns an image of the region's size, plain white when the layer is empty.
     */
    final PositionedImage render(Rectangle region) {
        BufferedImage image = new BufferedImage(region.width, region.height, imageType);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, region.width, region.height);

        if (!isEmpty()) {
            if (region.x != 0 || region.y != 0) {
                // Shifts drawing so that the region's top-left corner maps to (0,0): with a region
                // at (100,50), an item at (120,60) lands at (20,10).
                g.setTransform(AffineTransform.getTranslateInstance(-region.x, -region.y));
            }
            paintItems(g);
        }

        g.dispose();

        return new PositionedImage(region.x, region.y, image);
    }

    private void paintItems(Graphics2D g) {
        for (ImageStruct struct : items) {
            BufferedImage i = struct.getImage();

            if (i == null) {
                // A null image clears its rectangle to the context's background colour instead of
                // drawing.
                g.clearRect(struct.getX(), struct.getY(), struct.getWidth(), struct.getHeight());
            } else {
                g.drawImage(i, struct.getX(), struct.getY(), null);
            }
        }
    }

    /**
     * Returns null and leaves the target unchanged when this layer is empty or no item intersects
     * the region; otherwise the rendered region is added to the target, where it replaces any
     * items it fully covers.
     */
    final BufferedImage copyTo(OverlayLayer layer, Rectangle region) {
        boolean notInRegion = isEmpty();

        if (!notInRegion) {
            notInRegion = true;

            for (ImageStruct struct : items) {
                if (struct.getBounds().intersects(region)) {
                    notInRegion = false;
                    break;
                }
            }
        }

        if (notInRegion) {
            return null;
        }

        BufferedImage image = new BufferedImage(region.width, region.height, this.imageType);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, region.width, region.height);

        if (!isEmpty()) {
            if (region.x != 0 || region.y != 0) {
                g.setTransform(AffineTransform.getTranslateInstance(-region.x, -region.y));
            }

            paintItems(g);
        }

        g.dispose();
        layer.add(new ImageStruct(region.x, region.y, image));

        return image;
    }
}
