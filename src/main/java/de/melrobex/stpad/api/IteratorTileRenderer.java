/*
 * Writes images from an iterator one below another, starting at the tile's current end. Each image
 * goes to the buffer or the store depending on isTemporary, and the tile then grows by that
 * image's height. Loading continues only while the tile ends less than two display heights below
 * the scroll position. For example, with scroll 0 and display height 100 the threshold is 200: an
 * end of 150 loads, while an end of 230 returns true.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.TiledRange;

import java.awt.image.BufferedImage;
import java.util.Iterator;

final class IteratorTileRenderer extends ImageLoader {

  private final Iterator<BufferedImage> images;

  IteratorTileRenderer(final SigPadApi api, final int memoryId, final Iterator<BufferedImage> images) {
    super(api, memoryId);
    this.images = images;
  }

  @Override
  final boolean loadNext(final TiledRange tile) throws SigPadException {
    final int visibleHeight = getApi().getPad().getDisplayHeight();

    while (tile != null && this.images.hasNext() && getApi().isDeviceOpen() && !Thread.interrupted()) {
      final int pos = getApi().getScrollPosition().y;
      final int threshold = pos + 2 * visibleHeight;

      // only load while the tile ends within two display heights below the scroll position
      final boolean activeThreshold = tile.getEnd() < threshold;

      if (activeThreshold) {
        final BufferedImage i;
        // Null elements are consumed without writing or growing the tile, and the loop moves on.
        if ((i = this.images.next()) != null) {
          final int start = tile.getEnd();
          if (isTemporary()) {
            getApi().writeToBuffer(getMemoryId(), i, getX(), start);
          } else {
            getApi().writeToStore(getMemoryId(), i, getX(), start);
          }

          tile.add(i.getHeight());
        }
      }

      if (!activeThreshold) {
        return true;
      }
    }

    return false;
  }
}
