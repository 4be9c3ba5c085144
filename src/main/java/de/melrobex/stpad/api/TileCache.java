/*
 * Splits a horizontally scrolled area into tiles of a fixed width and creates each tile on first
 * use through the subclass's createTile, keeping it in a map by index. getTilesInRange returns the
 * tiles that cover a scroll offset and visible width, and notifyTiles calls update on each of
 * those for the new position.
 */
package de.melrobex.stpad.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class TileCache<T extends TileCache.Tile> {

    interface Tile {
        void update(int index, int x1, int x2, int scrollOffset);
    }

    private final int count;
    private final int tileSize;
    private final Map<Integer, T> tiles;

    TileCache(int count, int tileSize) {
        this.count = count;
        this.tileSize = tileSize;
        this.tiles = new HashMap<>();
    }

    final Map<Integer, T> getTiles() {
        return tiles;
    }

    final List<T> getTilesInRange(int scrollOffset, int visibleWidth) {
        List<T> tiles = new ArrayList<>();

        // Both ends use integer division and the last index is included: offset 250, width 300 and
        // tile size 100 give tiles 2 to 5, and offset 0 with width 200 gives 0 to 2.
        int firstAffectedTileIndex = scrollOffset / tileSize;
        int lastAffectedTileIndex = (scrollOffset + visibleWidth) / tileSize;

        for (int tileIndex = firstAffectedTileIndex; tileIndex <= lastAffectedTileIndex; tileIndex++) {
            tiles.add(this.tiles.computeIfAbsent(tileIndex, key -> createTile(key)));
        }

        return tiles;

    }

    abstract T createTile(int tileIndex);

    final int getCount() {
        return count;
    }

    final int getTileSize() {
        return tileSize;
    }

    final void notifyTiles(int oldScrollOffset, int newScrollOffset, int oldWidth, int newWidth) {
        for (Tile tile : getTilesInRange(newScrollOffset, newWidth)) {
            tile.update(oldScrollOffset, newScrollOffset, oldWidth, newWidth);
        }
    }
}
