package de.melrobex.stpad.api;

import de.melrobex.stpad.BufferSlot;
import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.PadEventListener;
import de.melrobex.stpad.PadSessionState;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.KeyLoader;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.NFCMode;
import de.melrobex.stpad.enums.RSAScheme;
import de.melrobex.stpad.enums.SigPadLed;
import de.melrobex.stpad.enums.SigPadService;
import de.melrobex.stpad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Holds the connection to a signature pad and forwards calls to its driver.
 */
final class PadSession {

    private final PadDriver driver;
    /**
     * The pad identified.
     */
    private final PadDevice pad;

    private PadSessionState connection = null;

    /**
     * Gets the connection state.
     *
     * @return the current connection state
     * @throws IllegalStateException in case there is no connection
     */
    private PadSessionState requireConnection() {
        // Throws IllegalStateException when closed, so the returned state is never null.
        checkOpen();
        return connection;
    }

    /**
     * Instantiates a new pad session.
     *
     * @param pad    the pad used by this session
     * @param driver the driver associated with this session
     */
    PadSession(final PadDevice pad, final PadDriver driver) {
        this.pad = pad;
        this.driver = driver;
    }

    final PadDevice getDevice() {
        return pad;
    }

    final boolean isCaptureBlocked() {
        return !driver.isAvailable();
    }

    final boolean isNativeDriver() {
        return DriverType.STPAD_NATIVE.equals(pad.getDriverType());
    }

    private synchronized boolean isConnected() {
        return connection != null;
    }

    final synchronized int getForegroundBufferId() {
        return requireConnection().getDisplaySlot().getIndex();
    }

    final synchronized int getBackgroundBufferId() {
        // This returns 1 when the display slot is slot 0, otherwise 0.
        return requireConnection().getDisplaySlot().getIndex() == 0 ? 1 : 0;
    }

    final synchronized int getSelectedBufferId() {
        return requireConnection().getOverlaySlot().getIndex();
    }

    final synchronized void open(Component c, PadEventListener listener) throws SigPadException {

        try {
            final PadInfo info = pad.getPadInfo();
            driver.attachWindow(info, c, listener);

            // The state is assigned before further driver calls, so close() in the catch sees a
            // connection and closes the driver. If attachWindow itself fails, connection is still
            // null and close() does nothing.
            connection = new PadSessionState(pad);

            // initialize state
            connection.setSampleRate(driver.getSampleRate(info));
            // Entries 0 and 1 hold the display and overlay slot indexes, so the array must have at
            // least two entries.
            final int[] bufferIndexes = driver.getActiveBuffers(info);
            final BufferSlot screenSlot = connection.getSlot(bufferIndexes[0]);
            final BufferSlot overlaySlot = connection.getSlot(bufferIndexes[1]);
            connection.setDisplaySlot(screenSlot);
            connection.setOverlaySlot(overlaySlot);

            // initialize pen
            if (isScrollAreaSupported()) {
                // The pad's current pen position is stored as the display slot's position.
                final Point p = driver.getScrollPosition(info);
                screenSlot.setX(p.x);
                screenSlot.setY(p.y);
                driver.setTimeout(info, 15);
            }

        } catch (final SigPadException ex) {
            // close() clears the connection, so a failed open leaves the session closed.
            close(); // ensure close after error
            throw ex;
        }
    }

    final synchronized void close() throws SigPadException {
        if (isConnected()) {
            // The connection is cleared only after the driver closed successfully. Calling close()
            // again on a closed session is a no-op.
            driver.close(pad.getPadInfo());
            connection = null;
        }
    }

    final synchronized void setLed(final SigPadLed mode) throws SigPadException {
        checkOpen();
        driver.setLed(pad.getPadInfo(), mode.ordinal());
    }

    final synchronized void resetDisplay(final int areaFrom, final int areaTo, int x, int y, Rectangle r) throws SigPadException {
        PadSessionState conn = requireConnection();
        final BufferSlot activeSlot = conn.getSlot(0);
        final BufferSlot data = conn.getSlot(0);
        driver.setDisplayArea(pad.getPadInfo(), 0, 0, 0, 0, r);
        data.setX(0);
        data.setY(0);
        data.setRect(r);
        conn.setDisplaySlot(data);
        conn.setOverlaySlot(activeSlot);
    }

