/*
 * Converts between Date values and PDF date strings. fromDate always writes every field with zero
 * padding and the local zone offset. parseDate accepts shortened forms and fills the missing
 * fields with defaults.
 */
package com.solvalio.core.util;

import com.solvalio.pdf.objects.PdfString;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * PDF date strings, D:YYYYMMDDHHmmSSOHH'mm', to and from dates.
 */
public class DateUtil {
	/**
	 * The date in local time with its offset from UT, e.g. D:20240131235900+01'00'.
	 */
	public static PdfString fromDate(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		StringBuffer sb = new StringBuffer("D:"); //$NON-NLS-1$
		append(sb, cal.get(Calendar.YEAR), 4);
		append(sb, cal.get(Calendar.MONTH) + 1, 2);
		append(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
		append(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
		append(sb, cal.get(Calendar.MINUTE), 2);
		append(sb, cal.get(Calendar.SECOND), 2);
		// Zone plus daylight offset, in minutes: a zone one hour ahead, in summer time, gives
		// (3600000 + 3600000) / 60000 = 120, which is written +02'00'.
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
		if (offset == 0) {
			sb.append('Z');
		} else {
			sb.append(offset > 0 ? '+' : '-');
			offset = Math.abs(offset);
			append(sb, offset / 60, 2);
			sb.append('\'');
			append(sb, offset % 60, 2);
			sb.append('\'');
		}
		return new PdfString(sb.toString());
	}

	/**
	 * The date of a PDF date string; the prefix D:, every part after the year and the offset
	 * may be missing (no offset means local time). Null when the text is not such a date.
	 */
	public static Date parseDate(String text) {
		String s = text.trim();
		if (s.startsWith("D:")) //$NON-NLS-1$
			s = s.substring(2);
		// Defaults for year, month, day, hour, minute and second, so "D:2024" becomes 1 January
		// 2024 at midnight.
		int[] parts = { 0, 1, 1, 0, 0, 0 };
		int[] widths = { 4, 2, 2, 2, 2, 2 };
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			// Parsing stops at the first field that is cut short or does not start with a digit;
			// only the year is required.
			if (pos + widths[i] > s.length() || !Character.isDigit(s.charAt(pos))) {
				if (i == 0)
					return null;
				break;
			}
			try {
				parts[i] = Integer.parseInt(s.substring(pos, pos + widths[i]));
			} catch (NumberFormatException e) {
				return null;
			}
			pos += widths[i];
		}
		TimeZone zone = TimeZone.getDefault();
		if (pos < s.length()) {
			char sign = s.charAt(pos);
			if (sign == 'Z') {
				zone = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
			} else if (sign == '+' || sign == '-') {
				// Apostrophes are dropped, so +05'30' becomes 0530, which is 5 hours 30 minutes,
				// an offset of 19800000 ms.
				String digits = s.substring(pos + 1).replace("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					int hours = digits.length() >= 2 ? Integer.parseInt(digits.substring(0, 2)) : 0;
					int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
					int offset = (hours * 60 + minutes) * 60000;
					zone = new SimpleTimeZone(sign == '-' ? -offset : offset, "PDF"); //$NON-NLS-1$
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		Calendar cal = new GregorianCalendar(zone);
		// clear zeroes the milliseconds and the other fields before the parsed ones are set;
		// Calendar months are zero-based, hence the minus one.
		cal.clear();
		cal.set(parts[0], parts[1] - 1, parts[2], parts[3], parts[4], parts[5]);
		return cal.getTime();
	}

	private static void append(StringBuffer sb, int value, int width) {
		// Pads with zeros on the left up to width; a longer value is written in full.
		String digits = String.valueOf(value);
		for (int i = digits.length(); i < width; i++)
			sb.append('0');
		sb.append(digits);
	}
}
