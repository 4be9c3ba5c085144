package de.melrobex.stpad.api;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.api.exceptions.SigPadException;

import java.security.SignatureException;
import java.time.LocalDate;

/**
 * Writes signature data in the layout described at {@link SignatureData}.
 * <p>
 * Made for a device, it takes the header from the pad and converts the captured points (sensor
 * units, see {@link SignatureProcessor}) into micrometres and the pressure levels of the data. The
 * pad's x and y origin give the size of its display in micrometres.
 * Made from header values, it writes the points as they are, which must then already be in the
 * units of the data, as the points decoded from encrypted data are.
 */
class SignatureEncoder {

    private final short version;

    private final short serial;

    private final short date;

    private final int width;

    private final int height;

    private final short options;

    private short sampleTime = 0;

    private final SigPadApi api;

    private final SignatureProcessor processor;

    /**
     * Creates an encoder for the points captured with the device of the API.
     */
    SignatureEncoder(final SigPadApi api) {
        final PadDevice p = api.getInnerDevice();
        this.api = api;
        this.version = (short) ((p.getEncodingVersion() << 8) | (p.getModelType() & 0xFF));
        this.serial = (short) p.getPadInfo().getSerialNumber();
        final LocalDate today = LocalDate.now();
        this.date = (short) (((today.getYear() - 1980) << 9) | (today.getMonthValue() << 5) | today.getDayOfMonth());
        // A pad that reports no physical size is taken as 100 dpi, 254 micrometres a pixel.
        this.width = p.getPadInfo().getPhysicalWidth() > 0 ? p.getPadInfo().getPhysicalWidth() : p.getDisplayWidth() * 254;
        this.height = p.getPadInfo().getPhysicalHeight() > 0 ? p.getPadInfo().getPhysicalHeight() : p.getDisplayHeight() * 254;
        this.options = (short) (p.isSecureSignMode() ? SignatureData.OPTION_SECURE_SIGN_MODE : 0);
        final int rate = api.getSampleRate();
        this.sampleTime = (short) (rate > 0 ? 1000000 / rate : 0);
        // the same processor as the API's, for its units
        this.processor = new SignatureProcessor(0, p.getPadInfo().getActiveWidth(), p.getPadInfo().getActiveHeight(), p.getDisplayWidth(),
                p.getDisplayHeight(), p.getSensorOffsetX(), p.getSensorOffsetY(), p.getSensorScaleX(), p.getSensorScaleY(),
                p.getMinPressure(), p.getMaxPressure(), p.getPressureLevels());
    }

    /**
     * Creates an encoder with the given header values.
     */
    SignatureEncoder(final short version, final short serial, final short date, final int width, final int height, final short options) {
        this.version = version;
        this.serial = serial;
        this.date = date;
        this.width = width;
        this.height = height;
        this.options = options;
        this.api = null;
        this.processor = null;
    }

    /**
     * Sets the microseconds between two samples.
     */
    void setSampleTime(final short sampleTime) {
        this.sampleTime = sampleTime;
    }

    /**
     * Encodes the points of a signature window.
     *
     * @param points the points
     * @param windowIndex the signature window, whose encrypted data a secure container holds
     * @param formatFlags {@link SignatureData#FLAG_PLAIN} or {@link SignatureData#FLAG_SECURE}
     * @param secret not part of the format
     * @return the signature data
     * @throws SigPadException if the encrypted data cannot be read from the device
     * @throws SignatureException if there is no encrypted data for the window
     */
    byte[] encode(final SignaturePoint[] points, final int windowIndex, final int formatFlags, final String secret)
            throws SigPadException, SignatureException {
        final SignatureData data = toSignatureData(points);
        if ((formatFlags & SignatureData.FLAG_SECURE) != 0) {
            final PureFacade facade = this.api.takePureFacade(windowIndex);
            if (facade == null) {
                throw new SignatureException("no encrypted signature data for window " + windowIndex);
            }
            return data.toBytes(SignatureData.FLAG_SECURE, facade.toPayload());
        }
        final boolean compress = (this.api != null) && this.api.getInnerDevice().supportsCompression();
        return data.toBytes(formatFlags | (compress ? SignatureData.FLAG_COMPRESSED : 0), null);
    }

    /**
     * Returns the signature that the points make, in the units of the data.
     */
    SignatureData toSignatureData(final SignaturePoint[] points) {
        SignaturePoint[] converted = points;
        if (this.processor != null) {
            converted = new SignaturePoint[points.length];
            for (int i = 0; i < points.length; i++) {
                final SignaturePoint p = points[i];
                converted[i] = new SignaturePoint(this.processor.toMicrometresX(p.getX(), this.width),
                        this.processor.toMicrometresY(p.getY(), this.height), this.processor.toDataPressure(p.getPressure()), p.getTime());
            }
        }
        return new SignatureData(this.version, this.serial, this.date, this.width, this.height, this.sampleTime, this.options, converted);
    }
}
