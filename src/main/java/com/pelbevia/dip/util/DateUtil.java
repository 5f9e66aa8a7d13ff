package com.pelbevia.dip.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/** Patterns chosen by index in parseDate(String,int). */
	private static final String[] PATTERNS = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" };

	/** The lower bound used when no time has been recorded yet. */
	private static final String DEFAULT_TIMESTAMP = "1970-01-01 00:00:00";

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The day of the epoch milliseconds, as yyyy-MM-dd.
	 */
	public static String getDateByTime(long time) {
		return dateToString(new Date(time), PATTERNS[0]);
	}

	public static Date addAnyDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * Parses with PATTERNS[patternIndex]; 0 is yyyy-MM-dd.
	 */
	public static Date parseDate(String str, int patternIndex) {
		try {
			return new SimpleDateFormat(PATTERNS[patternIndex]).parse(str);
		} catch (ParseException e) {
			throw new IllegalArgumentException("unparseable date: " + str, e);
		}
	}

	/**
	 * The day of a yyyy-MM-dd text (anything after the day is ignored), as a SQL DATE.
	 */
	public static java.sql.Date parseDate(String str) {
		return new java.sql.Date(parseDate(str, 0).getTime());
	}

	/**
	 * yyyy-MM-dd HH:mm:ss[.f...]
	 */
	public static Timestamp parseTimestamp(String str) {
		return Timestamp.valueOf(str);
	}

	/**
	 * HH:mm:ss
	 */
	public static Time parseTime(String str) {
		return Time.valueOf(str);
	}

	/**
	 * A MySQL YEAR column reads as the date of its first of January; this gives the year back
	 * ("2020"), which a YEAR column accepts on insert. Other values are returned as they are.
	 */
	public static Object parseYearDate(Object value) {
		if (value instanceof Date) {
			return dateToString((Date) value, "yyyy");
		}
		return value;
	}

	public static Timestamp getDefaultTimestamp() {
		return Timestamp.valueOf(DEFAULT_TIMESTAMP);
	}
}
