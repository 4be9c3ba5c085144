package de.melrobex.stpad.driver;

import de.melrobex.stpad.PadEventListener;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.SigPadException;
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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;
import java.util.Map;

/**
 * API that is implemented by pad drivers.
 */
public interface PadDriver {

  /**
   * Checks if is open.
   *
   * @return true, if is open
   */
  boolean isOpen();

  /**
   * Sets the license.
   *
   * @param license the new license
   */
  void setLicense(String license);

  /**
   * Checks if is available.
   *
   * @return true, if is available
   */
  boolean isAvailable();

  /**
   * Attaches the given window to a pad device.
   *
   * @param pad the pad
   * @param window the window
   * @param signatureListener the signature listener
   *
   * @throws SigPadException the sig pad exception
   */
  void attachWindow(PadInfo pad, Component window,
      PadEventListener signatureListener) throws SigPadException;

  /**
   * Close.
   *
   * @param pad the pad
   *
   * @throws SigPadException the sig pad exception
   */
  void close(PadInfo pad) throws SigPadException;

  /**
   * Sets the LEDs.
   *
   * @param pad the pad
   * @param led the LED state
   *
   * @throws SigPadException the sig pad exception
   */
  void setLed(PadInfo pad, int led) throws SigPadException;

  /**
   * Gets the active buffers.
   *
   * @param pad the pad
   *
   * @return the indexes of the display buffer and the overlay buffer
   *
   * @throws SigPadException the sig pad exception
   */
  int[] getActiveBuffers(PadInfo pad) throws SigPadException;

  /**
   * Sets the display area.
   *
   * @param pad the pad
   * @param overlayIndex the overlay buffer index
   * @param displayIndex the display buffer index
   * @param offsetX the scroll offset x
   * @param offsetY the scroll offset y
   * @param area the area
   *
   * @throws SigPadException the sig pad exception
   */
  void setDisplayArea(PadInfo pad, int overlayIndex, int displayIndex, int offsetX,
      int offsetY, Rectangle area) throws SigPadException;

  /**
   * Fill area.
   *
   * @param pad the pad
   * @param color the color
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void fillArea(PadInfo pad, Color color, Rectangle bounds)
      throws SigPadException;

  /**
   * Draw image.
   *
   * @param pad the pad
   * @param x the x
   * @param y the y
   * @param image the image
   *
   * @throws SigPadException the sig pad exception
   */
  void drawImage(PadInfo pad, int x, int y, BufferedImage image)
      throws SigPadException;

  /**
   * Invert area.
   *
   * @param pad the pad
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void invertArea(PadInfo pad, Rectangle bounds)
      throws SigPadException;

  /**
   * Copy buffer.
   *
   * @param pad the pad
   * @param destIndex the destination buffer index
   * @param srcIndex the source buffer index
   * @param destX the destination x
   * @param destY the destination y
   * @param srcArea the source area
   *
   * @throws SigPadException the sig pad exception
   */
  void copyBuffer(PadInfo pad, int destIndex, int srcIndex, int destX,
      int destY, Rectangle srcArea) throws SigPadException;

  /**
   * Store image.
   *
   * @param pad the pad
   * @param storeId the store id
   * @param x the x
   * @param y the y
   * @param option the option
   * @param image the image
   * @param hash the hash
   *
   * @throws SigPadException the sig pad exception
   */
  void storeImage(PadInfo pad, int storeId, int x, int y,
      int option, BufferedImage image, byte[] hash)
      throws SigPadException;

  /**
   * Reads the hash of an image store.
   *
   * @param pad the pad
   * @param storeId the store id
   *
   * @return the hash
   *
   * @throws SigPadException the sig pad exception
   */
  byte[] readMemoryHash(PadInfo pad, int storeId) throws SigPadException;

  /**
   * Draw store.
   *
   * @param pad the pad
   * @param storeId the store id
   * @param msResponse the ms response
   * @param x the x
   * @param y the y
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void drawStore(PadInfo pad, int storeId, int msResponse, int x,
      int y, Rectangle bounds) throws SigPadException;

  /**
   * Start slide show.
   *
   * @param pad the pad
   * @param startMode the start mode
   * @param nWaitTime the n wait time
   * @param slideCount the slide count
   * @param baPicDesc the ba pic desc
   *
   * @throws SigPadException the sig pad exception
   */
  void startSlideShow(PadInfo pad, SlideShowStartMode startMode, int nWaitTime,
      int slideCount, byte[] baPicDesc) throws SigPadException;