    /**
     * @param overlaySlot overlay slot
     * @param displaySlot display slot
     * @throws SigPadException in case there is an device error
     */
    final synchronized void setActiveBuffers(int overlaySlot, int displaySlot) throws SigPadException {
        final PadSessionState conn = requireConnection();
        final BufferSlot overlayData = conn.getSlot(overlaySlot);
        final BufferSlot displayData = conn.getSlot(displaySlot);

        driver.setDisplayArea(pad.getPadInfo(), overlaySlot, displaySlot, displayData.getX(), displayData.getY(), displayData.getRect());

        conn.setDisplaySlot(displayData);
        conn.setOverlaySlot(overlayData);
    }

    final synchronized void setOverlayArea(Rectangle r, int bufferId) throws SigPadException {
        // This check runs before the connection check, so an unsupported device fails with
        // UnsupportedOperationException even when the session is closed.
        checkOverlaySupported();

        final PadSessionState conn = requireConnection();
        final BufferSlot data = conn.getSlot(bufferId);

        // The device is updated only when the bufferId is currently displayed. Otherwise only the
        // stored rectangle changes, and it is used once the slot is shown or moved.
        if (bufferId == getForegroundBufferId()) {
            final int overlay = conn.getOverlaySlot().getIndex();
            driver.setDisplayArea(pad.getPadInfo(), overlay, bufferId, data.getX(), data.getY(), r);
        }

        data.setRect(r);
    }

    final synchronized Rectangle getOverlayArea(int slot) {
        return requireConnection().getSlot(slot).getRect();
    }

    final synchronized boolean hasNoActiveOverlay() {
        return getOverlayArea(getForegroundBufferId()) == null;
    }

    final synchronized void clearDisplay(Color c) throws SigPadException {
        clearArea(c, null);
    }

    final synchronized void clearArea(Color c, Rectangle r) throws SigPadException {
        checkOpen();
        driver.fillArea(pad.getPadInfo(), c, r);
    }

    final synchronized void drawImage(int x, int y, BufferedImage img) throws SigPadException {
        checkOpen();
        driver.drawImage(pad.getPadInfo(), x, y, img);
    }

    final synchronized void invertArea(Rectangle r) throws SigPadException {
        checkOpen();
        driver.invertArea(pad.getPadInfo(), r);
    }

    final synchronized void copyBuffer(int destBufferId, int sourceBufferId, int x, int y, Rectangle area) throws SigPadException {
        checkOpen();
        driver.copyBuffer(pad.getPadInfo(), destBufferId, sourceBufferId, x, y, area);
    }

    final synchronized void storeImage(int imgSlot, int x, int y, int h, BufferedImage image, byte[] hash) throws SigPadException {
        checkOpen();
        driver.storeImage(pad.getPadInfo(), imgSlot, x, y, h, image, hash);
    }

    final synchronized byte[] readMemoryHash(int slot) throws SigPadException {
        checkOpen();
        return driver.readMemoryHash(pad.getPadInfo(), slot);
    }

    final synchronized void drawStore(int storeId, int areaTo, int x, int y, Rectangle r) throws SigPadException {
        checkOpen();
        driver.drawStore(pad.getPadInfo(), storeId, 0, x, y, r);
    }

    final synchronized void configureSlideShow(SlideShowStartMode startMode, int slideTime, int slideCount, byte[] slides) throws SigPadException {
        checkOpen();
        driver.startSlideShow(pad.getPadInfo(), startMode, slideTime, slideCount, slides);
    }

    final synchronized void setMemoryLock(int memoryId, int lock) throws SigPadException {
        driver.setMemoryLock(pad.getPadInfo(), memoryId, lock);
    }

    final synchronized int getMemoryLockState(int memoryId) throws SigPadException {
        return driver.getMemoryLockState(pad.getPadInfo(), memoryId);
    }

    final synchronized void addHotSpot(int hotspotId, Rectangle r, boolean fixed) throws SigPadException {
        // Pen scroll support is required only for a hotspot that is not fixed.
        if (fixed == false) {
            checkPenScrollSupported();
        }
        checkOpen();
        driver.addButton(pad.getPadInfo(), hotspotId, r, fixed);
    }

