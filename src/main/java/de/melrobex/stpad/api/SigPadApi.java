package de.melrobex.stpad.api;

import de.melrobex.stpad.ButtonEvent;
import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.PadEventListener;
import de.melrobex.stpad.Pkcs1Verifier;
import de.melrobex.stpad.PssVerifier;
import de.melrobex.stpad.ScrollEvent;
import de.melrobex.stpad.Verifier;
import de.melrobex.stpad.api.events.DisconnectListener;
import de.melrobex.stpad.api.events.HotspotListener;
import de.melrobex.stpad.api.events.SigPadListener;
import de.melrobex.stpad.api.events.SignatureWindowListener;
import de.melrobex.stpad.api.events.TimerListener;
import de.melrobex.stpad.api.exceptions.HashCompareException;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.KeyLoader;
import de.melrobex.stpad.driver.ByteUtils;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadDriverFactory;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.ImageType;
import de.melrobex.stpad.enums.NFCMode;
import de.melrobex.stpad.enums.RSAScheme;
import de.melrobex.stpad.enums.SampleRate;
import de.melrobex.stpad.enums.ScrollDirection;
import de.melrobex.stpad.enums.SigPadAlign;
import de.melrobex.stpad.enums.SigPadLed;
import de.melrobex.stpad.enums.SigPadService;
import de.melrobex.stpad.enums.SignatureAlign;
import de.melrobex.stpad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Provides the functions to access a melrobex signature device.
 *
 * @see SigPadListener
 */
public class SigPadApi extends SignDataConverter {

    // Logger
    private static final Logger LOGGER = Logger.getLogger(SigPadApi.class.getName());

    /**
     * The serial key for the license
     */
    private static String serialKey = null;

    /**
     * The session with the device, that this class handles.
     */
    private final PadSession session;

    /**
     * The captured signature points of each signature window.
     */
    private List<SignaturePoint>[] signaturePointLists = null;

    private int[] signatureTimeOffsets = null;

    /**
     * The content of the permanent image stores.
     */
    private final OverlayLayer[] storeBuffers;

    /**
     * Per permanent image store: UNAVAILABLE, FREE, RESERVED, LOCKED or RESERVED_AND_LOCKED. The
     * index is the store id. Writes into a store are only accepted in the RESERVED state.
     */
    private final MemoryState[] memoryStates;

    /**
     * Bit n set means store n is locked on the device. -1 means the mask has not been read from
     * the device yet. While it is -1 the slide-show code leaves it alone instead of OR-ing bits
     * into it, and showStandbyImage reads it from the device first.
     */
    private int lockedMemoryMask = -1;

    /**
     * The hashes of the images sent to the image stores; the array index is the image store id.
     */
    private final byte[][] memoryHashes;

    /**
     * The content of the display buffers.
     */
    private final OverlayLayer[] displayBuffers;

    /**
     * Pen scroll speed, kept in [1, 1000] by setScrollSpeed; the constructor default is 100.
     */
    private int scrollSpeed;

    /**
     * null means the whole drawable area. The maximum vertical scroll position is derived from
     * this height when it is set.
     */
    private Rectangle scrollArea = null;

    /**
     * At most one scroll animation runs at a time; startAutoScroll returns early while this is
     * non-null.
     */
    private ScrollAnimationTask scrollTask = null;

    private Timer scrollTimer = null;

    /**
     * The object that converts and checks the signature data.
     */
    private SignatureProcessor signatureProcessor = null;

    /**
     * The rectangles in which the signature has to be done.
     */
    private Rectangle[] signatureRectangles = null;

    /**
     * Index of the signature window that last delivered points. It is -1 until the first points
     * arrive after startSignature; confirmSignature then reports 0.
     */
    private int currentWindowIndex = -1;

    /**
     * The signature timer.
     */
    private Timer timer = null;

    /**
     * If this is true, signature points have already been received.
     */
    private boolean pointsReceived = false;

    /**
     * The time when the last signature points have been received.
     */
    private long lastSampleMillis = 0;

    /**
     * The time that has to pass before the signature starts.
     */
    private long waitBeforeAction = 0;

    /**
     * The time that has to pass after the signature stopped.
     */
    private long waitAfterAction = 0;

    /**
     * When true, images drawn during a capture are also written into the background buffer on
     * history-buffered devices. startSignature also copies the foreground buffer there first.
     */
    private boolean omegaBuffering = false;

    /**
     * Indicates if the LED default handling is active. ON by default!
     */
    private boolean ledDefaultMode = true;

    /**
     * The internal state for the device.
     */
    private PadState state = PadState.OFF;

    /**
     * Master switch for all mirror notifications; each mirrored operation also checks this flag
     * itself.
     */
    private boolean mirrorControlDisplay = true;

    /**
     * When false, hotspots are not sent to mirror listeners. White placeholders are sent and
     * hotspot areas are blanked in mirrored images instead.
     */
    private boolean mirrorHotSpots = true;

    /**
     * If the device is currently opened.
     */
    private boolean deviceOpen = false;

    /**
     * The current font for writing.
     */
    private Font font = null;

    /**
     * The color of the writing.
     */
    private Color textColor = null;

    /**
     * If the written text should be underlined or not.
     */
    private boolean textUnderline = false;

    /**
     * Listener for the hotspot events
     */
    private HotspotListener hotSpotListener = null;

    /**
     * Read by DeviceEventHandler before closeDevice clears it, so the disconnect can still be
     * reported.
     */
    private DisconnectListener disconnectListener = null;

    /**
     * Created lazily on the first registration; null means no window listener was ever added.
     */
    private List<SignatureWindowListener> signatureWindowListeners = null;

    /**
     * Must be set before startTimer, which throws otherwise.
     */
    private TimerListener timerListener = null;

    /**
     * Holds all listeners bound to this object and mirrors the display to them.
     */
    private final MirrorController mirrorController;

    /**
     * Size of the device encryption key in bytes. 0 means it has not been read yet; it is reset by
     * openDevice and eraseEncryptionCert.
     */
    private int encryptionKeyBytes = 0;

    /**
     * Cached id of the encryption certificate. null forces getEncryptionCertId to read it from the
     * device again.
     */
    private String encryptionCertId = null;

    /**
     * Holds the hash, if {@link #startSignature(byte[], String)} was used, otherwise it is null.
     */
    private byte[] signedHash = null;

    /**
     * Holds the used hash algorithm index, if {@link #startSignature(byte[], String)} was used,
     * otherwise it is 0.
     */
    private int hashAlgorithmIndex = 0;

    /**
     * The data read from the device for the encrypted signature data; the array size is the number
     * of used signature rectangles.
     */
    private PureFacade[] pureFacades = null;

    /**
     * Holds an exception if the hash comparison of a signed hash was not successful.
     */
    private SigPadException hashCompareError = null;

    /**
     * True only while an interruptible device signing command runs. cancelSigning sends nothing
     * otherwise.
     */
    private boolean signHashActive = false;

    /**
     * Recreated in closeDevice, so hotspot ids do not survive a close.
     */
    private HotspotRegistry hotspotRegistry;

    /**
     * Executes the background image loading.
     */
    private ExecutorService executor = null;

    /**
     * Fill colour for clearImage, text backgrounds and blanked hotspots. openDevice resets it to
     * white.
     */
    private Color backgroundColor = null;

    static {
        // enable unlimited crypto policy
        SigPadUtils.enableUnlimitedCryptoPolicy();
    }

    /**
     * Sets the serial key license for the application.
     *
     * @param serialKey the serial key of the license
     */
    public static final void setSerialKey(final String serialKey) {
        // Only drivers created after this call get the key, because the constructor passes the
        // static value to each new driver.
        SigPadApi.serialKey = serialKey;
    }

    /**
     * Creates a client object for the given device.<br>
     * To enable this object, {@link #openDevice(DisconnectListener)} must be called first.
     *
     * @param device used device
     */
    public SigPadApi(final SigPadDevice device) {
        // The public device type must be the internal PadDevice implementation; any other
        // SigPadDevice fails here with a ClassCastException.
        final PadDevice innerDevice = (PadDevice) device;
        // The driver type is fixed per device, so one SigPadApi always talks through the same
        // driver implementation.
        final PadDriver padDriver = PadDriverFactory.createDriver(innerDevice.getDriverType());
        // Important: Set the license key first
        padDriver.setLicense(serialKey);
        // The license key must already be on the driver here, before any session is created with
        // it.
        this.session = new PadSession(innerDevice, padDriver);

        // Should initialize the arrays with the right length.
        final int ms = innerDevice.getMemoryCount();
        // Array sizes come from the device: one store layer and one cached hash per image store,
        // and one display layer per display buffer.
        final int bs = innerDevice.getBufferCount();
        this.hotspotRegistry = new HotspotRegistry(this.session);
        this.memoryStates = new MemoryState[ms];
        this.storeBuffers = new OverlayLayer[ms];
        this.memoryHashes = new byte[ms][];
        this.displayBuffers = new OverlayLayer[bs];
        this.mirrorController = new MirrorController(this, innerDevice.isSecureSignMode());
        // Placeholder font until openDevice picks a size for the model.
        this.font = new Font("Arial", Font.PLAIN, 20);
        this.textColor = Color.BLACK;
        this.textUnderline = false;
        // Default pen scroll speed, inside the accepted range [1, 1000].
        this.scrollSpeed = 100;
        this.backgroundColor = Color.WHITE;
    }

    private int getSigningBufferId() {
        if (this.session.getDevice().isBufferSwitching()) {
            return this.session.getDevice().getSignBufferId();
        }
        return this.session.getBackgroundBufferId();
    }

    final PadSession getSession() {
        return this.session;
    }

    final PadState getState() {
        return this.state;
    }

    final SigPadException getPendingError() {
        return hashCompareError;
    }

    final MemoryState getMemoryState(final int index) {
        return this.memoryStates[index];
    }

    final void setMemoryState(final int index, final MemoryState memoryState) {
        this.memoryStates[index] = memoryState;
    }

    final int getLockedMemoryMask() {
        return this.lockedMemoryMask;
    }

    final void setLockedMemoryMask(final int lockedMemoryMask) {
        this.lockedMemoryMask = lockedMemoryMask;
    }

    /**
     * Hashes are read from the device lazily, once per store. A later storeImage updates the
     * cache, so an unchanged image is never uploaded twice.
     */
    private byte[] getMemoryHash(final int index) throws SigPadException {
        if (this.memoryHashes[index] == null) {
            this.memoryHashes[index] = this.session.readMemoryHash(index);
        }
        return this.memoryHashes[index];
    }

    final boolean isDeviceOpen() {
        return this.deviceOpen;
    }

    /**
     * Turns window coordinates into screen coordinates by adding the foreground scroll position.
     * Example: rectangle (10, 20) with scroll (0, 300) gives (10, 320).
     */
    private Rectangle toScreenRect(final Rectangle rectangle) {
        final Point p = session.getScrollPosition(session.getForegroundBufferId());
        final int x = rectangle.x + p.x;
        final int y = rectangle.y + p.y;
        return new Rectangle(x, y, rectangle.width, rectangle.height);
    }

    /**
     * Id -1 is an alias for the current foreground or background buffer. It is resolved on every
     * call, so the same ImageMemory follows buffer switches.
     */
    private int resolveBufferId(final ImageMemory memory) {
        if (memory.getId() == -1) {
            if (memory.isForegroundBuffer()) {
                return session.getForegroundBufferId();
            } else {
                return session.getBackgroundBufferId();
            }
        }
        return memory.getId();
    }

    /**
     * Delivers a PKCS#1 sign operation instance to sign data with the signing key of the device.
     *
     * @return the signer operation instance
     */
    public PKCS1Signer getPKCS1Signer() {
        // Throws before an operation object is created if the device cannot sign.
        session.checkSigningSupported();
        return new Pkcs1SignOperation(this);
    }

    /**
     * Delivers a PKCS#7 sign operation instance to sign data with the signing key of the device.
     *
     * @return the signer operation instance
     */
    public PKCS7Signer getPKCS7Signer() {
        session.checkSigningSupported();
        return new Pkcs7SignOperation(this);
    }

    /**
     * Gets the currently used background color.
     *
     * @return the used background color.
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color used by functions that clear display areas.
     *
     * @param backgroundColor the new background color
     * @throws IllegalArgumentException if backgroundColor is null
     */
    public void setBackgroundColor(final Color backgroundColor) {
        if (backgroundColor == null) {
            throw new IllegalArgumentException("backgroundColor must not be null");
        }
        this.backgroundColor = backgroundColor;
    }

    /**
     * Prepares the device to be used.
     *
     * @param listener handler for disconnect events
     * @throws SigPadException if any internal error occurs
     * @throws UnsupportedOperationException if this is a pen display device
     */
    public synchronized void openDevice(final DisconnectListener listener) throws SigPadException {
        openDevice(listener, true);
    }

    /**
     * Prepares the device to be used.
     *
     * @param listener handler for disconnect events
     * @param restorePreviousImage if the stored image should be restored
     * @throws SigPadException if any internal error occurs
     * @throws UnsupportedOperationException if this is a pen display device
     */
    public synchronized void openDevice(final DisconnectListener listener, final boolean restorePreviousImage) throws SigPadException {
        // Pen displays need a drawing Component and must use openDevice(Component).
        if (getPad().isModelPenDisplay()) {
            throw new UnsupportedOperationException("This function is not supported when using a pen display device.");
        }
        // Set before opening so a disconnect that happens during the open can already be reported.
        this.disconnectListener = listener;
        openInternal(restorePreviousImage, null);
    }

    /**
     * Prepares the pen display device to be used.
     *
     * @param component the {@code Component} in which the drawing takes place
     * @throws SigPadException if any internal error occurs
     * @throws UnsupportedOperationException if this is not a pen display device
     */
    public synchronized void openDevice(final Component component) throws SigPadException {
        if (!getPad().isModelPenDisplay()) {
            throw new UnsupportedOperationException("This function is only supported when using a pen display device.");
        }
        // Pen displays get no disconnect notification; a listener left from an earlier open is
        // dropped.
        this.disconnectListener = null;
        openInternal(false, component);
    }

    private void openInternal(final boolean restorePreviousImage, final Component component) throws SigPadException {
        // The event handler is installed with the open, so button, scroll and capture events can
        // arrive before the rest of this method has run.
        this.session.open(component, new DeviceEventHandler());
        this.deviceOpen = true;
        this.state = PadState.OFF;

        final PadDevice p = this.session.getDevice();
        pureFacades = null;
        // A new processor is built on every open from the sensor and display geometry of the
        // connected model. Strict mode makes processPoint reject points it cannot place.
        signatureProcessor = new SignatureProcessor(0, p.getPadInfo().getActiveWidth(), p.getPadInfo().getActiveHeight(), p.getDisplayWidth(),
                p.getDisplayHeight(), p.getSensorOffsetX(), p.getSensorOffsetY(), p.getSensorScaleX(), p.getSensorScaleY(),
                p.getMinPressure(), p.getMaxPressure(), p.getPressureLevels());
        signatureProcessor.setStrict(true);

        // the first image stores are not available (except on alpha devices)
        final int lowerLimit = p.isModelAlpha() ? 0 : p.getFirstFreeMemoryId();
        // Stores below the first free id are UNAVAILABLE. The exception is alpha devices, where
        // every store starts FREE. All local store bookkeeping is reset without reading device
        // locks.
        Arrays.fill(memoryStates, 0, lowerLimit, MemoryState.UNAVAILABLE);
        Arrays.fill(memoryStates, lowerLimit, memoryStates.length, MemoryState.FREE);
        // The lock mask is unknown after an open and is read from the device when first needed.
        lockedMemoryMask = -1;

        // Layers use the device's buffer image type so rendered copies match what the device
        // shows.
        final int imageType = p.getBufferImageType();
        for (int i = 0; i < storeBuffers.length; i++) {
            storeBuffers[i] = new OverlayLayer(imageType);
        }
        // Cached store hashes are dropped so they are read again from the device on first use.
        Arrays.fill(this.memoryHashes, null);
        for (int i = 0; i < displayBuffers.length; i++) {
            displayBuffers[i] = new OverlayLayer(imageType);
        }

        // Models other than sigma and zeta start with a 40 pt font, sigma and zeta with 20 pt.
        // Either replaces any font set before opening.
        final int textSize = !p.isModelSigma() && !p.isModelZeta() ? 40 : 20;
        this.font = new Font("Arial", Font.PLAIN, textSize);

        // Forces the background areas to be reset. The stored image is only restored when the
        // caller asks for it.
        restoreDisplay(restorePreviousImage, true, true);
        this.encryptionKeyBytes = 0;
        this.encryptionCertId = null;
        // A background colour set before openDevice does not survive the open.
        this.backgroundColor = Color.WHITE;
    }

    /**
     * Closes the device and removes all dependent listeners and settings.
     *
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void closeDevice() throws SigPadException {
        // Closing twice is a no-op.
        if (!this.deviceOpen) {
            return;
        }

        // Stops the pen scroll animation first so it cannot drive the device while it is being
        // closed.
        this.stopAutoScroll();

        // Pending background image uploads are interrupted; setImage creates a new executor if
        // needed after a reopen.
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }

        // Each cleanup step swallows its own exception so that session.close() below is always
        // reached.
        try {
            cancelSignature();
        } catch (Exception ignored) {
        }

        // The display is only restored when a buffer other than 0 is currently shown.
        if (this.session.getForegroundBufferId() != 0) {
            try {
                restoreDisplay(false, true, false);
            } catch (Exception ignored) {
            }
        }

        try {
            this.session.resetDisplay(0, 0, 0, 0, null);
        } catch (Exception ignored) {
        }
        this.signatureProcessor = null;

        // Yellow is left on after closing, matching the LED state outside a capture.
        try {
            this.setLED(SigPadLed.LED_YELLOW);
        } catch (Exception ignored) {
        }
        this.session.close();

        this.deviceOpen = false;
        this.pureFacades = null;
        this.signatureProcessor = null;
        this.lockedMemoryMask = -1;

        Arrays.fill(this.memoryHashes, null);
        for (final OverlayLayer buffer : this.displayBuffers) {
            buffer.clear();
        }
        for (final OverlayLayer memory : this.storeBuffers) {
            memory.clear();
        }

        this.encryptionCertId = null;
        this.disconnectListener = null;

        // Mirror listeners get a reset and the hotspot ids start over on the next open.
        mirrorController.reset();
        hotspotRegistry = new HotspotRegistry(session);
    }

    /** SCROLL SETTINGS ********************************************************************* */

    /**
     * Returns the current scrolling position of the display.
     *
     * @return the current scrolling position of the display.
     */
    public Point getScrollPosition() {
        return this.session.getScrollPosition(this.session.getForegroundBufferId());
    }

    public Point getScrollPosition(final ImageMemory memory) {
        final int id = this.resolveBufferId(memory);
        return this.session.getScrollPosition(id);
    }

    /**
     * Sets the new scrolling position of the display. Positions outside the scroll area are set to
     * the next allowed position.
     *
     * @param x the horizontal scrolling position
     * @param y the vertical scrolling position
     * @throws SigPadException if any internal error occurs
     * @see #setScrollArea(Rectangle)
     */
    public void setScrollPosition(final int x, final int y) throws SigPadException {
        // The foreground buffer is the one currently shown.
        final int id = this.session.getForegroundBufferId();
        this.setScrollPositionInternal(x, y, id);
    }

    public void setScrollPosition(final int x, final int y, final ImageMemory memory) throws SigPadException {
        final int id = this.resolveBufferId(memory);
        this.setScrollPositionInternal(x, y, id);
    }

    /**
     * The position is clamped to [0, max]. With a scroll area, maxY = area height - visible
     * height. Example: area height 1200 and visible height 480 give maxY 720; y = 900 becomes 720
     * and y = -5 becomes 0.
     */
    private void setScrollPositionInternal(final int x, final int y, final int bufferId) throws SigPadException {
        final Point oldPoint = this.session.getScrollPosition(bufferId);

        // calculate maximum scroll position
        final int maxX = this.getPadInfo().getMaxScrollX();
        final int maxY = (scrollArea == null) ? this.getPadInfo().getMaxScrollY() : scrollArea.height - this.getPadInfo().getHeight();

        final int scrollX = Math.min(Math.max(0, x), maxX);
        final int scrollY = Math.min(Math.max(0, y), maxY);

        // The device and the mirror are only updated when the clamped position actually changes.
        if ((scrollX != oldPoint.getX()) || (scrollY != oldPoint.getY())) {
            this.session.setScrollPosition(scrollX, scrollY, bufferId);

            // Mirrors only see the shown buffer, so scrolling a hidden buffer is not reported.
            if (bufferId == this.session.getForegroundBufferId()) {
                this.mirrorController.scrollChanged(scrollX, scrollY, oldPoint.x, oldPoint.y);
            }
        }
    }

    /**
     * Sets the new scrolling area of the display.
     *
     * @param scrollArea the rectangle to scroll through; must be within the drawable area.
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if scrollArea is not within the drawable area
     * @see #setScrollPosition(int, int)
     */
    public void setScrollArea(final Rectangle scrollArea) throws SigPadException {
        // The area must lie completely inside the drawable area; otherwise nothing is changed.
        if (!this.getPadInfo().fitsWithin(scrollArea)) {
            throw new IllegalArgumentException("scroll area " + scrollArea + " must be in " + this.getPadInfo().getRawRectangle());
        }
        // Devices without scroll area support only keep the area locally, where it still limits
        // the vertical scroll range.
        if (session.isScrollAreaSupported()) {
            session.setScrollArea(scrollArea);
        }
        this.scrollArea = scrollArea;
    }

    /**
     * Returns the currently used scroll area or the whole drawable area if none is set.
     *
     * @return the currently used scroll area.
     */
    public Rectangle getScrollArea() {
        // Without a scroll area the drawable area is returned; a set area is returned as a copy so
        // callers cannot change it.
        if (scrollArea == null) {
            return this.getPadInfo().getRawRectangle();
        }
        return new Rectangle(scrollArea);
    }

    /**
     * Gets the current pen scroll speed.
     *
     * @return the pen scroll speed
     * @see #setScrollSpeed(int)
     */
    public int getScrollSpeed() {
        return this.scrollSpeed;
    }

    /**
     * Sets the current pen scroll speed.
     *
     * @param scrollSpeed range [1, 1000]
     */
    public void setScrollSpeed(final int scrollSpeed) {
        // Clamped, not rejected: 0 becomes 1 and 5000 becomes 1000.
        this.scrollSpeed = Math.min(Math.max(1, scrollSpeed), 1000);
    }

    /**
     * Enables or disables scrolling with the pen over scroll hotspots.
     *
     * @param scrollingEnabled enable or disable the mode
     * @throws SigPadException if any internal error occurs
     * @see #setScrollArea(Rectangle)
     * @see #addScrollHotSpot(SigPadRectangle, ScrollDirection)
     */
    public void setPenScrollEnabled(final boolean scrollingEnabled) throws SigPadException {
        // Enabling pen scroll without a scroll area first makes the whole drawable area the scroll
        // area. This also checks that the device supports pen scrolling.
        if (scrollingEnabled && (scrollArea == null)) {
            session.checkPenScrollSupported();
            setScrollArea(this.getPadInfo().getRawRectangle());
        }
        session.setPenScrollEnabled(scrollingEnabled);
    }

    /**
     * Request, if the pen scroll mode is enabled.
     *
     * @return {@code true} if the pen scroll mode is enabled, otherwise {@code false}
     */
    public boolean isPenScrollEnabled() {
        return session.isPenScrollEnabled();
    }

    /**
     * Returns the overlay area of the foreground buffer.
     *
     * @return the current overlay area or null if there is none.
     */
    public Rectangle getOverlayArea() {
        return this.session.getOverlayArea(this.session.getForegroundBufferId());
    }

    public Rectangle getOverlayArea(final ImageMemory memory) {
        return this.session.getOverlayArea(this.resolveBufferId(memory));
    }

    /**
     * Sets the overlay area of the foreground buffer.
     *
     * @param overlayArea the overlay area or null (or an empty rectangle) to remove it
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if an active relative hotspot is not completely inside the
     * new area
     */
    public void setOverlayArea(final Rectangle overlayArea) throws SigPadException {
        final int id = this.session.getForegroundBufferId();
        this.setOverlayAreaInternal(overlayArea, id);
    }

    public void setOverlayArea(final Rectangle overlayArea, final ImageMemory memory) throws SigPadException {
        this.setOverlayAreaInternal(overlayArea, this.resolveBufferId(memory));
    }

    /**
     * Throws if the device has no overlay support, before anything is changed.
     */
    private void setOverlayAreaInternal(final Rectangle overlayArea, final int bufferId) throws SigPadException {
        this.session.checkOverlaySupported();

        Rectangle area = null;
        // The requested area is clipped to the drawable area. A rectangle lying completely outside
        // it becomes empty and removes the overlay.
        if (overlayArea != null) {
            area = session.getDevice().clipToDisplay(overlayArea);
        }

        if ((area == null) || area.isEmpty()) {
            // rectangle is null or empty ==> reset overlay
            this.clearOverlayArea(bufferId);
            return;
        }

        // Setting the same area again sends nothing to the device or the mirrors.
        if (area.equals(session.getOverlayArea(bufferId))) {
            return;
        }

        // All active relative hotspots must fit in the new area. The check runs before the device
        // is changed, so a rejected area leaves the old overlay in place.
        for (final Hotspot hotspot : hotspotRegistry.getHotSpots()) {
            if (hotspot.isActive() && hotspot.isFixed() && isNotContained(hotspot.getRectangle(), area)) {
                final String msg = MessageFormat.format("hotspot with id {0} at {1} not complete inside new overlay area {2}",
                        Integer.valueOf(hotspot.getId()), hotspot.getRectangle(), area);
                throw new IllegalArgumentException(msg);
            }
        }

        session.setOverlayArea(area, bufferId);
        if (this.isMirrorControlDisplay()) {
            if (bufferId == this.session.getForegroundBufferId()) {
                this.mirrorController.overlayChanged(area);
            }
        }
    }

    /**
     * Does nothing when the buffer has no overlay.
     */
    private void clearOverlayArea(final int bufferId) throws SigPadException {
        if (this.session.getOverlayArea(bufferId) != null) {
            // Relative hotspots belong to the overlay of the shown buffer. They are released
            // (un-inverted) only when that overlay goes away.
            if (bufferId == this.session.getForegroundBufferId()) {
                // reset all relative hotspots
                for (final Hotspot hotspot : this.hotspotRegistry.getRelativeHotSpots()) {
                    this.releaseHotSpot(hotspot);
                }
            }

            this.session.setOverlayArea(null, bufferId);

            if (this.isMirrorControlDisplay()) {
                if (bufferId == this.session.getForegroundBufferId()) {
                    this.mirrorController.overlayChanged(null);
                }
            }
        }
    }

    /**
     * LED changes made by the capture methods go through here and are skipped when the caller
     * controls the LED.
     */
    private void applyLed(final SigPadLed status) throws SigPadException {
        if (this.ledDefaultMode) {
            this.setLED(status);
        }
    }

    /**
     * Sets the status of the LED of the device.
     *
     * @param status the new status of the LED
     * @throws SigPadException if any internal error occurs
     * @see #isLedDefaultMode()
     */
    public synchronized void setLED(final SigPadLed status) throws SigPadException {
        this.session.setLed(status);
    }

    /**
     * Returns the sample rate of the device.
     *
     * @return the sample rate
     */
    public int getSampleRate() {
        return this.session.getSampleRate();
    }

    /**
     * Sets the sample rate of the device.
     *
     * @param sampleRate the new sample rate
     * @throws SigPadException if any internal error occurs
     */
    public void setSampleRate(final SampleRate sampleRate) throws SigPadException {
        this.session.setSampleRate(sampleRate.getSampleRate());
    }

    /**
     * Sets the width for the pen and the pen color to blue.
     *
     * @param penWidth the new pen width
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setSignaturePenWidth(final int penWidth) throws SigPadException {
        this.setSignaturePenWidth(penWidth, Color.BLUE);
    }

    /**
     * Sets the width and the color for the pen.
     *
     * @param penWidth the new pen width
     * @param color the color for the signature
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setSignaturePenWidth(final int penWidth, final Color color) throws SigPadException {
        this.session.setPenWidth(penWidth, color);
    }

    /**
     * Sets a single signature rectangle.
     *
     * @param rectangle the new signature area
     * @throws SigPadException any internal error occurs
     */
    public synchronized void setSignRect(final SigPadRectangle rectangle) throws SigPadException {
        this.setSignRects(new SigPadRectangle[] {
            rectangle
        });
    }

