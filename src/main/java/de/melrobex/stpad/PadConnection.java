/*
 * Talks to a signature pad over a TCP socket, turning each public call into binary requests and
 * checking the device's replies. The constructor connects once through initDevice to read the
 * status, info and label parameters into a PadInfo, then disconnects. open reconnects, starts a
 * SocketDispatcher and a SocketReader thread, starts an optional key exchange and puts the device
 * into a known state. Each request is written as a FramedMessage; awaitResponse then spins until
 * the reader stores an acknowledged length through setLastResponseLength under responseLock, and
 * pollAnswer takes the reply from the reader's queue so its first byte or header can be checked.
 * Buttons, scroll offset, clip and mask bounds and the session flag live in an
 * OffsetButtonRegistry, mirrored by the dispatcher's hot spots and signature areas, and public
 * methods either return PadError codes, which callers treat as failures below OK's code, or throw
 * STPadException.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.api.SecurityUtil;
import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.driver.ByteUtils;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.SigPadLed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import static de.melrobex.stpad.driver.PadError.ALREADYOPEN;
import static de.melrobex.stpad.driver.PadError.BUTTONOVERLAP;
import static de.melrobex.stpad.driver.PadError.DEVICEDETACHED;
import static de.melrobex.stpad.driver.PadError.INVALIDDISPLAY;
import static de.melrobex.stpad.driver.PadError.INVALIDLED;
import static de.melrobex.stpad.driver.PadError.INVALIDPAR;
import static de.melrobex.stpad.driver.PadError.NOSESSIONSTARTED;
import static de.melrobex.stpad.driver.PadError.NOSIGNATUREWINDOW;
import static de.melrobex.stpad.driver.PadError.NOTOPEN;
import static de.melrobex.stpad.driver.PadError.OK;
import static de.melrobex.stpad.driver.PadError.PARNULL;
import static de.melrobex.stpad.driver.PadError.PENSCROLLENABLED;
import static de.melrobex.stpad.driver.PadError.PROTOCOL;
import static de.melrobex.stpad.driver.PadError.SESSIONSTARTED;
import static de.melrobex.stpad.driver.PadError.SYSTEM;
import static de.melrobex.stpad.driver.PadError.TOOSMALL;
import static de.melrobex.stpad.driver.PadError.isErrorCode;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * Request methods take no lock of their own. The instance monitor guards connect, the open flag
 * and the offset check in updateCursor, responseLock guards the acknowledgement hand-off, and the
 * keyExchange monitor keeps key generation and its use apart.
 */
public final class PadConnection {

    private static final Logger LOG = Logger.getLogger(PadConnection.class.getName());

    /**
     * Returned by pollAnswer when no reply arrives, so callers get a zero-length array instead of
     * null, which checkResponse or verifyAnswerByte then turn into PROTOCOL.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final InetSocketAddress address;
    private final PadInfo deviceInfo;

    /**
     * Socket and streams are created by connect and reset by disconnect. Every request goes out
     * through dataOutput, which wraps outputStream, while inputStream is handed out through
     * getInputStream.
     */
    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private DataOutputStream dataOutput = null;

    /**
     * Volatile, and also read and written only through the synchronized isOpen and setOpen.
     * connect sets it last, after both threads have started, and disconnect clears it.
     */
    private volatile boolean open = false;

    private final Object responseLock = new Object();
    /**
     * Holds -1 while no acknowledgement is pending. setLastResponseLength stores a reported length
     * and awaitResponse resets it to -1 once it accepts one, both under responseLock.
     */
    private int lastResponseLength = -1;

    /**
     * Both threads are replaced on each connect. keyExchange is created only by open when the
     * device has encrypted pen data, and disconnect leaves it in place.
     */
    private SocketReader answerReader = null;
    private SocketDispatcher dispatcher = null;
    private KeyExchange keyExchange = null;

    /**
     * A SignatureCollector created at the end of a successful open wraps the caller's listener;
     * disconnect sets this back to null.
     */
    private PadEventDispatcher listener = null;
    /**
     * Replaced with a fresh registry at the start of open, which drops whatever an earlier
     * connection stored there.
     */
    private OffsetButtonRegistry padState;

    static {
        // Runs once when the class is loaded, so the security provider is registered before any
        // KeyExchange or cipher is created here.
        SecurityUtil.addBouncyCastleSecurityProvider();
    }

    /**
     * The constructor already does network I/O: initDevice opens a short connection, reads the
     * device parameters and disconnects again. Because deviceInfo is still null during that call,
     * awaitResponse accepts any acknowledged length. If any read fails, deviceInfo stays null.
     */
    public PadConnection(int id, InetSocketAddress deviceAddress) {
        this.padState = new OffsetButtonRegistry();
        this.address = deviceAddress;
        this.deviceInfo = initDevice(id);
    }

    /**
     * Writes the data of the buffer to the output stream, rethrowing an
     * {@link java.io.IOException} as {@link de.melrobex.stpad.driver.PadError#SYSTEM}.
     *
     * @param b the buffer to send
     * @throws de.melrobex.stpad.api.exceptions.STPadException if an IOException was thrown during
     *                                       transmitting the data on the output stream.
     */
    private void sendPacket(OffsetBuffer b) throws STPadException {
        // Writes b.getData() unchanged, so the caller must pass an already framed message.
        // writeParameterChecked passes a FramedMessage; sendCommand, by contrast, frames the
        // buffer itself.
        try {
            dataOutput.write(b.getData());
            dataOutput.flush();
        } catch (IOException ex) {
            throw SYSTEM.toException(ex);
        }
    }

    final OffsetButtonRegistry getPadState() {
        return padState;
    }

    public final PadInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Gets the size and position of the signature area of the device.
     *
     * @return a rectangle that is representing the signature area
     */
    public final Rectangle getSignatureArea() {
        // The location is the registry's current scroll offset and the size is the device
        // dimension, so the rectangle moves with pen scrolling. A new Rectangle is built on each
        // call.
        return new Rectangle(padState.getOffset(), deviceInfo.getDimension());
    }

    /**
     * Fixed buttons must not overlap any signature area the dispatcher holds, else BUTTONOVERLAP.
     * The button is sent to the device only while pen scroll is on (isCentered); otherwise it is
     * kept in the registry and uploaded when setPenScroll enables scrolling. A device error throws
     * before the registry changes.
     */
    public final void addButton(Button button) throws STPadException {

        if (button.isFixed()) {
            if (dispatcher.overlapsArea(button)) {
                throw BUTTONOVERLAP.toException();
            }
        }

        if (padState.isCentered()) {

            // Request layout: 0xAD, sub-command 4, count 1 and one 10-byte record from
            // encodeButton at offset 3, so 3 + 10 = 13 bytes. The device must answer with 0x90.
            OffsetBuffer buffer = new OffsetBuffer(13);
            buffer.putByte(0, (byte) 0xAD);
            buffer.putByte(1, (byte) 4);
            buffer.putByte(2, (byte) 1);
            encodeButton(buffer, 3, button);

            sendCommandChecked(buffer, (byte) 0x90);
        }

        // Removing by id first means a button whose id is already registered replaces the old one
        // instead of becoming a second entry.
        padState.removeButton(button.getId());
        padState.addButton(button);

        // The dispatcher gets a new array of all registered buttons as its hot spots, so its hit
        // testing follows the registry.
        Button[] arr = new Button[padState.getButtonCount()];
        padState.getButtons().toArray(arr);
        this.dispatcher.setHotSpots(arr);
    }

    /**
     * An unknown id is refused with INVALIDPAR before anything is sent. With pen scroll on,
     * sub-command 6 removes the button on the device; the id goes out as a single byte, so only
     * its low eight bits reach the device.
     */
    public final void removeButton(int id) throws STPadException {

        if (padState.getButton(id) == null) {
            throw INVALIDPAR.toException();
        }

        if (padState.isCentered()) {

            OffsetBuffer buffer = new OffsetBuffer(4);
            buffer.putByte(0, (byte) 0xAD);
            buffer.putByte(1, (byte) 6);
            buffer.putByte(2, (byte) 1);
            buffer.putByte(3, (byte) id);
            sendCommandChecked(buffer, (byte) 0x90);
        }

        padState.removeButton(id);

        // Same rebuild of the hot spots as in addButton, now without the removed button.
        Button[] arr = new Button[padState.getButtonCount()];
        padState.getButtons().toArray(arr);
        this.dispatcher.setHotSpots(arr);
    }

    /**
     * Does nothing when no button is registered. With pen scroll on, sub-command 1 clears the
     * device's list. The dispatcher then gets null rather than an empty array as its hot spots.
     */
    public final void clearButtons() throws STPadException {
        if (padState.getButtonCount() <= 0) {
            return;
        }

        if (padState.isCentered()) {

            OffsetBuffer buffer = new OffsetBuffer(2);
            buffer.putByte(0, (byte) 0xAD);
            buffer.putByte(1, (byte) 1);
            sendCommandChecked(buffer, (byte) 0x90);
        }

        padState.clearButtons();
        this.dispatcher.setHotSpots(null);
    }

    /**
     * Both buffer indexes must be below deviceInfo.getMarginX(). On devices other than types A and
     * B, srcRect and dstPoint are clamped in place, so the caller's objects change. Types A and B
     * copy the whole raw screen to the origin. The result is sendCommand's code, with reply 0x90
     * expected.
     */
    public final int copyBuffer(int destIndex, int srcIndex, Point dstPoint, Rectangle srcRect) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        if (destIndex >= deviceInfo.getMarginX() || srcIndex >= deviceInfo.getMarginX()) {
            return INVALIDPAR.getCode();
        }