    final synchronized void removeHotSpot(int hotspotId) throws SigPadException {
        checkOpen();
        driver.removeButton(pad.getPadInfo(), hotspotId);
    }

    final synchronized void clearHotSpots() throws SigPadException {
        checkOpen();
        driver.clearButtons(pad.getPadInfo());
    }

    final synchronized void setSignatureWindow(Rectangle r, int windowIndex) throws SigPadException {
        checkOpen();
        driver.setSignatureWindow(pad.getPadInfo(), r, windowIndex);
    }

    final synchronized void retryCapture(int windowIndex) throws SigPadException {
        driver.retryCapture(pad.getPadInfo(), windowIndex);
    }

    final synchronized void clearBuffer(Color c, int index) throws SigPadException {
        checkOpen();
        driver.clearBuffer(pad.getPadInfo(), c);
    }

    final synchronized void setPenWidth(int penWidth, Color c) throws SigPadException {
        checkOpen();
        driver.setPenWidth(pad.getPadInfo(), penWidth, c);
    }

    final synchronized void setSampleRate(int sampleRate) throws SigPadException {
        // getSampleRate fails when no connection is open. An unchanged rate causes no driver call.
        if (sampleRate != getSampleRate()) {
            driver.setSampleRate(pad.getPadInfo(), sampleRate);
            connection.setSampleRate(sampleRate);
        }
    }

    final synchronized int getSampleRate() {
        return requireConnection().getSampleRate();
    }

    final synchronized void startCapture(byte[] hash, int hashAlgorithm, int count, boolean applyEncryption) throws SigPadException {
        checkOpen();
        driver.startCapture(pad.getPadInfo(), hash, hashAlgorithm, count, applyEncryption);
    }

    final synchronized void stopCapture() throws SigPadException {
        checkOpen();
        driver.stopCapture(pad.getPadInfo());
    }

    final synchronized boolean isPenScrollEnabled() {
        return requireConnection().isPenScrollEnabled();
    }

    final synchronized void setPenScrollEnabled(boolean on) throws SigPadException {
        // The driver is called only on a real change, and the cached state follows only after the
        // driver succeeded.
        if (isPenScrollEnabled() != on) {
            checkPenScrollSupported();
            driver.setPenScrollEnabled(pad.getPadInfo(), on);
            connection.setPenScrollEnabled(on);
        }
    }

    final boolean isScrollAreaSupported() {
        // This needs no open connection and does not lock the session.
        return pad.getPadInfo().hasAutoScroll() && driver.isOpen();
    }

    final synchronized void setScrollArea(Rectangle r) throws SigPadException {
        checkOpen();
        checkPenScrollSupported();

        driver.setScrollArea(pad.getPadInfo(), r);

        // setScrollPosition reads this flag. It is set only after the driver accepted the area and
        // is reset only by the fresh state created in open().
        connection.setScrollAreaSet(true);
    }

    final synchronized Point getScrollPosition(int slot) {
        final BufferSlot data = requireConnection().getSlot(slot);
        return new Point(data.getX(), data.getY());
    }

    final synchronized int getScrollY(int slot) {
        return requireConnection().getSlot(slot).getY();
    }

    final synchronized void setScrollPosition(int x, int y, int bufferId) throws SigPadException {
        final PadSessionState conn = requireConnection();

        BufferSlot data = conn.getSlot(bufferId);

        // only the currently displayed slot is moved on the device
        if (bufferId == conn.getDisplaySlot().getIndex()) {
            // With pen scroll active, the display is switched off around the cursor move and
            // switched back on only if it was on before.
            if (isScrollAreaSupported() && conn.isScrollAreaSet()) {
                boolean on = isPenScrollEnabled();
                if (on) {
                    // setPenScrollEnabled requires pen scroll, which isScrollAreaSupported has
                    // already confirmed.
                    setPenScrollEnabled(false);
                }

                driver.setScrollPosition(pad.getPadInfo(), x, y);
                if (on) {
                    setPenScrollEnabled(true);
                }
            } else {
                driver.setDisplayArea(pad.getPadInfo(), conn.getOverlaySlot().getIndex(), bufferId, x, y, data.getRect());
            }
        }

        // The stored position is updated even for a slot that is not displayed, but only when the
        // driver call did not throw.
        data.setX(x);
        data.setY(y);
    }

