package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.TiledRange;

import java.awt.image.BufferedImage;

final class ImageProviderTileRenderer extends ImageLoader {

  private final ImageProvider imageProvider;

  ImageProviderTileRenderer(final SigPadApi pad, final int index, final ImageProvider imageProvider) {
    super(pad, index);
    this.imageProvider = imageProvider;
  }

  @Override
  final boolean loadNext(final TiledRange tile) throws SigPadException {
    final int visibleHeight = getPad2().getPad().getDisplayHeight();
    TiledRange activeTile = tile;

    while (activeTile != null && getPad2().isDeviceOpen() && !Thread.interrupted()) {
      final int pos = getPad2().getScrollPosition().y;

      // E.g. position 300 and height 480 give the window 0 to 1260; the lower bound never drops
      // below 0.
      final int currentVisibleBoundary = Math.max(0, pos - visibleHeight);
      final int nextVisibleBoundary = pos + 2 * visibleHeight;

      final TiledRange activeNextChunk = activeTile.getTile(currentVisibleBoundary);

      boolean loaded = false;

      if (activeNextChunk.getEnd() < nextVisibleBoundary) {
        final TiledRange t = activeNextChunk;
        final ImageProviderTileRenderer r = this;
        // Provider lines count from this loader's index, while the pad position uses the absolute
        // tile end.
        final int start = t.getEnd() - r.getIndex();
        final int height = t.getGapToNextTile();
        final BufferedImage i;
        if ((i = this.imageProvider.getLines(start, height)) != null) {
          final int position = t.getEnd();

          if (r.isActive()) {
            r.getPad2().writeToBuffer(r.getImageCount(), i, r.getPosition(), position);
          } else {
            r.getPad2().writeToStore(r.getImageCount(), i, r.getPosition(), position);
          }

          t.add(i.getHeight());
          loaded = true;
        } else if (activeTile.getGapToNextTile() == -1) {
          break;
        }
      }

      if (!loaded) {
        return true;
      }
    }
    return false;
  }
}
