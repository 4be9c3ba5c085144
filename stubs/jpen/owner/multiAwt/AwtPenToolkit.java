// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen.owner.multiAwt;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jpen.PenManager;
import jpen.event.PenListener;

/**
 * Connects pen listeners to AWT components, sharing one pen manager.
 */
public final class AwtPenToolkit {

	private static final PenManager PEN_MANAGER = new PenManager();

	private AwtPenToolkit() {
	}

	public static PenManager getPenManager() {
		return PEN_MANAGER;
	}

	/**
	 * The listener receives the pen events caused by the mouse over the component.
	 */
	public static void addPenListener(Component component, PenListener listener) {
		MouseFeed feed = new MouseFeed(listener);
		component.addMouseListener(feed);
		component.addMouseMotionListener(feed);
	}

	public static void removePenListener(Component component, PenListener listener) {
		for (MouseListener m : component.getMouseListeners()) {
			if (m instanceof MouseFeed && ((MouseFeed) m).listener == listener) {
				component.removeMouseListener(m);
				component.removeMouseMotionListener((MouseFeed) m);
			}
		}
	}

	private static final class MouseFeed extends MouseAdapter {

		private final PenListener listener;

		MouseFeed(PenListener listener) {
			this.listener = listener;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			PEN_MANAGER.feed(e, listener);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			PEN_MANAGER.feed(e, listener);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			PEN_MANAGER.feed(e, listener);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			PEN_MANAGER.feed(e, listener);
		}
	}
}