    final synchronized void updateScrollPosition(int x, int y) {
        final BufferSlot pos = requireConnection().getDisplaySlot();
        // Only the cached position changes. The device is not told.
        pos.setX(x);
        pos.setY(y);
    }

    final synchronized int executeCryptoCommand(int mode, int option, byte[] hash, int length, byte[] hashSignBuffer, int maxHashLength, byte[] data, Integer dataLength, char[] pin) throws SigPadException {
        checkOpen();
        checkWindows();
        return driver.executeCryptoCommand(pad.getPadInfo(), mode, option, hash, length, hashSignBuffer, maxHashLength, data, dataLength, pin);
    }

    final synchronized byte[] signPkcs1Hash(byte[] data, RSAScheme scheme, boolean interruptible, char[] pin) throws SigPadException {
        checkWindows();
        // getSignatureLength also enforces an open connection and may query the pad before the output
        // buffer is sized.
        final int keyLength = getSignatureLength();
        final byte[] signature = new byte[keyLength];
        // The input is sent to the driver in reversed byte order, and the output buffer, sized to
        // the key length (256 bytes for a 2048-bit key), is swapped back afterwards.
        final byte[] reversedData = SigPadUtils.reverseArray(data);
        driver.signPkcs1Hash(pad.getPadInfo(), reversedData, signature, scheme, interruptible, pin);
        SigPadUtils.swapArray(signature);
        return signature;
    }

    final synchronized byte[] signPkcs1HashType(HashType hashType, RSAScheme scheme, int windowId, boolean interruptible, char[] pin) throws SigPadException {
        checkWindows();
        final int keyLength = getSignatureLength();
        final byte[] signature = new byte[keyLength];
        driver.signData(pad.getPadInfo(), hashType, signature, scheme, windowId, interruptible, pin);
        SigPadUtils.swapArray(signature);
        return signature;
    }

    final synchronized byte[] signPkcs7(byte[] data, Map<String, byte[]> authenticatedAttributes, boolean includeCertChain, boolean useSha256, char[] pin) throws SigPadException {
        checkOpen();
        checkWindows();
        return driver.signPkcs7(pad.getPadInfo(), data, authenticatedAttributes, includeCertChain, useSha256, pin);
    }

    final synchronized List<SignaturePoint> readSignaturePoints(int windowIndex) throws SigPadException {
        checkOpen();
        return driver.getSignaturePoints(pad.getPadInfo(), windowIndex);
    }

    final synchronized void setNfcMode(NFCMode mode) throws SigPadException {
        driver.setNfcMode(pad.getPadInfo(), mode);
    }

    final synchronized NFCMode getNfcMode() throws SigPadException {
        return driver.getNfcMode(pad.getPadInfo());
    }

    final synchronized void setBacklightMode(BacklightMode mode) throws SigPadException {
        checkOpen();
        driver.setBacklightMode(pad.getPadInfo(), mode);
    }

    final synchronized void startService(SigPadService service) throws SigPadException {
        driver.setService(pad.getPadInfo(), service);
    }

    final X509Certificate getSigningCert() throws CertificateException, SigPadException {
        checkCryptoSupported();
        checkOpen();
        checkWindows();

        return driver.getCertificate(pad.getPadInfo());
    }

    /**
     * Replaces the signature certificate with the given one (containing only the public key), if the
     * corresponding key is already present on the pad.
     *
     * @param cert The signature certificate to write. It MUST contain the current public key.
     * @param pin  The signature pin of the pad.
     * @throws IllegalArgumentException if the public key of the given certificate does not match the
     *                                  corresponding one stored in the device.
     * @throws SigPadException          If writing to the device failed.
     * @throws CertificateException     If the certificate could not be processed.
     * @see #setSigningCertWithKey(X509Certificate, RSAPrivateCrtKey, char[])
     */
    public final synchronized void setSigningCert(X509Certificate cert, char[] pin) throws SigPadException, CertificateException {
        checkCryptoSupported();
        checkOpen();
        checkWindows();

        // The certificate must carry an RSA public key, otherwise this cast throws
        // ClassCastException.
        RSAPublicKey certPublicKey = (RSAPublicKey) cert.getPublicKey();
        if (!matchesPublicKey(certPublicKey)) {
            throw new IllegalArgumentException("The public key of the certificate does not match the key stored in the pad.");
        }

        // A null private key means only the certificate is written and the key pair on the pad is
        // kept.
        this.driver.storeKey(pad.getPadInfo(), cert, null, pin);
    }