        int srcWidth = deviceInfo.getRawWidth();
        int srcHeight = deviceInfo.getRawHeight();

        final Rectangle internSrc;

        if (srcRect != null && !deviceInfo.isTypeA() && !deviceInfo.isTypeB()) {
            internSrc = srcRect;

            // Clamps the source into the raw screen. With a raw width of 800, x = -10 becomes 0,
            // and x = 750 with width 100 has its width cut to 50. y and height are treated the
            // same way against the raw height.
            if ((internSrc.x) < 0) {
                internSrc.x = 0;
            } else if ((internSrc.x) > srcWidth) {
                internSrc.x = srcWidth;
            }

            if (internSrc.x + internSrc.width > srcWidth) {
                internSrc.width = srcWidth - internSrc.x;
            }

            if (internSrc.y < 0) {
                internSrc.y = 0;
            } else if ((internSrc.y) > srcHeight) {
                internSrc.y = srcHeight;
            }

            if ((internSrc.y + internSrc.height) > srcHeight) {
                internSrc.height = srcHeight - internSrc.y;
            }

            // A rectangle left without area, such as one starting at x = srcWidth whose width was
            // cut to 0, is refused with INVALIDPAR.
            if (internSrc.isEmpty()) {
                return INVALIDPAR.getCode();
            }
        } else {
            // With no source rectangle, or on a type A or B device, the whole raw screen at (0, 0)
            // is the source.
            internSrc = new Rectangle(srcWidth, srcHeight);
        }

        final Point internDst;
        if (deviceInfo.isTypeA() || deviceInfo.isTypeB()) {
            internDst = new Point();
        } else {
            // The destination point is clamped into 0..raw width and 0..raw height, again on the
            // caller's Point.
            internDst = dstPoint;

            if (internDst.x < 0) {
                internDst.x = 0;
            } else if (internDst.x > srcWidth) {
                internDst.x = srcWidth;
            }

            if (internDst.y < 0) {
                internDst.y = 0;
            } else if (internDst.y > srcHeight) {
                internDst.y = srcHeight;
            }
        }

        // Copying within one buffer is refused when the destination window, sized like the source,
        // lies wholly inside the source. Source (0, 0, 100, 100) with destination (0, 0) is
        // refused, since contains accepts an equal rectangle. Destination (10, 10) gives a window
        // reaching 110, so it passes.
        if (destIndex == srcIndex) {
            Rectangle destWindow = new Rectangle(internDst, new Dimension(internSrc.width, internSrc.height));
            if (internSrc.contains(destWindow)) {
                return INVALIDPAR.getCode();
            }
        }

        // Types A, B and legacy C get only the opcode and the two indexes, 3 bytes. The others add
        // six 4-byte values at offsets 3 to 23: destination x and y, then source x, y, width and
        // height, giving 3 + 6 * 4 = 27 bytes.
        boolean withCoordinates = !deviceInfo.isTypeA() && !deviceInfo.isTypeB() && !deviceInfo.isTypeCLegacy();
        int rqLen = withCoordinates ? 27 : 3;

        OffsetBuffer b = new OffsetBuffer(rqLen);
        b.putByte(0, (byte) 0x8C);
        b.putByte(1, (byte) destIndex);
        b.putByte(2, (byte) srcIndex);

        if (withCoordinates) {
            b.putInt(3, internDst.x);
            b.putInt(7, internDst.y);
            b.putInt(11, internSrc.x);
            b.putInt(15, internSrc.y);
            b.putInt(19, internSrc.width);
            b.putInt(23, internSrc.height);
        }

