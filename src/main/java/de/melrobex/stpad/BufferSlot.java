package de.melrobex.stpad;

import java.awt.Rectangle;

/**
 * State of one display buffer in a pad session: its id, its scroll position and its overlay area.
 */
public final class BufferSlot
{
    private final int index;
    private int x;
    private int y;
    private Rectangle rect;

    BufferSlot(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return this.index;
    }

    public int getX()
    {
        return this.x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return this.y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    /**
     * The overlay area of this buffer, null when it has none.
     */
    public Rectangle getRect()
    {
        return this.rect;
    }

    public void setRect(Rectangle rect)
    {
        this.rect = rect;
    }

}
