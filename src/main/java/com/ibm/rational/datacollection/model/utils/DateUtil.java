package com.ibm.rational.datacollection.model.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers of the ETL: formatting with a pattern, lenient parsing and durations.
 */
public class DateUtil {

	private DateUtil() {
	}

	/**
	 * Parses "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss[.fff]" (local time) and xsd:dateTime forms
	 * ("yyyy-MM-dd'T'HH:mm:ss[.fff]" with or without a zone, "Z", "+01:00" or "+0100").
	 *
	 * @throws IllegalArgumentException for any other text
	 */
	public static Date parseDate(StringBuilder s) {
		String text = s.toString().trim();
		// Text without a 'T' uses the SQL forms. Exactly 10 characters is taken as "yyyy-MM-dd",
		// at midnight in the local time zone.
		if (text.indexOf('T') < 0) {
			if (text.length() == 10)
				return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
			// Timestamp.valueOf throws IllegalArgumentException unless the text is "yyyy-[m]m-[d]d
			// hh:mm:ss[.f...]".
			return new Date(Timestamp.valueOf(text).getTime());
		}
		try {
			// ISO_DATE_TIME takes "Z" or "+01:00" but not "+0100". With an offset the instant is
			// exact; without one the local time zone is used.
			TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(text);
			if (t.isSupported(ChronoField.OFFSET_SECONDS))
				return Date.from(Instant.from(t));
			return Date.from(LocalDateTime.from(t).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			try {
				// This is the last try for text ISO_DATE_TIME rejects. SimpleDateFormat.parse
				// reads a prefix and ignores trailing text.
				return new SimpleDateFormat(StringConstants.TIMESTAMP_T_ZONE_PATTERN).parse(text);
			} catch (ParseException pe) {
				throw new IllegalArgumentException(text, pe);
			}
		}
	}

	/**
	 * @return the time in milliseconds formatted with the pattern, in the local time zone
	 */
	public static String getDateFromMillis(String pattern, long millis) {
		// A new SimpleDateFormat is made each call because SimpleDateFormat is not thread-safe. A
		// bad pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * @return the current time formatted with the pattern
	 */
	public static String getCurrentDate(String pattern) {
		return getDateFromMillis(pattern, System.currentTimeMillis());
	}

	/**
	 * @return nanoseconds elapsed since the given {@link System#nanoTime()} value
	 */
	public static long getDurationNano(long startNanos) {
		// nanoTime values only make sense as differences within one JVM. The subtraction stays
		// correct even if the counter wraps.
		return System.nanoTime() - startNanos;
	}

	/**
	 * Reads the value with inPattern in the local time zone and writes it with outPattern, in the
	 * local time zone or, when inGMT is true, in GMT.
	 *
	 * @return the formatted value, or null when the value does not match inPattern
	 */
	public static String formatDateValueforCST(String value, String inPattern, String outPattern, boolean inGMT) {
		try {
			// The value is read in the local zone, so inGMT shifts it by the local offset: "10:00"
			// read at UTC+1 is written as "09:00". A null value throws NullPointerException.
			Date date = new SimpleDateFormat(inPattern).parse(value);
			SimpleDateFormat out = new SimpleDateFormat(outPattern);
			if (inGMT)
				out.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			return out.format(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
