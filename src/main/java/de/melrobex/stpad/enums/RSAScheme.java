package de.melrobex.stpad.enums;

/**
 * Padding schemes of RSA signatures made by the pad.
 */
public enum RSAScheme {
    NO_OID, PKCS1, PSS
}
