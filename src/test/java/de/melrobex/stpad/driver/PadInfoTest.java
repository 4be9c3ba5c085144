/*
 * Checks PadInfo's protocol level comparison and how it scales rectangles between sensor and
 * display coordinates.
 */
package de.melrobex.stpad.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class PadInfoTest {

	@Test
	void featureLevelTakesMajorAndMinor() {
		PadInfo info = new PadInfo();
		info.setModelNumber(11);
		info.setProtocolLevel(1);
		info.setProtocolSubLevel(20);
		// Level 1.20 meets (1, 20) exactly but falls below (2, 0).
		assertTrue(info.isTypeCAtLeast(1, 20));
		assertFalse(info.isTypeCAtLeast(2, 0));
	}

	@Test
	void sizesConvertWithoutTheOffset() {
		// sensor 1000 x 800 on a display of 500 x 400 that starts at 10, 20
		PadInfo info = new PadInfo();
		info.setActiveWidth(1000);
		info.setActiveHeight(800);
		info.setScaleX(500);
		info.setScaleY(400);
		info.setOffsetX(10);
		info.setOffsetY(20);
		// 500/1000 and 400/800 halve both axes: x 100*0.5+10=60, y 100*0.5+20=70, width
		// 200*0.5=100, height 100*0.5=50, so the offset moves only the corner.
		assertEquals(new Rectangle(60, 70, 100, 50), info.toDisplay(new Rectangle(100, 100, 200, 100)));
		assertEquals(new Rectangle(100, 100, 200, 100), info.toLocal(new Rectangle(60, 70, 100, 50)));
	}
}
