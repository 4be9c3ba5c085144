package de.melrobex.stpad;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Checks an RSA signature over a hash that is known beforehand.
 */
public interface Verifier
{
    /**
     * Sets the public key.
     *
     * @param keyParameters the RSA public key
     */
    void init(CipherParameters keyParameters);

    /**
     * Tells whether the signature is valid for the hash and the key.
     *
     * @param signature the signature
     * @return <code>true</code> if the signature is valid
     */
    boolean verify(byte[] signature);
}
