package de.melrobex.stpad.api.exceptions;

import de.melrobex.stpad.driver.PadError;

/**
 * The pad could not store an RSA key or certificate (PadError.RSASTORE).
 */
public class RsaStoreException extends STPadException {

    private static final long serialVersionUID = 1L;

    public RsaStoreException() {
        super(PadError.RSASTORE.getCode(), PadError.RSASTORE.getDescription());
    }

    public RsaStoreException(final Throwable cause) {
        super(PadError.RSASTORE.getCode(), PadError.RSASTORE.getDescription(), cause);
    }
}
