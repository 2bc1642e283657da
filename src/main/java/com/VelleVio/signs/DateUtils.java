package com.VelleVio.signs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes and reads the times stored with a feed, in one format.
 */
public final class DateUtils {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * Returns the current time as text.
	 */
	public static String now() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Reads a time written by now().
	 * 
	 * @return null when the text does not parse
	 */
	public static Date parse(String text) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
