/*
 * Holds one store slot's byte array; the number given to the constructor is not kept.
 */
package de.melrobex.stpad;

final class StoreSlot {

	private byte[] data;

	StoreSlot(final int nr) {

	}

	final byte[] getData() {

		return data;
	}

	final void setData(byte[] data) {

		this.data = data;
	}
}
