package de.melrobex.stpad.control;

import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * The overlay area of the pad in a SignatureJPanel. It paints nothing, the panel's graphics draws
 * the overlay. It lies in front of the moving hot spots and takes their mouse input, so content
 * scrolled under the overlay cannot be clicked; wheel events still reach the panel.
 */
final class OverlayPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	OverlayPanel() {
		setOpaque(false);

		MouseAdapter ignore = new MouseAdapter() {
		};
		addMouseListener(ignore);
		addMouseMotionListener(ignore);
	}
}
