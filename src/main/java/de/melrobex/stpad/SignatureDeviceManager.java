/*
 * Keeps one shared manager that maps integer slot keys to PadConnection objects for signature
 * devices reached by network address, and acts as the PadDriver behind them. addDevice and
 * replaceDevices register an address, reuse or pick a slot, and keep the connection only if its
 * device info reports a listed model number. Each per-device call turns the caller's PadInfo into
 * a connection through getConnection, or through getOpenConnection when the connection must
 * already be open. It then forwards to that connection and usually passes the returned status code
 * to PadError.throwForCode. attachWindow must open a connection before those calls succeed, and
 * several operations throw UnsupportedOperationException instead.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.driver.ByteUtils;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.NFCMode;
import de.melrobex.stpad.enums.RSAScheme;
import de.melrobex.stpad.enums.SigPadService;
import de.melrobex.stpad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stellt die Schnittstelle zur Kommunikation mit der Signaturhardware dar. */
public final class SignatureDeviceManager implements PadDriver {
  private static final Logger LOG =
      Logger.getLogger(SignatureDeviceManager.class.getName());

  /**
   * Created by the first getInstance call and returned unchanged by every later call.
   */
  private static SignatureDeviceManager instance = null;

  /**
   * Keys are the slot numbers chosen by addDevice, and getConnection looks them up with
   * PadInfo.getDeviceId(). A removed slot leaves a gap that addDevice refills first and getDevices
   * steps over.
   */
  private final Map<Integer, PadConnection> connections = Collections.synchronizedMap(new HashMap<>());

  SignatureDeviceManager() {}

  /**
   * The instance is built lazily here, and the same object is returned from then on.
   */
  public static SignatureDeviceManager getInstance() {
    if (null == instance) {
      instance = new SignatureDeviceManager();
    }

    return instance;
  }

  /**
   * @see #getOpenConnection
   */
  private PadConnection getConnection(PadInfo device) {
    // A device id with no slot gives IllegalArgumentException; the message quotes the id and
    // serial number.
    PadConnection connection = this.connections.get(device.getDeviceId());

    if (null == connection) {
      final String s = String.format("unknown signature device: id=%d, sn=%s",
                                     device.getDeviceId(), device.getSerialNumber());

      throw new IllegalArgumentException(s);
    }

    return connection;
  }

  /**
   * Ermittelt die einem PadInfo zugeordnete, geöffnete PadConnection.
   *
   * @see #getConnection
   */
  private PadConnection getOpenConnection(PadInfo device) {
    PadConnection connection = getConnection(device);

    // A registered but unopened connection raises IllegalStateException here, not a PadError
    // exception, so every caller of this method fails the same way before attachWindow has run.
    if (!connection.isOpen()) {
      final String s = String.format("No connection has been opened to the signature device: id=%d, sn=%s",
                                     device.getDeviceId(), device.getSerialNumber());

      throw new IllegalStateException(s);
    }

    return connection;
  }

  /** Ersetzt alle bekannten Geräte durch das Gerät an der angegebenen Adresse.
   *
   * @param address TCP/IP Adresse des Hardwaregerätes.
   * @throws STPadException Eine Verbindung zu einem Gerät ist bereits geöffnet.
   */
  public void replaceDevices(InetSocketAddress address) throws STPadException {
    // fail if any connection is still open, then remove all connections
    for (final PadConnection c: connections.values()) {
      // The check runs over every connection before anything is removed, so a single open one
      // leaves the map untouched.
      if (c.isOpen()) {
        throw PadError.ALREADYOPEN.toException();
      }
    }
    // With the map now empty, addDevice finds no gap and no matching address, so the new device
    // gets key 0.
    connections.clear();

    // add a new connection
    addDevice(address);
  }

  public void addDevice(InetSocketAddress address) throws STPadException {
    LOG.log(Level.FINER, "updating data of signature device at address {0}", address);

    // Holds the lowest missing key found during the scan, or -1 if none is found.
    int freeIndex = -1;
    // c counts the registered connections not yet visited and drops only when a key is present, so
    // the loop stops after the last entry however many gaps come first. Example: keys {0, 2} give
    // i=0 hit (c=1), i=1 gap (freeIndex=1), i=2 hit (c=0), end.
    for (int i = 0, c = connections.size(); c > 0; i++) {
      final PadConnection connection = connections.get(i);

      if (null == connection) {
        if (freeIndex == -1) {
          freeIndex = i;
        }

        continue;
      } else {
        c --;
      }

      final InetSocketAddress otherAddress = connection.getAddress();
      // A closed connection at the same address gives up its slot, so the new connection replaces
      // it instead of adding a duplicate; an open one aborts with ALREADYOPEN.
      if ((otherAddress != null) && otherAddress.equals(address)) {
        if (connection.isOpen()) {
          throw PadError.ALREADYOPEN.toException();
        }

        freeIndex = i;
        break;
      }
    }

    // With no gap and no reused slot the keys are dense, so size() is the next free key; keys {0,
    // 1, 2} give 3.
    if (freeIndex == -1) {
      freeIndex = connections.size();
    }

    // Whether the device is kept depends only on the device info this new connection reports,
    // checked just below.
    final PadConnection connection = new PadConnection(freeIndex, address);

    if (isSupportedDevice(connection)) {
      connections.put(freeIndex, connection);
    } else {
      // An unsupported device throws nothing. Removing the slot also drops any earlier connection
      // reused for the same address, and it does nothing if the slot was a gap.
      connections.remove(freeIndex);
    }
  }

