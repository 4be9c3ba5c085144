/*
 * Streams lines from an ImageProvider into a pad memory, but only while the loaded area ends less
 * than two display heights below the current scroll position. Each pass re-reads the scroll
 * position. It takes the range that getTile returns for one display height above that position. It
 * asks the provider for the lines in that range's gap, writes them to the buffer or the store
 * depending on isTemporary, and grows the range by the returned image's height. loadNext returns
 * true when a pass loads nothing. It returns false when the loop stops for another reason.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.TiledRange;

import java.awt.image.BufferedImage;

final class ImageProviderTileRenderer extends ImageLoader {

  private final ImageProvider imageProvider;

  ImageProviderTileRenderer(final SigPadApi api, final int memoryId, final ImageProvider imageProvider) {
    super(api, memoryId);
    this.imageProvider = imageProvider;
  }

  @Override
  final boolean loadNext(final TiledRange tile) throws SigPadException {
    final int visibleHeight = getApi().getPad().getDisplayHeight();

    while (tile != null && getApi().isDeviceOpen() && !Thread.interrupted()) {
      final int pos = getApi().getScrollPosition().y;

      // Clamped at zero near the top. For example, with scroll 100 and display height 272, the
      // lower boundary is 0 and the upper one is 100 + 544 = 644.
      final int currentVisibleBoundary = Math.max(0, pos - visibleHeight);
      final int nextVisibleBoundary = pos + 2 * visibleHeight;

      final TiledRange activeNextChunk = tile.getTile(currentVisibleBoundary);

      boolean loaded = false;

      if (activeNextChunk.getEnd() < nextVisibleBoundary) {
        // Provider lines count from this loader's y offset, while the pad position uses the
        // absolute tile end.
        final int start = activeNextChunk.getEnd() - getY();
        final int height = activeNextChunk.getGapToNextTile();
        final BufferedImage i;
        if ((i = this.imageProvider.getLines(start, height)) != null) {
          final int position = activeNextChunk.getEnd();

          if (isTemporary()) {
            getApi().writeToBuffer(getMemoryId(), i, getX(), position);
          } else {
            getApi().writeToStore(getMemoryId(), i, getX(), position);
          }

          activeNextChunk.add(i.getHeight());
          loaded = true;
        } else if (tile.getGapToNextTile() == -1) {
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
