package de.melrobex.stpad;

import de.melrobex.stpad.api.SigPadDevice;
import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadInfo;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A pad model: what the pad described by a PadInfo can do, and the driver type that reaches it.
 * The models extend it with their fixed and version-dependent values.
 */
public abstract class PadDevice implements SigPadDevice
{
    private final PadInfo padInfo;
    private final DriverType driverType;

    protected PadDevice(PadInfo padInfo, DriverType driverType)
    {
        this.padInfo = padInfo;
        this.driverType = driverType;
    }

    /**
     * Returns the model for a pad that the driver of this type has found, for example one of
     * SignatureDeviceManager.getDevices() with STPAD_JAVA, or the config of a pen display driver
     * with JWIN_POINTER or JPEN.
     *
     * @throws IllegalArgumentException if no model covers the model number of the pad
     */
    public static SigPadDevice create(PadInfo padInfo, DriverType driverType)
    {
        if (padInfo.isTypeCLegacy())
        {
            return new OmegaRsaModel(padInfo, driverType);
        }
        if (padInfo.isTypeCModern())
        {
            return new OmegaBasicModel(padInfo, driverType);
        }
        if (padInfo.isTypeD())
        {
            return new GammaModel(padInfo, driverType);
        }
        if (padInfo.isTypeE())
        {
            return new DeltaModel(padInfo, driverType);
        }
        if (padInfo.isTypeF())
        {
            return new AlphaModel(padInfo, driverType);
        }
        if (padInfo.getModelNumber() == 100)
        {
            return new PenDisplayModel(padInfo, driverType);
        }
        throw new IllegalArgumentException("no model for pad type " + padInfo.getModelNumber());
    }

    public final PadInfo getPadInfo()
    {
        return this.padInfo;
    }

    public final DriverType getDriverType()
    {
        return this.driverType;
    }

    public final int getModelType()
    {
        return this.padInfo.getModelNumber();
    }

    /**
     * Returns how the pad is connected, 1 for USB.
     */
    public final int getConnectionType()
    {
        return this.padInfo.getMode();
    }

    @Override
    public final String getSerialNumber()
    {
        return Long.toString(this.padInfo.getSerialNumber());
    }

    @Override
    public final String getVersion()
    {
        return this.padInfo.getProtocolLevel() + "." + this.padInfo.getProtocolSubLevel();
    }

    @Override
    public final boolean isMinVersion(int major, int minor)
    {
        return this.padInfo.isMinFirmware(major, minor);
    }

    public final boolean hasDisplay()
    {
        return this.getDisplayWidth() > 0 && this.getDisplayHeight() > 0;
    }

    @Override
    public boolean isModelPenDisplay()
    {
        return false;
    }

    @Override
    public final boolean isModelSigma()
    {
        return this.padInfo.isTypeA();
    }

    @Override
    public final boolean isModelZeta()
    {
        return this.padInfo.isTypeB();
    }

    @Override
    public final boolean isModelOmega()
    {
        return this.padInfo.isTypeC();
    }

    @Override
    public final boolean isModelGamma()
    {
        return this.padInfo.isTypeD();
    }

    @Override
    public final boolean isModelDelta()
    {
        return this.padInfo.isTypeE();
    }

    @Override
    public final boolean isModelAlpha()
    {
        return this.padInfo.isTypeF();
    }

    @Override
    public final int getDisplayWidth()
    {
        return this.padInfo.getWidth();
    }

    @Override
    public final int getDisplayHeight()
    {
        return this.padInfo.getHeight();
    }

    /**
     * The physical width and height of the pad info are in micrometres, for example 216960
     * for the 1280 pixels of a 10.1" pen display, which gives 820 at 96 dpi.
     */
    @Override
    public final float getDisplayWidth(float dpi)
    {
        return this.padInfo.getPhysicalWidth() * dpi / 25400f;
    }

    @Override
    public final float getDisplayHeight(float dpi)
    {
        return this.padInfo.getPhysicalHeight() * dpi / 25400f;
    }

    @Override
    public final int getBufferWidth()
    {
        return this.padInfo.getRawWidth();
    }

    @Override
    public final int getBufferHeight()
    {
        return this.padInfo.getRawHeight();
    }

    public final int getSensorOffsetX()
    {
        return this.padInfo.getOffsetX();
    }

    public final int getSensorOffsetY()
    {
        return this.padInfo.getOffsetY();
    }

    public final int getSensorScaleX()
    {
        return this.padInfo.getScaleX();
    }

    public final int getSensorScaleY()
    {
        return this.padInfo.getScaleY();
    }

    public final int getMinPressure()
    {
        return this.padInfo.getPenMin();
    }

    public final int getMaxPressure()
    {
        return this.padInfo.getPenMax();
    }

    /**
     * Returns the number of display buffers: foreground and background, the overlay buffer with
     * id 2 and, on some models, the sign buffer.
     */
    public final int getBufferCount()
    {
        return this.padInfo.getMarginX();
    }

    /**
     * The buffer the pad draws the signature in while the shown buffer stays as it is: the first
     * one after foreground, background and overlay.
     */
    public final int getSignBufferId()
    {
        return 3;
    }

    public final boolean isBufferSwitching()
    {
        return this.getBufferCount() > this.getSignBufferId();
    }