  /** Überprüft das angegebene Gerät auf Kompatibilität anhand seiner Modellnummer. */
  private static boolean isSupportedDevice(PadConnection connection) {
    // A connection that has no device info counts as unsupported.
    if (connection.getDeviceInfo() == null) {
      return false;
    }

    // Only the model numbers listed here are accepted; every other value falls to default and is
    // rejected.
    switch (connection.getDeviceInfo().getModelNumber()) {
      case 1:
      case 2:
      case 5:
      case 6:
      case 11:
      case 12:
      case 15:
      case 16:
      case 21:
      case 22:
      case 23:
      case 31:
      case 32:
      case 33:
        return true;
      default:
        return false;
    }
  }

  /**
   * Liefert eine Auflistung aller anerkannten Geräte die sich im System befinden.
   *
   * @return Liste der im System enthaltenen Hardwaregeräte.
   */
  public PadInfo[] getDevices() {
    // Reads the keys in order and steps over gaps that addDevice left, until every connection is
    // listed.
    final PadInfo[] infos = new PadInfo[connections.size()];
    for (int i = 0, n = 0; n < infos.length; i++) {
      final PadConnection connection = connections.get(i);
      if (connection != null) {
        infos[n++] = connection.getDeviceInfo();
      }
    }

    return infos;
  }

  @Override
  public boolean isOpen() {
    // Returns true whatever the state of the individual connections; per-device openness is
    // checked in getOpenConnection.
    return true;
  }

  /**
   * The license string is accepted and ignored.
   */
  @Override
  public void setLicense(String license) {}

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public void attachWindow(PadInfo device, Component c, de.melrobex.stpad.PadEventListener listener)
      throws STPadException {
    // Uses getConnection, not getOpenConnection, because here the connection must still be closed;
    // opening it a second time gives IllegalStateException. The listener is handed to the
    // connection when it opens.
    PadConnection conn = this.getConnection(device);
    if (conn.isOpen()) {
      final String s = String.format("connection has already been opened to signature device: id=%d, sn=%s",
                                     device.getDeviceId(), device.getSerialNumber());

      throw new IllegalStateException(s);
    }

    conn.open(listener);
  }

  @Override
  public void close(PadInfo dev) throws STPadException {
    // Closing only aborts the capture. A NOTOPEN result is accepted along with OK, so calling
    // close on a connection that was never opened does not throw.
    final int result = this.getConnection(dev).abortCapture();
    if (!PadError.OK.matchesCode(result)
        && !PadError.NOTOPEN.matchesCode(result)) {

      PadError.throwForCode(result);
    }
  }

  @Override
  public void setLed(PadInfo dev, int mode) throws STPadException {
    // This and the similar calls below hand the connection's status code straight to
    // PadError.throwForCode.
    PadError.throwForCode(this.getOpenConnection(dev).setLed(mode));
  }

  @Override
  public int[] getActiveBuffers(PadInfo dev) throws STPadException {
    final int[] bufferIndexes = new int[2];
    // Two-element buffer filled by readActiveBuffers and returned as is.
    PadError.throwForCode(this.getOpenConnection(dev).readActiveBuffers(bufferIndexes));
    return bufferIndexes;
  }

  @Override
  public void setDisplayArea(PadInfo dev, int overlayIndex, int displayIndex, int offsetX, int offsetY, Rectangle area) throws STPadException {
    PadError.throwForCode(this.getOpenConnection(dev).setWindowArea(overlayIndex, displayIndex, offsetX, offsetY, area));
  }

  @Override
  public void fillArea(PadInfo dev, Color color, Rectangle area) throws STPadException {
    PadError.throwForCode(this.getOpenConnection(dev).fillRectangle(color, area));
  }

