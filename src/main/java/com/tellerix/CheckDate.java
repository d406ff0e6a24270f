/*
 * Decides whether today falls between a start date and an end date, given as "yyyy/MM/dd" strings,
 * with both days included. The no-argument constructor uses the fixed publication period. Each
 * call parses both bounds again.
 */
package com.tellerix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tells whether today lies in the ad publication period, first and last day included.
 */
public class CheckDate {
	private static final String START_DATE 	= "2012/04/01";		/* 公開開始日 */
	private static final String END_DATE 	= "2099/12/31";		/* 公開終了日 */

	private final String startDate;
	private final String endDate;

	public CheckDate() {
		this(START_DATE, END_DATE);
	}

	/**
	 * Package-private so that tests can supply any period.
	 */
	CheckDate(String startDate, String endDate) {
		this.startDate 	= startDate;
		this.endDate 	= endDate;
	}

	public boolean CheckDate() throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		// With strict parsing, text such as "2012-04-01" or a day 31 in a 30-day month throws
		// ParseException instead of being rolled over.
		format.setLenient(false);
		Date start 	= format.parse(startDate);
		Date end 	= format.parse(endDate);
		// Formatting today and parsing it back sets the time to midnight. Without this, an end day
		// of today at 15:00 would count as after the end's midnight and give false.
		Date today 	= format.parse(format.format(new Date()));
		return !today.before(start) && !today.after(end);
	}
}
