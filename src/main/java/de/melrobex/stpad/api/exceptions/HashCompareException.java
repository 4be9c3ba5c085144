package de.melrobex.stpad.api.exceptions;

import de.melrobex.stpad.driver.PadError;

/**
 * The hash handed to the pad at the start of a signature does not match (PadError.HASHCOMPARE).
 */
public class HashCompareException extends STPadException {

    private static final long serialVersionUID = 1L;

    public HashCompareException() {
        super(PadError.HASHCOMPARE.getCode(), PadError.HASHCOMPARE.getDescription());
    }

    public HashCompareException(final Throwable cause) {
        super(PadError.HASHCOMPARE.getCode(), PadError.HASHCOMPARE.getDescription(), cause);
    }
}
