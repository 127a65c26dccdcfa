/*
 * Checks StringHelper's date texts and its half-up rounding for strings, doubles and floats.
 */
package com.daltevio.mobile.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void datesAreFormattedAsText() throws Exception {
		// Calendar months count from zero, so 1 is February; 2024 is a leap year, so the 29th
		// exists.
		assertEquals("2024/02/29", StringHelper.parseShortFormat(new GregorianCalendar(2024, 1, 29).getTime()));
		String now = StringHelper.getRightNowLongFormat();
		assertTrue(now, now.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		Date parsed = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(now);
		// The long format must parse back to within a minute of now.
		assertTrue(Math.abs(parsed.getTime() - System.currentTimeMillis()) < 60000);
		assertEquals(StringHelper.parseShortFormat(new Date()), StringHelper.getRightNowShortFormat());
	}

	@Test
	public void nullStringBecomesEmpty() {
		assertEquals("", StringHelper.getNullString(null));
		assertEquals("abc", StringHelper.getNullString("abc"));
	}

	@Test
	public void roundsHalfUpFromEveryType() {
		assertEquals("2.35", StringHelper.getRoundOffToThe2ndDecimalPlace("2.345"));
		assertEquals("1.3", StringHelper.getRoundOffToThe1ndDecimalPlace("1.25"));
		// Halves round away from zero, so -1.25 gives -1.3, not -1.2.
		assertEquals("-1.3", StringHelper.getRoundOffToThe1ndDecimalPlace("-1.25"));
		// In binary, 2.675d is stored as slightly less than 2.675, so expecting 2.68 means the
		// helper rounds the number's decimal form, not its binary value.
		assertEquals("2.68", StringHelper.getRoundOffToThe2ndDecimalPlace(2.675d));
		assertEquals("0.1", StringHelper.getRoundOffToThe1ndDecimalPlace(0.05d));
		assertEquals("2.68", StringHelper.getRoundOffToThe2ndDecimalPlace(2.675f));
		// Results keep trailing zeros up to the set number of places: 3.0 here and 5.00 below.
		assertEquals("3.0", StringHelper.getRoundOffToThe1ndDecimalPlace(2.95f));
		assertEquals("5.00", StringHelper.getRoundOffToThe2ndDecimalPlace("5"));
	}

	@Test(expected = NumberFormatException.class)
	public void notANumberIsRefused() {
		StringHelper.getRoundOffToThe2ndDecimalPlace(Double.NaN);
	}
}