    /**
     * Sets multiple signature rectangles (at most 10).
     *
     * @param rectangles the signature areas
     * @throws SigPadException any internal error occurs
     * @throws UnsupportedOperationException if the device doesn't support the number of rectangles
     */
    public synchronized void setSignRects(final SigPadRectangle[] rectangles) throws SigPadException {
        // At most 10 windows. More than one window needs device support.
        final int windowLen = rectangles.length;
        if ((windowLen > 10) || ((windowLen > 1) && !this.session.getDevice().isMultiWindowSupported())) {
            throw new UnsupportedOperationException("multiple signature rectangles is not supported by the device.");
        }

        // All window arrays are replaced, so points captured for earlier rectangles are discarded.
        signatureRectangles = new Rectangle[windowLen];
        signaturePointLists = new List[windowLen];
        signatureTimeOffsets = new int[windowLen];
        // Windows are sent to the device in index order; the index is the window id used by
        // capture and point reading.
        for (int i = 0; i < windowLen; i++) {
            final Rectangle r = rectangles[i].toRectangle();

            // set window on device
            session.setSignatureWindow(r, i);

            signatureRectangles[i] = r;
            signaturePointLists[i] = new ArrayList<SignaturePoint>(0);
        }
    }

    /**
     * Clears the signature rectangles.
     *
     * @throws SigPadException any internal error occurs
     */
    public synchronized void clearSignRect() throws SigPadException {
        // Nothing to clear if no rectangles were set.
        if (signatureRectangles == null) {
            return;
        }

        // clear signature window on device
        for (int i = 0; i < signatureRectangles.length; i++) {
            if (signatureRectangles[i] != null) {
                session.setSignatureWindow(null, i);
                signatureRectangles[i] = null;
            }
        }

        signatureRectangles = null;

        // -1 tells mirrors that all windows were cleared.
        mirrorController.signatureCleared(-1);
    }

    /**
     * Without an overlay area (null) any rectangle counts as contained.
     */
    private static boolean isNotContained(final Rectangle rectangle, final Rectangle area) {
        return (area != null) && !area.contains(rectangle);
    }

    /**
     * Scroll hotspots must not overlap any signature window. Without signature windows there is
     * nothing to check.
     */
    private void checkOutsideSignatureWindows(final Rectangle rect) {
        if (signatureRectangles == null) {
            return;
        }

        for (final Rectangle window : signatureRectangles) {
            if (window.intersects(rect)) {
                final String msg = MessageFormat.format("scroll hotspot at {0} must not in signature window {1}", rect, window);
                throw new IllegalArgumentException(msg);
            }
        }
    }

    /**
     * Creates a hotspot and returns its id.
     *
     * @param rectangle the rectangle of the hotspot
     * @return the id of the created hotspot
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if the hotspot is not completely inside the overlay area
     */
    public synchronized int addHotSpot(final SigPadRectangle rectangle) throws SigPadException {
        // Only checked when an overlay exists. Without one, hotspots may lie anywhere.
        final Rectangle r = rectangle.toRectangle();

        // check if hotspot is completely contained by overlay area
        final Rectangle overlayArea = this.getOverlayArea();
        if (isNotContained(r, overlayArea)) {
            final String msg = MessageFormat.format("hotspot at {0} not complete inside overlay area {1}", r, overlayArea);
            throw new IllegalArgumentException(msg);
        }

        final Hotspot hotspot = hotspotRegistry.addHotSpot(r);

        // Mirrors get either the hotspot itself or a white placeholder of its size, depending on
        // setMirrorHotSpots.
        if (this.isMirrorControlDisplay() && this.mirrorController.hasListeners()) {
            if (this.isMirrorHotSpots()) {
                this.mirrorController.hotSpotAdded(hotspot);
            } else {
                this.mirrorRectangle(r, overlayArea != null);
            }
        }
        return hotspot.getId();
    }

    /**
     * Creates a scrolling hotspot and returns its id.
     *
     * @param rectangle the rectangle of the hotspot
     * @return the id of the created hotspot
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int addScrollingHotSpot(final Rectangle rectangle) throws SigPadException {
        final Hotspot hotspot = hotspotRegistry.addScrollingHotSpot(rectangle);

        if (this.isMirrorControlDisplay() && this.mirrorController.hasListeners()) {
            if (this.isMirrorHotSpots()) {
                this.mirrorController.hotSpotAdded(hotspot);
            } else {
                this.mirrorRectangle(rectangle, false);
            }
        }
        return hotspot.getId();
    }

    /**
     * Creates a scroll hotspot and returns its id.
     *
     * @param rectangle the rectangle of the hotspot
     * @param direction the scroll direction, if the pen is over this hotspot
     * @return the id of the created hotspot
     * @throws SigPadException if any internal error occurs
     * @throws IllegalStateException if no overlay area is set
     * @throws IllegalArgumentException if the hotspot is not completely inside the overlay area or
     * intersects a signature window
     * @see #setScrollArea(Rectangle)
     * @see #setPenScrollEnabled(boolean)
     */
    public synchronized int addScrollHotSpot(final SigPadRectangle rectangle, final ScrollDirection direction) throws SigPadException {
        // Scroll hotspots need device support, an overlay area that contains them, and no overlap
        // with signature windows. All checks run before the hotspot is registered.
        session.checkScrollHotspotSupported();

        final Rectangle r = rectangle.toRectangle();

        final Rectangle overlayArea = this.getOverlayArea();
        if (overlayArea == null) {
            throw new IllegalStateException("overlay area has to be set before adding scroll hotspot.");
        }

        if (isNotContained(r, overlayArea)) {
            final String msg = MessageFormat.format("scroll hotspot at {0} is not complete inside overlay area {1}", r, overlayArea);
            throw new IllegalArgumentException(msg);
        }

        this.checkOutsideSignatureWindows(r);

        final Hotspot hotspot = hotspotRegistry.addScrollHotSpot(r, direction);

        if (this.isMirrorControlDisplay() && this.mirrorController.hasListeners()) {
            if (this.isMirrorHotSpots()) {
                this.mirrorController.hotSpotAdded(hotspot);
            } else {
                this.mirrorRectangle(r, true);
            }
        }
        return hotspot.getId();
    }

    /**
     * Sends a white placeholder for the hotspot to the mirror if the hotspots are not mirrored.
     *
     * @param r the rectangle of the hotspot
     * @param activeOverlay if the placeholder belongs to the overlay
     */
    private void mirrorRectangle(final Rectangle r, final boolean activeOverlay) {
        // The placeholder is plain white regardless of the background colour.
        final BufferedImage image = SigPadUtils.getImage(r.width, r.height, Color.WHITE);
        final PositionedImage positionedImage = new PositionedImage(r.x, r.y, image);
        this.mirrorController.imageChanged(positionedImage, activeOverlay);
    }

    /**
     * Removes all hotspots.
     *
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void clearHotSpots() throws SigPadException {
        // The registry is emptied before the hotspots are released. Button events arriving
        // meanwhile for these ids are then ignored by DeviceEventHandler.
        final List<Hotspot> list = hotspotRegistry.getPressedHotSpots();
        hotspotRegistry.clear();

        for (final Hotspot hotspot : list) {
            // Releasing un-inverts pressed hotspots and stops a running scroll of a scroll
            // hotspot.
            this.releaseHotSpot(hotspot);
        }

        if (this.isMirrorControlDisplay() && this.isMirrorHotSpots()) {
            this.mirrorController.hotSpotsCleared();
        }
    }

    private void releaseHotSpot(final Hotspot hotspot) throws SigPadException {
        this.setHotSpotStatusInternal(hotspot, HotSpotStatus.RELEASED);
    }

    /**
     * Starts the signature timer. A {@link TimerListener} has to be set before.
     *
     * @param beforeTime the time in ms until a timeout happens if no signature is started, 0 to
     * disable
     * @param afterTime the time in ms after the last signature points until a timeout happens, 0
     * to disable
     * @throws IllegalStateException if no timer event handler is set
     * @throws IllegalArgumentException if both times are not greater than zero
     */
    public synchronized void startTimer(final long beforeTime, final long afterTime) {
        // The listener must be set first, because timeouts are only reported through it.
        if (timerListener == null) {
            throw new IllegalStateException("setTimerEventHandler() must be called first!");
        }
        // At least one of the two times must be positive. A value of 0 or less disables that
        // phase.
        if ((beforeTime <= 0) && (afterTime <= 0)) {
            throw new IllegalArgumentException("waitBeforeAction or waitAfterAction must be > 0");
        }

        // Both phases are measured from now. processPendingPoints later sets pointsReceived and
        // moves lastSampleMillis forward with every batch of points.
        pointsReceived = false;
        lastSampleMillis = System.currentTimeMillis();
        waitBeforeAction = beforeTime;
        waitAfterAction = afterTime;

        // A cancelled Timer cannot be reused, so any running one is stopped and a new one created.
        this.stopTimer();
        timer = new Timer();
        // Polls every 100 ms, the first time after 100 ms, so a timeout is reported up to about
        // 100 ms late. Example: beforeTime 5000 fires between 5000 and 5100 ms after the start if
        // no point arrives.
        timer.schedule(new TimerTask() {

            @Override
            public final void run() {
                // Before the first points the wait is beforeTime counted from startTimer. After
                // points have arrived it is afterTime counted from the last batch.
                long t = beforeTime;

                if (pointsReceived) {
                    t = afterTime;
                    // Once points have arrived and afterTime is disabled, the timer just stops
                    // without a timeout.
                    if (t <= 0) {
                        stopTimer();
                    }
                }

                if ((timerListener != null) && (t > 0)
                        // wait time elapsed?
                        && (System.currentTimeMillis() > (lastSampleMillis + t))) {
                    // Stopped before the listener is called, so each startTimer reports at most
                    // one timeout.
                    stopTimer();
                    if (pointsReceived) {
                        // In secure sign mode points are kept at 125 Hz and the count is scaled to
                        // the device rate. Example: rate 500 and 30 stored points report 120. A
                        // failed rate query keeps factor 1.
                        int sr = 1;
                        if (getInnerDevice().isSecureSignMode()) {
                            try {
                                sr = getSampleRate() / 125;
                            } catch (final Exception ignored) {
                            }
                        }
                        // With no window active yet the count is 0 and the index passed is -1.
                        final int sigCount = ((currentWindowIndex >= 0) ? signaturePointLists[currentWindowIndex].size() * sr : 0);

                        timerListener.timeout(sigCount, currentWindowIndex);
                    } else {
                        // Timeout before any signature: the count is always 0.
                        timerListener.timeout(0, currentWindowIndex);
                    }
                }
            }
        }, 100, 100);
    }

    /**
     * Stops a running signature timer.
     */
    public synchronized void stopTimer() {
        // A stopped timer is not cleared. A later stopTimer call cancels it again, which has no
        // effect.
        if (timer != null) {
            timer.cancel();
        }
    }

    /** SIGNATURE CAPTURE ********************************************************************* */

    /**
     * Starts the signature capture.
     *
     * @throws SigPadException if any internal error occurs
     * @throws IllegalStateException if no signature rectangle is set
     * @see #confirmSignature()
     */
    public synchronized void startSignature() throws SigPadException {
        this.startSignature(null, null);
    }

    /**
     * Starts the signature capture with the given hash algorithm.
     *
     * @param hashAlgorithm "SHA-1", "SHA-256" or null
     * @throws SigPadException if any internal error occurs
     * @throws IllegalStateException if no signature rectangle is set
     */
    public synchronized void startSignature(final String hashAlgorithm) throws SigPadException {
        this.startSignature(null, hashAlgorithm);
    }

    /**
     * Starts the signature capture with the given hash and hash algorithm.
     *
     * @param hash the hash or <code>null</code>
     * @param hashAlgorithm "SHA-1", "SHA-256" or <code>null</code>
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if hashAlgorithm is not null and not supported
     * @throws IllegalStateException if no signature rectangle is set
     */
    public synchronized void startSignature(final byte[] hash, final String hashAlgorithm) throws SigPadException {
        // A second start while capturing is ignored. The hash and algorithm of the running capture
        // stay in effect.
        if (state == PadState.SIGNING) {
            return;
        }

        // setSignRect or setSignRects must have been called first.
        if (this.signatureRectangles == null) {
            throw new IllegalStateException("No signature capture area has been set");
        }

        // A hash algorithm needs device crypto support. Without one, plain capture works on any
        // device.
        if (hashAlgorithm != null) {
            session.checkCryptoSupported();
        }

        // Points of all windows from a previous capture are dropped before the new capture starts.
        clearSignatureData();

        // switch buffer?
        if (session.getDevice().isBufferSwitching()) {
            // On buffer-switching devices the pad draws into a separate sign buffer. It must first
            // get the content currently shown.
            final int foregroundId = session.getForegroundBufferId();
            final int signBufferId = session.getDevice().getSignBufferId();

            // Alpha devices copy the whole buffer record. Other models copy only the first
            // window's area, taken from its scrolled screen position.
            if (session.getDevice().isModelAlpha()) {
                copyBufferContent(foregroundId, signBufferId);
            } else {
                final Rectangle window = signatureRectangles[0];
                final Rectangle screenRect = this.toScreenRect(window);

                session.copyBuffer(signBufferId, foregroundId, window.x, window.y, screenRect);
            }
        } else if (session.getDevice().isModelSigma() || omegaBuffering) {
            // Sigma devices and the omega buffering mode keep a copy of the shown content in the
            // background buffer. redrawSignatureArea can later restore the window from it.
            final int bufferId = this.session.getForegroundBufferId();
            this.copyBufferContent(bufferId, this.session.getBackgroundBufferId());
        }

        signedHash = null;
        hashAlgorithmIndex = 0;

        // Capture runs with the foreground buffer selected for drawing.
        selectBuffer(session.getForegroundBufferId());

        // 0 = no hash, 1 = SHA-1, 2 = SHA-256, case-insensitive. getSignatureData maps the same
        // numbers back to names, so the two must stay in step.
        int algIdx = 0;
        if (hashAlgorithm != null) {
            if ("SHA-1".equalsIgnoreCase(hashAlgorithm)) {
                algIdx = 1;
            } else if ("SHA-256".equalsIgnoreCase(hashAlgorithm)) {
                algIdx = 2;
            } else {
                throw new IllegalArgumentException("invalid hashAlgorithm: '" + hashAlgorithm + "', 'SHA-1' or 'SHA-256' expected.");
            }
        }

        // The active window is unknown until the first points arrive in collectNewPoints. Both
        // are reset before the pad starts sending points, which may come at once.
        currentWindowIndex = -1;
        mirrorController.signatureCleared(-1);

        // The hash goes to the device in reverse byte order. It and the algorithm index are stored
        // because retrySignature restarts the capture with exactly the same values.
        final byte[] ba = SigPadUtils.reverseArray(hash);
        session.startCapture(ba, algIdx, 0, false);
        signedHash = ba;
        hashAlgorithmIndex = algIdx;

        // The state is only set to SIGNING after startCapture succeeded; if it throws, the state
        // stays unchanged.
        state = PadState.SIGNING;
        hashCompareError = null;
        pureFacades = null;
        // Green while capturing, unless the LED default mode is off.
        this.applyLed(SigPadLed.LED_GREEN);
    }

    /**
     * Stops the signature capture and restores the previous image.
     *
     * @return the number of captured points of the current signature window or zero
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int confirmSignature() throws SigPadException {
        return this.confirmSignature(true);
    }

    /**
     * Stops the signature capture.
     *
     * @param restoreImage <code>true</code> to restore the previous image.
     * @return the number of captured points of the current signature window or zero
     * @throws SigPadException if any internal error occurs
     * @see #confirmSignatures(boolean)
     */
    public synchronized int confirmSignature(final boolean restoreImage) throws SigPadException {
        final int[] sigCounts = this.confirmSignatures(restoreImage);
        // null is not returned by confirmSignatures; this check only guards the call. With no
        // window active yet the result is 0.
        if (sigCounts == null) {
            return 0;
        } else if (currentWindowIndex >= 0) {
            return sigCounts[currentWindowIndex];
        } else {
            return 0;
        }
    }

    /**
     * Stops the signature capture and restores the previous image.
     *
     * @return the number of captured points of each signature window
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int[] confirmSignatures() throws SigPadException {
        return confirmSignatures(true);
    }

    /**
     * Stops the signature capture.
     *
     * @param restoreImage <code>true</code> to restore the previous image.
     * @return the number of captured points of each signature window
     * @throws SigPadException if any internal error occurs
     * @throws IllegalStateException if no signature capture was started
     */
    public synchronized int[] confirmSignatures(final boolean restoreImage) throws SigPadException {
        // A capture must have been started at least once. Calling this after CONFIRMED or CANCELED
        // only recounts the stored points.
        if (state == PadState.OFF) {
            throw new IllegalStateException("No signature capture process was started.");
        }

        // send the last signature events
        if (state == PadState.SIGNING) {
            // Points still queued in the driver are read before the capture is stopped, so the
            // last strokes are not lost. The STPAD_JAVA driver is excluded.
            if (session.getDevice().getDriverType() != DriverType.STPAD_JAVA) {
                processPendingPoints();
            }

            // check performer hash
            try {
                // A hash mismatch does not stop the confirmation. It is stored and rethrown by
                // signHashInternal when a hash type that includes the biometric hash is signed.
                session.stopCapture();
            } catch (final HashCompareException ex) {
                this.hashCompareError = ex;
            }

            // The signature timer must not fire after confirmation.
            stopTimer();

            this.applyLed(SigPadLed.LED_YELLOW);

            // Without restoring, the signature stays visible. On devices without buffer switching
            // the background buffer is wiped, and its record is reset to one blank full-display
            // entry so it matches the device.
            if (restoreImage) {
                restoreDisplay(false, false, false);
            } else {
                if (!session.getDevice().isBufferSwitching()) {
                    final int buffIndex = session.getBackgroundBufferId();
                    final OverlayLayer memory = displayBuffers[buffIndex];
                    if (!memory.isEmpty()) {
                        this.selectBuffer(buffIndex);
                        this.resetDisplayImage();

                        final Rectangle displayBounds = this.getPadInfo().getSizeRectangle();
                        final ImageStruct i = new ImageStruct(displayBounds, -1, null);

                        memory.clear();
                        memory.add(i);
                    }
                }
            }
        }

        // The counts cover all windows, including those without points (0).
        final int[] signatureCounts = new int[signaturePointLists.length];
        int sr = 1;
        // Same secure-mode scaling as the timer: rate 250 gives factor 2. A rate below 125 gives
        // factor 0.
        if (this.session.getDevice().isSecureSignMode()) {
            sr = this.getSampleRate() / 125;
        }
        for (int i = 0; i < signatureCounts.length; i++) {
            if (signaturePointLists[i] == null) {
                signatureCounts[i] = 0;
            } else {
                signatureCounts[i] = signaturePointLists[i].size() * sr;
            }
        }
        // CONFIRMED keeps the points available for getSignatureData and its variants.
        state = PadState.CONFIRMED;
        return signatureCounts;
    }

    /**
     * Clears the signature of the current window and restarts the capture.
     *
     * @throws SigPadException if any internal error occurs
     * @throws IllegalStateException if no signature capture was started
     */
    public synchronized void retrySignature() throws SigPadException {
        // Retry is only possible during an active capture.
        if (state != PadState.SIGNING) {
            throw new IllegalStateException("No signature capture process was started");
        }

        // if no signature yet ==> no retry
        if ((currentWindowIndex < 0) || (this.signaturePointLists == null) || (this.signaturePointLists[this.currentWindowIndex] == null)
                || this.signaturePointLists[this.currentWindowIndex].isEmpty()) {
            return;
        }

        try {
            // Alpha devices clear one window on the device itself. Other models stop the whole
            // capture and start it again below.
            if (this.getPad().isModelAlpha()) {
                session.retryCapture(this.currentWindowIndex);
            } else {
                session.stopCapture();
            }
        } catch (final HashCompareException ex) {
            // ignored on retry
        }

        // RETRYING makes setImage copy drawn areas into the signing buffer instead of drawing
        // there directly.
        state = PadState.RETRYING;

        stopTimer();

        applyLed(SigPadLed.LED_YELLOW);

        // delete the old image
        this.redrawSignatureArea();

        // delete the old data
        signaturePointLists[currentWindowIndex].clear();
        // The restart offset is reset together with the points, so the new signature gets its own
        // time base.
        signatureTimeOffsets[currentWindowIndex] = 0;

        mirrorController.signatureCleared(currentWindowIndex);

        // The before-action wait starts over from now.
        pointsReceived = false;
        lastSampleMillis = System.currentTimeMillis();

        try {
            // Restarts with the hash and algorithm saved by startSignature.
            if (!this.getPad().isModelAlpha()) {
                session.startCapture(signedHash, hashAlgorithmIndex, 0, false);
            }
            state = PadState.SIGNING;
            // The timer is only restarted if it was configured for the previous attempt.
            if ((waitBeforeAction > 0) || (waitAfterAction > 0)) {
                this.startTimer(waitBeforeAction, waitAfterAction);
            }
            applyLed(SigPadLed.LED_GREEN);
        } catch (final SigPadException ex) {
            // A failed restart leaves no capture running, so the state becomes OFF.
            state = PadState.OFF;
            throw new SigPadException("error restarting signature capture process", ex);
        }
    }

    /**
     * Cancels the signature capture and restores the previous image.
     *
     * @throws SigPadException if any internal error occurs
     * @see #cancelSignature(boolean)
     */
    public synchronized void cancelSignature() throws SigPadException {
        this.cancelSignature(true);
    }

    /**
     * Cancels the signature capture and deletes the captured data.
     *
     * @param restoreImage <code>true</code> to restore the previous image.
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void cancelSignature(final boolean restoreImage) throws SigPadException {
        // Cancelling twice, or without a capture, is a no-op.
        if ((state == PadState.OFF) || (state == PadState.CANCELED)) {
            return;
        }

        // Cancelling goes through the normal confirmation (device stop, LED, image restore) and
        // then discards the points.
        this.confirmSignature(restoreImage);
        clearSignatureData();

        mirrorController.signatureCleared(-1);

        // CANCELED makes getSignatureData reject the call even though the window arrays still
        // exist.
        state = PadState.CANCELED;
    }

    /**
     * Clears the captured signature data and the signature on the display. Does nothing while a
     * signature is captured.
     *
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void clearSignature() throws SigPadException {
        // Ignored while capturing; use retrySignature or cancelSignature there.
        if ((this.state == PadState.SIGNING) || (this.state == PadState.RETRYING)) {
            return;
        }

        this.clearSignatureData();

        // The display is only redrawn if a window actually received points.
        if (currentWindowIndex != -1) {
            redrawSignatureArea();
        }
        mirrorController.signatureCleared(-1);
    }

    private void redrawSignatureArea() throws SigPadException {
        // The sign buffer kept a clean copy of the window taken in startSignature. That copy is
        // put back at the window's scrolled screen position.
        if (this.session.getDevice().isBufferSwitching()) {
            final int signBufferId = this.session.getDevice().getSignBufferId();
            final int foregroundId = this.session.getForegroundBufferId();

            final Rectangle window = this.signatureRectangles[this.currentWindowIndex];
            final Rectangle screenRect = this.toScreenRect(window);

            this.session.copyBuffer(foregroundId, signBufferId, screenRect.x, screenRect.y, window);
        } else if (this.getPad().isModelSigma()) {
            this.session.copyBuffer(this.session.getForegroundBufferId(), this.session.getBackgroundBufferId(), 0, 0, null);
        } else if (this.session.getDevice().isHistoryBuffered()) {
            // Without omega buffering the background buffer does not hold a clean copy yet, so it
            // is built from the foreground record first.
            if (!this.omegaBuffering) {
                this.copyBufferContent(this.session.getForegroundBufferId(), this.session.getBackgroundBufferId());
            }
            // The background buffer is selected for drawing while the foreground stays shown.
            this.session.setActiveBuffers(this.session.getForegroundBufferId(), this.session.getBackgroundBufferId());

            // null means the cleanup area is the first signature window.
            SigPadRectangle cleanUpRect = null;
            // If the buffer has images recorded, only the signature area is repainted from the
            // stored images. Otherwise the buffer or window is filled with white.
            if (this.displayBuffers[this.session.getSelectedBufferId()].hasContent()) {
                // delete only the signature area, enlarged to cover the edges of the signature
                cleanUpRect = this.getSignatureBounds(0);
                // Example: signature bounds (100, 50, 200×80) become (98, 48, 204×84).
                cleanUpRect.set(cleanUpRect.getLeft() - 2, cleanUpRect.getTop() - 2, cleanUpRect.getWidth() + 4,
                        cleanUpRect.getHeight() + 4);

                // redraw the stored images clipped to the signature area
                for (final ImageStruct draw : this.displayBuffers[this.session.getSelectedBufferId()].getStructs()) {
                    Rectangle clip;
                    // Only images that came from permanent stores are redrawn this way; plain
                    // images are covered by the render below.
                    if ((draw.getStoreId() >= 0)
                            && ((clip = new Rectangle(cleanUpRect.getLeft(), cleanUpRect.getTop(), cleanUpRect.getWidth(),
                                    cleanUpRect.getHeight()).intersection(draw.getBounds())) != null)) {
                        this.session.drawStore(draw.getStoreId(), 0, clip.x, clip.y, clip);
                    }
                }
            } else if (this.session.hasNoActiveOverlay()) {
                // clear whole drawable area
                this.session.clearBuffer(Color.WHITE, 0);
            } else {
                // clear only this area
                this.session.clearArea(Color.WHITE, this.signatureRectangles[0]);
            }

            Rectangle bounds;
            // The record is rendered over the cleaned area, so text and images drawn under the
            // signature come back.
            if (cleanUpRect == null) {
                bounds = this.signatureRectangles[0];
            } else {
                bounds = cleanUpRect.toRectangle();
            }

            final PositionedImage i = this.displayBuffers[this.session.getSelectedBufferId()].render(bounds);
            this.session.drawImage(i.getX(), i.getY(), i.getImage());
        }
    }

    /**
     * Lists and offsets are reset in place, so the arrays keep their window count.
     */
    private void clearSignatureData() {
        if (signaturePointLists != null) {
            for (final List<SignaturePoint> list : signaturePointLists) {
                if (list != null) {
                    list.clear();
                }
            }
        }

        if (signatureTimeOffsets != null) {
            for (int i = 0; i < signatureTimeOffsets.length; i++) {
                signatureTimeOffsets[i] = 0;
            }
        }
    }

