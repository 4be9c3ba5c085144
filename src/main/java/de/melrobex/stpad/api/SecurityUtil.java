package de.melrobex.stpad.api;

import java.security.Security;
import java.security.interfaces.RSAKey;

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
}
