/*
 * Checks that PadError turns negative result codes into STPadException objects that carry the code
 * and a text. It also checks that code 0 throws nothing, that -32 gives the HashCompareException
 * subtype and that toException keeps a cause it is given.
 */
package de.melrobex.stpad.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.melrobex.stpad.api.exceptions.HashCompareException;
import de.melrobex.stpad.api.exceptions.STPadException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PadErrorTest {

	@Test
	void codesBecomeExceptionsWithCodeAndText() {
		STPadException ex = assertThrows(STPadException.class, () -> PadError.throwForCode(-5));
		assertEquals(-5, ex.getErrorCode());
		assertEquals("The device is not open (error -5)", ex.getMessage());

		// every code has its own text
		for (PadError e : PadError.values()) {
			// Only failing constants are checked, so a success constant needs neither an exception
			// nor a text.
			if (e.isFailure()) {
				assertEquals(e.getCode(), e.toException().getErrorCode());
				// The constant's name is the assertion message, so a failure points at the
				// offending constant.
				assertEquals(false, e.getDescription().startsWith("!"), e.name());
			}
		}
	}

	@Test
	void specialAndUnknownCodes() throws STPadException {
		PadError.throwForCode(0);
		// assertThrows returns the thrown object, which assertInstanceOf then checks for the
		// subtype.
		assertInstanceOf(HashCompareException.class, assertThrows(STPadException.class, () -> PadError.throwForCode(-32)));
		STPadException unknown = assertThrows(STPadException.class, () -> PadError.throwForCode(-35));
		assertEquals(-35, unknown.getErrorCode());

		IOException cause = new IOException("gone");
		assertSame(cause, PadError.SYSTEM.toException(cause).getCause());
	}
}
