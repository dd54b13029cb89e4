/*
 * Formats and parses dates as text in several fixed English layouts, all read and written against
 * a zero-offset zone. There are two parallel sets of SimpleDateFormat objects: the getters hand
 * out one set, and the synchronized format and parse methods use the private Internal set. Calls
 * through those methods take the class lock and never touch the handed-out objects.
 * parseTimeRFC2616 chains three of the parsers, falling through on each ParseException. The
 * RFC3339 formats get a replacement number formatter, so a fraction of any number of digits after
 * the seconds parses as milliseconds.
 */
package com.ibm.rational.datacollection.service.internal.util;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.xml.bind.DatatypeConverter;

public class DateUtil {

    private static final SimpleTimeZone _gmtTimeZoneInternal = new SimpleTimeZone(
        0, "GMT");

    private static final SimpleTimeZone _utcTimeZoneInternal = new SimpleTimeZone(
        0, "UTC");

    // Objects of this class are *not* thread safe. So don't use the static ones
    // without putting them in a synchronized block.
    private static final SimpleDateFormat _ISO8601DateFormat = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

    private static final SimpleDateFormat _RFC822DateFormat = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    private static final SimpleDateFormat _RFC3339DateFormat = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private static final SimpleDateFormat _RFC850DateFormat = new SimpleDateFormat(
        "EEEE, dd-MMM-yy HH:mm:ss z", Locale.ENGLISH);

    private static final SimpleDateFormat _ANSICDateFormat = new SimpleDateFormat(
        "EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);

    private static final SimpleDateFormat _NetscapeCookieExpirationFormat = new SimpleDateFormat(
        "EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH);

    static {
        // Pins every format to a zero offset. Layouts whose text carries no zone field would
        // otherwise be written and read in the JVM default zone: the literal 'Z' in the ISO8601
        // and RFC3339 patterns, and the ANSI C layout.
        _ISO8601DateFormat.setTimeZone(_gmtTimeZoneInternal);
        _RFC822DateFormat.setTimeZone(_gmtTimeZoneInternal);
        _RFC3339DateFormat.setTimeZone(_utcTimeZoneInternal);
        _RFC850DateFormat.setTimeZone(_gmtTimeZoneInternal);
        _ANSICDateFormat.setTimeZone(_gmtTimeZoneInternal);
        _NetscapeCookieExpirationFormat.setTimeZone(_gmtTimeZoneInternal);
    }

    /**
     * All synchronized static methods share the DateUtil class lock, which serializes use of the
     * Internal formatters whose calendars change during each format and parse. Output looks like
     * "2007-10-31T07:06:22Z", in GMT whatever zone the caller works in.
     */
    public static synchronized String formatTimeISO8601(Date time) {
        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        _ISO8601DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        return _ISO8601DateFormatInternal.format(time);
    }

    /**
     * No zone is set on this format, so the day written follows the JVM default zone, unlike the
     * other outputs; a Date close to midnight GMT can come out as the previous or next day.
     */
    public static synchronized String formatSimpleDate(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("time must not be null");
        }
        return _simpleDateFormatInternal.format(date);
    }
    
    public static synchronized Timestamp parseTimeISO8601(String time)
        throws ParseException {
        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }
      	// DatatypeConverter reads XML Schema dateTime text, which allows explicit offsets and
      	// fractional seconds; text it cannot read raises IllegalArgumentException rather than
      	// ParseException.
      	Calendar c = DatatypeConverter.parseDateTime(time);
      	return new Timestamp(c.getTimeInMillis());
    }
    
    public static synchronized String formatTimeRFC822(Date time) {
        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        // Output looks like "Wed, 31 Oct 2007 07:06:22 GMT", with the zone name taken from the GMT
        // zone set here.
        _RFC822DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        return _RFC822DateFormatInternal.format(time);
    }

    public static synchronized String formatTimeNetscapeCookieExpiration(
        Date time) {

        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        // Same fields as RFC822, but day, month and a four-digit year are joined by hyphens, e.g.
        // "Wed, 31-Oct-2007 07:06:22 GMT".
        _NetscapeCookieExpirationFormatInternal.setTimeZone(_gmtTimeZoneInternal);

        return _NetscapeCookieExpirationFormatInternal.format(time);
    }

