package de.melrobex.stpad.api.events;

/**
 * Is told when the number of signature points in a signature window changes.
 */
public interface SignatureWindowListener {

    void windowChanged(int windowIndex, int signatureCount);
}
