/*
 * Base for operations run against the pad through a SigPadApi. It gives subclasses the api's
 * session and device and holds per-operation state: a device password, a cancellable flag and an
 * active flag that subclasses set. cancel sends a command to the session only while the operation
 * is active.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.driver.PadError;

abstract class PadOperation {
    private final SigPadApi padApi;

    //state
    private char[] devicePassword;
    private boolean cancellable;
    private boolean active;

    PadOperation(SigPadApi padApi) {
        this.padApi = padApi;

        this.active = false;
        this.devicePassword = null;
        this.cancellable = false;
    }

    protected final SigPadApi getPadApi() {
        return this.padApi;
    }

    protected final PadSession getSession() {
        return this.padApi.getSession();
    }

    protected final PadDevice getPad() {
        return this.padApi.getInnerDevice();
    }

    public final void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public final boolean isCancellable() {
        return this.cancellable;
    }

    protected final void setActive(boolean active) {
        this.active = active;
    }

    public final void setDevicePassword(char[] password) {
        // Null is accepted and clears the password, while more than 32 characters is rejected. The
        // caller's array is kept as given, not copied.
        if (password != null && password.length > 32) {
            throw new IllegalArgumentException("invalid password");
        }

        this.devicePassword = password;
    }

    public final char[] getDevicePassword() {
        return this.devicePassword;
    }

    public final void cancel() throws SigPadException {
        // Does nothing when the operation is not active; otherwise the session's result code is
        // handed to PadError.throwForCode.
        if (this.active) {
            int errorCode = this.padApi.getSession().executeCryptoCommand(25, 0, null, 0, null, 0, null, null, null);
            PadError.throwForCode(errorCode);
        }
    }

    protected final void ensureNotSigning() {
        // Comparing from the constant's side means a null state counts as not signing.
        if (PadState.SIGNING.equals( padApi.getState() ) || PadState.RETRYING.equals( padApi.getState() ) ) {
            throw new IllegalStateException("Signature capture process must not be active");
        }
    }
}
