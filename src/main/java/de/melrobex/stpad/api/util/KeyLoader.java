package de.melrobex.stpad.api.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Reads certificates and checks keys against them.
 */
public final class KeyLoader {

    private KeyLoader() {
    }

    /**
     * Reads a DER encoded X.509 certificate.
     *
     * @param der the encoded certificate
     * @return the certificate
     * @throws CertificateException if the data is no X.509 certificate
     */
    public static X509Certificate getX509Certificate(final byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Tells whether the private key belongs to the public key of the certificate: modulus and
     * public exponent must be equal, and a signature made with the private key must verify with
     * the certificate.
     *
     * @param cert the certificate
     * @param key the private key
     * @return <code>true</code> if the key belongs to the certificate
     * @throws SignatureException if signing or verifying fails
     * @throws NoSuchAlgorithmException if SHA256withRSA is not available
     */
    public static boolean isCertificateKey(final X509Certificate cert, final RSAPrivateCrtKey key)
            throws SignatureException, NoSuchAlgorithmException {
        final PublicKey publicKey = cert.getPublicKey();
        if (!(publicKey instanceof RSAPublicKey) || !((RSAPublicKey) publicKey).getModulus().equals(key.getModulus())
                || !((RSAPublicKey) publicKey).getPublicExponent().equals(key.getPublicExponent())) {
            return false;
        }

        final byte[] probe = cert.getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
        try {
            final Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(probe);
            final byte[] signature = signer.sign();

            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cert);
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (final InvalidKeyException e) {
            throw new SignatureException("the key could not be used", e);
        }
    }
}