        return sendCommand(b, (byte) 0x90);
    }

    /**
     * A null rectangle fills the whole screen. A rectangle reaching outside the raw screen gives
     * INVALIDPAR, and an empty one returns OK without sending anything. A rectangle covering
     * exactly the whole raw screen is handled like null.
     */
    public final int fillRectangle(Color color, Rectangle rect) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }

        boolean fullArea;
        if (rect == null) {
            fullArea = true;
        } else {
            if (rect.x < 0 || (rect.x + rect.width) > deviceInfo.getRawWidth()
                    || rect.y < 0 || (rect.y + rect.height) > deviceInfo.getRawHeight()) {
                return INVALIDPAR.getCode();
            }
            if (rect.isEmpty()) {
                return OK.getCode();
            }

            fullArea = (rect.x == 0 && rect.width == deviceInfo.getRawWidth()
                    && rect.y == 0 && rect.height == deviceInfo.getRawHeight());
        }

        int ret;
        if (fullArea) {
            // Whole screen: 0x86 followed only by the colour as a 4-byte value, 5 bytes in all.
            int col = ByteUtils.colorToInt(color);
            OffsetBuffer buffer = new OffsetBuffer(5);
            buffer.putByte(0, (byte) 0x86);
            buffer.putInt(1, col);
            ret = sendCommand(buffer, (byte) 0x90);
        } else {
            // Devices that are not type C 1.7 or later, D, E or F get a solid image of the colour,
            // built by SigPadUtils and drawn through drawImage, which repeats the open and bounds
            // checks. The others take the rectangle directly in a single request.
            if (!deviceInfo.isTypeCAtLeast(1, 7)
                    && !deviceInfo.isTypeD()
                    && !deviceInfo.isTypeE()
                    && !deviceInfo.isTypeF()) {
                int imageType = SigPadUtils.getImageType(color);
                BufferedImage image
                        = SigPadUtils.getImage(rect.width, rect.height, color, imageType);
                ret = drawImage(rect.x, rect.y, image);
            } else {
                int col = ByteUtils.colorToInt(color);
                // 21 bytes: 0xA6, the colour at 1, then x, y, width and height as 4-byte values at
                // 5, 9, 13 and 17.
                OffsetBuffer buffer = new OffsetBuffer(5 + 4 * 4);
                buffer.putByte(0, (byte) 0xA6);
                buffer.putInt(1, col);
                buffer.putInt(5, rect.x);
                buffer.putInt(9, rect.y);
                buffer.putInt(13, rect.width);
                buffer.putInt(17, rect.height);
                ret = sendCommand(buffer, (byte) 0x90);
            }
        }
        return ret;
    }

    public final int readActiveBuffers(int[] bufferIndexes) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }

        byte[] data = new byte[2];
        int len;

        // readParameter returns the length the device declared, or an error code; an error code
        // falls through to the final return unchanged.
        if ((len = readParameter((byte) 35, data)) >= OK.getCode()) {
            if (len < data.length) {
                return len;
            }

            // Bytes are stored sign-extended, so 0xFF arrives as -1. A reply shorter than two
            // bytes returns its length instead of OK. bufferIndexes needs room for two values.
            bufferIndexes[0] = data[0];
            bufferIndexes[1] = data[1];

            len = OK.getCode();
        }
        return len;
    }

    /**
     * Both indexes must lie in 0..getMarginX() - 1, else INVALIDDISPLAY. Types A and B only write
     * parameter 35 and ignore offsets and area. The others send 0xA0 with reply 0x90, then record
     * the mask bounds and, if it changed, the new scroll offset.
     */
    public final int setWindowArea(int overlayIndex, int displayIndex, int offsetX, int offsetY, Rectangle area) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        if (overlayIndex < 0
                || overlayIndex >= deviceInfo.getMarginX()) {
            return INVALIDDISPLAY.getCode();
        }
        if (displayIndex < 0
                || displayIndex >= deviceInfo.getMarginX()) {
            return INVALIDDISPLAY.getCode();
        }

        if (deviceInfo.isTypeA() || deviceInfo.isTypeB()) {
            // Types A and B pack both indices into parameter 35: display 1 and overlay 2 give
            // 0x0102, and the device must echo it.
            int commandValue = displayIndex & 0xff; // read high bytes
            commandValue <<= 8; // move to highbyte
            commandValue |= overlayIndex & 0xff; // read low bytes

            int result;
            if ((result = writeParameter((byte) 35, commandValue)) < OK.getCode()) {
                return result;
            }

            if (result == commandValue) {
                result = OK.getCode();
            } else {
                result = PROTOCOL.getCode();
            }

            return result;
        }

        // Moving the view to a different offset is refused while a session is active; keeping the
        // current offset is allowed during a session.
        if (isPositionFree(offsetX, offsetY)) {
            if (padState.isActive()) {
                return SESSIONSTARTED.getCode();
            }
        }

        // A null or empty area means maximize: the flag at offset 5 is 0 and the area fields are
        // not written. Otherwise the flag is 1, and x, y, width and height follow at 9, 13, 17 and
        // 21.
        boolean maximize = area == null || area.isEmpty();

        // Type F requests are 27 bytes because they append offsetX as a 2-byte value at 25; other
        // types carry only offsetY, at 3. The short casts cut both offsets to 16 bits.
        int rqLen = deviceInfo.isTypeF() ? 27 : 25;

        OffsetBuffer b = new OffsetBuffer(rqLen);
        b.putByte(0, (byte) 0xA0);
        b.putByte(1, (byte) displayIndex);
        b.putByte(2, (byte) overlayIndex);
        b.putShort(3, (short) offsetY);
        b.putInt(5, maximize ? 0 : 1);
        if (!maximize) {
            b.putInt(9, area.x);
            b.putInt(13, area.y);
            b.putInt(17, area.width);
            b.putInt(21, area.height);
        }

        if (deviceInfo.isTypeF()) {
            b.putShort(25, (short) offsetX);
        }

        int x;
        if ((x = sendCommand(b, (byte) 0x90)) < OK.getCode()) {
            return x;
        }

        // The registry changes only after the device accepted the request. A copy of area is
        // stored, so later changes to the caller's rectangle do not reach it.
        if (maximize) {
            padState.setMaskBounds(null);
        } else {
            padState.setMaskBounds(new Rectangle(area));
        }

        // The offset is stored, and the listener told, only when it differs from the current one.
        if (isPositionFree(offsetX, offsetY)) {
            padState.setOffset(offsetX, offsetY);

            listener.fireScrollPositionChanged(offsetX, offsetY);
        }
        return OK.getCode();
    }

    /**
     * True when the registry is not already at (x, y), that is, when the offset would change.
     */
    private boolean isPositionFree(int x, int y) {
        return !padState.isAtOffset(x, y);
    }

    public final int setLed(int stateLed) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        // Any bit outside getLedMask() is refused: with 0x3 there, 4 returns INVALIDLED. The
        // device must echo the value.
        if ((stateLed & ~deviceInfo.getLedMask()) != 0) {
            return INVALIDLED.getCode();
        }

        int x;
        // writeParameter returns the value the device echoes, not OK, so the echo is compared with
        // what was sent.
        if ((x = writeParameter((byte) 32, stateLed)) < OK.getCode()) {
            return x;
        }

        if (x == stateLed) {
            x = OK.getCode();
        } else {
            x = PROTOCOL.getCode();
        }
        return x;
    }

    /**
     * On type F, an existing window at this index is first removed on the device with 0xAA. A null
     * rectangle then only clears the dispatcher's entry. Otherwise the rectangle is copied,
     * clamped into the raw screen, checked against fixed buttons and the other windows, and
     * written as four device parameters.
     */
    public final void setSignatureWindow(int windowIndex, Rectangle swRect) throws STPadException {
        if (deviceInfo.isTypeF()) {
            if (dispatcher.getArea(windowIndex) != null) {
                OffsetBuffer b = new OffsetBuffer(5);
                b.putByte(0, (byte) 0xAA);
                b.putInt(1, windowIndex);
                sendCommandChecked(b, (byte) 0x90);
            }
        }

        if (swRect == null) {
            dispatcher.setArea(windowIndex, null);
            return;
        }

        Rectangle internRect = new Rectangle(swRect);
        // x is kept in 0..rawWidth - 1 and the width is cut at the right edge. With a raw width of
        // 640, x = 700 becomes 639 and the width becomes 1, which then fails the size check below.
        if (internRect.x < 0) {
            internRect.x = 0;
        } else if (internRect.x > (deviceInfo.getRawWidth() - 1)) {
            internRect.x = deviceInfo.getRawWidth() - 1;
        }

        if (internRect.x + internRect.width > deviceInfo.getRawWidth()) {
            internRect.width = deviceInfo.getRawWidth() - internRect.x;
        }

        if (internRect.y < 0) {
            internRect.y = 0;
        } else if (internRect.y > (deviceInfo.getRawHeight() - 1)) {
            internRect.y = deviceInfo.getRawHeight() - 1;
        }

        if (internRect.y + internRect.height > deviceInfo.getRawHeight()) {
            internRect.height = deviceInfo.getRawHeight() - internRect.y;
        }

        // After clamping, both sides must be at least 3, else TOOSMALL.
        if (internRect.width < 3 || internRect.height < 3) {
            throw TOOSMALL.toException();
        }

        // Fixed buttons are compared with internRect in display coordinates. The other windows are
        // compared after toLocal, because the dispatcher keeps its areas in the converted
        // coordinates.
        for (Button button : padState.getButtons()) {
            if (button.isFixed()) {
                if (button.getBounds().intersects(internRect)) {
                    throw BUTTONOVERLAP.toException();
                }
            }
        }

        Rectangle sensorRect = deviceInfo.toLocal(internRect);

        // An overlap with another window is also reported as BUTTONOVERLAP; the window at
        // windowIndex itself is skipped.
        if (deviceInfo.getWindowCount() > 1) {
            for (int i = 0; i < deviceInfo.getWindowCount(); i++) {
                Rectangle rect = dispatcher.getArea(i);
                if (i != windowIndex && rect != null) {
                    // test overlaps: if aggregation of rectangle
                    // has an intersection (= is not empty)
                    if (sensorRect.intersects(rect)) {
                        throw BUTTONOVERLAP.toException();
                    }
                }
            }
        }

        // Window 0 uses parameters 0x32 to 0x35. Window n above 0 starts at 0x40 + 4n, so window 1
        // uses 0x44 to 0x47 and window 2 uses 0x48 to 0x4B.
        byte startAddresse;
        if (windowIndex == 0) {
            startAddresse = 0x32;
        } else {
            startAddresse = (byte) (0x40 + (windowIndex * 0x04));
        }

        // Right and bottom are one past the last pixel: x = 10 with width 100 gives left 10 and
        // right 110.
        int left = internRect.x;
        int top = internRect.y;
        int right = left + internRect.width;
        int bottom = top + internRect.height;

        // Each write throws unless the device echoes the value. A failure partway leaves the
        // earlier parameters written on the device and the dispatcher unchanged.
        writeParameterChecked(startAddresse, left);
        writeParameterChecked((byte) (startAddresse + 1), top);
        writeParameterChecked((byte) (startAddresse + 2), right);
        writeParameterChecked((byte) (startAddresse + 3), bottom);

        // startSession turns this converted rectangle back with toDisplay to test it against
        // buttons.
        dispatcher.setArea(windowIndex, sensorRect);
    }

    /**
     * Needs an open connection, an active session and a window index that deviceInfo accepts. The
     * request is 0xAB with the index as a 4-byte value, and the device answers 0x99 instead of
     * 0x90.
     */
    public final int retryCapture(int windowIndex) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        if (!padState.isActive()) {
            return NOSESSIONSTARTED.getCode();
        }
        if (deviceInfo.isOutOfRange(windowIndex)) {
            return INVALIDPAR.getCode();
        }

        OffsetBuffer b = new OffsetBuffer(5);
        b.putByte(0, (byte) 0xAB);
        b.putInt(1, windowIndex);
        return sendCommand(b, (byte) 0x99);
    }

    /**
     * Sends the one-byte 0x80 request. drawImage calls it when a type C device below version 1.20
     * does not confirm an image.
     */
    private int resetDevice() {
        /* reset function */
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }

        OffsetBuffer b = new OffsetBuffer(1);
        b.putByte(0, (byte) 0x80);
        return sendCommand(b, (byte) 0x90);
    }

    public final int setPenWidth(int penWidth, Color penColor) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        if (padState.isActive()) {
            return SESSIONSTARTED.getCode();
        }
        // The pen width must be 1 to 3.
        if (penWidth <= 0 || penWidth > 3) {
            return INVALIDPAR.getCode();
        }

        int ret;
        // Devices with the 0x8E command set width and colour in one request. Others use parameters
        // 60 and 62, and type A sets only the width.
        if (deviceInfo.isTypeAAtLeast(1, 6)
                || deviceInfo.isTypeB()
                || deviceInfo.isTypeCAtLeast(1, 4)
                || deviceInfo.isTypeD()
                || deviceInfo.isTypeE()
                || deviceInfo.isTypeF()) {
            int col = ByteUtils.colorToInt(penColor);

            // 17 bytes: 0x8E, two zero 4-byte values at 1 and 5, the width at 9 and the colour at
            // 13.
            OffsetBuffer b = new OffsetBuffer(17);
            b.putByte(0, (byte) 0x8E);
            b.putInt(1, 0);
            b.putInt(5, 0);
            b.putInt(9, penWidth);
            b.putInt(13, col);

            if ((ret = sendCommand(b, (byte) 0x90)) < OK.getCode()) {
                return ret;
            }
        } else {
            // Parameter 60 must echo the width. A mismatch returns PROTOCOL at once, before any
            // colour is written.
            if ((ret = writeParameter((byte) 60, penWidth)) < OK.getCode()) {
                return ret;
            }

            if (ret == penWidth) {
                ret = OK.getCode();
            } else {
                return PROTOCOL.getCode();
            }

            if (!deviceInfo.isTypeA()) {
                int col = ByteUtils.colorToInt(penColor);

                if ((ret = writeParameter((byte) 62, col)) < OK.getCode()) {
                    return ret;
                }

                if (ret == col) {
                    ret = OK.getCode();
                } else {
                    ret = PROTOCOL.getCode();
                }
            }
        }
        return ret;
    }

    /**
     * Writes parameter 49 and returns the device's echo, not OK. Only a reply above OK's code is
     * stored in the reader with setSampleRate. startSession passes -1 to ask for the device's
     * default and checks only for a result below OK.
     */
    public final int setSampleRate(int sampleRate) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        if (padState.isActive()) {
            return SESSIONSTARTED.getCode();
        }

        int x;
        if ((x = writeParameter((byte) 49, sampleRate)) > OK.getCode()) {
            answerReader.setSampleRate(x);
        }
        return x;
    }

    /**
     * Starts a new signature capture session.
     *
     * @throws STPadException in case an error occurred while starting the session.
     */
    public final void startSession() throws STPadException {
        // Preconditions, checked in this order: no active session, at least one signature area in
        // the dispatcher, no button inside any area, and pen scroll off. The session flag is set
        // only after the device has answered the start request.
        if (padState.isActive()) {
            throw SESSIONSTARTED.toException();
        }

        if (!dispatcher.hasAreas()) {
            throw NOSIGNATUREWINDOW.toException();
        }

        // Test buttons area overlap
        int windowCount = deviceInfo.getWindowCount();

        boolean overlaps = false;
        // Each area the dispatcher holds is converted back to display coordinates with toDisplay
        // before the registry is asked for a button there. The loop stops at the first hit.
        for (int i = 0; i < windowCount && !overlaps; i++) {
            Rectangle area = dispatcher.getArea(i);
            if (area != null) {
                Rectangle clipArea = deviceInfo.toDisplay(area);
                Button b = padState.findButtonAt(clipArea);
                if (b != null) {
                    overlaps = true;
                }
            }
        }
        if (overlaps) {
            throw BUTTONOVERLAP.toException();
        }

        if (padState.isCentered()) {
            throw PENSCROLLENABLED.toException();
        }

        // Sharing the keyExchange monitor with the thread started in open keeps buildMessage and
        // initCipher from running while generateKeyData is still working. The key message is sent
        // before the reader gets the cipher.
        if (keyExchange != null) {
            synchronized (keyExchange) {
                try {
                    sendCommandChecked(keyExchange.buildMessage(), (byte) 0x90);
                    answerReader.initCipher(keyExchange.getSecretKey());
                } catch (GeneralSecurityException ex) {
                    throw SYSTEM.toException(ex);
                }
            }
        }

        int ret;
        // A sample rate of -1 means setSampleRate has not stored one yet, so the device default is
        // requested first.
        if (answerReader.getSampleRate() == -1) {
            ret = setSampleRate(-1); //use default
            if (ret < OK.getCode()) {
                PadError.throwForCode(ret);
            }
        }

        // Start request: 0x82 followed by a zero 4-byte value; the device answers 0x92.
        OffsetBuffer b = new OffsetBuffer(5);
        b.putByte(0, (byte) 0x82);
        b.putInt(1, 0);
        sendCommandChecked(b, (byte) 0x92);

        padState.setActive(true);
    }

    /**
     * Sends 0x83 and expects 0x93. The session flag is cleared only when that succeeds, so after a
     * failure isSessionActive still reports true.
     */
    public final int stopSession() {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }
        if (!padState.isActive()) {
            return NOSESSIONSTARTED.getCode();
        }

        OffsetBuffer b = new OffsetBuffer(1);
        b.putByte(0, (byte) 0x83);
        int ret = sendCommand(b, (byte) 0x93);

        if (ret == OK.getCode()) {
            padState.setActive(false);
        }
        return ret;
    }

    public final boolean isSessionActive() {
        return padState.isActive();
    }

    /**
     * Inverts an area of the device.
     *
     * @param area the area
     * @throws STPadException if the area is null or out of bounds
     */
    public final void invertArea(Rectangle area) throws STPadException {
        // A null area throws PARNULL, and an empty one returns without a request. Any other area
        // must lie wholly inside getRawBounds.
        if (area == null) {
            throw PARNULL.toException();
        }
        if (area.isEmpty()) {
            return;
        }

        Rectangle intScr = deviceInfo.getRawBounds();
        if (!intScr.contains(area)) {
            LOG.log(SEVERE, "area {0} is out of bounds {1}", new Object[]{area, intScr});
            throw INVALIDPAR.toException();
        }

        // Sent as left, top, right and bottom, with right and bottom exclusive: area (10, 20, 30,
        // 40) becomes 10, 20, 40, 60.
        int left = area.x;
        int top = area.y;
        int right = (area.x + area.width);
        int bottom = (area.y + area.height);

        OffsetBuffer b = new OffsetBuffer(17);
        b.putByte(0, (byte) 0x8B);
        b.putInt(1, left);
        b.putInt(5, top);
        b.putInt(9, right);
        b.putInt(13, bottom);

        sendCommandChecked(b, (byte) 0x90);
    }

    /**
     * Opens the connection and initializes the device.
     *
     * @param listener the event listener
     * @throws STPadException if the pad cannot be initialized.
     */
    public final void open(PadEventListener listener) throws STPadException {
        // The registry is replaced first, then connect starts the threads with one slot per
        // signature window. Each checked step after connect disconnects before it throws, and the
        // listener is wired only at the very end.
        padState = new OffsetButtonRegistry();

        int x = connect(deviceInfo.getWindowCount());

        if (isErrorCode(x)) {
            // connect reports an I/O failure as SYSTEM, and open turns that into DEVICEDETACHED.
            // ALREADYOPEN is thrown as it is, leaving the existing connection alone.
            if (PadError.SYSTEM.matchesCode(x)) {
                x = DEVICEDETACHED.getCode();
            }

            PadError.throwForCode(x);
        }

        // run key exchange for secure communication
        if (deviceInfo.hasEncryptedPenData()) {
            // Key data is generated on its own thread while the rest of open talks to the device.
            // startSession takes the same monitor before it uses the key.
            this.keyExchange = new KeyExchange(deviceInfo);
            new Thread(() -> {
                synchronized (keyExchange) {
                    keyExchange.generateKeyData();
                }
            }).start();
        }

        // The result of this 0x85 request is not checked.
        if (deviceInfo.isTypeCAtLeast(1, 20) || deviceInfo.isTypeD() || deviceInfo.isTypeF()) {
            OffsetBuffer b = new OffsetBuffer(1);
            b.putByte(0, (byte) 0x85);
            sendCommand(b, (byte) 0x90);
        }

        int ret;
        // stop signature capture process
        OffsetBuffer request = new OffsetBuffer(1);
        request.putByte(0, (byte) 0x83);
        // Stops any capture still running with 0x83; the device must answer 0x93.
        if (isErrorCode(ret = sendCommand(request, (byte) 0x93))) {
            // could not stop capture => return the error
            LOG.log(SEVERE,
                    "error opening pad serial={0}, signature capture process could not be stopped",
                    deviceInfo.getSerialNumber());
            disconnect();
            PadError.throwForCode(ret);
        }

        // set default led
        if (isErrorCode(ret = setLed(SigPadLed.LED_YELLOW.ordinal()))) {
            LOG.log(SEVERE,
                    "error opening pad serial={0}, default led could not be set",
                    deviceInfo.getSerialNumber());
            disconnect();
            PadError.throwForCode(ret);
        }

        // remove defined signature windows from the STPAD; the new dispatcher knows none of the
        // windows that an earlier connection left there, so each one is removed with 0xAA
        if (deviceInfo.isTypeF()) {
            try {
                for (int i = 0; i < deviceInfo.getWindowCount(); i++) {
                    OffsetBuffer b = new OffsetBuffer(5);
                    b.putByte(0, (byte) 0xAA);
                    b.putInt(1, i);
                    sendCommandChecked(b, (byte) 0x90);
                }
            } catch (STPadException e) {
                LOG.log(SEVERE,
                        "error opening pad serial={0}, signature windows could not be removed",
                        deviceInfo.getSerialNumber());
                disconnect();
                throw e;
            }
        }

        // stop SlideShow
        if (deviceInfo.isDirectInput()) {
            // Sends 0xA4 with 0. abortCapture sends the same opcode with 1.
            OffsetBuffer slideShow = new OffsetBuffer(5);
            slideShow.putByte(0, (byte) 0xA4);
            slideShow.putInt(1, 0);
            if (isErrorCode(ret = sendCommand(slideShow, (byte) 0x90))) {
                LOG.log(SEVERE,
                        "error opening pad serial={0}, slide show could not be stopped",
                        deviceInfo.getSerialNumber());
                disconnect();
                PadError.throwForCode(ret);
            }
        }

        // open was successful
        this.listener = new SignatureCollector();
        this.listener.addListener(listener);
        this.dispatcher.setListener(this.listener);
    }

    /**
     * Builds and connects the socket, links the input and output streams and
     * starts the reading thread and the dispatching thread.
     *
     * @param appWindowsMax passed to the dispatching thread.
     * @return OK in case of success, any other code in case of failure.
     */
    private synchronized int connect(int appWindowsMax) {
        // Returns ALREADYOPEN, changing nothing, when already connected. Socket reads time out
        // after 100 ms, and the connect attempt itself after 5000 ms.
        if (isOpen()) {
            return ALREADYOPEN.getCode();
        }

        int ret = OK.getCode();

        try {
            socket = new Socket();
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(100);

            if (SigPadUtils.isOSLinux()) {
                socket.setSoLinger(true, 5000); // wait maximum 5 seconds for socket close
            }
            socket.connect(address, 5000);

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // The dispatcher starts before the reader. The open flag is set only after both are
            // running, so isOpen stays false if any step throws.
            dataOutput = new DataOutputStream(outputStream);

            dispatcher = new SocketDispatcher(appWindowsMax);
            dispatcher.setConnection(this);
            dispatcher.start();

            answerReader = new SocketReader(this);
            answerReader.setCallback(Callback.DEFAULT);
            answerReader.start();

            setOpen(true);

        } catch (IOException ex) {
            if (LOG.isLoggable(SEVERE)) {
                LOG.log(SEVERE, format("error open connection to signing pad at %s", address), ex);
            }
            disconnect();

            ret = SYSTEM.getCode();
        }
        return ret;
    }

    /**
     * Uses a temporary connection with zero windows. The finally block disconnects even when
     * connect failed. Returns null when connect fails or when any parameter read fails or is too
     * short.
     */
    private PadInfo initDevice(int deviceId) {
        PadInfo pinfo = null;
        int x = connect(0);

        try {
            if (x != OK.getCode()) {
                return pinfo;
            }

            /* create pad information */
            pinfo = new PadInfo();
            pinfo.setDeviceId(deviceId);
            pinfo.setVersion(-2);
            pinfo.setName(address.getAddress().getHostAddress());

            /* status request */
            byte buffer[] = new byte[61];
            int len;

            // Status parameter 31 must declare at least 56 bytes. Its 4-byte fields start at
            // offset 0: model, mode, protocol level, serial number, raw width and height,
            // resolution, active width and height, sample rate, pressure levels, LED mask, and
            // physical width and height at 52.
            if ((len = readParameter((byte) 31, buffer)) < 56) {
                return null;
            }

            int protocolLevel = ByteUtils.readUnsigned(buffer, 8, 4);
            x = ByteUtils.readInt(buffer, 40);
            pinfo.setModelNumber(ByteUtils.readInt(buffer, 0));
            pinfo.setMode(ByteUtils.readInt(buffer, 4));

            // Bits 8 to 15 of the protocol field are the level and bits 0 to 7 the sub-level, so
            // 0x0105 gives level 1, sub-level 5.
            pinfo.setProtocolLevel((protocolLevel >> 8) & 0xff);
            pinfo.setProtocolSubLevel(protocolLevel & 0xff);

            pinfo.setSerialNumber(ByteUtils.readLong(buffer, 12, 4));
            pinfo.setRawWidth(ByteUtils.readInt(buffer, 16));
            pinfo.setRawHeight(ByteUtils.readInt(buffer, 20));
            pinfo.setResolutionX(ByteUtils.readInt(buffer, 24));
            pinfo.setActiveWidth(ByteUtils.readInt(buffer, 28));
            pinfo.setActiveHeight(ByteUtils.readInt(buffer, 32));
            pinfo.setSampleRate(ByteUtils.readInt(buffer, 36));
            pinfo.setPressureLevels(x);
            pinfo.setLedMask(ByteUtils.readInt(buffer, 44));
            pinfo.setPhysicalWidth(ByteUtils.readInt(buffer, 48));
            pinfo.setPhysicalHeight(ByteUtils.readInt(buffer, 52));

            /* general pad info */
            buffer = new byte[61];

            // Info parameter 3 must declare at least 40 bytes: pen minimum and maximum, seed,
            // scale, offsets, margins and capabilities as ten 4-byte values from offset 0.
            if ((len = readParameter((byte) 3, buffer)) < 40) {
                return null;
            }

            pinfo.setPenMin(ByteUtils.readInt(buffer, 0));
            pinfo.setPenMax(ByteUtils.readInt(buffer, 4));
            pinfo.setSeed(ByteUtils.readInt(buffer, 8));
            pinfo.setScaleX(ByteUtils.readInt(buffer, 12));
            pinfo.setScaleY(ByteUtils.readInt(buffer, 16));
            pinfo.setOffsetX(ByteUtils.readInt(buffer, 20));
            pinfo.setOffsetY(ByteUtils.readInt(buffer, 24));
            pinfo.setMarginX(ByteUtils.readInt(buffer, 28));
            pinfo.setMarginY(ByteUtils.readInt(buffer, 32));
            pinfo.setCapabilities(ByteUtils.readInt(buffer, 36));

            // Defaults set before the type-specific fields: screen size from the raw size, top
            // margin 0, and a sample depth equal to the sample rate. Later fields are read only
            // when the declared length covers them; a length of 48 reads the height at 40 and the
            // top margin at 44 but not the depth at 52.
            pinfo.setWidth(pinfo.getRawWidth());
            pinfo.setHeight(pinfo.getRawHeight());
            pinfo.setTopMargin(0);
            pinfo.setSampleDepth(pinfo.getSampleRate());

            if (pinfo.isTypeA() || pinfo.isTypeB()) {
                if (len >= 56) {
                    pinfo.setSampleDepth(ByteUtils.readInt(buffer, 52));
                }
            } else if (pinfo.isTypeC() || pinfo.isTypeD() || pinfo.isTypeE()) {
                if (len >= 44) {
                    pinfo.setHeight(ByteUtils.readInt(buffer, 40));
                }
                if (len >= 48) {
                    pinfo.setTopMargin(ByteUtils.readInt(buffer, 44));
                }
                if (len >= 56) {
                    pinfo.setSampleDepth(ByteUtils.readInt(buffer, 52));
                }

                // Type E from 0.8 that does not reach 0.10 gets a top margin of 1, whatever the
                // device reported.
                if (pinfo.isTypeEAtLeast(0, 8)) {
                    if (!pinfo.meetsVersion(0, 10)) {
                        pinfo.setTopMargin(1);
                    }
                }
            } else if (pinfo.isTypeF()) {
                if (len >= 52) {
                    pinfo.setWidth(ByteUtils.readInt(buffer, 48));
                }
                if (len >= 44) {
                    pinfo.setHeight(ByteUtils.readInt(buffer, 40));
                }
                if (len >= 48) {
                    pinfo.setTopMargin(ByteUtils.readInt(buffer, 44));
                }
            }

            // For these versions, parameter 4 must answer with at least 8 bytes; its contents are
            // not kept.
            if (pinfo.isTypeCModern()
                    || pinfo.isTypeDAtLeast(1, 8)
                    || pinfo.isTypeEAtLeast(1, 4)) {
                buffer = new byte[61];

                if (readParameter((byte) 4, buffer) < 8) {
                    return null;
                }
            }

            // Label parameter 20 is read into a 33-byte buffer. An error aborts, and a declared
            // length of 0 leaves the label empty.
            buffer = new byte[33];

            len = readParameter((byte) 20, buffer);

            if (len < OK.getCode()) {
                return null;
            }

            String label = "";

            if (len > 0) {
                int i = 0;
                // Scans the UTF-16LE label in steps of two, up to the first even-indexed zero
                // byte or the last whole character. Bytes 'A',0,'B',0,0,0 give i = 4 and the
                // label "AB".
                while (i + 1 < buffer.length && buffer[i] != 0) {
                    i += 2;
                }
                label = new String(buffer, 0, i, StandardCharsets.UTF_16LE);
            }

            pinfo.setLabel(label);
        } finally {
            /* disconnect */
            disconnect();
        }
        return pinfo;
    }

    /**
     * Returns NOTOPEN when not connected. Otherwise it ignores the result of every request, then
     * disconnects and returns OK. Types A and B get 0x8A with six zero values and the screen width
     * and height at 25 and 29; the others get 0xA4 with 1.
     */
    public final int abortCapture() {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }

        OffsetBuffer b;

        if (deviceInfo.isTypeCAtLeast(1, 20) || deviceInfo.isTypeD() || deviceInfo.isTypeF()) {
            b = new OffsetBuffer(1);
            b.putByte(0, (byte) 0x85);
            sendCommand(b, (byte) 0x90);
        }

        if (deviceInfo.isTypeA() || deviceInfo.isTypeB()) {
            b = new OffsetBuffer(33);
            b.putByte(0, (byte) 0x8A);
            b.putInt(1, 0);
            b.putInt(5, 0);
            b.putInt(9, 0);
            b.putInt(13, 0);
            b.putInt(17, 0);
            b.putInt(21, 0);
            b.putInt(25, deviceInfo.getWidth());
            b.putInt(29, deviceInfo.getHeight());
            sendCommand(b, (byte) 0x90);
        } else {
            b = new OffsetBuffer(5);
            b.putByte(0, (byte) 0xA4);
            b.putInt(1, 1);
            sendCommand(b, (byte) 0x90);
        }
        disconnect();
        return OK.getCode();
    }

    /**
     * The dispatcher's listener is cleared and its thread stopped first, then the reader thread,
     * then the socket is closed. The dispatcher field itself is kept, so getSignaturePoints can
     * still reach it. padState and keyExchange are left as they are.
     */
    private void disconnect() {
        stopDispatcher();
        stopAnswerReader();
        closeSocket();

        /* setting all streams to null */
        dataOutput = null;
        inputStream = null;
        outputStream = null;
        listener = null;
        setOpen(false);
    }

    /**
     * Interrupts the reader and waits up to 5 s; the field is cleared even if the thread is still
     * alive then. If this wait is interrupted, the field stays set and the interrupt flag is
     * restored.
     */
    private void stopAnswerReader() {
        try {
            if (answerReader != null) {
                answerReader.interrupt();
                answerReader.join(5000);
                answerReader = null;
            }
        } catch (InterruptedException ex) {
            LOG.log(WARNING, "waiting for termination of socket read thread interrupted", ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Skips the join when disconnect runs on the dispatcher thread itself, since a thread waiting
     * for itself would only sit out the full 5 s timeout.
     */
    private void stopDispatcher() {
        try {
            if (dispatcher != null) {
                dispatcher.setListener(null);
                dispatcher.interrupt();
                if (!Thread.currentThread().equals(dispatcher)) {
                    dispatcher.join(5000);
                }
            }
        } catch (InterruptedException ex) {
            LOG.log(WARNING, "waiting for termination of dispatch thread interrupted", ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A failed close is only logged, and in that case the field keeps the socket.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            LOG.log(SEVERE, "error closing socket to signature device", e);
        }
    }

    /**
     * An empty reply means pollAnswer timed out. Otherwise only the first byte is compared, for
     * example 0x94 after an image transfer.
     */
    private static int verifyAnswerByte(byte[] response, byte compareByte) {
        if (response.length == 0) {
            LOG.severe("Answer is empty");
            return PROTOCOL.getCode();
        }

        if (response[0] != compareByte) {
            if (LOG.isLoggable(SEVERE)) {
                LOG.severe(format("Answer 0x%02X not expected 0x%02X", response[0], compareByte));
            }
            return PROTOCOL.getCode();
        }
        return OK.getCode();
    }

    /**
     * Rejects a declared value length above 4, since writeParameter reads the value into a single
     * int.
     */
    private static PadError checkResponseSize(byte[] response, int compareByte) {
        if (response[2] > 4) {
            LOG.severe("device response contains value in wrong size");
            return PROTOCOL;
        } else {
            return OK;
        }
    }

    /**
     * A reply passes when it has at least length bytes, its first byte masked with ~0xf equals
     * 0x20 (0x20 to 0x2F all pass), its second byte equals the parameter key, and its declared
     * value length at offset 2 is not 0.
     */
    private static PadError checkResponse(byte[] response, byte compareByteZero, int length,
                                          int compareByteOne) {
        if (response.length < length) {
            LOG.log(SEVERE,
                    "device response length {0} is too short, at least {1} bytes expected",
                    new Object[]{response.length, length});
            return PROTOCOL;
        } else {
            int answerCodeType = response[0] & ~0xf;

            if (answerCodeType != 0x20) {
                if (LOG.isLoggable(SEVERE)) {
                    LOG.severe(format("device response was 0x%02X, but 0x%02X expected",
                            answerCodeType, (byte) 0x20));
                }
                return PROTOCOL;
            } else if ((compareByteOne & 0xff) != (response[1] & 0xff)) {
                LOG.severe("device response not ok");
                return PROTOCOL;
            } else if (response[2] == 0) {
                LOG.severe("device response contains value in wrong size");
                return PROTOCOL;
            } else {
                return OK;
            }
        }
    }

    /**
     * Checks under responseLock repeatedly, without sleeping, for up to 5 s. An exact match gives
     * OK; so does any reported length on types E and F or while deviceInfo is still null. An
     * accepted length is consumed by resetting to -1. On other types a different length is logged
     * once per new value and waiting goes on; after the timeout the result is PROTOCOL.
     */
    private PadError awaitResponse(int expectedLength) {
        final int TIMEOUT = 5000;
        long timeRequest = System.currentTimeMillis();
        long runTime = timeRequest;
        int oldLength = -1;

        while (runTime - timeRequest < TIMEOUT) {
            runTime = System.currentTimeMillis();

            synchronized (responseLock) {
                if (lastResponseLength == expectedLength) {
                    lastResponseLength = -1;
                    return OK;
                } else if (lastResponseLength != -1) {
                    if (deviceInfo == null || deviceInfo.isTypeE() || deviceInfo.isTypeF()) {
                        // any response length is accepted here, and reset like an exact match
                        lastResponseLength = -1;
                        return OK;
                    } else if (oldLength != lastResponseLength) {
                        oldLength = lastResponseLength;
                        LOG.log(SEVERE, "invalid response received. invalid length {0} - should be {1}",
                                new Object[]{lastResponseLength, expectedLength});
                    }
                }
            }
        }
        return PROTOCOL;
    }

    /**
     * Takes the next reply from the reader's queue, waiting up to 5 s. A timeout or an
     * interruption yields EMPTY_BYTES, and an interruption also restores the thread's interrupt
     * flag.
     */
    private byte[] pollAnswer() {
        final int TIMEOUT_MILLIS = 5_000;
        byte[] buffer = null;
        try {
            buffer = answerReader.getQueue().poll(TIMEOUT_MILLIS, MILLISECONDS);
        } catch (InterruptedException ex) {
            LOG.log(WARNING, "waiting for answer from signature device interrupted", ex);
            Thread.currentThread().interrupt();
        }

        if (buffer == null) {
            buffer = EMPTY_BYTES;
        }
        return buffer;
    }

    /**
     * Checks that the image fits the raw screen, then sends a 25-byte 0x84 header with position,
     * size and bitmap format. The encoded data follows in records through sendRaw, and finally the
     * device must reply 0x94. A failed header request returns its code before any data is sent.
     */
    public final int drawImage(int x, int y, BufferedImage image) {
        if (!isOpen()) {
            return NOTOPEN.getCode();
        }

        if (image == null) {
            return PARNULL.getCode();
        }

        if (x < 0
                || (x + image.getWidth()) > deviceInfo.getRawWidth()
                || y < 0
                || (y + image.getHeight()) > deviceInfo.getRawHeight()) {
            return INVALIDPAR.getCode();
        }

        int result;
        EncodedBitmap encodedBitmap;

        // Devices with getResolutionX() == 1 get the monochrome encoding, which also takes x. Type
        // C before 1.26 is re-encoded with the flag set when the first encoding exceeds 62 bytes.
        if (deviceInfo.getResolutionX() == 1) {
            encodedBitmap = EncodedBitmap.fromMonochrome(image, x);
        } else {
            encodedBitmap = EncodedBitmap.fromImage(image, false);

            if ((encodedBitmap.getDataLength() > 62)
                    && deviceInfo.isTypeC() && !deviceInfo.meetsVersion(1, 26)) {
                encodedBitmap = EncodedBitmap.fromImage(image, true);
            }
        }

        OffsetBuffer b = new OffsetBuffer(5 + 5 * 4);
        b.putByte(0, (byte) 0x84);
        b.putInt(1, x);
        b.putInt(5, y);
        b.putInt(9, image.getWidth());
        b.putInt(13, image.getHeight());
        b.putInt(17, encodedBitmap.getFormat());

        // Format 3 carries two palette entries as 2-byte values at 21 and 23, and format 4 carries
        // the colour depth as a 4-byte value at 21. Other formats leave those bytes unwritten.
        if (encodedBitmap.getFormat() == 3) {
            b.putShort(21, encodedBitmap.getPalette()[0]);
            b.putShort(23, encodedBitmap.getPalette()[1]);
        } else if (encodedBitmap.getFormat() == 4) {
            b.putInt(21, encodedBitmap.getDepth());
        }

        // Flächenregister an das Gerät senden
        if ((result = sendCommand(b, (byte) 0x90)) != OK.getCode()) {
            return result;
        }

        int mode = encodedBitmap.getMode();

        // cmd is 0x3f (63) for mode 1 and 0x3e (62) otherwise, the same as the record size below.
        // sendRaw puts it in the header and waits for it as an acknowledged length.
        int cmd = (mode == 1) ? 0x3f : 0x3e;

        byte[] data;
        // Records are collected in this staging array and sent together when it is full. It holds
        // 63 bytes for type E, 512 for type F and FramedMessage.maxPayload for the rest.
        if (deviceInfo.isTypeE()) {
            data = new byte[63];
        } else if (deviceInfo.isTypeF()) {
            data = new byte[512];
        } else {
            data = new byte[FramedMessage.maxPayload];
        }

        // Bilddaten aufteilen und senden
        int remaining = encodedBitmap.getDataLength();
        int totalSent = 0;
        int index = 0;

        while (remaining != 0) {
            int length; // payload size
            OffsetBuffer b2;

            // Mode 1 records are 63 bytes: marker 96 followed by up to 62 data bytes. Other
            // records are 62 bytes: marker 96, a 0 byte, then up to 60 data bytes.
            if (encodedBitmap.getMode() == 1) {
                length = Math.min(remaining, 62);
                b2 = new OffsetBuffer(63);
                b2.putByte(0, (byte) 96); //Bilddaten
                b2.putBytesRange(1, encodedBitmap.getData(), index, length);
            } else {
                length = Math.min(remaining, 60);
                b2 = new OffsetBuffer(62);
                b2.putByte(0, (byte) 96); //Bilddaten
                b2.putByte(1, (byte) 0); //Zeilenanfang
                b2.putBytesRange(2, encodedBitmap.getData(), index, length);
            }

            // Sends the filled part before a record would overflow the array. With 512 bytes and
            // 63-byte records, eight records (504 bytes) fit, so the ninth triggers a send of 504
            // bytes. On type E each 63-byte record goes out alone.
            if (totalSent + b2.getData().length > data.length) {
                if ((result = sendRaw(data, totalSent, cmd).getCode()) != OK.getCode()) {
                    return result;
                }

                // The array is zeroed and refilled from its start; sendRaw copies only the first
                // totalSent bytes.
                Arrays.fill(data, (byte) 0);
                totalSent = 0;
            }

            System.arraycopy(b2.getData(), 0, data, totalSent, b2.getData().length);
            totalSent += b2.getData().length;

            /* advance in source data */
            index += length;
            remaining -= length;
        }

        // The last batch is sent in every case, even when the image produced no data.
        if ((result = sendRaw(data, totalSent, cmd).getCode()) != OK.getCode()) {
            return result;
        }

        // Without a 0x94 reply, type C from 1.20, D and F get 0x85 and keep the protocol error,
        // while other type C devices are reset and report DEVICEDETACHED. With the reply, types A,
        // B, modern C and D finish with 0x85, and that request's result is returned.
        if ((result = verifyAnswerByte(pollAnswer(), (byte) 0x94)) != OK.getCode()) {
            if (deviceInfo.isTypeCAtLeast(1, 20) || deviceInfo.isTypeD() || deviceInfo.isTypeF()) {
                OffsetBuffer b2 = new OffsetBuffer(1);
                b2.putByte(0, (byte) 0x85);
                sendCommand(b2, (byte) 0x90);
            } else if (deviceInfo.isTypeC()) {
                resetDevice();
                result = DEVICEDETACHED.getCode();
            }
        } else {
            if (deviceInfo.isTypeA() || deviceInfo.isTypeB() || deviceInfo.isTypeCModern() || deviceInfo.isTypeD()) {
                OffsetBuffer b2 = new OffsetBuffer(1);
                b2.putByte(0, (byte) 0x85);
                result = sendCommand(b2, (byte) 0x90);
            }
        }
        return result;
    }

    /**
     * Types other than E and F first get a HeaderPacket with cmd and must acknowledge a length
     * equal to cmd. The first length bytes of data then go out as one FramedMessage. Type E is not
     * waited for; the others must acknowledge its remaining() count. An I/O error is logged and
     * gives SYSTEM.
     */
    private PadError sendRaw(byte[] data, int length, int cmd) {
        try {
            if (!deviceInfo.isTypeE() && !deviceInfo.isTypeF()) {
                HeaderPacket header = new HeaderPacket(cmd);
                dataOutput.write(header.getData());
                dataOutput.flush();

                PadError err = awaitResponse(cmd);
                if (err.isFailure()) {
                    return err;
                }
            }

            FramedMessage framedMessage = new FramedMessage(length);
            framedMessage.putBytesRange(0, data, 0, length);
            dataOutput.write(framedMessage.getData());
            dataOutput.flush();

            if (deviceInfo.isTypeE()) {
                return OK;
            } else {
                return awaitResponse(framedMessage.remaining());
            }
        } catch (IOException ex) {
            LOG.log(SEVERE, ex.getMessage(), ex);
            return SYSTEM;
        }
    }

    /**
     * Frames the buffer, waits for the acknowledged length, then checks the reply's first byte
     * against compareByte. Errors come back as codes and nothing is thrown.
     */
    private int sendCommand(OffsetBuffer message, byte compareByte) {
        try {
            FramedMessage framedMessage = new FramedMessage(message);
            dataOutput.write(framedMessage.getData());
            dataOutput.flush();

            PadError err = awaitResponse(framedMessage.remaining());
            if (err.isFailure()) {
                return err.getCode();
            }
            return verifyAnswerByte(pollAnswer(), compareByte);
        } catch (IOException ex) {
            LOG.log(SEVERE, ex.getMessage(), ex);
            return SYSTEM.getCode();
        }
    }

    /**
     * Same sequence as sendCommand, but it throws on failure and returns the whole reply, which
     * setPenScroll and moveCursor parse for coordinates.
     */
    private byte[] sendCommandChecked(OffsetBuffer message, byte compareByte) throws STPadException {
        byte[] b;
        try {
            FramedMessage framedMessage = new FramedMessage(message);
            dataOutput.write(framedMessage.getData());
            dataOutput.flush();

            PadError err = awaitResponse(framedMessage.remaining());
            PadError.throwIfFailure(err);

            b = pollAnswer();
            PadError.throwForCode(verifyAnswerByte(b, compareByte));
        } catch (IOException ex) {
            throw SYSTEM.toException(ex);
        }
        return b;
    }

    /**
     * Request: 0x10, key, value length 4, then the 4-byte value. The reply is checked with
     * checkResponse and checkResponseSize. The value the device echoes is returned as an unsigned
     * number of response[2] bytes starting at offset 3, and callers compare it with what they
     * sent. A failure returns an error code instead.
     */
    private int writeParameter(byte key, int value) {
        try {
            if (LOG.isLoggable(FINE)) {
                LOG.log(FINE, "update device parameter {0} to {1}",
                        new Object[]{key, value});
            }
            /* prepare command */
            FramedMessage msg = new FramedMessage(7);
            msg.putByte(0, (byte) 0x10);
            msg.putByte(1, key);
            msg.putByte(2, (byte) 4);
            msg.putInt(3, value);

            dataOutput.write(msg.getData());
            dataOutput.flush();

            PadError err = awaitResponse(msg.remaining());
            if (err.isFailure()) {
                return err.getCode();
            }

            byte response[] = pollAnswer();

            /* check device response */
            err = checkResponse(response, (byte) 0x20, msg.remaining(), key);
            if (err.isFailure()) {
                return err.getCode();
            }

            err = checkResponseSize(response, 4);
            if (err.isFailure()) {
                return err.getCode();
            }
            /* return response value */
            return ByteUtils.readUnsigned(response, 3, response[2]);
        } catch (IOException ex) {
            if (LOG.isLoggable(SEVERE)) {
                LOG.log(SEVERE, format("error updating device parameter %d to %d", key, value), ex);
            }
            return SYSTEM.getCode();
        }
    }

    /**
     * Same request as writeParameter, sent through sendPacket. It throws on any failure, and also
     * when the echoed value differs from value, so callers need no check of their own.
     */
    private void writeParameterChecked(byte key, int value) throws STPadException {
        if (LOG.isLoggable(FINE)) {
            LOG.log(FINE, "update device parameter {0} to {1}", new Object[]{key, value});
        }
        /* prepare command */
        FramedMessage msg = new FramedMessage(7);
        msg.putByte(0, (byte) 0x10);
        msg.putByte(1, key);
        msg.putByte(2, (byte) 4);
        msg.putInt(3, value);

        sendPacket(msg);

        PadError err = awaitResponse(msg.remaining());
        PadError.throwIfFailure(err);

        byte[] response = pollAnswer();

        /* check device response */
        err = checkResponse(response, (byte) 0x20, msg.remaining(), key);
        PadError.throwIfFailure(err);

        err = checkResponseSize(response, 4);
        PadError.throwIfFailure(err);

        /* return response value */
        int ret = ByteUtils.readUnsigned(response, 3, response[2]);

        if (ret < OK.getCode()) {
            PadError.throwForCode(ret);
        }

        if (ret != value) {
            LOG.log(SEVERE, "device response contains wrong value ''{0}'', value ''{1}'' expected",
                    new Object[]{ret, value});
            throw PROTOCOL.toException();
        }
    }

    /**
     * Request: 0x00 and the key. The reply must pass checkResponse with at least 3 bytes, and up
     * to buffer.length bytes after the 3-byte header are copied. The result is the length byte the
     * device declared at offset 2, not the number of bytes copied, so a declared 56 with a 61-byte
     * buffer returns 56.
     */
    private int readParameter(byte key, byte buffer[]) {
        try {
            LOG.log(FINE, "read device parameter {0}", key);

            /* prepare command */
            FramedMessage msg = new FramedMessage(2);
            msg.putByte(0, (byte) 0x00);
            msg.putByte(1, key);

            dataOutput.write(msg.getData());
            dataOutput.flush();

            PadError err = awaitResponse(msg.remaining());
            if (err.isFailure()) {
                return err.getCode();
            }

            byte response[] = pollAnswer();

            /* check device response */
            err = checkResponse(response, (byte) 0x20, 3, key);
            if (err.isFailure()) {
                return err.getCode();
            }
            /* copy data */
            System.arraycopy(response, 3, buffer, 0, Math.min(buffer.length, (response.length - 3)));
            /* return response len */
            return response[2];
        } catch (IOException ex) {
            if (LOG.isLoggable(SEVERE)) {
                LOG.log(SEVERE, format("error reading device parameter %d", key), ex);
            }
            return SYSTEM.getCode();
        }
    }

    /**
     * Synchronized as well as volatile, so a call waits for a running connect to finish.
     */
    public final synchronized boolean isOpen() {
        return open;
    }

    private synchronized void setOpen(boolean value) {
        open = value;
    }

    public final InetSocketAddress getAddress() {
        return address;
    }

    /**
     * The socket and input stream are null while disconnected, while the dispatcher reference
     * survives disconnect.
     */
    final Socket getSocket() {
        return socket;
    }

    final InputStream getInputStream() {
        return inputStream;
    }

    final SocketDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Stores, under responseLock, the acknowledged length that awaitResponse waits for.
     */
    final void setLastResponseLength(int l) {
        synchronized (responseLock) {
            lastResponseLength = l;
        }
    }

    /**
     * The listener is read before disconnect clears it, and fireDisconnected runs only after the
     * socket and threads have been torn down.
     */
    final void onConnectionLost() {
        PadEventDispatcher disp = listener;
        disconnect();

        if (disp != null) {
            disp.fireDisconnected();
        }
    }

    /**
     * Returns an empty list only before the first connect; after disconnect the kept dispatcher is
     * still drained.
     */
    public final List<SignaturePoint> getSignaturePoints(int windowIndex) {
        if (dispatcher == null) {
            return Collections.emptyList();
        }
        return dispatcher.drainPoints(windowIndex);
    }

    /**
     * Does nothing when the state would not change. Enabling is refused during a session and
     * uploads every registered button in chunks of six. Disabling asks the device for its
     * coordinates and stores them as the offset. The flag changes only after every request has
     * succeeded.
     */
    public final void setPenScroll(boolean enabled) throws STPadException {
        if (padState.isCentered() == enabled) {
            return; //no change;
        }

        if (enabled) {
            if (padState.isActive()) {
                throw SESSIONSTARTED.toException();
            }

            /* send registered buttons */
            List<Button> buttons = new ArrayList<>(padState.getButtons());
            final int chunk = 6;

            int nelem = Math.min(chunk, buttons.size()); //nelem
            List<Button> sublist = buttons.subList(0, nelem);

            boolean last = buttons.size() <= nelem;

            /* create first command */
            int flag;
            // The first chunk has flag 2, or 3 if it is also the last; later chunks have flag 4,
            // and the last one 5. With 14 buttons the chunks are 6 with flag 2, 6 with flag 4 and
            // 2 with flag 5. With no buttons, a single empty chunk with flag 3 goes out.
            if (last) {
                flag = 3;
            } else {
                flag = 2;
            }
            // Each request is 3 header bytes plus 10 per button, so six buttons make 63 bytes.
            OffsetBuffer b = new OffsetBuffer(3 + 10 * nelem);
            b.putByte(0, (byte) 0xAD);
            b.putByte(1, (byte) flag);
            b.putByte(2, (byte) nelem);
            int x = 3;
            for (Button button : sublist) {
                encodeButton(b, x, button);
                x += 10;
            }

            sendCommandChecked(b, (byte) 0x90);
            // Clearing the subList view removes those buttons from the copy, which is what lets
            // the loop advance.
            sublist.clear();

            while (!buttons.isEmpty()) {
                nelem = Math.min(chunk, buttons.size());
                sublist = buttons.subList(0, nelem);

                last = buttons.size() <= nelem;

                /* create next command */
                if (last) {
                    flag = 5;
                } else {
                    flag = 4;
                }

                b = new OffsetBuffer(3 + 10 * nelem);
                b.putByte(0, (byte) 0xAD);
                b.putByte(1, (byte) flag);
                b.putByte(2, (byte) nelem);
                x = 3;
                for (Button button : sublist) {
                    encodeButton(b, x, button);
                    x += 10;
                }

                sendCommandChecked(b, (byte) 0x90);
                sublist.clear();
            }
        } else {
            OffsetBuffer b = new OffsetBuffer(2);
            b.putByte(0, (byte) 0xAD);
            // Sub-command 7 is answered with 0x9A. The reply must hold at least 9 bytes, with x at
            // 1 and y at 5, each read little-endian from 4 bytes.
            b.putByte(1, (byte) 7); //Get coordinates

            byte[] data = sendCommandChecked(b, (byte) 0x9A);
            if (SigPadUtils.getArrayLength(data) < 9) {
                throw PROTOCOL.toException();
            }

            int x = OffsetBuffer.readIntLittleEndian(data, 1, 4);
            int y = OffsetBuffer.readIntLittleEndian(data, 5, 4);

            padState.setOffset(x, y);
            listener.fireScrollPositionChanged(x, y);
        }
        padState.setCentered(enabled);
    }

    /**
     * Writes a 10-byte record at offset: the id with bit 7 set for floating buttons (id 5 becomes
     * 0x85), x as 2 bytes at +1, y as 3 bytes at +3, and width at +6 and height at +8 as 2 bytes
     * each.
     */
    private static void encodeButton(OffsetBuffer b, int offset, Button button) {
        int flags = button.getId(); // id & flags

        if (button.isFloating()) {
            flags |= 0x80; // set flag (bit 7)
        }

        Rectangle rect = button.getBounds();

        b.putByte(offset, (byte) flags);
        b.putShort(offset + 1, (short) rect.x);
        b.putInt24(offset + 3, rect.y, 3);
        b.putShort(offset + 6, (short) rect.width);
        b.putShort(offset + 8, (short) rect.height);
    }

    /**
     * Sends sub-command 8 with x, y, width and height as 4-byte values at 2, 6, 10 and 14. The
     * clip bounds change only after a 0x90 reply.
     */
    public final void setSignatureRect(Rectangle area) throws STPadException {
        OffsetBuffer b = new OffsetBuffer(18);
        b.putByte(0, (byte) 0xAD);
        b.putByte(1, (byte) 8); //Set area
        b.putInt(2, area.x);
        b.putInt(6, area.y);
        b.putInt(10, area.width);
        b.putInt(14, area.height);

        sendCommandChecked(b, (byte) 0x90);

        padState.setClipBounds(area);
    }

    /**
     * Refused during a session, or when isPositionValid rejects the target. The position the
     * device reports back is stored and announced even when it differs from the request; only
     * after that is PROTOCOL thrown.
     */
    public final void moveCursor(int x, int y) throws STPadException {
        if (padState.isActive()) {
            throw SESSIONSTARTED.toException();
        }

        if (!isPositionValid(x, y)) {
            throw INVALIDPAR.toException();
        }

        OffsetBuffer b = new OffsetBuffer(10);
        b.putByte(0, (byte) 0xAD);
        b.putByte(1, (byte) 9); //Coordinate Moveto
        b.putInt(2, x);
        b.putInt(6, y);

        byte[] data = sendCommandChecked(b, (byte) 0x9A);
        if (data.length < 9) {
            throw PROTOCOL.toException();
        }

        int cursorX = OffsetBuffer.readIntLittleEndian(data, 1, 4);
        int cursorY = OffsetBuffer.readIntLittleEndian(data, 5, 4);
        padState.setOffset(cursorX, cursorY);
        listener.fireScrollPositionChanged(cursorX, cursorY);

        if (x != cursorX || y != cursorY) {
            throw PROTOCOL.toException();
        }
    }

    public final Point getCursorPosition() {
        return padState.getOffset();
    }

    /**
     * Check, that the cursor moves only inside the clip area, if clip area is defined.
     *
     * @param x cursor x position
     * @param y cursor y position
     * @return <code>true</code> if the position is valid, <code>false</code> otherwise.
     */
    private boolean isPositionValid(int x, int y) {
        boolean valid = true;

        Rectangle area = padState.getClipBounds();
        if (area != null) {
            // The allowed range is the clip size minus the screen size: a clip width of 2000 with
            // a screen width of 800 allows x from 0 to 1200. Without clip bounds, every position
            // passes.
            int maxX = area.width - deviceInfo.getWidth();
            int maxY = area.height - deviceInfo.getHeight();
            valid = (x >= 0 && x <= maxX) && (y >= 0 && y <= maxY);
        }
        return valid;
    }

    /*
     * Updates the offset and notifies the listener, if the position changed
     * and lies inside the clip area.
     */
    final void updateCursor(int x, int y) {
        // Fires only when the offset changes and stays inside the clip limits. The listener is
        // called outside the lock: it waits for the session, whose calls wait for this connection.
        synchronized (this) {
            if (!isPositionFree(x, y) || !isPositionValid(x, y)) {
                return;
            }
            padState.setOffset(x, y);
        }
        listener.fireScrollPositionChanged(x, y);
    }

    /**
     * Sets device parameter 47.
     *
     * @param seconds the new value
     * @throws STPadException if the parameter could not be set
     */
    public final void setDisplayTimeout(int seconds) throws STPadException {
        // Parameter 47 must echo seconds. An error code is thrown as that error, and any other
        // echo as PROTOCOL.
        int ret;
        if ((ret = writeParameter((byte) 47, seconds)) < OK.getCode()) {
            PadError.throwForCode(ret);
        }

        if (ret == seconds) {
            return;
        }
        throw PROTOCOL.toException();
    }

    /**
     * ON copies the 4-byte value read from parameter 38 into parameter 39, and that read must
     * declare exactly 4 bytes. Every other mode writes the value that ByteUtils.toBacklightValue
     * gives.
     */
    public final void setBacklight(BacklightMode mode) throws STPadException {
        int value = 0;

        if (mode == BacklightMode.ON) {
            byte[] data = new byte[4]; // uint32
            int ret = readParameter((byte) 38, data);

            if (ret < OK.getCode()) {
                PadError.throwForCode(ret);
            }
            if (ret != data.length) {
                throw PROTOCOL.toException();
            }

            value = OffsetBuffer.readIntLittleEndian(data, 0, 4);
        } else {
            value = ByteUtils.toBacklightValue(mode);
        }

        writeParameterChecked((byte) 39, value);
    }

    /**
     * Each known service is a single-byte request answered with 0x90, and any service is refused
     * while a session is active.
     */
    public final void startService(int service) throws STPadException {
        if (padState.isActive()) {
            throw SESSIONSTARTED.toException();
        }

        // Only services 4 and 13 are known, and anything else throws PROTOCOL.
        switch (service) {
            case 4: {
                FramedMessage b = new FramedMessage(1);
                b.putByte(0, (byte) 0x88);
                sendCommandChecked(b, (byte) 0x90);
                return;
            }
            case 13: {
                FramedMessage b = new FramedMessage(1);
                b.putByte(0, (byte) 0xAC);
                sendCommandChecked(b, (byte) 0x90);
                return;
            }
            default:
                throw PROTOCOL.toException();
        }
    }
}
