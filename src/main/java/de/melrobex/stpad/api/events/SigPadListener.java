package de.melrobex.stpad.api.events;

/**
 * Receives the changes of a pad's display, hotspots and signature, for example to mirror the pad
 * on the screen. Register it with SigPadApi.addSigPadListener.
 */
public interface SigPadListener {

    void signDataAdded(SignDataAddedEvent event);

    void signDataRemoved(SignDataRemovedEvent event);

    void imagesRemoved(ImagesRemovedEvent event);

    void imageAdded(ImageAddedEvent event);

    void standbyImageChanged(StandbyImageChangedEvent event);

    void standbyImageDisplayed(StandbyImageDisplayedEvent event);

    void hotSpotAdded(HotSpotAddedEvent event);

    void hotSpotChanged(HotSpotChangedEvent event);

    void hotSpotsRemoved(HotSpotsRemovedEvent event);

    void scrollPositionChanged(ScrollPositionChangedEvent event);

    void overlayAreaChanged(OverlayAreaChangedEvent event);

    void errorOccurred(ErrorOccurredEvent event);
}
