package de.melrobex.stpad.api.events;

/**
 * A point of a signature as it is handed on in events.
 */
public class SignPoint {

    private final int x;

    private final int y;

    private final int pressure;

    public SignPoint(final int x, final int y, final int pressure) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getPressure() {
        return this.pressure;
    }
}
