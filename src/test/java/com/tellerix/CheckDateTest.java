/*
 * Checks CheckDate's inclusive period test. day(offset) formats today plus offset days in the same
 * "yyyy/MM/dd" pattern. This gives periods of a single day (today), wholly in the future and
 * wholly in the past, plus one malformed bound.
 */
package com.tellerix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class CheckDateTest {

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	@Test
	public void thePeriodIncludesItsFirstAndLastDay() throws ParseException {
		assertTrue(new CheckDate().CheckDate());
		// Start and end are both today; this passes only because the time of day is dropped before
		// comparing.
		assertTrue(new CheckDate(day(0), day(0)).CheckDate());
		assertFalse(new CheckDate(day(1), day(30)).CheckDate());
		assertFalse(new CheckDate(day(-30), day(-1)).CheckDate());
	}

	@Test(expected = ParseException.class)
	public void aMalformedDateThrows() throws ParseException {
		// Hyphens do not match the strict "yyyy/MM/dd" pattern, so parsing the start throws.
		new CheckDate("2012-04-01", day(0)).CheckDate();
	}
}
