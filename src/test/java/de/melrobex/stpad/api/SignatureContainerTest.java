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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.jupiter.api.Test;

/**
 * Builds a secure container as the device and the encoder lay it out, then decrypts and verifies
 * it the way decryptSignatureData and verifySignatureData read it.
 */
class SignatureContainerTest {

    static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean verify(Verifier v, RSAPublicKey key, byte[] signature) {
        v.init(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        return v.verify(signature);
    }

    @Test
    void deviceContainerDecryptsAndItsSignaturesVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] aesKey = new byte[32];
        Arrays.fill(aesKey, (byte) 7);
        aesKey[0] = 1;
        byte[] docHash = SecurityUtil.digest("document".getBytes(), "SHA-256");

        // meta data: version, time, flags, sensor 2000 x 1000, display, rate, levels, offsets,
        // window, device flags, resolution 2540 per inch, time resolution, area, rate, hashes
        ByteBuffer meta = le(128).putInt(2).putLong(1700000000L).putInt(1).putInt(2000).putInt(1000).putInt(800).putInt(400)
                .putShort((short) 500).putShort((short) 512).putInt(0).putInt(0).putInt(0).putInt(0).putInt(2540).putInt(2540)
                .putInt(1000).putInt(100).putInt(100).putInt(1900).putInt(900).putInt(1000).putInt(2).putInt(2).putInt(32)
                .put(SigPadUtils.reverseArray(docHash));
        // two raw points in one block of 32 bytes: (50, 20) relative to the area, pressure 255, then hovering
        ByteBuffer points = le(32).putShort((short) 50).putShort((short) 20).putShort((short) 255).putShort((short) 0).putInt(4)
                .putShort((short) 60).putShort((short) 20).putShort((short) 0).putShort((short) 1).putInt(8);
        byte[] block = aes(aesKey, points.array());
        byte[] log = le(20 + 1 + 32 + 4).putInt(4711).putInt(0).putInt(0).putInt(1).putInt(2).put((byte) 2).put(block).array();
        byte[] body = le(4 + 128 + log.length).putInt(132).put(aes(aesKey, meta.array())).put(log).array();

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] encryptedKey = SigPadUtils.reverseArray(rsa.doFinal(SigPadUtils.reverseArray(aesKey)));
        SignatureData header = new SignatureData((short) 0x0216, (short) 1, (short) 0, 200000, 100000, (short) 2000, (short) 0,
                new SignaturePoint[0]);
        byte[] container = header.toBytes(SignatureData.FLAG_SECURE, new PureFacade(body, encryptedKey).toPayload());

        // read it back as decryptSignatureData does
        ByteBuffer in = ByteBuffer.wrap(container).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(11, in.get(0));
        assertEquals(SignatureData.FLAG_SECURE, in.getShort(4));
        in.position(SignatureData.HEADER_LENGTH);
        assertEquals(2, in.getShort());
        byte[] storedKey = new byte[in.getShort()];
        assertEquals(body.length, in.getInt());
        in.get(storedKey);
        byte[] storedBody = new byte[body.length];
        in.get(storedBody);
        assertEquals(0, in.remaining());

        byte[] secret = SigPadUtils.reverseArray(SecurityUtil.decrypt(SigPadUtils.reverseArray(storedKey), pair.getPrivate()));
        assertArrayEquals(aesKey, secret);
        SecretKeySpec spec = new SecretKeySpec(secret, "AES/CBC/NoPadding");
        ByteBuffer plainMeta = ByteBuffer.wrap(SecurityUtil.decrypt(Arrays.copyOfRange(storedBody, 4, 132), spec))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, plainMeta.getInt(0));
        assertEquals(1700000000L, plainMeta.getLong(4));
        assertArrayEquals(docHash, SigPadUtils.reverseArray(Arrays.copyOfRange(plainMeta.array(), 96, 128)));

        byte[] raw = SecurityUtil.decrypt(block, spec);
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

        // the biometric hash covers the log data from body offset 132
        byte[] bioHash = SecurityUtil.digest(Arrays.copyOfRange(storedBody, 132, storedBody.length), "SHA-256");
        assertEquals(SecurityUtil.digestToHex(log, "SHA-256"), SigPadUtils.toHexBinary(bioHash));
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