    /**
     * Reads the new points from the device and adds the valid ones to the current signature
     * window.
     *
     * @return the new valid points or {@code null} if there are none.
     * @throws SigPadException if the signature data couldn't be read from the driver
     */
    private SignaturePoint[] collectNewPoints() throws SigPadException {
        SignaturePoint[] result = null;

        // Same secure-mode factor as elsewhere; it only scales the count passed to window
        // listeners.
        int sr;
        if (this.session.getDevice().isSecureSignMode()) {
            sr = this.getSampleRate() / 125;
        } else {
            sr = 1;
        }

        // The active window is checked first, then every other window from 0 upwards. With no
        // active window the scan starts at window 0.
        int windowIndex = (currentWindowIndex == -1) ? 0 : currentWindowIndex;
        boolean firstPass = true;
        // The loop ends on the first window that delivered points, or returns null once all
        // windows were empty.
        do {
            final List<SignaturePoint> points = session.readSignaturePoints(windowIndex);
            if (!points.isEmpty()) {
                result = points.toArray(new SignaturePoint[points.size()]);

                // A hit in another window than the current one, or the first hit at all, switches
                // the active window. Listeners get the new index and the point count of the window
                // just left.
                if (!firstPass || (currentWindowIndex == -1)) {
                    // notify window listeners
                    final int oldIndex = currentWindowIndex;
                    currentWindowIndex = windowIndex;
                    if (this.signatureWindowListeners != null) {
                        final int signatureCount = ((oldIndex >= 0) && (signaturePointLists[oldIndex] != null))
                                ? signaturePointLists[oldIndex].size() * sr : 0;
                        for (final SignatureWindowListener l : this.signatureWindowListeners) {
                            l.windowChanged(windowIndex, signatureCount);
                        }
                    }
                }
            } else {
                // next window
                if (firstPass) {
                    // After the current window was empty, the scan restarts at 0.
                    windowIndex = 0;
                    firstPass = false;
                } else {
                    windowIndex++;
                }

                // skip current window (was checked first)
                if (windowIndex == currentWindowIndex) {
                    // The current window was already read on the first pass.
                    windowIndex++;
                }

                // all windows were checked
                if (windowIndex == this.signatureRectangles.length) {
                    // Example: 3 windows, current 1: the order is 1, 0, 2, then null.
                    return null;
                }
            }
        } while (result == null);

        // Guards the point processing below, which needs an active window.
        if (currentWindowIndex < 0) {
            return null;
        }

        final List<SignaturePoint> affectedPoints = new ArrayList<SignaturePoint>(result.length);
        for (final SignaturePoint point : result) {
            // Secure sign mode processes points at 125 Hz, otherwise at the device rate. The same
            // rule applies to the counts reported elsewhere.
            final int samplerate = this.session.getDevice().isSecureSignMode() ? 125 : this.getSampleRate();
            final Rectangle window = signatureRectangles[currentWindowIndex];

            boolean ok;
            if (signatureProcessor.processPoint(point, samplerate, window)) {
                final List<SignaturePoint> list = signaturePointLists[currentWindowIndex];

                // the time stamps restarted, continue from the last point
                if ((signatureTimeOffsets[currentWindowIndex] == 0) && !list.isEmpty()) {
                    // The device time stamps restarted inside this window. From now on the last
                    // time before the restart is added to every point. Example: last t = 4000 and
                    // new t = 10 gives a stored t = 4010.
                    final SignaturePoint last = list.get(list.size() - 1);
                    if (last.getTime() > point.getTime()) {
                        signatureTimeOffsets[currentWindowIndex] = last.getTime();
                    }
                }

                // add time offset
                point.setTime(point.getTime() + signatureTimeOffsets[currentWindowIndex]);

                // Only points accepted by the processor are stored and returned. Rejected points
                // are neither mirrored nor counted.
                list.add(point);
                ok = true;
            } else {
                ok = false;
            }

            if (ok) {
                affectedPoints.add(point);
            }
        }

        // Returns null, not an empty array, when every new point was rejected.
        if (affectedPoints.isEmpty()) {
            return null;
        }

        return affectedPoints.toArray(new SignaturePoint[affectedPoints.size()]);
    }

    /**
     * Saves the signature of the first window as a black image file.
     *
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param type the type of the saved image
     * @param fileName the file to save to
     * @throws IOException if an I/O error occurs
     */
    public void saveSignatureAsFile(final int resolution, final int penWidth, final boolean withTimestamp, final ImageType type,
            final String fileName) throws IOException {
        this.saveSignatureAsFile(resolution, penWidth, withTimestamp, type, fileName, Color.BLACK);
    }

    /**
     * Saves the signature of the first window as image file.
     *
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param type the type of the saved image
     * @param fileName the file to save to
     * @param penColor the pen color
     * @throws IOException if an I/O error occurs
     */
    public void saveSignatureAsFile(final int resolution, final int penWidth, final boolean withTimestamp, final ImageType type,
            final String fileName, final Color penColor) throws IOException {
        saveSignatureAsFile(resolution, penWidth, withTimestamp, type, fileName, penColor, 0);
    }

    /**
     * Saves the signature of the given window as image file.
     *
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param type the type of the saved image
     * @param fileName the file to save to
     * @param penColor the pen color
     * @param windowIndex the index of the signature window
     * @throws IOException if an I/O error occurs
     * @throws IllegalStateException if no image writer for the type is available
     */
    public void saveSignatureAsFile(final int resolution, final int penWidth, final boolean withTimestamp, final ImageType type,
            final String fileName, final Color penColor, final int windowIndex) throws IOException {
        // The lower-case type name is used as the file extension.
        final File f = SigPadUtils.toFile(fileName, type.name().toLowerCase(Locale.ENGLISH));
        final BufferedImage image = this.saveSignatureAsStream(resolution, penWidth, withTimestamp, BufferedImage.TYPE_BYTE_GRAY, penColor,
                windowIndex);
        // ImageIO.write returns false when no writer exists for the format name; nothing useful is
        // written then.
        final boolean success = ImageIO.write(image, type.name(), f);
        if (!success) {
            throw new IllegalStateException("Unable to create the ImageWriter for image type "
                    + type
                    + ". If necessary, install the 'Java Advanced Imaging I/O Tools' library (https://jai-imageio.dev.java.net)");
        }
    }

    /**
     * Returns the signature of the first window as black image.
     *
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @return the image with the signature
     */
    public BufferedImage saveSignatureAsStream(final int resolution, final int penWidth, final boolean withTimestamp, final int imageType) {
        return this.saveSignatureAsStream(resolution, penWidth, withTimestamp, imageType, Color.BLACK);
    }

    /**
     * Returns the signature of the first window as image.
     *
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @param penColor the pen color
     * @return the image with the signature
     */
    public BufferedImage saveSignatureAsStream(final int resolution, final int penWidth, final boolean withTimestamp, final int imageType,
            final Color penColor) {
        return this.saveSignatureAsStream(resolution, penWidth, withTimestamp, imageType, penColor, 0);
    }

    /**
     * Returns the signature of the given window as image.
     *
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @param penColor the pen color
     * @param windowIndex the index of the signature window
     * @return the image with the signature
     */
    public BufferedImage saveSignatureAsStream(final int resolution, final int penWidth, final boolean withTimestamp, final int imageType,
            final Color penColor, final int windowIndex) {
        // An invalid window index yields an empty point array rather than an exception.
        final SignaturePoint[] points = getSignaturePoints(windowIndex);
        final SignatureData data = new SignatureEncoder(this).toSignatureData(points);
        return renderSignature(data, resolution, penWidth, withTimestamp, imageType, penColor, font);
    }

    /**
     * Returns the given biometric data as black image.
     *
     * @param biometricData the biometric data
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @return the image with the signature
     * @throws SignatureException if the data is invalid
     */
    public static BufferedImage saveSignatureAsStream(final byte[] biometricData, final int resolution, final int penWidth,
            final boolean withTimestamp, final int imageType) throws SignatureException {
        final Font font = new Font("Arial", Font.PLAIN, 40);
        return saveSignatureAsStream(biometricData, resolution, penWidth, withTimestamp, imageType, Color.BLACK, font);
    }

    /**
     * Returns the given biometric data as image.
     *
     * @param biometricData the biometric data
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @param penColor the pen color
     * @param font the font of the time stamp
     * @return the image with the signature
     * @throws SignatureException if the data is invalid
     */
    public static BufferedImage saveSignatureAsStream(final byte[] biometricData, final float resolution, final int penWidth,
            final boolean withTimestamp, final int imageType, final Color penColor, final Font font) throws SignatureException {
        final SignatureDecoder d = new SignatureDecoder();
        // Points recorded while the pen hovers are skipped, so only the written strokes are drawn.
        d.setSkipHoveringPen(true);
        final SignatureData data = d.decode(biometricData);
        return renderSignature(data, resolution, penWidth, withTimestamp, imageType, penColor, font);
    }

    /**
     * Returns the given base64 encoded biometric data as black image.
     *
     * @param base64 the base64 encoded biometric data
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @return the image with the signature
     * @throws SignatureException if the data is invalid
     */
    public static BufferedImage saveSignatureAsStream(final String base64, final float resolution, final int penWidth,
            final boolean withTimestamp, final int imageType) throws SignatureException {
        final Font font = new Font("Arial", Font.PLAIN, 40);
        return saveSignatureAsStream(base64, resolution, penWidth, withTimestamp, imageType, Color.BLACK, font);
    }

    /**
     * Returns the given base64 encoded biometric data as image.
     *
     * @param base64 the base64 encoded biometric data
     * @param resolution the resolution of the image
     * @param penWidth the pen width or zero for a width calculated from the resolution
     * @param withTimestamp <code>true</code> adds a time stamp to the image
     * @param imageType the type of the image e.g. {@link BufferedImage#TYPE_INT_ARGB}
     * @param penColor the pen color
     * @param font the font of the time stamp
     * @return the image with the signature
     * @throws SignatureException if the data is invalid
     */
    public static BufferedImage saveSignatureAsStream(final String base64, final float resolution, final int penWidth,
            final boolean withTimestamp, final int imageType, final Color penColor, final Font font) throws SignatureException {
        final SignatureDecoder d = new SignatureDecoder();
        d.setSkipHoveringPen(true);
        final SignatureData data = d.decode(SigPadUtils.decodeBase64(base64));
        return renderSignature(data, resolution, penWidth, withTimestamp, imageType, penColor, font);
    }

    /**
     * Creates an image containing the provided signature data.
     */
    private static BufferedImage renderSignature(final SignatureData data, final float resolution, final int penWidth,
            final boolean withTimestamp, final int imageType, final Color penColor, final Font font) {
        // Bounds of the signature scaled to the requested resolution.
        final Rectangle2D.Float area = data.getBounds(resolution);
        // Without an explicit width the pen ranges from 0.1 to 3 px per 100 dpi. Example:
        // resolution 300 gives widths 0.3 to 9.
        final float minWidth = penWidth > 0 ? penWidth : 0.1f * resolution / 100.0f;
        final float maxWidth = penWidth > 0 ? penWidth : 3.0f * resolution / 100.0f;
        // The margin is at least 3 px and at least the widest stroke, so thick strokes at the edge
        // are not cut. Example: max width 9 gives a margin of 9; a 600.2 px wide signature becomes
        // 601 + 2×9 = 619 px.
        final int outputTopAndLeft = Math.max(3, (int) Math.ceil(maxWidth));
        final int outputWidth = (int) Math.ceil(area.width);
        final int outputHeight = (int) Math.ceil(area.height);
        // At least 1×1, because BufferedImage rejects a size of zero.
        final int width = Math.max(1, outputWidth + (2 * outputTopAndLeft));
        final int height = Math.max(1, outputHeight + (2 * outputTopAndLeft));

        final SignatureGraphics g = new SignatureGraphics();
        // Drawn on a transparent background first; flatten below fills in the background colour.
        g.setTransparent(true);
        g.setMinPenWidth(minWidth);
        g.setMaxPenWidth(maxWidth);
        g.setPenColor(penColor);

        BufferedImage img = new BufferedImage(width, height, imageType);
        Graphics2D ig = img.createGraphics();
        ig.setBackground(g.getBackgroundColor());
        ig.clearRect(0, 0, width, height);
        g.setOffsetX(outputTopAndLeft);
        g.setOffsetY(outputTopAndLeft);
        g.applySignatureData(data);
        g.drawSignature(ig, outputWidth, outputHeight);
        // The time stamp is drawn at the top left in the pen colour. The image is shrunk with room
        // reserved for the text width and the font size plus 5 px.
        if (withTimestamp) {
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss - dd.MM.yyyy");
            final String date = sdf.format(new Date());
            final int dateWidth = ig.getFontMetrics(font).stringWidth(date);
            final int dateHeight = font.getSize() + 5;
            // The old Graphics belongs to the replaced image, so a new one is created for the
            // shrunk image.
            img = SigPadUtils.shrink(img, g.getBackgroundColor(), dateWidth, dateHeight);

            ig.dispose();
            ig = img.createGraphics();
            ig.setFont(font);
            ig.setColor(penColor);
            ig.drawString(date, 1, ig.getFont().getSize());
        } else {
            img = SigPadUtils.shrink(img, g.getBackgroundColor(), 0, 0);
        }
        ig.dispose();

        // Returns an image without transparency, filled with the signature graphics' background
        // colour.
        return ImageConverter.flatten(img, g.getBackgroundColor());
    }

    /**
     * Converts the signature of the first window to a PDF content stream.
     *
     * @param signatureBounds the rectangle to fill with this signature
     * @return the content stream with the signature
     */
    public String saveSignatureAsPdfContentStream(final Rectangle2D.Float signatureBounds) {
        return this.saveSignatureAsPdfContentStream(signatureBounds, SignatureAlign.BOTTOMLEFT, 10, Color.BLUE);
    }

    /**
     * Converts the signature of the first window to a PDF content stream.
     *
     * @param signatureBounds the rectangle to fill with this signature
     * @param alignment alignment to the bounds
     * @param thickness the line width in the range [1, 20]
     * @param penColor the color of the signature
     * @return the content stream with the signature
     */
    public String saveSignatureAsPdfContentStream(final Rectangle2D.Float signatureBounds, final SignatureAlign alignment,
            final int thickness, final Color penColor) {
        return saveSignatureAsPdfContentStream(signatureBounds, alignment, thickness, penColor, 0);
    }

    /**
     * Converts the signature of the given window to a PDF content stream.
     *
     * @param signatureBounds the rectangle to fill with this signature
     * @param alignment alignment to the bounds
     * @param thickness the line width in the range [1, 20]
     * @param penColor the color of the signature
     * @param windowIndex the index of the signature window
     * @return the content stream with the signature
     * @throws IllegalArgumentException if the thickness or the bounds are invalid
     * @throws IllegalStateException if the signature data is invalid
     */
    public String saveSignatureAsPdfContentStream(final Rectangle2D.Float signatureBounds, final SignatureAlign alignment,
            final int thickness, final Color penColor, final int windowIndex) {
        // Thickness must be in [1, 20].
        if ((thickness <= 0) || (thickness > 20)) {
            throw new IllegalArgumentException("width must be in the range [1, 20]");
        }
        // The PDF line width is (thickness + 5) / 10: 1 gives 0.6 and 20 gives 2.5.
        final float fWidth = (thickness + 5) / 10.0f;

        final StringBuilder builder = new StringBuilder(1000);
        builder.append("% melrobex SignoPadApi\n");
        // q and Q save and restore the PDF graphics state, so width and colour do not leak into
        // the surrounding content.
        builder.append("q\n");
        // The extra "0" only adds a trailing digit to the printed number: 1.5 becomes "1.50 w".
        builder.append(fWidth).append("0 w\n");
        // Set stroking color
        builder.append(penColor.getRed() / 255.0).append(' ').append(penColor.getGreen() / 255.0).append(' ')
                .append(penColor.getBlue() / 255.0).append(" RG\n");
        // Set line join
        builder.append("1 j\n");
        // Set line cap
        builder.append("1 J\n");

        final SignaturePoint[] points = this.getSignaturePoints(windowIndex);

        // Starting values for the minimum scan are the sensor maxima, stretched on the axis with
        // the higher resolution. The pad info holds one resolution for both axes.
        final float hResolution = this.getPadInfo().getResolutionX();
        final float vResolution = this.getPadInfo().getResolutionX();
        float hScale = 1;
        float vScale = 1;
        // The factor scales the axis with the higher resolution. Example: 1000 × 500 gives
        // hScale 2.
        if (hResolution > vResolution) {
            hScale = hResolution / vResolution;
        } else if (vResolution > hResolution) {
            vScale = vResolution / hResolution;
        }
        int minX = Math.round(this.getPadInfo().getActiveWidth() * hScale);
        int maxX = 0;
        int minY = Math.round(this.getPadInfo().getActiveHeight() * vScale);
        int maxY = 0;
        for (final SignaturePoint p : points) {
            maxX = Math.max(maxX, p.getX());
            minX = Math.min(minX, p.getX());
            maxY = Math.max(maxY, p.getY());
            minY = Math.min(minY, p.getY());
        }

        // A signature that is a single point, or a straight horizontal or vertical line, has zero
        // width or height and is rejected as invalid.
        final float width = (float) maxX - minX;
        final float height = (float) maxY - minY;
        if ((width <= 0) || (height <= 0)) {
            throw new IllegalStateException("Invalid signature data detected!");
        }

        // The shape keeps its aspect ratio and is scaled to fit the bounds on the tighter side.
        final float ratio = width / height;
        // Bounds are reduced by twice the line width so stroke edges stay inside. Bounds too small
        // for that keep their full size.
        final float drawOffset = fWidth * 2f;
        final float boundsWidth = signatureBounds.width > drawOffset ? signatureBounds.width - drawOffset : signatureBounds.width;
        final float boundsHeight = signatureBounds.height > drawOffset ? signatureBounds.height - drawOffset : signatureBounds.height;
        if ((boundsWidth <= 0) || (boundsHeight <= 0)) {
            throw new IllegalArgumentException("bounds are invalid!");
        }
        final float scale;
        // Example: a 1000×250 signature (ratio 4) in 200×100 bounds (ratio 2) gets scale 200/1000
        // = 0.2, i.e. 200×50. CENTER then adds a vertical offset of 25.
        if (ratio < (boundsWidth / boundsHeight)) {
            scale = boundsHeight / height;
        } else {
            scale = boundsWidth / width;
        }
        // The PDF origin is bottom left, so LEFT and BOTTOM alignments need no offset.
        float hOffset = 0;
        float vOffset = 0;
        // horizontal
        if ((alignment == SignatureAlign.TOPCENTER) || (alignment == SignatureAlign.CENTER) || (alignment == SignatureAlign.BOTTOMCENTER)) {
            if (width * scale < boundsWidth) {
                hOffset = (boundsWidth - width * scale) * 0.5f;
            }
        } else if ((alignment == SignatureAlign.TOPRIGHT) || (alignment == SignatureAlign.CENTERRIGHT)
                || (alignment == SignatureAlign.BOTTOMRIGHT)) {
            if (width * scale < boundsWidth) {
                hOffset = boundsWidth - width * scale;
            }
        }
        // vertical
        if ((alignment == SignatureAlign.CENTERLEFT) || (alignment == SignatureAlign.CENTER) || (alignment == SignatureAlign.CENTERRIGHT)) {
            if (height * scale < boundsHeight) {
                vOffset = (boundsHeight - height * scale) * 0.5f;
            }
        } else if ((alignment == SignatureAlign.TOPLEFT) || (alignment == SignatureAlign.TOPCENTER) || (alignment == SignatureAlign.TOPRIGHT)) {
            if (height * scale < boundsHeight) {
                vOffset = boundsHeight - height * scale;
            }
        }
        // A fixed 1.5-unit margin is added on both axes.
        final float xOffset = (float) (hOffset + 1.5);
        final float yOffset = (float) (vOffset + 1.5);
        // Locale.US makes the coordinates use '.' as the decimal separator, which PDF requires.
        // Locales that use ',' would produce an unreadable stream.
        try (Formatter formatter = new Formatter(builder, Locale.US)) {
            for (int i = 0; i < points.length; i++) {
                final SignaturePoint p = points[i];
                final float x = (p.getX() - minX) * scale + xOffset;
                // The y axis is flipped, because sensor y grows downwards and PDF y grows upwards.
                final float y = (-(p.getY() - minY) + height) * scale + yOffset;
                // move to the first point of a stroke, otherwise draw a line
                final char operator = ((i != 0) && !SignaturePoint.isPenUp(p) && !SignaturePoint.isPenUp(points[i - 1])) ? 'l' : 'm';
                // Points are written with two decimals. 'm' starts a stroke (the first point, every
                // pen-up point and the point after it), 'l' continues it, so strokes stay apart.
                formatter.format("%.2f %.2f %c\n", x, y, operator);
            }
        }
        // Stroke path
        builder.append("S\n");
        // Restore graphic state
        builder.append("Q\n");

        return builder.toString();
    }

    /**
     * Returns the current display content.
     *
     * @return the image of the display content
     */
    public BufferedImage saveDisplayImageAsStream() {
        return saveDisplayImageAsStream(true);
    }

    /**
     * Returns the current display content.
     *
     * @param overlay <code>false</code> to clear the hotspot areas with the background color
     * @return the image of the display content
     */
    public BufferedImage saveDisplayImageAsStream(final boolean overlay) {
        // Throws if the device cannot provide a display image.
        session.checkOpen();
        final int width = this.getPad().getDisplayWidth();
        final int height = this.getPad().getDisplayHeight();
        final Rectangle displayBounds = new Rectangle(width, height);

        // The image comes from the local record of the shown buffer, not from the device.
        final int buffId = session.getForegroundBufferId();
        final OverlayLayer memory = this.displayBuffers[buffId];
        final PositionedImage image = memory.render(displayBounds);

        // With overlay false, hotspot areas are filled with the background colour. This only
        // happens when the buffer has recorded content.
        if (!memory.isEmpty() && !overlay) {
            final Graphics2D ig = image.getImage().createGraphics();
            ig.setBackground(this.backgroundColor);
            for (final Hotspot i : hotspotRegistry.getHotSpots()) {
                final Rectangle hotspotRect = i.getRectangle();
                ig.clearRect(hotspotRect.x, hotspotRect.y, hotspotRect.width, hotspotRect.height);
            }
            ig.dispose();
        }

        return image.getImage();
    }

    /**
     * Saves the current display content to a file.
     *
     * @param type of the exported image, the file extension will be added to the file name.
     * @param fileName name of the export
     * @throws IOException if an I/O error occurs
     */
    public void saveDisplayImageAsFile(final ImageType type, final String fileName) throws IOException {
        this.saveDisplayImageAsFile(type, fileName, true);
    }

    /**
     * Saves the current display content to a file.
     *
     * @param type of the exported image, the file extension will be added to the file name.
     * @param fileName name of the export
     * @param overlay <code>false</code> to clear the hotspot areas with the background color
     * @throws IOException if an I/O error occurs
     * @see #saveDisplayImageAsStream(boolean)
     */
    public void saveDisplayImageAsFile(final ImageType type, final String fileName, final boolean overlay) throws IOException {
        final File f = SigPadUtils.toFile(fileName, type.name().toLowerCase(Locale.ENGLISH));
        final BufferedImage image = this.saveDisplayImageAsStream(overlay);
        final boolean success = ImageIO.write(image, type.name(), f);
        if (!success) {
            throw new IllegalStateException("Unable to create the ImageWriter for image type "
                    + type
                    + ". If necessary, install the 'Java Advanced Imaging I/O Tools' library (https://jai-imageio.dev.java.net)");
        }
    }

    /** IMAGE SETTINGS ********************************************************************** */

    private boolean isBufferBlank(final ImageMemory memory) {
        return this.displayBuffers[this.resolveBufferId(memory)].isEmpty();
    }

    /**
     * The buffer is wiped on the device and its record is reset to one blank entry covering the
     * memory. Mirrors are told when the shown or overlay buffer was cleared.
     */
    private void prepareBuffer(final ImageMemory memory) throws SigPadException {
        this.selectBuffer(this.resolveBufferId(memory));
        this.resetDisplayImage();
        final OverlayLayer memoryContainer = this.getDisplayBuffer(memory);
        memoryContainer.clear();
        // The blank entry has no image and store id -1.
        final Rectangle bounds = new Rectangle(memory.getWidth(), memory.getHeight());
        memoryContainer.add(new ImageStruct(bounds, -1, null));

        if (this.isMirrorControlDisplay() && (memory.isForegroundBuffer() || memory.isOverlayBuffer())) {
            this.mirrorController.bufferCleared(memory.isOverlayBuffer());
        }
    }

    /**
     * Fills the given rectangle of the given image memory with the background color.
     *
     * @param memory the image memory to clear
     * @param rectangle the area to clear
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if a permanent store is not reserved
     * @see #setBackgroundColor(Color)
     */
    public synchronized void clearImage(final ImageMemory memory, final Rectangle rectangle) throws SigPadException {
        // A permanent store is only changed in the record; the device copy is updated the next
        // time the store is uploaded.
        if (memory.isPermanentStore()) {
            // Only RESERVED stores can be written.
            if (memoryStates[memory.getId()] != MemoryState.RESERVED) {
                throw new IllegalArgumentException("cannot write to not reserved image store: " + memory.getId());
            }
            final OverlayLayer m = this.getStoreBuffer(memory);
            // Clearing an empty store records nothing, because an empty store already draws as
            // nothing.
            if (!m.isEmpty()) {
                final BufferedImage img = SigPadUtils.getImage(rectangle.width, rectangle.height, backgroundColor);
                m.add(new ImageStruct(rectangle.x, rectangle.y, img));
            }
            return;
        }

        final int bufferId = this.resolveBufferId(memory);
        final OverlayLayer m = this.getDisplayBuffer(memory);
        this.selectBuffer(bufferId);

        // Display buffers are cleared on the device at once, and the blank rectangle is recorded
        // so later renders and mirrors match.
        session.clearArea(backgroundColor, rectangle);

        final BufferedImage img = SigPadUtils.getImage(rectangle.width, rectangle.height, backgroundColor);
        m.add(new ImageStruct(rectangle.x, rectangle.y, img));

        // Only the shown buffer and the overlay buffer are mirrored.
        if (this.isMirrorControlDisplay() && (memory.isForegroundBuffer() || memory.isOverlayBuffer())) {
            final PositionedImage i = new PositionedImage(rectangle.x, rectangle.y, img);
            this.mirrorController.imageChanged(i, memory.isOverlayBuffer());
        }
    }

    /**
     * forceImage restores the foreground from the background buffer even when the foreground is
     * blank. forceAreas resets the background buffer even when it is blank. erase also clears
     * signatures in the mirrors.
     */
    private void restoreDisplay(final boolean forceImage, final boolean forceAreas, final boolean erase) throws SigPadException {
        final ImageMemory fb = ImageMemory.requestForegroundBuffer(this);
        final ImageMemory bb = ImageMemory.requestBackgroundBuffer(this);

        // A buffer with nothing recorded needs no restore unless forced.
        final boolean restoreImage = forceImage || !this.isBufferBlank(fb);
        final boolean restoreArea = forceAreas || !this.isBufferBlank(bb);

        final int foregroundId = this.session.getForegroundBufferId();
        final int backgroundId = this.session.getBackgroundBufferId();

        // The background buffer is wiped first, so the restore below copies a blank buffer.
        if (restoreArea) {
            this.prepareBuffer(bb);
        }

        // Some devices keep a separate scroll position and overlay for the background buffer;
        // those are reset too.
        if (this.session.getDevice().hasSeparateBackgroundOverlay()) {
            this.setScrollPositionInternal(0, 0, backgroundId);
            this.clearOverlayArea(backgroundId);
        }

        // The foreground is filled from the background buffer and then the background is wiped
        // again.
        if (restoreImage) {
            this.setImageFromStore(bb, fb);
            this.prepareBuffer(bb);
        }

        // Restoring always ends with the shown buffer unscrolled and without an overlay, which
        // also releases relative hotspots.
        this.setScrollPositionInternal(0, 0, foregroundId);
        this.clearOverlayArea(foregroundId);

        if (erase && this.isMirrorControlDisplay()) {
            this.mirrorController.signatureCleared(-1);
        }
    }

    /**
     * Erases the display and resets the scroll position and the overlay area.
     *
     * @throws SigPadException in case of a device communication error.
     */
    public synchronized void eraseDisplay() throws SigPadException {
        this.restoreDisplay(false, false, true);
    }

    /**
     * Fills the selected buffer with white and resets the scroll position if it is the foreground
     * buffer.
     */
    private void resetDisplayImage() throws SigPadException {
        // Omega devices before version 1.1 are cleared by drawing a white display-sized image. All
        // other devices use the clear command.
        if (this.getPad().isModelOmega() && !this.getPad().isMinVersion(1, 1)) {
            final BufferedImage bi = SigPadUtils.getImage(this.getPad().getDisplayWidth(), this.getPad().getDisplayHeight(), Color.WHITE);
            this.session.drawImage(0, 0, bi);
        } else {
            this.session.clearDisplay(Color.WHITE);
        }

        // Only the shown buffer has its scroll position reset.
        final int bufferId = session.getSelectedBufferId();
        if (bufferId == session.getForegroundBufferId()) {
            this.setScrollPosition(0, 0);
        }
    }

