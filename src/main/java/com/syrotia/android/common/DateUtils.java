package com.syrotia.android.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtils {
	

	/**
	 * Returns the current time truncated to the given Calendar field
	 * (DAY_OF_MONTH, HOUR, MINUTE or SECOND).
	 *
	 * @param calInfo the Calendar field to truncate to
	 * @return the truncated date
	 */
	public static Date getNewDate(int calInfo) {
		return getNewCalendar(calInfo).getTime();
	}

	/**
	 * Returns a Calendar holding the current time truncated to the given Calendar field
	 * (DAY_OF_MONTH, HOUR, MINUTE or SECOND).
	 *
	 * @param calInfo the Calendar field to truncate to
	 * @return the truncated calendar
	 */
	 public static Calendar getNewCalendar(int calInfo) {
	    	Calendar now = Calendar.getInstance();
	    	return resolveCalTo(calInfo, now);
	    }

	 /**
	  * Works on a copy, so d1 is left unchanged. A negative n moves back; the time of day is kept.
	  */
	 public static Date addDay( Date d1, int n ) {
		 Calendar cal = Calendar.getInstance();
		 cal.setTime( d1 );
		 cal.add( Calendar.DAY_OF_YEAR, n );
		 return cal.getTime();
	 }
	 
	 public static Date addMonth( Date d1, int n ) {
		 Calendar cal = Calendar.getInstance();
		 cal.setTime( d1 );
		 cal.add( Calendar.MONTH, n );
		 return cal.getTime();
	 }

	 /*
	  * get the date with the hour, minute, second, milli sets to 0 
	  */
	 public static Date getStartOfDay(Date d) {
		 if( d != null ) {
			 Calendar cal = Calendar.getInstance();
			 cal.setTime( d );
			 return getStartOfDay(cal).getTime();
		 }
		 return null;
	 }

	 public static Calendar getStartOfDay( Calendar dc ) {
		 return resolveCalTo( Calendar.DAY_OF_MONTH, dc );
	 }

	 public static Calendar getStartOfWeek(Calendar dc) {
		 dc = getStartOfDay(dc);
		 int first = dc.getFirstDayOfWeek();
		 dc.set(Calendar.DAY_OF_WEEK,  first);
		 return dc;
	 }
	 
	 public static Calendar getStartOfMonth(Calendar dc) {
		 dc = getStartOfDay(dc);
		 dc.set( Calendar.DAY_OF_MONTH, 1 );
		 return dc;
	 }
	 
	 public static Date getStartOfMonth(Date date) {
			Calendar dc = Calendar.getInstance();
			dc.setTime( date );
			dc = resolveCalTo(Calendar.DAY_OF_MONTH, dc);
			dc.set( Calendar.DAY_OF_MONTH, 1 );
			return dc.getTime();
		}

	 /**
	  * The result is exclusive: the first instant of the following month.
	  */
	 public static Date getEndOfMonth(Date date) {
			final Calendar dc = Calendar.getInstance();
			dc.setTime( date );
			Calendar first = getStartOfMonth( dc );
			first.add( Calendar.MONTH, 1);
			return first.getTime();
		}

	 public static Calendar getEndOfMonth(Calendar dc) {
		 Calendar first = getStartOfMonth( dc );
		 first.add( Calendar.MONTH, 1);
		 return first;
	 }
	 
	 /**
	  * dow 0 means the calendar's own first day of week. Otherwise this steps back to the latest
	  * day whose DAY_OF_WEEK equals dow.
	  */
	 public static Calendar getStartOfWeek(Calendar dc, int dow) {
		 if(dow == 0) {
			 return getStartOfWeek(dc);
		 }
		 dc = getStartOfDay(dc);
		 final int weekDay = dc.get( Calendar.DAY_OF_WEEK );
		 if(  weekDay != dow ) {
			 // Example: weekDay 2, dow 5 gives 5-2-7 = -4, so back four days to the previous dow.
			 if( weekDay < dow ) {
				dc.add(Calendar.DAY_OF_MONTH, dow - weekDay - 7);
			 } else {
				dc.add(Calendar.DAY_OF_MONTH, dow - weekDay);
			 }
		 }
		 return dc;
	 }
	 
	 public static Calendar getEndOfWeek(Calendar date) {
		 Calendar first = getStartOfWeek(date);
		 first.add( Calendar.WEEK_OF_YEAR, 1);
		 return first;
	 }

	 /**
	  * Exclusive end: midnight starting the next day.
	  */
	 public static Calendar getEndOfDay(Calendar date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date.getTimeInMillis());
		c.add( Calendar.DAY_OF_YEAR, 1 );
		return getStartOfDay( c );
	 }
	 
	 public static Calendar getEndOfWeek(Calendar date, int dow) {
		 Calendar first = getStartOfWeek(date, dow);
		 first.add( Calendar.WEEK_OF_YEAR, 1);
		 return first;
	 }

	 public static int getNumberOfWeeksInMonth(Calendar mcal) {
		 return mcal.getActualMaximum(Calendar.WEEK_OF_MONTH);
	 }
	 
	 public static int getNumberOfWeeksInMonth(Calendar mcal, int dow) {
		 if(dow == 0) {
			 // WEEK_OF_MONTH leaves the days before a locale's first full week in week 0, so the
			 // locale's first day of week is counted as a chosen one is.
			 return getNumberOfWeeksInMonth(mcal, mcal.getFirstDayOfWeek());
		 } else {
			 // Counts weeks that begin on dow and touch the month. Start dates 28 days apart give
			 // (7+28)/7 = 5.
			 Calendar firstWeek = getStartOfWeek(getStartOfMonth(mcal), dow);
			 Calendar last = getEndOfMonth(mcal);
			 // Steps back from the exclusive end to the month's last day.
			 last.add(Calendar.DAY_OF_MONTH, -1);
			 Calendar lastWeek = getStartOfWeek( last, dow );
			 long dbetween = getNumberOfDaysBetween( firstWeek, lastWeek );
			 return (int) (7 + dbetween) / 7;
		 }
	 }
	 
	 public static int getWeekNumberInMonth(Calendar cday, int dow) {
		 if(dow == 0) {
			 dow = cday.getFirstDayOfWeek();
		 }
		 // 1-based: the week holding the 1st is week 1.
		 Calendar firstWeek = getStartOfWeek(getStartOfMonth(cday), dow);
		 Calendar thisWeek = getStartOfWeek(cday, dow);
		 return (int) (7+getNumberOfDaysBetween( firstWeek, thisWeek )) / 7;
	 }


	 public static int getWeekNumberInMonth(Date date, int dow) {
		 Calendar c = Calendar.getInstance();
		 c.setTime(date);
		 return getWeekNumberInMonth(c, dow);
	}

	/**
	 * Counts whole-day steps until d1 reaches d2, so a partial day counts as one. Returns 0 when
	 * d1 is not before d2. The time taken grows with the gap.
	 */
	public static long getNumberOfDaysBetween(Calendar d1, Calendar d2) {
		Calendar current = (Calendar) d1.clone();
		long days = 0;
		while( current.before( d2 ) ) {
			current.add( Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}

	/**
	 * Copies cal into a new Calendar, so the caller's instance is never changed. An unlisted field
	 * returns the copy with milliseconds intact.
	 */
	public static Calendar resolveCalTo(int calendarType, Calendar cal) {
		Calendar ans = Calendar.getInstance();
		ans.setTimeInMillis(cal.getTimeInMillis());
		switch( calendarType ) {
		case Calendar.MINUTE:
			ans.set(Calendar.SECOND, 0);
			break;
		case Calendar.SECOND:
			break;
		case Calendar.HOUR:
			ans.set(Calendar.MINUTE, 0);
			ans.set(Calendar.SECOND, 0);
			break;
		// Clearing HOUR together with AM_PM gives midnight; HOUR alone would leave a PM time at
		// noon.
		case Calendar.DAY_OF_MONTH:
			ans.set(Calendar.HOUR, 0);
			ans.set(Calendar.AM_PM, Calendar.AM);
			ans.set(Calendar.MINUTE, 0);
			ans.set(Calendar.SECOND, 0);
			break;
		default:
			return ans;
		}
		ans.set(Calendar.MILLISECOND, 0);
		return ans;
	}
	
	
	/**
	 * 
	 * @param s
	 * @param e
	 * @return the start of every day after s that lies before e, followed by e
	 */
	public static List<Date> split(Date s, Date e) {
		List<Date> ans = new ArrayList<Date>();
		// If e falls before the next midnight after s, the list holds only e.
		for(Date midnight = DateUtils.addDay(DateUtils.getStartOfDay(s), 1);  
				midnight.before(e); 
				midnight = DateUtils.addDay(midnight, 1)) {
			ans.add(midnight);
		}
		ans.add(e);
		return ans;
	}	

}
