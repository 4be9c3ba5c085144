package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.RSAScheme;

/**
 * Signs a hash with the signing key of the pad (PKCS#1). Get one from SigPadApi.getPKCS1Signer.
 */
public interface PKCS1Signer {

    void setRSAScheme(RSAScheme scheme);

    /**
     * Sets the signature window whose data is signed by sign(HashType).
     */
    void setWindowId(int windowId);

    /**
     * Signs the given hash.
     */
    byte[] sign(byte[] hash) throws SigPadException;

    /**
     * Signs the hash of the given type that the pad computed.
     */
    byte[] sign(HashType hashType) throws SigPadException;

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
