package de.melrobex.stpad.driver;

/**
 * Receives the signature coordinates produced by a pointer listener.
 */
public interface CoordinateSink {

	/**
	 * Takes one coordinate.
	 *
	 * @param coordinate the coordinate.
	 */
	void accept(SignatureCoordinate coordinate);
}
