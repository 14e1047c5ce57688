/*
 * Checks week starts and ends, and week counts within a month, for fixed dates from January to
 * March 2026. The first day of the week is passed either as a weekday constant or as 0.
 */
package com.syrotia.android.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Week and month boundaries behind the weekly and monthly reports (locale en-US).
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private static Calendar day(int year, int month, int date) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so seconds and milliseconds are 0 and only the given
        // date and 15:30 remain.
        c.clear();
        c.set(year, month, date, 15, 30);
        return c;
    }

    @Test
    public void weeksStartOnTheChosenDay() {
        Calendar wednesday = day(2026, Calendar.JANUARY, 7);
        assertEquals(day(2026, Calendar.JANUARY, 5).get(Calendar.DAY_OF_YEAR),
                DateUtils.getStartOfWeek(wednesday, Calendar.MONDAY).get(Calendar.DAY_OF_YEAR));
        // Jan 7, 2026 is a Wednesday. A Thursday start goes back to Jan 1, a Wednesday start stays
        // on day 7, and 0 lands on Sunday, Jan 4.
        assertEquals(1, DateUtils.getStartOfWeek(wednesday, Calendar.THURSDAY).get(Calendar.DAY_OF_YEAR));
        assertEquals(7, DateUtils.getStartOfWeek(wednesday, Calendar.WEDNESDAY).get(Calendar.DAY_OF_YEAR));
        assertEquals(4, DateUtils.getStartOfWeek(wednesday, 0).get(Calendar.DAY_OF_YEAR));
        assertEquals(0, DateUtils.getStartOfWeek(wednesday, Calendar.MONDAY).get(Calendar.HOUR_OF_DAY));
        // The end of the week that starts on Monday, Jan 5 falls on day 12, the next Monday.
        assertEquals(12, DateUtils.getEndOfWeek(wednesday, Calendar.MONDAY).get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void monthsCountTheWeeksTheyTouch() {
        // The Monday weeks touching January start Dec 29 and Jan 5, 12, 19 and 26, which gives 5.
        // February begins on a Sunday and fills exactly 4 Sunday weeks. March's Monday weeks run
        // from Feb 23 to Mar 30, which gives 6.
        assertEquals(5, DateUtils.getNumberOfWeeksInMonth(day(2026, Calendar.JANUARY, 20), Calendar.MONDAY));
        assertEquals(4, DateUtils.getNumberOfWeeksInMonth(day(2026, Calendar.FEBRUARY, 10), Calendar.SUNDAY));
        assertEquals(6, DateUtils.getNumberOfWeeksInMonth(day(2026, Calendar.MARCH, 10), Calendar.MONDAY));
        assertEquals(5, DateUtils.getNumberOfWeeksInMonth(day(2026, Calendar.JANUARY, 20), 0));

        assertEquals(1, DateUtils.getWeekNumberInMonth(day(2026, Calendar.JANUARY, 1), Calendar.MONDAY));
        assertEquals(4, DateUtils.getWeekNumberInMonth(day(2026, Calendar.JANUARY, 20), Calendar.MONDAY));
        assertEquals(6, DateUtils.getWeekNumberInMonth(day(2026, Calendar.MARCH, 31).getTime(), Calendar.MONDAY));
        assertEquals(2, DateUtils.getWeekNumberInMonth(day(2026, Calendar.JANUARY, 4), 0));
    }
}
