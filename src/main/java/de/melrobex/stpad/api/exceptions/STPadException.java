package de.melrobex.stpad.api.exceptions;

/**
 * A failure reported by a pad driver. The error code is one of the (negative) PadError codes.
 */
public class STPadException extends SigPadException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public STPadException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public STPadException(final int errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
