/*
 * Round-trips an XmlBiometricData record through its toString XML and getInstance, including form
 * field values that hold XML special characters. It also checks that getInstance throws
 * IOException for a foreign root element or for a timestamp that cannot be parsed. The second test
 * builds the XML with SignDataConverter from a freshly generated RSA key. It then checks the
 * PKCS#1 signature in that XML with the public key over the SHA-256 hash of the biometric bytes.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.Pkcs1Verifier;
import de.melrobex.stpad.Verifier;
import de.melrobex.stpad.enums.RSAScheme;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.jupiter.api.Test;

class XmlBiometricDataTest {

    @Test
    void recordSurvivesWritingAndReading() throws IOException {
        XmlBiometricData data = new XmlBiometricData();
        data.setDocHash("0A1B");
        data.setHashType("COMBINATION");
        data.setRSAScheme("PSS");
        data.setContentLength(42);
        data.setPadid("4711");
        // The timestamp carries 250 ms, so the equality below also checks that milliseconds
        // survive the XML.
        data.setTimestamp(new Date(1700000000250L));
        data.setBiometric("CwA=");
        Map<String, String[]> fields = new LinkedHashMap<>();
        // The values hold & and <, and two values under one key must come back in order.
        fields.put("name", new String[] {"A & B", "<c>"});
        data.setDocFormFieldValues(fields);

        XmlBiometricData read = XmlBiometricData.getInstance(data.toString());
        assertEquals("0A1B", read.getDocHash());
        assertEquals("COMBINATION", read.getHashType());
        assertEquals("PSS", read.getRSAScheme());
        assertEquals(42, read.getContentLength());
        assertEquals("4711", read.getPadid());
        assertEquals(new Date(1700000000250L), read.getTimestamp());
        assertEquals("CwA=", read.getBiometric());
        // The machine was never set and comes back null.
        assertNull(read.getMachine());
        assertArrayEquals(new String[] {"A & B", "<c>"}, read.getDocFormFieldValues().get("name"));

        assertThrows(IOException.class, () -> XmlBiometricData.getInstance("<other/>"));
        // The root element is right, but "x" is no timestamp.
        assertThrows(IOException.class, () -> XmlBiometricData.getInstance("<biometricData><timestamp>x</timestamp></biometricData>"));
    }

    @Test
    void recordSignedWithAHostKeyVerifiesWithItsPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String base64 = SigPadUtils.encodeBase64String(new byte[] {11, 0, 1, 2, 3});
        // An empty anonymous subclass gives an instance of SignDataConverter. The OID passed is
        // the standard one for SHA-256, matching the digest name.
        String xml = new SignDataConverter() {
        }.convertSignatureData(pair.getPrivate(), "SHA-256", "2.16.840.1.101.3.4.2.1", 0, base64, "4711", "Alpha", "1.2", null);

        XmlBiometricData read = XmlBiometricData.getInstance(xml);
        assertEquals(base64, read.getBiometric());
        // The content length counts the decoded bytes (five here), not the Base64 characters.
        assertEquals(5, read.getContentLength());
        assertEquals("HASH2", read.getHashType());
        // The bio hash in the record is the hex SHA-256 of the decoded biometric bytes.
        assertEquals(SecurityUtil.digestToHex(SigPadUtils.decodeBase64(base64), "SHA-256"), read.getBioHash());
        RSAPublicKey key = (RSAPublicKey) pair.getPublic();
        // The verifier takes the hash and the algorithm name as the record gives them.
        Verifier v = new Pkcs1Verifier(SigPadUtils.parseHexBinary(read.getBioHash()), read.getBioAlgorithm());
        v.init(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        assertTrue(v.verify(SigPadUtils.decodeBase64(read.getRSASignature())));
        // getRSAScheme is given the scheme in lower case and maps it to PKCS1.
        assertEquals(RSAScheme.PKCS1, SignDataConverter.getRSAScheme(read.getRSAScheme().toLowerCase()));
    }
}
