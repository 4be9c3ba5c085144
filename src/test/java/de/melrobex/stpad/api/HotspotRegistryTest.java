/*
 * Runs HotspotRegistry against a PadSession whose driver is a java.lang.reflect.Proxy that logs
 * button calls, so each test can check both the registry's answers and the exact driver calls
 * behind them. openSession builds a fresh session and registry before each test, and since JUnit
 * makes a new test instance per test, the calls list starts empty every time.
 */
package de.melrobex.stpad.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrobex.stpad.PadDevice;
import de.melrobex.stpad.driver.DriverType;
import de.melrobex.stpad.driver.PadDriver;
import de.melrobex.stpad.driver.PadInfo;
import de.melrobex.stpad.enums.HotSpotStatus;
import de.melrobex.stpad.enums.ScrollDirection;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HotspotRegistryTest {

    /** Driver calls as "name:id" or "name". */
    private final List<String> calls = new ArrayList<>();

    private HotspotRegistry registry;

    @BeforeEach
    void openSession() throws Exception {
        PadInfo info = new PadInfo();
        info.setModelNumber(21);
        info.setCapabilities(0x4000);
        // three display buffers
        info.setMarginX(3);
        // The proxy logs addButton with its second and fourth arguments, the id and a flag that
        // here is true for the hotspots added as fixed and false for the scrolling one; any other
        // int method answers 0 and all other methods null.
        PadDriver driver = (PadDriver) Proxy.newProxyInstance(PadDriver.class.getClassLoader(), new Class<?>[] {PadDriver.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addButton":
                            calls.add("add:" + args[1] + ":" + args[3]);
                            return null;
                        case "removeButton":
                            calls.add("remove:" + args[1]);
                            return null;
                        case "clearButtons":
                            calls.add("clear");
                            return null;
                        case "getActiveBuffers":
                            return new int[] {0, 0};
                        case "getScrollPosition":
                            return new Point();
                        case "isOpen":
                            return true;
                        default:
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        PadSession session = new PadSession((PadDevice) PadDevice.create(info, DriverType.STPAD_NATIVE), driver);
        session.open(null, null);
        registry = new HotspotRegistry(session);
    }

    @Test
    void overlapRulesAndIds() throws Exception {
        Hotspot fixed = registry.addHotSpot(new Rectangle(0, 0, 10, 10));
        // sharing an edge is no overlap
        registry.addScrollHotSpot(new Rectangle(10, 0, 10, 10), ScrollDirection.UP);
        // (5,5,10,10) shares the square from 5 to 10 with the hotspot at (0,0,10,10), so both
        // kinds of fixed hotspot are refused there.
        assertThrows(IllegalArgumentException.class, () -> registry.addHotSpot(new Rectangle(5, 5, 10, 10)));
        assertThrows(IllegalArgumentException.class,
            () -> registry.addScrollHotSpot(new Rectangle(5, 5, 10, 10), ScrollDirection.DOWN));
        // a moving hotspot may lie over fixed ones, not over another moving one
        Hotspot moving = registry.addScrollingHotSpot(new Rectangle(5, 5, 10, 10));
        // (0,0,6,6) reaches one pixel into the moving hotspot at (5,5), which is enough to refuse
        // it.
        assertThrows(IllegalArgumentException.class, () -> registry.addScrollingHotSpot(new Rectangle(0, 0, 6, 6)));
        // Only the three accepted hotspots reach the driver, with ids 0, 1 and 2, so the refused
        // adds use up no id.
        assertEquals(List.of("add:0:true", "add:1:true", "add:2:false"), calls);
        assertTrue(registry.getHotSpot(1).isScrollHotSpot());
        assertFalse(moving.isFixed());

        // an inactive hotspot no longer blocks its area; its id stays taken
        registry.setActive(fixed, false);
        // The second deactivation sends no further removeButton, as the size check of 4 shows.
        registry.setActive(fixed, false);
        assertEquals("remove:0", calls.get(3));
        assertEquals(4, calls.size());
        // The new hotspot lies on the inactive one and only touches the moving one at a corner, so
        // it is accepted; its id 3 follows 0, 1 and 2.
        assertEquals(3, registry.addHotSpot(new Rectangle(0, 0, 5, 5)).getId());
        // An id that was never handed out throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registry.getHotSpot(7));

        registry.clear();
        assertEquals("clear", calls.get(calls.size() - 1));
        assertFalse(registry.containsHotSpot(1));
        // After clear the ids start again at 0.
        assertEquals(0, registry.addHotSpot(new Rectangle(0, 0, 5, 5)).getId());
    }

    @Test
    void pressedHotspots() throws Exception {
        Hotspot fixed = registry.addHotSpot(new Rectangle(0, 0, 10, 10));
        Hotspot moving = registry.addScrollingHotSpot(new Rectangle(20, 0, 10, 10));
        Hotspot released = registry.addHotSpot(new Rectangle(40, 0, 10, 10));
        assertTrue(registry.getPressedHotSpots().isEmpty());

        // a hotspot stays pressed while the pen is down, also outside it
        fixed.setStatus(HotSpotStatus.LEFT);
        // LEFT and CLICKED both count as pressed and RELEASED does not; the list comes back in the
        // order the hotspots were added.
        moving.setStatus(HotSpotStatus.CLICKED);
        released.setStatus(HotSpotStatus.RELEASED);
        assertEquals(List.of(fixed, moving), registry.getPressedHotSpots());
        // Of the two pressed hotspots only the fixed one is returned here, so the moving one is
        // left out.
        assertEquals(List.of(fixed), registry.getRelativeHotSpots());
    }
}
