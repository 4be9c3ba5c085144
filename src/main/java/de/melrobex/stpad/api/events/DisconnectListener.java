package de.melrobex.stpad.api.events;

/**
 * Is told when the connection to the pad is lost.
 */
public interface DisconnectListener {

    void disconnect();
}
