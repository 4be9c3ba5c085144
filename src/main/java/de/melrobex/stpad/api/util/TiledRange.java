package de.melrobex.stpad.api.util;

/**
 * A loaded range of lines, start included and end excluded, linked to the loaded ranges after it
 * in ascending order. The first range of a chain stands for the whole chain.
 */
public final class TiledRange {

    private final int start;

    private int end;

    private TiledRange next;

    public TiledRange(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return this.end;
    }

    /**
     * Extends the range by length lines and joins the ranges below that it reaches.
     */
    public void add(final int length) {
        this.end += length;
        while (this.next != null && this.next.start <= this.end) {
            this.end = Math.max(this.end, this.next.end);
            this.next = this.next.next;
        }
    }

    /**
     * Returns the range of this chain that holds position, its end included. For a position past
     * the end of the range before it, a new empty range is put into the chain there and returned;
     * for a position before this range, this range is returned.
     */
    public TiledRange getTile(final int position) {
        TiledRange tile = this;
        while (tile.next != null && tile.next.start <= position) {
            tile = tile.next;
        }
        if (position > tile.end) {
            final TiledRange created = new TiledRange(position, position);
            created.next = tile.next;
            tile.next = created;
            return created;
        }
        return tile;
    }

    /**
     * Returns the number of lines between the end of this range and the next one, or -1 when no
     * range follows.
     */
    public int getGapToNextTile() {
        return this.next == null ? -1 : this.next.start - this.end;
    }
}
