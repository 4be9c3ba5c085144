/*
 * All twelve listener methods have empty bodies and keep no state. A subclass therefore needs no
 * super calls, and each override replaces only that one event's handling.
 */
package de.melrobex.stpad.api.events;

/**
 * A SigPadListener that ignores every event. Subclasses override the events they need.
 */
public class SigPadAdapter implements SigPadListener {

    @Override
    public void signDataAdded(SignDataAddedEvent event) {
    }

    @Override
    public void signDataRemoved(SignDataRemovedEvent event) {
    }

    @Override
    public void imagesRemoved(ImagesRemovedEvent event) {
    }

    @Override
    public void imageAdded(ImageAddedEvent event) {
    }

    @Override
    public void standbyImageChanged(StandbyImageChangedEvent event) {
    }

    @Override
    public void standbyImageDisplayed(StandbyImageDisplayedEvent event) {
    }

    @Override
    public void hotSpotAdded(HotSpotAddedEvent event) {
    }

    @Override
    public void hotSpotChanged(HotSpotChangedEvent event) {
    }

    @Override
    public void hotSpotsRemoved(HotSpotsRemovedEvent event) {
    }

    @Override
    public void scrollPositionChanged(ScrollPositionChangedEvent event) {
    }

    @Override
    public void overlayAreaChanged(OverlayAreaChangedEvent event) {
    }

    /**
     * Left empty as well, so an error reaches nobody unless a subclass overrides this method.
     */
    @Override
    public void errorOccurred(ErrorOccurredEvent event) {
    }
}
