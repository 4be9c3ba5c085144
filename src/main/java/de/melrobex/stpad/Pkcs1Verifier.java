package de.melrobex.stpad;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;

/**
 * Checks a PKCS#1 v1.5 signature of the given hash. With an algorithm the signed block holds the
 * DigestInfo of the hash with the algorithm's OID, without one it holds the bare hash. The hash is
 * taken as given, so it may be longer than a digest (a biometric hash followed by a document hash).
 */
public final class Pkcs1Verifier implements Verifier
{
    private final byte[] expected;

    private final AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());

    /**
     * @param hash the signed hash
     * @param algorithm "SHA-1", "SHA-256" or "SHA-512", or null for a signature without OID
     * @throws IllegalArgumentException if the algorithm is not supported
     */
    public Pkcs1Verifier(byte[] hash, String algorithm)
    {
        if (algorithm == null)
        {
            this.expected = hash.clone();
            return;
        }

        final ASN1ObjectIdentifier oid;
        switch (algorithm.toUpperCase(Locale.ENGLISH))
        {
        case "SHA-1":
            oid = X509ObjectIdentifiers.id_SHA1;
            break;
        case "SHA-256":
            oid = NISTObjectIdentifiers.id_sha256;
            break;
        case "SHA-512":
            oid = NISTObjectIdentifiers.id_sha512;
            break;
        default:
            throw new IllegalArgumentException("invalid hashAlgorithm: " + algorithm);
        }

        try
        {
            this.expected = new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded(ASN1Encoding.DER);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("hash cannot be encoded", e);
        }
    }

    @Override
    public void init(CipherParameters keyParameters)
    {
        this.cipher.init(false, keyParameters);
    }

    @Override
    public boolean verify(byte[] signature)
    {
        try
        {
            return MessageDigest.isEqual(this.expected, this.cipher.processBlock(signature, 0, signature.length));
        }
        catch (InvalidCipherTextException | DataLengthException e)
        {
            return false;
        }
    }
}
