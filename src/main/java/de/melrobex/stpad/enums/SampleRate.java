package de.melrobex.stpad.enums;

/**
 * Sample rates of the pen sensor.
 */
public enum SampleRate {
    HZ_125(125), HZ_250(250), HZ_500(500);

    private final int sampleRate;

    SampleRate(final int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * @return the rate in samples per second
     */
    public int getSampleRate() {
        return this.sampleRate;
    }
}
