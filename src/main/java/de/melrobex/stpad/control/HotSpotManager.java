package de.melrobex.stpad.control;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SignatureGraphicsSWT;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * This class manages the hot spot functionality and pen-controlled scrolling.
 */
final class HotSpotManager {
    private final SigPadApi api;
    private final Composite control;
    private final SignatureGraphicsSWT graphics;
    private final Cursor openHandCursor;
    private final Cursor grabbingHandCursor;
    
    private Rectangle overlayArea = null;

    private Map<Integer, HotSpotOverlay> fixedHotSpots = null;
    private Map<Integer, HotSpotOverlay> movingHotSpots = null;
    private HotSpotOverlay activeHotSpot = null;
    private Point scrollPosition = null;
    private InputHandler inputHandler = null;
    
    /**
     * Creates a new instance of HotSpotManager.
     * @param api the signature pad API
     * @param control the control for capturing mouse events
     * @param graphics the signature pad graphics target
     */
    HotSpotManager(SigPadApi api, Composite control, SignatureGraphicsSWT graphics) {
        this.api = api;
        this.control = control;
        this.graphics = graphics;
        // Starts at (0, 0), so getScrollPosition never returns null.
        scrollPosition = new Point(0, 0);

        Cursor openHand = null;
        Cursor grabbingHand = null;
        Display display = control.getDisplay();
        
        try {
            openHand = SWTUtil.getCursor(getClass().getResource("OpenHand.png"), 
                    new Point(SignatureJPanel.cursorHotspot.x, SignatureJPanel.cursorHotspot.y), display);
            grabbingHand = SWTUtil.getCursor(getClass().getResource("GrabbingHand.png"), 
                    new Point(SignatureJPanel.cursorHotspot.x, SignatureJPanel.cursorHotspot.y), display);            
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "error loading cursors", e);
            // On failure both fields share the system arrow cursor; an open hand already made is
            // disposed.
            if (openHand != null) {
                openHand.dispose();
            }
            openHand = display.getSystemCursor(SWT.CURSOR_ARROW);
            grabbingHand = openHand;
        }
        
        this.openHandCursor = openHand;
        this.grabbingHandCursor = grabbingHand;
        
