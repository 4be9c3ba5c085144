package de.melrobex.stpad.api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads plain signature data; the layout is described at {@link SignatureData}.
 */
public class SignatureDecoder {

    private boolean skipHoveringPen = false;

    /**
     * Sets whether points of a hovering pen are left out of the decoded data.
     *
     * @param skip <code>true</code> leaves them out
     */
    public void setSkipHoveringPen(final boolean skip) {
        this.skipHoveringPen = skip;
    }

    /**
     * Decodes plain signature data. A secure container must be decrypted first.
     *
     * @param data the signature data
     * @return the decoded signature
     * @throws SignatureException if the data is not plain signature data or is corrupt
     */
    public SignatureData decode(final byte[] data) throws SignatureException {
        if ((data == null) || (data.length < SignatureData.HEADER_LENGTH)) {
            throw new SignatureException("biometric data is invalid or corrupted");
        }
        final ByteBuffer header = ByteBuffer.wrap(data, 0, SignatureData.HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        final int formatVersion = header.get() & 0xFF;
        if (formatVersion != SignatureData.FORMAT_VERSION) {
            throw new SignatureException("version '" + formatVersion + "' of the biometric data is not supported");
        }
        header.get();
        final short version = header.getShort();
        final int flags = header.getShort();
        if ((flags & SignatureData.FLAG_SECURE) != 0) {
            throw new SignatureException("the biometric data is encrypted and must be decrypted first");
        }
        if ((flags & SignatureData.FLAG_PLAIN) == 0) {
            throw new SignatureException("the format of the biometric data is not supported");
        }
        final short serial = header.getShort();
        final short date = header.getShort();
        final int width = header.getInt();
        final int height = header.getInt();
        final short sampleTime = header.getShort();
        final int count = header.getInt();
        final short options = header.getShort();

        final int length = data.length - SignatureData.HEADER_LENGTH;
        final ByteBuffer in;
        try {
            in = ((flags & SignatureData.FLAG_COMPRESSED) != 0
                    ? ByteBuffer.wrap(SigPadUtils.uncompress(data, SignatureData.HEADER_LENGTH, length))
                    : ByteBuffer.wrap(data, SignatureData.HEADER_LENGTH, length)).order(ByteOrder.LITTLE_ENDIAN);
        } catch (final IllegalArgumentException e) {
            throw new SignatureException("biometric data is invalid or corrupted", e);
        }
        if ((count < 0) || (in.remaining() != (long) count * SignatureData.POINT_LENGTH)) {
            throw new SignatureException("biometric data is invalid or corrupted");
        }

        final List<SignaturePoint> points = new ArrayList<SignaturePoint>(count);
        for (int i = 0; i < count; i++) {
            final SignaturePoint p = new SignaturePoint(in.getInt(), in.getInt(), in.getShort(), in.getInt());
            if (!this.skipHoveringPen || !SignaturePoint.isHoveringPen(p.getPressure())) {
                points.add(p);
            }
        }
        return new SignatureData(version, serial, date, width, height, sampleTime, options,
                points.toArray(new SignaturePoint[points.size()]));
    }
}
