package de.melrobex.stpad.api;

import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.RSAScheme;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Converts signature data into the XML record of {@link XmlBiometricData}.
 */
public abstract class SignDataConverter {

    /**
     * Returns the RSA scheme of the name an XML record holds, in any case.
     *
     * @param scheme the name, e.g. "PKCS1"
     * @return the scheme
     * @throws IllegalArgumentException if the name is no scheme
     */
    public static RSAScheme getRSAScheme(final String scheme) {
        return RSAScheme.valueOf(scheme.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Builds the record of signature data signed by the pad. The record also names the pad and
     * the machine, which the encrypted data does not hold.
     *
     * @param signingMode not used
     * @param docAlgorithm the algorithm of the document hash, or null
     * @param imageBufferIndex not used
     * @param hashType the hash the pad signed, or null when unsigned
     * @param scheme the scheme of the signature, or null when unsigned
     * @param rsaSignature the signature, or null
     * @param padSigningCert the encoded signing certificate of the pad, or null
     * @param base64Data the base64 encoded secure signature data
     * @param serial the serial number of the pad
     * @param model the model name of the pad
     * @param version the firmware version of the pad
     * @param docFormFieldValues the form field values of the document, or null
     * @return the XML record
     */
    protected String convertSignatureData(final String signingMode, final String docAlgorithm, final int imageBufferIndex,
            final HashType hashType, final RSAScheme scheme, final byte[] rsaSignature, final byte[] padSigningCert,
            final String base64Data, final String serial, final String model, final String version,
            final Map<String, String[]> docFormFieldValues) {
        final XmlBiometricData data = newRecord(base64Data, serial, model, version, docFormFieldValues);
        data.setDocAlgorithm(docAlgorithm);
        // one algorithm serves both hashes of a combination
        data.setBioAlgorithm(docAlgorithm);
        data.setHashType(hashType != null ? hashType.name() : null);
        data.setRSAScheme(scheme != null ? scheme.name() : null);
        data.setRSASignature(rsaSignature != null ? SigPadUtils.encodeBase64String(rsaSignature) : null);
        data.setPadSigningCert(padSigningCert != null ? SigPadUtils.encodeBase64String(padSigningCert) : null);
        return data.toString();
    }

    /**
     * Builds the record of plain signature data signed with the given key: the biometric hash
     * (HASH2) of the data, signed with PKCS#1 v1.5, holding the DigestInfo with the given OID, or
     * the bare hash without one (NO_OID).
     *
     * @param signingKey the RSA private key
     * @param hashAlgorithm the hash algorithm, e.g. "SHA-256"
     * @param algorithmOID the OID of the hash algorithm, or null
     * @param imageBufferId not used
     * @param base64Data the base64 encoded plain signature data
     * @param serial the serial number of the pad
     * @param model the model name of the pad
     * @param version the firmware version of the pad
     * @param docFormFieldValues the form field values of the document, or null
     * @return the XML record
     * @throws SignatureException if the data cannot be signed with the key
     */
    protected String convertSignatureData(final Key signingKey, final String hashAlgorithm, final String algorithmOID,
            final int imageBufferId, final String base64Data, final String serial, final String model, final String version,
            final Map<String, String[]> docFormFieldValues) throws SignatureException {
        final XmlBiometricData data = newRecord(base64Data, serial, model, version, docFormFieldValues);
        try {
            final byte[] hash = SecurityUtil.digest(SigPadUtils.decodeBase64(base64Data), hashAlgorithm);
            final byte[] signed = algorithmOID == null ? hash
                    : new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithmOID), DERNull.INSTANCE), hash)
                            .getEncoded(ASN1Encoding.DER);
            final Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign((PrivateKey) signingKey);
            signer.update(signed);
            data.setRSASignature(SigPadUtils.encodeBase64String(signer.sign()));
            data.setBioHash(SigPadUtils.toHexBinary(hash));
        } catch (GeneralSecurityException | IOException | ClassCastException e) {
            throw new SignatureException("the signature data could not be signed", e);
        }
        data.setBioAlgorithm(hashAlgorithm);
        data.setHashType(HashType.HASH2.name());
        data.setRSAScheme((algorithmOID == null ? RSAScheme.NO_OID : RSAScheme.PKCS1).name());
        return data.toString();
    }

    private static XmlBiometricData newRecord(final String base64Data, final String serial, final String model, final String version,
            final Map<String, String[]> docFormFieldValues) {
        final XmlBiometricData data = new XmlBiometricData();
        data.setBiometric(base64Data);
        data.setContentLength(SigPadUtils.decodeBase64(base64Data).length);
        data.setPadid(serial);
        data.setPadmodel(model);
        data.setPadVersion(version);
        data.setTimestamp(new Date());
        data.setDocFormFieldValues(docFormFieldValues);
        try {
            data.setMachine(InetAddress.getLocalHost().getHostName());
            for (final NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] mac = n.getHardwareAddress();
                if (!n.isLoopback() && (mac != null) && (mac.length > 0)) {
                    data.setMacaddress(SigPadUtils.toHexBinary(mac));
                    break;
                }
            }
        } catch (final IOException e) {
            // the record is made without the machine
        }
        return data;
    }
}