    /**
     * Draws the text into the foreground buffer.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param align the alignment of the lines
     * @param text the text to write; lines are separated by '\n'
     * @return the width of the text
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setText(final int xPos, final int yPos, final SigPadAlign align, final String text) throws SigPadException {
        final ImageMemory memory = ImageMemory.requestForegroundBuffer(this);
        return this.drawText(xPos, yPos, this.getPad().getDisplayWidth(), align, text, false, memory);
    }

    /**
     * Draws the text into the foreground buffer.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param width the width used for the alignment
     * @param align the alignment of the lines
     * @param text the text to write; lines are separated by '\n'
     * @return the width of the text
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setText(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text)
            throws SigPadException {
        return this.drawText(xPos, yPos, width, align, text, false, ImageMemory.requestForegroundBuffer(this));
    }

    /**
     * Draws the text into the foreground buffer or only measures it.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param align the alignment of the lines
     * @param text the text to write; lines are separated by '\n'
     * @param measureOnly <code>true</code> to only calculate the width
     * @return the width of the text
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setText(final int xPos, final int yPos, final SigPadAlign align, final String text, final boolean measureOnly)
            throws SigPadException {
        final ImageMemory memory = ImageMemory.requestForegroundBuffer(this);
        return this.drawText(xPos, yPos, this.getPad().getDisplayWidth(), align, text, measureOnly, memory);
    }

    /**
     * Draws the text into the foreground buffer or only measures it.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param width the width used for the alignment
     * @param align the alignment of the lines
     * @param text the text to write; lines are separated by '\n'
     * @param measureOnly <code>true</code> to only calculate the width
     * @return the width of the text
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setText(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text,
            final boolean measureOnly) throws SigPadException {
        return this.drawText(xPos, yPos, width, align, text, measureOnly, ImageMemory.requestForegroundBuffer(this));
    }

    /**
     * Draws the text into the given image memory.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param align the alignment of the lines
     * @param text the text to write; lines are separated by '\n'
     * @param memory the destination
     * @return the width of the text
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setText(final int xPos, final int yPos, final SigPadAlign align, final String text, final ImageMemory memory)
            throws SigPadException {
        return this.drawText(xPos, yPos, this.getPad().getDisplayWidth(), align, text, false, memory);
    }

    /**
     * Draws the text into the given image memory.
     *
     * @param xPos the x position
     * @param yPos the y position
     * @param width the width used for the alignment
     * @param align the alignment of the lines
     * @param text the text to write; lines are separated by '\n'
     * @param memory the destination
     * @return the width of the text
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setText(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text,
            final ImageMemory memory) throws SigPadException {
        return this.drawText(xPos, yPos, width, align, text, false, memory);
    }

    /**
     * Renders all lines into one image of full buffer height and then crops it. measureOnly
     * renders as well but skips the crop and the device write.
     */
    private int drawText(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text,
            final boolean measureOnly, final ImageMemory destination) throws SigPadException {
        if (destination == null) {
            throw new IllegalArgumentException("destination must not be null");
        }

        // The working image is as tall as the buffer, so text below the buffer height is cut off.
        final int height = this.getPad().getBufferHeight();
        // Lines are split on '\n' only. A trailing '\n' adds no empty line, because String.split
        // drops trailing empty strings.
        final String[] textLines = text.split("\n");

        // setup drawing
        final int type = this.session.getDevice().getTextImageType(this.textColor, this.backgroundColor);
        // The image type comes from the device for the current text and background colours.
        BufferedImage bi = new BufferedImage(width, height, type);
        final Graphics2D g = bi.createGraphics();
        g.setBackground(backgroundColor);
        g.setColor(this.textColor);
        g.setFont(this.font);
        g.clearRect(0, 0, width, height);

        final FontMetrics fm = g.getFontMetrics();
        // y is the baseline and moves down one font size per line. Example: 20 pt and 3 lines give
        // baselines 20, 40 and 60.
        int y = 0;
        // minx starts at the full width so the first line always lowers it.
        int minx = width;
        int maxx = 0;

        for (final String line : textLines) {
            // calculate position based on aligning
            final int stringWidth = fm.stringWidth(line);
            y += font.getSize();
            int x;
            // CENTER and RIGHT align inside width - xPos. LEFT and any other value start at 0.
            switch (align) {
                case CENTER:
                    x = ((width - xPos) - stringWidth) / 2;
                    break;
                case RIGHT:
                    x = ((width - xPos) - stringWidth) - 1;
                    break;
                default:
                    x = 0;
                    break;
            }

            // draw text
            final AttributedString attributed = new AttributedString(line);
            attributed.addAttribute(TextAttribute.FONT, this.font);
            // Underlining an empty line is skipped.
            if (this.textUnderline && !line.isEmpty()) {
                attributed.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            }
            g.drawString(attributed.getIterator(), x, y);

            // calculate bounds of text (needed to crop pixels)
            minx = Math.min(minx, x);
            // maxx is the widest line, which is also the returned width.
            maxx = Math.max(maxx, stringWidth);
        }

        g.dispose();

        // measureOnly returns the width without drawing.
        if (!measureOnly) {
            // crop buffered image to needed size (if needed)
            final int nh = y + (font.getSize() / 4);
            // Height after cropping: the last baseline plus a quarter of the font size for
            // descenders. Example: 2 lines at 20 pt give 40 + 5 = 45. If that does not fit below
            // yPos, the full-height image is kept.
            if (nh < (height - yPos)) {
                // The crop is maxx wide, starting at the leftmost line start.
                final BufferedImage nbi = new BufferedImage(maxx, nh, type);
                final Graphics cropGraphics = nbi.createGraphics();
                cropGraphics.drawImage(bi, 0, 0, maxx, nh, minx, 0, minx + maxx, nh, null);
                cropGraphics.dispose();
                bi = nbi;
            }

            // The image is placed at xPos shifted by the left edge of the drawn text.
            this.setImage(xPos + minx, yPos, bi, destination);
        }

        return maxx;
    }

    /**
     * Draws a text into a rectangle of the foreground buffer with the largest font that fits.
     *
     * @param x x-position of the text
     * @param y y-position of the text
     * @param width width of the text field
     * @param height height of the text field
     * @param align the alignment of the lines
     * @param text any text
     * @throws SigPadException if any internal error occurs
     * @see #setFont(Font)
     * @see #setTextColor(Color)
     */
    public synchronized void setTextInRect(final int x, final int y, final int width, final int height, final SigPadAlign align,
            final String text) throws SigPadException {
        this.setTextInRect(x, y, width, height, align, text, ImageMemory.requestForegroundBuffer(this));
    }

    /**
     * Draws a text into a rectangle of the given image memory with the largest font that fits.
     *
     * @param x x-position of the text
     * @param y y-position of the text
     * @param width width of the text field
     * @param height height of the text field
     * @param align the alignment of the lines
     * @param text any text
     * @param destination the destination to draw the text into
     * @throws SigPadException if any internal error occurs
     * @see #setFont(Font)
     * @see #setTextColor(Color)
     */
    public synchronized void setTextInRect(final int x, final int y, final int width, final int height, final SigPadAlign align,
            final String text, final ImageMemory destination) throws SigPadException {
        // setup drawing
        final int type = this.session.getDevice().getTextImageType(this.textColor, this.backgroundColor);
        final BufferedImage bi = new BufferedImage(width, height, type);
        final Graphics2D g = bi.createGraphics();
        g.setBackground(backgroundColor);
        g.setColor(this.textColor);
        g.setFont(this.font);
        g.clearRect(0, 0, width, height);

        // split lines
        final String[] texts = text.split("\n");
        // calculate font
        final Font fit = SigPadUtils.getFitFont(text, g, 12, width, height / texts.length);
        // The fitted font has to fit an equal share of the height per line. Example: 3 lines in 90
        // px leave 30 px for each line.
        g.setFont(fit);

        int y2 = 0;
        for (final String txt : texts) {
            y2 += fit.getSize();
            // Empty lines still move the baseline down.
            if (!txt.isEmpty()) {
                int x2;
                switch (align) {
                    case CENTER:
                        x2 = (width - g.getFontMetrics().stringWidth(txt)) / 2;
                        break;
                    case RIGHT:
                        x2 = width - g.getFontMetrics().stringWidth(txt) - 1;
                        break;
                    default:
                        x2 = 0;
                        break;
                }
                final AttributedString attributed = new AttributedString(txt);
                attributed.addAttribute(TextAttribute.FONT, g.getFont());
                if (this.textUnderline) {
                    attributed.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                }
                g.drawString(attributed.getIterator(), x2, y2);
            }
        }
        g.dispose();

        this.setImage(x, y, bi, destination);
    }

    /**
     * Draws text with word wrap into the foreground buffer.
     *
     * @param xPos the x coordinate of the text area
     * @param yPos the y coordinate of the text area
     * @param width width of the text area
     * @param align the alignment of the text
     * @param text the text to write
     * @return the height of the drawn text.
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setTextWrapped(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text)
            throws SigPadException {
        return this.drawWrappedText(xPos, yPos, width, align, text, false, ImageMemory.requestForegroundBuffer(this));
    }

    /**
     * Draws text with word wrap into the foreground buffer or only measures it.
     *
     * @param xPos the x coordinate of the text area
     * @param yPos the y coordinate of the text area
     * @param width width of the text area
     * @param align the alignment of the text
     * @param text the text to write
     * @param measureOnly <code>true</code> to only calculate the height
     * @return the height of the drawn text.
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setTextWrapped(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text,
            final boolean measureOnly) throws SigPadException {
        return this.drawWrappedText(xPos, yPos, width, align, text, measureOnly, ImageMemory.requestForegroundBuffer(this));
    }

    /**
     * Draws text with word wrap into the given image memory.
     *
     * @param xPos the x coordinate of the text area
     * @param yPos the y coordinate of the text area
     * @param width width of the text area
     * @param align the alignment of the text
     * @param text the text to write
     * @param destination the destination buffer to write to
     * @return the height of the drawn text.
     * @throws SigPadException if any internal error occurs
     */
    public synchronized int setTextWrapped(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text,
            final ImageMemory destination) throws SigPadException {
        return this.drawWrappedText(xPos, yPos, width, align, text, false, destination);
    }

    private int drawWrappedText(final int xPos, final int yPos, final int width, final SigPadAlign align, final String text,
            final boolean measureOnly, final ImageMemory destination) throws SigPadException {
        if (destination == null) {
            throw new IllegalArgumentException("destination must not be null");
        }

        // A start beyond the destination draws nothing and returns height 0.
        if ((yPos > destination.getHeight()) || (xPos > destination.getWidth())) {
            return 0;
        }

        // The working image reaches from yPos to the bottom of the destination.
        final int height = destination.getHeight() - yPos;

        // setup drawing
        final int type = this.session.getDevice().getTextImageType(this.textColor, this.backgroundColor);
        final BufferedImage img = new BufferedImage(width, height, type);
        final Graphics2D g = img.createGraphics();
        g.setBackground(backgroundColor);
        g.setColor(this.textColor);
        g.setFont(this.font);
        g.clearRect(0, 0, width, height);

        int minX = width;
        int maxX = 0;
        float drawPosX = 0;
        float drawPosY = 0;
        float firstLineWidth = 0;
        // Added to each line's measured width. Example: 20 pt adds 4 px.
        final float extraLineSpace = font.getSize2D() * 0.2f;

        final String[] spl = text.split("\n");
        for (String textPortion : spl) {
            boolean useFirstLineWidth = false;

            // An empty portion becomes one space. AttributedString does not accept attributes on
            // an empty string, and a blank line still needs its height.
            if ((textPortion == null) || textPortion.isEmpty()) {
                textPortion = " ";
            }
            // a leading space keeps its width: measure the line with the space replaced
            if (textPortion.startsWith(" ")) {
                // TextLayout bounds leave out leading spaces. The first character is replaced by
                // '1' so the first line's width includes the space.
                final char[] ctxt = textPortion.toCharArray();
                ctxt[0] = '1';

                final String w = String.valueOf(ctxt);

                final AttributedString measuredText = new AttributedString(w);
                measuredText.addAttribute(TextAttribute.FONT, font);

                final AttributedCharacterIterator line = measuredText.getIterator();
                final FontRenderContext frc = g.getFontRenderContext();
                final LineBreakMeasurer m = new LineBreakMeasurer(line, frc);

                final TextLayout layout = m.nextLayout(width);
                // This width replaces the measured width of the first line of this portion only.
                firstLineWidth = (float) layout.getBounds().getWidth();

                useFirstLineWidth = true;
            }

            final AttributedString attributed = new AttributedString(textPortion);

            // Underlining depends on the whole text, not on this portion, so a blank line is
            // underlined as well when the text is not empty.
            if (this.textUnderline && (text.length() > 0)) {
                attributed.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            }
            attributed.addAttribute(TextAttribute.FONT, font);

            final AttributedCharacterIterator line = attributed.getIterator();
            final FontRenderContext frc = g.getFontRenderContext();
            final LineBreakMeasurer measurer = new LineBreakMeasurer(line, frc);

            // loop over all lines of this text portion
            while (measurer.getPosition() < line.getEndIndex()) {
                // Each call takes as many characters as fit into width, so long lines wrap.
                final TextLayout layout = measurer.nextLayout(width);

                // drawing position is the base line
                final float baseLine = drawPosY + layout.getAscent();

                float contentRenderSize;
                // Only the first line of a portion that starts with a space uses the replacement
                // width.
                if (useFirstLineWidth) {
                    contentRenderSize = firstLineWidth + extraLineSpace;
                    useFirstLineWidth = false;
                } else {
                    contentRenderSize = (float) layout.getBounds().getWidth() + extraLineSpace;
                }

                // CENTER and RIGHT position each line by its own width. LEFT keeps x at 0.
                if (align == SigPadAlign.CENTER) {
                    drawPosX = (width - contentRenderSize) / 2.0f;
                } else if (align == SigPadAlign.RIGHT) {
                    drawPosX = width - contentRenderSize;
                }

                layout.draw(g, drawPosX, baseLine);

                // go to next line
                drawPosY = baseLine + (layout.getDescent() + layout.getLeading());

                if (minX > (int) drawPosX) {
                    minX = (int) drawPosX;
                }
                if (maxX < Math.round(contentRenderSize)) {
                    maxX = Math.round(contentRenderSize);
                }
            }
        }
        g.dispose();
        // The returned height reaches from yPos to the bottom of the last line's descent and
        // leading, rounded down, plus 1.
        final int imgHeight = (int) drawPosY + 1;

        if (!measureOnly) {
            // The result is cropped to the widest line and shifted left by the smallest x, so
            // centred text does not carry empty space on the left.
            final BufferedImage retImg = new BufferedImage(maxX, imgHeight, type);
            final Graphics2D retIG = retImg.createGraphics();
            retIG.setBackground(backgroundColor);
            retIG.clearRect(0, 0, maxX, imgHeight);
            // paint with x left shift
            retIG.drawImage(img, -minX, 0, null);
            retIG.dispose();

            // The shift is added back to xPos, so the text stays where it was laid out.
            this.setImage(minX + xPos, yPos, retImg, destination);
        }

        return imgHeight;
    }

    /**
     * Writes an image into the foreground buffer.
     *
     * @param xPos x-position of the image
     * @param yPos y-position of the image
     * @param img the image to display
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setImage(final int xPos, final int yPos, final BufferedImage img) throws SigPadException {
        this.setImage(xPos, yPos, img, ImageMemory.requestForegroundBuffer(this));
    }

    /**
     * Writes an image into the given image memory. Parts outside the memory are cut off.
     *
     * @param xPos x-position of the image
     * @param yPos y-position of the image
     * @param img the image to write
     * @param destination the image memory to write to
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if destination is null or a permanent store is not reserved
     */
    public synchronized void setImage(final int xPos, final int yPos, final BufferedImage img, final ImageMemory destination)
            throws SigPadException {
        // Images that reach beyond the destination are cut off. An image lying completely outside
        // is ignored.
        if (destination == null) {
            throw new IllegalArgumentException("destination must not be null");
        }

        int x = xPos;
        int y = yPos;

        final int width = destination.getWidth();
        final int height = destination.getHeight();

        BufferedImage image = img;

        // Example: destination 800 wide and a 100 px image at x = -20: the intersection is x 0 to
        // 80. The sub-image is taken from column 20 and drawn at x = 0.
        final Rectangle ri = new Rectangle(xPos, yPos, img.getWidth(), img.getHeight());
        final Rectangle result = new Rectangle();

        Rectangle2D.intersect(ri, new Rectangle(0, 0, width, height), result);

        if (result.isEmpty()) {
            // nothing will be drawn!
            return;
        } else if (!result.equals(ri)) {
            // cut off the parts outside of the drawable area
            if (xPos < 0) {
                // A negative position moves the sub-image start into the image and pins the draw
                // position to 0. A positive position keeps both as they are.
                result.x = -xPos;
                x = 0;
            } else {
                result.x = 0;
            }

            if (yPos < 0) {
                result.y = -yPos;
                y = 0;
            } else {
                result.y = 0;
            }

            image = image.getSubimage(result.x, result.y, result.width, result.height);
        }

        // Display buffers are drawn on the device at once. Permanent stores are only recorded here
        // and uploaded when they are used.
        if (!destination.isPermanentStore()) {
            this.selectBuffer(resolveBufferId(destination));

            // The first image in an empty buffer that does not cover it completely is preceded by
            // a white reset. This keeps the record consistent with the device.
            if (displayBuffers[this.session.getSelectedBufferId()].isEmpty()
                    && ((x != 0) || (y != 0) || (image.getWidth() < width) || (image.getHeight() < height))) {
                // clean up with white if buffer is empty and the image does not cover it
                final Rectangle bounds = new Rectangle(0, 0, width, height);
                final ImageStruct whiteImage = new ImageStruct(bounds, -1, null);

                this.resetDisplayImage();

                displayBuffers[this.session.getSelectedBufferId()].add(whiteImage);
            }

            // put image to display
            this.session.drawImage(x, y, image);

            // Every drawn image is recorded, so later renders, restores and mirrors can reproduce
            // the buffer.
            displayBuffers[this.session.getSelectedBufferId()].add(new ImageStruct(x, y, image));

            if (destination.isForegroundBuffer()) {
                // During capture or retry, images drawn on the foreground must also reach the
                // buffer the pad draws the signature in, or they would not show up there.
                if (this.isCaptureInProgress() || this.isRetrying()) {
                    final int signingBufferId = this.getSigningBufferId();

                    if (this.session.getDevice().isHistoryBuffered()) {
                        // With omega buffering the image is written into the background buffer
                        // through this method again.
                        if (this.omegaBuffering) {
                            this.setImage(x, y, image, ImageMemory.requestBackgroundBuffer(this));
                        } else {
                            // Without omega buffering it is only recorded for the signing buffer;
                            // the device draws nothing there.
                            displayBuffers[signingBufferId].add(new ImageStruct(x, y, image));
                        }
                    } else if (this.isCaptureInProgress()) {
                        // While capturing, the image is drawn directly into the signing buffer.
                        this.selectBuffer(signingBufferId);
                        this.session.drawImage(x, y, image);
                    } else {
                        // While retrying, the drawn area is copied from the foreground into the
                        // signing buffer.
                        final Rectangle aw = new Rectangle(x, y, image.getWidth(), image.getHeight());
                        this.session.copyBuffer(signingBufferId, this.session.getForegroundBufferId(), x, y, aw);
                    }
                }

                // Some devices need the foreground selected again after drawing during capture.
                if (this.isCaptureInProgress() && this.session.getDevice().isReselectAfterDraw()) {
                    this.selectBuffer(this.session.getForegroundBufferId());
                }
            }

            if (this.isMirrorControlDisplay() && (destination.isForegroundBuffer() || destination.isOverlayBuffer())) {
                // With hotspot mirroring off, hotspot areas are blanked in the mirrored copy only.
                // The recorded image stays unchanged.
                if (!this.isMirrorHotSpots() && this.mirrorController.hasListeners()) {
                    image = this.mirrorImageWithHotSpots(x, y, image);
                }

                final PositionedImage i = new PositionedImage(x, y, image);
                this.mirrorController.imageChanged(i, destination.isOverlayBuffer());
            }
            return;
        }

        // Only RESERVED stores can be written. A locked store is rejected.
        if (memoryStates[destination.getId()] != MemoryState.RESERVED) {
            throw new IllegalArgumentException("cannot write to not reserved image store: " + destination.getId());
        }
        storeBuffers[destination.getId()].add(new ImageStruct(x, y, image));
    }

    /**
     * Writes an image into a display buffer of the device.
     *
     * @param bufferId the destination buffer
     * @param image the image to write
     * @param xPos the x offset to draw the image
     * @param yPos the y offset to draw the image
     */
    final synchronized void writeToBuffer(final int bufferId, BufferedImage image, final int xPos, final int yPos) throws SigPadException {
        // Same clipping as setImage, but against the buffer size instead of the memory size.
        final int width = this.getPad().getBufferWidth();
        final int height = this.getPad().getBufferHeight();

        final Point off = new Point(xPos, yPos);
        final Rectangle bb = new Rectangle(width, height);
        final Rectangle ri = new Rectangle(xPos, yPos, image.getWidth(), image.getHeight());
        final Rectangle result = new Rectangle();
        Rectangle2D.intersect(ri, bb, result);

        if (result.isEmpty()) {
            // nothing will be drawn!
            return;
        } else if (!result.equals(ri)) {
            // cut off the parts outside of the drawable area
            if (off.x < 0) {
                result.x = -off.x;
                off.x = 0;
            } else {
                result.x = 0;
            }

            if (off.y < 0) {
                result.y = -off.y;
                off.y = 0;
            } else {
                result.y = 0;
            }

            image = image.getSubimage(result.x, result.y, result.width, result.height);
        }

        // Buffer 2 is the buffer that setHotSpotStatusInternal draws overlay hotspots into. Images
        // written there are mirrored as overlay content even when it is not the shown buffer.
        final boolean overlay = (bufferId == 2);

        this.selectBuffer(bufferId);
        this.session.drawImage(off.x, off.y, image);
        displayBuffers[bufferId].add(new ImageStruct(off.x, off.y, image));

        if (this.isMirrorControlDisplay()) {
            if ((bufferId == this.session.getForegroundBufferId()) || overlay) {
                if (!this.isMirrorHotSpots() && this.mirrorController.hasListeners()) {
                    image = this.mirrorImageWithHotSpots(off.x, off.y, image);
                }

                final PositionedImage i = new PositionedImage(off.x, off.y, image);
                this.mirrorController.imageChanged(i, overlay);
            }
        }
    }

    /**
     * Writes an image into a reserved permanent image store without drawing it on the display.
     *
     * @param memoryId the image store identifier
     * @param frame the image to write
     * @param xPos starting horizontal position
     * @param yPos starting vertical position
     */
    final synchronized void writeToStore(final int memoryId, BufferedImage frame, final int xPos, final int yPos) {
        // Clipped to the display size; only the record changes, the device copy is updated when
        // the store is uploaded.
        final int width = this.getPad().getDisplayWidth();
        final int height = this.getPad().getDisplayHeight();

        final Point off = new Point(xPos, yPos);
        final Rectangle bb = new Rectangle(width, height);
        final Rectangle ri = new Rectangle(xPos, yPos, frame.getWidth(), frame.getHeight());
        final Rectangle result = new Rectangle();
        Rectangle2D.intersect(ri, bb, result);

        if (result.isEmpty()) {
            // nothing will be drawn!
            return;
        } else if (!result.equals(ri)) {
            // cut off the parts outside of the drawable area
            if (off.x < 0) {
                result.x = -off.x;
                off.x = 0;
            } else {
                result.x = 0;
            }

            if (off.y < 0) {
                result.y = -off.y;
                off.y = 0;
            } else {
                result.y = 0;
            }

            frame = frame.getSubimage(result.x, result.y, result.width, result.height);
        }

        // Checked after clipping, so an image lying completely outside the display returns without
        // the reservation check.
        if (memoryStates[memoryId] != MemoryState.RESERVED) {
            throw new IllegalArgumentException("cannot write to not reserved image store: " + memoryId);
        }
        storeBuffers[memoryId].add(new ImageStruct(off.x, off.y, frame));
    }

    /**
     * Sends the images of the iterator in a background thread to the given image memory.
     *
     * @param xOffset starting horizontal position
     * @param yOffset starting vertical position
     * @param tiles the images to send
     * @param memory the destination
     * @return a future to check if sending the images has finished
     */
    public synchronized LoadImageFuture setImage(final int xOffset, final int yOffset, final Iterator<BufferedImage> tiles,
            final ImageMemory memory) {
        final int memoryId = this.resolveBufferId(memory);
        final IteratorTileRenderer task = new IteratorTileRenderer(this, memoryId, tiles);
        // A permanent-store target keeps its tiles. Any other target is marked temporary.
        task.setTemporary(!memory.isPermanentStore());
        task.setX(xOffset);
        task.setY(yOffset);

        // One thread runs all uploads, so they reach the device in the order they were submitted.
        // closeDevice shuts it down and a new one is created here after a reopen.
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        return task.createFuture(this.executor.submit(task));
    }

    /**
     * Sends the images of the provider in a background thread to the given image memory.
     *
     * @param xOffset starting horizontal position
     * @param yOffset starting vertical position
     * @param provider the provider of the images
     * @param memory the destination
     * @return a future to check if sending the images has finished
     */
    public synchronized LoadImageFuture setImage(final int xOffset, final int yOffset, final ImageProvider provider,
            final ImageMemory memory) {
        final int memoryId = this.resolveBufferId(memory);
        final ImageProviderTileRenderer task = new ImageProviderTileRenderer(this, memoryId, provider);
        task.setTemporary(!memory.isPermanentStore());
        task.setX(xOffset);
        task.setY(yOffset);

        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }

