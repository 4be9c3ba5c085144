package de.melrobex.stpad.api;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Checks and normalises signature points.
 * <p>
 * Live points from the device ({@link #processPoint}) are in sensor units. The axis whose sensor
 * unit is coarser on the display is stretched, so that both axes use the same unit: with 1000 x
 * 500 sensor units on a 800 x 600 pixel display, x is multiplied by 1.6. The pressure is brought
 * into 0 to pressureLevels - 1, a negative pressure (hovering pen) stays -1. Only points that lie
 * at least one sample period after the last kept point are kept, unless the pen went up or down in
 * between; so a rate of 125 keeps 125 points a second.
 * <p>
 * Raw points of the encrypted data ({@link #decodePoint}) are 12 bytes, little-endian: x and y
 * (unsigned short, sensor units; relative to the signature area on pads with a secure electronic
 * signature), pressure (unsigned short, 0 pen up), status (unsigned short, bit 0 set while the pen
 * hovers) and the time (unsigned int, in 1/timeResolution seconds). They are decoded into the
 * units of {@link SignatureData}: micrometres, from the resolution in sensor units per inch, and
 * its pressure levels.
 */
final class SignatureProcessor {

    private final int sensorMaxX;

    private final int sensorMaxY;

    private final int displayWidth;

    private final int displayHeight;

    private final int sensorOffsetX;

    private final int sensorOffsetY;

    private final float scaleX;

    private final float scaleY;

    private final int minPressure;

    private final int maxPressure;

    private final int pressureLevels;

    private final int resolutionX;

    private final int resolutionY;

    private final int timeResolution;

    /**
     * Factors of the stretched axis, 1 for the other.
     */
    private final float stretchX;

    private final float stretchY;

    private boolean strict = false;

    private int lastTime = -1;

    private boolean lastDown = false;

    /**
     * Creates a processor for live points.
     */
    SignatureProcessor(final int window, final int sensorMaxX, final int sensorMaxY, final int displayWidth, final int displayHeight,
            final int sensorOffsetX, final int sensorOffsetY, final float sensorScaleX, final float sensorScaleY, final int minPressure,
            final int maxPressure, final int pressureLevels) {
        this(sensorMaxX, sensorMaxY, displayWidth, displayHeight, sensorOffsetX, sensorOffsetY, sensorScaleX, sensorScaleY, minPressure,
                maxPressure, pressureLevels, 0, 0, 0);
    }

    /**
     * Creates a processor for the raw points of encrypted signature data, with the values of its
     * meta data.
     */
    SignatureProcessor(final int window, final int sensorMaxX, final int sensorMaxY, final int displayWidth, final int displayHeight,
            final int sensorOffsetX, final int sensorOffsetY, final short sampleRate, final short pressureLevels, final long deviceFlags,
            final int resolutionX, final int resolutionY, final int timeResolution) {
        this(sensorMaxX, sensorMaxY, displayWidth, displayHeight, sensorOffsetX, sensorOffsetY, displayWidth, displayHeight, 0,
                pressureLevels - 1, pressureLevels, resolutionX, resolutionY, timeResolution);
    }

    private SignatureProcessor(final int sensorMaxX, final int sensorMaxY, final int displayWidth, final int displayHeight,
            final int sensorOffsetX, final int sensorOffsetY, final float scaleX, final float scaleY, final int minPressure,
            final int maxPressure, final int pressureLevels, final int resolutionX, final int resolutionY, final int timeResolution) {
        this.sensorMaxX = sensorMaxX;
        this.sensorMaxY = sensorMaxY;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.sensorOffsetX = sensorOffsetX;
        this.sensorOffsetY = sensorOffsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.minPressure = minPressure;
        this.maxPressure = maxPressure;
        this.pressureLevels = pressureLevels;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.timeResolution = timeResolution;
        // display pixels per sensor unit
        final float px = sensorMaxX > 0 ? scaleX / sensorMaxX : 0f;
        final float py = sensorMaxY > 0 ? scaleY / sensorMaxY : 0f;
        this.stretchX = (px > py) && (py > 0f) ? px / py : 1f;
        this.stretchY = (py > px) && (px > 0f) ? py / px : 1f;
    }

    /**
     * Sets whether points outside the signature window are rejected.
     */
    void setStrict(final boolean strict) {
        this.strict = strict;
    }

    /**
     * Normalises a live point in place.
     *
     * @param point the point in sensor units
     * @param sampleRate the samples per second to keep
     * @param window the signature window in display pixels
     * @return <code>false</code> if the point is rejected and must be dropped
     */
    boolean processPoint(final SignaturePoint point, final int sampleRate, final Rectangle window) {
        final int x = Math.round(point.getX() * this.stretchX);
        final int y = Math.round(point.getY() * this.stretchY);
        final Rectangle area = window != null ? window : new Rectangle(0, 0, this.displayWidth, this.displayHeight);
        if (this.strict && !area.contains(toDisplayX(x), toDisplayY(y))) {
            return false;
        }

        final int pressure = scalePressure(point.getPressure(), this.minPressure, this.maxPressure, this.pressureLevels);
        if (!keep(point.getTime(), pressure, sampleRate)) {
            return false;
        }
        point.setX(x);
        point.setY(y);
        point.setPressure(pressure);
        return true;
    }

    /**
     * Decodes a raw point of encrypted signature data into the units of {@link SignatureData}.
     *
     * @param raw the 12 bytes of the point
     * @param point receives the point
     * @param sampleRate the samples per second to keep
     * @param area the signature area in sensor units
     * @param isSes <code>true</code> if the coordinates are relative to the signature area
     * @return <code>false</code> if the point is rejected and must be dropped
     */
    boolean decodePoint(final byte[] raw, final SignaturePoint point, final int sampleRate, final Rectangle area, final boolean isSes) {
        final ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int x = b.getShort() & 0xFFFF;
        int y = b.getShort() & 0xFFFF;
        final int rawPressure = b.getShort() & 0xFFFF;
        final boolean hovering = (b.getShort() & 0x01) != 0;
        final long ticks = b.getInt() & 0xFFFFFFFFL;
        if (isSes) {
            x += area.x;
            y += area.y;
        }
        if (this.strict && !area.isEmpty() && !area.contains(x, y)) {
            return false;
        }

        final int time = (int) (this.timeResolution > 0 ? ticks * 1000L / this.timeResolution : ticks);
        final int pressure = hovering ? -1 : toDataPressure(rawPressure);
        if (!keep(time, pressure, sampleRate)) {
            return false;
        }
        point.setX(this.resolutionX > 0 ? Math.round(x * SignatureData.UNITS_PER_INCH / this.resolutionX) : x);
        point.setY(this.resolutionY > 0 ? Math.round(y * SignatureData.UNITS_PER_INCH / this.resolutionY) : y);
        point.setPressure(pressure);
        point.setTime(time);
        return true;
    }

    /**
     * Maps a processed x to display pixels.
     */
    int toDisplayX(final int x) {
        return Math.round(x / this.stretchX * this.scaleX / this.sensorMaxX) + this.sensorOffsetX;
    }

    /**
     * Maps a processed y to display pixels.
     */
    int toDisplayY(final int y) {
        return Math.round(y / this.stretchY * this.scaleY / this.sensorMaxY) + this.sensorOffsetY;
    }

    /**
     * Converts a processed x to micrometres of a display that is the given micrometres wide.
     */
    int toMicrometresX(final int x, final int physicalWidth) {
        return Math.round(x / this.stretchX * this.scaleX / this.sensorMaxX * physicalWidth / this.displayWidth);
    }

    /**
     * Converts a processed y to micrometres of a display that is the given micrometres high.
     */
    int toMicrometresY(final int y, final int physicalHeight) {
        return Math.round(y / this.stretchY * this.scaleY / this.sensorMaxY * physicalHeight / this.displayHeight);
    }

    /**
     * Converts a processed pressure to the pressure levels of {@link SignatureData}.
     */
    int toDataPressure(final int pressure) {
        return scalePressure(pressure, 0, this.pressureLevels - 1, SignatureData.PRESSURE_LEVELS);
    }

    /**
     * Maps min..max onto 0..levels - 1. A pressure above min stays at least 1, a negative one
     * (hovering pen) becomes -1. Without a range the pressure is only limited to the levels.
     */
    private static int scalePressure(final int pressure, final int min, final int max, final int levels) {
        if (pressure < 0) {
            return -1;
        }
        if (max <= min) {
            return Math.min(pressure, levels - 1);
        }
        if (pressure <= min) {
            return 0;
        }
        final long scaled = (long) (pressure - min) * (levels - 1) / (max - min);
        return (int) Math.max(1, Math.min(levels - 1, scaled));
    }

    private boolean keep(final int time, final int pressure, final int sampleRate) {
        final boolean down = pressure > 0;
        if ((sampleRate > 0) && (this.lastTime >= 0) && (down == this.lastDown) && (time >= this.lastTime)
                && ((time - this.lastTime) < (1000 / sampleRate))) {
            return false;
        }
        this.lastTime = time;
        this.lastDown = down;
        return true;
    }
}
