/*
 * Runs TimeTrackerHelper against a new database built before every test, and checks entries saved
 * through it by reading them back with getAllEntries. The tests cover the overlap check's status
 * and free window, the midnight split, the zero-length rule, entries without actual times, and
 * splitting at a chosen time. They also cover lookups after the shared database helper is closed,
 * upgrading a hand-built version-3 database, and an XML export fed back through handlers that get
 * their text in pieces. Preferences written through TestData.prefs() mid-test switch the helper's
 * rules, so each test must set them before the call it affects.
 */
package com.syrotia.android.mytimetracker.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.db.TimeEntryDAO;
import com.syrotia.android.mytimetracker.db.TimeTrackerDbAdapter;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper.RetValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

import java.io.File;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * The rules the entry jobs rest on: overlap statuses, the midnight split, the zero-time rule and
 * splitting an entry; and the database and XML import beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTrackerHelperTest {

    /**
     * Replaced in setUp, so no saved entry or item carries over from one test to the next.
     */
    private TimeTrackerHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
    }

    /**
     * Puts every time on one day, so only the hour and minute differ between entries; times past
     * midnight call TestData.at directly.
     */
    private static Date at(int hour, int minute) {
        return TestData.at(2026, 0, 5, hour, minute);
    }

    /**
     * Makes an "Acme" entry with no second or third level and a rate of "10"; the fourth argument
     * is the rate, as the import test shows by reading "12.5" back from getRate.
     */
    private static TimeEntry entry(Date start, Date end) {
        return TestData.entry("Acme", null, null, "10", start, end);
    }

    /**
     * Checks both the status and the window checkOverlapping returns, which is the part of the
     * requested span that does not clash with saved entries.
     */
    private void assertOverlap(int status, Date start, Date end, Date freeStart, Date freeEnd) {
        RetValue ret = helper.checkOverlapping(entry(start, end));
        assertEquals(status, ret.getStatus());
        assertEquals(freeStart, ret.getStartDate());
        assertEquals(freeEnd, ret.getEndDate());
    }

    @Test
    public void overlapStatusesGiveTheFreeWindow() {
        // These two saves book 9:00–10:30 and 11:00–12:00, leaving the free gap 10:30–11:00 that
        // every case below is measured against.
        helper.saveTimeEntry(entry(at(9, 0), at(10, 30)));
        helper.saveTimeEntry(entry(at(11, 0), at(12, 0)));

        // Exactly filling the gap is OK, so an entry that only touches a neighbour's start or end
        // does not count as overlapping.
        assertOverlap(RetValue.OK, at(10, 30), at(11, 0), at(10, 30), at(11, 0));
        // 9:30–10:00 lies wholly inside 9:00–10:30, and the window comes back unchanged.
        assertOverlap(RetValue.ENCOMPASSED, at(9, 30), at(10, 0), at(9, 30), at(10, 0));
        // The start 10:00 falls inside the first entry, so the window's start moves to its end,
        // 10:30, and the end 10:45 stays.
        assertOverlap(RetValue.MOVE_START, at(10, 0), at(10, 45), at(10, 30), at(10, 45));
        // The end 11:30 falls inside the second entry, so the window's end is pulled back to its
        // start, 11:00.
        assertOverlap(RetValue.MOVE_END, at(10, 45), at(11, 30), at(10, 45), at(11, 0));
        // Both ends clash, so the window shrinks to the gap 10:30–11:00.
        assertOverlap(RetValue.MOVE_BOTH, at(10, 0), at(11, 30), at(10, 30), at(11, 0));
        // 8:00–13:00 covers both entries, yet the answer is MOVE_END with the end cut to 9:00,
        // where the first entry starts, not a split into pieces.
        assertOverlap(RetValue.MOVE_END, at(8, 0), at(13, 0), at(8, 0), at(9, 0));
        // A save that overlaps is refused while overlaps are not allowed.
        assertEquals(false, helper.saveTimeEntry(entry(at(10, 0), at(10, 45))));
        // Once overlaps are allowed, the same 10:00–10:45 save that was refused above now
        // succeeds.
        TestData.prefs().edit().putBoolean("AllowOverlappingEntries", true).commit();
        assertEquals(true, helper.saveTimeEntry(entry(at(10, 0), at(10, 45))));

        // No other entry ends or starts within 12:30 to 13:00.
        TimeEntryDAO dao = new TimeEntryDAO(RuntimeEnvironment.getApplication());
        // Neither query finds anything in the empty span after the last entry, so both return null
        // there.
        assertNull(dao.getOverlapStartDate(at(12, 30), at(13, 0), 0));
        assertNull(dao.getOverlapEndDate(at(12, 30), at(13, 0), 0));
        // The 11:00–12:00 entry ends at 12:00, inside 11:30–13:00, so that end is returned as the
        // point from which the span is free.
        assertEquals(at(12, 0), dao.getOverlapStartDate(at(11, 30), at(13, 0), 0));
    }

    @Test
    public void saveSplitsAtMidnight() {
        // A 22:00 to 2:00 entry crosses midnight of the 6th and lasts 240 minutes.
        helper.saveTimeEntry(entry(at(22, 0), TestData.at(2026, 0, 6, 2, 0)));

        List<TimeEntry> saved = helper.getAllEntries(null, null);
        // The 240 minutes are stored as two rows of 120, one ending and one starting at midnight.
        assertEquals(2, saved.size());
        assertEquals(120, saved.get(0).getMinutes());
        assertEquals(TestData.at(2026, 0, 6, 0, 0), saved.get(0).getEndTime());
        assertEquals(TestData.at(2026, 0, 6, 0, 0), saved.get(1).getStartTime());
        assertEquals(120, saved.get(1).getMinutes());
        // The second piece points back to the first piece through its parent id.
        assertEquals(saved.get(0).getRefId(), saved.get(1).getParentId());

        // A part split off the second piece keeps its link to the first.
        assertTrue(helper.splitTimeEntry(saved.get(1), 1, 0, Calendar.AM));
        // The piece split off at 1:00 AM comes third in the list and takes the first piece's ref
        // id, not the id of the piece it was cut from.
        assertEquals(saved.get(0).getRefId(), helper.getAllEntries(null, null).get(2).getParentId());
    }

    @Test
    public void zeroTimeEntriesAreKeptOnlyWhenAllowed() {
        // Start equal to end means zero minutes, and by default such an entry is not stored at
        // all.
        helper.saveTimeEntry(entry(at(9, 0), at(9, 0)));
        assertTrue(helper.getAllEntries(null, null).isEmpty());

        // With this preference on, the same zero-length save keeps one row.
        TestData.prefs().edit().putBoolean("AllowNoTimeEntries", true).commit();
        helper.saveTimeEntry(entry(at(9, 0), at(9, 0)));
        assertEquals(1, helper.getAllEntries(null, null).size());
    }

    @Test
    public void entriesWithoutTimesStartAtMidnight() {
        // Actual times are switched off and 90 minutes are given, so the 15:00 start and end
        // should not be used.
        TimeEntry hoursOnly = entry(at(15, 0), at(15, 0));
        hoursOnly.setTrackActualTimes(false);
        hoursOnly.setMinutes(90);
        helper.saveTimeEntry(hoursOnly);

        TimeEntry saved = helper.getAllEntries(null, null).get(0);
        // The stored entry starts at midnight of its day and ends at midnight plus its minutes:
        // 0:00 + 90 gives 1:30.
        assertEquals(at(0, 0), saved.getStartTime());
        assertEquals(at(1, 30), saved.getEndTime());
        assertEquals(90, saved.getMinutes());
    }

    @Test
    public void splitsAnEntryAtAnAfternoonTime() {
        helper.saveTimeEntry(entry(at(11, 0), at(13, 0)));
        TimeEntry stored = helper.getAllEntries(null, null).get(0);

        // 12:15 with Calendar.PM is 12:15 in the afternoon, inside the 11:00–13:00 entry.
        assertTrue(helper.splitTimeEntry(stored, 12, 15, Calendar.PM));

        List<TimeEntry> parts = helper.getAllEntries(null, null);
        assertEquals(at(12, 15), parts.get(0).getEndTime());
        // 11:00–12:15 is 75 minutes and 12:15–13:00 is 45, adding up to the original 120.
        assertEquals(75, parts.get(0).getMinutes());
        assertEquals(at(12, 15), parts.get(1).getStartTime());
        assertEquals(at(13, 0), parts.get(1).getEndTime());
        assertEquals(45, parts.get(1).getMinutes());
    }

    @Test
    public void findsAClientByNameAfterTheDatabaseWasClosed() {
        helper.createTopLevelItem(TestData.item(1, "Acme", 50, 0, false));
        // The reports screen closes the shared database when it goes.
        TimeTrackerDbAdapter.getHelper(RuntimeEnvironment.getApplication()).close();
        assertEquals("Acme", helper.fetchTopLevelItem("Acme").getName());
    }

    @Test
    public void upgradeFromVersionThreeKeepsJobsAndTasks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shared helper is closed before the file is deleted, so a still-open connection does
        // not keep the old database.
        TimeTrackerDbAdapter.getHelper(app).close();
        File path = app.getDatabasePath(TimeTrackerDbAdapter.DATABASE_NAME);
        SQLiteDatabase.deleteDatabase(path);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Both old tables share these trailing columns, which the two create statements below
        // reuse.
        String rest = ", hourly_rate real null, active boolean not null default 1, creation_date DATETIME NOT NULL"
                + " DEFAULT CURRENT_TIMESTAMP, last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);";
        old.execSQL("create table jobs (_id integer primary key autoincrement, customer_id integer not null, job text not null" + rest);
        old.execSQL("create table tasks (_id integer primary key autoincrement, job_id integer not null, task text not null" + rest);
        old.execSQL("insert into jobs (customer_id, job, hourly_rate) values (1, 'Site', 60)");
        old.execSQL("insert into tasks (job_id, task, hourly_rate) values (1, 'Paint', 0)");
        // Version 3 with only jobs and tasks tables is what the new helper below has to upgrade.
        old.setVersion(3);
        old.close();

        // Opening a new helper on the old file runs the upgrade before anything is read.
        helper = new TimeTrackerHelper(TestData.freshDatabase());
        Item job = helper.fetchAllSecondLevelItemsForParent(1).get(0);
        assertEquals("Site", job.getName());
        // The job keeps its rate of 60 and is read back with the use-parent-rate flag set.
        assertEquals(60, job.getHourlyRate().intValue());
        assertTrue(job.isUseParentHourlyRate());
        assertEquals("Paint", helper.fetchAllThirdLevelItemsForParent(1).get(0).getName());
    }

    /** Parses as a parser may that hands each text over in two pieces. */
    private static void parseInPieces(String xml, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLFilterImpl pieces = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // Half rounded up: a length of 5 goes out as 3 then 2, and a length of 1 goes out
                // as 1 with no second call, so no empty piece is ever passed on.
                int first = (length + 1) / 2;
                super.characters(ch, start, first);
                if (length > first) {
                    super.characters(ch, start + first, length - first);
                }
            }
        };
        pieces.setContentHandler(handler);
        pieces.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void importReadsValuesThatComeInPieces() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Values such as "12.5" and "45.5" are chosen so that a split, for example "12" and ".5",
        // would change them if a handler kept only the last piece.
        helper.saveTimeEntry(TestData.entry("Acme", null, null, "12.5", at(9, 0), at(10, 30)));
        helper.createTopLevelItem(TestData.item(1, "Acme", 45.5, 0, false));
        TestData.prefs().edit().putBoolean("ShowEstimatedEarnings", true).commit();
        String entries = helper.entriesToXML(null, null);
        String prefs = helper.prefsToXML(TestData.prefs());
        // Entries, activities and all preferences are wiped so that everything checked below can
        // only come from the two XML strings.
        helper.deleteAllEntries();
        helper.deleteAllActivities(TestData.prefs());
        TestData.prefs().edit().clear().commit();

        // Entries are parsed before preferences, each through the piece-splitting filter.
        parseInPieces(entries, new EntriesXMLHandler(TestData.prefs(), app));
        parseInPieces(prefs, new PrefsXMLHandler(TestData.prefs(), app));
        TimeEntry back = helper.getAllEntries(null, null).get(0);
        assertEquals(at(9, 0), back.getStartTime());
        assertEquals(at(10, 30), back.getEndTime());
        assertEquals(90, back.getMinutes());
        assertEquals("12.5", back.getEntryActivity().getRate().toString());
        assertEquals("45.5", helper.fetchAllTopLevelItems().get(0).getHourlyRate().toString());
        // A boolean preference comes back from the preferences XML as well.
        assertTrue(TestData.prefs().getBoolean("ShowEstimatedEarnings", false));
    }
}
