package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;

import java.util.Map;

/**
 * Creates a PKCS#7 signature with the signing key of the pad. Get one from
 * SigPadApi.getPKCS7Signer.
 */
public interface PKCS7Signer {

    void setIncludeCertChain(boolean includeCertChain);

    void setAuthenticatedAttributes(Map<String, byte[]> authenticatedAttributes);

    /**
     * Selects "SHA-1" or "SHA-256".
     */
    void setHashAlgorithm(String algorithm);

    byte[] sign(byte[] data) throws SigPadException;

    /**
     * Whether a running sign may be stopped with cancel, on pads that allow it.
     */
    void setCancellable(boolean cancellable);

    boolean isCancellable();

    /**
     * Sets the password of the pad's key, at most 32 characters; null for none.
     */
    void setDevicePassword(char[] password);

    char[] getDevicePassword();

    /**
     * Stops a running cancellable sign.
     */
    void cancel() throws SigPadException;
}