  @Override
  public void drawImage(final PadInfo dev, int destX, int destY, BufferedImage image)
                                    throws STPadException {
    PadError.throwForCode(this.getOpenConnection(dev).drawImage(destX, destY, image));
  }

  @Override
  public void invertArea(PadInfo dev, Rectangle area) throws STPadException {
    this.getOpenConnection(dev).invertArea(area);
  }

  @Override
  public void copyBuffer(PadInfo dev, int destIndex, int srcIndex, int destX, int destY,
                       Rectangle srcArea)
                     throws STPadException {
    // Copying a buffer onto itself with no source area returns at once, before the open check, so
    // it succeeds even on a connection that is not open.
    if ((destIndex == srcIndex) && (null == srcArea)) {
      // do nothing
      return;
    }

    final Point destPoint = new Point(destX, destY);

    PadError.throwForCode(
        this.getOpenConnection(dev).copyBuffer(destIndex, srcIndex, destPoint, srcArea));
  }

  @Override
  public void storeImage(PadInfo dev, int storeId, int x, int y, int option,
                              BufferedImage image, byte hash[]) {
    // not supported
    throw new UnsupportedOperationException("storePadImage not supported");
  }

  @Override
  public byte[] readMemoryHash(PadInfo dev, int storeId) {
    // not supported
    throw new UnsupportedOperationException("getPadImageHash not supported");
  }

  @Override
  public void drawStore(PadInfo dev, int storeId, int pictureNr, int x, int y, Rectangle area)
                     {
    // not supported
    throw new UnsupportedOperationException("drawPadStoredImage not supported");
  }

  @Override
  public void startSlideShow(PadInfo dev, SlideShowStartMode mode, int slideTime, int slideCount,
                                   byte[] slides)
                     {
    // not supported
    throw new UnsupportedOperationException("setPadSlideShow not supported");
  }

  @Override
  public void setMemoryLock(PadInfo dev, int storeId, int lock)
                     {
    // not supported
    throw new UnsupportedOperationException("setPadImageProtect not supported");
  }

  /**
   * Unlike its neighbours, this reports -1 instead of throwing.
   */
  @Override
  public int getMemoryLockState(PadInfo dev, int storeId)
                     {
    // not supported
    return -1;
  }


  @Override
  public void addButton(PadInfo dev, int id, Rectangle rect, boolean fixed)
                                 throws STPadException {

    // A negative id is rejected with MAXBUTTON before the connection is looked up. The button
    // receives a copy of rect, so later changes to the caller's Rectangle do not move it.
    if (id < 0) {
      throw PadError.MAXBUTTON.toException();
    }

    // create a button instance and bind it to the connection
    Button button = new Button(id, new Rectangle(rect), fixed);
    PadConnection connection = this.getOpenConnection(dev);
    connection.addButton(button);
  }



  @Override
  public void removeButton(PadInfo dev, int buttonId) throws STPadException {
    this.getOpenConnection(dev).removeButton(buttonId);
  }

  @Override
  public void clearButtons(PadInfo dev) throws SigPadException {
    PadConnection connection = this.getOpenConnection(dev);
    connection.clearButtons();
  }

  @Override
  public void setSignatureWindow(PadInfo dev, Rectangle rect, int windowId) throws SigPadException {
    PadConnection connection = this.getOpenConnection(dev);

    // The signature window cannot change while a session is active. The window id must also lie
    // within the range that the device info accepts, or INVALIDPAR is thrown.
    if (connection.isSessionActive()) {
      throw PadError.SESSIONSTARTED.toException();
    } else if (connection.getDeviceInfo().isOutOfRange(windowId)) {
      throw PadError.INVALIDPAR.toException();
    }

    connection.setSignatureWindow(windowId, rect);
  }


  @Override
  public void retryCapture(PadInfo dev, int windowIndex) throws STPadException {
    PadError.throwForCode(this.getOpenConnection(dev).retryCapture(windowIndex));
  }

  @Override
  public void clearBuffer(PadInfo dev, Color color) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setPenWidth(PadInfo dev, int penWidth, Color color) throws STPadException {
    PadError.throwForCode(this.getOpenConnection(dev).setPenWidth(penWidth, color));
  }

  @Override
  public void setSampleRate(PadInfo dev, int sampleRate) throws STPadException {
    final int result = this.getOpenConnection(dev).setSampleRate(sampleRate);

    // setSampleRate returns either an error code below OK or the rate it applied. A different applied
    // rate means the requested one is not supported.
    if (result < PadError.OK.getCode()) {
      PadError.throwForCode(result);
    }
    // A non-error result that differs from the request means the device applied another rate. For
    // example, a request of 300 answered with 200 gives IllegalArgumentException.
    if (sampleRate != result) {
      throw new IllegalArgumentException(
            "Sample rate " + sampleRate + " is not supported by the connected device");
    }
  }

