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
   * Sets the display mode.
   *
   * @param pad the pad
   * @param mode the mode
   *
   * @throws SigPadException the sig pad exception
   */
  void setDisplayMode(PadInfo pad, int mode) throws SigPadException;

  /**
   * Gets the buttons.
   *
   * @param pad the pad
   *
   * @return the buttons
   *
   * @throws SigPadException the sig pad exception
   */
  int[] getButtons(PadInfo pad) throws SigPadException;

  /**
   * Sets the display area.
   *
   * @param pad the pad
   * @param flags the flags
   * @param title the title
   * @param color the color
   * @param option the option
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void setDisplayArea(PadInfo pad, int flags, int title, int color,
      int option, Rectangle bounds) throws SigPadException;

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
   * @param flags the flags
   * @param space the space
   * @param rgb the rgb
   *
   * @throws SigPadException the sig pad exception
   */
  void drawImage(PadInfo pad, int flags, int space, BufferedImage rgb)
      throws SigPadException;

  /**
   * Clear area.
   *
   * @param pad the pad
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void clearArea(PadInfo pad, Rectangle bounds)
      throws SigPadException;

  /**
   * Show area.
   *
   * @param pad the pad
   * @param respOption the resp option
   * @param millis the millis
   * @param scrollMode the scroll mode
   * @param option the option
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void showArea(PadInfo pad, int respOption, int millis, int scrollMode,
      int option, Rectangle bounds) throws SigPadException;

  /**
   * Show image.
   *
   * @param pad the pad
   * @param respOption the resp option
   * @param millis the millis
   * @param scrollMode the scroll mode
   * @param option the option
   * @param imageArray the image array
   * @param storeBox the store box
   *
   * @throws SigPadException the sig pad exception
   */
  void showImage(PadInfo pad, int respOption, int millis, int scrollMode,
      int option, BufferedImage imageArray, byte[] storeBox)
      throws SigPadException;

  /**
   * Gets the image data.
   *
   * @param pad the pad
   * @param index the index
   *
   * @return the image data
   *
   * @throws SigPadException the sig pad exception
   */
  byte[] getImageData(PadInfo pad, int index) throws SigPadException;

  /**
   * Reset area.
   *
   * @param pad the pad
   * @param mode the mode
   * @param msResponse the ms response
   * @param msDuration the ms duration
   * @param option the option
   * @param bounds the bounds
   *
   * @throws SigPadException the sig pad exception
   */
  void resetArea(PadInfo pad, int mode, int msResponse, int msDuration,
      int option, Rectangle bounds) throws SigPadException;

  /**
   * Start slide show.
   *
   * @param pad the pad
   * @param startMode the start mode
   * @param nWaitTime the n wait time
   * @param nBackLightSaver the n back light saver
   * @param baPicDesc the ba pic desc
   *
   * @throws SigPadException the sig pad exception
   */
  void startSlideShow(PadInfo pad, SlideShowStartMode startMode, int nWaitTime,
      int nBackLightSaver, byte[] baPicDesc) throws SigPadException;

  /**
   * Sets the position.
   *
   * @param pad the pad
   * @param idx the idx
   * @param offset the offset
   *
   * @throws SigPadException the sig pad exception
   */
  void setPosition(PadInfo pad, int idx, int offset) throws SigPadException;

  /**
   * Gets the status.
   *
   * @param pad the pad
   * @param idx the idx
   *
   * @return the status
   *
   * @throws SigPadException the sig pad exception
   */
  int getStatus(PadInfo pad, int idx) throws SigPadException;

  /**
   * Sets the window region.
   *
   * @param pad the pad
   * @param zindex the zindex
   * @param bounds the bounds
   * @param enabled the enable
   *
   * @throws SigPadException the sig pad exception
   */
  void setWindowRegion(PadInfo pad, int zindex, Rectangle bounds,
      boolean enabled) throws SigPadException;

  /**
   * Sets the LED state.
   *
   * @param pad the pad
   * @param led the led
   *
   * @throws SigPadException the sig pad exception
   */
  void setLedState(PadInfo pad, int led) throws SigPadException;

  /**
   * Reset.
   *
   * @param pad the pad
   *
   * @throws SigPadException the sig pad exception
   */
  void reset(PadInfo pad) throws SigPadException;

  /**
   * Sets the area alpha.
   *
   * @param pad the pad
   * @param bounds the bounds
   * @param sigPadAlpha the sig pad alpha
   *
   * @throws SigPadException the sig pad exception
   */
  void setAreaAlpha(PadInfo pad, Rectangle bounds, int sigPadAlpha)
      throws SigPadException;

  /**
   * Sets the backlight level.
   *
   * @param pad the pad
   * @param startValue the start value
   *
   * @throws SigPadException the sig pad exception
   */
  void setBacklightLevel(PadInfo pad, int startValue) throws SigPadException;

  /**
   * Sets the pen color.
   *
   * @param pad the pad
   * @param color the color
   *
   * @throws SigPadException the sig pad exception
   */
  void setPenColor(PadInfo pad, Color color) throws SigPadException;

  /**
   * Sets a color.
   *
   * @param pad the pad
   * @param which the color to set
   * @param color the color
   *
   * @throws SigPadException the sig pad exception
   */
  void setColor(PadInfo pad, int which, Color color) throws SigPadException;

  /**
   * Sets the sensitivity.
   *
   * @param pad the pad
   * @param sensibility the sensibility
   *
   * @throws SigPadException the sig pad exception
   */
  void setSensitivity(PadInfo pad, int sensibility) throws SigPadException;

  /**
   * Gets the model.
   *
   * @param pad the pad
   *
   * @return the model
   *
   * @throws SigPadException the sig pad exception
   */
  int getModel(PadInfo pad) throws SigPadException;

  /**
   * Write data.
   *
   * @param pad the pad
   * @param data the data
   * @param fileSize the file size
   * @param fileId the file id
   * @param doLogging the do logging
   *
   * @throws SigPadException the sig pad exception
   */
  void writeData(PadInfo pad, byte[] data, int fileSize, int fileId,
      boolean doLogging) throws SigPadException;

  /**
   * Clear display.
   *
   * @param pad the pad
   *
   * @throws SigPadException the sig pad exception
   */
  void clearDisplay(PadInfo pad) throws SigPadException;

  /**
   * Sign hash.
   *
   * @param pad the pad
   * @param scheme the scheme
   * @param Flags the flags
   * @param hashData the hash data
   * @param nHashLen the n hash len
   * @param tRSASig the t rsa sig
   * @param nRSASiglen the n rsa sig len
   * @param keyFooter the key footer
   * @param nKeyNumber the n key number
   * @param pwdBufferString the pwd buffer string
   *
   * @return the result value
   *
   * @throws SigPadException the sig pad exception
   */
  int signHash(PadInfo pad, int scheme, int Flags, byte[] hashData,
			int nHashLen, byte[] tRSASig, int nRSASiglen, byte[] keyFooter,
      Integer nKeyNumber, char[] pwdBufferString) throws SigPadException;

  /**
   * Verify signature.
   *
   * @param pad the pad
   * @param orgfile the orgfile
   * @param signature the signature
   * @param scheme the scheme
   * @param encryptOverride the encrypt override
   * @param uniPassword the uni password
   *
   * @throws SigPadException the sig pad exception
   */
  void verifySignature(PadInfo pad, byte[] orgfile, byte[] signature,
			RSAScheme scheme, boolean encryptOverride,
			char[] uniPassword) throws SigPadException;

  /**
   * Sign data.
   *
   * @param pad the pad
   * @param nHashAlgo the n hash algo
   * @param data the data
   * @param nPadType the n pad type
   * @param nKey the n key
   * @param bOverride the b override
   * @param uniPassword the uni password
   *
   * @throws SigPadException the sig pad exception
   */
  void signData(PadInfo pad, HashType nHashAlgo, byte[] data,
			RSAScheme nPadType, int nKey, boolean bOverride,
      char[] uniPassword) throws SigPadException;

  /**
   * Encrypt data.
   *
   * @param pad the pad
   * @param dataToEncrypt the data to encrypt
   * @param intermediateCert the intermediate cert
   * @param encryptOverride the encrypt override
   * @param signUse the sign use
   * @param uniPassword the uni password
   *
   * @return the byte[]
   *
   * @throws SigPadException the sig pad exception
   */
  byte[] encryptData(PadInfo pad, byte[] dataToEncrypt,
      Map<String, byte[]> intermediateCert, boolean encryptOverride,
      boolean signUse, char[] uniPassword) throws SigPadException;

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
   * Sets the enabling.
   *
   * @param pad the pad
   * @param enabling the enabling
   *
   * @throws SigPadException the sig pad exception
   */
  void setEnabled(PadInfo pad, boolean enabling) throws SigPadException;

  /**
   * Sets the signature area.
   *
   * @param pad the pad
   * @param rectangle the rectangle
   *
   * @throws SigPadException the sig pad exception
   */
  void setSignatureArea(PadInfo pad, Rectangle rectangle) throws SigPadException;

  /**
   * Gets the position.
   *
   * @param pad the pad
   *
   * @return the position
   *
   * @throws SigPadException the sig pad exception
   */
  Point getPosition(PadInfo pad) throws SigPadException;

  /**
   * Works on the pad described by pad. scroll and enable are plain ints passed to the driver as
   * given, and this interface sets no range for them. Every driver the factory can return
   * implements this interface, so adding or changing a method here means changing all four of
   * them.
   */
  void setCursor(PadInfo pad, int scroll, int enable) throws SigPadException;

  /**
   * This interface puts no bound on seconds, so zero and negative values reach the implementation
   * unchanged. The only checked failure declared is SigPadException.
   */
  void setTimeout(PadInfo pad, int seconds) throws SigPadException;

  /**
   * Gets the signature points.
   *
   * @param pad the pad
   * @param scale the scale
   *
   * @return the signature points
   *
   * @throws SigPadException the sig pad exception
   */
  List<SignaturePoint> getSignaturePoints(PadInfo pad, int scale)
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
   * Takes a BacklightMode enum value. This is separate from setBacklightLevel, which takes a raw
   * int.
   */
  void setBacklightMode(PadInfo pad, BacklightMode screenTimeout)
      throws SigPadException;

  /**
   * Takes the service as a SigPadService enum value. Like the other setters, it addresses the pad
   * through its PadInfo and reports failure as SigPadException.
   */
  void setService(PadInfo pad, SigPadService service) throws SigPadException;

}