    /**
     * Replaces the key pair on the pad with the given ones. In contrast to
     * {@link #setSigningCert(X509Certificate, char[])} this method allows to replace the key pair on
     * the device.
     *
     * @param cert       The new signature certificate. (Containing the key belonging to the new private key)
     * @param privateKey The private key to be stored on the pad, if it matches the given certificate.
     * @param pin        The signature pin of the pad.
     * @throws SigPadException      If writing to the device failed.
     * @throws InvalidKeyException  if the public key of the given certificate does not match the given
     *                              private key or the certificate verification failed.
     * @throws KeyException         If the key could not be processed.
     * @throws CertificateException If the certificate could not be processed.
     * @see #setSigningCert(X509Certificate, char[])
     */
    public final synchronized void setSigningCertWithKey(X509Certificate cert, RSAPrivateCrtKey privateKey, char[] pin) throws SigPadException, KeyException, CertificateException {
        checkCryptoSupported();
        checkOpen();
        checkWindows();

        try {
            // The pair is checked before anything is written, so a mismatched key never reaches
            // the device.
            if (!KeyLoader.isCertificateKey(cert, privateKey)) {
                throw new InvalidKeyException("certificate does not match the private key");
            }

            driver.storeKey(pad.getPadInfo(), cert, privateKey, pin);

            // change key length to supplied key length
            final int keyLength = SecurityUtil.getKeyLength(privateKey);
            // The cached length is replaced so that later signing sizes its buffers for the new
            // key rather than the one previously on the pad.
            connection.setKeyLength(keyLength);

        } catch (SignatureException | NoSuchAlgorithmException e) {
            throw new InvalidKeyException("certificate verification failed", e);
        }
    }

    /**
     * Sets number of key bits
     *
     * @param keyLength in bytes
     */
    final void setKeyLength(int keyLength) {
        requireConnection().setKeyLength(keyLength);
    }

    /**
     * Gets the current key length in bytes. If key length has not been read already, the pad will be queried.
     * Fails if the pad does not contain a private key.
     *
     * @return the current key length in bytes
     */
    final int getSignatureLength() throws SigPadException {
        final PadSessionState padState = requireConnection();
        // A key length of 0 means the length has not been read yet. The pad is queried once and
        // the result is cached in the connection state.
        if (padState.getKeyLength() == 0) {
            checkCryptoSupported();

            // Mode 16 with empty buffers returns the pad's key size in bits. 0 means no key is
            // stored, and 2048 is cached as 256 bytes. Going through executeCryptoCommand() means this query needs
            // an open connection and Windows.
            final int keyBits = executeCryptoCommand(16, 0, null, 0, null, 0,
                    null, 0, null);

            if (keyBits == 0) {
                throw PadError.RSANOKEY.toException();
            }

            // convert bits to bytes
            padState.setKeyLength(keyBits / 8);
        }
        return padState.getKeyLength();
    }

