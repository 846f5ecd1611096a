/*
 * Two helpers: one zero-pads an int to a fixed width, and one turns text of the form day, English
 * month name, four-digit year into a GMT Calendar. The date helper returns null for the literal
 * "????" or for text that doesn't match.
 */
package jallador.videoplayer.gom.utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFormatUtils {
	
	public static String formatInt(int numero,int digit){
		// Builds the format at runtime: digit 3 gives "%03d", so 7 becomes "007"; wider numbers
		// are not cut.
		String format = String.format("%%0%dd", digit);
		return String.format(format, numero);
	}
	
	public static Calendar dateStringToCalendar(String dateString){
		if (!dateString.equals("????")){
			// find rather than matches, so the date may sit inside longer text, for example
			// "Released 5 March 2010 (USA)".
			Pattern p = Pattern.compile("(\\d{1,2})\\s(\\w+)\\s(\\d{4})");
			Matcher m = p.matcher(dateString);
			if (m.find()){
				int day = Integer.valueOf(m.group(1));
				int year = Integer.valueOf(m.group(3));
				// A month name not in the list keeps this January default.
				int month = Calendar.JANUARY;
				String monthString = m.group(2).trim();
				if (monthString.equals("January"))
					month = Calendar.JANUARY;
				else if (monthString.equals("February"))
					month = Calendar.FEBRUARY;
				else if (monthString.equals("March"))
					month = Calendar.MARCH;
				else if (monthString.equals("April"))
					month = Calendar.APRIL;
				else if (monthString.equals("May"))
					month = Calendar.MAY;
				else if (monthString.equals("June"))
					month = Calendar.JUNE;
				else if (monthString.equals("July"))
					month = Calendar.JULY;
				else if (monthString.equals("August"))
					month = Calendar.AUGUST;
				else if (monthString.equals("September"))
					month = Calendar.SEPTEMBER;
				else if (monthString.equals("October"))
					month = Calendar.OCTOBER;
				else if (monthString.equals("November"))
					month = Calendar.NOVEMBER;
				else if (monthString.equals("December"))
					month = Calendar.DECEMBER;
				
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
				// Only year, month and day are set; the time-of-day fields keep the current time.
				// The calendar is lenient, so day 31 of February rolls into March.
				cal.set(year,month,day);
				return cal;
			}
		}
		return null;
	}
}
