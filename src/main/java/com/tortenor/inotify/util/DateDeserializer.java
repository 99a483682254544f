/*
 * Gson deserializer that turns date strings of the form /Date(millis±hhmm)/ into Date values. The
 * constructor compiles one pattern, and deserialize uses it to pull the millisecond count and the
 * offset out of the raw JSON text. It then shifts the result by the offset's whole hours. A
 * private String overload and a main method run the same parsing outside Gson.
 */
package com.tortenor.inotify.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to parse string date (passed as Json content) and create an equivalent
 * {@link Date}.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	// parse strings likes this to get a date
	// /Date(1386086399000+0200)/

	private static final String JSON_DATE_MILLISECONDS = ".*\\/Date\\((-?\\d*)([-|+]*\\d*)\\)\\/.*";
	/**
	 * Compiled once per instance and reused by both deserialize methods.
	 */
	private Pattern pattern;

	public DateDeserializer() {

		pattern = Pattern.compile(JSON_DATE_MILLISECONDS);
	}

	/*
	 * {only accept this format : /Date(-62135575200000-0500)/}
	 */
	public Date deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {

		Calendar cal = Calendar.getInstance();

		// json.toString() keeps the surrounding JSON quotes; the leading and trailing .* in the
		// pattern absorb them, so the whole text still matches.
		Matcher m = pattern.matcher(json.toString());
		String dateMillisString, timeZoneString = null;

		// Because the pattern spans the whole input, replacing with $1 leaves just the digits,
		// e.g. "1386086399000". Text that does not match is returned unchanged, and Long.valueOf
		// then throws NumberFormatException.
		dateMillisString = m.replaceAll("$1");
		long dateMillisInUtc = Long.valueOf(dateMillisString);
		Date date = new Date(dateMillisInUtc);
		cal.setTime(date);

		// add offset.
		timeZoneString = m.replaceAll("$2");
		if (timeZoneString.startsWith("+")) {
			timeZoneString = timeZoneString.substring(1, timeZoneString.length());
		}

		if (timeZoneString.trim().length() > 0) {
			// Only hours are added: "+0200" becomes "0200", and 200 / 100 = 2 hours. "-0500" gives
			// -500 / 100 = -5, and minutes such as the 30 in "+0530" are dropped by integer
			// division.
			cal.add(Calendar.HOUR_OF_DAY, Integer.valueOf(timeZoneString) / 100);
		}
		return cal.getTime();
	}
	
	/*
	 * {only accept this format : /Date(-62135575200000-0500)/}
	 */
	private Date deserialize(String dateString) {

		Calendar cal = Calendar.getInstance();

		Matcher m = pattern.matcher(dateString);
		String dateMillisString, timeZoneString = null;

		dateMillisString = m.replaceAll("$1");
		long dateMillisInUtc = Long.valueOf(dateMillisString);
		Date date = new Date(dateMillisInUtc);
		cal.setTime(date);

		// add offset.
		timeZoneString = m.replaceAll("$2");
		if (timeZoneString != null && timeZoneString.trim().length() > 0) {
			if (timeZoneString.startsWith("+")) {
				// Here the sign is stripped and reapplied by branch, so "+0200" adds 2 hours and
				// "-0500" subtracts 5.
				cal.add(Calendar.HOUR_OF_DAY,
						Integer.valueOf(timeZoneString.substring(1, timeZoneString.length())) / 100);

			} else {
				cal.add(Calendar.HOUR_OF_DAY,
						-Integer.valueOf(timeZoneString.substring(1, timeZoneString.length()))/ 100);
                
			}
		}

		return cal.getTime();
	}
	
	// test
	public static void main(String[] args) {
		
		String dateString = "/Date(1386086399000+0200)/";
		 DateDeserializer deserializer = new DateDeserializer();
		 deserializer.deserialize(dateString);
		

	}
	

}
