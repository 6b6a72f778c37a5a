/*
 * One shared instance, but each getDate builds a new SimpleDateFormat, since that class is not
 * thread-safe. Locale.US gives English day and month names, and the clock is in GMT, as HTTP dates
 * require.
 */
package com.meltario.freewaysdk.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Current time in HTTP date form for the proxy authorization headers.
 */
public class DateProvider {
	private static final DateProvider instance = new DateProvider();

	public static DateProvider getInstance() {
		return instance;
	}

	public String getDate() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
