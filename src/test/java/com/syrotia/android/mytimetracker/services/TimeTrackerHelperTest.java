package com.syrotia.android.mytimetracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper.RetValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The rules the entry jobs rest on: overlap statuses, the midnight split, the zero-time rule and
 * splitting an entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTrackerHelperTest {

    private TimeTrackerHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
    }

    private static Date at(int hour, int minute) {
        return TestData.at(2026, 0, 5, hour, minute);
    }

    private static TimeEntry entry(Date start, Date end) {
        return TestData.entry("Acme", null, null, "10", start, end);
    }

    private void assertOverlap(int status, Date start, Date end, Date freeStart, Date freeEnd) {
        RetValue ret = helper.checkOverlapping(entry(start, end));
        assertEquals(status, ret.getStatus());
        assertEquals(freeStart, ret.getStartDate());
        assertEquals(freeEnd, ret.getEndDate());
    }

    @Test
    public void overlapStatusesGiveTheFreeWindow() {
        helper.saveTimeEntry(entry(at(9, 0), at(10, 30)));
        helper.saveTimeEntry(entry(at(11, 0), at(12, 0)));

        assertOverlap(RetValue.OK, at(10, 30), at(11, 0), at(10, 30), at(11, 0));
        assertOverlap(RetValue.ENCOMPASSED, at(9, 30), at(10, 0), at(9, 30), at(10, 0));
        assertOverlap(RetValue.MOVE_START, at(10, 0), at(10, 45), at(10, 30), at(10, 45));
        assertOverlap(RetValue.MOVE_END, at(10, 45), at(11, 30), at(10, 45), at(11, 0));
        assertOverlap(RetValue.MOVE_BOTH, at(10, 0), at(11, 30), at(10, 30), at(11, 0));
        assertOverlap(RetValue.MOVE_END, at(8, 0), at(13, 0), at(8, 0), at(9, 0));
        // A save that overlaps is refused while overlaps are not allowed.
        assertEquals(false, helper.saveTimeEntry(entry(at(10, 0), at(10, 45))));
        TestData.prefs().edit().putBoolean("AllowOverlappingEntries", true).commit();
        assertEquals(true, helper.saveTimeEntry(entry(at(10, 0), at(10, 45))));
    }

    @Test
    public void saveSplitsAtMidnight() {
        helper.saveTimeEntry(entry(at(22, 0), TestData.at(2026, 0, 6, 2, 0)));

        List<TimeEntry> saved = helper.getAllEntries(null, null);
        assertEquals(2, saved.size());
        assertEquals(120, saved.get(0).getMinutes());
        assertEquals(TestData.at(2026, 0, 6, 0, 0), saved.get(0).getEndTime());
        assertEquals(TestData.at(2026, 0, 6, 0, 0), saved.get(1).getStartTime());
        assertEquals(120, saved.get(1).getMinutes());
        assertEquals(saved.get(0).getRefId(), saved.get(1).getParentId());
    }

    @Test
    public void zeroTimeEntriesAreKeptOnlyWhenAllowed() {
        helper.saveTimeEntry(entry(at(9, 0), at(9, 0)));
        assertTrue(helper.getAllEntries(null, null).isEmpty());

        TestData.prefs().edit().putBoolean("AllowNoTimeEntries", true).commit();
        helper.saveTimeEntry(entry(at(9, 0), at(9, 0)));
        assertEquals(1, helper.getAllEntries(null, null).size());
    }

    @Test
    public void entriesWithoutTimesStartAtMidnight() {
        TimeEntry hoursOnly = entry(at(15, 0), at(15, 0));
        hoursOnly.setTrackActualTimes(false);
        hoursOnly.setMinutes(90);
        helper.saveTimeEntry(hoursOnly);

        TimeEntry saved = helper.getAllEntries(null, null).get(0);
        assertEquals(at(0, 0), saved.getStartTime());
        assertEquals(at(1, 30), saved.getEndTime());
        assertEquals(90, saved.getMinutes());
    }

    @Test
    public void splitsAnEntryAtAnAfternoonTime() {
        helper.saveTimeEntry(entry(at(11, 0), at(13, 0)));
        TimeEntry stored = helper.getAllEntries(null, null).get(0);

        assertTrue(helper.splitTimeEntry(stored, 12, 15, Calendar.PM));

        List<TimeEntry> parts = helper.getAllEntries(null, null);
        assertEquals(at(12, 15), parts.get(0).getEndTime());
        assertEquals(75, parts.get(0).getMinutes());
        assertEquals(at(12, 15), parts.get(1).getStartTime());
        assertEquals(at(13, 0), parts.get(1).getEndTime());
        assertEquals(45, parts.get(1).getMinutes());
    }
}
