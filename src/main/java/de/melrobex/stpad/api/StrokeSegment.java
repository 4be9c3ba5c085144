package de.melrobex.stpad.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * A line through pen samples of one pressure value, drawn in one width and colour with round ends.
 */
final class StrokeSegment {

    private final Path2D.Float path = new Path2D.Float();

    private final int strokeId;

    private final float width;

    private final Color color;

    /**
     * Starts the line at x, y; a segment of one sample is drawn as a dot.
     */
    StrokeSegment(final int x, final int y, final int strokeId, final float width, final Color color) {
        this.path.moveTo(x, y);
        this.path.lineTo(x, y);
        this.strokeId = strokeId;
        this.width = width;
        this.color = color;
    }

    void addPoint(final int x, final int y) {
        this.path.lineTo(x, y);
    }

    /**
     * Returns the pen width of the line.
     */
    float getWidth() {
        return this.width;
    }

    int getStrokeId() {
        return this.strokeId;
    }

    void draw(final Graphics2D g) {
        draw(g, this.width);
    }

    void draw(final Graphics2D g, final float strokeWidth) {
        g.setColor(this.color);
        g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(this.path);
    }
}
