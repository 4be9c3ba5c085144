package de.melrobex.stpad.api;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The background of a mirrored pad: a canvas of the given width that reaches down without limit,
 * kept in tiles of the given height that are made when first touched.
 */
final class RasterCanvas extends TileCache<RasterCanvas.CanvasTile> {

    private Color background = Color.WHITE;

    RasterCanvas(final int width, final int height) {
        super(width, height);
    }

    int getWidth() {
        return getCount();
    }

    int getHeight() {
        return getTileSize();
    }

    /**
     * Sets the colour of new tiles and replaces the old background colour in the existing ones.
     */
    void setBackground(final Color color) {
        for (final CanvasTile tile : getTiles().values()) {
            SigPadUtils.replaceColor(tile.image, this.background, color);
        }
        this.background = color;
    }

    @Override
    CanvasTile createTile(final int tileIndex) {
        return new CanvasTile(tileIndex);
    }

    /**
     * Returns the part scrollX, scrollY, width, height of the canvas scaled by scaleX and scaleY.
     */
    BufferedImage render(final int scrollX, final int scrollY, final int width, final int height, final float scaleX,
            final float scaleY) {
        final BufferedImage image = new BufferedImage(Math.max(1, Math.round(width * scaleX)),
                Math.max(1, Math.round(height * scaleY)), BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.scale(scaleX, scaleY);
        for (final CanvasTile tile : getTilesInRange(scrollY, height)) {
            g.drawImage(tile.image, -scrollX, tile.top - scrollY, null);
        }
        g.dispose();
        return image;
    }

    /**
     * Inverts the colours of the rectangle.
     */
    void invert(final int x, final int y, final int w, final int h) {
        for (final CanvasTile tile : getTilesInRange(y, h)) {
            SigPadUtils.invertImage(tile.image, x, y - tile.top, w, h);
        }
    }

    final class CanvasTile implements TileCache.Tile {

        private final int top;

        private final BufferedImage image;

        private CanvasTile(final int index) {
            this.top = index * getHeight();
            this.image = SigPadUtils.getImage(getWidth(), getHeight(), background);
        }

        /**
         * Draws the part of the image, placed at x, y on the canvas, that falls into this tile.
         */
        void update(final BufferedImage source, final int x, final int y) {
            final Graphics2D g = this.image.createGraphics();
            g.drawImage(source, x, y - this.top, null);
            g.dispose();
        }

        /**
         * The tile keeps its pixels when the canvas scrolls.
         */
        @Override
        public void update(final int index, final int x1, final int x2, final int scrollOffset) {
        }
    }
}
