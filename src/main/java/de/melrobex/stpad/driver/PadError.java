/*
 * Maps integer status codes to named constants, with 0 as success and negative values as errors.
 * It turns failures into STPadException instances whose text comes from the Messages bundle.
 * Callers check a raw code with throwForCode, or a constant they already have with throwIfFailure.
 */
package de.melrobex.stpad.driver;

import de.melrobex.stpad.api.exceptions.HashCompareException;
import de.melrobex.stpad.api.exceptions.RsaStoreException;
import de.melrobex.stpad.api.exceptions.STPadException;

public enum PadError {
	OK(0), PARNULL(-1), PARVERSION(-2), INVALIDPAR(-3), DEVICEUNAVAILABLE(
			-4), NOTOPEN(-5), ALREADYOPEN(-6), MAXDEVICE(-7), INVALIDDEVICEID(-8), INVALIDLED(
			-9), PROTECTEDSERIAL(-10), INVALIDSERIAL(-11), SESSIONSTARTED(
			-12), MAXBUTTON(-13), BUTTONOVERLAP(-14), NOSIGNATUREWINDOW(-15), NOSESSIONKEY(
			-16), NOSESSIONSTARTED(-17), MEMORYALLOCATION(-18), SYSTEM(-19), PROTOCOL(
			-20), TOOSMALL(-21), DEVICEDETACHED(-22), INVALIDDISPLAY(-23), IMAGETOOBIG(
			-24), STORENOTERASED(-25), PROTECT(-26), RSASTORE(-27), RSANOKEY(
			-28), RSASIZE(-29), RSACALC(-30), RSAINVALIDDATA(-31), HASHCOMPARE(
			-32), OEM1DRAW(-33), RSAPASSWORD(-34), OPTIONPASSWORD(
			-36), USERCANCEL(-37), SIGNATUREWINDOW(-38), PENSCROLLENABLED(
			-39), NONFCREADER(-40), RSAUNKNOWN(-41), RSAPASSWORDFAILCOUNT(
			-42), RSANOPASSWORDSET(-43), RSANOCERTCHAIN(-44), PINPADSET(
			-45), NOTTIMEVALID(-46), ISREVOKED(-47), NOTSIGNATUREVALID(
			-48);

	/**
	 * Unique per constant, so the loop in throwForCode finds at most one match.
	 */
	private final int code;

	private PadError(final int code) {
		this.code = code;
	}

	public final boolean isFailure() {
		return this.code != PadError.OK.code;
	}

	public final int getCode() {
		return this.code;
	}

	public final boolean matchesCode(final int code) {
		return this.code == code;
	}

	/**
	 * Looks up the key "STPadError." plus the absolute code. For example, RSASTORE (-27) reads
	 * STPadError.27 and yields that message followed by " (error -27)"; a missing key gives
	 * "!STPadError.27!" instead.
	 */
	public final String getDescription() {
		return new StringBuilder(Messages.getMessage(new StringBuilder("STPadError.")
				.append(Math.abs(this.code)).toString())).append(" (error ").append(
				this.code).append(")").toString();
	}

	public final STPadException toException() {
		// HASHCOMPARE and RSASTORE get their own exception types, built without the code or
		// description; all other constants carry both.
		switch (this) {
		case HASHCOMPARE:
			return new HashCompareException();
		case RSASTORE:
			return new RsaStoreException();
		default:
			return new STPadException(this.code, getDescription());
		}
	}

	public final STPadException toException(final Throwable cause) {
		switch (this) {
		case HASHCOMPARE:
			return new HashCompareException(cause);
		case RSASTORE:
			return new RsaStoreException(cause);
		default:
			return new STPadException(this.code, getDescription(), cause);
		}
	}

	/**
	 * Returns normally only for 0. Any other value, positive ones included, throws: the matching
	 * constant's exception, or for a value with no constant, such as -99, a generic STPadException
	 * carrying that code.
	 */
	public static void throwForCode(final int errorCode) throws STPadException {
		if (isErrorCode(errorCode)) {
			for (final PadError e : values()) {
				if (e.code == errorCode) {
					throw e.toException();
				}
			}
			throw new STPadException(
					errorCode,
					String.format(
							"Unknown internal error - please contact the software producer! (error %d)",
							errorCode));
		}
	}

	public static void throwIfFailure(final PadError pe) throws STPadException {
		if (pe.isFailure()) {
			throw pe.toException();
		}
	}

	/**
	 * Any code other than 0 counts as an error, not only negative ones.
	 */
	public static boolean isErrorCode(final int errorCode) {
		return !PadError.OK.matchesCode(errorCode);
	}

}
