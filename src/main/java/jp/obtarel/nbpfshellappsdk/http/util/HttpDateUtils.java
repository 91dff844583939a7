package jp.obtarel.nbpfshellappsdk.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates as HTTP headers write them (RFC 1123).
 */
public final class HttpDateUtils {

	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

	private HttpDateUtils() {
	}

	public static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
