/*
 * Drives TimeTrackerPreferencesActivity by clicking its preference rows over a fixed tree of
 * items. It holds one finished 9:00–10:30 entry and one open entry for Beta. Export asks for
 * storage permission first. A full export, delete and import must bring back the same items,
 * entries and preferences, and the view screen must show them. Other tests cover import with or
 * without deleting first, a missing export file, the two separate deletes, how the level name
 * feeds preference summaries, and how resolution and theme settings reach the entries view.
 */
package com.syrotia.android.mytimetracker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.util.TypedValue;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.entry.TimeTrackerViewEntriesActivity;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Holds an ampersand, quotes and angle brackets, so the export has to escape the name for it
     * to come back equal.
     */
    private static final String CLIENT = "Tom & \"Jerry\" <Co>";

    private TimeTrackerHelper helper;

    private TimeTrackerPreferencesActivity screen;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
        long tom = helper.createItem(TestData.item(1, CLIENT, 50, 0, false));
        long site = helper.createItem(TestData.item(2, "Site", 0, tom, true));
        helper.createItem(TestData.item(3, "Paint", 70, site, false));
        helper.createItem(TestData.item(3, "Prime", 0, site, true));
        helper.createItem(TestData.item(1, "Beta", 30, 0, false));
        // One finished 90-minute entry for CLIENT, Site and Paint at rate 70.
        helper.saveTimeEntry(TestData.entry(CLIENT, "Site", "Paint", "70", TestData.at(2026, 0, 5, 9, 0), TestData.at(2026, 0, 5, 10, 30)));
        // createEntry with no end leaves an open Beta entry; after import, CurrentId must point to
        // this active entry.
        helper.createEntry(TestData.entry("Beta", null, null, "30", TestData.at(2026, 0, 5, 11, 0), null));
        // These preferences let the delete tests check which stored state each delete clears.
        TestData.prefs().edit().putString("CurrentTop", "Beta").putLong("CurrentIdCount", 1).commit();
        screen = Robolectric.buildActivity(TimeTrackerPreferencesActivity.class).setup().get();
    }

    /** Clicks a preference as its row on the screen is clicked. */
    private void click(String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                root.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Flattens the item tree into indented lines of name, rate and use-parent flag, so the tree
     * before and after a round trip compares as one list.
     */
    private List<String> itemTree() {
        List<String> tree = new ArrayList<String>();
        for (Item top : helper.fetchAllTopLevelItems()) {
            tree.add(top.getName() + " " + top.getHourlyRate());
            for (Item second : helper.fetchAllSecondLevelItemsForParent(top.getId())) {
                tree.add("  " + second.getName() + " " + second.getHourlyRate() + " " + second.isUseParentHourlyRate());
                for (Item third : helper.fetchAllThirdLevelItemsForParent(second.getId())) {
                    tree.add("    " + third.getName() + " " + third.getHourlyRate() + " " + third.isUseParentHourlyRate());
                }
            }
        }
        return tree;
    }

    /**
     * One line per entry: top item, start in milliseconds, end (null for the open entry), minutes,
     * rate and whether actual times are tracked.
     */
    private List<String> entries() {
        List<String> shown = new ArrayList<String>();
        for (TimeEntry e : helper.getAllEntries(null, null)) {
            shown.add(e.getEntryActivity().getTop() + "|" + e.getStartTime().getTime() + "|" + e.getEndTime()
                    + "|" + e.getMinutes() + "|" + e.getEntryActivity().getRate() + "|" + e.isTrackActualTimes());
        }
        return shown;
    }

    @Test
    public void exportDeleteAndImportGiveBackTheSameData() {
        // Non-default level name and resolution values, which the import must restore after they
        // are changed below.
        TestData.prefs().edit().putString("TopLevelName", "R&D").putString("PrefTimeResolution", "7").commit();
        List<String> items = itemTree();
        List<String> entries = entries();

        // Without the permission, the first export only asks for it and shows no toast.
        click("exportAll");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getLatestToast());
        // Once the rationale flag is set, export shows the permission toast and writes no file.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click("exportAll");
        assertEquals("Please enable storage permission to import/export", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "myTimeTracker/export/prefs.xml").exists());
        // After the grant, export writes its files under myTimeTracker/export on external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("exportAll");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "myTimeTracker/export/entries.xml").exists());

        click("deleteAll");
        assertTrue(helper.fetchAllTopLevelItems().isEmpty());
        assertTrue(helper.getAllEntries(null, null).isEmpty());
        // The preferences are changed after the delete so that only the import can bring back the
        // exported values.
        TestData.prefs().edit().putString("TopLevelName", "Other").putString("PrefTimeResolution", "3").commit();

        click("importAll");
        assertEquals("Entries have been imported successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(items, itemTree());
        assertEquals(entries, entries());
        assertEquals("R&D", TestData.prefs().getString("TopLevelName", null));
        assertEquals("7", TestData.prefs().getString("PrefTimeResolution", null));
        // The imported open entry gets a new id, and CurrentId is set to it.
        assertEquals(helper.fetchAllActiveEntries().get(0).getId(), TestData.prefs().getLong("CurrentId", 0));
        TestData.prefs().edit().putLong("CurrentViewEntryDate", TestData.at(2026, 0, 5, 0, 0).getTime()).commit();
        TimeTrackerViewEntriesActivity view = Robolectric.buildActivity(TimeTrackerViewEntriesActivity.class).setup().get();
        // Items 3 to 6 of the report table are the restored entry's times and its 90 minutes shown
        // at resolution 7.
        assertEquals(Arrays.asList("9:00 AM", "to", "10:30 AM", "1h30"),
                TestData.texts(view.findViewById(R.id.reportTable)).subList(3, 7));
    }

    @Test
    public void importCanDeleteTheEntriesFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("exportEntries");
        click("importEntries");
        // Importing without deleting first adds the two exported entries next to the two in place,
        // giving 4.
        assertEquals(4, helper.getAllEntries(null, null).size());

        TestData.prefs().edit().putBoolean("importDeleteFirst", true).commit();
        click("importEntries");
        // With importDeleteFirst on, the entries are cleared before import, leaving the 2 from the
        // file.
        assertEquals(2, helper.getAllEntries(null, null).size());
    }

    @Test
    public void importFromAMissingFileFails() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No export was made, so the import fails with the error toast, and the two existing
        // entries are left as they were.
        click("importEntries");
        assertEquals("Sorry, My Time Tracker has run into issues importing entries.  Please contact the devs.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, helper.getAllEntries(null, null).size());
    }

    @Test
    public void deletesActivitiesAndEntries() {
        // Deleting activities removes every item and CurrentTop but leaves both entries.
        click("deleteActivities");
        assertTrue(helper.fetchAllTopLevelItems().isEmpty());
        assertFalse(TestData.prefs().contains("CurrentTop"));
        assertEquals(2, helper.getAllEntries(null, null).size());

        // Deleting entries clears them and removes CurrentIdCount.
        click("deleteEntries");
        assertTrue(helper.getAllEntries(null, null).isEmpty());
        assertFalse(TestData.prefs().contains("CurrentIdCount"));
    }

    @Test
    public void levelNamesShowInSummariesAndReset() {
        assertEquals("Currently: Client", screen.findPreference("TopLevelName").getSummary());
        // Calls the change listener directly, so the summary updates even though the value is
        // never written.
        screen.findPreference("TopLevelName").getOnPreferenceChangeListener()
                .onPreferenceChange(screen.findPreference("TopLevelName"), "Project");
        assertEquals("Currently: Project", screen.findPreference("TopLevelName").getSummary());
        // The manage summary puts the new top-level name in front of the Job and Task level names.
        assertEquals("Add or change Project, Job, and Task items.", screen.findPreference("manageCodesPref").getSummary());

        // Resetting the levels writes "Client" back and refreshes the summary.
        click("defaultLevelsPref");
        assertEquals("Client", TestData.prefs().getString("TopLevelName", null));
        assertEquals("Currently: Client", screen.findPreference("TopLevelName").getSummary());

        click("manageCodesPref");
        assertEquals(ManageItemsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsChangeWhatTheAppShows() {
        ((ListPreference) screen.findPreference("PrefTimeResolution")).setValue("7");
        ((ListPreference) screen.findPreference("UserPreferredTheme")).setValue("Light");
        TestData.prefs().edit().putLong("CurrentViewEntryDate", TestData.at(2026, 0, 5, 0, 0).getTime()).commit();

        TimeTrackerViewEntriesActivity view = Robolectric.buildActivity(TimeTrackerViewEntriesActivity.class).setup().get();

        // Resolution 7 shows the 90-minute entry as "1h30".
        assertEquals("1h30", TestData.texts(view.findViewById(R.id.reportTable)).get(6));
        TypedValue inactive = new TypedValue();
        view.getTheme().resolveAttribute(R.attr.tabInactiveColor, inactive, true);
        // The Light theme's tabInactiveColor resolves to this value in the view's theme.
        assertEquals(0xFFE0E0E0, inactive.data);
    }
}
