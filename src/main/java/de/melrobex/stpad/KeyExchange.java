package de.melrobex.stpad;

import de.melrobex.stpad.driver.PadInfo;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import static java.util.logging.Level.SEVERE;

/**
 * Session key for the encrypted pen data of pads whose capabilities hold 0x1 and 0x4. The host
 * makes an AES key, hands it to the pad with the command 0x87 followed by the encoded key, and
 * the {@link SocketReader} decrypts the pen samples with it. No pad key is known here to wrap the
 * session key with, so it goes out as it is.
 */
final class KeyExchange {

    private static final Logger LOG = Logger.getLogger(KeyExchange.class.getName());

    private final PadInfo device;
    private SecretKey secretKey = null;

    KeyExchange(PadInfo device) {
        this.device = device;
    }

    /**
     * Makes the session key, unless there is one already.
     */
    void generateKeyData() {
        if (secretKey != null) {
            return;
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            secretKey = generator.generateKey();
        } catch (NoSuchAlgorithmException ex) {
            LOG.log(SEVERE, "no session key for pad serial=" + device.getSerialNumber(), ex);
        }
    }

    /**
     * Builds the command that hands the session key to the pad.
     *
     * @throws GeneralSecurityException if no session key could be made
     */
    OffsetBuffer buildMessage() throws GeneralSecurityException {
        generateKeyData();
        if (secretKey == null) {
            throw new NoSuchAlgorithmException("AES");
        }
        byte[] key = secretKey.getEncoded();
        OffsetBuffer b = new OffsetBuffer(1 + key.length);
        b.putByte(0, (byte) 0x87);
        b.putBytesRange(1, key, 0, key.length);
        return b;
    }

    SecretKey getSecretKey() {
        return secretKey;
    }
}
