package com.mivorio.dev19570.app221280;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app stores dates as "yyyy-MM-dd HH:mm:ss", which sorts as text; feeds give RFC 822 or
 * ISO 8601 dates.
 */
public final class DateUtils {
	static final String[] FORMATS = {
			"yyyy-MM-dd HH:mm:ss",
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
	};

	public static String getCurrentDateString() {
		return new SimpleDateFormat(FORMATS[0], Locale.US).format(new Date());
	}

	/** Null when no format reads the whole text. */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		for (String format : FORMATS) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
				parser.setLenient(false);
				return parser.parse(text.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	/** E.g. "5 minutes ago". */
	public static String formatRelativeDate(Date date, Date now) {
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
