/*
 * Implements the pad driver on top of a Swing window. Each attached device gets a session in a map
 * keyed by its configuration, holding buttons, store slots, signature window, sample rate and the
 * window's pointer reader. attachWindow builds the session and hooks button listeners to the
 * reader. setSignatureWindow must precede startCapture, which creates a sampler and hooks pointer
 * listeners that feed it. getSignaturePoints hands back what the sampler drained, and stopCapture
 * and close unhook listeners. Crypto and NFC calls throw UnsupportedOperationException, and most
 * display, scroll and slide show calls do nothing or return fixed values.
 */
package de.melrobex.stpad;

import de.melrobex.jwinpointer.JWinPointerReader;
import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.driver.LicenseCheck;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.BacklightMode;
import de.melrobex.stpad.enums.HashType;
import de.melrobex.stpad.enums.NFCMode;
import de.melrobex.stpad.enums.RSAScheme;
import de.melrobex.stpad.enums.SampleRate;
import de.melrobex.stpad.enums.SigPadService;
import de.melrobex.stpad.enums.SlideShowStartMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Driver that collects a signature with a pen display by reading the pointer
 * events of the Swing root window that hosts the attached component.
 */
public final class PenDisplayDriver implements PadDriver {

  static {
    // Runs once when the class is initialized, so it comes before every JWinPointerReader that
    // startSession constructs.
    JWinPointerReader.initializeBridge();
  }

  /**
   * DeviceConfig's equals and hashCode include the cursor and stylus flags, so the whole
   * configuration acts as the key.
   */
  private final Map<PadInfo, DeviceSession> sessions;

  /**
   * Stays null until setLicense is called. isAvailable passes it to the license check as it is.
   */
  private String licenseKey = null;

  public PenDisplayDriver() {
    this.sessions = new HashMap<>();
  }

  /**
   * Creates the device configuration for the pen display.
   *
   * @param enableCursor Defines if mouse cursor input is captured.
   * @param enablePen Defines if stylus input is captured.
   *
   * @return the device configuration.
   */
  public static PadInfo createConfig(boolean enableCursor, boolean enablePen) {
    //@formatter:off
    final DeviceConfig config = new DeviceConfig();
    config.setDeviceId           (0);
    config.setModelNumber        (100);
    config.setPhysicalWidth      (216960);
    config.setPhysicalHeight     (135600);
    config.setResolutionX        (16);
    config.setMarginX            (2);
    config.setMarginY            (0);
    config.setTopMargin          (0);
    config.setActiveWidth        (43598);
    config.setActiveHeight       (27398);
    config.setSampleRate         (1024);
    config.setSampleDepth        (1024);
    config.setLedMask            (0);
    config.setOffsetX            (0);
    config.setOffsetY            (0);
    config.setVersion            (-4);
    config.setLabel              ("");
    config.setSerialNumber       (0);
    config.setRawWidth           (1280);
    config.setRawHeight          (800);
    config.setWidth              (config.getRawWidth());
    config.setHeight             (config.getRawHeight());
    // The scale equals the raw size, so the listener maps a component x to activeWidth units.
    // Example: with offset 0, x 640 becomes 640 * 43598 / 1280 = 21799.
    config.setScaleX             (config.getRawWidth());
    config.setScaleY             (config.getRawHeight());
    // These flags decide which pointer types get button listeners in startSession and signature
    // listeners in startCapture.
    config.setCursorEnabled      (enableCursor);
    config.setStylusEnabled      (enablePen);
    return config;
    //@formatter:on
  }

  @Override
  public boolean isAvailable() {
    return LicenseCheck.isValid(licenseKey);
  }

  @Override
  public void setLicense(final String license) {
    this.licenseKey = license;
  }

  @Override
  public boolean isOpen() {
    return false;
  }

  @Override
  public void attachWindow(final PadInfo device, final Component parent,
      final PadEventListener sink) throws SigPadException {

    // Two separate configs with equal fields and flags count as the same device here, so the
    // second attach throws IllegalStateException.
    if(sessions.containsKey(device)) {
      throw new IllegalStateException(String.format("connection has already been opened "
          + "to signature device: id=%d, sn=%s", device.getDeviceId(), device.getSerialNumber()));
    }

    startSession(device, parent, sink);
  }