    public final boolean isOverlaySupported()
    {
        return this.getBufferCount() > 2;
    }

    /**
     * Whether the background buffer has a scroll position and overlay area of its own.
     */
    public final boolean hasSeparateBackgroundOverlay()
    {
        return this.isOverlaySupported();
    }

    /**
     * Whether the pad can only redraw what was recorded, instead of copying and inverting areas.
     */
    public final boolean isHistoryBuffered()
    {
        return this.isModelOmega();
    }

    /**
     * Whether the foreground must be selected again after drawing into another buffer while a
     * signature is captured, so that the pen keeps drawing there.
     */
    public final boolean isReselectAfterDraw()
    {
        return true;
    }

    /**
     * Whether a copy between buffers can be limited to an area, on the models that the callers do
     * not name themselves.
     */
    public final boolean supportsPartialStoreCopy()
    {
        return this.padInfo.isTypeCModern();
    }

    public final boolean isMultiWindowSupported()
    {
        return this.padInfo.getWindowCount() > 1;
    }

    /**
     * Returns the BufferedImage type of the display buffers: binary on a monochrome display.
     */
    public final int getBufferImageType()
    {
        return this.isMonochrome() ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * Returns the BufferedImage type to render text in before it is sent to the pad.
     */
    public final int getTextImageType(Color text, Color background)
    {
        return this.isMonochrome() ? BufferedImage.TYPE_BYTE_BINARY : SigPadUtils.getImageType(background);
    }

    private boolean isMonochrome()
    {
        return this.padInfo.getResolutionX() == 1;
    }

    /**
     * Returns the number of image stores, which the pen display drivers also size their stores by.
     */
    public final int getMemoryCount()
    {
        return this.padInfo.getMemoryCount();
    }

    /**
     * Stores below this id hold the pad's own images and are not available.
     */
    public final int getFirstFreeMemoryId()
    {
        return 1;
    }

    /**
     * Returns the ids of the stores that keep their image, from the first free one up.
     */
    public int[] getPermanentMemoryIds()
    {
        final int first = this.getFirstFreeMemoryId();
        return SigPadUtils.getIncrementalArray(Math.max(0, this.getMemoryCount() - first), first);
    }

    public final boolean isSlideShowSupported()
    {
        return !this.isModelSigma() && !this.isModelPenDisplay();
    }

    /**
     * Whether the pad takes a slide show as a list of instructions.
     */
    public final boolean isExtendedSlideShowSupported()
    {
        return this.isModelGamma() || this.isModelDelta() || this.isModelAlpha();
    }

    /**
     * A slide show is sent in a block of 32 bytes.
     */
    public final int getMaxSlideShowInstructions()
    {
        return 32;
    }

    /**
     * In secure sign mode the signature is only given out encrypted.
     */
    public final boolean isSecureSignMode()
    {
        return this.padInfo.isSecureSignMode();
    }

    /**
     * Secure sign mode by model type, as in PadInfo.isSecureSignMode: types 21 to 23.
     */
    public static boolean isSecureModelType(int modelType)
    {
        return modelType >= 21 && modelType <= 23;
    }

    /**
     * Types 5 and 6.
     */
    public static boolean isCertifiedModelType(int modelType)
    {
        return modelType == 5 || modelType == 6;
    }

    /**
     * Types 15 and 16, in secure sign mode unless flag 0x800 is set.
     */
    public static boolean isLegacyCertifiedModelType(int modelType)
    {
        return modelType == 15 || modelType == 16;
    }

    /**
     * 0 (no new key), 1024 and 2048 bits.
     */
    public final boolean isValidKeyLength(int keyLength)
    {
        return keyLength == 0 || keyLength == 1024 || keyLength == 2048;
    }

    public final boolean isSigningKeyGeneratorEnabled()
    {
        return this.isRSAEnabled();
    }

    public final boolean isEncryptionKeyStorable()
    {
        return this.isRSAEnabled();
    }

    public final boolean isHashSigningAvailable()
    {
        return this.isRSAEnabled();
    }

    /**
     * The id mode that SecurityUtil.getId builds certificate ids with; the same for every model.
     */
    public final int getCertIdMode()
    {
        return 0;
    }

    /**
     * Whether a capability flag of the pad info is set.
     */
    public boolean supportsFeature(int featureId)
    {
        return this.padInfo.hasFlag(featureId);
    }

    public boolean supportsCompression()
    {
        return false;
    }

    public int getEncodingVersion()
    {
        return 0x02;
    }

    @Override
    public abstract String getModelName();

    public abstract boolean isRSAEnabled();

    public abstract boolean isRSAPasswordSupported();

    public abstract int getBufferLength();

    public abstract boolean isCoordinatesInverted();

    public abstract int getCoordinateOffset();

    public abstract int getResolution();

    public abstract int getPressureLevels();

    @Override
    public abstract boolean isSignInterruptible();

    public abstract boolean isSignatureOptimized();

    public abstract boolean isTouchSupported();

    /**
     * Clips the rectangle to the drawable part of the display.
     */
    public abstract Rectangle clipToDisplay(Rectangle rectangle);

    public abstract boolean isPenScrollSupported();

    public abstract boolean isBacklightAvailable();

    public abstract boolean isServiceMenuSupported();

    public abstract boolean isDisplayCalibrationSupported();

}
