package de.melrobex.stpad;

import de.melrobex.jwinpointer.JWinPointerReader;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of a signature device attached to a Swing window.
 */
final class DeviceSession {

  /**
   * Registry of the hotspots. Button listeners hold their own snapshot and must be refreshed
   * through setButtons after each change.
   */
  private final ButtonRegistry buttons;

  /**
   * Listeners that get notified when the buttons change.
   */
  private final List<ButtonPointerListener> buttonListeners;

  /**
   * Listeners that dispatch the signature coordinates to the sampler.
   */
  private final List<PointerHotSpotListener> pointerListeners;
  private DeviceConfig config;

  private Component pointerComponent = null;
  private Component targetComponent = null;
  /**
   * Null until setSignatureWindow sets it. startCapture refuses to start without it.
   */
  private Rectangle signatureWindow = null;

  /**
   * Non-null from startCapture until stopCapture. startCapture and setSampleRate refuse to run while
   * it is set.
   */
  private SignatureDispatcher sampler = null;
  private StoreSlot[] stores = null;
  private PadEventDispatcher eventDispatcher = null;
  private JWinPointerReader pointerReader = null;

  /**
   * Rate in Hz. startCapture divides 1000 by it to get the sampling interval in milliseconds, so it
   * must not be 0.
   */
  private int sampleRate;

  DeviceSession() {
    this.buttons = new ButtonRegistry();
    this.buttonListeners = new ArrayList<>();
    this.pointerListeners = new ArrayList<>();
  }

  /**
   * The root pane of the host window, in whose coordinate space pointer events arrive.
   */
  public Component getPointerComponent() {
    return pointerComponent;
  }

  /**
   * Defines the source component in whose coordinate space the pointer
   * events arrive.
   *
   * @param pointerComponent the source component.
   */
  public void setPointerComponent(Component pointerComponent) {
    this.pointerComponent = pointerComponent;
  }

  /**
   * Returns the drawing area to which the pointer coordinates get
   * transformed.
   *
   * @return the component to which the listeners convert the coordinates.
   */
  final Component getTargetComponent() {
    return targetComponent;
  }

  /**
   * Sets the drawing area to which the pointer coordinates get transformed.
   *
   * @param targetComponent the component to which the listeners convert the
   * coordinates.
   */
  final void setTargetComponent(final Component targetComponent) {
    this.targetComponent = targetComponent;
  }

  /**
   * Returns the configuration for the recent device.
   *
   * @return the configuration used to initialize the device.
   */
  final DeviceConfig getConfig() {
    return config;
  }

  /**
   * Defines the configuration for the recent device.
   *
   * @param config the device configuration object.
   */
  final void setConfig(final DeviceConfig config) {
    this.config = config;
  }

  /**
   * Returns the signature window inside which the signature coordinates
   * are dispatched to the sampler.
   *
   * @return the current signature window, or <code>null</code> if not set.
   */
  final Rectangle getSignatureWindow() {
    return signatureWindow;
  }

  /**
   * Defines the signature window inside which the signature coordinates
   * are dispatched to the sampler.
   *
   * @param signatureWindow the signature window.
   */
  final void setSignatureWindow(final Rectangle signatureWindow) {
    this.signatureWindow = signatureWindow;
  }

  /**
   * Returns the sample dispatcher of the running capture.
   *
   * @return the sample dispatcher, or <code>null</code> if none runs.
   */
  final SignatureDispatcher getSampler() {
    return sampler;
  }

  /**
   * Sets the sample dispatcher instance used for collecting the pointer
   * events.
   *
   * @param sampler the instance.
   */
  final void setSampler(final SignatureDispatcher sampler) {
    this.sampler = sampler;
  }

  /**
   * Returns mutable list of the attached listeners that get notified
   * in case of changed buttons.
   *
   * @return the button listener list.
   */
  final List<ButtonPointerListener> getButtonListeners() {
    return buttonListeners;
  }

  /**
   * Returns mutable list of the attached listeners that dispatch the
   * collected signature coordinates.
   *
   * @return the pointer listener list.
   */
  final List<PointerHotSpotListener> getPointerListeners() {
    return pointerListeners;
  }

  /**
   * Returns the store slots.
   *
   * @return the store slots.
   */
  final StoreSlot[] getStores() {
    return stores;
  }

  /**
   * No range check here. Callers validate with isStoreIndexInvalid first; otherwise
   * ArrayIndexOutOfBoundsException is thrown.
   */
  final StoreSlot getStore(final int slot) {
    return this.stores[slot];
  }

  /**
   * Sets the store slots.
   *
   * @param slots the store slots new value.
   */
  final void setStores(final StoreSlot[] slots) {
    this.stores = slots;
  }

  /**
   * Gets the dispatcher that hands the pad events to the attached
   * listener.
   *
   * @return the event dispatcher.
   */
  final PadEventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  /**
   * Sets the dispatcher that hands the pad events to the attached
   * listener.
   *
   * @param eventDispatcher the event dispatcher.
   */
  final void setEventDispatcher(final PadEventDispatcher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  final ButtonRegistry getButtons() {
    return buttons;
  }

  final JWinPointerReader getPointerReader() {
    return pointerReader;
  }

  final void setPointerReader(JWinPointerReader pointerReader) {
    this.pointerReader = pointerReader;
  }

  final int getSampleRate() {
    return sampleRate;
  }

  final void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }
}
