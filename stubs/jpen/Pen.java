// Stand-in for JPen (jpen.*), which no registry serves here. Holds only the members the project
// calls; the pen is fed from the real AWT mouse input of the component (see AwtPenToolkit).
package jpen;

import java.util.EnumMap;
import java.util.Map;

/**
 * The state of the pen: kind, levels and buttons.
 */
public class Pen {

	private final Map<PLevel.Type, Float> levels = new EnumMap<>(PLevel.Type.class);
	private final Map<PButton.Type, Boolean> buttons = new EnumMap<>(PButton.Type.class);
	private final PKind kind = new PKind(PKind.Type.CURSOR);
	private volatile int frequency = 60;

	public PKind getKind() {
		return kind;
	}

	public synchronized float getLevelValue(PLevel.Type type) {
		return levels.getOrDefault(type, 0f);
	}

	public synchronized boolean getButtonValue(PButton.Type type) {
		return buttons.getOrDefault(type, false);
	}

	/**
	 * @return the sampling frequency in Hz.
	 */
	public int getFrequency() {
		return frequency;
	}

	public void setFrequencyLater(int frequency) {
		this.frequency = frequency;
	}

	synchronized void setLevelValue(PLevel.Type type, float value) {
		levels.put(type, value);
	}

	synchronized void setButtonValue(PButton.Type type, boolean value) {
		buttons.put(type, value);
	}
}
