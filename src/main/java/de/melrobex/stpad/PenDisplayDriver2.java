/*
 * Implements PadDriver on top of jpen pen input on an AWT component, keeping one SessionState per
 * device in a map keyed by PadInfo. attachWindow must run first for a device: it builds the store
 * slots, the collector and the hotspot listeners, and the other per-device methods only look the
 * session up. Button changes go into the session's ButtonRegistry, and each change pushes a fresh
 * button array to every hotspot listener. A capture needs a window from setSignatureWindow, then
 * startCapture runs a SignatureDispatcher thread fed by stroke listeners until stopCapture or
 * close removes them and joins the thread.
 */
package de.melrobex.stpad;

import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadError;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.driver.PadLibrary;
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
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpen.PKind;
import jpen.PenManager;
import jpen.PenProvider;
import jpen.owner.multiAwt.AwtPenToolkit;

public final class PenDisplayDriver2 implements PadDriver {

	/**
	 * Lookups go through HashMap, so two PadInfo objects that are equal under equals/hashCode
	 * reach the same session.
	 */
	private final Map<PadInfo, SessionState> sessions;

	/**
	 * Set by setLicense and handed to PadLibrary.isAvailable; it stays null until setLicense is
	 * called.
	 */
	private String libPath = null;

	public PenDisplayDriver2() {

		sessions = new HashMap<PadInfo, SessionState>();
	}

	@Override
	public final boolean isOpen() {

		return false;
	}

	@Override
	public final void setLicense(String libPath) {

		this.libPath = libPath;
	}

	@Override
	public final boolean isAvailable() {

		return PadLibrary.isAvailable(libPath);
	}

	@Override
	public final void attachWindow(final PadInfo device, final Component component,
			final PadEventListener listener) {

		// A second attachWindow for a device that already has a session is refused, and the
		// message names its id and serial number.
		if (hasSession(device)) {
			String message = String.format("connection has already been opened to signature device: id=%d, sn=%s",
					device.getDeviceId(), device.getSerialNumber());
			throw new IllegalStateException(message);
		}
		startSession(device, component, listener);
	}

	private void startSession(final PadInfo device, final Component component, final PadEventListener listener) {

		// One store slot per getMemoryCount() value. Valid indices run from 0 to that count minus
		// one, as isStoreInvalid checks.
		StoreSlot[] slots = new StoreSlot[device.getMemoryCount()];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new StoreSlot(i);
		}

		// The collector is given the caller's listener and kept in the session.
		SignatureCollector collector = new SignatureCollector();
		collector.setListener(listener);

		// The component is where every hotspot and stroke listener of this session is attached and
		// later removed.
		SessionState session = new SessionState(component);
		// The device must be a DeviceConfig, as built by createConfig; any other PadInfo type fails
		// this cast.
		session.setDevice((DeviceConfig) device);
		session.setStoreSlots(slots);
		session.setCollector(collector);

		// register hotspot listeners for the supported pen types
		if (session.getDevice().isCursorEnabled()) {
			// Hotspot listeners are registered at attach time, so buttons report status even when
			// no capture is running.
			addHotSpotListener(session, PKind.Type.CURSOR);
		}
		if (session.getDevice().isStylusEnabled()) {
			addHotSpotListener(session, PKind.Type.STYLUS);
		}