    public static synchronized Timestamp parseTimeRFC822(String time)
        throws ParseException {

        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        // DateFormat.parse(String) throws ParseException when the start of the text does not
        // match, and it ignores any text left after a match; the 'z' field accepts zone names such
        // as GMT or numeric offsets.
        return new Timestamp(_RFC822DateFormatInternal.parse(time).getTime());
    }

    public static synchronized Timestamp parseTimeRFC850(String time)
        throws ParseException {

        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        // Expects the full weekday name and a two-digit year, e.g. "Wednesday, 31-Oct-07 07:06:22
        // GMT". SimpleDateFormat places a two-digit year within 80 years before and 20 years after
        // the moment this format object was created.
        return new Timestamp(_RFC850DateFormatInternal.parse(time).getTime());
    }

    public static synchronized Timestamp parseTimeANSIC(String time)
        throws ParseException {

        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        // The text has no zone field, e.g. "Wed Oct 31 07:06:22 2007", so it is read as GMT
        // through the zone set in the static block.
        return new Timestamp(_ANSICDateFormatInternal.parse(time).getTime());
    }

    public static synchronized Timestamp parseTimeNetscapeCookieExpiration(
        String time) throws ParseException {

        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        // Accepts the same hyphenated, four-digit-year layout that
        // formatTimeNetscapeCookieExpiration writes.
        return new Timestamp(_NetscapeCookieExpirationFormatInternal.parse(
            time).getTime());
    }

    /**
     * Not synchronized itself: each attempt takes the class lock separately. Tries RFC822, then
     * RFC850, then ANSI C, and the first that parses wins. It returns null only when all three
     * fail, while null input still throws.
     */
    public static Timestamp parseTimeRFC2616(String time) {

        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }

