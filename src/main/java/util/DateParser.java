package util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/***************************************************************************
Reads a date as users type it: as the program shows dates (the local short,
medium and long styles) or as MM/dd/yyyy, yyyy-MM-dd or yyyy/MM/dd, each
optionally followed by a time (local short or medium style, or 24-hour).
A date alone gives midnight of that day.
***************************************************************************/
public class DateParser
{
	/**
	 * Patterns are tried in this order, and the first one that reads the whole text wins. So when
	 * a text fits more than one pattern, the earlier one decides.
	 */
	private static final List<String> patterns = new ArrayList<String>();

	static
	{
		String[] dates = { pattern(DateFormat.getDateInstance(DateFormat.SHORT)),
			pattern(DateFormat.getDateInstance(DateFormat.MEDIUM)),
			pattern(DateFormat.getDateInstance(DateFormat.LONG)),
			"MM/dd/yyyy", "yyyy-MM-dd", "yyyy/MM/dd" };
		String[] times = { pattern(DateFormat.getTimeInstance(DateFormat.SHORT)),
			pattern(DateFormat.getTimeInstance(DateFormat.MEDIUM)),
			"HH:mm", "HH:mm:ss" };
		for (String date : dates)
		{
			// A date alone comes first. For a date-time text it reads only a prefix, so parse
			// rejects it and goes on to the forms with a time.
			patterns.add(date);
			for (String time : times)
			{
				patterns.add(date + " " + time);
				patterns.add(date + ", " + time);
			}
		}
	}

	/** The pattern of a local style, with odd spaces made plain. */
	private static String pattern(DateFormat format)
	{
		return plain(((SimpleDateFormat) format).toPattern());
	}

	private static String plain(String text)
	{
		// The local styles may hold a narrow no-break space or a no-break space. Mapping both to
		// plain spaces, in patterns and input alike, lets typed spaces match.
		return text.replace('\u202f', ' ').replace('\u00a0', ' ');
	}

	/** The date in the text, or null when the text is no date. */
	public static GregorianCalendar parse(String text)
	{
		if (text == null)
			return null;
		// Runs of whitespace become one space, so "2026-01-05   10:00" matches "yyyy-MM-dd HH:mm".
		text = plain(text).trim().replaceAll("\\s+", " ");
		for (String pattern : patterns)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict: a date such as February 30 or month 13 fails instead of rolling over.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// The whole text must be read. A pattern that matches only its start does not count.
			if (date != null && position.getIndex() == text.length())
			{
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(date);
				return calendar;
			}
		}
		return null;
	}
}