  private void startSession(final PadInfo device, final Component parent,
      final PadEventListener sink) throws SigPadException {

    // One store slot per unit of getMemoryCount(). The slot indices 0..count-1 are the only
    // storeId values accepted by storeImage and readMemoryHash. A count of 0 rejects every index,
    // and a negative count throws NegativeArraySizeException.
    final int storeCount = device.getMemoryCount();
    final StoreSlot[] storeSlots = new StoreSlot[storeCount];
    for (int i = 0; i < storeCount; i++) {
      storeSlots[i] = new StoreSlot(i);
    }

    // One collector per session. Button listeners and the sampler both hand their events to it,
    // and the sink is set as its listener.
    final SignatureCollector eventDispatcher = new SignatureCollector();
    eventDispatcher.setListener(sink);

    // create the input event reader and define its root
    final JWinPointerReader pointerReader;
    final JRootPane pointerComponent;
    final Component swingRoot = SwingUtilities.getRoot(parent);
    // The reader is bound to the whole top-level window, so only a JFrame or JDialog can host the
    // signature component.
    if (swingRoot instanceof JFrame) {
      final JFrame jframe = (JFrame) swingRoot;
      pointerReader = new JWinPointerReader(jframe);
      // The root pane is the source space for pointer coordinates, which listeners convert into
      // the parent component's space.
      pointerComponent = jframe.getRootPane();
    } else if (swingRoot instanceof JDialog) {
      final JDialog dialog = (JDialog) swingRoot;
      pointerReader = new JWinPointerReader(dialog);
      pointerComponent = dialog.getRootPane();
    } else {
      // Any other root, such as a JWindow, is rejected. A parent with no window root prints as
      // null in the message.
      throw new SigPadException("Swing root component class '"
          + Objects.toString(swingRoot) + "' not supported. JFrame or JDialog expected.");
    }

    final DeviceSession session = new DeviceSession();
    session.setTargetComponent(parent);
    session.setPointerComponent(pointerComponent);
    // The device must be a DeviceConfig, as createConfig returns. Any other PadInfo throws
    // ClassCastException here.
    session.setConfig((DeviceConfig) device);
    session.setStores(storeSlots);
    session.setEventDispatcher(eventDispatcher);
    session.setPointerReader(pointerReader);
    // Capture starts at 250 Hz. setSampleRate can change the rate only until startCapture starts the
    // sampler.
    session.setSampleRate(SampleRate.HZ_250.getSampleRate());

    // Button listeners are added at attach time, one per enabled pointer type. Signature pointer
    // listeners are added only by startCapture.
    if (session.getConfig().isCursorEnabled()) {
      // attachButtonListener reads the dispatcher, reader and both components from the session, so
      // they must be set above first.
      attachButtonListener(session, PointerType.CURSOR);
    }

    if (session.getConfig().isStylusEnabled()) {
      attachButtonListener(session, PointerType.STYLUS);
    }

    // The map entry is added last, so a failure anywhere above leaves the device unattached and
    // attachWindow can be called again.
    sessions.put(device, session);
  }

  @Override
  public void close(final PadInfo devInfo) {
    // Closing an unknown device does nothing. Otherwise stopCapture stops capture before the
    // entry is dropped.
    if(!sessions.containsKey(devInfo)) {
      return;
    }

    stopCapture(devInfo);

    // The button listeners come off the reader as well, so none is left to feed a closed session.
    final DeviceSession session = sessions.remove(devInfo);
    session.getPointerReader().removePointerEventListeners(session.getButtonListeners());
  }

  @Override
  public void setLed(final PadInfo devInfo, final int led) {}

  @Override public int getMemoryLockState(final PadInfo devInfo, final int storeId) { return 0; }

  @Override
  public int[] getActiveBuffers(final PadInfo devInfo) {
    return new int[] {0, 0};
  }

  @Override
  public void invertArea(final PadInfo devInfo, final Rectangle rectang) {}

  @Override
  public void fillArea(final PadInfo devInfo, final Color color, final Rectangle rectang) {}

  @Override
  public void drawImage(final PadInfo devInfo, final int x, final int y, final BufferedImage img) {}

  @Override
  public void drawStore(final PadInfo devInfo, final int storeId, final int msResponse,
      final int x, final int y, final Rectangle rectang) {}

  @Override
  public void copyBuffer(final PadInfo devInfo, final int destIndex, final int srcIndex,
      final int destX, final int destY, final Rectangle rectang) {}

