package de.melrobex.stpad.api;

/**
 * One pen sample of a signature: position, pressure and time in milliseconds. A pressure of 0
 * means the pen does not touch the pad; a negative pressure marks a hovering pen.
 */
public class SignaturePoint {

    private int x;

    private int y;

    private int pressure;

    private int time;

    public SignaturePoint() {
    }

    public SignaturePoint(final int x, final int y, final int pressure, final int time) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.time = time;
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

    public int getTime() {
        return this.time;
    }

    public void setTime(final int time) {
        this.time = time;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public void setPressure(final int pressure) {
        this.pressure = pressure;
    }

    public static boolean isHoveringPen(final int pressure) {
        return pressure < 0;
    }

    public static boolean isPenUp(final SignaturePoint point) {
        return point.pressure <= 0;
    }
}