        try {
            return parseTimeRFC822(time);
        }
        catch (ParseException parseException) {
            try {
                return parseTimeRFC850(time);
            }
            catch (ParseException parseException2) {
                try {
                    return parseTimeANSIC(time);
                }
                catch (ParseException parseException3) {
                    return null;
                }
            }
        }
    }

    public static synchronized String formatTimeRFC3339(Date time) {
        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }
        _RFC3339DateFormatInternal.setTimeZone(_utcTimeZoneInternal);
        // The SSS field always writes three digits, so 7 ms appears as ".007".
        return _RFC3339DateFormatInternal.format(time);
    }

    public static synchronized Timestamp parseTimeRFC3339(String time) throws ParseException{
        if (time == null) {
            throw new IllegalArgumentException("time must not be null");
        }
        // Parsing goes through the millisecond formatter installed below, so "…:22.5Z" gives 500
        // ms and "…:22.25Z" gives 250 ms; the trailing 'Z' is literal and the offset comes from
        // the UTC zone.
        return new Timestamp(_RFC3339DateFormatInternal.parse(time).getTime());
    }

    /**
     * These getters return the shared instances themselves, not the Internal ones used above, so
     * the class lock taken by the format and parse methods does not cover them.
     */
    public static SimpleDateFormat getISO8601DateFormat() {
        return _ISO8601DateFormat;
    }

    public static SimpleDateFormat getRFC822DateFormat() {
        return _RFC822DateFormat;
    }

    public static SimpleDateFormat getNetscapeCookieDateFormat() {
        return _NetscapeCookieExpirationFormat;
    }

	/**
	 * This instance shares the millisecond formatter with the internal RFC3339 format, so parsing
	 * through it scales fractions the same way.
	 */
	public static SimpleDateFormat getRFC3339DateFormat() { //RFC3339 format e.g. "2007-10-31T07:06:22.000Z"
		return _RFC3339DateFormat;
	}

    public static SimpleDateFormat getRFC850DateFormat() {
        return _RFC850DateFormat;
    }

    public static SimpleDateFormat getANSICDateFormat() {
        return _ANSICDateFormat;
    }

    /**
     * Returns a zone object separate from the ones the formats hold, so changing it leaves every
     * format's offset as it was.
     */
    public static SimpleTimeZone getGMTTimeZone() {
        return _gmtTimeZone;
    }

    private static final SimpleTimeZone _gmtTimeZone = new SimpleTimeZone(
        0, "GMT");

    /**
     * Throwing here makes even reflective construction fail; the class is used only through its
     * static members.
     */
    private DateUtil() {
        throw new UnsupportedOperationException(
            "Instance creation is not supported.");
    }

    private static final SimpleDateFormat _ISO8601DateFormatInternal = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
 
    private static final SimpleDateFormat _RFC822DateFormatInternal = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
 
    private static final SimpleDateFormat _RFC3339DateFormatInternal = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
 
    private static final SimpleDateFormat _simpleDateFormatInternal = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.ENGLISH);
 
    private static final SimpleDateFormat _XMLDateFormatInternal = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
 
    private static final SimpleDateFormat _RFC850DateFormatInternal = new SimpleDateFormat(
        "EEEE, dd-MMM-yy HH:mm:ss z", Locale.ENGLISH);
 
    private static final SimpleDateFormat _ANSICDateFormatInternal = new SimpleDateFormat(
        "EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
 
    private static final SimpleDateFormat _NetscapeCookieExpirationFormatInternal = new SimpleDateFormat(
        "EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH);

    static {
        _ISO8601DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        _RFC822DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        _RFC3339DateFormatInternal.setTimeZone(_utcTimeZoneInternal);
        _XMLDateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        _RFC850DateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        _ANSICDateFormatInternal.setTimeZone(_gmtTimeZoneInternal);
        _NetscapeCookieExpirationFormatInternal.setTimeZone(_gmtTimeZoneInternal);
    }

	/**
	 * Formatter that infers the correct number of ms digits on parsing.
	 */
    private static class MillisecondFormatter extends DecimalFormat {

		private static final long serialVersionUID = -7625414499144258324L;
		
		/**
		 * Text offset at which the fraction field starts; numbers parsed at any other offset pass
		 * through unscaled.
		 */
		final int index;
		
        public MillisecondFormatter(int index) {
            // English symbols keep digit parsing independent of the JVM default locale.
            setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
            this.index = index;
        }
        
        /**
         * SimpleDateFormat calls this for every numeric field. Only the one that starts at index
         * is scaled, by its digit count: 1 digit ×100, 2 digits ×10, 3 digits unchanged, and
         * longer fractions rounded, e.g. "123456" gives 123 ms. No digits there give null, which
         * the date format reports as a ParseException.
         */
        public Number parse(String text, ParsePosition pos) {
            int currIndex = pos.getIndex();
            Number parsedNumber = super.parse(text, pos);
            if(currIndex!=index || parsedNumber == null) return parsedNumber;
            // The digit count is how far super.parse moved the position: for "…:22.25Z" it
            // advances from 20 to 22, giving 2 digits and 25 × 10 = 250 ms.
            int digitCount = pos.getIndex()-currIndex;
            switch(digitCount) {
            case 1: return new Long(parsedNumber.intValue()*100);
            case 2: return new Long(parsedNumber.intValue()*10);
            case 3: return parsedNumber;
            // With four digits, "1239" gives round(1239 × 0.1) = round(123.9) = 124 ms.
            default: return new Long( Math.round(parsedNumber.intValue()*Math.pow(10,3-digitCount)));
            }
        }

    }


    /**
     * Offset 20 comes from the pattern. 'S' first appears at index 22 of
     * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", and the two quote characters around T take no place in the
     * parsed text. So in "2007-10-31T07:06:22.5Z" the fraction starts at offset 20, provided every
     * earlier field has its fixed width.
     */
    private static final NumberFormat _millisecondFormatter = new MillisecondFormatter(_RFC3339DateFormatInternal.toPattern().indexOf('S')-2);

    // The RFC3339 format uses milliseconds instead of fractions of a second
    static {

        // Set the default parser behaviour
        _millisecondFormatter.setParseIntegerOnly(true);

        // The integer-only setting just above stops the seconds field at the '.'. Without it,
        // "22.000" would be read as one decimal number, leaving nothing for the fraction field.
        // Both RFC3339 formats share this single formatter instance.
        _RFC3339DateFormatInternal.setNumberFormat(_millisecondFormatter);
        _RFC3339DateFormat.setNumberFormat(_millisecondFormatter);
    }

}
