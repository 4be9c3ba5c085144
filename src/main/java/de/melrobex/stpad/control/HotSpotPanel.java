package de.melrobex.stpad.control;

import de.melrobex.stpad.enums.HotSpotStatus;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A hot spot of the pad in a SignatureJPanel. It paints nothing, the panel's graphics draws and
 * inverts the hot spot's pixels; it takes the mouse over the hot spot and shows a hand cursor.
 * Pressing it with button 1 gives CLICKED, dragging out and back in gives LEFT and REENTER, and
 * releasing inside gives RELEASED. Each change made with the mouse is fired as the property
 * "SIGPAD_ACTIVE_STATUS" with the new HotSpotStatus; setStatus fires nothing.
 */
final class HotSpotPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	private final int id;

	/**
	 * The hot spot's rectangle on the pad.
	 */
	private final Rectangle originalBounds;

	private final boolean moving;

	private HotSpotStatus status = HotSpotStatus.INACTIVE;

	private boolean highlighted = false;

	/**
	 * Mouse input for this hot spot, set by the host.
	 */
	private boolean mouseActive = true;

	/**
	 * The active flag of the hot spot on the pad.
	 */
	private boolean enabledFlag = true;

	HotSpotPanel(int id, Rectangle originalBounds, boolean moving) {
		this.id = id;
		this.originalBounds = originalBounds;
		this.moving = moving;

		setOpaque(false);
		// shown by the SignatureJPanel while mouse support is on
		setVisible(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		MouseAdapter mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	int getId() {
		return id;
	}

	Rectangle getOriginalBounds() {
		return originalBounds;
	}

	boolean isMoving() {
		return moving;
	}

	void setStatus(HotSpotStatus status) {
		this.status = status;
	}

	boolean isHighlighted() {
		return highlighted;
	}

	void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	boolean isMouseActive() {
		return mouseActive;
	}

	void setMouseActive(boolean mouseActive) {
		this.mouseActive = mouseActive;
	}

	void setEnabledFlag(boolean enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	private void changeStatus(HotSpotStatus newStatus) {
		HotSpotStatus oldStatus = status;
		status = newStatus;
		firePropertyChange("SIGPAD_ACTIVE_STATUS", oldStatus, newStatus);
	}

	/**
	 * Swing keeps sending drag and release events to the pressed component, also outside its
	 * bounds.
	 */
	private final class MouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			if ((e.getButton() == MouseEvent.BUTTON1) && isEnabled() && mouseActive && enabledFlag) {
				e.consume();
				changeStatus(HotSpotStatus.CLICKED);
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			boolean contains = contains(e.getPoint());

			if ((status == HotSpotStatus.LEFT) && contains) {
				changeStatus(HotSpotStatus.REENTER);
			} else if (((status == HotSpotStatus.CLICKED) || (status == HotSpotStatus.REENTER)) && !contains) {
				changeStatus(HotSpotStatus.LEFT);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Releasing outside, after LEFT, ends the press with INACTIVE.
			if ((e.getButton() == MouseEvent.BUTTON1)
					&& ((status == HotSpotStatus.CLICKED) || (status == HotSpotStatus.REENTER))) {
				changeStatus(HotSpotStatus.RELEASED);
			} else if ((e.getButton() == MouseEvent.BUTTON1) && (status == HotSpotStatus.LEFT)) {
				changeStatus(HotSpotStatus.INACTIVE);
			}
		}
	}
}
