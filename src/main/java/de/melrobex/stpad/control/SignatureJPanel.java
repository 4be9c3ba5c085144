package de.melrobex.stpad.control;

import de.melrobex.stpad.api.SigPadApi;
import de.melrobex.stpad.api.SigPadUtils;
import de.melrobex.stpad.api.SignatureData;
import de.melrobex.stpad.api.SignatureDecoder;
import de.melrobex.stpad.api.SignatureGraphics;
import de.melrobex.stpad.api.SignaturePoint;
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
import de.melrobex.stpad.api.events.StandbyImageChangedEvent;
import de.melrobex.stpad.api.events.StandbyImageDisplayedEvent;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.Timer;

public class SignatureJPanel extends JPanel implements SigPadListener {
	private static final long serialVersionUID = -2510608450069359240L;

	static final Point cursorHotspot = new Point(15, 15);

	private final transient SigPadApi api;

	private final Dimension size;

	private final Cursor openHandCursor;

	private final Cursor grabbingHandCursor;

	private transient SignatureGraphics graphics;

	private Timer animationTimer = null;

	private transient Map<Integer, HotSpotPanel> hotSpots = null;

	private transient ActiveStatusListener activeStatusListener = null;

	private transient PenScrollListener penScrollListener = null;

	private OverlayPanel overlayComponent = null;

	/**
	 * Standard constructor.
	 */
	public SignatureJPanel() {
		api = null;
		size = null;
		graphics = new SignatureGraphics();
		graphics.setTransparent(true);
		openHandCursor = null;
		grabbingHandCursor = null;

		setLayout(null);
		setBackground(graphics.getBackgroundColor());
	}

	/**
	 * Constructor based on a SigPadApi object.
	 * 
	 * @param api
	 *            the SigPadApi object
	 * @param width
	 *            the desired component width
	 * @param height
	 *            the desired component height
	 */
	public SignatureJPanel(SigPadApi api, int width, int height) {
		this.api = api;
		this.size = new Dimension(width, height);
		this.graphics = new SignatureGraphics(api, width, height);

		Cursor open;
		Cursor grabbing;

		try {
			Point hotspot = new Point(cursorHotspot);
			open = SigPadUtils.getCursor(getClass().getResource("OpenHand.png"), hotspot, "OpenHand.png");
			grabbing = SigPadUtils.getCursor(getClass().getResource("GrabbingHand.png"), hotspot,
					"GrabbingHand.png");
		} catch (IOException e) {
			Logger.getLogger(SignatureJPanel.class.getName()).log(Level.WARNING, "error loading cursors", e);
			// If either cursor image fails to load, both cursors fall back to the default cursor.
			open = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			grabbing = open;
		}

		openHandCursor = open;
		grabbingHandCursor = grabbing;

		setLayout(null);
		setBackground(graphics.getBackgroundColor());
		setSize(new Dimension(size));
	}

	/**
	 * Constructor based on a SigPadApi object.
	 * 
	 * @param api
	 *            the SigPadApi object
	 * @param scale
	 *            scale this container
	 */
	public SignatureJPanel(SigPadApi api, float scale) {
		// The pad display size at the given scale is rounded to whole pixels.
		this(api, Math.round(api.getPad().getDisplayWidth(scale)), Math.round(api.getPad().getDisplayHeight(scale)));
	}

