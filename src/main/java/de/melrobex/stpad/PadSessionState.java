package de.melrobex.stpad;

/**
 * State of an open pad session: one slot per display buffer, the shown and the selected slot, and
 * the values cached from the pad.
 */
public final class PadSessionState
{
    private final BufferSlot[] slots;
    private BufferSlot displaySlot;
    private BufferSlot overlaySlot;
    private int sampleRate;
    private boolean penScrollEnabled;
    private boolean scrollAreaSet;
    /**
     * The RSA key length in bytes, 0 while it has not been read.
     */
    private int keyLength;

    public PadSessionState(PadDevice pad)
    {
        this.slots = new BufferSlot[pad.getBufferCount()];
        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i] = new BufferSlot(i);
        }
    }

    /**
     * Returns the slot of the display buffer with this id, the same object on every call.
     */
    public BufferSlot getSlot(int index)
    {
        return this.slots[index];
    }

    /**
     * The slot of the buffer the pad shows.
     */
    public BufferSlot getDisplaySlot()
    {
        return this.displaySlot;
    }

    public void setDisplaySlot(BufferSlot displaySlot)
    {
        this.displaySlot = displaySlot;
    }

    /**
     * The slot of the buffer selected for drawing.
     */
    public BufferSlot getOverlaySlot()
    {
        return this.overlaySlot;
    }

    public void setOverlaySlot(BufferSlot overlaySlot)
    {
        this.overlaySlot = overlaySlot;
    }

    /**
     * The sample rate of the pad.
     */
    public int getSampleRate()
    {
        return this.sampleRate;
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    /**
     * Whether pen scroll is on.
     */
    public boolean isPenScrollEnabled()
    {
        return this.penScrollEnabled;
    }

    public void setPenScrollEnabled(boolean penScrollEnabled)
    {
        this.penScrollEnabled = penScrollEnabled;
    }

    /**
     * Whether a scroll area has been set on the pad.
     */
    public boolean isScrollAreaSet()
    {
        return this.scrollAreaSet;
    }

    public void setScrollAreaSet(boolean scrollAreaSet)
    {
        this.scrollAreaSet = scrollAreaSet;
    }

    public int getKeyLength()
    {
        return this.keyLength;
    }

    public void setKeyLength(int keyLength)
    {
        this.keyLength = keyLength;
    }

}
