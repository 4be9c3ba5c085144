package de.melrobex.stpad.api;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Static helpers for keys, hashes and the security provider.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * Registers the BouncyCastle security provider, unless it is registered already.
     */
    public static synchronized void addBouncyCastleSecurityProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Returns the length of the key's modulus in bytes, e.g. 256 for a 2048 bit key.
     */
    public static int getKeyLength(final RSAKey key) {
        return (key.getModulus().bitLength() + 7) / 8;
    }

    /**
     * Decrypts the data. A secret key names the whole transformation as its algorithm, e.g.
     * "AES/CBC/NoPadding"; it runs with an IV of zeros. Any other key is an RSA private key with
     * PKCS#1 v1.5 padding. Without a key the data is returned unchanged.
     *
     * @throws GeneralSecurityException if the data cannot be decrypted with the key
     */
    public static byte[] decrypt(final byte[] data, final Key key) throws GeneralSecurityException {
        if (key == null) {
            return data;
        }
        if (key instanceof SecretKey) {
            final String transformation = key.getAlgorithm();
            final int slash = transformation.indexOf('/');
            final Cipher cipher = Cipher.getInstance(transformation);
            final SecretKeySpec spec = new SecretKeySpec(key.getEncoded(), slash < 0 ? transformation : transformation.substring(0, slash));
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            return cipher.doFinal(data);
        }
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Returns the digest of the data, e.g. with "SHA-256".
     */
    public static byte[] digest(final byte[] data, final String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * Returns the digest of the data as upper-case hex digits.
     */
    public static String digestToHex(final byte[] data, final String algorithm) throws NoSuchAlgorithmException {
        return SigPadUtils.toHexBinary(digest(data, algorithm));
    }

    /**
     * Returns the device's code of the hash algorithm, taken from the hash length: 1 for SHA-1, 2
     * for SHA-256, 3 for SHA-512 and 0 for any other length.
     */
    public static int getHashAlgorithm(final byte[] hash) {
        switch (hash.length) {
            case 20:
                return 1;
            case 32:
                return 2;
            case 64:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns the id under which the device stores a certificate: the upper-case hex thumbprint
     * of the encoded certificate, SHA-1 in mode 0 and SHA-256 in any other mode.
     *
     * @throws IllegalArgumentException if the certificate cannot be encoded
     */
    public static String getId(final X509Certificate cert, final int certIdMode) {
        try {
            return digestToHex(cert.getEncoded(), certIdMode == 0 ? "SHA-1" : "SHA-256");
        } catch (final CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("certificate cannot be encoded", e);
        }
    }
}
