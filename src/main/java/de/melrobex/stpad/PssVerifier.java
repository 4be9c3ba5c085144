package de.melrobex.stpad;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.signers.PSSSigner;

/**
 * Checks an RSASSA-PSS signature of the given hash, which is taken as the message digest.
 */
public final class PssVerifier implements Verifier
{
    private final PSSSigner signer;

    private final byte[] hash;

    /**
     * @param cipher the RSA engine
     * @param digest the digest the hash was made with
     * @param mgfDigest the digest of the mask generation function MGF1
     * @param saltLength the salt length in bytes
     * @param trailer the trailer byte
     * @param hash the signed hash
     */
    public PssVerifier(AsymmetricBlockCipher cipher, Digest digest, Digest mgfDigest, int saltLength, byte trailer, byte[] hash)
    {
        this.signer = PSSSigner.createRawSigner(cipher, digest, mgfDigest, saltLength, trailer);
        this.hash = hash.clone();
    }

    @Override
    public void init(CipherParameters keyParameters)
    {
        this.signer.init(false, keyParameters);
    }

    @Override
    public boolean verify(byte[] signature)
    {
        this.signer.update(this.hash, 0, this.hash.length);
        return this.signer.verifySignature(signature);
    }
}
