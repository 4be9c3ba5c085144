package de.melrobex.stpad.api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The encrypted signature data of one signature window as the device hands it out, with the
 * RSA-encrypted AES key that all windows share.
 * <p>
 * The body is the device's: the unsigned int 132, 128 bytes of meta data (AES-256-CBC without
 * padding and an IV of zeros, when there is a key) and the log data. The key is the RSA (PKCS#1
 * v1.5) ciphertext of the byte-reversed AES key, itself in reversed (little-endian) byte order, as
 * the Windows CryptoAPI writes it; it is empty when the device has no encryption key.
 */
final class PureFacade {

    /**
     * The version of the payload layout written by {@link #toPayload()}.
     */
    static final int PAYLOAD_VERSION = 2;

    private final byte[] body;

    private final byte[] encryptedKey;

    PureFacade(final byte[] windowData, final byte[] encryptedKey) {
        this.body = windowData;
        this.encryptedKey = encryptedKey;
    }

    /**
     * Returns the payload of a secure container, little-endian: the version 2 (short), the key
     * length (short), the body length (unsigned int), the key and the body.
     */
    byte[] toPayload() {
        return ByteBuffer.allocate(8 + this.encryptedKey.length + this.body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) PAYLOAD_VERSION).putShort((short) this.encryptedKey.length).putInt(this.body.length)
                .put(this.encryptedKey).put(this.body).array();
    }
}
