package jp.obtarel.nbpfshellappsdk.http.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses HTTP dates against a list of patterns.
 */
public final class HttpDateParser {

	private HttpDateParser() {
	}

	/**
	 * @return The date of the first pattern that matches, or null if none does.
	 */
	public static Date parseDate(String value, String[] patterns) {
		if (value == null || patterns == null) {
			return null;
		}
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
