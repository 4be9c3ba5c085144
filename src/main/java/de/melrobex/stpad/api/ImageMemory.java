package de.melrobex.stpad.api;

/**
 * A drawing target on the pad: the shown (foreground) or the hidden (background) display buffer,
 * the overlay buffer, or a permanent image store. Get one from the request methods and pass it to
 * the drawing methods of SigPadApi. The foreground and background memories follow the buffers
 * when SigPadApi switches them.
 */
public abstract class ImageMemory {

    private final int id;

    private final int width;

    private final int height;

    /**
     * @param id the buffer or store id; -1 for the current foreground or background buffer
     */
    ImageMemory(final int id, final int width, final int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public abstract boolean isPermanentStore();

    public abstract boolean isForegroundBuffer();

    public abstract boolean isBackgroundBuffer();

    public abstract boolean isOverlayBuffer();

    final int getId() {
        return this.id;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Memories of the same kind and id are equal.
     */
    @Override
    public final boolean equals(final Object obj) {
        return obj != null && obj.getClass() == getClass() && ((ImageMemory) obj).id == this.id;
    }

    @Override
    public final int hashCode() {
        return 31 * getClass().hashCode() + this.id;
    }

    /**
     * Returns the buffer shown on the pad's display.
     */
    public static ImageMemory requestForegroundBuffer(final SigPadApi api) {
        return new ForegroundImageMemory(api.getPad().getDisplayWidth(), api.getPad().getDisplayHeight());
    }

    /**
     * Returns the hidden buffer, for drawing before it is shown.
     */
    public static ImageMemory requestBackgroundBuffer(final SigPadApi api) {
        return new BackgroundImageMemory(api.getPad().getDisplayWidth(), api.getPad().getDisplayHeight());
    }

    /**
     * Returns the buffer of the overlay area.
     */
    public static ImageMemory requestOverlayBuffer(final SigPadApi api) {
        return new OverlayImageMemory(api.getPad().getDisplayWidth(), api.getPad().getDisplayHeight());
    }

    /**
     * Reserves the first free permanent image store of the open pad and returns it. When no store
     * is free, it returns the foreground buffer, which is no permanent store.
     */
    public static ImageMemory requestPermanentStore(final SigPadApi api) {
        for (final int id : api.getInnerDevice().getPermanentMemoryIds()) {
            if (api.getMemoryState(id) == MemoryState.FREE) {
                api.setMemoryState(id, MemoryState.RESERVED);
                return new PermanentImageMemory(id, api.getPad().getDisplayWidth(), api.getPad().getDisplayHeight());
            }
        }
        return requestForegroundBuffer(api);
    }
}
