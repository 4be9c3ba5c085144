package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.Pkcs1Verifier;
import de.melrobex.stpad.PssVerifier;
import de.melrobex.stpad.Verifier;
import de.melrobex.stpad.driver.ByteUtils;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.jupiter.api.Test;

/**
 * The raw points of encrypted signature data as decryptSignatureData decodes them, the signatures
 * over its log data that verifySignatureData checks, and the key blob the device gets. Building,
 * decrypting and verifying a whole container runs in SigPadApiSignatureTest.
 */
class SignatureContainerTest {

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean verify(Verifier v, RSAPublicKey key, byte[] signature) {
        v.init(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        return v.verify(signature);
    }

    @Test
    void rawPointsDecodeAndTheSignaturesOfTheLogDataVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] docHash = SecurityUtil.digest("document".getBytes(), "SHA-256");

        // two raw points: (50, 20) relative to the area, pressure 255, then hovering
        byte[] raw = le(24).putShort((short) 50).putShort((short) 20).putShort((short) 255).putShort((short) 0).putInt(4)
                .putShort((short) 60).putShort((short) 20).putShort((short) 0).putShort((short) 1).putInt(8).array();
        // sensor 2000 x 1000, display 800 x 400, 512 levels, resolution 2540 per inch, time resolution 1000
        SignatureProcessor processor = new SignatureProcessor(0, 2000, 1000, 800, 400, 0, 0, (short) 500, (short) 512, 0L, 2540, 2540,
                1000);
        processor.setStrict(true);
        Rectangle area = new Rectangle(100, 100, 1800, 800);
        SignaturePoint p = new SignaturePoint();
        assertTrue(processor.decodePoint(Arrays.copyOfRange(raw, 0, 12), p, 1000, area, true));
        assertArrayEquals(new int[] {1500, 1200, 510, 4}, new int[] {p.getX(), p.getY(), p.getPressure(), p.getTime()});
        assertTrue(processor.decodePoint(Arrays.copyOfRange(raw, 12, 24), p, 1000, area, true));
        assertEquals(-1, p.getPressure());
        // outside the area, or inside it only when taken as absolute coordinates
        assertFalse(processor.decodePoint(Arrays.copyOfRange(raw, 0, 12), p, 1000, area, false));

        // the biometric hash covers the log data, here the raw points
        byte[] log = raw;
        byte[] bioHash = SecurityUtil.digest(log, "SHA-256");
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();

        Signature pkcs1 = Signature.getInstance("SHA256withRSA");
        pkcs1.initSign(pair.getPrivate());
        pkcs1.update(log);
        byte[] pkcs1Signature = pkcs1.sign();
        assertTrue(verify(new Pkcs1Verifier(bioHash, "SHA-256"), publicKey, pkcs1Signature));
        assertFalse(verify(new Pkcs1Verifier(bioHash, "SHA-1"), publicKey, pkcs1Signature));
        assertFalse(verify(new Pkcs1Verifier(docHash, "SHA-256"), publicKey, pkcs1Signature));

        // COMBINATION without OID: the bare bio hash followed by the doc hash
        byte[] combined = Arrays.copyOf(bioHash, 64);
        System.arraycopy(docHash, 0, combined, 32, 32);
        Cipher raw1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        raw1.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        assertTrue(verify(new Pkcs1Verifier(combined, null), publicKey, raw1.doFinal(combined)));

        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign(pair.getPrivate());
        pss.update(log);
        byte[] pssSignature = pss.sign();
        assertTrue(verify(new PssVerifier(new RSABlindedEngine(), new SHA256Digest(), new SHA256Digest(), 32, (byte) 0xBC, bioHash),
                publicKey, pssSignature));
        pssSignature[10] ^= 1;
        assertFalse(verify(new PssVerifier(new RSABlindedEngine(), new SHA256Digest(), new SHA256Digest(), 32, (byte) 0xBC, bioHash),
                publicKey, pssSignature));

        // the encryption key goes to the device as a CryptoAPI PUBLICKEYBLOB
        byte[] blob = ByteUtils.toPublicKeyBlob(publicKey);
        assertEquals(20 + 256, blob.length);
        assertEquals(0x31415352, ByteBuffer.wrap(blob, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(SigPadUtils.reverseArray(Arrays.copyOfRange(publicKey.getModulus().toByteArray(), 1, 257)),
                Arrays.copyOfRange(blob, 20, 276));
    }
}
