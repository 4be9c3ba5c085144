package de.melrobex.stpad.api;

import de.melrobex.stpad.api.events.ErrorOccurredEvent;
import de.melrobex.stpad.api.events.HotSpotAddedEvent;
import de.melrobex.stpad.api.events.HotSpotChangedEvent;
import de.melrobex.stpad.api.events.HotSpotsRemovedEvent;
import de.melrobex.stpad.api.events.ImageAddedEvent;
import de.melrobex.stpad.api.events.ImagesRemovedEvent;
import de.melrobex.stpad.api.events.OverlayAreaChangedEvent;
import de.melrobex.stpad.api.events.ScrollPositionChangedEvent;
import de.melrobex.stpad.api.events.SigPadListener;
import de.melrobex.stpad.api.events.SignDataAddedEvent;
import de.melrobex.stpad.api.events.SignDataRemovedEvent;
import de.melrobex.stpad.api.events.SignPoint;
import de.melrobex.stpad.api.events.StandbyImageChangedEvent;
import de.melrobex.stpad.api.events.StandbyImageDisplayedEvent;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the changes of a SigPadApi on to its SigPadListeners as events, and the new signature
 * points to its SignatureInputTargets. Events are fired on the calling thread, which is the
 * device's event thread for points, scrolling and errors; listeners may be added and removed
 * meanwhile.
 */
final class MirrorController {

    /**
     * In secure sign mode the listeners are told of new points without getting them.
     */
    private final boolean secureSignMode;

    private final List<SigPadListener> listeners = new CopyOnWriteArrayList<>();

    private final List<SignatureInputTarget> targets = new CopyOnWriteArrayList<>();

    /**
     * @param api the pad whose changes are handed on
     * @param secureSignMode whether the pad signs in secure mode
     */
    MirrorController(final SigPadApi api, final boolean secureSignMode) {
        this.secureSignMode = secureSignMode;
    }

    void addListener(final SigPadListener listener) {
        this.listeners.add(listener);
    }

    void removeListener(final SigPadListener listener) {
        this.listeners.remove(listener);
    }

    List<SigPadListener> getListeners() {
        return this.listeners;
    }

    boolean hasListeners() {
        return !this.listeners.isEmpty();
    }

    void addTarget(final SignatureInputTarget target) {
        this.targets.add(target);
    }

    void removeTarget(final SignatureInputTarget target) {
        this.targets.remove(target);
    }

    /**
     * Blanks the mirrors after the device was closed: signatures, images, the overlay and the
     * hotspots go.
     */
    void reset() {
        signatureCleared(-1);
        bufferCleared(false);
        bufferCleared(true);
        overlayChanged(null);
        hotSpotsCleared();
    }

    void error(final Exception ex) {
        final ErrorOccurredEvent event = new ErrorOccurredEvent(ex);
        for (final SigPadListener l : this.listeners) {
            l.errorOccurred(event);
        }
    }

    /**
     * The points go to every target as a stroke of the window, then the listeners are told.
     */
    void signaturePoints(final int window, final SignaturePoint[] points) {
        for (final SignatureInputTarget target : this.targets) {
            target.addPoints(points, window);
        }

        final SignPoint[] signPoints = new SignPoint[this.secureSignMode ? 0 : points.length];
        for (int i = 0; i < signPoints.length; i++) {
            signPoints[i] = new SignPoint(points[i].getX(), points[i].getY(), points[i].getPressure());
        }
        final SignDataAddedEvent event = new SignDataAddedEvent(window, signPoints);
        for (final SigPadListener l : this.listeners) {
            l.signDataAdded(event);
        }
    }

    /**
     * @param window the signature window, -1 for all
     */
    void signatureCleared(final int window) {
        final SignDataRemovedEvent event = new SignDataRemovedEvent(window);
        for (final SigPadListener l : this.listeners) {
            l.signDataRemoved(event);
        }
    }

    void imageChanged(final PositionedImage image, final boolean overlay) {
        final ImageAddedEvent event = new ImageAddedEvent(image.getX(), image.getY(), image.getImage(), overlay);
        for (final SigPadListener l : this.listeners) {
            l.imageAdded(event);
        }
    }

    void bufferCleared(final boolean overlay) {
        final ImagesRemovedEvent event = new ImagesRemovedEvent(overlay);
        for (final SigPadListener l : this.listeners) {
            l.imagesRemoved(event);
        }
    }

    /**
     * @param area the new overlay area, null when the overlay was removed (sent with x -1)
     */
    void overlayChanged(final Rectangle area) {
        final OverlayAreaChangedEvent event = area == null ? new OverlayAreaChangedEvent(-1, -1, 0, 0)
                : new OverlayAreaChangedEvent(area.x, area.y, area.width, area.height);
        for (final SigPadListener l : this.listeners) {
            l.overlayAreaChanged(event);
        }
    }

    void scrollChanged(final int x, final int y, final int oldX, final int oldY) {
        final ScrollPositionChangedEvent event = new ScrollPositionChangedEvent(x, y, oldX, oldY);
        for (final SigPadListener l : this.listeners) {
            l.scrollPositionChanged(event);
        }
    }

    /**
     * A hotspot that is not fixed moves with the scrolled content.
     */
    void hotSpotAdded(final Hotspot hotspot) {
        final Rectangle r = hotspot.getRectangle();
        final HotSpotAddedEvent event = new HotSpotAddedEvent(hotspot.getId(), r.x, r.y, r.width, r.height, !hotspot.isFixed());
        for (final SigPadListener l : this.listeners) {
            l.hotSpotAdded(event);
        }
    }

    void hotSpotChanged(final Hotspot hotspot) {
        final HotSpotChangedEvent event = new HotSpotChangedEvent(hotspot.getId(), hotspot.getStatus(), hotspot.isActive());
        for (final SigPadListener l : this.listeners) {
            l.hotSpotChanged(event);
        }
    }

    void hotSpotsCleared() {
        final HotSpotsRemovedEvent event = new HotSpotsRemovedEvent();
        for (final SigPadListener l : this.listeners) {
            l.hotSpotsRemoved(event);
        }
    }

    void standbyImageChanged(final BufferedImage image) {
        final StandbyImageChangedEvent event = new StandbyImageChangedEvent(image);
        for (final SigPadListener l : this.listeners) {
            l.standbyImageChanged(event);
        }
    }

    void standbyShown() {
        final StandbyImageDisplayedEvent event = new StandbyImageDisplayedEvent();
        for (final SigPadListener l : this.listeners) {
            l.standbyImageDisplayed(event);
        }
    }
}
