package de.melrobex.stpad.api.events;

/**
 * Is told when the timer started with SigPadApi.startTimer runs out.
 */
public interface TimerListener {

    void timeout(int signatureCount, int windowIndex);
}
