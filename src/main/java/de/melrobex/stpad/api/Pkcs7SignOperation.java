/*
 * PKCS#7 signing of raw data through the pad session. By default it omits the certificate chain,
 * uses no authenticated attributes and hashes with SHA-256. sign calls ensureNotSigning first,
 * marks the operation active only when it is cancellable and the pad allows interruptible signing,
 * and always clears the active state in finally.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

final class Pkcs7SignOperation extends PadOperation implements PKCS7Signer {

  private boolean includeCertChain;
  private Map<String, byte[]> authenticatedAttributes;
  private boolean useSha256;

  Pkcs7SignOperation(final SigPadApi pad) {
    super(pad);
    this.includeCertChain = false;
    this.authenticatedAttributes = Collections.emptyMap();
    this.useSha256 = true;
  }

  @Override
  public final void setIncludeCertChain(boolean b) {
    this.includeCertChain = b;
  }

  @Override
  public final void setAuthenticatedAttributes(Map<String, byte[]> authenticatedAttributes) {
    // A null map throws NullPointerException. The given map is stored as passed, so later changes
    // to it affect the next sign.
    this.authenticatedAttributes = Objects.requireNonNull(authenticatedAttributes);
  }

  @Override
  public final void setHashAlgorithm(String algorithm) {
    // Names match case-insensitively. Any other value, including null, throws
    // IllegalArgumentException and leaves the previous choice in place.
    if ("SHA-256".equalsIgnoreCase(algorithm)) {
      this.useSha256 = true;
    } else if ("SHA-1".equalsIgnoreCase(algorithm)) {
      this.useSha256 = false;
    } else {
      throw new IllegalArgumentException("'SHA-1' or 'SHA-256' expected");
    }
  }

  @Override
  public final byte[] sign(final byte[] data) throws SigPadException {
    ensureNotSigning();
    try {
      if (isCancellable() && getPad().isSignInterruptible()) {
        setActive(true);
      }
      // Unlike the PKCS#1 operation, no interruptible flag is passed here; only the active state
      // reflects it.
      return getSession().signPkcs7(data, authenticatedAttributes, includeCertChain, useSha256, getDevicePassword());
    } finally {
      setActive(false);
    }
  }

}
