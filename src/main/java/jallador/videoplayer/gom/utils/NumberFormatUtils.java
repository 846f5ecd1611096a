package jallador.videoplayer.gom.utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFormatUtils {
	
	/**
	 * Zero-pads to the given width, e.g. formatInt(7, 3) gives "007"; a width of 0 or less makes
	 * the format invalid.
	 */
	public static String formatInt(int numero,int digit){
		String format = String.format("%%0%dd", digit);
		return String.format(format, numero);
	}
	
	/**
	 * Parses text like "5 March 2010" into a GMT calendar. "????" or text with no match returns
	 * null; an unknown month name falls back to January.
	 */
	public static Calendar dateStringToCalendar(String dateString){
		if (!dateString.equals("????")){
			Pattern p = Pattern.compile("(\\d{1,2})\\s(\\w+)\\s(\\d{4})");
			Matcher m = p.matcher(dateString);
			if (m.find()){
				int day = Integer.valueOf(m.group(1));
				int year = Integer.valueOf(m.group(3));
				int month = 0;
				String monthString = m.group(2).trim();
				if (monthString.equals("January"))
					month = 0;
				else if (monthString.equals("February"))
					month = 1;
				else if (monthString.equals("March"))
					month = 2;
				else if (monthString.equals("April"))
					month = 3;
				else if (monthString.equals("May"))
					month = 4;
				else if (monthString.equals("June"))
					month = 5;
				else if (monthString.equals("July"))
					month = 6;
				else if (monthString.equals("August"))
					month = 7;
				else if (monthString.equals("September"))
					month = 8;
				else if (monthString.equals("October"))
					month = 9;
				else if (monthString.equals("November"))
					month = 10;
				else if (monthString.equals("December"))
					month = 11;
				
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
				// Only year, month and day are set; the time of day is kept from the current
				// moment.
				cal.set(year,month,day);
				return cal;
			}
		}
		return null;
	}
}