  @Override
  public void setDisplayArea(final PadInfo devInfo, final int overlayIndex, final int displayIndex,
      final int offsetX, final int offsetY, final Rectangle rectang) {}

  @Override
  public void storeImage(final PadInfo devInfo, final int storeId, final int x, final int y,
      final int option, final BufferedImage bitmap, final byte[] hash) {

    // The store checks reject an index before the slot is read, so getStore never sees an index
    // out of range.
    if(isStoreIndexInvalid(devInfo, storeId)) {
      throw new IllegalArgumentException("writeStore is invalid");
    }
    // Only the hash is kept in the slot. readMemoryHash later returns a copy of it for the same
    // storeId.
    sessions.get(devInfo).getStore(storeId).setData(hash);
  }

  @Override
  public byte[] readMemoryHash(final PadInfo devInfo, final int storeId) {

    if(isStoreIndexInvalid(devInfo, storeId)) {
      throw new IllegalArgumentException("readStore is invalid");
    }

    final byte[] bytes = sessions.get(devInfo).getStore(storeId).getData();
    // Returns 16 zero bytes for a slot never written. Otherwise it returns a clone, so edits to
    // the result leave the stored bytes unchanged.
    return (bytes == null ? new byte[16] : bytes.clone());
  }

  @Override
  public void startCapture(final PadInfo devInfo, final byte[] hash,
      final int hashAlgorithm, final int count, final boolean applyEncryption) throws STPadException {

    // devInfo must have been attached first. Otherwise session is null and the next call throws
    // NullPointerException.
    final DeviceSession session = sessions.get(devInfo);
    // Capture runs once per session. A running sampler, or a missing signature window from
    // setSignatureWindow, rejects the call.
    if(session.getSampler() != null) {
      throw PadError.SESSIONSTARTED.toException();
    } else if(session.getSignatureWindow() == null) {
      throw PadError.NOSIGNATUREWINDOW.toException();
    }

    // Integer division gives whole milliseconds. Example: a rate of 250 gives 4 ms, 300 gives 3
    // ms, and any rate above 1000 gives 0.
    final int samplingInterval = 1000 / session.getSampleRate();
    final SignatureDispatcher signatureSampler = new SignatureDispatcher(samplingInterval);
    signatureSampler.setConsumer(session.getEventDispatcher());
    // The sampler is stored before the listeners are attached because attachPointerListener reads
    // it from the session as their sink.
    session.setSampler(signatureSampler);

    // attach the pointer listeners that feed the sampler
    if (session.getConfig().isCursorEnabled()) {
      attachPointerListener(session, PointerType.CURSOR);
    }

    if (session.getConfig().isStylusEnabled()) {
      attachPointerListener(session, PointerType.STYLUS);
    }

    // The sampler is started only after both listener kinds are hooked to the reader.
    signatureSampler.start();
  }

  @Override
  public List<SignaturePoint> getSignaturePoints(final PadInfo devInfo, final int windowIndex) {

    final DeviceSession session = sessions.get(devInfo);
    // Returns an empty list while no capture runs. windowIndex is not used.
    return session.getSampler() == null
        ? Collections.emptyList()
        : session.getSampler().drainPoints();
  }

