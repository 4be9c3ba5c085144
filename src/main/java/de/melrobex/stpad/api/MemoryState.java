package de.melrobex.stpad.api;

/**
 * State of a permanent image store. Reserved stores may be written through ImageMemory; locked
 * stores hold the standby image or the slides of a slide show.
 */
enum MemoryState {
    UNAVAILABLE, FREE, RESERVED, LOCKED, RESERVED_AND_LOCKED;

    boolean isUnavailable() {
        return this == UNAVAILABLE;
    }

    /**
     * Returns the state without the lock: LOCKED gives FREE, RESERVED_AND_LOCKED gives RESERVED.
     */
    MemoryState unlocked() {
        switch (this) {
            case LOCKED:
                return FREE;
            case RESERVED_AND_LOCKED:
                return RESERVED;
            default:
                return this;
        }
    }
}
