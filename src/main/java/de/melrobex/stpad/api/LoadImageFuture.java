package de.melrobex.stpad.api;

import java.util.concurrent.Future;

/**
 * The upload of images that SigPadApi.setImage runs in the background.
 */
public interface LoadImageFuture extends Future<Object> {

    /**
     * Waits until the images for the displayed part are uploaded, or returns at once when the
     * upload has ended.
     */
    void waitForDisplayImage() throws InterruptedException;

    /**
     * Like waitForDisplayImage, but returns after timeout milliseconds at the latest; 0 waits
     * without limit.
     */
    void waitForDisplayImage(long timeout) throws InterruptedException;
}
