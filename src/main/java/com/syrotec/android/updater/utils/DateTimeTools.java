/*
 * Static date helpers on java.util.Calendar in the default time zone and locale: cutting a date to
 * its start, end or noon, copying a time of day onto another date, week and weekend tests, day and
 * month shifts, and medium-style locale text where null becomes "---". Overloads that take a
 * Calendar change and return that same object, while the Date overloads first build a new
 * calendar. The nested DateTimeSpan holds a signed count of milliseconds, changes it in place
 * through chained calls, converts it to seconds, minutes or days, and applies it to a Date field
 * by field.
 */
package com.syrotec.android.updater.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeTools {
	
	/**
	 * Local time to the second, with no zone or fraction of a second.
	 */
	private final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	public static Calendar getDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return DateTimeTools.getDate(calendar);
	}
	
	/**
	 * Changes the caller's calendar itself; pass a clone to keep the original.
	 */
	public static Calendar getDate(Calendar calendar) {
		Calendar result = calendar;
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	// current system date formatted for the update
	public static String getDateOfUpdate(){
		// A new formatter is built per call, since a SimpleDateFormat must not be shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		return format.format(new Date());
	}
	
	public static Calendar getDayEnd(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return getDayEnd(calendar);
	}
	
	/**
	 * Sets the last millisecond of the day on the passed calendar itself.
	 */
	public static Calendar getDayEnd(Calendar calendar){
		Calendar result = calendar;
		result.set(Calendar.HOUR_OF_DAY, 23);
		result.set(Calendar.MINUTE, 59);
		result.set(Calendar.SECOND, 59);
		result.set(Calendar.MILLISECOND, 999);
		return result;
	}
	
	public static Calendar getDayNoon(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return getDayNoon(calendar);
	}
	
	public static Calendar getDayNoon(Calendar calendar){
		Calendar result = calendar;
		result.set(Calendar.HOUR_OF_DAY, 12);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	public static Calendar setTime(Date date, Date timePart){
		Calendar calendar = Calendar.getInstance();
		Calendar calendarTime = Calendar.getInstance();
		calendar.setTime(date);
		calendarTime.setTime(timePart);
		calendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendarTime.get(Calendar.MILLISECOND));
		return calendar;
	}	
	
	public static Calendar setTime(Calendar date, Calendar timePart){
		// Clones the date, so unlike getDate(Calendar) the inputs are left unchanged.
		Calendar calendar = (Calendar) date.clone();
		calendar.set(Calendar.HOUR_OF_DAY, timePart.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, timePart.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, timePart.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, timePart.get(Calendar.MILLISECOND));
		return calendar;
	}

	public static boolean isWeekend(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); 
        // Saturday and Sunday count as weekend whatever the locale's first day of week is.
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}
	
	public static Calendar addMonth(Date date, int monthCount){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add clamps the day: the 31st plus one month becomes the last day of a 30-day
		// month.
		calendar.add(Calendar.MONTH, monthCount);
		return calendar;
	}
	
	public static Calendar getTomorrow(){
		Calendar calendar = DateTimeTools.getDate(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	public static Calendar getYesterday(){
		Calendar calendar = DateTimeTools.getDate(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar;
	}
	
	public static boolean daysOfSameWeek(Date date1, Date date2){
		Calendar first = Calendar.getInstance();
		first.setTime(date1);
		Calendar second = Calendar.getInstance();
		second.setTime(date2);
		// The weeks' first days are compared, since a week may span New Year.
		first.set(Calendar.DAY_OF_WEEK, first.getFirstDayOfWeek());
		second.set(Calendar.DAY_OF_WEEK, second.getFirstDayOfWeek());
		// Setting the day of week keeps the time of day, so both are cut to midnight before
		// comparing.
		return DateTimeTools.getDate(first).equals(DateTimeTools.getDate(second));
	}
	
	public static boolean dateEquals(Date date1, Date date2){
		return DateTimeTools.getDate(date1).equals(DateTimeTools.getDate(date2));
	}
	
	public static String toLocaleString_MediumDateAndTime(Date value)
	{
		if (value == null)
			return "---";
		return toLocaleString_Medium(value) + "  " + toLocaleString_TimeOnly(value);
	}

	public static String toLocaleString_Medium(Date value)
	{
		if (value == null)
			return "---";
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(value);
	}

	public static String toLocaleString_TimeOnly(Date value)
	{
		if (value == null)
			return "---";
		final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		return dateFormat.format(value);
	}

	
	public static class DateTimeSpan {
		private long totalMs;
		public DateTimeSpan(long totalMilliseconds)
		{
			totalMs = totalMilliseconds;
		}

		public DateTimeSpan(int days, int hours, int minutes, int seconds, int milliseconds)
		{
			// Long factors keep the sum from overflowing int: 30 days alone is 2,592,000,000 ms.
			totalMs = days * 86400000L + hours * 3600000L + minutes * 60000L + seconds * 1000L + milliseconds;
		}

		
		public DateTimeSpan(Date fromDate, Date toDate)
		{
			// Negative when toDate lies before fromDate.
			totalMs = toDate.getTime()-fromDate.getTime();
		}
		
		public DateTimeSpan(Calendar fromDate, Calendar toDate)
		{
			totalMs = toDate.getTimeInMillis() - fromDate.getTimeInMillis();
		}		

		public DateTimeSpan add(long milliseconds)
		{
			// Mutators change this span and return it, so a span passed around is changed for
			// every holder.
			totalMs += milliseconds;
			return this;
		}

		public DateTimeSpan add(DateTimeSpan value)
		{
			totalMs += value.totalMs; 
			return this;
		}

		public DateTimeSpan addDay()
		{
			totalMs += 86400000L;
			return this;
		}

		public DateTimeSpan reverse()
		{
			totalMs = -totalMs;
			return this;
		}
		
		public Date addTo(Date date) {
			return add(date, totalMs);
		}
		
		public Date subtractFrom(Date date) {
			return add(date, -totalMs);
		}
		
		private static Date add(Date date, long milliseconds)  {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			
			// Splits by truncating division, so every part keeps the sign: -90,000,000 ms gives -1
			// day and -1 hour. Days go in as calendar days, which keep the clock time across a
			// daylight-saving change.
			long days = milliseconds / 86400000L;
			long rest = milliseconds % 86400000L;
			long hours = rest / 3600000L;
			rest = rest % 3600000L;
			long minutes = rest / 60000L;
			rest = rest % 60000L;
			long seconds = rest / 1000L;
			rest = rest % 1000L;
			
			if (days != 0)
				c.add(Calendar.DAY_OF_MONTH, (int)days);
			
			if (hours != 0)
				c.add(Calendar.HOUR_OF_DAY, (int)hours);

			if (minutes != 0)
				c.add(Calendar.MINUTE, (int)minutes);

			if (seconds != 0)
				c.add(Calendar.SECOND, (int)seconds);
			
			if (rest != 0)
				c.add(Calendar.MILLISECOND, (int)rest);
			
			return c.getTime();
		}

		

		public long getTotalMilliseconds()
		{
			return totalMs;
		}
		
		public double getTotalSeconds()
		{
			return totalMs / 1000.0;
		}
		public int getTotalMinutes()
		{
			// Truncates toward zero: 119,999 ms gives 1 minute.
			return (int)(getTotalSeconds() / 60);
		}
		
		public double getTotalDaysFractional()
		{
			return totalMs / 86400000.0;
		}
		public long getTotalDays()
		{
			// Rounds up: 1.2 days gives 2, and -0.5 gives 0.
			return (long)Math.ceil(getTotalDaysFractional());
		}
		
		public long getDayPart()
		{
			// Truncates instead: 1.9 days gives 1.
			return totalMs / 86400000L;
		}
		
		
	}
}
