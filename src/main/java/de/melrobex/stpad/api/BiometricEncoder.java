package de.melrobex.stpad.api;

import de.melrobex.stpad.ChannelScaler;
import de.melrobex.stpad.FileHeader;
import de.melrobex.stpad.SampleList;
import de.melrobex.stpad.SamplePoint;
import de.melrobex.stpad.SignatureRecord;

import java.nio.ByteBuffer;
import java.security.SignatureException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a signature as an ISO/IEC 19794-7 record (big-endian): the general header, one
 * representation with the channels X, Y, T and F (inclusion mask 0xC140) and its samples. X and Y
 * are micrometres from the smallest coordinate (scaling in units per millimetre), T milliseconds
 * from the first point (units per second), F the pressure levels (scaling 1). Channels whose span
 * is too large for 16 bits are scaled down.
 */
class BiometricEncoder {

    /**
     * Encodes the points of the signature.
     *
     * @param data the signature
     * @param captureTime the capture time written into the record
     * @return the record
     * @throws SignatureException if a value cannot be encoded
     */
    byte[] encode(final SignatureData data, final LocalDateTime captureTime) throws SignatureException {
        final SignaturePoint[] points = data.getBiometric();
        final int[] x = new int[points.length];
        final int[] y = new int[points.length];
        final int[] t = new int[points.length];
        final int[] f = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            x[i] = points[i].getX();
            y[i] = points[i].getY();
            t[i] = points[i].getTime();
            f[i] = Math.max(0, points[i].getPressure());
        }

        final SignatureRecord record = new SignatureRecord();
        record.setTimestamp(captureTime);
        record.setSampleCount(points.length);
        final ChannelScaler xScaler = new ChannelScaler();
        final ChannelScaler yScaler = new ChannelScaler();
        final ChannelScaler tScaler = new ChannelScaler();
        final ChannelScaler fScaler = new ChannelScaler();
        final ChannelScaler.Scale xScale = scale(xScaler, ChannelScaler.Channel.X, x, 1000f);
        final ChannelScaler.Scale yScale = scale(yScaler, ChannelScaler.Channel.Y, y, 1000f);
        final ChannelScaler.Scale tScale = scale(tScaler, ChannelScaler.Channel.T, t, 1000f);
        final ChannelScaler.Scale fScale = scale(fScaler, ChannelScaler.Channel.F, f, 1f);
        record.setXScale(xScaler);
        record.setYScale(yScaler);
        // The record writes its third and fourth channel in the order of the inclusion mask: T,
        // then F.
        record.setTimeScale(tScaler);
        record.setPressureScale(fScaler);

        final List<SamplePoint> samples = new ArrayList<SamplePoint>(points.length);
        for (int i = 0; i < points.length; i++) {
            final SamplePoint s = new SamplePoint();
            s.setX(xScale.applyScale(x[i]));
            s.setY(yScale.applyScale(y[i]));
            s.setTime(tScale.applyScale(t[i]));
            s.setPressure(fScale.applyScale(f[i]));
            samples.add(s);
        }
        final SampleList sampleList = new SampleList();
        sampleList.setSamples(samples);

        // The first pass measures the lengths that the header and the record carry.
        final FileHeader header = new FileHeader();
        header.setRepresentationCount(1);
        final ByteBuffer measure = ByteBuffer.allocate(128 + (samples.size() * 8));
        header.write(measure);
        final int headerLength = measure.position();
        record.write(measure);
        sampleList.write(measure);
        final int representationLength = measure.position() - headerLength;
        header.setRecordLength(measure.position());
        record.setRepresentationLength(representationLength);

        final ByteBuffer out = ByteBuffer.allocate(measure.position());
        header.write(out);
        record.write(out);
        sampleList.write(out);
        return out.array();
    }

    /**
     * Sets the range of the values to the channel and returns the scale that maps a value onto
     * it, counted from the smallest value.
     */
    private static ChannelScaler.Scale scale(final ChannelScaler scaler, final ChannelScaler.Channel channel, final int[] values,
            final float unitsPerChannelUnit) {
        final int min = Arrays.stream(values).min().orElse(0);
        final int max = Arrays.stream(values).max().orElse(0);
        scaler.resetOffset(min);
        scaler.setSpan(max - min);
        final ChannelScaler.Scale scale = scaler.createScale(channel);
        scale.setOffset(-min);
        scaler.setScale(unitsPerChannelUnit * scale.getScale());
        return scale;
    }
}
