package de.melrobex.stpad.enums;

/**
 * Which hash a pad signature covers: the document hash, the biometric hash or both.
 */
public enum HashType {
    HASH1, HASH2, COMBINATION
}
