package de.melrobex.stpad.api.exceptions;

/**
 * Base type of all checked exceptions thrown by the signature pad API.
 */
public class SigPadException extends Exception {

    private static final long serialVersionUID = 1L;

    public SigPadException(final String message) {
        super(message);
    }

    public SigPadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
