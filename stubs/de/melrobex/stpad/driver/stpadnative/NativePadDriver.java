// Stand-in for the native pad driver facade, the maker's Windows library, which does not exist on
// this OS. It stands for a pad that is attached but has nothing behind it: attaching and closing
// succeed, every other operation is accepted and changes nothing, and each query gives the answer of
// a freshly powered pad. Its licence is not checked here, so it is never available; the operations
// that need a key held in the pad fail with DEVICEUNAVAILABLE.
package de.melrobex.stpad.driver.stpadnative;

import de.melrobex.stpad.PadEventListener;
import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.api.exceptions.STPadException;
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
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * PadDriver of the native pad library.
 */
public final class NativePadDriver implements PadDriver {

  private static final NativePadDriver INSTANCE = new NativePadDriver();

  private NFCMode nfcMode = NFCMode.OFF;

  private NativePadDriver() {
  }

  public static NativePadDriver getInstance() {
    return INSTANCE;
  }

  private static STPadException unavailable() {
    return PadError.DEVICEUNAVAILABLE.toException();
  }

  @Override public boolean isOpen() { return true; }
  @Override public void setLicense(String license) { }
  @Override public boolean isAvailable() { return false; }
  @Override public void attachWindow(PadInfo pad, Component window, PadEventListener listener) throws STPadException { }
  @Override public void close(PadInfo pad) throws STPadException { }
  @Override public void setLed(PadInfo pad, int led) throws STPadException { }
  @Override public int[] getActiveBuffers(PadInfo pad) throws STPadException { return new int[] {0, 0}; }
  @Override public void setDisplayArea(PadInfo pad, int overlayIndex, int displayIndex, int offsetX, int offsetY, Rectangle area) throws STPadException { }
  @Override public void fillArea(PadInfo pad, Color color, Rectangle bounds) throws STPadException { }
  @Override public void drawImage(PadInfo pad, int x, int y, BufferedImage image) throws STPadException { }
  @Override public void invertArea(PadInfo pad, Rectangle bounds) throws STPadException { }
  @Override public void copyBuffer(PadInfo pad, int destIndex, int srcIndex, int destX, int destY, Rectangle srcArea) throws STPadException { }
  @Override public void storeImage(PadInfo pad, int storeId, int x, int y, int option, BufferedImage image, byte[] hash) throws STPadException { }
  @Override public byte[] readMemoryHash(PadInfo pad, int storeId) throws STPadException { return new byte[16]; }
  @Override public void drawStore(PadInfo pad, int storeId, int msResponse, int x, int y, Rectangle bounds) throws STPadException { }
  @Override public void startSlideShow(PadInfo pad, SlideShowStartMode mode, int slideTime, int slideCount, byte[] slides) throws STPadException { }
  @Override public void setMemoryLock(PadInfo pad, int storeId, int lock) throws STPadException { }
  @Override public int getMemoryLockState(PadInfo pad, int storeId) throws STPadException { return 0; }
  @Override public void addButton(PadInfo pad, int buttonId, Rectangle bounds, boolean fixed) throws STPadException { }
  @Override public void removeButton(PadInfo pad, int buttonId) throws STPadException { }
  @Override public void clearButtons(PadInfo pad) throws STPadException { }
  @Override public void setSignatureWindow(PadInfo pad, Rectangle bounds, int windowIndex) throws STPadException { }
  @Override public void retryCapture(PadInfo pad, int windowIndex) throws STPadException { }
  @Override public void clearBuffer(PadInfo pad, Color color) throws STPadException { }
  @Override public void setPenWidth(PadInfo pad, int penWidth, Color color) throws STPadException { }
  @Override public void setSampleRate(PadInfo pad, int sampleRate) throws STPadException { }
  @Override public int getSampleRate(PadInfo pad) throws STPadException { return pad.getSampleRate(); }
  @Override public void startCapture(PadInfo pad, byte[] hash, int hashAlgorithm, int count, boolean applyEncryption) throws STPadException { }
  @Override public void stopCapture(PadInfo pad) throws STPadException { }
  @Override public int executeCryptoCommand(PadInfo pad, int mode, int option, byte[] hash, int hashLen, byte[] sig, int sigLen, byte[] data, Integer dataLength, char[] password) throws STPadException { throw unavailable(); }
  @Override public void signPkcs1Hash(PadInfo pad, byte[] hash, byte[] signature, RSAScheme scheme, boolean interruptible, char[] password) throws STPadException { throw unavailable(); }
  @Override public void signData(PadInfo pad, HashType hash, byte[] signature, RSAScheme scheme, int windowIndex, boolean interruptible, char[] password) throws STPadException { throw unavailable(); }
  @Override public byte[] signPkcs7(PadInfo pad, byte[] data, Map<String, byte[]> authenticatedAttributes, boolean includeCertChain, boolean useSha256, char[] password) throws STPadException { throw unavailable(); }
  @Override public X509Certificate getCertificate(PadInfo pad) throws STPadException { throw unavailable(); }
  @Override public void storeKey(PadInfo pad, X509Certificate cert, RSAPrivateCrtKey key, char[] password) throws STPadException { throw unavailable(); }
  @Override public void setPenScrollEnabled(PadInfo pad, boolean enabled) throws STPadException { }
  @Override public void setScrollArea(PadInfo pad, Rectangle rectangle) throws STPadException { }
  @Override public Point getScrollPosition(PadInfo pad) throws STPadException { return new Point(0, 0); }
  @Override public void setScrollPosition(PadInfo pad, int x, int y) throws STPadException { }
  @Override public void setTimeout(PadInfo pad, int seconds) throws STPadException { }
  @Override public List<SignaturePoint> getSignaturePoints(PadInfo pad, int windowIndex) throws STPadException { return Collections.emptyList(); }
  @Override public void setNfcMode(PadInfo pad, NFCMode mode) throws STPadException { nfcMode = mode; }
  @Override public NFCMode getNfcMode(PadInfo pad) throws STPadException { return nfcMode; }
  @Override public void setBacklightMode(PadInfo pad, BacklightMode mode) throws STPadException { }
  @Override public void setService(PadInfo pad, SigPadService service) throws STPadException { }
}