  @Override
  public int getSampleRate(PadInfo dev) throws STPadException {
    // Passes -1 as the requested rate. A result below PadError.OK's code is an error, and any
    // other result is returned as the rate.
    final int result = this.getOpenConnection(dev).setSampleRate(-1);

    if (result < PadError.OK.getCode()) {
      PadError.throwForCode(result);
    }

    return result;
  }


  @Override
  public void startCapture(PadInfo dev, byte[] hash, int hashAlgorithm, int count, boolean applyEncryption)
          throws STPadException {
    this.getOpenConnection(dev).startSession();
  }

  @Override
  public void stopCapture(PadInfo dev) throws STPadException {
    PadError.throwForCode(this.getOpenConnection(dev).stopSession());
  }

  @Override
  public int executeCryptoCommand(PadInfo dev, int mode, int option, byte[] hashData,
                      int hashLength, byte[] signature, int signatureLength, byte[] data,
                      Integer dataLength, char[] password) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void signPkcs1Hash(PadInfo dev, byte[] hash, byte[] signature,
                                    RSAScheme scheme, boolean interruptible, char[] password) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void signData(PadInfo dev, HashType hashAlgorithm, byte[] signature,
                               RSAScheme paddingScheme, int windowIndex, boolean interruptible, char[] password) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public byte[] signPkcs7(PadInfo dev, byte[] data, Map<String,byte[]> authenticatedAttributes,
                           boolean includeCertChain, boolean useSha256, char[] password) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public X509Certificate getCertificate(PadInfo dev) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void storeKey(PadInfo dev, X509Certificate cert, RSAPrivateCrtKey key,
                       char[] password) {
    // not supported
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setPenScrollEnabled(PadInfo dev, boolean enabled) throws STPadException {
    this.getOpenConnection(dev).setPenScroll(enabled);
  }

  @Override
  public void setScrollArea(PadInfo dev, Rectangle area) throws STPadException {
    PadConnection connection = this.getOpenConnection(dev);
    // A null area resets the scroll area to the device's raw rectangle. Otherwise the area must
    // fit the device and fully contain the current signature area: with a signature area of
    // (0,0,100,50), the area (0,0,80,60) misses x 80 to 100 and gives INVALIDPAR.
    if (null == area) {
      // reset to full signature area
      connection.setSignatureRect(dev.getRawRectangle());
      return;
    } else if (!dev.fitsWithin(area)) {
      // invalid signature area
      throw PadError.INVALIDPAR.toException();
    } else if (!area.contains(connection.getSignatureArea())) {
      // invalid signature area
      throw PadError.INVALIDPAR.toException();
    }

    connection.setSignatureRect(area);
  }

  @Override
  public Point getScrollPosition(PadInfo dev) {
    // Devices without auto-scroll always report the origin, and in that case no open connection is
    // needed.
    if (!dev.hasAutoScroll()) {
      // not supported: return top-left of the scrollable area
      return new Point(0, 0);
    }

    return this.getOpenConnection(dev).getCursorPosition();
  }

  @Override
  public void setScrollPosition(PadInfo dev, int newX, int newY) throws STPadException {
    this.getOpenConnection(dev).moveCursor(newX, newY);
  }

  @Override
  public void setTimeout(PadInfo dev, int seconds) throws STPadException {
    // the given value is ignored; a fixed value of 15 is used
    this.getOpenConnection(dev).setDisplayTimeout(15);
  }

  @Override
  public List<SignaturePoint> getSignaturePoints(PadInfo dev, int windowIndex) throws STPadException {
    PadConnection connection = this.getOpenConnection(dev);
    // The window index is checked against the device info before any points are read, so an
    // out-of-range index gives INVALIDPAR instead of a lookup failure in the connection.
    if (connection.getDeviceInfo().isOutOfRange(windowIndex)) {
      throw PadError.INVALIDPAR.toException();
    }
    return connection.getSignaturePoints(windowIndex);
  }

  @Override
  public NFCMode getNfcMode(PadInfo dev) {
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setNfcMode(PadInfo dev, NFCMode nfcMode) {
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setBacklightMode(PadInfo dev, BacklightMode backlightMode) throws STPadException {
    this.getOpenConnection(dev).setBacklight(backlightMode);
  }

  @Override
  public void setService(PadInfo dev, SigPadService service) throws STPadException {
    // ByteUtils turns the service enum into the numeric code that startService takes.
    int serviceType = ByteUtils.toServiceCode(service);
    this.getOpenConnection(dev).startService(serviceType);
  }
}