		// The session is stored last, so if the cast above fails nothing is stored and
		// attachWindow can be called again.
		sessions.put(device, session);
	}

	private boolean hasSession(final PadInfo device) {

		return sessions.containsKey(device);
	}

	@Override
	public final void close(final PadInfo device) {

		// Closing a device without a session returns quietly.
		if (!hasSession(device))
			return;
		// Capture is stopped while the session is still in the map, since stopCapture looks it up
		// there.
		stopCapture(device);

		SessionState session = sessions.get(device);
		// Stroke listeners were already removed by stopCapture, so only the hotspot listeners are
		// left to detach here.
		for (PenHotSpotListener listener : session.getHotSpotListeners()) {
			AwtPenToolkit.removePenListener(session.getComponent(), listener);
		}
		// remove this device
		sessions.remove(device);
	}

	@Override
	public final void setLed(final PadInfo device, int led) {

	}

	@Override
	public final int[] getActiveBuffers(final PadInfo device) {

		return new int[] { 0, 0 };
	}

	@Override
	public final void setDisplayArea(final PadInfo device, final int overlayIndex, final int displayIndex, int offsetX, int offsetY,
			final Rectangle area) {

	}

	@Override
	public final void fillArea(final PadInfo device, final Color fillColor, final Rectangle area) {

	}

	@Override
	public final void drawImage(final PadInfo device, final int x, final int y, final BufferedImage image) {

	}

	@Override
	public final void invertArea(final PadInfo device, final Rectangle area) {

	}

	@Override
	public final void copyBuffer(final PadInfo device, final int destIndex, final int srcIndex, int destX, int destY,
			final Rectangle area) {

	}

	@Override
	public final void storeImage(final PadInfo device, final int storeSlot, final int x, int y, int option,
			BufferedImage image, byte[] hash) {

		// The hash array is stored as given, so later changes to it by the caller show up when the
		// slot is read.
		if (isStoreInvalid(device, storeSlot))
			throw new IllegalArgumentException("writeStore is invalid");
		// Only the hash is kept; the image, position and option do not reach the slot.
		sessions.get(device).getStoreSlot(storeSlot).setData(hash);
	}

	@Override
	public final byte[] readMemoryHash(final PadInfo device, final int storeSlot) {

		if (isStoreInvalid(device, storeSlot))
			throw new IllegalArgumentException("readStore is invalid");
		byte[] content = sessions.get(device).getStoreSlot(storeSlot).getData();
		// A slot never written yields a new 16-byte array of zeros.
		if (content == null)
			return new byte[16]; // mock content
		// A copy is returned, so the caller cannot change the slot through the result.
		return content.clone();
	}

	@Override
	public final void drawStore(final PadInfo device, final int storeSlot, final int msResponse, int x, int y,
			final Rectangle area) {

	}

	@Override
	public final void startSlideShow(final PadInfo device, final SlideShowStartMode mode, final int slideTime,
			final int slideCount, final byte[] slides) {

	}

	@Override
	public final void setMemoryLock(final PadInfo device, final int storeSlot, final int lock) {

	}

	@Override
	public final int getMemoryLockState(final PadInfo device, final int storeSlot) {

		return 0;
	}

	@Override
	public final void addButton(final PadInfo device, final int buttonId, final Rectangle area, final boolean fixed)
			throws STPadException {

		// Only fixed hotspots are accepted.
		if (!fixed) {
			throw new IllegalArgumentException("fixed hotspot supported only");
		}
		// Check overlap
		SessionState session = sessions.get(device);
		ButtonRegistry btnRegistry = session.getButtonRegistry();
		Rectangle signatureArea = session.getSignatureArea();
		// With no signature window set yet the overlap check is skipped, so buttons added before
		// setSignatureWindow are accepted whatever their area.
		if (signatureArea != null && signatureArea.intersects(area))
			throw PadError.BUTTONOVERLAP.toException();
		// Add button
		Button btn = new Button(buttonId, area, true);
		// Removing first makes a repeated buttonId replace the older button instead of adding a
		// second one.
		btnRegistry.removeButton(buttonId); // remove reference before updating
											// it
		btnRegistry.addButton(btn);
		// Update listeners
		Button[] buttons = btnRegistry.getButtons().toArray(new Button[btnRegistry.getButtonCount()]);
		// Hotspot listeners hold an array, not the registry, so each change must push a new
		// snapshot to every listener.
		for (PenHotSpotListener l : session.getHotSpotListeners()) {
			l.setHotSpots(buttons);
		}
	}

	@Override
	public final void removeButton(final PadInfo device, final int buttonId) {

		SessionState session = sessions.get(device);
		ButtonRegistry btnRegistry = session.getButtonRegistry();
		// Remove the button, checking its ID
		Button btn = btnRegistry.removeButton(buttonId);
		// An unknown id is rejected only after the registry reports that nothing was removed, so
		// the listeners keep their arrays.
		if (btn == null) {
			throw new IllegalArgumentException("unknown buttonId: '" + buttonId + "'");
		}
		// Update listeners
		Button[] buttons = btnRegistry.getButtons().toArray(new Button[btnRegistry.getButtonCount()]);
		for (PenHotSpotListener l : session.getHotSpotListeners()) {
			l.setHotSpots(buttons);
		}
	}

	@Override
	public final void clearButtons(final PadInfo device) {

		SessionState session = sessions.get(device);
		for (PenHotSpotListener l : session.getHotSpotListeners()) {
			// A null array is read by enterHotSpot as no hotspots; a hotspot already pressed stays
			// active in its listener until the pen lifts.
			l.setHotSpots(null);
		}
		session.getButtonRegistry().clearButtons();
	}

	@Override
	public final void setSignatureWindow(final PadInfo device, final Rectangle window, int windowIndex)
			throws STPadException {

		// A null window clears the signature area, and startCapture then refuses to start.
		Rectangle area = null;
		if (window != null) {
			Rectangle padBounds = device.getSizeRectangle();
			// The window is clipped to the pad bounds; with bounds 0,0,1280,800 a window at
			// 1200,700 sized 200x200 becomes 1200,700 sized 80x100.
			area = padBounds.intersection(window);
			// A window that does not touch the pad at all gives an empty intersection and fails
			// with TOOSMALL.
			if (area.isEmpty()) {
				throw PadError.TOOSMALL.toException();
			}
		}
		SessionState session = sessions.get(device);
		// Stroke listeners copy the area when startCapture creates them, so a change here does not
		// reach a capture that is already running.
		session.setSignatureArea(area);
	}

	@Override
	public final void retryCapture(final PadInfo device, final int windowIndex) {

	}

	@Override
	public final void setPenWidth(final PadInfo device, final int penWidth, final Color color) {

	}

	@Override
	public final void clearBuffer(final PadInfo device, final Color color) {

	}

	@Override
	public final void setSampleRate(final PadInfo device, final int sampleRate) throws STPadException {

		SessionState session = sessions.get(device);

		// The rate cannot change while a capture thread exists, since the dispatcher delay was
		// derived from it.
		if (session.getSessionThread() != null) {
			throw PadError.SESSIONSTARTED.toException();
		}
		// The frequency belongs to the shared AwtPenToolkit pen manager, so it applies to every
		// device, not just this one.
		AwtPenToolkit.getPenManager().pen.setFrequencyLater(sampleRate);
	}

	@Override
	public final int getSampleRate(final PadInfo device) {

		// Like setSampleRate, this reads the shared pen manager and does not depend on the device.
		return AwtPenToolkit.getPenManager().pen.getFrequency();
	}

	@Override
	// Starts a new signature session
	public final void startCapture(final PadInfo device, final byte[] hash, final int hashAlgorithm, final int count,
			final boolean applyEncryption) throws STPadException {

		SessionState session = sessions.get(device);

		if (session.getSessionThread() != null) {
			throw PadError.SESSIONSTARTED.toException();
		}
		if (session.getSignatureArea() == null) {
			throw PadError.SIGNATUREWINDOW.toException();
		}
		// Milliseconds between samples, by integer division: 100 gives 10, 1024 gives 0, and a
		// rate of 0 makes the division throw ArithmeticException.
		int delay = 1000 / getSampleRate(device);

		// Start Dispatching
		SignatureDispatcher dispatcher = new SignatureDispatcher(delay);
		// Points gathered by the dispatcher go to the session's event dispatcher.
		dispatcher.setConsumer(session.getEventDispatcher());
		// The thread must be in the session before the stroke listeners are built, because
		// addPenListener reads it from there.
		session.setSessionThread(dispatcher);

		// register stroke listeners for the supported pen types
		if (session.getDevice().isCursorEnabled()) {
			addPenListener(session, PKind.Type.CURSOR);
		}
		if (session.getDevice().isStylusEnabled()) {
			addPenListener(session, PKind.Type.STYLUS);
		}
		// The thread starts only after its stroke listeners are registered.
		dispatcher.start();
	}

	private static void addPenListener(final SessionState session, final PKind.Type type) {

		PenStrokeListener listener = new PenStrokeListener();
		listener.setDevice(session.getDevice());
		// The listener keeps the signature area as it is now; later setSignatureWindow calls do
		// not update it.
		listener.setSignatureArea(session.getSignatureArea());
		listener.setPenType(type);
		listener.setSignatureDispatcher(session.getSessionThread());
		// The listener is recorded in the session so that stopCapture can detach it again.
		session.getPenListeners().add(listener);
		AwtPenToolkit.addPenListener(session.getComponent(), listener);
	}

	private static void addHotSpotListener(final SessionState session, final PKind.Type type) {

		ButtonRegistry btnRegistry = session.getButtonRegistry();
		// The new listener starts with a snapshot of the buttons registered so far.
		Button[] buttons = btnRegistry.getButtons().toArray(new Button[btnRegistry.getButtonCount()]);
		PenHotSpotListener listener = new PenHotSpotListener();
		listener.setDispatcher(session.getEventDispatcher());
		listener.setPenType(type);
		listener.setHotSpots(buttons);
		session.getHotSpotListeners().add(listener);
		AwtPenToolkit.addPenListener(session.getComponent(), listener);
	}

	@Override
	public final void stopCapture(final PadInfo device) {

		SessionState session = sessions.get(device);
		// StopSession
		for (PenStrokeListener l : session.getPenListeners()) {
			// Stroke listeners are detached before the thread is stopped, so no new points reach
			// it while it shuts down.
			AwtPenToolkit.removePenListener(session.getComponent(), l);
		}
		session.getPenListeners().clear();
		if (session.getSessionThread() != null) {
			try {
				// interrupt asks the dispatcher to stop and join waits until it has ended.
				session.getSessionThread().interrupt();
				session.getSessionThread().join();
			} catch (InterruptedException e) {
				// If this thread is interrupted while joining, its interrupt flag is set again;
				// the finally block still clears the session thread, so a new capture can start.
				Thread.currentThread().interrupt();
			} finally {
				session.setSessionThread(null);
			}
		}
	}

	@Override
	public final int executeCryptoCommand(final PadInfo device, final int mode, final int option, final byte[] hashData,
			final int hashLength, final byte[] signature, final int signatureLength, final byte[] data,
			final Integer dataLength, final char[] password) {

		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final void signPkcs1Hash(final PadInfo device, final byte[] hash, final byte[] signature, final RSAScheme scheme,
			final boolean interruptible, final char[] password) {

		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final void signData(final PadInfo device, final HashType hashType, final byte[] signature,
			final RSAScheme scheme, final int windowIndex, final boolean interruptible, final char[] password) {

		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final byte[] signPkcs7(final PadInfo device, final byte[] data, final Map<String, byte[]> authenticatedAttributes,
			final boolean includeCertChain, final boolean useSha256, final char[] password) {

		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final X509Certificate getCertificate(final PadInfo device) {

		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final void storeKey(final PadInfo device, final X509Certificate cert, final RSAPrivateCrtKey privateKey,
			final char[] password) {

		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	/*
	 * Private functions
	 */

	private boolean isStoreInvalid(final PadInfo device, final int storeSlot) {

		SessionState session = sessions.get(device);
		StoreSlot[] storeSlots = session.getStoreSlots();
		return storeSlot < 0 || storeSlot >= SigPadUtils.getArrayLength(storeSlots);
	}

	@Override
	public final void setPenScrollEnabled(final PadInfo device, final boolean enabled) {
		
	}

	@Override
	public final void setScrollArea(PadInfo device, Rectangle area) {		
	}

	@Override
	public final Point getScrollPosition(PadInfo device) {
		
		return new Point(0, 0);
	}

	@Override
	public final void setScrollPosition(PadInfo device, int x, int y) {
		
	}

	@Override
	public final void setTimeout(PadInfo device, int timeout) throws STPadException {
		// Setting a timeout always fails with a PROTOCOL error.
		throw PadError.PROTOCOL.toException();
	}

	@Override
	public final List<SignaturePoint> getSignaturePoints(PadInfo device, int windowIndex) {
		SessionState session = sessions.get(device);
		// Without a running capture the result is an empty list; otherwise the points come from
		// the session's dispatcher thread.
		if (session.getSessionThread() == null) {
			return Collections.emptyList();
		}
		return session.getSessionThread().drainPoints();
	}

	@Override
	public final NFCMode getNfcMode(PadInfo device) {
		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final void setNfcMode(PadInfo device, NFCMode nfcMode) {
		throw new UnsupportedOperationException("This function is supported when using SigPadFacade only!");
	}

	@Override
	public final void setBacklightMode(PadInfo device, BacklightMode backlightMode) {
		
	}

	@Override
	public final void setService(PadInfo device, SigPadService service) {
		throw new UnsupportedOperationException("This function is not supported by the PenDisplayFacade.");
	}

	/**
	 * Tests if pen input is available: always on Linux, on Windows only if the
	 * Wintab provider could be constructed.
	 */
	public static boolean isWintabAvailable() {

		if (SigPadUtils.isOSLinux()) {
			return true;
		} else if (!SigPadUtils.isOSWindows()) {
			return false;
		}
		PenManager penManager = AwtPenToolkit.getPenManager();
		boolean isUsable = false;
		// The first provider named Wintab decides: it is usable only if it was built without an
		// exception, and if no such provider exists the result is false.
		for (PenProvider.Constructor providerConstructor : penManager.getProviderConstructors()) {
			if ("Wintab".equals(providerConstructor.getName())) {
				Throwable thr = providerConstructor.getConstructionException();
				isUsable = thr == null;
				break;
			}
		}
		if (isUsable) {
			return true;
		}
		return false;
	}

	/**
	 * Fixed configuration in which only the cursor and pen flags vary.
	 */
	public static PadInfo createConfig(boolean enableCursor, boolean enablePen) {

		DeviceConfig info = new DeviceConfig();
		info.setDeviceId(0);
		info.setModelNumber(100);
		info.setPhysicalWidth(216960);
		info.setPhysicalHeight(135600);
		info.setResolutionX(16);
		info.setMarginX(2);
		info.setMarginY(0);
		info.setTopMargin(0);
		info.setActiveWidth(43598);
		info.setActiveHeight(27398);
		info.setSampleRate(1024);
		info.setSampleDepth(1024);
		info.setLedMask(0);
		info.setOffsetX(0);
		info.setOffsetY(0);
		info.setVersion(-4);
		info.setLabel("");
		info.setSerialNumber(0);
		info.setRawWidth(1280);
		info.setRawHeight(800);
		// Width, height and scale all take the raw 1280x800 size.
		info.setWidth(info.getRawWidth());
		info.setHeight(info.getRawHeight());
		info.setScaleX(info.getRawWidth());
		info.setScaleY(info.getRawHeight());
		// These flags decide whether attachWindow and startCapture register listeners for the
		// cursor, the stylus, both or neither.
		info.setCursorEnabled(enableCursor);
		info.setStylusEnabled(enablePen);
		return info;
	}
}
