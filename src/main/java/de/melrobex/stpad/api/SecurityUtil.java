package de.melrobex.stpad.api;

/**
 * Static helpers for keys, hashes and the security provider.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }
}