        // The cursors live as long as the control; the system arrow belongs to the display.
        control.addDisposeListener(e -> {
            if (openHandCursor != display.getSystemCursor(SWT.CURSOR_ARROW)) {
                openHandCursor.dispose();
                grabbingHandCursor.dispose();
            }
        });
    }

    /**
     * Sets whether this instance is a listener for visualizing hot spots. 
     * @param isListening if true, show hot spots beneath the pen cursor
     */
    final void setListening(boolean isListening) {
        if (isListening) {
            // Guards against registering the listeners twice.
            if (inputHandler == null) {
                inputHandler = new InputHandler();
                
                control.addMouseListener(inputHandler);
                control.addMouseMoveListener(inputHandler);
                control.addMouseWheelListener(inputHandler);
                control.addKeyListener(inputHandler);
            }
        } else {
            if (inputHandler != null) {
                control.removeMouseListener(inputHandler);
                control.removeMouseMoveListener(inputHandler);
                control.removeMouseWheelListener(inputHandler);
                control.removeKeyListener(inputHandler);
                inputHandler = null;
                // The hot spot under the pen is forgotten, so a press after listening resumes
                // does not click it.
                activeHotSpot = null;
                // Runs after inputHandler is cleared, so isListening is false and the arrow cursor
                // is shown.
                updateCursor();
                
                // Clears every highlight locally; setHotSpotStatus does not notify the device.
                if (movingHotSpots != null) {
                    for (int id : movingHotSpots.keySet()) {
                        setHotSpotStatus(id, HotSpotStatus.INACTIVE); 
                    }
                }
                if (fixedHotSpots != null) {
                    for (int id : fixedHotSpots.keySet()) {
                        setHotSpotStatus(id, HotSpotStatus.INACTIVE); 
                    } 
                }
            }
        }
    }
    
    /**
     * Gets whether this instance is a listener for visualizing hot spots.
     * @return true if this instance is a listener
     */
    final boolean isListening() {
        return inputHandler != null;
    }

    /**
     * Sets the area on the display where hot spots are visualized in the overlay.
     * @param rect the overlay area provided by the signature pad to display the overlay
     */
    final void setOverlayArea(Rectangle rect) {
        // A null area means no overlay, and isInOverlayArea is then always false.
        if (rect == null) {
            overlayArea = null;
        } else {
            // Stored in overlay coordinates; isInOverlayArea compares pointer coordinates against
            // it directly.
            this.overlayArea = graphics.toOverlay(rect.x, rect.y, rect.width, rect.height);            
        }
        
        updateCursor();
    }
    
    /**
     * Gets whether the display point is inside the overlay area.
     * @param x the x-coordinate on the display
     * @param y the y-coordinate on the display
     * @return true if the point is inside the overlay area
     */
    private boolean isInOverlayArea(int x, int y) {
        return overlayArea != null && overlayArea.contains(x, y);
    }
    
    /**
     * Gets the scroll position in pixels of the widget.
     * @return a point object with x-coordinate and y-coordinate of the scroll position
     */
    final Point getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Sets the scroll position, given on the display and kept in pixels of the widget.
     * @param x the x-coordinate on the display
     * @param y the y-coordinate on the display
     */
    final void setScrollPosition(int x, int y) {
        scrollPosition = graphics.toOverlay(x, y);
    }
    
    /**
     * Adds a new hot spot. 
     * @param hs the hot spot to be added
     */
    final void addHotSpot(HotSpotOverlay hs) {
        // Hot spots are kept apart by moving flag; adding a second one with the same ID to the
        // same map replaces the first.
        if (hs.isMoving()) {
            if (movingHotSpots == null) {
                movingHotSpots = new LinkedHashMap<Integer, HotSpotOverlay>();
            }
            movingHotSpots.put(hs.getId(), hs);
        } else {
            if (fixedHotSpots == null) {
                fixedHotSpots = new LinkedHashMap<Integer, HotSpotOverlay>();
            }
            fixedHotSpots.put(hs.getId(), hs);
        }
    }

    /**
     * Gets the hot spot with the specified ID.
     * @param id the hot spot ID
     * @return the hot spot or null for unknown IDs
     */
    private HotSpotOverlay findHotSpot(int id) {
        HotSpotOverlay hs = null;
        
        // If an ID exists in both maps, the fixed hot spot is returned.
        if (fixedHotSpots != null) {
            hs = fixedHotSpots.get(id);
        }
        
        if (hs == null && movingHotSpots != null) {
            hs = movingHotSpots.get(id);
        }
        
        return hs;
    }
    
    /**
     * Removes all hot spots.
     */
    final void clearHotSpots() {
        fixedHotSpots = null;
        movingHotSpots = null;
        activeHotSpot = null;
        
        updateCursor();
    }

    /**
     * Sets the status of the specified hot spot and mark it by inverting its pixels as visual feedback.
     * @param id the ID of the hot spot to set the status
     * @param status the new status
     */
    final void setHotSpotStatus(int id, HotSpotStatus status) {
        HotSpotOverlay hs;
        
        if ((hs = findHotSpot(id)) == null) {
            return;
        }
        
        // Inversion toggles the pixels, so it runs only when the highlight state changes;
        // inverting twice for the same state would undo the visual feedback and leave pixels and
        // flag out of step.
        if (status.isHighlighted() != hs.isHighlighted()) {
            int x = hs.getPadBounds().x;
            int y = hs.getPadBounds().y; 
            int width = hs.getPadBounds().width;
            int height = hs.getPadBounds().height;
            
            // Fixed hot spots without an overlay are drawn relative to the scrolled screen, so
            // the scroll position is added before inverting; moving hot spots use pad bounds as
            // they stand.
            if (!hs.isMoving() && graphics.getOverlayArea() == null) {
                // adjust coordinates according to screen-based scroll position before invert image
                x += graphics.getScrollPosition().x;
                y += graphics.getScrollPosition().y;
            }
            
            graphics.invertImage(x, y, width, height);
            hs.setHighlighted(status.isHighlighted());
        }
        
        // The status is stored even when the highlight state is unchanged.
        hs.setStatus(status);
    }
    
    /**
     * Sets the active status of the specified hot spot.
     * @param id the ID of the hot spot to set active or inactive
     * @param active true means active, false means inactive
     */
    final void setHotSpotActive(int id, boolean active) {
        HotSpotOverlay hs;
        
        // Unknown IDs and unchanged values are ignored.
        if ((hs = findHotSpot(id)) == null || hs.isActive() == active) {
            return;
        }
        
        // Deactivating the hot spot under the pen sends INACTIVE to the device and forgets it, so
        // later pen events don't act on it.
        if (hs.equals(activeHotSpot) && !active) {
            applyStatus(activeHotSpot, HotSpotStatus.INACTIVE);
            activeHotSpot = null;
        }
        
        hs.setActive(active);
    }
    
    /**
     * Sets whether the specified hot spot takes mouse input.
     * @param id the ID of the hot spot to switch mouse input on or off for
     * @param mouseActive true means mouse input on, false means off
     */
    final void setHotSpotMouseActive(int id, boolean mouseActive) {
        HotSpotOverlay hs;
        
        if ((hs = findHotSpot(id)) == null || hs.isMouseActive() == mouseActive) {
            return;
        }
        
        // Switching mouse input off for the hot spot under the pen ends its interaction the same
        // way as deactivating it.
        if (hs.equals(activeHotSpot) && !mouseActive) {
            applyStatus(activeHotSpot, HotSpotStatus.INACTIVE);
            activeHotSpot = null;
        }
        
        hs.setMouseActive(mouseActive);
    }

    /**
     * Applies a hot spot status to the local hot spot manager and to the signature pad API.
     * @param hs the hot spot
     * @param status the new status of the hot spot
     */
    private void applyStatus(HotSpotOverlay hs, HotSpotStatus status) {
        try {
            // The device is only contacted when the status actually changes; the local status is
            // set first, so if the API call fails it stays changed and the failure is only logged.
            if (hs.getStatus() != status) {
                hs.setStatus(status);
                api.setHotSpotStatus(hs.getId(), status);
            }
        } catch (SigPadException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Updates the cursor at the current pointer location.
     */
    private void updateCursor() {
        // The control may already be disposed, e.g. when listening is switched off during
        // teardown.
        if (control.isDisposed()) return;
        
        Display d = control.getDisplay();
        Point p = d.getCursorLocation();
        p = control.toControl(p);
        updateCursorAt(p.x, p.y);
    }
    
    /**
     * Sets the OpenHand or the NormalArrow cursor depending on the pen position.
     * @param penX current x-position of the pen in pixels on the display
     * @param penY current y-position of the pen in pixels on the display
     */
    private void updateCursorAt(int penX, int penY) {
        try {
            if (control.isDisposed()) return;

            // The open hand is shown only where a pen drag would scroll: listening, pen scroll
            // enabled and outside the overlay area.
            if (!isListening() || !api.isPenScrollEnabled() || isInOverlayArea(penX, penY)) {
                control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            } else {
                control.setCursor(openHandCursor);
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getMessage(), e);
        }
    }
    
    /**
     * Handles the local input code for hot spots and pen-controlled scrolling.
     */
    final class InputHandler extends MouseAdapter implements KeyListener, MouseMoveListener, MouseWheelListener {
        // pen-controlled scrolling, -1 while none is in progress
        private int startY = -1;
        private int startScroll = -1;
        
        private HotSpotManager manager;
        
        private InputHandler() {
            this.manager = HotSpotManager.this;
        }
        
        /**
         * Gets whether pen-controlled scrolling is in progress.
         * @return true if scrolling is in progress
         */
        private boolean isPenScrolling() {
            // startY of -1 marks that no pen scroll is in progress; mouseDown and mouseUp set it
            // back to -1 whenever a scroll ends or is not started.
            return startY != -1;
        }
        
        /**
         * Handles the pen-down event for hot spot and pen-controlled scrolling.
         * @param e the SWT event object
         */
        @Override
        public final void mouseDown(MouseEvent e) {
            try {
                // Only the primary button drives hot spots and scrolling.
                if (e.button != 1) return;
                
                // A press on the active hot spot clicks it and never starts a scroll.
                if (manager.activeHotSpot != null) {
                    manager.applyStatus(manager.activeHotSpot, HotSpotStatus.CLICKED);
                } else if (manager.api.isPenScrollEnabled() && !manager.isInOverlayArea(e.x, e.y)) {
                    startY = e.y;
                    // The scroll position at pen-down is the base for every later drag step.
                    startScroll = manager.api.getScrollPosition().y;
                    
                    if (!manager.control.isDisposed()) {
                        manager.control.setCursor(grabbingHandCursor);
                    }
                } else {
                    startY = -1;
                    startScroll = -1;
                }
            } catch (Exception ex) {
                Logger.getLogger(HotSpotManager.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
            }
        }

        /**
         * Handles the pen-up event for hot spot and pen-controlled scrolling.
         * @param e the SWT event object
         */
        @Override
        public final void mouseUp(MouseEvent e) {
            try {
                if (e.button != 1) return;
                
                if (manager.activeHotSpot != null) {
                    // CLICKED or REENTER becomes RELEASED; RELEASED or LEFT ends the interaction
                    // and looks for a hot spot under the pen again.
                    switch (manager.activeHotSpot.getStatus()) {
                        case CLICKED:
                        case REENTER:
                            manager.applyStatus(manager.activeHotSpot, HotSpotStatus.RELEASED);
                            break;
                        case RELEASED:
                        case LEFT:
                            manager.applyStatus(manager.activeHotSpot, HotSpotStatus.INACTIVE);
                            updateHotSpotAt(e.x, e.y);
                            break;
                        default:
                            break;
                    }
                } else if (isPenScrolling()) {
                    startY = -1;
                    startScroll = -1;
                    // Restores the open hand or arrow once the drag ends.
                    manager.updateCursorAt(e.x, e.y);
                }
            } catch (Exception ex) {
                Logger.getLogger(HotSpotManager.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
            }
        }
        
        /**
         * Handles the pen-move event for hot spot and pen-controlled scrolling.
         * @param e the SWT event object
         */
        @Override
        public final void mouseMove(MouseEvent e) {
            try { 
                // Primary button held means a drag: track leaving and re-entering the active hot
                // spot, or scroll.
                if ((e.stateMask & SWT.BUTTON1) == SWT.BUTTON1) {
                    if (manager.activeHotSpot != null) {
                        final int x = e.x, y = e.y;
                        
                        switch (manager.activeHotSpot.getStatus()) {
                            case CLICKED:
                            case REENTER:
                                if (!isInsideHotSpot(x, y)) {
                                    manager.applyStatus(manager.activeHotSpot, HotSpotStatus.LEFT);
                                }
                                break;
                            case LEFT:
                                if (isInsideHotSpot(x, y)) {
                                    manager.applyStatus(manager.activeHotSpot, HotSpotStatus.REENTER);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (isPenScrolling()) {
                        int dy;
                        
                        // Dragging the pen upward gives a positive dy and scrolls down; dy is
                        // converted to pad display units and added to the scroll position saved at
                        // pen-down, so each move is relative to the drag start rather than
                        // cumulative.
                        if ((dy = startY - e.y) != 0) {
                            scrollTo(startScroll + manager.graphics.toPadDisplay(0, dy).y);
                        }
                    } 
                } else if (e.stateMask == 0) {
                    final int penX = e.x, penY = e.y;
                    
                    // While the pen stays inside the active hot spot, it is kept without a new
                    // search.
                    if (manager.activeHotSpot == null || !isInsideHotSpot(penX, penY)) {
                        updateHotSpotAt(penX, penY);
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(HotSpotManager.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
            }
        }
        
        /**
         * Scrolls the signature pad screen to the specified y-value of the scroll area. 
         * @param targetY target y-value of the scroll area
         * @throws SigPadException if device communication fails
         */
        private void scrollTo(int targetY) throws SigPadException {
            final int padH = manager.api.getPad().getDisplayHeight();
            final int scrollX = manager.api.getScrollPosition().x; 
            
            // Clamps to 0..(maxY - padH), e.g. maxY 1000 and pad height 480 allow 0..520; if the
            // scroll area is shorter than the pad, the result is always 0.
            targetY = Math.max(0, Math.min((int)manager.api.getScrollArea().getMaxY() - padH, targetY));
            manager.api.setScrollPosition(scrollX, targetY);
        }
        
        /**
         * Handles hot spot movement.
         * @param x x-position in pixels on the display
         * @param y y-position in pixels on the display
         */
        private void updateHotSpotAt(int x, int y) {
            // Replaces the active hot spot, possibly with null when nothing is under the pen.
            manager.activeHotSpot = findHotSpotAt(x, y);
            
            if (manager.activeHotSpot == null) {
                manager.updateCursorAt(x, y);
                return;
            }
            
            setHotSpotCursor();
        }
        
        /**
         * Gets whether the specified point is inside the active hot spot. 
         * @param absX absolute x-position 
         * @param absY absolute y-position
         * @return true if the specified position lies within the active hot spot
         */
        private boolean isInsideHotSpot(int absX, int absY) {
            // A moving hot spot never counts as hit while the pointer is inside the overlay
            // area, matching the rule in findHotSpotAt.
            return !(manager.activeHotSpot.isMoving() && manager.isInOverlayArea(absX, absY)) &&
                    hotSpotRectangle(manager.activeHotSpot).contains(absX, absY);
        }
        
        /**
         * Sets the hand cursor shown above a hot spot.
         */
        private void setHotSpotCursor() {
            if (!manager.control.isDisposed()) {
                manager.control.setCursor(manager.control.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            }
        }
        
        /**
         * Handles mouse wheel events for scrolling the signature pad screen.
         * @param e the SWT event object
         */
        @Override
        public final void mouseScrolled(MouseEvent e) {
            try {
                // Ignored when there is no wheel movement, pen scrolling is off or the pointer is
                // over the overlay.
                if (e.count == 0 || !manager.api.isPenScrollEnabled() || manager.isInOverlayArea(e.x, e.y)) {
                    return;
                }
                
                // Integer division truncates toward zero and the sign is flipped, so wheel count 3
                // gives -1, -7 gives 2 and 1 gives 0; a zero result is forced to one step against
                // the sign of count, so every nonzero notch scrolls.
                int y = -e.count / 3;
                
                if (y == 0) {
                    y = (e.count > 0) ? -1 : 1;
                }
                
                // Each step moves 50 scroll units, e.g. count -7 gives y 2 and scrolls 100 units
                // down from the current position.
                scrollTo(manager.api.getScrollPosition().y + (50 * y));
            } catch (Exception ex) {
                Logger.getLogger(HotSpotManager.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        /**
         * Gets a hot spot at the specified display location.
         * @param x the x-position on the display
         * @param y the y-position on the display
         * @return the hot spot or null if there is no hot spot at the specified location
         */
        private HotSpotOverlay findHotSpotAt(int x, int y) {
            // test fixed hot spots first
            HotSpotOverlay hs = null;
            
            if (manager.fixedHotSpots != null) {
                for (Iterator<HotSpotOverlay> it = manager.fixedHotSpots.values().iterator(); it.hasNext();) {
                    // Only clickable hot spots are hit; iteration follows insertion order, so the
                    // first added of overlapping hot spots wins.
                    if ((hs = it.next()).isClickable() && hs.getDisplayBounds().contains(x, y)) {
                        return hs;
                    }
                }
            }
            
            // Fixed hot spots are tested first and win over moving hot spots at the same point.
            if (manager.isInOverlayArea(x, y)) {
                // the point is in the overlay area and can't be inside any moving hot spot
                return null;
            }
            
            if (manager.movingHotSpots != null) {
                for (Iterator<HotSpotOverlay> it = manager.movingHotSpots.values().iterator(); it.hasNext();) {
                    if ((hs = it.next()).isClickable() && hotSpotRectangle(hs).contains(x, y)) {
                        return hs;
                    }
                }
            }
            
            return null;
        }
        
        /**
         * Gets the bounding rectangle of the hot spot on the display.
         * @param hs the hot spot to get the bounding rectangle of
         * @return the bounding rectangle of the hot spot
         */
        private java.awt.Rectangle hotSpotRectangle(HotSpotOverlay hs) {
            java.awt.Rectangle r = hs.getDisplayBounds();
            if (hs.isMoving()) {
                // Translates a copy, so the rectangle returned by getDisplayBounds is not modified
                // here.
                r = new java.awt.Rectangle(r);
                // Moving hot spots are shifted by the stored scroll position, e.g. bounds x 100
                // with scroll x 30 gives x 70.
                r.translate(-manager.getScrollPosition().x, -manager.getScrollPosition().y);
            }
            return r;
        }
        
        /**
         * Does nothing.
         * @param e the SWT event object
         */
		@Override
		public final void keyReleased(KeyEvent e) {
		}

		/**
         * Does nothing.
         * @param e the SWT event object
         */
		@Override
		public final void keyPressed(KeyEvent e) {
		}
    }
}
