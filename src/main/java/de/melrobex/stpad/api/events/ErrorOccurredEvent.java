package de.melrobex.stpad.api.events;

/**
 * An error occurred while the device was processing events.
 */
public class ErrorOccurredEvent {

    public final Exception exception;

    public ErrorOccurredEvent(final Exception exception) {
        this.exception = exception;
    }
}