  /**
   * Sets the memory lock.
   *
   * @param pad the pad
   * @param storeId the store id
   * @param lock the lock
   *
   * @throws SigPadException the sig pad exception
   */
  void setMemoryLock(PadInfo pad, int storeId, int lock) throws SigPadException;

  /**
   * Gets the memory lock state.
   *
   * @param pad the pad
   * @param storeId the store id
   *
   * @return the memory lock state
   *
   * @throws SigPadException the sig pad exception
   */
  int getMemoryLockState(PadInfo pad, int storeId) throws SigPadException;

  /**
   * Adds a button.
   *
   * @param pad the pad
   * @param buttonId the button id
   * @param bounds the bounds
   * @param fixed the fixed
   *
   * @throws SigPadException the sig pad exception
   */
  void addButton(PadInfo pad, int buttonId, Rectangle bounds,
      boolean fixed) throws SigPadException;

  /**
   * Removes a button.
   *
   * @param pad the pad
   * @param buttonId the button id
   *
   * @throws SigPadException the sig pad exception
   */
  void removeButton(PadInfo pad, int buttonId) throws SigPadException;

  /**
   * Clear buttons.
   *
   * @param pad the pad
   *
   * @throws SigPadException the sig pad exception
   */
  void clearButtons(PadInfo pad) throws SigPadException;

  /**
   * Sets a signature window.
   *
   * @param pad the pad
   * @param bounds the bounds
   * @param windowIndex the window index
   *
   * @throws SigPadException the sig pad exception
   */
  void setSignatureWindow(PadInfo pad, Rectangle bounds, int windowIndex)
      throws SigPadException;

  /**
   * Retry capture.
   *
   * @param pad the pad
   * @param windowIndex the window index
   *
   * @throws SigPadException the sig pad exception
   */
  void retryCapture(PadInfo pad, int windowIndex) throws SigPadException;

  /**
   * Clear buffer.
   *
   * @param pad the pad
   * @param color the color
   *
   * @throws SigPadException the sig pad exception
   */
  void clearBuffer(PadInfo pad, Color color) throws SigPadException;

  /**
   * Sets the pen width and color.
   *
   * @param pad the pad
   * @param penWidth the pen width
   * @param color the color
   *
   * @throws SigPadException the sig pad exception
   */
  void setPenWidth(PadInfo pad, int penWidth, Color color) throws SigPadException;

  /**
   * Sets the sample rate.
   *
   * @param pad the pad
   * @param sampleRate the sample rate
   *
   * @throws SigPadException the sig pad exception
   */
  void setSampleRate(PadInfo pad, int sampleRate) throws SigPadException;

  /**
   * Gets the sample rate.
   *
   * @param pad the pad
   *
   * @return the sample rate
   *
   * @throws SigPadException the sig pad exception
   */
  int getSampleRate(PadInfo pad) throws SigPadException;

  /**
   * Start capture.
   *
   * @param pad the pad
   * @param hash the hash
   * @param hashAlgorithm the hash algorithm
   * @param count the count
   * @param applyEncryption the apply encryption
   *
   * @throws SigPadException the sig pad exception
   */
  void startCapture(PadInfo pad, byte[] hash, int hashAlgorithm, int count,
      boolean applyEncryption) throws SigPadException;

  /**
   * Stop capture.
   *
   * @param pad the pad
   *
   * @throws SigPadException the sig pad exception
   */
  void stopCapture(PadInfo pad) throws SigPadException;

  /**
   * Execute crypto command.
   *
   * @param pad the pad
   * @param mode the mode
   * @param option the option
   * @param hashData the hash data
   * @param nHashLen the n hash len
   * @param tRSASig the t rsa sig
   * @param nRSASiglen the n rsa sig len
   * @param data the data
   * @param dataLength the data length
   * @param pwdBufferString the pwd buffer string
   *
   * @return the result value
   *
   * @throws SigPadException the sig pad exception
   */
  int executeCryptoCommand(PadInfo pad, int mode, int option, byte[] hashData,
			int nHashLen, byte[] tRSASig, int nRSASiglen, byte[] data,
      Integer dataLength, char[] pwdBufferString) throws SigPadException;

  /**
   * Sign a hash with PKCS#1.
   *
   * @param pad the pad
   * @param hash the hash
   * @param signature the signature
   * @param scheme the scheme
   * @param interruptible the interruptible
   * @param uniPassword the uni password
   *
   * @throws SigPadException the sig pad exception
   */
  void signPkcs1Hash(PadInfo pad, byte[] hash, byte[] signature,
			RSAScheme scheme, boolean interruptible,
			char[] uniPassword) throws SigPadException;