	private void updateCursor() {
		try {
			if (!isMouseEnabled() || !api.isPenScrollEnabled()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} else if (openHandCursor != null) {
				setCursor(openHandCursor);
			}
		} catch (Exception e) {
			Logger.getLogger(SignatureJPanel.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
	}

	private HotSpotPanel findHotSpot(int id) {
		if (hotSpots == null) {
			return null;
		}
		return hotSpots.get(id);
	}

	/**
	 * Returns the standby image.
	 * 
	 * @return the standby image;
	 */
	public BufferedImage getStandbyImage() {
		return graphics.getStandbyImage();
	}

	/**
	 * Set the standby image.
	 * 
	 * @param standbyImage
	 *            the standby image to set
	 */
	public void setStandbyImage(BufferedImage standbyImage) {
		this.graphics.setStandbyImage(standbyImage);
	}

	/**
	 * Force redisplaying the current standby image.
	 * 
	 * @see StandbyImageDisplayedEvent
	 */
	public void showStandbyImage() {
		graphics.showStandbyImage();
		repaint();
	}

	/**
	 * Returns true if color adjustment is set.
	 * 
	 * @return true if color adjustment is set, false otherwise
	 */
	public boolean isColorAdjust() {
		return this.graphics.isColorAdjust();
	}

	/**
	 * Enables or disables color adjustment.
	 * 
	 * @param colorAdjust
	 *            boolean value
	 */
	public void setColorAdjust(boolean colorAdjust) {
		this.graphics.setColorAdjust(colorAdjust);
	}

	/**
	 * Returns the minimal pen width.
	 * 
	 * @return the minimal pen width
	 */
	public float getMinPenWidth() {
		return graphics.getMinPenWidth();
	}

	/**
	 * Sets the minimal pen width.
	 * 
	 * @param minPenWidth
	 *            the minimal pen width to set
	 */
	public void setMinPenWidth(float minPenWidth) {
		this.graphics.setMinPenWidth(minPenWidth);
	}

	/**
	 * Returns the maximum pen width.
	 * 
	 * @return the maximum pen width
	 */
	public float getMaxPenWidth() {
		return graphics.getMaxPenWidth();
	}

	/**
	 * Sets the maximum pen width.
	 * 
	 * @param maxPenWidth
	 *            the maximum pen width to set
	 */
	public void setMaxPenWidth(float maxPenWidth) {
		this.graphics.setMaxPenWidth(maxPenWidth);
	}

	/**
	 * Returns the pen color.
	 * 
	 * @return the pen color
	 */
	public Color getPenColor() {
		return graphics.getPenColor();
	}

	/**
	 * Sets the pen color.
	 * 
	 * @param color
	 *            the color to set
	 */
	public void setPenColor(Color color) {
		this.graphics.setPenColor(color);
	}

	/**
	 * Sets the background color
	 * 
	 * @param c
	 *            the color to be set
	 */
	@Override
	public void setBackground(Color c) {
		// The JPanel super constructor can call this before graphics is assigned, hence the null
		// check.
		if (graphics != null) {
			graphics.setBackgroundColor(c);
		}

		super.setBackground(c);
	}

	/**
	 * Gets the border color.
	 * 
	 * @return border color
	 */
	public Color getBorderColor() {
		return graphics.getBorderColor();
	}

	/**
	 * Sets the border color.
	 * 
	 * @param color
	 *            the color to set
	 */
	public void setBorderColor(Color color) {
		graphics.setBorderColor(color);
	}

	/**
	 * Enable or disable mouse input for hot spots.
	 * 
	 * @param id
	 * @param enabled
	 */
	public void setHotSpotEnabled(int id, boolean enabled) {
		// Without an api, as with the default constructor, this has no effect.
		if (api == null) {
			return;
		}

		HotSpotPanel hotSpot;

		if ((hotSpot = findHotSpot(id)) == null) {
			return;
		}

		// Disabling also forces the status to INACTIVE, so no highlighted or pressed state
		// remains.
		if (!enabled) {
			hotSpot.setStatus(HotSpotStatus.INACTIVE);
		}

		hotSpot.setMouseActive(enabled);
		// A hot spot is usable only when mouse support is on for the panel and its own mouse flag
		// is set.
		enabled = isMouseEnabled() && hotSpot.isMouseActive();
		hotSpot.setEnabled(enabled);
		hotSpot.setVisible(enabled);
	}

	/**
	 * Enable or disable mouse and pen scrolling support.
	 * 
	 * @param enable
	 */
	public void setMouseEnabled(boolean enable) {
		if ((enable != isMouseEnabled()) && (api != null)) {
			if (enable) {
				activeStatusListener = new ActiveStatusListener();
				// After the listener exists, so isMouseEnabled already reports the new state.
				updateCursor();

				if (hotSpots != null) {
					for (HotSpotPanel hotSpot : hotSpots.values()) {
						hotSpot.addPropertyChangeListener("SIGPAD_ACTIVE_STATUS", activeStatusListener);
						hotSpot.setEnabled(hotSpot.isMouseActive());
						hotSpot.setVisible(hotSpot.isMouseActive());
					}
				}

				penScrollListener = new PenScrollListener();
				addMouseListener(penScrollListener);
				addMouseMotionListener(penScrollListener);
				addMouseWheelListener(penScrollListener);
			} else {
				if (hotSpots != null) {
					for (HotSpotPanel hotSpot : hotSpots.values()) {
						hotSpot.setEnabled(false);
						hotSpot.setVisible(false);
						hotSpot.setStatus(HotSpotStatus.INACTIVE);
						hotSpot.removePropertyChangeListener("SIGPAD_ACTIVE_STATUS", activeStatusListener);
					}
				}

				// Cleared only after the loop above, which still needs it to unregister from each
				// hot spot.
				activeStatusListener = null;
				updateCursor();

				removeMouseListener(penScrollListener);
				removeMouseMotionListener(penScrollListener);
				removeMouseWheelListener(penScrollListener);

				penScrollListener = null;
			}
		}
	}

	/**
	 * Returns whether mouse and pen scrolling support is enabled.
	 * 
	 * @return true if mouse and pen scrolling support is enabled
	 */
	public boolean isMouseEnabled() {
		// Mouse support counts as enabled exactly while activeStatusListener exists, so its
		// creation and clearing in setMouseEnabled switch the state.
		return (activeStatusListener != null);
	}

	@Override
	public Dimension getPreferredSize() {
		if (size == null) {
			return super.getPreferredSize();
		} else {
			return new Dimension(size);
		}
	}

	@Override
	public Dimension getMinimumSize() {
		if (size == null) {
			return super.getMinimumSize();
		} else {
			return new Dimension(size);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// size is null only with the default constructor; the signature is then scaled to the
		// current panel size instead of drawn as a fixed image.
		if (size == null) {
			// The border is at least 3 px, or half the maximum pen width rounded up, so strokes at
			// the edge are not clipped. For example, pen width 9 gives 5, and a 200x100 panel then
			// draws into 190x90.
			int border = Math.max(3, (int) Math.ceil(getMaxPenWidth() / 2f));
			int dispWidth = getWidth() - (2 * border);
			int dispHeight = getHeight() - (2 * border);

			graphics.setOffsetX(border);
			graphics.setOffsetY(border);
			graphics.drawSignature(g, dispWidth, dispHeight);
		} else {
			graphics.drawImage(g);
		}
	}

	public SignatureGraphics getSignatureGraphics() {
		return graphics;
	}

	@Override
	public void signDataAdded(SignDataAddedEvent event) {
		repaint();
	}

	@Override
	public void signDataRemoved(SignDataRemovedEvent event) {
		// Only the window named in the event is reset.
		graphics.resetSignData(event.window);
		repaint();
	}

	@Override
	public void imagesRemoved(ImagesRemovedEvent event) {
		if (event.overlay) {
			graphics.clearOverlay();
		} else {
			graphics.clearBackground();
		}

		updateCursor();
		repaint();
	}

	@Override
	public void imageAdded(ImageAddedEvent event) {
		if (event.overlay) {
			graphics.setOverlayImage(event.x, event.y, event.image);
		} else {
			graphics.setImage(event.x, event.y, event.image);
		}

		repaint();
	}

	@Override
	public void standbyImageChanged(StandbyImageChangedEvent event) {
		graphics.setStandbyImage(event.image);
		repaint();
	}

	@Override
	public void standbyImageDisplayed(StandbyImageDisplayedEvent event) {
		graphics.showStandbyImage();
		updateCursor();
		repaint();
	}

	@Override
	public void hotSpotAdded(HotSpotAddedEvent event) {
		Rectangle bounds;

		// Moving hot spots are placed in scrolled graphics coordinates, others relative to the
		// overlay. The pad rectangle is kept as original bounds for later repositioning and
		// highlighting.
		if (event.moving) {
			bounds = graphics.toGraphics(event.x, event.y, event.width, event.height);
		} else {
			bounds = graphics.toOverlay(event.x, event.y, event.width, event.height);
		}

		HotSpotPanel hotSpot = new HotSpotPanel(event.id, new Rectangle(event.x, event.y, event.width, event.height), event.moving);
		hotSpot.setBounds(bounds);

		int key = event.id;

		if (hotSpots == null) {
			hotSpots = new HashMap<Integer, HotSpotPanel>();
		} else if (hotSpots.containsKey(key)) {
			HotSpotPanel prev = hotSpots.remove(key);
			remove(prev);
		}

		hotSpots.put(key, hotSpot);

		if (isMouseEnabled()) {
			hotSpot.addPropertyChangeListener("SIGPAD_ACTIVE_STATUS", activeStatusListener);
			hotSpot.setEnabled(hotSpot.isMouseActive());
			hotSpot.setVisible(hotSpot.isMouseActive());
		}

		// Fixed hot spots go to index 0, the topmost, and moving ones are appended at the bottom.
		// overlayAreaChanged places the overlay between the two groups.
		if (hotSpot.isMoving()) {
			add(hotSpot);
		} else {
			add(hotSpot, 0);
		}

		validate();
	}

	@Override
	public void hotSpotChanged(HotSpotChangedEvent event) {
		HotSpotPanel hotSpot;

		if ((hotSpot = findHotSpot(event.id)) == null) {
			return;
		}

		// The image is inverted only when the highlight state actually changes, so repeated events
		// do not toggle it back.
		if (event.status.isHighlighted() != hotSpot.isHighlighted()) {
			Rectangle rect = new Rectangle(hotSpot.getOriginalBounds());

			// Fixed hot spots outside an overlay area are shifted by the scroll position, so the
			// inverted area matches the scrolled content.
			if (!hotSpot.isMoving() && (graphics.getOverlayArea() == null)) {
				Point position = graphics.getScrollPosition();
				rect.x += position.x;
				rect.y += position.y;
			}

			graphics.invertImage(rect.x, rect.y, rect.width, rect.height);
			hotSpot.setHighlighted(event.status.isHighlighted());
			repaint();
		}

		hotSpot.setStatus(event.status);
		hotSpot.setEnabledFlag(event.enabled);

		boolean enabled = isMouseEnabled() && hotSpot.isMouseActive();
		hotSpot.setEnabled(enabled);
		hotSpot.setVisible(enabled);

		updateCursor();
	}

	@Override
	public void hotSpotsRemoved(HotSpotsRemovedEvent event) {
		if (hotSpots != null) {
			for (HotSpotPanel hotSpot : hotSpots.values()) {
				hotSpot.removePropertyChangeListener("SIGPAD_ACTIVE_STATUS", activeStatusListener);
				remove(hotSpot);
			}

			// With no hot spots left the map is set to null; findHotSpot and the loops treat null
			// as empty.
			hotSpots = null;

			validate();
		}

		updateCursor();
	}

	@Override
	public void scrollPositionChanged(ScrollPositionChangedEvent event) {
		graphics.setScrollPosition(event.x, event.y);

		if (hotSpots != null) {
			for (HotSpotPanel hotSpot : hotSpots.values()) {
				if (hotSpot.isMoving()) {
					// The position is recomputed from the pad rectangle. Removing and re-adding
					// the panel keeps moving hot spots at the end of the component order, behind
					// the overlay.
					Point pos = graphics.toGraphics(hotSpot.getOriginalBounds().x, hotSpot.getOriginalBounds().y);
					remove(hotSpot);
					hotSpot.setLocation(pos);
					add(hotSpot);
				}
			}

			validate();
		}

		repaint();
	}

	@Override
	public void overlayAreaChanged(OverlayAreaChangedEvent event) {
		Rectangle overlayArea = null;

		if (overlayComponent != null) {
			remove(overlayComponent);
			overlayComponent = null;
		}

		// An x of -1 means the overlay area was removed; the overlay area is then set to null
		// below.
		if (event.x != -1) {
			Rectangle bounds = graphics.toOverlay(event.x, event.y, event.width, event.height);

			overlayComponent = new OverlayPanel();
			overlayComponent.setBounds(bounds);
			overlayComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// insert the overlay in front of the first moving hot spot
			int pos = getComponents().length;

			for (int i = 0; i < getComponents().length; i++) {
				if (getComponent(i) instanceof HotSpotPanel) {
					HotSpotPanel hotSpot = (HotSpotPanel) getComponent(i);

					if (hotSpot.isMoving()) {
						pos = i;
						break;
					}
				}
			}

			add(overlayComponent, pos);
			overlayArea = new Rectangle(event.x, event.y, event.width, event.height);
		}

		graphics.setOverlayArea(overlayArea);
		updateCursor();
		validate();
		repaint();
	}

	@Override
	public void errorOccurred(ErrorOccurredEvent event) {
		// nothing to do
	}

	/**
	 * Resets the signature data and draws an empty background on this component.
	 */
	public void resetSignData() {
		stopAnimation();
		graphics.resetSignData();
		repaint();
	}

	/**
	 * Resets the signature data and draws an empty background on this component.
	 */
	public void resetSignData(int window) {
		stopAnimation();
		graphics.resetSignData(window);
		repaint();
	}

	/**
	 * Sets signature data to this component. The parameter signature data must be a valid STPAD proprietary signature data block encoded as a Base64 string.
	 *
	 * @param signatureData
	 *            signature data as Base64 string
	 * @throws java.security.SignatureException
	 */
	public void setSignatureData(String signatureData) throws SignatureException {
		// Stops a running animation first, so its timer cannot add points over the new data.
		stopAnimation();
		graphics.setSignatureData(SigPadUtils.decodeBase64(signatureData));
		repaint();
	}

	/**
	 * Sets signature data to this component. The parameter signature data must be a valid STPAD proprietary signature data block encoded as a byte array.
	 *
	 * @param signatureData
	 * @throws java.security.SignatureException
	 */
	public void setSignatureData(byte[] signatureData) throws SignatureException {
		stopAnimation();
		graphics.setSignatureData(signatureData);
		repaint();
	}

	public void stopAnimation() {
		if (animationTimer != null) {
			animationTimer.stop();
			animationTimer = null;
		}
	}

	/**
	 * Starts the animation of the signature. The parameter signature data must be a valid STPAD proprietary signature data block encoded as a Base64 string.
	 *
	 * @throws java.security.SignatureException
	 * @param sigData
	 */
	public void animateSignature(String sigData) throws SignatureException {
		animateSignature(SigPadUtils.decodeBase64(sigData));
	}

	/**
	 * Starts the animation of the signature. The parameter signature data must be a valid STPAD proprietary signature data block encoded as a byte array.
	 *
	 * @param sigData
	 * @throws java.security.SignatureException
	 */
	public void animateSignature(byte[] sigData) throws SignatureException {
		// decode sig data
		SignatureDecoder decoder = new SignatureDecoder();
		decoder.setSkipHoveringPen(true);

		// Decoding comes before the reset, so a SignatureException leaves the current drawing and
		// any running animation as they were.
		SignatureData stsigData = decoder.decode(sigData);
		SignaturePoint[] points = stsigData.getBiometric();
		// reset pad
		stopAnimation();
		graphics.resetSignData();

		// calculate optimal display size
		graphics.setSignatureBounds(stsigData.getBounds());
		graphics.setPressureLevels(stsigData.getPressureLevels());
		repaint();

		// Fires every 10 ms on the event dispatch thread; the listener decides from elapsed time
		// which points are due.
		animationTimer = new Timer(10, new AnimationListener(points));
		animationTimer.start();
	}

	@Override
	protected void finalize() throws Throwable {
		// Errors while disposing the graphics are ignored, so the superclass finalizer still runs.
		try {
			graphics.dispose();
		} catch (Exception ex) {
		}

		super.finalize();
	}

	final class ActiveStatusListener implements PropertyChangeListener {
		private SignatureJPanel owner;

		private ActiveStatusListener() {
			owner = SignatureJPanel.this;
		}

		@Override
		public final void propertyChange(PropertyChangeEvent event) {
			try {
				HotSpotPanel hotSpot = (HotSpotPanel) event.getSource();
				int id = hotSpot.getId();
				HotSpotStatus status = (HotSpotStatus) event.getNewValue();
				// Status changes made with the mouse on a hot spot are passed to the pad under the
				// hot spot's id.
				owner.api.setHotSpotStatus(id, status);
			} catch (Exception e) {
				Logger.getLogger(SignatureJPanel.class.getName()).log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	final class PenScrollListener extends MouseAdapter {

		private SignatureJPanel owner;
		/**
		 * -1 means no drag is in progress.
		 */
		private int dragStartY = -1;
		private int dragStartScrollY = -1;
		private boolean penScrollEnabled = false;

		private PenScrollListener() {
			owner = SignatureJPanel.this;
		}

		private boolean isDragging() {
			return dragStartY != -1;
		}

		@Override
		public final void mousePressed(MouseEvent e) {
			try {
				// Only unconsumed primary-button presses count. The event is consumed even when no
				// drag starts.
				if (e.isConsumed() || (e.getButton() != MouseEvent.BUTTON1)) {
					return;
				}

				e.consume();

				// A press inside the overlay panel never starts a pen scroll drag.
				if (!isInOverlay(e.getX(), e.getY()) && owner.api.isPenScrollEnabled()) {
					dragStartY = e.getY();
					dragStartScrollY = owner.api.getScrollPosition().y;

					if (owner.grabbingHandCursor != null) {
						owner.setCursor(owner.grabbingHandCursor);
					}
				}
			} catch (Exception ex) {
				Logger.getLogger(PenScrollListener.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			if (!e.isConsumed() && (e.getButton() == MouseEvent.BUTTON1) && isDragging()) {
				e.consume();

				dragStartY = -1;
				dragStartScrollY = -1;
				owner.updateCursor();
			}
		}

		@Override
		public final void mouseDragged(MouseEvent e) {
			try {
				if (e.isConsumed() || !isDragging()) {
					return;
				}

				e.consume();

				int delta = (dragStartY - e.getY());

				if (delta != 0) {
					// The drag is measured from the press point, not from the last event, so
					// rounding in toPadDisplay does not add up. Moving the mouse up gives a
					// positive delta and scrolls further down. Panel pixels are converted to pad
					// display units.
					scrollTo(dragStartScrollY + owner.getSignatureGraphics().toPadDisplay(0, delta).y);
				}
			} catch (Exception ex) {
				Logger.getLogger(PenScrollListener.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}

		@Override
		public final void mouseWheelMoved(MouseWheelEvent e) {
			try {
				if (e.getWheelRotation() == 0 || !owner.api.isPenScrollEnabled() || isInOverlay(e.getX(), e.getY())) {
					return;
				}

				// Each wheel notch moves 50 pad display units; a rotation of -2 scrolls up by 100.
				scrollTo(owner.api.getScrollPosition().y + e.getWheelRotation() * 50);
			} catch (Exception ex) {
				Logger.getLogger(SignatureJPanel.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			}
		}

		private boolean isInOverlay(int x, int y) {
			return (owner.overlayComponent != null && owner.overlayComponent.getBounds().contains(x, y));
		}

		private void scrollTo(int newY) throws SigPadException {
			int padHeight = owner.api.getPad().getDisplayHeight();
			int scrollX = owner.api.getScrollPosition().x;
			int scrollBottom = (int) owner.api.getScrollArea().getMaxY();
			// Clamps the target to 0..(scroll area bottom - pad display height). For example, with
			// a bottom of 1000 and a pad height of 480, 600 becomes 520 and -30 becomes 0. If the
			// scroll area is shorter than the pad, the result is always 0.
			newY = Math.max(0, Math.min(scrollBottom - padHeight, newY));
			owner.api.setScrollPosition(scrollX, newY);
		}

		@Override
		public final void mouseMoved(MouseEvent e) {
			if (e.isConsumed() || isDragging()) {
				return;
			}

			e.consume();

			try {
				// The cursor is updated only when the pad's pen scroll state differs from the last
				// one seen, not on every move.
				if (penScrollEnabled != owner.api.isPenScrollEnabled()) {
					penScrollEnabled = owner.api.isPenScrollEnabled();
					owner.updateCursor();
				}
			} catch (Exception ex) {
				Logger.getLogger(SignatureJPanel.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	};

	/**
	 * Timer listener that handles the signature data animation.
	 */
	final class AnimationListener implements ActionListener {

		private SignatureJPanel owner;
		private long startTime;
		private int index;
		private final SignaturePoint[] points;

		private AnimationListener(SignaturePoint[] points) {
			owner = SignatureJPanel.this;
			startTime = System.currentTimeMillis();
			index = 0;
			this.points = points;
		}

		@Override
		public final void actionPerformed(ActionEvent e) {
			Timer timer = (Timer) e.getSource();

			long time = System.currentTimeMillis();
			long delta = time - startTime;
			boolean paint = false;

			// Each tick adds every point whose timestamp has passed since the start, so slow ticks
			// catch up instead of lagging. The isRunning check ends the loop as soon as the timer
			// is stopped.
			while (timer.isRunning() && (index < points.length) && (points[index].getTime() <= delta)) {
				paint |= owner.getSignatureGraphics().addSignData(points[index], 0);
				index++;
			}

			// An empty point array stops the timer on the first tick.
			if (index == points.length) {
				timer.stop();
			}

			// Repaints once per tick, and only if at least one added point asked for it.
			if (paint) {
				owner.repaint();
			}
		}
	};
}
