/*
 * Checks the date helpers against the JVM's default time zone: parsing several text forms into
 * Dates, formatting millis with a pattern, re-formatting a date from one pattern to another, and
 * rejecting an RFC 3339 time whose fraction has no digits. Expected local times are computed at
 * run time instead of being fixed, so the assertions hold in any zone.
 */
package com.ibm.rational.datacollection.model.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class DateUtilTest {

	/**
	 * Parses in the default time zone, so expected values follow the machine's zone; inputs that
	 * carry their own offset are compared with fixed epoch millis instead.
	 */
	private static long local(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text).getTime();
	}

	@Test
	public void parsesTheFormsCallersPass() throws Exception {
		assertEquals(local("2020-01-02 03:04:05.678"), DateUtil.parseDate(new StringBuilder("2020-01-02 03:04:05.678")).getTime());
		assertEquals(local("2020-01-02 03:04:05.000"), DateUtil.parseDate(new StringBuilder("2020-01-02 03:04:05")).getTime());
		assertEquals(local("2020-01-02 00:00:00.000"), DateUtil.parseDate(new StringBuilder("2020-01-02")).getTime());
		// 1577934245678 is 2020-01-02T03:04:05.678 UTC: 18263 days of 86400 s give 1577923200,
		// plus 3 h 4 min 5 s (11045 s) and 678 ms; the next two lines write the same instant as
		// 04:04:05.678 at +01:00, with and without the colon.
		assertEquals(1577934245678L, DateUtil.parseDate(new StringBuilder("2020-01-02T03:04:05.678Z")).getTime());
		assertEquals(1577934245678L, DateUtil.parseDate(new StringBuilder("2020-01-02T04:04:05.678+01:00")).getTime());
		assertEquals(1577934245678L, DateUtil.parseDate(new StringBuilder("2020-01-02T04:04:05.678+0100")).getTime());
		// Text matching no accepted form raises IllegalArgumentException, not ParseException.
		assertThrows(IllegalArgumentException.class, () -> DateUtil.parseDate(new StringBuilder("yesterday")));
	}

	@Test
	public void formatsWithPatterns() throws Exception {
		long millis = local("2020-01-02 03:04:05.678");
		assertEquals("2020-01-02 03:04:05.678", DateUtil.getDateFromMillis(StringConstants.TIMESTAMP_CURRENT_PATTERN, millis));
		// The offset is taken at this very instant, so daylight saving is accounted for.
		String zone = new SimpleDateFormat("Z").format(new Date(millis));
		assertEquals("2020-01-02T03:04:05.678" + zone, DateUtil.formatDateValueforCST("2020-01-02 03:04:05.678",
				StringConstants.TIMESTAMP_CURRENT_PATTERN, StringConstants.TIMESTAMP_T_ZONE_PATTERN, false));
		// Only the first 23 characters, date and time without the offset, are compared, so the
		// test does not depend on the offset the zone gives an 1899 date.
		assertEquals("1899-12-31T00:00:00.000", DateUtil.formatDateValueforCST("1899-12-31", "yyyy-MM-dd",
				StringConstants.TIMESTAMP_T_ZONE_PATTERN, false).substring(0, 23));
		// Unparseable input gives null here, unlike parseDate, which throws.
		assertNull(DateUtil.formatDateValueforCST("soon", "yyyy-MM-dd", StringConstants.TIMESTAMP_T_ZONE_PATTERN, false));
	}

	@Test
	public void rfc3339WithoutFractionDigitsIsAParseError() {
		// Uses the service's own DateUtil, a different class with the same simple name, hence the
		// full name.
		assertThrows(ParseException.class, () -> com.ibm.rational.datacollection.service.internal.util.DateUtil
				.parseTimeRFC3339("2020-01-02T03:04:05.Z")); //$NON-NLS-1$
	}
}
