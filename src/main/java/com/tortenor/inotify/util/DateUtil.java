/*
 * Date helpers built on SimpleDateFormat: strings are parsed and reformatted with patterns the
 * caller supplies, and a date can be tested against the start of the current day.
 */
package com.tortenor.inotify.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String formatServerDate(String strDate, String fromDateFormat, String toDateFormat) {

		try {

			// On a ParseException the input string is logged and returned unchanged, so callers
			// always get text to display.
			Date date = parseDate(strDate, fromDateFormat);
			// format date
			return formatDate(date, toDateFormat);

		} catch (ParseException e) {

			Log.e(Constants.TAG, "Error parsing date " + strDate, e);
			// return the same passed date, if a parsing error occurs
			return strDate;
		}

	}

	public static String formatDate(Date date, String format) {

		// A new formatter is built on each call and uses the default locale and time zone.
		return new SimpleDateFormat(format).format(date);

	}

	public static Date parseDate(String strDate, String format) throws ParseException {

		return new SimpleDateFormat(format).parse(strDate);

	}

	public static boolean isToday(Date date) {

		Calendar todayCal = Calendar.getInstance();
		// start from midnight
		todayCal.set(Calendar.HOUR, 0);
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);

		Date todayStarting = todayCal.getTime();

		// Only dates strictly after local midnight count, so a future date also returns true and a
		// date exactly at midnight returns false.
		return date.compareTo(todayStarting) > 0;
	}

}
