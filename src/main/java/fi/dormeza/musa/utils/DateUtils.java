/*
 * Parses an ISO 8601 date and time into epoch milliseconds. The date and time fields go into a
 * cleared UTC Calendar, then the fraction of a second is added and any numeric offset is
 * subtracted. A text with Z or with no zone is read as UTC.
 */
package fi.dormeza.musa.utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date utilities
 */
public class DateUtils {

	// ISO 8601 date and time: 2014-05-06T10:11:12[.345][Z|+03:00|+0300]
	private static final Pattern ISO_8601 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|([+-])(\\d{2}):?(\\d{2}))?");

	/**
	 * Decodes an ISO 8601 date and time, UTC when it has no zone.
	 * 
	 * @param date Date text
	 * @return Milliseconds since the epoch
	 * @throws IllegalArgumentException when the text is not an ISO 8601 date and time
	 */
	public static long decodeDate(String date) {
		Matcher m = ISO_8601.matcher(date.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("Not an ISO 8601 date: " + date);
		}
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Clearing keeps the current time's milliseconds out of the result. Calendar months start
		// at 0, hence the minus one.
		calendar.clear();
		calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long millis = calendar.getTimeInMillis();
		if (m.group(7) != null) {
			// Group 7 keeps its dot, so ".345" parses as 0.345 and adds 345 ms.
			millis += Math.round(Double.parseDouble(m.group(7)) * 1000);
		}
		if (m.group(9) != null) {
			long offset = (Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11))) * 60000L;
			// Local time minus the offset gives UTC: 10:11:12+03:00 becomes 07:11:12, while a
			// minus sign adds the offset instead.
			millis -= m.group(9).equals("+") ? offset : -offset;
		}
		return millis;
	}
}