        return task.createFuture(this.executor.submit(task));
    }

    /**
     * Returns a copy of the image with the hotspot areas cleared, or the image itself if no
     * hotspot lies within it.
     */
    private BufferedImage mirrorImageWithHotSpots(final int xOffset, final int yOffset, final BufferedImage image) {
        BufferedImage converted = null;
        Graphics2D graphics = null;

        for (final Hotspot i : hotspotRegistry.getHotSpots()) {
            final Rectangle hotSpotRectangle = i.getRectangle();

            // A hotspot counts as inside when its top-left corner lies in the image, edges
            // included. A hotspot that starts left of or above the image is not blanked.
            if ((hotSpotRectangle.x >= xOffset) && (hotSpotRectangle.x <= (xOffset + image.getWidth())) && (hotSpotRectangle.y >= yOffset)
                    && (hotSpotRectangle.y <= (yOffset + image.getHeight()))) {
                // The image is copied once, on the first hit. The caller's image, which may also
                // be recorded in a buffer, is never changed.
                if (converted == null) {
                    converted = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
                    graphics = converted.createGraphics();
                    graphics.drawImage(image, 0, 0, null);
                    graphics.setBackground(backgroundColor);
                }

                graphics.clearRect(hotSpotRectangle.x - xOffset, hotSpotRectangle.y - yOffset, hotSpotRectangle.width, hotSpotRectangle.height);
            }
        }

        if (graphics != null) {
            graphics.dispose();
        }

        if (converted != null) {
            return converted;
        }

        return image;
    }

    /**
     * Writes an image file into the foreground buffer.
     *
     * @param imageX x-offset of the image
     * @param imageY y-offset of the image
     * @param path path of the image file
     * @throws SigPadException if any internal error occurs
     * @throws IOException if the file could not be read
     */
    public synchronized void setImageFromFile(final int imageX, final int imageY, final String path) throws SigPadException, IOException {
        this.setImage(imageX, imageY, ImageIO.read(new File(path)));
    }

    /**
     * Writes an image file into the given image memory.
     *
     * @param imageX x-offset of the image
     * @param imageY y-offset of the image
     * @param path path of the image file
     * @param destination the image memory to write to
     * @throws SigPadException if any internal error occurs
     * @throws IOException if the file could not be read
     */
    public synchronized void setImageFromFile(final int imageX, final int imageY, final String path, final ImageMemory destination)
            throws SigPadException, IOException {
        this.setImage(imageX, imageY, ImageIO.read(new File(path)), destination);
    }

    /**
     * Copies the given image memory into the foreground buffer.
     *
     * @param source the source image memory
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setImageFromStore(final ImageMemory source) throws SigPadException {
        this.setImageFromStore(source, ImageMemory.requestForegroundBuffer(this), null);
    }

    /**
     * Copies a part of the given image memory into the foreground buffer.
     *
     * @param source the source image memory
     * @param imageRectangle the part to copy
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setImageFromStore(final ImageMemory source, final SigPadRectangle imageRectangle) throws SigPadException {
        this.setImageFromStore(source, ImageMemory.requestForegroundBuffer(this), imageRectangle);
    }

    /**
     * Copies the given image memory into the destination.
     *
     * @param source the source image memory
     * @param destination the destination image memory
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setImageFromStore(final ImageMemory source, final ImageMemory destination) throws SigPadException {
        this.setImageFromStore(source, destination, null);
    }

    /**
     * Copies the given image memory (or a part of it) into the destination.
     *
     * @param source the source image memory
     * @param destination the destination image memory
     * @param rect the part to copy or <code>null</code> for the whole source
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if source or destination is null or a permanent store is not
     * reserved
     */
    public synchronized void setImageFromStore(final ImageMemory source, final ImageMemory destination, final SigPadRectangle rect)
            throws SigPadException {
        if (source == null) {
            throw new IllegalArgumentException("source must not be null");
        } else if (destination == null) {
            throw new IllegalArgumentException("destination must not be null");
        } else if (source.equals(destination)) {
            // nothing to do
            return;
        }

        // Ids are resolved once; for alias memories they name the buffers current at the time of
        // the call.
        final int sourceBufferId = this.resolveBufferId(source);
        final int destBufferId = this.resolveBufferId(destination);

        // Display buffer source.
        if (!source.isPermanentStore()) {
            if (destination.isPermanentStore()) {
                if (memoryStates[destBufferId] != MemoryState.RESERVED) {
                    throw new IllegalArgumentException("cannot write to not reserved image store: " + destBufferId);
                }

                // Copying into a permanent store copies only the record. Clearing the cached hash
                // forces the next use to upload the store again.
                storeBuffers[destBufferId] = new OverlayLayer(displayBuffers[sourceBufferId]);
                memoryHashes[destBufferId] = null;
                return;
            }

            // A partial copy between display buffers is only done by devices that can copy a
            // rectangle between buffers.
            if ((rect != null) && (this.session.getDevice().supportsPartialStoreCopy() || getPad().isModelGamma() || getPad().isModelDelta()
                    || getPad().isModelAlpha())) {
                final Rectangle area = rect.toRectangle();
                // The area is copied to the same position in the destination.
                this.session.copyBuffer(destBufferId, sourceBufferId, area.x, area.y, area);
                BufferedImage image = displayBuffers[sourceBufferId].render(area).getImage();
                // The copied area is recorded with the source buffer id and its rendered content.
                displayBuffers[destBufferId].add(new ImageStruct(area, sourceBufferId, image));

                // delete all images that are covered by the copied area
                for (int i = 0; i < (displayBuffers[destBufferId].getStructs().size() - 1); i++) {
                    // The loop stops before the last entry, the one just added. Earlier entries
                    // lying completely inside the area are removed because they are hidden now.
                    if (area.contains(displayBuffers[destBufferId].getStructs().get(i).getBounds())) {
                        displayBuffers[destBufferId].remove(i);
                        i--;
                    }
                }

                // During capture the area is also copied into the signing buffer.
                if (this.isSigningBuffered() && destination.isForegroundBuffer()) {
                    final int signingBufferId = this.getSigningBufferId();
                    this.session.copyBuffer(signingBufferId, sourceBufferId, area.x, area.y, area);
                }

                if (this.isMirrorControlDisplay() && (image != null) && (destination.isForegroundBuffer() || destination.isOverlayBuffer())) {
                    if (!this.isMirrorHotSpots() && this.mirrorController.hasListeners()) {
                        image = this.mirrorImageWithHotSpots(area.x, area.y, image);
                    }
                    final PositionedImage i = new PositionedImage(area.x, area.y, image);
                    this.mirrorController.imageChanged(i, destination.isOverlayBuffer());
                }
                return;
            }

            // A full copy into the foreground shows the background buffer instead of copying
            // pixels.
            if (destination.isForegroundBuffer()) {
                final int backgroundId = this.session.getBackgroundBufferId();

                // Nothing happens if both ids already name the same buffer.
                if (backgroundId != this.session.getForegroundBufferId()) {
                    // On buffer-switching devices the sign buffer first gets the background
                    // content, so the pad shows the same image after the switch.
                    if (this.isSigningBuffered() && this.session.getDevice().isBufferSwitching()) {
                        this.copyBufferContent(backgroundId, this.getSigningBufferId());
                    }

                    // show the background buffer
                    this.session.setActiveBuffers(this.session.getSelectedBufferId(), backgroundId);

                    // Mirrors get the new shown buffer as one full update: a clear, the overlay
                    // and scroll position where they differ, then the recorded content.
                    if (this.isMirrorControlDisplay()) {
                        final int sourceId = this.session.getBackgroundBufferId();
                        final int foregroundId = this.session.getForegroundBufferId();

                        this.mirrorController.bufferCleared(false);

                        // send overlay
                        final Rectangle srcOverlay = this.session.getOverlayArea(sourceId);
                        final Rectangle mirrOverlay = this.session.getOverlayArea(foregroundId);
                        if (!SigPadUtils.isEqual(srcOverlay, mirrOverlay)) {
                            this.mirrorController.overlayChanged(mirrOverlay);
                        }

                        // send scrolling position
                        final Point srcScroll = this.session.getScrollPosition(sourceId);
                        final Point mirrScroll = this.session.getScrollPosition(foregroundId);
                        if (!srcScroll.equals(mirrScroll)) {
                            this.mirrorController.scrollChanged(mirrScroll.x, mirrScroll.y, srcScroll.x, srcScroll.y);
                        }

                        // send the content of the displayed buffer
                        final OverlayLayer buffer = this.displayBuffers[foregroundId];
                        if (!buffer.isEmpty()) {
                            this.mirrorController.imageChanged(buffer.renderAll(), false);
                        }
                    }

                    // keep the signature on the new buffer
                    if (this.isSigningBuffered() && !this.session.getDevice().isBufferSwitching()) {
                        // While retrying, the background content is only copied into the buffer
                        // now reported as background. Otherwise showBufferContent below redraws it
                        // there, so the signing buffer matches the shown one.
                        if (this.isRetrying()) {
                            this.copyBufferContent(backgroundId, this.session.getBackgroundBufferId());
                            return;
                        }
                        this.showBufferContent(backgroundId, this.session.getBackgroundBufferId());
                    }
                }
                return;
            }

            // A full copy between display buffers other than the foreground always copies the
            // foreground buffer into the background buffer, whatever source and destination were
            // passed.
            this.copyBufferContent(this.session.getForegroundBufferId(), this.session.getBackgroundBufferId());
            return;
        }

        // A store used as a source may be locked by a slide show but must have been reserved.
        if ((memoryStates[source.getId()] != MemoryState.RESERVED) && (memoryStates[source.getId()] != MemoryState.RESERVED_AND_LOCKED)) {
            throw new IllegalArgumentException("cannot write to not reserved image store: " + source.getId());
        }
        final int[] position = new int[2];
        // The store is uploaded first if its content changed since the last upload. position
        // receives the top left of its content.
        BufferedImage img = this.storeImageBuffer(source.getId(), position);

        // An empty store copies nothing.
        if (img == null) {
            // empty source
            return;
        }

        if (!destination.isPermanentStore()) {
            this.selectBuffer(destBufferId);

            // The copy is limited to the area both memories cover, and further to rect if given.
            Rectangle area = new Rectangle(source.getWidth(), source.getHeight())
                    .intersection(new Rectangle(destination.getWidth(), destination.getHeight()));
            if (rect != null) {
                area = area.intersection(rect.toRectangle());
            }

            // The device draws the store directly, so the image data is not sent again.
            this.session.drawStore(source.getId(), 0, area.x, area.y, area);

            // The destination record gets the copied part.
            final BufferedImage replacement = this.getStoreBuffer(source).copyTo(this.getDisplayBuffer(destination), area);

            // delete all images that are covered by the copied area
            for (int i = 0; i < (displayBuffers[this.session.getSelectedBufferId()].getStructs().size() - 1); i++) {
                if (area.contains(displayBuffers[this.session.getSelectedBufferId()].getStructs().get(i).getBounds())) {
                    displayBuffers[this.session.getSelectedBufferId()].remove(i);
                    i--;
                }
            }

            // write also into the buffer used during signing
            if (this.isSigningBuffered() && destination.isForegroundBuffer()) {
                final int backgroundId = this.session.getBackgroundBufferId();
                final int signingBufferId = this.getSigningBufferId();
                final int selectedId = this.session.getSelectedBufferId();
                // The signing buffer is selected only for this draw. The finally block reselects
                // the previous buffer even if drawing fails.
                this.selectBuffer(signingBufferId);
                try {
                    this.session.drawStore(source.getId(), 0, area.x, area.y, area);

                    // The store entry is only recorded when the signing buffer is the background
                    // buffer.
                    if (signingBufferId == backgroundId) {
                        displayBuffers[signingBufferId].add(new ImageStruct(area, source.getId(), replacement));
                    }
                } finally {
                    // restore selected buffer
                    this.selectBuffer(selectedId);
                }
            }

            if (this.isMirrorControlDisplay() && (destination.isForegroundBuffer() || destination.isOverlayBuffer())) {
                if (!this.isMirrorHotSpots() && this.mirrorController.hasListeners()) {
                    // The mirror receives the whole store image at its content position, not only
                    // the copied area.
                    img = this.mirrorImageWithHotSpots(position[0], position[1], img);
                }

                final PositionedImage i = new PositionedImage(position[0], position[1], img);
                this.mirrorController.imageChanged(i, destination.isOverlayBuffer());
            }
            return;
        }

        if (memoryStates[destination.getId()] != MemoryState.RESERVED) {
            throw new IllegalArgumentException("cannot write to not reserved image store: " + destination.getId());
        }
        // Store-to-store copies only the record. The destination is uploaded the next time it is
        // used, because its cached hash no longer matches.
        storeBuffers[destination.getId()] = new OverlayLayer(storeBuffers[source.getId()]);
    }

    /**
     * Draws the content of the image store into one image and sends it to the device, if its hash
     * differs from the stored one.
     *
     * @param memoryId the image store
     * @param pos receives the position of the image (can be null)
     * @return the image or null if the image store is empty
     */
    private BufferedImage storeImageBuffer(final int memoryId, final int[] pos) throws SigPadException {
        // An empty store returns null and is not uploaded.
        if (storeBuffers[memoryId].isEmpty()) {
            return null;
        }

        // The content bounding box of all recorded images, starting from the display size for the
        // minima and 0 for the maxima.
        int minX = this.getPad().getDisplayWidth();
        int minY = this.getPad().getDisplayHeight();
        int maxX = 0;
        int maxY = 0;

        for (final ImageStruct struct : storeBuffers[memoryId].getStructs()) {
            if (minX > struct.getX()) {
                minX = struct.getX();
            }
            if (minY > struct.getY()) {
                minY = struct.getY();
            }
            if (maxX < struct.getRight()) {
                maxX = struct.getRight();
            }
            if (maxY < struct.getBottom()) {
                maxY = struct.getBottom();
            }
        }

        // The content is composed on white inside its bounding box only. Example: images at (100,
        // 50, 200×100) and (150, 120, 50×50) give a 200×120 image at (100, 50).
        final BufferedImage memoryImg = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D g = memoryImg.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, memoryImg.getWidth(), memoryImg.getHeight());

        for (final ImageStruct struct : storeBuffers[memoryId].getStructs()) {
            final int x = struct.getX() - minX;
            final int y = struct.getY() - minY;
            g.drawImage(struct.getImage(), x, y, null);
        }

        g.dispose();

        // calculate hash
        final byte[] hash = SigPadUtils.toHash(this.drawOnDisplaySize(memoryImg, minX, minY));

        // The hash is taken over the image placed on a white display-sized canvas. Unchanged
        // content is not sent to the device again.
        if (!Arrays.equals(this.getMemoryHash(memoryId), hash)) {
            this.session.storeImage(memoryId, minX, minY, 1, memoryImg, hash);
            this.memoryHashes[memoryId] = hash;
        }

        // pos may be null when only the upload is wanted.
        if (pos != null) {
            pos[0] = minX;
            pos[1] = minY;
        }

        return memoryImg;
    }

    private BufferedImage drawOnDisplaySize(final BufferedImage img, final int x, final int y) {
        final int width = this.getPad().getDisplayWidth();
        final int height = this.getPad().getDisplayHeight();

        // Already display-sized images are returned as they are. Others are placed at (x, y) on a
        // white display-sized canvas, so equal content gives equal hashes.
        if ((img.getWidth() == width) && (img.getHeight() == height)) {
            return img;
        }

        final int bufferType = this.session.getDevice().getBufferImageType();
        final BufferedImage temp = new BufferedImage(width, height, bufferType);
        final Graphics2D tempGraphics = temp.createGraphics();
        try {
            tempGraphics.setBackground(Color.WHITE);
            tempGraphics.clearRect(0, 0, width, height);
            tempGraphics.drawImage(img, x, y, null);
        } finally {
            tempGraphics.dispose();
        }
        return temp;
    }

    /**
     * Sets the image shown in standby mode.
     *
     * @param frame the standby image
     * @throws UnsupportedOperationException if the device does not support a standby image
     * @throws IllegalStateException if there is no free image store
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setStandbyImage(final BufferedImage frame) throws SigPadException {
        // Throws before anything is changed if the device has no standby image.
        this.session.checkStandbyImageSupported();

        // Mirrors are told before the device, so they see the new image even if the upload fails.
        this.mirrorController.standbyImageChanged(frame);

        final BufferedImage displaySizedImg = this.drawOnDisplaySize(frame, 0, 0);
        final byte[] hash = SigPadUtils.toHash(displaySizedImg);

        // Sigma and zeta keep the standby image in store 0. Omega, gamma, delta and alpha use a
        // locked permanent store and a one-slide show.
        final boolean useCacheBuffers = this.getPad().isModelSigma() || this.getPad().isModelZeta();
        final boolean useBufferedFeatures = this.getPad().isModelOmega() || this.getPad().isModelGamma() || this.getPad().isModelDelta()
                || this.getPad().isModelAlpha();

        if (useCacheBuffers) {
            // Store 0 is only rewritten if its hash differs. The locks are released first.
            if (!Arrays.equals(this.getMemoryHash(0), hash)) {
                this.resetMemoryStates();

                this.session.storeImage(0, 0, 0, 1, displaySizedImg, hash);
                this.memoryHashes[0] = hash;
            }
        } else if (useBufferedFeatures) {
            boolean newImage = false;
            int buffId = 0;
            // A permanent store that already holds this image and is free or locked is reused
            // without an upload.
            for (final int id : this.session.getDevice().getPermanentMemoryIds()) {
                newImage = !Arrays.equals(this.getMemoryHash(id), hash);
                if (!newImage && ((this.memoryStates[id] == MemoryState.FREE) || (this.memoryStates[id] == MemoryState.LOCKED))) {
                    buffId = id;
                    break;
                }
            }

            // All stores are unlocked before the chosen one is locked again below.
            this.resetMemoryStates();

            if (newImage && (buffId == 0)) {
                // New images go into the first FREE store from id 1 upwards. That store is marked
                // RESERVED before the upload.
                for (int i = 1; i < this.memoryStates.length; i++) {
                    if (this.memoryStates[i] == MemoryState.FREE) {
                        buffId = i;
                        this.memoryStates[i] = MemoryState.RESERVED;
                        break;
                    }
                }
                // All stores in use: nothing was uploaded and the locks released above stay
                // released.
                if (buffId == 0) {
                    throw new IllegalStateException("There is no free memory to store a standby image.");
                }

                this.session.storeImage(buffId, 0, 0, 1, frame, hash);
                this.memoryHashes[buffId] = hash;
            }

            // configure slide show
            this.session.setMemoryLock(buffId, 1);
            // The store is locked, so the slide show can rely on it. The mask then contains only
            // this store.
            this.memoryStates[buffId] = MemoryState.LOCKED;
            this.lockedMemoryMask = 1 << buffId;

            // One-slide show: the first data byte is the store id, and the show starts on power-up
            // and close.
            final byte[] data = new byte[32];
            data[0] = (byte) buffId;
            this.session.configureSlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE, 0, 1, data);
        } else {
            throw new UnsupportedOperationException("This function is not supported by the connected device!");
        }
    }

    /**
     * Sets the image shown in standby mode for the given duration.
     *
     * @param frame the standby image
     * @param duration the display duration in milliseconds, limited to [100, 255000]
     * @throws IllegalStateException if there is no free image store
     * @throws SigPadException if any internal error occurs
     * @see #setStandbyImage(BufferedImage)
     */
    public synchronized void setStandbyImage(final BufferedImage frame, final int duration) throws SigPadException {
        this.session.checkStandbyImageSupported();

        // Duration is clamped to [100, 255000] ms: 50 becomes 100 and 300000 becomes 255000.
        final int len = Math.max(100, Math.min(255000, duration));
        final BufferedImage displaySizedImg = this.drawOnDisplaySize(frame, 0, 0);
        final byte[] hash = SigPadUtils.toHash(displaySizedImg);

        // Zeta shows store 0 for the duration and then turns the display off.
        if (this.getPad().isModelZeta()) {
            this.mirrorController.standbyImageChanged(frame);

            if (!Arrays.equals(this.getMemoryHash(0), hash)) {
                this.resetMemoryStates();

                this.session.storeImage(0, 0, 0, 1, displaySizedImg, hash);
                this.memoryHashes[0] = hash;
            }

            // Store 0 is addressed as a display-sized permanent memory.
            final PermanentImageMemory pim = new PermanentImageMemory(0, this.getPad().getDisplayWidth(), this.getPad().getDisplayHeight());

            final SlideShow ss = new SlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE);
            ss.displayImage(pim, len);
            ss.turnOffDisplay();

            this.session.configureSlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE, len, 1, ss.toBytes());
        } else if (this.session.getDevice().isExtendedSlideShowSupported()) {
            // On devices with extended slide shows, a free or locked store that already holds this
            // image is reused.
            this.mirrorController.standbyImageChanged(frame);

            int memoryId = -1;
            for (final int buffId : this.session.getDevice().getPermanentMemoryIds()) {
                if (((this.memoryStates[buffId] == MemoryState.FREE) || (this.memoryStates[buffId] == MemoryState.LOCKED))
                        && Arrays.equals(this.getMemoryHash(buffId), hash)) {
                    memoryId = buffId;
                    break;
                }
            }

            final ImageMemory im;
            // Otherwise the locks are released and a new store is requested. requestPermanentStore
            // returns a non-permanent memory when no store is free.
            if (memoryId == -1) {
                this.resetMemoryStates();

                im = ImageMemory.requestPermanentStore(this);
                if (!im.isPermanentStore()) {
                    throw new IllegalStateException("There is no free memory to store a standby image.");
                }
                this.setImage(0, 0, frame, im);
            } else {
                im = new PermanentImageMemory(memoryId, this.getPad().getDisplayWidth(), this.getPad().getDisplayHeight());
            }

            final SlideShow ss = new SlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE);
            ss.displayImage(im, len);
            ss.turnOffDisplay();

            // sends the slide show to the device and locks its images
            this.configSlideShow(ss);
        } else {
            // Devices without either feature fall back to the standby image without a duration.
            this.setStandbyImage(displaySizedImg);
        }
    }

    /**
     * Sets the image file shown in standby mode.
     *
     * @param fileName the image file
     * @throws IOException if the file could not be read
     * @throws SigPadException if any internal error occurs
     */
    @Deprecated
    public synchronized void setStandbyImageFromFile(final String fileName) throws IOException, SigPadException {
        setStandbyImage(readImage(fileName));
    }

    /**
     * Shows the standby image on the display.
     *
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void showStandbyImage() throws SigPadException {
        final PadInfo info = this.getPadInfo();
        final int memoryCount = this.session.getDevice().getMemoryCount();
        // The search starts at store 0 or at the device's first standby store.
        int memoryId = this.getPad().isModelAlpha() ? 0 : this.session.getDevice().getFirstFreeMemoryId();
        // Devices with a fixed or cached standby image always show store 0.
        if (!this.getPad().isModelSigma() && !this.getPad().isModelZeta()) {
            // Older firmware without a lock mask is searched store by store for the first locked
            // one. The search stops at the first UNAVAILABLE store or at the end of the stores.
            if (!info.isMinFirmware(1, 4) && !this.getPad().isModelGamma() && !this.getPad().isModelDelta() && !this.getPad().isModelAlpha()) {
                // find the first locked image store
                while (memoryId < memoryCount && !this.memoryStates[memoryId].isUnavailable()) {
                    // A store found locked on the device is marked LOCKED locally.
                    if (this.session.getMemoryLockState(memoryId) > 0) {
                        this.memoryStates[memoryId] = MemoryState.LOCKED;
                        break;
                    }
                    memoryId++;
                }
            } else {
                // The mask is read once from the device and then kept. Lock changes in this class
                // keep it up to date.
                if (this.lockedMemoryMask == -1) {
                    this.lockedMemoryMask = this.session.getMemoryLockState(-1);
                }
                for (; memoryId < memoryCount && !this.memoryStates[memoryId].isUnavailable(); memoryId++) {
                    // The first store with its bit set in the mask is the standby image.
                    if ((this.lockedMemoryMask & 1 << memoryId) != 0) {
                        this.memoryStates[memoryId] = MemoryState.LOCKED;
                        break;
                    }
                }
            }
        } else {
            memoryId = 0;
        }

        // No locked store was found: the stored image is restored instead and the mirrors are
        // cleared.
        if (memoryId < this.session.getDevice().getMemoryCount()) {
            this.session.checkStandbyImageSupported();
            final int bufferId = this.session.getForegroundBufferId();
            this.selectBuffer(bufferId);
            this.session.drawStore(memoryId, 0, 0, 0, null);
            this.setScrollPositionInternal(0, 0, bufferId);
            // The display record is emptied because the store content is not recorded as images.
            this.displayBuffers[this.session.getSelectedBufferId()].clear();
            this.mirrorController.standbyShown();
            return;
        }
        this.restoreDisplay(true, false, true);
    }

    /**
     * Reads an image file.
     *
     * @param fileName the image file
     * @return the image
     * @throws IOException if the file could not be read
     */
    @Deprecated
    public static BufferedImage readImage(final String fileName) throws IOException {
        // Checks existence, file type and readability first, so the caller gets a specific
        // message. ImageIO.read itself returns null for an unknown format.
        if (SigPadUtils.isStringEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty");
        }
        final File file = new File(fileName);
        if (!file.exists()) {
            throw new FileNotFoundException(fileName);
        }
        if (!file.isFile()) {
            throw new IOException("file '" + fileName + "' is not a file");
        }
        if (!file.canRead()) {
            throw new IOException("file '" + fileName + "' can not be read");
        }
        try {
            return ImageIO.read(file);
        } catch (final IOException e) {
            throw new IOException("error reading image file: " + file, e);
        }
    }

    /**
     * Reads an image from the stream.
     *
     * @param stream the image data
     * @return the image
     * @throws IOException if the data could not be read
     */
    @Deprecated
    public static BufferedImage readImage(final InputStream stream) throws IOException {
        try {
            return ImageIO.read(stream);
        } catch (final IOException e) {
            throw new IOException("error reading image data", e);
        }
    }

    /** HOTSPOT SETTINGS ********************************************************************* */

    public boolean isOmegaBuffering() {
        return omegaBuffering;
    }

    public void setOmegaBuffering(final boolean omegaBuffering) {
        this.omegaBuffering = omegaBuffering;
    }

    /**
     * Request if the LED default handling is active.
     *
     * @return <code>true</code> if the LED default handling is activated
     */
    public boolean isLedDefaultMode() {
        return ledDefaultMode;
    }

    /**
     * Activates or deactivates the LED default handling. It is active by default.
     *
     * @param ledDefaultMode the new LED mode
     */
    public void setLedDefaultMode(final boolean ledDefaultMode) {
        this.ledDefaultMode = ledDefaultMode;
    }

    /**
     * Determines, if the hotspot with the given id is inverted when pressed.
     *
     * @param id the hotspot id
     */
    public boolean getHotSpotInvertMode(final int id) {
        return this.hotspotRegistry.getHotSpot(id).isInvertMode();
    }

    /**
     * Enables or disables the inverting of the hotspot when pressed.
     *
     * @param invertMode if the hotspot should be inverted
     * @param id the hotspot id
     */
    public void setHotSpotInvertMode(final boolean invertMode, final int id) {
        hotspotRegistry.getHotSpot(id).setInvertMode(invertMode);
    }

    /**
     * Determines, if the hotspot with the given id is active.
     *
     * @param id the hotspot id
     */
    public boolean getHotSpotActiveMode(final int id) {
        return this.hotspotRegistry.getHotSpot(id).isActive();
    }

    /**
     * Activates or deactivates the hotspot.
     *
     * @param newActiveMode whether the hotspot should be active
     * @param id the hotspot id
     * @throws SigPadException if any internal error occurs
     */
    public void setHotSpotActiveMode(final boolean newActiveMode, final int id) throws SigPadException {
        final Hotspot hotspot = this.hotspotRegistry.getHotSpot(id);
        // Setting the current mode again does nothing.
        if (hotspot.isActive() == newActiveMode) {
            return;
        }

        // Released first, so a pressed, inverted hotspot is drawn normally again before it is
        // switched.
        releaseHotSpot(hotspot);

        this.hotspotRegistry.setActive(hotspot, newActiveMode);

        if (this.isMirrorControlDisplay() && this.isMirrorHotSpots()) {
            this.mirrorController.hotSpotChanged(hotspot);
        }
    }

    /**
     * Changes the status of the hotspot.
     *
     * @param id the hotspot id
     * @param newStatus the new status
     * @throws SigPadException if any internal error occurs
     */
    public void setHotSpotStatus(final int id, final HotSpotStatus newStatus) throws SigPadException {
        this.setHotSpotStatusInternal(this.hotspotRegistry.getHotSpot(id), newStatus);
    }

    private void setHotSpotStatusInternal(final Hotspot hotspot, final HotSpotStatus newStatus) throws SigPadException {
        // Inactive hotspots keep their status, and an unchanged status is ignored. This also stops
        // loops when releasing already released hotspots.
        if (!hotspot.isActive() || (hotspot.getStatus() == newStatus)) {
            return;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "change status of hotspot {0} from {1} to {2}", new Object[] {
                Integer.valueOf(hotspot.getId()), hotspot.getStatus(), newStatus
            });
        }

        // The highlight follows the new status. The old pressed flag is needed to detect press and
        // release changes for the listener.
        final boolean newHighlighted = newStatus.isHighlighted();
        final boolean wasPressed = hotspot.getStatus().isPressed();
        final boolean wasHighlighted = hotspot.getStatus().isHighlighted();

        hotspot.setStatus(newStatus);

        // Inverting only happens when the highlight actually changes, so the area is never
        // inverted twice in a row.
        if (hotspot.isInvertMode() && (hotspot.isHighlighted() != newHighlighted)) {
            final Rectangle area = hotspot.getRectangle();

            // History-buffered devices are not inverted on the device; only the state and the
            // mirror change.
            if (!session.getDevice().isHistoryBuffered()) {
                Rectangle drawArea;
                // Relative hotspots inside the overlay are inverted in buffer 2 at their own
                // coordinates. Otherwise they are shifted by the scroll position onto the
                // foreground buffer.
                if (hotspot.isFixed()) {
                    final Rectangle o = getOverlayArea();
                    if ((o != null) && o.contains(area)) {
                        this.selectBuffer(2);
                        drawArea = area;
                    } else {
                        this.selectBuffer(this.session.getForegroundBufferId());
                        drawArea = this.toScreenRect(area);
                    }
                } else {
                    this.selectBuffer(this.session.getForegroundBufferId());
                    drawArea = area;
                }
                this.session.invertArea(drawArea);

                // Same reselect rule as in setImage during capture.
                if (this.isCaptureInProgress() && this.session.getDevice().isReselectAfterDraw()) {
                    this.selectBuffer(this.session.getForegroundBufferId());
                }
            }

            hotspot.setHighlighted(newHighlighted);

            if (this.isMirrorControlDisplay() && this.isMirrorHotSpots()) {
                this.mirrorController.hotSpotChanged(hotspot);
            }
        }

        // The listener is only told about press changes that change the highlight too, in either
        // invert mode: a press lifted outside the hotspot (LEFT to INACTIVE) is no release.
        if ((hotSpotListener != null) && (wasPressed ^ newStatus.isPressed()) && (wasHighlighted != newHighlighted)) {
            hotSpotListener.pressHotSpot(hotspot.getId(), newStatus.isPressed());
        }

        // Highlighting a scroll hotspot starts scrolling in its direction. Any other status except
        // INACTIVE stops the scroll animation.
        if (hotspot.isScrollHotSpot()) {
            if (newHighlighted) {
                startAutoScroll(hotspot.getScrollDirection());
                return;
            }
            if (newStatus != HotSpotStatus.INACTIVE) {
                stopAutoScroll();
            }
        }
    }

    /**
     * Is the display mirrored to the registered {@link SigPadListener}s.
     *
     * @return whether the display is mirrored
     */
    public boolean isMirrorControlDisplay() {
        return this.mirrorControlDisplay;
    }

    /**
     * Enables or disables mirroring of the display to the registered listeners.
     *
     * @param mirrorControlDisplay enable or disable mirroring
     */
    public void setMirrorControlDisplay(final boolean mirrorControlDisplay) {
        this.mirrorControlDisplay = mirrorControlDisplay;
    }

    /**
     * Whether the hotspots are mirrored to the registered {@link SigPadListener}s.
     *
     * @return true if the hotspots are mirrored, otherwise false.
     */
    public boolean isMirrorHotSpots() {
        return mirrorHotSpots;
    }

    /**
     * Enables or disables the mirroring of hotspots. If disabled, only a placeholder is sent for
     * each hotspot.
     *
     * @param mirrorHotSpots enable or disable hotspot mirroring
     */
    public void setMirrorHotSpots(final boolean mirrorHotSpots) {
        this.mirrorHotSpots = mirrorHotSpots;
        // Turning hotspot mirroring off sends white placeholders for all current hotspots at once.
        if (this.isMirrorControlDisplay() && !this.mirrorHotSpots && this.mirrorController.hasListeners()) {
            // send placeholders for the current hotspots
            final Rectangle overlayArea = this.getOverlayArea();
            for (final Hotspot hotspot : hotspotRegistry.getHotSpots()) {
                boolean activeOverlay = false;
                // Relative hotspots are marked as overlay content when they are scroll hotspots or
                // an overlay exists. Absolute hotspots never are.
                if (hotspot.isFixed()) {
                    activeOverlay = hotspot.isScrollHotSpot() || (overlayArea != null);
                }

                mirrorRectangle(hotspot.getRectangle(), activeOverlay);
            }
        }
    }

    /**
     * Checks if a signature is currently captured.
     *
     * @return <code>true</code> if a signature capture is in progress.
     */
    public boolean isCaptureInProgress() {
        if (state == PadState.SIGNING) {
            return true;
        }
        return false;
    }

    private boolean isRetrying() {
        if (state == PadState.RETRYING) {
            return true;
        }
        return false;
    }

    /**
     * Checks if a capture or retry is active and images are also written into the signing buffer.
     */
    private boolean isSigningBuffered() {
        // True during capture or retry when images must also reach the signing buffer. That is the
        // case on devices without history buffering, or when omega buffering is on.
        if (this.isCaptureInProgress() || this.isRetrying()) {
            if (!this.session.getDevice().isHistoryBuffered() || this.omegaBuffering) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the font for the following text drawings.
     *
     * @param font the font to apply
     */
    public void setFont(final Font font) {
        if (font == null) {
            throw new NullPointerException("font should not be null!");
        }
        this.font = font;
    }

    /**
     * Gets the currently used font.
     *
     * @return the font used for writing text
     */
    public Font getFont() {
        return this.font;
    }

    /**
     * Sets the color of the text to write.
     *
     * @param color the color to use for text drawing
     */
    public void setTextColor(final Color color) {
        if (color == null) {
            throw new NullPointerException("color must not be null!");
        }
        this.textColor = color;
    }

    /**
     * Sets if the text to write should be underlined.
     *
     * @param underline used for font rendering
     */
    public void setTextUnderline(final boolean underline) {
        this.textUnderline = underline;
    }

    /**
     * Returns the signature data of the first window in ISO format.
     *
     * @return the ISO encoded biometric data
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized byte[] getSignatureIsoData() throws SignatureException {
        try {
            final byte[] sigData = getSignatureDataBytes();

            final SignatureDecoder d = new SignatureDecoder();
            d.setSkipHoveringPen(true);
            final SignatureData decoded = d.decode(sigData);

            // The encoding time is taken in UTC.
            final LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
            return new BiometricEncoder().encode(decoded, now);
        } catch (final Exception e) {
            throw new SignatureException("error encoding biometric data", e);
        }
    }

    /**
     * Returns the base64 encoded signature data of the first window.
     *
     * @return the base64 encoded string
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized String getSignatureData() throws SignatureException {
        return getSignatureData(false, 0);
    }

    /**
     * Returns the base64 encoded signature data of the first window.
     *
     * @param secure whether the data is encoded for the secure sign mode
     * @return the base64 encoded string
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized String getSignatureData(final boolean secure) throws SignatureException {
        return getSignatureData(secure, 0);
    }

    /**
     * Returns the base64 encoded signature data of the given window.
     *
     * @param secure whether the data is encoded for the secure sign mode
     * @param windowIndex the index of the signature window
     * @return the base64 encoded string
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized String getSignatureData(final boolean secure, final int windowIndex) throws SignatureException {
        return SigPadUtils.encodeBase64String(getSignatureDataBytes(secure, windowIndex));
    }

    /**
     * Returns the signature data of the first window.
     *
     * @return the signature data
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized byte[] getSignatureDataBytes() throws SignatureException {
        return getSignatureDataBytes(false, 0);
    }

    /**
     * Returns the signature data of the first window.
     *
     * @param secure whether the data is encoded for the secure sign mode
     * @return the signature data
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized byte[] getSignatureDataBytes(final boolean secure) throws SignatureException {
        return this.getSignatureDataBytes(secure, 0);
    }

    /**
     * Returns the signature data of the given window.
     *
     * @param windowIndex the index of the signature window
     * @return the signature data
     * @throws SignatureException if the data could not be encoded
     */
    public synchronized byte[] getSignatureDataBytes(final int windowIndex) throws SignatureException {
        return this.getSignatureDataBytes(false, windowIndex);
    }

    /**
     * Returns the signature data of the given window.
     *
     * @param secure whether the data is encoded for the secure sign mode
     * @param windowIndex the index of the signature window
     * @return the signature data
     * @throws SignatureException if the data could not be encoded or the secure sign mode is
     * active and <code>secure</code> is <code>false</code>
     */
    public synchronized byte[] getSignatureDataBytes(final boolean secure, final int windowIndex) throws SignatureException {
        try {
            // In secure sign mode only the secure encoding is allowed; the IllegalStateException
            // is wrapped in a SignatureException below.
            if (!secure && this.session.getDevice().isSecureSignMode()) {
                throw new IllegalStateException("secure sign mode is active");
            }

            // The flag is 16 for the secure encoding and 1 for plain data.
            final int formatFlags = secure ? SignatureData.FLAG_SECURE : SignatureData.FLAG_PLAIN;
            return new SignatureEncoder(this).encode(getSignaturePoints(windowIndex), windowIndex, formatFlags, "Signature-Secret");
        } catch (final Exception e) {
            throw new SignatureException("error encoding biometric data", e);
        }
    }

    /**
     * Returns the signature data of the first window converted with the given key.
     *
     * @param signingKey the key
     * @param hashAlgorithm the hash algorithm
     * @param algorithmOID the algorithm OID
     * @param imageBufferId the image buffer id
     * @return the converted signature data
     * @throws SignatureException if the data is invalid or incomplete
     */
    public synchronized String getSignatureData(final Key signingKey, final String hashAlgorithm, final String algorithmOID,
            final int imageBufferId) throws SignatureException {
        return this.getSignatureDataWithKey(signingKey, hashAlgorithm, algorithmOID, imageBufferId, 0);
    }

    /**
     * Returns the signature data of the given window converted with the given key.
     *
     * @param signingKey the key
     * @param hashAlgorithm the hash algorithm
     * @param algorithmOID the algorithm OID
     * @param imageBufferId the image buffer id
     * @param windowIndex the index of the signature window
     * @return the converted signature data
     * @throws SignatureException if the data is invalid or incomplete
     */
    public synchronized String getSignatureData(final Key signingKey, final String hashAlgorithm, final String algorithmOID,
            final int imageBufferId, final int windowIndex) throws SignatureException {
        return this.getSignatureDataWithKey(signingKey, hashAlgorithm, algorithmOID, imageBufferId, windowIndex);
    }

    /**
     * Returns the converted signature data of the first window without signing.
     *
     * @param imageBufferId the image buffer id
     * @return the converted signature data
     * @throws SignatureException if the data is invalid or incomplete
     */
    public synchronized String getSignatureData(final int imageBufferId) throws SignatureException {
        try {
            return this.getSignatureData(imageBufferId, null, null, 0);
        } catch (final SigPadException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the converted signature data of the given window without signing.
     *
     * @param imageBufferId the image buffer id
     * @param windowIndex the index of the signature window
     * @return the converted signature data
     * @throws SignatureException if the data is invalid or incomplete
     * @throws SigPadException if any internal error occurs
     */
    public synchronized String getSignatureData(final int imageBufferId, final int windowIndex) throws SignatureException, SigPadException {
        return this.getSignatureData(imageBufferId, null, null, windowIndex);
    }

    /**
     * Returns the converted signature data of the first window, signed by the device.
     *
     * @param imageBufferId the image buffer id
     * @param hashType the hash type
     * @param signatureMode the RSA scheme
     * @return the converted signature data
     * @throws SignatureException if the data is invalid or incomplete
     * @throws SigPadException if the data couldn't be signed
     */
    public synchronized String getSignatureData(final int imageBufferId, final HashType hashType, final RSAScheme signatureMode)
            throws SignatureException, SigPadException {
        return this.getSignatureData(imageBufferId, hashType, signatureMode, 0);
    }

    /**
     * Returns the converted signature data of the first window, signed by the device.
     *
     * @param imageBufferId the image buffer id
     * @param hashType the hash type
     * @param signatureMode the RSA scheme
     * @param addSigningCert whether the signing certificate is added
     * @return the converted signature data
     * @throws CertificateException if the signing certificate could not be read
     * @throws SignatureException if the data is invalid or incomplete
     * @throws SigPadException if the data couldn't be signed
     */
    public synchronized String getSignatureData(final int imageBufferId, final HashType hashType, final RSAScheme signatureMode,
            final boolean addSigningCert) throws CertificateException, SignatureException, SigPadException {
        return this.getSignatureData(imageBufferId, hashType, signatureMode, addSigningCert, 0);
    }

    /**
     * Returns the converted signature data of the given window, signed by the device.
     *
     * @param imageBufferIndex the image buffer id
     * @param hashType the hash type
     * @param signatureMode the RSA scheme
     * @param signatureWindowIndex the index of the signature window
     * @return the converted signature data
     * @throws SignatureException if the data is invalid or incomplete
     * @throws SigPadException if the data couldn't be signed
     */
    public synchronized String getSignatureData(final int imageBufferIndex, final HashType hashType, final RSAScheme signatureMode,
            final int signatureWindowIndex) throws SignatureException, SigPadException {
        try {
            return this.getSignatureData(imageBufferIndex, hashType, signatureMode, false, signatureWindowIndex);
        } catch (final CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the converted signature data of the given window, signed by the device if hash type
     * and scheme are given. The captured data of the window is deleted afterwards.
     *
     * @param imageBufferIndex the image buffer id
     * @param hashType the hash type
     * @param signatureScheme the RSA scheme
     * @param addSigningCert whether the signing certificate is added
     * @param signatureWindowIndex the index of the signature window
     * @return the converted signature data
     * @throws CertificateException if the signing certificate could not be read
     * @throws SignatureException if any error occurs
     * @throws SigPadException if any internal error occurs
     */
    public synchronized String getSignatureData(final int imageBufferIndex, final HashType hashType, final RSAScheme signatureScheme,
            final boolean addSigningCert, final int signatureWindowIndex) throws CertificateException, SignatureException, SigPadException {
        String hashTypeString;
        // Maps the index stored by startSignature back to its name: 1 = SHA-1, 2 = SHA-256, else
        // null.
        switch (this.hashAlgorithmIndex) {
            case 1:
                hashTypeString = "SHA-1";
                break;
            case 2:
                hashTypeString = "SHA-256";
                break;
            default:
                hashTypeString = null;
                break;
        }
        final String signingMode = null;
        // Signature data is only handed out after a capture that was not cancelled.
        if ((state == PadState.OFF) || (state == PadState.CANCELED)) {
            throw new IllegalStateException("No signature capture process was started.");
        } else if ((this.signaturePointLists[signatureWindowIndex] == null) || this.signaturePointLists[signatureWindowIndex].isEmpty()) {
            throw new IllegalStateException("Signature data not available");
        }

        // The data is always encoded for the secure mode here, whatever mode the device is in.
        final String data = getSignatureData(true, signatureWindowIndex);
        byte[] rsaSignature = null;
        byte[] padSigningCert = null;
        // The device only signs when both hash type and scheme are given. Otherwise the data is
        // converted unsigned.
        if ((hashType != null) && (signatureScheme != null)) {
            final PKCS1Signer signer = getPKCS1Signer();
            signer.setRSAScheme(signatureScheme);
            signer.setWindowId(signatureWindowIndex);
            rsaSignature = signer.sign(hashType);

            if (addSigningCert) {
                padSigningCert = getSigningCert().getEncoded();
            }
        }
        final String signatureData = this.convertSignatureData(signingMode, hashTypeString, imageBufferIndex, hashType, signatureScheme,
                rsaSignature, padSigningCert, data, getPad().getSerialNumber(), getPad().getModelName(), getPad().getVersion(), null);
        // The window's points are removed after a successful conversion, so each signature can be
        // converted only once. A failed conversion keeps them.
        this.signaturePointLists[signatureWindowIndex].clear();
        this.signatureTimeOffsets[signatureWindowIndex] = 0;
        return signatureData;
    }

    private String getSignatureDataWithKey(final Key signingKey, final String hashAlgorithm, final String algorithmOID,
            final int imageBufferId, final int windowIndex) throws SignatureException {
        if ((state == PadState.OFF) || (state == PadState.CANCELED)) {
            throw new IllegalStateException("No signature capture process was started.");
        } else if ((this.signaturePointLists[windowIndex] == null) || this.signaturePointLists[windowIndex].isEmpty()) {
            throw new IllegalStateException("Signature data not available");
        }

        final String returnValue = this.convertSignatureData(signingKey, hashAlgorithm, algorithmOID, imageBufferId,
                getSignatureData(false, windowIndex), getPad().getSerialNumber(), getPad().getModelName(), getPad().getVersion(), null);
        // As above: converting consumes the window's points.
        this.signaturePointLists[windowIndex].clear();
        this.signatureTimeOffsets[windowIndex] = 0;
        return returnValue;
    }

    /**
     * Decrypts the signature data of the given {@link XmlBiometricData} and keeps its meta data.
     *
     * @param biometricData the data with the encrypted signature data
     * @param privateKey the private key to decrypt the signature data
     * @return the {@link XmlBiometricData} with the decrypted signature data
     * @throws SignatureException if the biometric data could not be read
     * @throws KeyException if the key is not valid for the data
     */
    public static XmlBiometricData decryptSignatureData(final XmlBiometricData biometricData, final Key privateKey) throws SignatureException,
            KeyException {
        final String rawData = biometricData.getBiometric();
        // The decrypted result keeps the outer record's metadata, which the binary payload does
        // not contain.
        final XmlBiometricData result = SigPadApi.decryptSignatureData(rawData, privateKey);

        result.setContentLength(biometricData.getContentLength());
        result.setPadmodel(biometricData.getPadmodel());
        result.setMacaddress(biometricData.getMacaddress());
        result.setMachine(biometricData.getMachine());
        result.setHashType(biometricData.getHashType());
        result.setRSAScheme(biometricData.getRSAScheme());
        result.setRSASignature(biometricData.getRSASignature());
        result.setPadSigningCert(biometricData.getPadSigningCert());

        return result;
    }

    /**
     * Decrypts the base64 encoded signature data with the given private key.
     *
     * @param base64 the base64 encoded signature data
     * @param privateKey the private key to decrypt the signature data
     * @return the decrypted data
     * @throws SignatureException if the biometric data could not be read
     * @throws KeyException if the key is not valid for the data
     */
    public static XmlBiometricData decryptSignatureData(final String base64, final Key privateKey) throws SignatureException, KeyException {
        return decryptSignatureData(SigPadUtils.decodeBase64(base64), privateKey);
    }

    /**
     * Decrypts the signature data with the given private key.
     *
     * @param biometricData the biometric signature data
     * @param privateKey the private key to decrypt the signature data
     * @return the decrypted data
     * @throws SignatureException if the biometric data could not be read
     * @throws KeyException if the key is not valid for the data
     */
    public static XmlBiometricData decryptSignatureData(final byte[] biometricData, final Key privateKey) throws SignatureException,
            KeyException {
        // 1. read header
        LittleEndianReader reader = parseBiometricHeader(biometricData);
        // The header fields are read in this fixed order after the two bytes checked by
        // parseBiometricHeader. They are passed unchanged to the encoder below, so the output
        // keeps the original header.
        final short decodedHeaderVersion = reader.readShort();
        final short decodedHeaderFlags = reader.readShort();
        final short decodedHeaderSerialNumber = reader.readShort();
        final short decodedHeaderDate = reader.readShort();
        final int headerWidth = reader.readInt();
        final int headerHeight = reader.readInt();
        final short headerSampleTime = reader.readShort();
        // Four header bytes are skipped and not carried into the output.
        reader.setPosition(reader.getPosition() + 4); // skip header bytes
        final short decodedHeaderOptions = reader.readShort();

        // 2. read payload
        final byte[] payload = decodeBiometricPayload(biometricData, reader, decodedHeaderFlags);

        // 3. read the key length and the body length
        reader = new LittleEndianReader(payload);
        short encryptedKeyLength;
        int bodyLength;
        // Version 2 has an explicit key length and an unsigned body length. The body length must
        // match the remaining bytes exactly.
        final short payloadVersion = reader.readShort();

        if (payloadVersion == PureFacade.PAYLOAD_VERSION) {
            encryptedKeyLength = reader.readShort();
            bodyLength = (int) reader.readUnsignedInt();

            if (bodyLength != (payload.length - reader.getPosition() - encryptedKeyLength)) {
                throw new SignatureException("The biometric data is corrupt");
            }
        } else {
            // In the older layout the first short is the key length itself. Values 1 to 127 and
            // negative values are rejected, so only 0 (no key) or at least 128 bytes pass.
            if ((payloadVersion != 0) && (payloadVersion < 128)) {
                throw new SignatureException("The version of the embedded biometric data is not supported");
            }
            // old structure: the first value is the key length
            encryptedKeyLength = payloadVersion;
            bodyLength = reader.readInt();

            // Up to 0xFFFF remaining bytes the stored length must match. Above that the stored
            // value is not compared and the computed length is used.
            final int len = payload.length - reader.getPosition() - encryptedKeyLength;
            if (len <= 0xFFFF) {
                if (bodyLength != len) {
                    throw new SignatureException("The biometric data is corrupt");
                }
            } else {
                bodyLength = len;
            }
        }

        // read and decrypt the secret key
        byte[] secretKey = null;
        // Key length 0 means the body is not encrypted. privateKey may then be null and no AES key
        // is used below.
        if (encryptedKeyLength > 0) {
            if (privateKey == null) {
                throw new IllegalArgumentException("privateKey must not be null");
            }

            final byte[] raw = new byte[encryptedKeyLength];
            // The encrypted key is stored in reverse byte order, so the array is filled from its
            // end.
            for (int i = encryptedKeyLength - 1; i >= 0; i--) {
                raw[i] = reader.readByte();
            }

            secretKey = decryptBytes(raw, privateKey);

            // The decrypted secret must be exactly 32 bytes, the AES key used below. Any other
            // length counts as a failed decryption.
            if (secretKey.length != 32) {
                throw new SignatureException("Error while decrypting biometric data.");
            }

            // reverse the byte order
            for (int i = 0; i < (secretKey.length / 2); i++) {
                final byte temp = secretKey[i];
                final int opposite = secretKey.length - i - 1;
                secretKey[i] = secretKey[opposite];
                secretKey[opposite] = temp;
            }
        }

        // 4. copy data
        final byte[] body = Arrays.copyOfRange(payload, reader.getPosition(), bodyLength + reader.getPosition());

        // 5. check body header
        reader = new LittleEndianReader(body);
        // The body must start with the unsigned value 132.
        if (reader.readUnsignedInt() != 132L) {
            throw new SignatureException("The version of the embedded biometric data is not supported");
        }

        // Counts the body bytes after the 4-byte version field. After the meta block it is the
        // length of the log data at the end of the body.
        int remainingLength = bodyLength - 4;

        // 6. copy meta data
        byte[] metaData = Arrays.copyOfRange(body, reader.getPosition(), reader.getPosition() + 128);
        // The meta block is always 128 bytes. Example: a 1000-byte body leaves 996 - 128 = 868
        // bytes of log data, starting at offset 132.
        remainingLength -= metaData.length;

        SecretKeySpec spec = null;
        // The meta block is only decrypted when a key was present; without one it is read as plain
        // data. 128 bytes is a whole number of AES blocks, so NoPadding works.
        if (secretKey != null) {
            spec = new SecretKeySpec(secretKey, "AES/CBC/NoPadding");
            metaData = decryptBytes(metaData, spec);
        }

        reader = new LittleEndianReader(metaData);
        // Only meta data version 2 is supported.
        if (reader.readInt() != 2) {
            throw new SignatureException("The version of the embedded biometric data is not supported");
        }

        // 7. read meta data
        final long timestamp = reader.readLong();
        final int metaDataFlags = reader.readInt();
        // Only flag values 1 to 3 are accepted.
        if ((metaDataFlags <= 0) || (metaDataFlags > 3)) {
            throw new SignatureException("The version of the embedded biometric data is not supported");
        }

        final int sensorMaxX = reader.readInt();
        final int sensorMaxY = reader.readInt();
        final int displayWidth = reader.readInt();
        final int displayHeight = reader.readInt();
        final short sampleRate = reader.readShort();
        final short pressureLevels = reader.readShort();
        final int sensorOffsetX = reader.readInt();
        final int sensorOffsetY = reader.readInt();
        final int windowIndex = reader.readInt();
        final long deviceFlags = reader.readUnsignedInt();
        final int resolutionX = reader.readInt();
        final int resolutionY = reader.readInt();
        final int timeResolution = reader.readInt();
        final int rectLeft = reader.readInt();
        final int rectTop = reader.readInt();
        final int rectRight = reader.readInt();
        final int rectBottom = reader.readInt();
        final int pointSampleRate = reader.readInt();
        final int bioHashType = reader.readInt();
        final int docHashType = reader.readInt();

        // The document hash is stored in reverse byte order, like the key.
        final int docHashLength = reader.readInt();
        final byte[] docHash = new byte[docHashLength];
        for (int i = docHashLength - 1; i >= 0; i--) {
            docHash[i] = reader.readByte();
        }

        // The log data is the last remainingLength bytes of the body. Its hash is also the bio
        // hash set at the end.
        final byte[] logData = Arrays.copyOfRange(body, body.length - remainingLength, body.length);

        // 8. read log data
        reader = new LittleEndianReader(logData);
        final long padId = reader.readUnsignedInt();
        final long keyGenType = reader.readUnsignedInt();
        final long padFlags = reader.readUnsignedInt();
        final long majorVersion = reader.readUnsignedInt();
        final long minorVersion = reader.readUnsignedInt();

        final int modelType = SignatureData.getModelType(decodedHeaderVersion);
        final boolean isSes = PadDevice.isSecureModelType(modelType) || PadDevice.isCertifiedModelType(modelType)
                || PadDevice.isLegacyCertifiedModelType(modelType) && ((padFlags & 0x800L) == 0L);

        final List<Integer> samplePointCounts = new ArrayList<Integer>();

        // 9. copy encrypted sample points
        final ByteArrayOutputStream encryptedPoints = new ByteArrayOutputStream();

        // After five 4-byte header values the log data is a series of blocks. Each block is one
        // count byte followed by an encrypted block of 16, 32 or 48 bytes. The last 4 bytes are
        // never read as a block.
        while (reader.getPosition() < (remainingLength - 4)) {
            final int pointCount = reader.readUnsignedByte();
            samplePointCounts.add(Integer.valueOf(pointCount));

            byte[] enc;
            switch (pointCount) {
                case 1:
                    enc = new byte[16];
                    break;
                case 2:
                    enc = new byte[32];
                    break;
                case 3:
                case 4:
                    enc = new byte[48];
                    break;
                default:
                    enc = null;
                    break;
            }

            if ((enc == null) || (enc.length <= 0)) {
                continue;
            }
            // A block that would run past the usable data ends the loop instead of reading beyond
            // it.
            if (reader.getPosition() > (remainingLength - enc.length)) {
                break;
            }
            reader.read(enc, 0, enc.length);
            encryptedPoints.write(enc, 0, enc.length);
        }

        final XmlBiometricData outputData = new XmlBiometricData();

        // Without point blocks no biometric data is set, but the metadata below is still filled
        // in.
        if (encryptedPoints.size() > 0) {
            final byte[] decryptedSignatureData = decryptBytes(encryptedPoints.toByteArray(), spec);
            if (!SigPadUtils.isArrayNotEmpty(decryptedSignatureData)) {
                throw new SignatureException("Could not decrypt the data!");
            }

            try {
                final SignatureProcessor processor = new SignatureProcessor(windowIndex, sensorMaxX, sensorMaxY, displayWidth, displayHeight,
                        sensorOffsetX, sensorOffsetY, sampleRate, pressureLevels, deviceFlags, resolutionX, resolutionY, timeResolution);
                processor.setStrict(true);

                final ByteBuffer rawData = ByteBuffer.wrap(decryptedSignatureData);
                // Each decrypted point takes 12 bytes.
                final byte[] rawPoint = new byte[12];

                final List<SignaturePoint> points = new ArrayList<SignaturePoint>();
                int timeOffset = 0;
                final Rectangle signatureArea = new Rectangle(rectLeft, rectTop, rectRight - rectLeft, rectBottom - rectTop);

                for (final Integer count : samplePointCounts) {
                    final int samplePointCount = count;
                    for (int s = 0; s < samplePointCount; s++) {
                        rawData.get(rawPoint);
                        final SignaturePoint point = new SignaturePoint();

                        if (processor.decodePoint(rawPoint, point, pointSampleRate, signatureArea, isSes)) {
                            // Same restart rule as capture: the first time a time stamp goes
                            // backwards, the last time is added to all following points.
                            if ((timeOffset == 0) && !points.isEmpty() && (points.get(points.size() - 1).getTime() > point.getTime())) {
                                timeOffset = points.get(points.size() - 1).getTime();
                            }

                            // add time offset
                            point.setTime(point.getTime() + timeOffset);

                            points.add(point);
                        }
                    }

                    // skip the padding of the block
                    switch (samplePointCount) {
                        // Each block is padded to its encrypted size. 1 point is 12 + 4 = 16
                        // bytes, 2 points 24 + 8 = 32, 3 points 36 + 12 = 48, and 4 points fill 48
                        // bytes without padding.
                        case 1:
                            rawData.position(rawData.position() + 4);
                            break;
                        case 2:
                            rawData.position(rawData.position() + 8);
                            break;
                        case 3:
                            rawData.position(rawData.position() + 12);
                            break;
                        default:
                            break;
                    }
                }

                // Data whose blocks hold no valid point is rejected.
                if (points.isEmpty()) {
                    throw new SignatureException("This data doesn't include any signature data!");
                }

                // 10. repack points
                final SignaturePoint[] calculatedPoints = points.toArray(new SignaturePoint[points.size()]);

                // Re-encoded with the original header and sample time. The output is unencrypted,
                // with the same flag value getSignatureDataBytes uses for plain data.
                final SignatureEncoder encoder = new SignatureEncoder(decodedHeaderVersion, decodedHeaderSerialNumber, decodedHeaderDate,
                        headerWidth, headerHeight, decodedHeaderOptions);
                encoder.setSampleTime(headerSampleTime);

                outputData.setBiometric(SigPadUtils.encodeBase64String(encoder.encode(calculatedPoints, 0, SignatureData.FLAG_PLAIN, null)));
            } catch (final Exception ex) {
                throw new SignatureException("Could not convert biometric data", ex);
            }
        }

        if (docHash.length > 0) {
            outputData.setDocHash(SigPadUtils.toHexBinary(docHash));
        }
        // Codes 1 to 3 map to SHA-1, SHA-256 and SHA-512; any other code leaves the algorithm
        // unset.
        switch (docHashType) {
            case 1:
                outputData.setDocAlgorithm("SHA-1");
                break;
            case 2:
                outputData.setDocAlgorithm("SHA-256");
                break;
            case 3:
                outputData.setDocAlgorithm("SHA-512");
                break;
            default:
                break;
        }
        // Same code mapping for the biometric hash. An unset value skips the bio hash at the end.
        switch (bioHashType) {
            case 1:
                outputData.setBioAlgorithm("SHA-1");
                break;
            case 2:
                outputData.setBioAlgorithm("SHA-256");
                break;
            case 3:
                outputData.setBioAlgorithm("SHA-512");
                break;
            default:
                break;
        }

        // The stored time is in seconds; Date expects milliseconds.
        outputData.setTimestamp(new Date(timestamp * 1000L));
        outputData.setPadid(String.valueOf(padId));
        // Codes 0 to 2 are named; other values leave the field unset.
        switch ((int) keyGenType) {
            case 0:
                outputData.setKeyGen("Internal");
                break;
            case 1:
                outputData.setKeyGen("External");
                break;
            case 2:
                outputData.setKeyGen("Factory");
                break;
            default:
                break;
        }
        outputData.setPadVersion(majorVersion + "." + minorVersion);
        // The bio hash covers the log data. These are the same bytes that the HASH2 check in
        // verifySignatureData hashes from body offset 132.
        if (outputData.getBioAlgorithm() != null) {
            try {
                outputData.setBioHash(SecurityUtil.digestToHex(logData, outputData.getBioAlgorithm()));
            } catch (final NoSuchAlgorithmException e) {
                throw new IllegalStateException("Error while calculating biometric hash", e);
            }
        }

        return outputData;
    }

    private static byte[] decodeBiometricPayload(final byte[] biometricData, final LittleEndianReader reader, final short headerFlags) {
        // Flag 0x10 must be set. Flag 0x200 means the rest of the data is compressed.
        if ((headerFlags & SignatureData.FLAG_SECURE) == 0) {
            throw new IllegalArgumentException("The version of the biometric data is not supported");
        }

        if ((headerFlags & SignatureData.FLAG_COMPRESSED) == 0) {
            return Arrays.copyOfRange(biometricData, reader.getPosition(), biometricData.length);
        }
        // compressed payload
        final int position = reader.getPosition();
        return SigPadUtils.uncompress(biometricData, position, biometricData.length - position);
    }

    private static LittleEndianReader parseBiometricHeader(final byte[] biometricData) throws SignatureException {
        // validate data size
        if (biometricData.length < 28) {
            throw new SignatureException("biometric data is invalid or corrupted");
        }
        final LittleEndianReader reader = new LittleEndianReader(biometricData);

        final int formatVersion = reader.readUnsignedByte();
        reader.readUnsignedByte();
        if (formatVersion != SignatureData.FORMAT_VERSION) {
            throw new SignatureException("version '" + formatVersion + "' of the biometric data is not supported");
        }
        return reader;
    }

    /**
     * Verifies the signature data with the signing certificate contained in it.
     *
     * @param biometricData the signed data
     * @param documentHash the document hash
     * @return <code>true</code> if the signature is valid
     * @throws CertificateException if the signing certificate is missing or could not be read.
     * @throws SignatureException if the signature data is invalid.
     */
    public static boolean verifySignatureData(final XmlBiometricData biometricData, final byte[] documentHash) throws CertificateException,
            SignatureException {
        if (biometricData.getPadSigningCert() == null) {
            throw new CertificateException("signing certificate must not be null");
        }

        final X509Certificate certificate = KeyLoader.getX509Certificate(SigPadUtils.decodeBase64(biometricData.getPadSigningCert()));
        return SigPadApi.verifySignatureData(biometricData, (RSAPublicKey) certificate.getPublicKey(), documentHash);
    }

    /**
     * Verifies the signature data with the given public key.
     *
     * @param biometricData the signed data
     * @param key the key to verify the data with
     * @param documentHash the document hash
     * @return <code>true</code> if the signature is valid
     * @throws SignatureException if the signature data is invalid.
     */
    public static boolean verifySignatureData(final XmlBiometricData biometricData, final RSAPublicKey key, final byte[] documentHash)
            throws SignatureException {
        // The hash type name is upper-cased before lookup. An unknown name throws
        // IllegalArgumentException from valueOf.
        final HashType hashType = HashType.valueOf(biometricData.getHashType().toUpperCase());
        String algorithm;
        switch (hashType) {
            case HASH1:
                algorithm = biometricData.getDocAlgorithm();
                break;
            case HASH2:
                algorithm = biometricData.getBioAlgorithm();
                break;
            case COMBINATION:
                // For COMBINATION, document and biometric algorithm must agree when both are
                // present.
                if ((biometricData.getDocAlgorithm() != null) && (biometricData.getBioAlgorithm() != null)
                        && !biometricData.getDocAlgorithm().equals(biometricData.getBioAlgorithm())) {
                    throw new SignatureException("Invalid hash algorithms in XML");
                }
                algorithm = biometricData.getDocAlgorithm();
                break;
            default:
                algorithm = null;
                break;
        }
        // Without an algorithm in the record it is taken from the document hash length: 20 bytes
        // gives SHA-1, 32 SHA-256, 64 SHA-512. Other lengths fail.
        if (algorithm == null) {
            if (documentHash == null) {
                throw new SignatureException("Missing hash algorithms in XML");
            }

            // derive the algorithm from the hash length
            switch (documentHash.length) {
                case 20:
                    algorithm = "SHA-1";
                    break;
                case 32:
                    algorithm = "SHA-256";
                    break;
                case 64:
                    algorithm = "SHA-512";
                    break;
                default:
                    throw new SignatureException("Missing hash algorithms in XML");
            }
        }

        return SigPadApi.verifySignatureData(SigPadUtils.decodeBase64(biometricData.getBiometric()),
                SigPadUtils.decodeBase64(biometricData.getRSASignature()), key, documentHash, algorithm, hashType,
                SigPadApi.getRSAScheme(biometricData.getRSAScheme()));
    }

    /**
     * Verifies the base64 encoded signature data with the given key.
     *
     * @param biometricData the base64 encoded biometric data
     * @param signature the signature
     * @param key the key to verify the data
     * @param documentHash the document hash
     * @param hashAlg the hash algorithm
     * @param hashType the used hash type
     * @param scheme the used RSA scheme
     * @return <code>true</code> if the signature is valid
     * @throws SignatureException if the signature data is invalid.
     */
    public static boolean verifySignatureData(final String biometricData, final byte[] signature, final RSAPublicKey key,
            final byte[] documentHash, final String hashAlg, final HashType hashType, final RSAScheme scheme) throws SignatureException {
        return verifySignatureData(SigPadUtils.decodeBase64(biometricData), signature, key, documentHash, hashAlg, hashType, scheme);
    }

    /**
     * Verifies the signature data with the given key.
     *
     * @param biometricPayload the biometric data
     * @param signature the signature
     * @param key the key to verify the data
     * @param hash the document hash
     * @param hashAlg the hash algorithm
     * @param hashType the used hash type
     * @param scheme the used RSA scheme
     * @return <code>true</code> if the signature is valid
     * @throws SignatureException if the signature data is invalid.
     */
    public static boolean verifySignatureData(final byte[] biometricPayload, final byte[] signature, final RSAPublicKey key, final byte[] hash,
            final String hashAlg, final HashType hashType, final RSAScheme scheme) throws SignatureException {
        // 1. read header
        LittleEndianReader reader = parseBiometricHeader(biometricPayload);
        // The header version short is skipped; only the flags are needed.
        reader.readShort();
        final short decodedHeaderFlags = reader.readShort();

        reader.setPosition(reader.getPosition() + 20); // skip header bytes

        // 2. read payload
        final byte[] payload = decodeBiometricPayload(biometricPayload, reader, decodedHeaderFlags);

        // 3. read the key length and the body length
        reader = new LittleEndianReader(payload);
        short encryptedKeyLength;
        int bodyLength;
        final short payloadVersion = reader.readShort();

        if (payloadVersion == PureFacade.PAYLOAD_VERSION) {
            encryptedKeyLength = reader.readShort();
            bodyLength = (int) reader.readUnsignedInt();

            if (bodyLength != (payload.length - reader.getPosition() - encryptedKeyLength)) {
                throw new SignatureException("The biometric data is corrupt");
            }
        } else {
            if ((payloadVersion != 0) && (payloadVersion < 128)) {
                throw new SignatureException("The version of the embedded biometric data is not supported");
            }
            // old structure: the first value is the key length
            encryptedKeyLength = payloadVersion;
            bodyLength = reader.readInt();

            final int len = payload.length - reader.getPosition() - encryptedKeyLength;
            if (len <= 0xFFFF) {
                if (bodyLength != len) {
                    throw new SignatureException("The biometric data is corrupt");
                }
            } else {
                bodyLength = len;
            }
        }

        // The encrypted key is skipped without being read. Verification only needs the body, so no
        // private key is required.
        if (encryptedKeyLength > 0) {
            reader.setPosition(reader.getPosition() + encryptedKeyLength);
        }

        // 4. copy data
        final byte[] body = Arrays.copyOfRange(payload, reader.getPosition(), bodyLength + reader.getPosition());

        // 5. check body header
        reader = new LittleEndianReader(body);
        if (reader.readUnsignedInt() != 132L) {
            throw new SignatureException("The version of the embedded biometric data is not supported");
        }

        try {
            byte[] signedHash;
            switch (hashType) {
                case HASH1:
                    signedHash = hash;
                    break;
                case HASH2:
                    // The biometric hash covers the body after 132 bytes: the 4-byte version plus
                    // the 128-byte meta block.
                    signedHash = SecurityUtil.digest(Arrays.copyOfRange(body, 132, body.length), hashAlg);
                    break;
                case COMBINATION: {
                    // COMBINATION signs the biometric hash followed by the document hash. The XML
                    // variant below builds the same order from the stored hex values.
                    final byte[] biometricHash = SecurityUtil.digest(Arrays.copyOfRange(body, 132, body.length), hashAlg);
                    signedHash = new byte[hash.length + biometricHash.length];
                    System.arraycopy(biometricHash, 0, signedHash, 0, biometricHash.length);
                    System.arraycopy(hash, 0, signedHash, biometricHash.length, hash.length);
                    break;
                }
                default:
                    signedHash = null;
                    break;
            }

            return verifyRaw(signature, key, signedHash, hashAlg, scheme);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Error while calculating biometric hash", e);
        }
    }

    /**
     * Verifies the signature data with the hashes contained in it.
     *
     * @param biometricData the signed data
     * @param key the key to verify the data with
     * @return <code>true</code> if the signature is valid
     * @throws SignatureException if the signature data is invalid.
     */
    public static boolean verifySignatureData(final XmlBiometricData biometricData, final RSAPublicKey key) throws SignatureException {
        byte[] hash;
        String hashAlgorithm;
        switch (HashType.valueOf(biometricData.getHashType().toUpperCase())) {
            case HASH1:
                hash = SigPadUtils.parseHexBinary(biometricData.getDocHash());
                hashAlgorithm = biometricData.getDocAlgorithm();
                break;
            case HASH2:
                hash = SigPadUtils.parseHexBinary(biometricData.getBioHash());
                hashAlgorithm = biometricData.getBioAlgorithm();
                break;
            case COMBINATION: {
                final byte[] docHash = SigPadUtils.parseHexBinary(biometricData.getDocHash());
                final byte[] bioHash = SigPadUtils.parseHexBinary(biometricData.getBioHash());
                hash = new byte[docHash.length + bioHash.length];
                System.arraycopy(bioHash, 0, hash, 0, bioHash.length);
                System.arraycopy(docHash, 0, hash, bioHash.length, docHash.length);
                // Both algorithms must be identical, because one algorithm is used for the
                // combined hash.
                if (!biometricData.getDocAlgorithm().equals(biometricData.getBioAlgorithm())) {
                    throw new SignatureException("invalid hash algorithm entry in XML");
                }
                hashAlgorithm = biometricData.getDocAlgorithm();
                break;
            }
            default:
                throw new IllegalArgumentException("invalid hash type entry in XML: " + biometricData.getHashType());
        }
        try {
            return verifyRaw(SigPadUtils.decodeBase64(biometricData.getRSASignature()), key, hash, hashAlgorithm,
                    SigPadApi.getRSAScheme(biometricData.getRSAScheme()));
        } catch (final IllegalArgumentException ex) {
            throw new SignatureException("invalid biometric data", ex);
        }
    }

    private static boolean verifyRaw(final byte[] rsaData, final RSAPublicKey key, final byte[] hash, final String algorithm,
            final RSAScheme scheme) {
        Verifier v;
        switch (scheme) {
            // NO_OID and PKCS1 differ only in whether the algorithm name is passed to the
            // verifier.
            case NO_OID:
                v = new Pkcs1Verifier(hash, null);
                break;

            case PKCS1:
                v = new Pkcs1Verifier(hash, algorithm);
                break;

            case PSS: {
                Digest digest;
                Digest mgfDigest;
                // The algorithm name is matched case-insensitively. Only SHA-1, SHA-256 and
                // SHA-512 are accepted for PSS.
                if ("SHA-1".equalsIgnoreCase(algorithm)) {
                    digest = new SHA1Digest();
                    mgfDigest = new SHA1Digest();
                } else if ("SHA-256".equalsIgnoreCase(algorithm)) {
                    digest = new SHA256Digest();
                    mgfDigest = new SHA256Digest();
                } else if ("SHA-512".equalsIgnoreCase(algorithm)) {
                    digest = new SHA512Digest();
                    mgfDigest = new SHA512Digest();
                } else {
                    throw new IllegalArgumentException("invalid hashAlgorithm: " + algorithm);
                }

                // PSS uses the same hash for the MGF and a salt as long as the digest (32 bytes
                // for SHA-256), with trailer byte 0xBC. The same digest object serves as the
                // message digest and as the salt length source.
                v = new PssVerifier(new RSABlindedEngine(), digest, mgfDigest, digest.getDigestSize(), (byte) 0xBC, hash);
                break;
            }

            default:
                throw new IllegalArgumentException("invalid scheme: " + scheme);
        }

        // false marks the parameters as a public key.
        v.init(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
        return v.verify(rsaData);
    }

    /**
     * Helper to decrypt the signature data.
     */
    private static byte[] decryptBytes(final byte[] rawData, final Key key) throws SignatureException, KeyException {
        try {
            // The BouncyCastle provider is registered before every decryption.
            SecurityUtil.addBouncyCastleSecurityProvider();
            return SecurityUtil.decrypt(rawData, key);
        } catch (final InvalidKeyException ex) {
            // Order matters: InvalidKeyException is a GeneralSecurityException, so it must be
            // caught before the generic clause. Block and padding errors are reported as a key
            // that does not fit the data.
            throw new IllegalStateException("Please install policies that allow unlimited key length decryption!", ex);
        } catch (IllegalBlockSizeException | BadPaddingException ex) {
            throw new InvalidKeyException("biometric data could not be decrypted with the private key", ex);
        } catch (final GeneralSecurityException ex) {
            throw new SignatureException("error decrypting biometric data", ex);
        }
    }

    /**
     * Returns the number of captured points of the first signature window.
     *
     * @return the number of captured points
     */
    public synchronized int getSignatureCount() {
        return getSignatureCount(0);
    }

    /**
     * Returns the number of captured points of the given signature window.
     *
     * @param windowIndex the index of the signature window
     * @return the number of captured points
     */
    public synchronized int getSignatureCount(final int windowIndex) {
        if (this.signaturePointLists[windowIndex] == null) {
            return 0;
        }

        // Same secure-mode scaling as confirmSignatures. If the rate cannot be read, the raw point
        // count is returned.
        if (this.session.getDevice().isSecureSignMode()) {
            try {
                return this.signaturePointLists[windowIndex].size() * (this.getSampleRate() / 125);
            } catch (final Exception ignored) {
            }
        }

        return this.signaturePointLists[windowIndex].size();
    }

    private SignaturePoint[] getSignaturePoints(final int windowIndex) {
        // An unknown or unset window returns an empty array instead of failing.
        if ((this.signaturePointLists != null) && (this.signaturePointLists.length > windowIndex)
                && (this.signaturePointLists[windowIndex] != null)) {
            return this.signaturePointLists[windowIndex].toArray(new SignaturePoint[this.signaturePointLists[windowIndex].size()]);
        }
        return new SignaturePoint[0];
    }

    /**
     * Sets the listener for hotspot events.
     *
     * @param listener the listener or <code>null</code>
     */
    public void setHotSpotEventHandler(final HotspotListener listener) {
        this.hotSpotListener = listener;
    }

    /**
     * Adds a listener that is notified when the signature window changes.
     *
     * @param listener the listener
     */
    public synchronized void addSignatureWindowEventHandler(final SignatureWindowListener listener) {
        if (listener != null) {
            if (this.signatureWindowListeners == null) {
                this.signatureWindowListeners = new ArrayList<SignatureWindowListener>();
            }
            this.signatureWindowListeners.add(listener);
        }
    }

    /**
     * Removes the given signature window listener.
     *
     * @param listener the listener to remove
     */
    public synchronized void removeSignatureWindowEventHandler(final SignatureWindowListener listener) {
        if (this.signatureWindowListeners != null) {
            this.signatureWindowListeners.remove(listener);
        }
    }

    /**
     * Sets a new timer listener.
     *
     * @param listener used for timer events.
     */
    public void setTimerEventHandler(final TimerListener listener) {
        this.timerListener = listener;
    }

    /**
     * Adds a listener for the signature and mirror events.
     *
     * @param listener the listener
     */
    public synchronized void addSigPadListener(final SigPadListener listener) {
        this.mirrorController.addListener(listener);
    }

    /**
     * Removes a listener for the signature and mirror events.
     *
     * @param listener the listener
     */
    public synchronized void removeSigPadListener(final SigPadListener listener) {
        this.mirrorController.removeListener(listener);
    }

    /**
     * Returns the registered listeners.
     */
    public List<SigPadListener> getSigPadListeners() {
        return Collections.unmodifiableList(this.mirrorController.getListeners());
    }

    final void addListenerInternal(final SignatureInputTarget target) {
        this.mirrorController.addTarget(target);
        // New input targets start disabled while the driver blocks capture.
        target.setEnabled(!this.session.isCaptureBlocked());
    }

    final void removeListenerInternal(final SignatureInputTarget target) {
        this.mirrorController.removeTarget(target);
    }

    /**
     * Sends all new points to the listeners and resets the timer start time.
     */
    private void processPendingPoints() {
        try {
            // Runs on the device event thread. Errors go to the mirror listeners instead of being
            // thrown there.
            final SignaturePoint[] newPoints = collectNewPoints();
            // Any capture event counts as activity for the timer, even when no valid point was
            // added.
            pointsReceived = true;
            lastSampleMillis = System.currentTimeMillis();

            if (newPoints != null) {
                this.mirrorController.signaturePoints(this.currentWindowIndex, newPoints);
            }
        } catch (final Exception ex) {
            this.mirrorController.error(ex);
        }
    }

    /**
     * Returns the connected device object.
     */
    public SigPadDevice getPad() {
        return this.session.getDevice();
    }

    private PadInfo getPadInfo() {
        return this.session.getDevice().getPadInfo();
    }

    final PadDevice getInnerDevice() {
        return this.session.getDevice();
    }

    /**
     * Returns the bounds of the signature of the first window.
     *
     * @param coordinateMode 0 for display coordinates, otherwise relative to the signature window
     * @return the bounds of the signature
     */
    public SigPadRectangle getSignatureBounds(final int coordinateMode) {
        return this.getSignatureBounds(coordinateMode, 0);
    }

    /**
     * Returns the bounds of the signature of the given window.
     *
     * @param coordinateMode 0 for display coordinates, otherwise relative to the signature window
     * @param windowIndex the index of the signature window
     * @return the bounds of the signature
     */
    public SigPadRectangle getSignatureBounds(final int coordinateMode, final int windowIndex) {
        final SignaturePoint[] points = this.getSignaturePoints(windowIndex);

        // Minima start at the display size and maxima at 0. Points are converted to display
        // coordinates first.
        int minX = this.getPad().getDisplayWidth();
        int maxX = 0;
        int minY = this.getPad().getDisplayHeight();
        int maxY = 0;

        for (int i = 0; i < points.length; i++) {
            final int x1 = this.signatureProcessor.toDisplayX(points[i].getX());
            final int y1 = this.signatureProcessor.toDisplayY(points[i].getY());
            if (x1 > maxX) {
                maxX = x1;
            }
            if (x1 < minX) {
                minX = x1;
            }
            if (y1 > maxY) {
                maxY = y1;
            }
            if (y1 < minY) {
                minY = y1;
            }
        }
        // Mode 0 returns display coordinates; any other value returns coordinates relative to the
        // window.
        if (coordinateMode == 0) {
            return new SigPadRectangle(minX, minY, maxX - minX, maxY - minY, this);
        }
        return new SigPadRectangle(minX - this.signatureRectangles[windowIndex].x, minY - this.signatureRectangles[windowIndex].y,
                maxX - minX, maxY - minY, this);
    }

    /**
     * Configures a slide show with the given permanent image stores.
     *
     * @param startMode the slide show start mode
     * @param slideTime time to show each slide in milliseconds, range [100, 300000]
     * @param stores the image stores to include in the slide show
     * @throws IllegalArgumentException if any parameter is invalid
     * @throws SigPadException if any internal error occurs
     */
    public void configSlideShow(final SlideShowStartMode startMode, final int slideTime, final ImageMemory[] stores) throws SigPadException {
        // An empty store list or SIGPAD_SLIDE_NONE clears the slide show instead of configuring
        // one.
        this.session.checkSlideShowSupported();
        if (startMode == null) {
            throw new IllegalArgumentException("startMode must not be null");
        } else if (SigPadUtils.isArrayEmpty(stores) || (startMode == SlideShowStartMode.SIGPAD_SLIDE_NONE)) {
            this.clearSlideShow();
            return;
        }

        // One byte per slide, holding the store id; the count passed to the device is idx.
        final byte[] data = new byte[32];
        int idx = 0;

        final Set<Byte> toLock = new HashSet<Byte>();

        for (final ImageMemory store : stores) {
            if (!store.isPermanentStore()) {
                throw new IllegalArgumentException("only permanent stores can be used in slide shows");
            }

            final int memoryId = store.getId();
            // Store ids above 30 are rejected, which keeps 1 << id inside the positive int range
            // of the mask.
            if (memoryId > 30) {
                throw new IllegalArgumentException(String.format("invalid image store identifier '%d'. Identifier in [0, %d] expected",
                        Integer.valueOf(memoryId), Integer.valueOf(30)));
            }

            final MemoryState memoryState = this.memoryStates[memoryId];
            // Only reserved stores become slides. Other permanent stores are skipped without an
            // error.
            if ((memoryState == MemoryState.RESERVED) || (memoryState == MemoryState.RESERVED_AND_LOCKED)) {
                data[idx] = (byte) memoryId;
                idx++;
                toLock.add((byte) memoryId);
            }
        }

        // The slide time only matters when more than one slide is shown. It must then be in [100,
        // 300000] ms.
        if ((idx > 1) && ((slideTime < 100) || (slideTime > 300000))) {
            throw new IllegalArgumentException(String.format("invalid slideTime: %d. value in [%d, %d] expected.", Integer.valueOf(slideTime),
                    Integer.valueOf(100), Integer.valueOf(300000)));
        }

        // Each slide is uploaded if changed, then locked. Its state becomes RESERVED_AND_LOCKED so
        // it stays writable for this class.
        for (final Byte id : toLock) {
            final byte memoryId = id;
            this.storeImageBuffer(memoryId, null);
            this.storeImageBuffer(memoryId, null);
            this.session.setMemoryLock(memoryId, 1);
            this.memoryStates[memoryId] = MemoryState.RESERVED_AND_LOCKED;
            // An unknown mask (-1) stays unknown and is read from the device when needed.
            if (this.lockedMemoryMask != -1) {
                this.lockedMemoryMask |= (1 << memoryId);
            }
        }

        this.session.configureSlideShow(startMode, slideTime, idx, data);
    }

    /**
     * Configures the given slide show.
     *
     * @param show the slide show; an empty slide show clears the slide show
     * @throws SigPadException if any error occurs
     * @see #setStandbyImage(BufferedImage)
     */
    public synchronized void configSlideShow(final SlideShow show) throws SigPadException {
        // An empty show clears the slide show and unlocks the stores.
        if (show.isEmpty()) {
            this.clearSlideShow();
            return;
        }

        // Devices with extended slide shows take the instruction list itself, limited to the
        // device maximum.
        if (this.session.getDevice().isExtendedSlideShowSupported()) {
            this.session.checkExtendedSlideShowSupported();

            if (show.getInstructions().size() > this.session.getDevice().getMaxSlideShowInstructions()) {
                throw new IllegalArgumentException(String.format("The device supports maximal %d slide show instructions.",
                        this.session.getDevice().getMaxSlideShowInstructions()));
            }

            for (final ImageMemory store : SlideShow.getStoredImages(show)) {
                final int memoryId = store.getId();

                // Every stored image used by the show is uploaded if changed and then locked.
                this.storeImageBuffer(memoryId, null);
                this.session.setMemoryLock(memoryId, 1);
                this.memoryStates[memoryId] = MemoryState.RESERVED_AND_LOCKED;
                if (this.lockedMemoryMask != -1) {
                    this.lockedMemoryMask |= (1 << memoryId);
                }
            }

            // The time -1 is passed because every instruction carries its own time.
            final int showLength = show.getInstructions().size();
            final SlideShowStartMode startMode = show.getStartMode();
            final byte[] showBytes = show.toBytes();

            // each slide show instruction has its own time
            this.session.configureSlideShow(startMode, -1, showLength, showBytes);
        } else {
            // Other devices only get the slide stores. The duration of the first instruction
            // applies to all slides.
            final List<ImageMemory> slides = SlideShow.getSlides(show);

            final ImageMemory[] stores = slides.toArray(new ImageMemory[slides.size()]);

            SlideShowStartMode startMode = SlideShowStartMode.SIGPAD_SLIDE_NONE;
            int slideTime = 0;
            if (stores.length > 0) {
                startMode = show.getStartMode();
                slideTime = show.getInstructions().get(0).getDuration();
            }

            this.configSlideShow(startMode, slideTime, stores);
        }
    }

    /**
     * Disables the slide show and resets the memory locking.
     */
    private void clearSlideShow() throws SigPadException {
        // Unlocks all stores, then sends an empty show with a slide count of 0.
        this.resetMemoryStates();

        final byte[] data = new byte[32];
        this.session.configureSlideShow(SlideShowStartMode.SIGPAD_SLIDE_POWERUP_CLOSE, 0, 0, data);
    }

    /**
     * Generates a signing key with the given key length on the device.
     *
     * @param keyLen the key length
     * @param validUntil the end of the validity of the certificate
     * @param password the password
     * @throws SigPadException if any internal error occurs
     * @throws IllegalArgumentException if the key length is not valid
     * @throws UnsupportedOperationException if the key generation is not supported by the device
     * @see #setSigningCert(RSAPrivateCrtKey, X509Certificate, char[])
     * @see #getSigningCert()
     */
    public synchronized void generateSigningCert(final int keyLen, final Date validUntil, final char[] password) throws SigPadException {
        this.session.checkCryptoSupported();

        // The device decides which key lengths are valid. Length 0 is allowed even when key
        // generation is disabled.
        if (!this.session.getDevice().isValidKeyLength(keyLen)) {
            throw new IllegalArgumentException("keyLen is invalid!");
        } else if ((keyLen != 0) && !this.session.getDevice().isSigningKeyGeneratorEnabled()) {
            throw new UnsupportedOperationException("This function is not supported by the connected device!");
        }

        final byte[] validText = ByteUtils.encodeDate(validUntil);

        final int code = this.session.executeCryptoCommand(1, keyLen, null, 0, null, 0, validText, null, password);
        PadError.throwForCode(code);

        // the new key's length is kept
        if (keyLen != 0) {
            // The length is kept in bytes: 2048 bits gives 256.
            this.session.setKeyLength(keyLen / 8);
        }
    }

    /**
     * Sets the signing key and certificate.
     *
     * @param privateKey the private key
     * @param signingCert the certificate
     * @param password the password
     * @throws CertificateException if the certificate is invalid
     * @throws KeyException if the key is not valid
     * @throws SigPadException if any internal error occurs
     */
    public synchronized void setSigningCert(final RSAPrivateCrtKey privateKey, final X509Certificate signingCert, final char[] password)
            throws SigPadException, KeyException, CertificateException {
        this.session.setSigningCertWithKey(signingCert, privateKey, password);
    }

    /**
     * Sets the signing certificate for the signing key of the device.
     *
     * @param signingCert the signing certificate
     * @param password the password
     * @throws CertificateException if the certificate is invalid
     * @throws SigPadException if any internal error occurs
     */
    public void setSigningCert(final X509Certificate signingCert, final char[] password) throws CertificateException, SigPadException {
        this.session.setSigningCert(signingCert, password);
    }

    /**
     * Returns the current signing certificate.
     *
     * @return the signing certificate
     * @throws CertificateException if the certificate could not be read
     * @throws SigPadException if any internal error occurs
     */
    public synchronized X509Certificate getSigningCert() throws CertificateException, SigPadException {
        return this.session.getSigningCert();
    }

    /**
     * Returns the PKCS#10 certificate request for the signing key.
     *
     * @return the certificate request
     * @throws CertificateException if no certificate request is available
     * @throws SigPadException if any internal error occurs
     */
    public synchronized byte[] getSigningCsr() throws CertificateException, SigPadException {
        this.session.checkCryptoSupported();

        // get the length first
        final int csrLength = this.session.executeCryptoCommand(18, 0, null, 0, null, 0, null, Integer.valueOf(0), null);

        // A length of 0 from the first call means no request is available. The second call fills a
        // buffer of exactly that length.
        if (csrLength == 0) {
            throw new CertificateException("The required CSR is not available.");
        }

        final byte[] csr = new byte[csrLength];
        this.session.executeCryptoCommand(18, 0, null, 0, null, 0, csr, Integer.valueOf(csrLength), null);

        return csr;
    }

    /**
     * Signs the selected hash with the signing key of the device.
     *
     * @param hashType the hash type
     * @param scheme the RSA scheme
     * @return the signature
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS1Signer()
     */
    @Deprecated
    public synchronized byte[] signHash(final HashType hashType, final RSAScheme scheme) throws SigPadException {
        try {
            return signHashInternal(null, hashType, scheme, 0, false, false, false);
        } catch (final CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Signs the selected hash of the given window with the signing key of the device.
     *
     * @param hashType the hash type
     * @param scheme the RSA scheme
     * @param windowIndex the index of the signature window
     * @return the signature
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS1Signer()
     */
    @Deprecated
    public synchronized byte[] signHash(final HashType hashType, final RSAScheme scheme, final int windowIndex) throws SigPadException {
        try {
            return signHashInternal(null, hashType, scheme, windowIndex, false, false, false);
        } catch (final CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Signs the selected hash with the signing key of the device.
     *
     * @param hashType the hash type
     * @param scheme the RSA scheme
     * @param interruptible whether the signing can be cancelled
     * @return the signature
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS1Signer()
     */
    @Deprecated
    public synchronized byte[] signHash(final HashType hashType, final RSAScheme scheme, final boolean interruptible) throws SigPadException {
        try {
            return signHashInternal(null, hashType, scheme, 0, interruptible, false, false);
        } catch (final CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Signs the selected hash of the given window with the signing key of the device.
     *
     * @param hashType the hash type
     * @param scheme the RSA scheme
     * @param windowIndex the index of the signature window
     * @param interruptible whether the signing can be cancelled
     * @return the signature
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS1Signer()
     */
    @Deprecated
    public synchronized byte[] signHash(final HashType hashType, final RSAScheme scheme, final int windowIndex, final boolean interruptible)
            throws SigPadException {
        try {
            return signHashInternal(null, hashType, scheme, windowIndex, interruptible, false, false);
        } catch (final CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Signs the given hash with the signing key of the device.
     *
     * @param hash the hash to sign
     * @param scheme the RSA scheme
     * @return the signature
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS1Signer()
     */
    @Deprecated
    public synchronized byte[] signHash(final byte[] hash, final RSAScheme scheme) throws SigPadException {
        try {
            return signHashInternal(hash, null, scheme, 0, false, false, false);
        } catch (final CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Signs the given hash with the signing key of the device.
     *
     * @param hash the hash to sign
     * @param scheme the RSA scheme
     * @param interruptible whether the signing can be cancelled
     * @return the signature
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS1Signer()
     */
    @Deprecated
    public synchronized byte[] signHash(final byte[] hash, final RSAScheme scheme, final boolean interruptible) throws SigPadException {
        try {
            return signHashInternal(hash, HashType.HASH1, scheme, 0, interruptible, false, false);
        } catch (final CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Signs the given hash with PKCS#1 and returns it in PKCS#7 format.
     *
     * @param hash the hash to sign
     * @return the signed data
     * @throws CertificateException if the signing certificate could not be read
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS7Signer()
     */
    @Deprecated
    public byte[] signHash(final byte[] hash) throws CertificateException, SigPadException {
        return signHash(hash, false, false);
    }

    /**
     * Signs the given hash with PKCS#1 and returns it in PKCS#7 format.
     *
     * @param hash the hash to sign
     * @param interruptible whether the signing can be cancelled
     * @return the signed data
     * @throws CertificateException if the signing certificate could not be read
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS7Signer()
     */
    @Deprecated
    public byte[] signHash(final byte[] hash, final boolean interruptible) throws CertificateException, SigPadException {
        return signHash(hash, interruptible, false);
    }

    /**
     * Signs the given hash with PKCS#1 and returns it in PKCS#7 format.
     *
     * @param hash the hash to sign
     * @param interruptible whether the signing can be cancelled
     * @param detached selects the alternative PKCS#7 format
     * @return the signed data
     * @throws CertificateException if the signing certificate could not be read
     * @throws SigPadException if any internal error occurs
     * @see #getPKCS7Signer()
     */
    @Deprecated
    public byte[] signHash(final byte[] hash, final boolean interruptible, final boolean detached) throws CertificateException,
            SigPadException {
        return signHashInternal(hash, null, RSAScheme.PKCS1, 0, interruptible, true, detached);
    }

    /**
     * Sends the signing command to the device.
     *
     * @param hash the hash to sign or null to use the hash type
     * @param hashType the hash type
     * @param scheme the RSA scheme
     * @param windowIndex the index of the signature window
     * @param interruptible whether the signing can be cancelled
     * @param pkcs7 whether the signature is returned in PKCS#7 format
     * @param detached selects the alternative PKCS#7 format
     * @return the signature
     */
    @Deprecated
    private byte[] signHashInternal(final byte[] hash, final HashType hashType, final RSAScheme scheme, final int windowIndex,
            final boolean interruptible, final boolean pkcs7, final boolean detached) throws CertificateException, SigPadException {
        this.session.checkSigningSupported();
        // Device signing cannot run while a capture or retry is active.
        if ((state == PadState.SIGNING) || (state == PadState.RETRYING)) {
            throw new IllegalStateException("Signature capture process must not be active");
        }

        int rsaMode;
        // Each scheme maps to the mode number the device expects; any other scheme is rejected.
        switch (scheme) {
            case NO_OID:
                rsaMode = 3;
                break;
            case PKCS1:
                rsaMode = 2;
                break;
            case PSS:
                rsaMode = 1;
                break;
            default:
                throw new IllegalArgumentException("invalid scheme: " + scheme);
        }

        byte[] hashBytes = null;
        int inType;
        // An explicit hash is sent in reverse byte order. Without one the device signs a hash of
        // the captured data, selected by the hash type.
        if (hash != null) {
            inType = 11;
            hashBytes = SigPadUtils.reverseArray(hash);
        } else {
            switch (hashType) {
                case HASH1:
                    inType = 10;
                    break;
                case HASH2:
                    // Hash types that include the biometric hash fail with the hash mismatch
                    // recorded at confirmation. HASH1 is not affected.
                    if (this.hashCompareError != null) {
                        throw this.hashCompareError;
                    }
                    inType = 9;
                    break;
                case COMBINATION:
                    if (this.hashCompareError != null) {
                        throw this.hashCompareError;
                    }
                    inType = 8;
                    break;
                default:
                    throw new IllegalArgumentException("invalid type: " + hashType);
            }
        }

        try {
            // The signature buffer length comes from the driver.
            final byte[] signedBytes = new byte[this.session.getSignatureLength()];
            // The interruptible variant is only used when the device supports it; 65280 is added
            // to the mode. Only then can cancelSigning send its command.
            if (interruptible && this.getPad().isSignInterruptible()) {
                rsaMode += 65280;
                this.signHashActive = true;
            }
            // Without a hash, the window index goes into the length argument of the command.
            if (hashBytes == null) {
                this.session.executeCryptoCommand(inType, rsaMode, null, windowIndex, signedBytes, signedBytes.length, null, null, null);
            } else {
                this.session.executeCryptoCommand(inType, rsaMode, hashBytes, hashBytes.length, signedBytes, signedBytes.length, null, null,
                        null);
            }

            // PKCS#7 output takes two calls: the first passes length 0 and returns the size, the
            // second fills the buffer. detached selects the command variant.
            if (pkcs7) {
                final int code = detached ? 30 : 24;
                final int hashMode = SecurityUtil.getHashAlgorithm(hash);
                final byte[] signingCertBytes = this.getSigningCert().getEncoded();

                // get the length first
                final byte[] data = new byte[this.session.executeCryptoCommand(code, hashMode, signingCertBytes, signingCertBytes.length,
                        signedBytes, signedBytes.length, null, Integer.valueOf(0), null)];
                this.session.executeCryptoCommand(code, hashMode, signingCertBytes, signingCertBytes.length, signedBytes, signedBytes.length,
                        data, Integer.valueOf(data.length), null);
                return data;
            }
            // The device returns the signature in reverse byte order.
            return SigPadUtils.reverseArray(signedBytes);
        } catch (final CertificateEncodingException ex) {
            throw new CertificateException("Signing certificate could not be encoded.", ex);
        } finally {
            // Cleared on every exit, so cancelSigning is not sent after the command ended.
            this.signHashActive = false;
        }
    }

    /**
     * Cancels an active interruptible signing process.
     *
     * @throws SigPadException if any internal error occurs
     */
    @Deprecated
    public synchronized void cancelSigning() throws SigPadException {
        // Only sent while an interruptible signing command is running.
        if (this.signHashActive) {
            PadError.throwForCode(this.session.executeCryptoCommand(25, 0, null, 0, null, 0, null, null, null));
        }
    }

    /**
     * Sets the certificate whose public key is used to encrypt the signature data.
     *
     * @param cert the encryption certificate
     * @param password the password
     * @throws SigPadException if any internal error occurs
     * @throws UnsupportedOperationException if the device can not store an encryption key
     */
    public synchronized void setEncryptionCert(final X509Certificate cert, final char[] password) throws SigPadException {
        PadSession.checkWindows();

        // The device must be able to store an encryption key.
        if (!this.session.getDevice().isEncryptionKeyStorable()) {
            throw new UnsupportedOperationException("This function is not supported by the connected device!");
        }

        byte[] pubKey = null;
        byte[] id = null;
        try {
            final RSAKey k = (RSAKey) cert.getPublicKey();
            pubKey = ByteUtils.toPublicKeyBlob(k);

            final String idString = SecurityUtil.getId(cert, session.getDevice().getCertIdMode());

            // add a zero terminator
            final byte[] rawId = idString.getBytes(StandardCharsets.UTF_16LE);
            // The id is sent as UTF-16LE followed by two zero bytes as terminator. Example: "AB"
            // is 4 bytes plus 2, giving 6 bytes.
            id = Arrays.copyOf(rawId, rawId.length + 2);

            this.session.executeCryptoCommand(22, 0, pubKey, 0, null, 0, id, Integer.valueOf(id.length), password);

            this.encryptionKeyBytes = SecurityUtil.getKeyLength(k);
            this.encryptionCertId = idString;
        } catch (final STPadException e) {
            // A PROTOCOL error leads to erasing the stored key once and sending the new key again.
            // Any other error is rethrown unchanged.
            if (PadError.PROTOCOL.matchesCode(e.getErrorCode())) {
                // erase the old key and try again
                eraseEncryptionCert(null);

                this.session.executeCryptoCommand(22, 0, pubKey, 0, null, 0, id, Integer.valueOf(id.length), password);
                return;
            }
            throw e;
        } catch (final IOException e) {
            throw new IllegalArgumentException("Error creating Windows CryptoAPI PUBLICKEYBLOB from certificate key", e);
        } finally {
            // The key blob is wiped on every exit.
            SigPadUtils.clearArray(pubKey);
        }
    }

    /**
     * Erases the encryption key from the device.
     *
     * @param password the password (optional)
     * @throws SigPadException if any error occurs
     */
    public synchronized void eraseEncryptionCert(final char[] password) throws SigPadException {
        byte[] data = null;
        try {
            this.session.checkCryptoSupported();

            data = new byte[1172];
            Arrays.fill(data, 0, 16, (byte) 0);
            Arrays.fill(data, 16, 276, (byte) 0xFF);
            Arrays.fill(data, 276, 1172, (byte) 0);

            PadError.throwForCode(this.session.executeCryptoCommand(22, 0, data, 0, null, 0, null, Integer.valueOf(0), password));

            // reset fields for rereading from the device
            this.encryptionKeyBytes = 0;
            this.encryptionCertId = null;
        } finally {
            SigPadUtils.clearArray(data);
        }
    }

    /**
     * Returns the id of the encryption certificate stored on the device.
     *
     * @return the id of the encryption certificate
     * @throws SigPadException if no encryption key is stored or any internal error occurs
     */
    public synchronized String getEncryptionCertId() throws SigPadException {
        if (this.encryptionCertId == null) {
            this.session.checkCryptoSupported();

            // get the length first
            final int idLen = this.session.executeCryptoCommand(7, 0, null, 0, null, 0, null, Integer.valueOf(0), null);
            // Length 0 means no encryption key is stored.
            if (idLen == 0) {
                throw PadError.RSANOKEY.toException();
            }

            final byte[] idBytes = new byte[idLen];
            this.session.executeCryptoCommand(7, 0, null, 0, null, 0, idBytes, Integer.valueOf(idBytes.length), null);

            // remove the terminating character
            final String id = new String(idBytes, StandardCharsets.UTF_16LE);
            // The returned bytes end with the zero terminator. Decoded as UTF-16LE, that is one
            // trailing character, which is removed. Example: 6 bytes give "AB\0", then "AB".
            this.encryptionCertId = id.substring(0, id.length() - 1);
        }
        return this.encryptionCertId;
    }

    /** USED TOOLS AND SETTINGS ************************************************************* */

    private int getEncryptionKeyBytes() throws SigPadException {
        // Read once and cached until the next open or erase.
        if (this.encryptionKeyBytes == 0) {
            this.session.checkCryptoSupported();
            this.session.executeCryptoCommand(7, 0, null, 0, null, 0, null, Integer.valueOf(0), null);

            final int bits = this.session.executeCryptoCommand(17, 0, null, 0, null, 0, null, Integer.valueOf(0), null);
            if (bits == 0) {
                throw PadError.RSANOKEY.toException();
            }

            // The device reports bits. Example: 2048 gives 256 bytes.
            this.encryptionKeyBytes = bits / 8;
        }
        return this.encryptionKeyBytes;
    }

    /**
     * Returns the encryption data of the given window; the data of all windows is read from the
     * device on first access and each entry is handed out once.
     */
    final PureFacade takePureFacade(final int windowIndex) throws SigPadException {
        // All windows are read from the device on first access, together with the key shared by
        // all entries.
        if (this.pureFacades == null) {
            final byte[] key = new byte[this.getEncryptionKeyBytes()];

            PadError.throwForCode(this.session.executeCryptoCommand(13, 0, null, 0, key, this.getEncryptionKeyBytes(), null, null, null));

            this.pureFacades = new PureFacade[this.signaturePointLists.length];
            for (int i = 0; i < this.pureFacades.length; i++) {
                // get the length first
                final int facadeLength = this.session.executeCryptoCommand(14, 0, null, i, null, 0, null, Integer.valueOf(0), null);
                // Length 0 for any window means no session was started on the device.
                if (facadeLength == 0) {
                    throw PadError.NOSESSIONSTARTED.toException();
                }

                final byte[] facadeBytes = new byte[facadeLength];
                this.session.executeCryptoCommand(14, 0, null, i, null, 0, facadeBytes, Integer.valueOf(facadeBytes.length), null);

                this.pureFacades[i] = new PureFacade(facadeBytes, key);
            }
        }

        // use entry and remove afterwards
        final PureFacade p = this.pureFacades[windowIndex];
        // Each entry can be taken only once. Taking the same window again returns null until all
        // windows were taken and the array is read anew.
        this.pureFacades[windowIndex] = null;

        // remove complete array if all entries were used
        boolean clear = true;
        for (final PureFacade f : this.pureFacades) {
            if (f != null) {
                clear = false;
                break;
            }
        }

        // Once every entry was handed out, the next call reads fresh data from the device.
        if (clear) {
            this.pureFacades = null;
        }
        return p;
    }

    /**
     * Selects the buffer the following drawing operations are written to.
     */
    private void selectBuffer(final int bufferId) throws SigPadException {
        // Only switches when needed. The foreground stays shown and only the drawing target
        // changes.
        if (bufferId != this.session.getSelectedBufferId()) {
            this.session.setActiveBuffers(bufferId, this.session.getForegroundBufferId());
        }
    }

    /**
     * Copies the content of one display buffer into another.
     *
     * @param fromId the source buffer
     * @param toId the destination buffer
     */
    private void copyBufferContent(final int fromId, final int toId) throws SigPadException {
        final OverlayLayer from = this.displayBuffers[fromId];
        final OverlayLayer to = this.displayBuffers[toId];

        // Copying a buffer onto itself, or onto one with an equal record, does nothing.
        if (from.equals(to)) {
            return;
        }

        // History-buffered devices cannot copy buffers, so the target is redrawn from the source
        // record.
        if (this.session.getDevice().isHistoryBuffered()) {
            this.selectBuffer(toId);

            // The target only needs clearing when no source image covers the whole buffer.
            Rectangle clearArea = new Rectangle(this.getPad().getBufferWidth(), this.getPad().getBufferHeight());
            for (final ImageStruct i : from.getStructs()) {
                if (i.getBounds().contains(clearArea)) {
                    // a full screen image covers the buffer ==> clean up not needed
                    clearArea = null;
                    break;
                }
            }

            if (clearArea != null) {
                // Firmware from 1.1 on clears with one command. Older firmware overwrites each old
                // image with white.
                if (this.getPad().isMinVersion(1, 1)) {
                    this.session.clearDisplay(Color.WHITE);
                } else {
                    // overwrite the old images with white
                    for (final ImageStruct struct : to.getStructs()) {
                        // The old record's images are painted white in place; the record is
                        // replaced by a copy of the source at the end.
                        BufferedImage img = struct.getImage();
                        if (img == null) {
                            img = SigPadUtils.getImage(struct.getWidth(), struct.getHeight(), Color.WHITE);
                        } else {
                            final Graphics2D g2d = img.createGraphics();
                            g2d.setBackground(Color.WHITE);
                            g2d.clearRect(0, 0, img.getWidth(), img.getHeight());
                            g2d.dispose();
                        }
                        this.session.drawImage(struct.getX(), struct.getY(), img);
                    }
                }
            }

            for (final ImageStruct struct : from.getStructs()) {
                if (struct.getStoreId() >= 0) {
                    this.session.drawStore(struct.getStoreId(), 0, struct.getX(), struct.getY(), struct.getBounds());
                } else if (struct.getImage() != null) {
                    this.session.drawImage(struct.getX(), struct.getY(), struct.getImage());
                }
            }
        } else {
            // Other devices copy the whole buffer on the device.
            this.session.copyBuffer(toId, fromId, 0, 0, null);
        }

        // The target record becomes a copy of the source record.
        this.displayBuffers[toId] = new OverlayLayer(from);
    }

    /**
     * Redraws the content of one display buffer into another.
     *
     * @param fromId the source buffer
     * @param toId the destination buffer
     */
    private void showBufferContent(final int fromId, final int toId) throws SigPadException {
        final OverlayLayer from = this.displayBuffers[fromId];
        final OverlayLayer to = this.displayBuffers[toId];

        this.selectBuffer(toId);

        // Like copyBufferContent, but the test uses the display bounds, and the clear command is
        // used except on history-buffered devices before firmware 1.1.
        Rectangle clearArea = this.getPadInfo().getSizeRectangle();

        if (!from.isEmpty()) {
            for (final ImageStruct i : from.getStructs()) {
                if (i.getBounds().contains(clearArea)) {
                    // a full screen image covers the buffer ==> clean up not needed
                    clearArea = null;
                    break;
                }
            }
        }

        if (clearArea != null) {
            if (this.session.getDevice().isHistoryBuffered() && !this.getPad().isMinVersion(1, 1)) {
                if (!to.isEmpty()) {
                    // overwrite the old images with white
                    for (final ImageStruct struct : to.getStructs()) {
                        BufferedImage img = struct.getImage();
                        if (img == null) {
                            img = SigPadUtils.getImage(struct.getWidth(), struct.getHeight(), Color.WHITE);
                        } else {
                            final Graphics2D g2d = img.createGraphics();
                            g2d.setBackground(Color.WHITE);
                            g2d.clearRect(0, 0, img.getWidth(), img.getHeight());
                            g2d.dispose();
                        }
                        this.session.drawImage(struct.getX(), struct.getY(), img);
                    }
                }
            } else {
                this.session.clearDisplay(Color.WHITE);
            }
        }

        if (!from.isEmpty()) {
            for (final ImageStruct struct : from.getStructs()) {
                if (struct.getStoreId() >= 0) {
                    this.session.drawStore(struct.getStoreId(), 0, struct.getX(), struct.getY(), struct.getBounds());
                } else if (struct.getImage() != null) {
                    this.session.drawImage(struct.getX(), struct.getY(), struct.getImage());
                }
            }
        }

        // The target record becomes a copy of the source record.
        this.displayBuffers[toId] = new OverlayLayer(from);
    }

    /**
     * Unlocks the image stores.
     */
    private void resetMemoryStates() throws SigPadException {
        // These devices have a lock mask. One call unlocks all stores, and each local state drops
        // its lock.
        if (this.session.getDevice().isModelZeta() || this.session.getDevice().getPadInfo().isMinFirmware(1, 4)
                || this.session.getDevice().isModelGamma() || this.session.getDevice().isModelDelta() || this.session.getDevice().isModelAlpha()) {

            // The call is skipped when the mask is already known to be empty.
            if (this.lockedMemoryMask != 0) {
                this.session.setMemoryLock(-1, 0);
                this.lockedMemoryMask = 0;
            }

            for (final int buffId : this.session.getDevice().getPermanentMemoryIds()) {
                this.memoryStates[buffId] = this.memoryStates[buffId].unlocked();
            }
        } else if (!this.getPad().isModelSigma()) {
            // Other devices except sigma unlock store by store and skip RESERVED stores. Sigma
            // stores are not touched.
            for (final int buffId : this.session.getDevice().getPermanentMemoryIds()) {
                if (this.memoryStates[buffId] != MemoryState.RESERVED) {
                    this.session.setMemoryLock(buffId, 0);
                    this.memoryStates[buffId] = this.memoryStates[buffId].unlocked();
                }
            }
        }
    }

    /**
     * Stops the scroll animation.
     */
    private void stopAutoScroll() {
        // Only the scroll animation is stopped; the signature timer is separate.
        if (this.scrollTask != null) {
            this.scrollTask.cancel();
            this.scrollTask = null;
        }
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
            this.scrollTimer = null;
        }
    }

    /**
     * Starts scrolling in the given direction if the scroll area is higher than the display.
     *
     * @param direction the direction of the scrolling
     */
    private void startAutoScroll(final ScrollDirection direction) {
        // A running scroll keeps going; a second highlight does not restart it.
        if (this.scrollTask != null) {
            return;
        }

        final Rectangle r = getScrollArea();
        // Scrolling only starts when the scroll area is taller than the display; it runs every 10
        // ms.
        if (r.height > getPad().getDisplayHeight()) {
            if (this.scrollTimer == null) {
                this.scrollTimer = new Timer();
            }

            this.scrollTask = this.createScrollTask(direction, r);
            this.scrollTimer.schedule(this.scrollTask, 10, 10);
        }
    }

    /**
     * Creates a scrolling task for the given direction within the given scroll area.
     */
    private ScrollAnimationTask createScrollTask(final ScrollDirection direction, final Rectangle r) {
        final int speed = direction.getScrollSpeed(this.scrollSpeed);

        final int minY = r.y;
        // Highest start position of the view. Example: area from y 0 with height 1500 on a 480 px
        // display gives 1020.
        final int maxY = (int) r.getMaxY() - this.getPad().getDisplayHeight();

        int scrollYPosition = this.session.getScrollY(this.session.getForegroundBufferId());
        // A current position outside [area top, maxY] restarts the scroll at the top of the area.
        if ((minY > scrollYPosition) || (scrollYPosition > maxY)) {
            scrollYPosition = r.y;
        }

        final ScrollAnimationTask task = new ScrollAnimationTask(this, speed);
        task.setPosition(scrollYPosition);
        task.setMinY(minY);
        task.setMaxY(maxY);
        return task;
    }

    private OverlayLayer getDisplayBuffer(final ImageMemory memory) {
        return this.displayBuffers[this.resolveBufferId(memory)];
    }

    private OverlayLayer getStoreBuffer(final ImageMemory memory) {
        return this.storeBuffers[memory.getId()];
    }

    public void setNFCMode(final NFCMode mode) throws SigPadException {
        this.session.setNfcMode(mode);
    }

    public NFCMode getNFCMode() throws SigPadException {
        return this.session.getNfcMode();
    }

    public void setBacklightMode(final BacklightMode mode) throws SigPadException {
        this.session.setBacklightMode(mode);
    }

    /**
     * Starts a {@link SigPadService} on the foreground buffer of the device.
     *
     * @param service the service to start
     * @throws SigPadException if any internal error occurs
     */
    public void startService(final SigPadService service) throws SigPadException {
        this.session.checkServiceSupported(service);
        // The foreground buffer is selected before the service starts.
        this.selectBuffer(this.session.getForegroundBufferId());
        this.session.startService(service);
    }

    /**
     * Handles the events of the device.
     */
    final class DeviceEventHandler implements PadEventListener {

        private SigPadApi owner;

        private DeviceEventHandler() {
            owner = SigPadApi.this;
        }

        @Override
        public final void onDisconnected() {
            // Read before closeDevice, which sets the listener to null.
            final DisconnectListener listener = owner.disconnectListener;
            // OFF first, so the cancelSignature inside closeDevice returns at once and does not
            // talk to the missing device.
            owner.state = PadState.OFF;
            try {
                // Close errors are ignored because the device is gone; the listener is still
                // called.
                owner.closeDevice();
            } catch (final Exception ignored) {
            }

            if (listener != null) {
                listener.disconnect();
            }
        }

        @Override
        public final void onButtonStatusChanged(final ButtonEvent event) {
            try {
                // Events for unknown ids are ignored. This includes hotspots removed by
                // clearHotSpots while an event was pending.
                if (owner.hotspotRegistry.containsHotSpot(event.id)) {
                    final Hotspot hotspot = owner.hotspotRegistry.getHotSpot(event.id);
                    owner.setHotSpotStatusInternal(hotspot, event.status);
                }
            } catch (final SigPadException ex) {
                final String msg = "error processing event " + event;
                SigPadApi.LOGGER.log(Level.SEVERE, msg, ex);
            }
        }

        @Override
        public final void onScrollPositionChanged(final ScrollEvent event) {
            // During a call of the session the driver announces the position that call sets; this
            // class keeps it and tells the mirrors itself. Only the position reported when pen
            // scroll ends is news from the pad.
            if (Thread.holdsLock(owner.getSession()) && !owner.getSession().isPenScrollEnabled()) {
                return;
            }
            final Point old = owner.getScrollPosition();
            // The device has already scrolled, so only the cached position is updated, without a
            // device write. Mirrors are told only when the position changed.
            if ((event.x != old.x) || (event.y != old.y)) {
                owner.getSession().updateScrollPosition(event.x, event.y);
                owner.mirrorController.scrollChanged(event.x, event.y, old.x, old.y);
            }
        }

        @Override
        public final void onSignatureCaptured() {
            owner.processPendingPoints();
        }
    }
}