  @Override
  public void signData(final PadInfo devInfo, final HashType hashType, final byte[] signature,
      final RSAScheme scheme, final int windowIndex, final boolean interruptible, final char[] password) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void signPkcs1Hash(final PadInfo devInfo, final byte[] hash,
      final byte[] signature, final RSAScheme scheme, final boolean interruptible,
      final char[] password) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public int executeCryptoCommand(final PadInfo devInfo, final int mode, final int option, final byte[] hashData,
      final int hashLength, final byte[] signature, final int signatureLength,
      final byte[] data, final Integer dataLength, final char[] password) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public byte[] signPkcs7(final PadInfo devInfo, final byte[] data,
      final Map<String, byte[]> authenticatedAttributes, final boolean includeCertChain, final boolean useSha256,
      final char[] password) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void storeKey(final PadInfo devInfo, final X509Certificate keyCertificate,
      final RSAPrivateCrtKey privateKey, final char[] certificatePassword) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public X509Certificate getCertificate(final PadInfo devInfo) {
    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setMemoryLock(final PadInfo devInfo, final int storeId, final int lock) {

  }

  @Override
  public void addButton(final PadInfo devInfo, final int buttonId, final Rectangle buttonArea, final boolean isFixed) throws STPadException {

    // Floating buttons are refused before the session is even looked up.
    if (!isFixed) {
      throw new IllegalArgumentException("fixed hotspot supported only");
    }

    final DeviceSession session = sessions.get(devInfo);
    final ButtonRegistry buttons = session.getButtons();
    final Rectangle signatureWindow = session.getSignatureWindow();
    // The overlap check runs only when a signature window exists. Rectangles that merely touch do
    // not intersect: window (0,0,100,50) and button (100,0,20,20) are accepted.
    if (signatureWindow != null && signatureWindow.intersects(buttonArea)) {
      throw PadError.BUTTONOVERLAP.toException();
    } else {
      final Button button = new Button(buttonId, buttonArea, isFixed);
      // Removing first lets an existing id be replaced instead of hitting the registry's duplicate
      // check. The replaced button moves to the end of the order.
      buttons.removeButton(buttonId);
      buttons.addButton(button);

      // A fresh snapshot array is built after each change and the same array goes to every button
      // listener. Pointer listeners get no buttons.
      final Button[] activeButtons = buttons.getButtons().toArray(new Button[buttons.getButtonCount()]);
      session.getButtonListeners().forEach(l -> l.setButtons(activeButtons));
    }
  }

  @Override
  public void setPenWidth(final PadInfo devInfo, final int penWidth,final Color color) {
  }

  @Override
  public void removeButton(final PadInfo devInfo, final int buttonId) {
    final DeviceSession session = sessions.get(devInfo);
    final ButtonRegistry buttons = session.getButtons();
    final Button button = buttons.removeButton(buttonId);
    // An unknown id leaves the registry unchanged and reaches no listener.
    if(null == button) {
      throw new IllegalArgumentException("unknown buttonId: '" + buttonId + "'");
    }
    final Button[] activeButtons = buttons.getButtons().toArray(new Button[buttons.getButtonCount()]);
    session.getButtonListeners().forEach(l -> l.setButtons(activeButtons));
  }

  @Override
  public void clearButtons(final PadInfo devInfo) {
    final DeviceSession session = sessions.get(devInfo);
    // Listeners receive a null array rather than an empty one, and they receive it before the
    // registry is cleared.
    session.getButtonListeners().forEach(l -> l.setButtons((Button[]) null));
    session.getButtons().clearButtons();
  }

  @Override
  public void setSignatureWindow(final PadInfo devInfo, final Rectangle rectang, final int windowIndex) throws STPadException {

    Rectangle signatureWindow = null;
    if(null != rectang) {
      // Clamps the requested area to the device rectangle. An area lying wholly outside gives an
      // empty intersection and TOOSMALL.
      signatureWindow = devInfo.getSizeRectangle().intersection(rectang);
      if(signatureWindow.isEmpty()) {
        throw PadError.TOOSMALL.toException();
      }
    }
    // A null rectangle clears the window, so startCapture then refuses. Listeners already attached
    // keep the bounds they got at attach time.
    sessions.get(devInfo).setSignatureWindow(signatureWindow);
  }

  @Override
  public void retryCapture(final PadInfo devInfo, final int windowIndex) {
  }

  @Override
  public void clearBuffer(final PadInfo devInfo, final Color color) {
  }

  @Override
  public void setPenScrollEnabled(final PadInfo devInfo, final boolean enable) {
  }

  @Override
  public void setScrollArea(final PadInfo devInfo, final Rectangle rectangle) {
  }

  @Override
  public Point getScrollPosition(final PadInfo devInfo) {
    return new Point(0, 0);
  }

  @Override
  public void setScrollPosition(final PadInfo devInfo, final int x, final int y) {
  }

  @Override
  public void setSampleRate(final PadInfo devInfo, final int sampleRate) throws STPadException {
    final DeviceSession session = sessions.get(devInfo);
    // The rate stays fixed while a sampler exists. stopCapture clears the sampler, and the new
    // rate applies at the next startCapture.
    if(null != session.getSampler()) {
      throw PadError.SESSIONSTARTED.toException();
    }
    session.setSampleRate(sampleRate);
  }

  @Override
  public int getSampleRate(final PadInfo devInfo) {
    return sessions.get(devInfo).getSampleRate();
  }

  @Override
  public void setTimeout(final PadInfo devInfo, final int timeout) throws STPadException {
    // Every call fails with the PROTOCOL error, whatever timeout is passed.
    throw PadError.PROTOCOL.toException();
  }

  @Override
  public void startSlideShow(final PadInfo devInfo, final SlideShowStartMode startMode,
      final int slideTime, final int slideCount, final byte[] slides) {
  }
  @Override
  public void setService(final PadInfo devInfo, final SigPadService service) {

    throw new UnsupportedOperationException("This function is not supported by the PenDisplayFacade.");
  }

  private boolean isStoreIndexInvalid(final PadInfo devInfo, final int storeSlot) {
    final StoreSlot[] storeSlots = sessions.get(devInfo).getStores();
    // Valid ids run from 0 to the slot count minus one. With 3 slots, 0 to 2 pass and -1 or 3 are
    // invalid.
    return !(storeSlot >= 0 && storeSlot < SigPadUtils.getArrayLength(storeSlots));
  }

  @Override
  public NFCMode getNfcMode(final PadInfo devInfo) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setNfcMode(final PadInfo devInfo, final NFCMode mode) {

    throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
  }

  @Override
  public void setBacklightMode(final PadInfo devInfo, final BacklightMode backlightMode) {
  }

  /**
   * The listener starts with a snapshot of the current buttons. Later changes reach it through
   * setButtons in addButton, removeButton and clearButtons.
   */
  private static void attachButtonListener(final DeviceSession session, final PointerType pointerType) {

    final ButtonRegistry buttons = session.getButtons();
    // The array is sized to the current count, so an empty registry gives an empty snapshot.
    final Button[] buttonsArr = buttons.getButtons().toArray(new Button[buttons.getButtonCount()]);
    final ButtonPointerListener pointerListener = new ButtonPointerListener();
    pointerListener.setEventDispatcher(session.getEventDispatcher());
    pointerListener.setPointerType(pointerType);
    pointerListener.setButtons(buttonsArr);
    pointerListener.setTargetComponent(session.getTargetComponent());
    pointerListener.setSourceComponent(session.getPointerComponent());
    // Kept in the session list so that button changes reach it through setButtons and close can
    // unhook it from the reader.
    session.getButtonListeners().add(pointerListener);
    session.getPointerReader().addPointerEventListener(pointerListener);
  }

  /**
   * Attaches a pointer listener for dispatching the scaled coordinates to the
   * sampler of the specified session, based on the type of pointing device.
   *
   * @param session the session to which the input gets dispatched.
   * @param type the pointer type to be listened on.
   */
  private static void attachPointerListener(final DeviceSession session, final PointerType type) {
    final PointerHotSpotListener pointerListener = new PointerHotSpotListener();
    pointerListener.setDevice(session.getConfig());
    // The window rectangle is taken once here. A later setSignatureWindow affects only listeners
    // attached by the next startCapture.
    pointerListener.setBounds(session.getSignatureWindow());
    pointerListener.setPointerType(type);
    // Coordinates go straight to the session's sampler, which must already be set when this runs.
    pointerListener.setEventSink(session.getSampler());
    pointerListener.setTargetComponent(session.getTargetComponent());
    pointerListener.setSourceComponent(session.getPointerComponent());
    // The listener asks this reader for the maximum pressure whenever the pen id changes.
    pointerListener.setPointerReader(session.getPointerReader());
    session.getPointerListeners().add(pointerListener);
    session.getPointerReader().addPointerEventListener(pointerListener);
  }

  @Override
  public void stopCapture(final PadInfo devInfo) {
    final DeviceSession session = sessions.get(devInfo);

    final JWinPointerReader pointerReader = session.getPointerReader();
    // Listeners come off the reader before the sampler is stopped, so no new coordinates reach it
    // while it winds down. Clearing the list lets the next startCapture begin with only its own
    // listeners.
    pointerReader.removePointerEventListeners(session.getPointerListeners());
    session.getPointerListeners().clear();

    // Without a running capture, only the listener cleanup above happens. This lets close call
    // stopCapture unconditionally.
    if (null != session.getSampler()) {
      try {
        session.getSampler().interrupt();
        session.getSampler().join();
      } catch (final InterruptedException e) {
        // An interrupt during join is restored on the calling thread. The sampler is cleared in
        // every case, so startCapture can start a new capture.
        Thread.currentThread().interrupt();
      } finally {
        session.setSampler(null);
      }
    }
  }
}
