package de.melrobex.stpad.api;

import java.security.Security;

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
}
