/*
 * Drives TimeTrackerActivity through Robolectric against a fresh database for each test. The tests
 * cover choosing an activity, starting and stopping a recording with its notification, a stop
 * refused for overlap, and an entry stopped on the entries screen. Each test reads back
 * preferences, database rows and visible texts to check the screen's effects.
 */
package com.syrotia.android.mytimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeTrackerActivityTest {

    private TimeTrackerHelper helper;

    @Before
    public void setUp() throws Exception {
        // freshDatabase reopens the database on this test's application, and the helper works on
        // that same database.
        helper = new TimeTrackerHelper(TestData.freshDatabase());
    }

    @Test
    public void choosingAnActivitySavesAndShowsIt() {
        // There is one item per level, so pressing save without choosing keeps the client, job and
        // task. The expected rate is the task's own 70 rather than the client's 50.
        long client = helper.createItem(TestData.item(1, "Acme", 50, 0, false));
        long job = helper.createItem(TestData.item(2, "Site", 0, client, true));
        helper.createItem(TestData.item(3, "Paint", 70, job, false));
        TimeTrackerActivity activity = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();

        activity.findViewById(R.id.chooseCodeBtn).performClick();
        // Idling lets the fragment transaction commit, so the dialog exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.saveCodeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Acme", TestData.prefs().getString("CurrentTop", null));
        assertEquals("Site", TestData.prefs().getString("CurrentSecond", null));
        assertEquals("Paint", TestData.prefs().getString("CurrentThird", null));
        assertEquals("70.0", TestData.prefs().getString("CurrentHourlyRate", null));
        assertTrue(TestData.texts(activity.getWindow().getDecorView()).containsAll(List.of("Acme", "Site", "Paint")));
    }

    @Test
    public void startAndStopRecordAnEntry() {
        TestData.prefs().edit().putString("CurrentTop", "Acme").putString("CurrentSecond", "Site")
                .putBoolean("AllowNoTimeEntries", true).commit();
        TimeTrackerActivity activity = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        activity.findViewById(R.id.startStopBtn).performClick();
        List<TimeEntry> running = helper.fetchAllActiveEntries();
        assertEquals(1, running.size());
        assertEquals(running.get(0).getId(), TestData.prefs().getLong("CurrentId", 0));
        // 1 is the notification id used for recording.
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertTrue(TestData.texts(activity.getWindow().getDecorView()).contains("Stop"));

        activity.findViewById(R.id.startStopBtn).performClick();
        List<TimeEntry> entries = helper.getAllEntries(null, null);
        assertEquals(1, entries.size());
        assertEquals("Acme", entries.get(0).getEntryActivity().getTop());
        assertNotNull(entries.get(0).getEndTime());
        assertFalse(TestData.prefs().contains("CurrentId"));
        // The count went from 1 to 0 on stop, which cancels the notification.
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(TestData.texts(activity.getWindow().getDecorView()).contains("Not recording"));
    }

    @Test
    public void stopIsRefusedWhileTheEntryOverlapsAnother() {
        // The Beta entry runs from an hour ago to an hour ahead, so it covers the running entry's
        // start and forces the overlap.
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        TimeTrackerActivity activity = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();
        activity.findViewById(R.id.startStopBtn).performClick();
        helper.createEntry(TestData.entry("Beta", null, null, "0", hourAgo.getTime(), inAnHour.getTime()));

        activity.findViewById(R.id.startStopBtn).performClick();

        assertEquals("This entry overlaps another entry and is still running.", ShadowToast.getTextOfLatestToast());
        // The refused stop leaves one active entry, and the button still shows Stop.
        assertEquals(1, helper.fetchAllActiveEntries().size());
        assertTrue(TestData.texts(activity.getWindow().getDecorView()).contains("Stop"));
    }

    @Test
    public void entriesStoppedInTheListAreNoLongerRunning() {
        TimeTrackerActivity activity = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();
        activity.findViewById(R.id.startStopBtn).performClick();
        long id = TestData.prefs().getLong("CurrentId", 0);

        activity.findViewById(R.id.entriesBtn).performClick();
        // The result is built here with the running id under StoppedIds. It is delivered for the
        // intent the entries button started, so the request code matches.
        Intent result = new Intent().putExtra("StoppedIds", new long[] { id });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);

        assertFalse(TestData.prefs().contains("CurrentId"));
        // The default of -1 tells a missing key from 0; the count fell from 1 to 0.
        assertEquals(0, TestData.prefs().getLong("CurrentIdCount", -1));
    }
}
