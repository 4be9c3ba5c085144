/*
 * PKCS#1 signing through the pad session, either of a supplied hash or of a hash the device
 * derives for a HashType. Both sign methods first call ensureNotSigning. They mark the operation
 * active only when it is cancellable and the pad allows interruptible signing, pass that same flag
 * to the session, and clear the active state in finally, even on failure. The RSA scheme defaults
 * to PKCS1. The window id defaults to 0 and is sent only by the HashType variant.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.RSAScheme;

import java.util.Objects;

final class Pkcs1SignOperation extends PadOperation implements PKCS1Signer {

  private RSAScheme rsaScheme = RSAScheme.PKCS1;
  private int windowId = 0;

  Pkcs1SignOperation(final SigPadApi pad) {
    super(pad);
  }

  @Override
  public final void setRSAScheme(RSAScheme s) {
    rsaScheme = Objects.requireNonNull(s);
  }

  @Override
  public final void setWindowId(final int windowId) {
    this.windowId = windowId;
  }

  @Override
  public final byte[] sign(final byte[] hash) throws SigPadException {
    ensureNotSigning();
    try {
      final boolean interruptible = isCancellable() && getPad().isSignInterruptible();
      setActive(interruptible);
      return getSession().signPkcs1Hash(hash, rsaScheme, interruptible, getDevicePassword());
    } finally {
      setActive(false);
    }
  }

  @Override
  public final byte[] sign(final HashType hashType) throws SigPadException {
    ensureNotSigning();
    try {
      // For every hash type except HASH1, an error pending on the API is thrown before signing.
      // This happens inside the try, so the active state is still reset.
      if (!HashType.HASH1.equals(hashType) && getPadApi().getPendingError() != null) {
        throw getPadApi().getPendingError();
      }
      final boolean interruptible = isCancellable() && getPad().isSignInterruptible();
      setActive(interruptible);
      return getSession().signPkcs1HashType(hashType, rsaScheme, windowId, interruptible, getDevicePassword());
    } finally {
      setActive(false);
    }
  }

}
