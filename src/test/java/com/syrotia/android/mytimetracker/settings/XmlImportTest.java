/*
 * Tests the XML import paths of TimeTrackerHelper on hand-written XML, each run against a fresh
 * database. Each input string is written to a temp file, and its path is passed to the loader. One
 * test imports a version-1 entries file and a version-1 preferences file. The other checks that an
 * entry count that disagrees with the entries present leaves the database empty.
 */
package com.syrotia.android.mytimetracker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The rules of the XML import handlers, on files written by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlImportTest {

    private TimeTrackerHelper helper;

    @Before
    public void setUp() throws Exception {
        // A new database per test means index 0 of getAllEntries can only be the imported entry.
        helper = new TimeTrackerHelper(TestData.freshDatabase());
    }

    /**
     * The loaders take a file path, not XML text, so the XML is written out as UTF-8 first.
     */
    private static String file(String xml) throws Exception {
        File file = File.createTempFile("import", ".xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * The end time is 5,400,000 ms after the start, which is 90 minutes. The given hours element
     * is spliced in before a non-numeric HourlyRate.
     */
    private static String entry(String hours) {
        return "<TimeEntry><TopLevelName>Acme</TopLevelName><StartTime>1767603600000</StartTime>"
                + "<EndTime>1767609000000</EndTime>" + hours + "<HourlyRate>x</HourlyRate></TimeEntry>";
    }

    @Test
    public void versionOneFilesHoldHours() throws Exception {
        assertTrue(helper.loadEntriesFromXml(file("<TimeEntries><Version>1</Version><EntryCount>1</EntryCount>"
                + entry("<Hours>1.5</Hours>") + "</TimeEntries>"), TestData.prefs()));
        TimeEntry imported = helper.getAllEntries(null, null).get(0);
        // 1.5 hours × 60 = 90, which agrees with the 90-minute span between the start and end
        // times.
        assertEquals(90, imported.getMinutes());
        assertTrue(imported.isTrackActualTimes());
        assertEquals(0, imported.getEntryActivity().getRate().signum());

        assertTrue(helper.loadPrefsFromXml(file("<Preferences><Version>1</Version><Items><TopLevelItem><Name>Acme</Name>"
                + "</TopLevelItem></Items></Preferences>"), TestData.prefs()));
        assertEquals("1", TestData.prefs().getString("PrefTrackTimeInManualEntries", null));
        assertEquals("Acme", helper.fetchAllTopLevelItems().get(0).getName());
    }

    @Test
    public void aWrongEntryCountImportsNothing() throws Exception {
        // EntryCount says 2 while only one entry follows. The return value is not checked here,
        // only that no entry was stored.
        helper.loadEntriesFromXml(file("<TimeEntries><Version>2</Version><EntryCount>2</EntryCount>"
                + entry("<Minutes>90</Minutes>") + "</TimeEntries>"), TestData.prefs());
        assertTrue(helper.getAllEntries(null, null).isEmpty());
    }
}
