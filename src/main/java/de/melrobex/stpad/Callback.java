package de.melrobex.stpad;

/**
 * What the {@link SocketReader} does when the pad closes the connection or the connection breaks.
 */
interface Callback {

    /**
     * Disconnects on a thread of its own, so that the disconnect can wait for the reader to end,
     * and then informs the listener.
     */
    Callback DEFAULT = connection -> new Thread(connection::onConnectionLost, "STPL-ConnectionLost").start();

    /**
     * The connection to the pad is lost.
     */
    void connectionLost(PadConnection connection);
}