    /**
     * Checks if the given public key matches the public key of the pad
     */
    private boolean matchesPublicKey(RSAPublicKey publicKey) throws SigPadException {
        byte[] modulus = null;
        byte[] padModulus = null;
        byte[] padPublicKey = null;
        byte[] exponent = null;
        byte[] exponentRev = null;
        byte[] padExponent = null;

        try {
            final BigInteger modulusBigInt = publicKey.getModulus();
            // The key length in bytes comes from the modulus bit length, so a 2048-bit modulus
            // gives 256 and is compared with the length the pad reports.
            final int keyLength = modulusBigInt.bitLength() / 8;

            if (keyLength != getSignatureLength()) {
                // the key lengths don't match
                return false;
            }

            // fetch the modulus and remove sign byte (high byte) if necessary
            modulus = modulusBigInt.toByteArray();
            padModulus = new byte[keyLength];

            // BigInteger.toByteArray() is big-endian two's complement and may carry a leading zero
            // sign byte, so copying only the last keyLength bytes in reverse drops that byte and
            // yields the little-endian modulus. For example, a 2048-bit modulus with its top bit
            // set gives 257 bytes, of which the last 256 are copied.
            for (int idx = 0; idx < padModulus.length; idx++) {
                padModulus[idx] = modulus[modulus.length - 1 - idx];
            }

            // fetch the exponent input
            exponent = publicKey.getPublicExponent().toByteArray();
            exponentRev = SigPadUtils.reverseArray(exponent);

            // fetch the current exponent from the device
            padExponent = new byte[4];
            padPublicKey = new byte[keyLength];

            // Mode 4 fills padExponent with 4 bytes and padPublicKey with keyLength bytes. The
            // return code is turned into an exception before either buffer is read.
            PadError.throwForCode(executeCryptoCommand(4, 0, padExponent, 4, padPublicKey, padPublicKey.length, null, null, null));

            // check the exponent
            for (int idx = 0; idx < exponentRev.length && idx < 4; idx++) {
                if (exponentRev[idx] != padExponent[idx]) {
                    return false;
                }
            }

            // check the modulus
            return Arrays.equals(padPublicKey, padModulus);

        } finally {

            // sanitize the arrays
            SigPadUtils.clearArray(modulus);
            // This runs on every exit, including the early return on a length mismatch, where all
            // arrays except the modulus ones are still null.
            SigPadUtils.clearArray(padModulus);
            SigPadUtils.clearArray(padPublicKey);
            SigPadUtils.clearArray(exponent);
            SigPadUtils.clearArray(exponentRev);
            SigPadUtils.clearArray(padExponent);
        }
    }

    final void checkOpen() {
        if (!isConnected()) {
            throw new IllegalStateException("No connection has been opened to the signature pad.");
        }
    }

    final void checkCryptoSupported() {
        if (!pad.isRSAEnabled()) {
            throw new UnsupportedOperationException("RSA encryption is not enabled or supported by the connected device!");
        }
    }

    static void checkWindows() {
        if (!SigPadUtils.isOSWindows()) {
            throw new UnsupportedOperationException("This function is supported in Windows only!");
        }
    }

    final void checkPenScrollSupported() {
        if (!isScrollAreaSupported()) {
            throw new UnsupportedOperationException("Pen scroll is not supported by the device and/or the facade");
        }
    }

    final void checkSlideShowSupported() {
        if (!pad.isSlideShowSupported()) {
            throw new UnsupportedOperationException("Slide show is not supported by the device");
        }
        checkExtendedSlideShowSupported();
    }

    final void checkServiceSupported(SigPadService serviceType) {
        // Service types without a case here pass without any check.
        switch (serviceType) {
            case DISPLAY_CALIBRATION:
                if (!pad.isDisplayCalibrationSupported()) {
                    throw new UnsupportedOperationException("Display calibration is not supported by the device or facade");
                }
                break;
            case SERVICE_MENU:
                if (!pad.isServiceMenuSupported()) {
                    throw new UnsupportedOperationException("Service menu is not supported by the device or facade");
                }
                break;
        }
    }

    final void checkOverlaySupported() {
        if (!pad.isOverlaySupported()) {
            throw new UnsupportedOperationException("Overlay area is not supported by the device");
        }
    }

    final void checkScrollHotspotSupported() {
        if (!pad.isOverlaySupported()) {
            throw new UnsupportedOperationException("Scroll hotspot is not supported by the device");
        }
    }

    final void checkStandbyImageSupported() {
        if (!isNativeDriver()) {
            throw new UnsupportedOperationException("Standby image is not supported by the facade");
        }
    }

    final void checkExtendedSlideShowSupported() {
        if (!isNativeDriver()) {
            throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
        }
    }

    final void checkSigningSupported() {
        if (!pad.isHashSigningAvailable()) {
            throw new UnsupportedOperationException("Hash sign function is not supported by the connected device");
        }
    }
}