  /**
   * Sign data.
   *
   * @param pad the pad
   * @param nHashAlgo the n hash algo
   * @param signature the signature
   * @param nPadType the n pad type
   * @param windowIndex the window index
   * @param interruptible the interruptible
   * @param uniPassword the uni password
   *
   * @throws SigPadException the sig pad exception
   */
  void signData(PadInfo pad, HashType nHashAlgo, byte[] signature,
			RSAScheme nPadType, int windowIndex, boolean interruptible,
      char[] uniPassword) throws SigPadException;

  /**
   * Sign data with PKCS#7.
   *
   * @param pad the pad
   * @param data the data
   * @param authenticatedAttributes the authenticated attributes
   * @param includeCertChain the include cert chain
   * @param useSha256 the use sha256
   * @param uniPassword the uni password
   *
   * @return the byte[]
   *
   * @throws SigPadException the sig pad exception
   */
  byte[] signPkcs7(PadInfo pad, byte[] data,
      Map<String, byte[]> authenticatedAttributes, boolean includeCertChain,
      boolean useSha256, char[] uniPassword) throws SigPadException;

  /**
   * Gets the certificate.
   *
   * @param pad the pad
   *
   * @return the certificate
   *
   * @throws SigPadException the sig pad exception
   * @throws CertificateException the certificate exception
   */
  X509Certificate getCertificate(PadInfo pad) throws SigPadException,
      CertificateException;

  /**
   * Store key.
   *
   * @param pad the pad
   * @param cert the cert
   * @param key the key
   * @param password the password
   *
   * @throws SigPadException the sig pad exception
   * @throws CertificateException the certificate exception
   */
  void storeKey(PadInfo pad, X509Certificate cert,
      RSAPrivateCrtKey key, char[] password) throws SigPadException,
      CertificateException;

  /**
   * Sets pen scroll enabled.
   *
   * @param pad the pad
   * @param enabled the enabled
   *
   * @throws SigPadException the sig pad exception
   */
  void setPenScrollEnabled(PadInfo pad, boolean enabled) throws SigPadException;

  /**
   * Sets the scroll area.
   *
   * @param pad the pad
   * @param rectangle the rectangle
   *
   * @throws SigPadException the sig pad exception
   */
  void setScrollArea(PadInfo pad, Rectangle rectangle) throws SigPadException;

  /**
   * Gets the scroll position.
   *
   * @param pad the pad
   *
   * @return the scroll position
   *
   * @throws SigPadException the sig pad exception
   */
  Point getScrollPosition(PadInfo pad) throws SigPadException;

  /**
   * Works on the pad described by pad. x and y are plain ints passed to the driver as
   * given, and this interface sets no range for them. Every driver the factory can return
   * implements this interface, so adding or changing a method here means changing all four of
   * them.
   */
  void setScrollPosition(PadInfo pad, int x, int y) throws SigPadException;

  /**
   * This interface puts no bound on seconds, so zero and negative values reach the implementation
   * unchanged. The only checked failure declared is SigPadException.
   */
  void setTimeout(PadInfo pad, int seconds) throws SigPadException;

  /**
   * Gets the signature points.
   *
   * @param pad the pad
   * @param windowIndex the window index
   *
   * @return the signature points
   *
   * @throws SigPadException the sig pad exception
   */
  List<SignaturePoint> getSignaturePoints(PadInfo pad, int windowIndex)
		throws SigPadException;

  /**
   * NFCMode is an enum, so no undefined numeric mode can be passed, but the signature does not
   * exclude null.
   */
  void setNfcMode(PadInfo pad, NFCMode nfcMode) throws SigPadException;

  /**
   * Counterpart of setNfcMode. Whether the result reflects the last value set or a fresh device
   * read is left to the implementation.
   */
  NFCMode getNfcMode(PadInfo pad) throws SigPadException;

  /**
   * Takes a BacklightMode enum value.
   */
  void setBacklightMode(PadInfo pad, BacklightMode screenTimeout)
      throws SigPadException;

  /**
   * Takes the service as a SigPadService enum value. Like the other setters, it addresses the pad
   * through its PadInfo and reports failure as SigPadException.
   */
  void setService(PadInfo pad, SigPadService service) throws SigPadException;

}
