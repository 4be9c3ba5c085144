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
  @Override public void setLed(PadInfo pad, int mode) throws STPadException { }
  @Override public int[] getActiveBuffers(PadInfo pad) throws STPadException { return new int[] {0, 0}; }
  @Override public void setDisplayArea(PadInfo pad, int flags, int title, int color, int option, Rectangle bounds) throws STPadException { }
  @Override public void fillArea(PadInfo pad, Color color, Rectangle bounds) throws STPadException { }
  @Override public void drawImage(PadInfo pad, int flags, int space, BufferedImage rgb) throws STPadException { }
  @Override public void invertArea(PadInfo pad, Rectangle bounds) throws STPadException { }
  @Override public void copyBuffer(PadInfo pad, int a, int b, int c, int d, Rectangle bounds) throws STPadException { }
  @Override public void storeImage(PadInfo pad, int a, int b, int c, int d, BufferedImage image, byte[] data) throws STPadException { }
  @Override public byte[] readMemoryHash(PadInfo pad, int index) throws STPadException { return new byte[16]; }
  @Override public void drawStore(PadInfo pad, int a, int b, int c, int d, Rectangle bounds) throws STPadException { }
  @Override public void startSlideShow(PadInfo pad, SlideShowStartMode mode, int a, int b, byte[] data) throws STPadException { }
  @Override public void setMemoryLock(PadInfo pad, int idx, int offset) throws STPadException { }
  @Override public int getMemoryLockState(PadInfo pad, int idx) throws STPadException { return 0; }
  @Override public void addButton(PadInfo pad, int id, Rectangle bounds, boolean fixed) throws STPadException { }
  @Override public void removeButton(PadInfo pad, int led) throws STPadException { }
  @Override public void clearButtons(PadInfo pad) throws STPadException { }
  @Override public void setSignatureWindow(PadInfo pad, Rectangle bounds, int alpha) throws STPadException { }
  @Override public void retryCapture(PadInfo pad, int level) throws STPadException { }
  @Override public void clearBuffer(PadInfo pad, Color color) throws STPadException { }
  @Override public void setPenWidth(PadInfo pad, int which, Color color) throws STPadException { }
  @Override public void setSampleRate(PadInfo pad, int rate) throws STPadException { }
  @Override public int getSampleRate(PadInfo pad) throws STPadException { return pad.getSampleRate(); }
  @Override public void startCapture(PadInfo pad, byte[] data, int a, int b, boolean c) throws STPadException { }
  @Override public void stopCapture(PadInfo pad) throws STPadException { }
  @Override public int executeCryptoCommand(PadInfo pad, int scheme, int flags, byte[] hash, int hashLen, byte[] sig, int sigLen, byte[] key, Integer keyNumber, char[] password) throws STPadException { throw unavailable(); }
  @Override public void signPkcs1Hash(PadInfo pad, byte[] data, byte[] signature, RSAScheme scheme, boolean override, char[] password) throws STPadException { throw unavailable(); }
  @Override public void signData(PadInfo pad, HashType hash, byte[] data, RSAScheme scheme, int key, boolean override, char[] password) throws STPadException { throw unavailable(); }
  @Override public byte[] signPkcs7(PadInfo pad, byte[] data, Map<String, byte[]> certs, boolean override, boolean signUse, char[] password) throws STPadException { throw unavailable(); }
  @Override public X509Certificate getCertificate(PadInfo pad) throws STPadException { throw unavailable(); }
  @Override public void storeKey(PadInfo pad, X509Certificate cert, RSAPrivateCrtKey key, char[] password) throws STPadException { throw unavailable(); }
  @Override public void setPenScrollEnabled(PadInfo pad, boolean enabling) throws STPadException { }
  @Override public void setScrollArea(PadInfo pad, Rectangle rectangle) throws STPadException { }
  @Override public Point getScrollPosition(PadInfo pad) throws STPadException { return new Point(0, 0); }
  @Override public void setScrollPosition(PadInfo pad, int scroll, int enable) throws STPadException { }
  @Override public void setTimeout(PadInfo pad, int seconds) throws STPadException { }
  @Override public List<SignaturePoint> getSignaturePoints(PadInfo pad, int scale) throws STPadException { return Collections.emptyList(); }
  @Override public void setNfcMode(PadInfo pad, NFCMode mode) throws STPadException { nfcMode = mode; }
  @Override public NFCMode getNfcMode(PadInfo pad) throws STPadException { return nfcMode; }
  @Override public void setBacklightMode(PadInfo pad, BacklightMode mode) throws STPadException { }
  @Override public void setService(PadInfo pad, SigPadService service) throws STPadException { }
}
