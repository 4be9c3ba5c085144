/*
 * Keeps a PadSession's hotspots by id, in insertion order, and mirrors each change to the session:
 * the add methods register an area with the owner before storing it, setActive adds or removes it
 * on the owner while keeping the local entry, and clear empties both. Overlap checks look only at
 * active hotspots, fixed ones for addHotSpot and addScrollHotSpot and movable ones for
 * addScrollingHotSpot. An id stays reserved as long as its entry is in the map.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.ScrollDirection;

import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HotspotRegistry {

    private final PadSession owner;
    private final Map<Integer, Hotspot> hotspots;

    HotspotRegistry(PadSession owner) {
        this.owner = owner;
        this.hotspots = new LinkedHashMap<>();
    }

    /**
     * A read-only live view: later adds and clear show through it, but it cannot be used to change
     * the map.
     */
    final Collection<Hotspot> getHotSpots() {
        return Collections.unmodifiableCollection(hotspots.values());
    }

    final boolean containsHotSpot(int hotspotId){
        return hotspots.containsKey(hotspotId);
    }

    /**
     * Unknown ids throw instead of returning null; use containsHotSpot to test first.
     */
    final Hotspot getHotSpot(int identifier) {
        Hotspot hotspot = hotspots.get(identifier);

        if (hotspot == null) {
            throw new IllegalArgumentException(String.format("unknown hotspot identifier: %d.", identifier));
        }

        return hotspot;
    }

    /**
     * @return All hotspots that were pressed
     */
    final List<Hotspot> getPressedHotSpots() {
        List<Hotspot> pressedHotspots = new ArrayList<>();

        for (Hotspot hotspot : hotspots.values()) {
            HotSpotStatus status = hotspot.getStatus();
            if (status.isPressed()) {
                pressedHotspots.add(hotspot);
            }
        }

        return pressedHotspots;
    }

    /**
     * Only pressed hotspots that are also fixed are returned, which includes scroll hotspots;
     * movable ones are left out.
     */
    final List<Hotspot> getRelativeHotSpots() {
        List<Hotspot> pressedHotspots = new ArrayList<>();

        for (Hotspot hotspot : hotspots.values()) {
            HotSpotStatus status = hotspot.getStatus();
            if (status.isPressed() && hotspot.isFixed()) {
                pressedHotspots.add(hotspot);
            }
        }

        return pressedHotspots;
    }

    /**
     * The owner is called only on a real change and before the flag is set, so if it throws, the
     * hotspot keeps its old active state. An inactive hotspot stays in the map and keeps its id.
     */
    final void setActive(Hotspot hotspot, boolean active) throws SigPadException {
        if (hotspot.isActive() != active) {
            if (active) {
                owner.addHotSpot(hotspot.getId(), hotspot.getRectangle(), hotspot.isFixed());
            } else {
                owner.removeHotSpot(hotspot.getId());
            }

            hotspot.setActive(active);
        }
    }

    private void checkOverlap(Rectangle bounds) {
        for (Hotspot activeHotspot : hotspots.values()) {
            // Touching edges do not count, since Rectangle.intersects needs a shared area.
            if (activeHotspot.isActive() && activeHotspot.isFixed() && activeHotspot.getRectangle().intersects(bounds)) {
                throw new IllegalArgumentException(
                    MessageFormat.format("hotspot {0} overlaps previously added hotspot with id {1} at {2}",
                        bounds, activeHotspot.getId(), activeHotspot.getRectangle())
                );
            }
        }
    }

    final Hotspot addHotSpot(Rectangle bounds) throws SigPadException {
        checkOverlap(bounds);

        int identifier = nextId();
        // The owner is told first, so a SigPadException leaves the map untouched and the id free.
        owner.addHotSpot(identifier, bounds, true);
        Hotspot hotspot = new Hotspot(identifier, bounds, true);
        hotspots.put(identifier, hotspot);

        return hotspot;
    }

    final Hotspot addScrollingHotSpot(Rectangle bounds) throws SigPadException {
        // Only active movable hotspots are checked here, so a movable area may lie over a fixed
        // one.
        for (Hotspot activeHotspot : hotspots.values()) {
            if (activeHotspot.isActive() && activeHotspot.isMovable() && activeHotspot.getRectangle().intersects(bounds)) {
                throw new IllegalArgumentException(
                    MessageFormat.format("hotspot {0} overlaps previously added hotspot with id {1} at {2}",
                        bounds, activeHotspot.getId(), activeHotspot.getRectangle())
                );
            }
        }

        int identifier = nextId();
        owner.addHotSpot(identifier, bounds, false);
        Hotspot hotspot = new Hotspot(identifier, bounds, false);
        hotspots.put(identifier, hotspot);

        return hotspot;
    }

    final Hotspot addScrollHotSpot(Rectangle bounds, ScrollDirection scrollDirection) throws SigPadException {
        checkOverlap(bounds);

        int identifier = nextId();
        owner.addHotSpot(identifier, bounds, true);

        Hotspot hotspot = new Hotspot(identifier, bounds, scrollDirection);
        hotspots.put(identifier, hotspot);

        return hotspot;
    }

    final void clear() throws SigPadException {
        // The owner is cleared first: if that fails, the local entries remain.
        owner.clearHotSpots();
        this.hotspots.clear();
    }

    /**
     * Returns the smallest non-negative id not in the map; with ids 0, 1 and 3 in use it returns
     * 2.
     */
    private int nextId() {
        Set<Integer> identifiers = this.hotspots.keySet();
        int hotspotId = 0;

        while(identifiers.contains(hotspotId)){
            hotspotId++;
        }

        return hotspotId;
    }
}
