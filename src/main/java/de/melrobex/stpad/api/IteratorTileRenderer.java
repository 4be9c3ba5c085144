package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.TiledRange;

import java.awt.image.BufferedImage;
import java.util.Iterator;

final class IteratorTileRenderer extends ImageLoader {

  private final Iterator<BufferedImage> images;

  IteratorTileRenderer(final SigPadApi pad, final int index, final Iterator<BufferedImage> images) {
    super(pad, index);
    this.images = images;
  }

  @Override
  final boolean loadNext(final TiledRange tile) throws SigPadException {
    final int visibleHeight = getPad2().getPad().getDisplayHeight();
    TiledRange activeTile = tile;

    while (activeTile != null && this.images.hasNext() && getPad2().isDeviceOpen() && !Thread.interrupted()) {
      final int pos = getPad2().getScrollPosition().y;
      // E.g. scroll 300 and display height 480 give a threshold of 1260.
      final int threshold = pos + 2 * visibleHeight;

      // only load while the tile ends within two display heights below the scroll position
      final boolean activeThreshold = activeTile.getEnd() < threshold;

      if (activeThreshold) {
        final TiledRange t = activeTile;
        final IteratorTileRenderer r = this;
        final BufferedImage i;
        // A null image is skipped without moving the tile.
        if ((i = this.images.next()) != null) {
          final int start = t.getEnd();
          if (r.isActive()) {
            r.getPad2().writeToBuffer(r.getImageCount(), i, r.getPosition(), start);
          } else {
            r.getPad2().writeToStore(r.getImageCount(), i, r.getPosition(), start);
          }

          // Grows the tile so the next image lands directly below this one.
          t.add(i.getHeight());
        }
      }

      if (!activeThreshold) {
        return true;
      }
    }

    return false;
  }
}
