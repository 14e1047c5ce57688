/*
 * Exercises the day view of time entries together with the entry editor it launches, on the two
 * entries made in setUp. A test acts on the view and uses openEditor to build the real editor from
 * the intent the view started. It then drives the editor's buttons and dialogs, and returnFrom
 * hands the result back to the view. Checks read either the view's table text through rows() or
 * the database through the helper. Covered are day navigation, manual and hours-only entries,
 * overlap prompts that move a start or end time, the hours dialog's borrowing and carrying,
 * deleting, splitting and stopping a running entry.
 */
package com.syrotia.android.mytimetracker.entry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The day view and the entry editor, joined as the app joins them: the view starts the editor
 * and stores what it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEntriesTest {

    /**
     * Shared by setUp and the tests to seed entries and to read back what the editor and view
     * stored.
     */
    private TimeTrackerHelper helper;

    /**
     * Replaced by each showDay call, so rows() and row() always read the most recently built view.
     */
    private TimeTrackerViewEntriesActivity view;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
        // Two entries on the test day: Acme/Site/Paint from 9:00 to 10:30, and Beta, with no job
        // or task, from 11:00 to 12:00; the gap between them lets overlap tests move into or
        // across either one.
        helper.saveTimeEntry(TestData.entry("Acme", "Site", "Paint", "20",
                TestData.at(2026, 0, 5, 9, 0), TestData.at(2026, 0, 5, 10, 30)));
        helper.saveTimeEntry(TestData.entry("Beta", null, null, "30",
                TestData.at(2026, 0, 5, 11, 0), TestData.at(2026, 0, 5, 12, 0)));
        showDay(TestData.at(2026, 0, 5, 0, 0));
    }

    private void showDay(Date day) {
        // The date preference is written before the activity is built, so the new view opens on
        // that day.
        TestData.prefs().edit().putLong("CurrentViewEntryDate", day.getTime()).commit();
        view = Robolectric.buildActivity(TimeTrackerViewEntriesActivity.class).setup().get();
    }

    private List<String> rows() {
        // Each timed entry gives seven strings in order: top, second, third, start, "to", end and
        // hours, with "" for a missing level; the setUp day gives 14.
        return TestData.texts(view.findViewById(R.id.reportTable));
    }

    /** Each entry is a row followed by a divider. */
    private View row(int index) {
        return ((ViewGroup) view.findViewById(R.id.reportTable)).getChildAt(2 * index);
    }

    private EditEntryActivity openEditor() {
        // The view starts the editor itself; building the editor from that same intent gives it
        // whatever entry the view put in the extras.
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(EditEntryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditEntryActivity.class, intent).setup().get();
    }

    /** Hands the editor's result back to the view, as the system does when the editor finishes. */
    private void returnFrom(EditEntryActivity editor) {
        // The finishing check comes first, so an editor still waiting on a dialog fails here
        // instead of handing back an incomplete result.
        assertTrue(editor.isFinishing());
        shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent,
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Sets the time picker that just opened, and accepts it before the looper runs: under
     * Robolectric a picker shown a second time takes back its earlier hour once the looper runs.
     */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    private static void swipe(View target, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A down, a move at the midpoint and an up 40 ms later, all at y 100; from x 300 to 50 is
        // a leftward swipe, from 50 to 300 a rightward one.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void showsTheDayAndMovesBetweenDays() {
        // The first entry spans 90 minutes, shown as 1.5 hours; the second spans 60 minutes, shown
        // as 1.0.
        assertEquals(Arrays.asList("Acme", "Site", "Paint", "9:00 AM", "to", "10:30 AM", "1.5",
                "Beta", "", "", "11:00 AM", "to", "12:00 PM", "1.0"), rows());

        // Next moves one day on; that day has no entries, and previous returns to the 14 strings
        // from setUp.
        view.findViewById(R.id.nextBtn).performClick();
        assertEquals("Tuesday, January 6, 2026", ((android.widget.Button) view.findViewById(R.id.todayBtn)).getText());
        assertTrue(rows().isEmpty());
        view.findViewById(R.id.previousBtn).performClick();
        assertEquals(14, rows().size());

        // A leftward swipe on the scroll view also advances one day, and the rightward swipe after
        // it goes back.
        swipe(view.findViewById(R.id.reportTableScrollView), 300, 50);
        assertEquals("Tuesday, January 6, 2026", ((android.widget.Button) view.findViewById(R.id.todayBtn)).getText());
        swipe(view.findViewById(R.id.reportTableScrollView), 50, 300);

        view.findViewById(R.id.todayBtn).performClick();
        DatePickerDialog picker = (DatePickerDialog) TestData.latestDialog();
        // Months are zero-based as in Calendar, so month 0 with day 4 is the Sunday before the
        // test day; accepting stores that day's midnight in the date preference.
        picker.updateDate(2026, 0, 4);
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sunday, January 4, 2026", ((android.widget.Button) view.findViewById(R.id.todayBtn)).getText());
        assertEquals(TestData.at(2026, 0, 4, 0, 0).getTime(), TestData.prefs().getLong("CurrentViewEntryDate", 0));
    }

    @Test
    public void addsAManualEntryWithTheCurrentActivity() {
        // Only the top level and the rate are set, so the new entry shows "" for job and task.
        TestData.prefs().edit().putString("CurrentTop", "Gamma").putString("CurrentHourlyRate", "40").commit();
        view.findViewById(R.id.newManualBtn).performClick();
        EditEntryActivity editor = openEditor();

        editor.findViewById(R.id.startTimeBtn).performClick();
        // A 13:00 start plus two clicks on the hours plus button (child 1) gives two hours, so the
        // entry runs from 1:00 PM to 3:00 PM at 2.0 hours and follows the setUp rows as strings 14
        // to 20.
        setTime(13, 0);
        editor.findViewById(R.id.hoursOnlyBtn).performClick();
        android.app.Dialog hours = TestData.latestDialog();
        ViewGroup hourPicker = hours.findViewById(R.id.hoursWorked);
        hourPicker.getChildAt(1).performClick();
        hourPicker.getChildAt(1).performClick();
        hours.findViewById(R.id.setBtn).performClick();
        editor.findViewById(R.id.saveBtn).performClick();
        returnFrom(editor);

        assertEquals(Arrays.asList("Gamma", "", "", "1:00 PM", "to", "3:00 PM", "2.0"), rows().subList(14, 21));
    }

    @Test
    public void hoursOnlyEntriesStartAtMidnight() {
        // With this preference at "3" the editor shows the track-time check box but hides the
        // start and end box, so only hours are entered.
        TestData.prefs().edit().putString("PrefTrackTimeInManualEntries", "3").commit();
        view.findViewById(R.id.newManualBtn).performClick();
        EditEntryActivity editor = openEditor();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.trackTimeCheckBox).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.trackTimeBox).getVisibility());

        editor.findViewById(R.id.hoursOnlyBtn).performClick();
        android.app.Dialog hours = TestData.latestDialog();
        ((ViewGroup) hours.findViewById(R.id.hoursWorked)).getChildAt(1).performClick();
        hours.findViewById(R.id.setBtn).performClick();
        // Leaving with back still ends with a result that stores the entry, as the database read
        // below shows.
        editor.onBackPressed();
        returnFrom(editor);

        TimeEntry saved = helper.getAllEntries(null, null).get(0);
        // With no times, the start is the day's midnight and one plus click gives 60 minutes; the
        // row has four cells (top, second, third, hours) and no time cells.
        assertEquals(TestData.at(2026, 0, 5, 0, 0), saved.getStartTime());
        assertEquals(60, saved.getMinutes());
        assertEquals(Arrays.asList("None", "", "", "1.0"), rows().subList(0, 4));
    }

    @Test
    public void editingIntoAnotherEntryOffersToMoveTheStart() {
        // Row 1 is Beta, 11:00 to 12:00; a 10:00 start overlaps Acme, which ends at 10:30.
        row(1).performClick();
        EditEntryActivity editor = openEditor();
        editor.findViewById(R.id.startTimeBtn).performClick();
        setTime(10, 0);

        editor.findViewById(R.id.saveBtn).performClick();
        // Saving an overlap keeps the editor open and asks first; the offer names Acme's end,
        // 10:30 AM, as the new start.
        assertFalse(editor.isFinishing());
        assertTrue(TestData.texts(TestData.latestDialog().getWindow().getDecorView()).get(0)
                .contains("moving the start time to 10:30 AM"));
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting changes the start but does not save, so a second save is needed; the stored
        // Beta then runs from 10:30 to 12:00, 90 minutes.
        editor.findViewById(R.id.saveBtn).performClick();
        returnFrom(editor);

        TimeEntry moved = helper.getAllEntries(null, null).get(1);
        assertEquals("Beta", moved.getEntryActivity().getTop());
        assertEquals(TestData.at(2026, 0, 5, 10, 30), moved.getStartTime());
        assertEquals(90, moved.getMinutes());
    }

    @Test
    public void hourDialogBorrowsAndCarriesMinutes() {
        row(0).performClick();
        EditEntryActivity editor = openEditor();
        editor.findViewById(R.id.hoursOnlyBtn).performClick();
        android.app.Dialog hours = TestData.latestDialog();
        // Each picker's children are its label, plus (1), value (2) and minus (3), as the text
        // list below shows.
        ViewGroup hourPicker = hours.findViewById(R.id.hoursWorked);
        ViewGroup minutePicker = hours.findViewById(R.id.minutesWorked);
        // Row 0 lasts 1:30; 30 minus clicks bring the minutes to 0 and the 31st borrows an hour,
        // giving 0 hours 59 minutes.
        for (int i = 0; i < 31; i++) {
            minutePicker.getChildAt(3).performClick();
        }
        assertEquals(Arrays.asList("Allocated Time", "Hours", "+", "0", "-", "Minutes", "+", "59", "-"),
                TestData.texts(hourPicker.getRootView()).subList(0, 9));
        // One plus on 59 minutes carries into the hours, giving 1 hour 0 minutes, which the button
        // shows as 1.0.
        minutePicker.getChildAt(1).performClick();
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(TestData.texts(hourPicker).get(2),
                TestData.texts(minutePicker).get(2)));
        hours.findViewById(R.id.setBtn).performClick();
        assertEquals("1.0", ((android.widget.Button) editor.findViewById(R.id.hoursOnlyBtn)).getText());
    }

    @Test
    public void hourDialogReopensOnTheEntrysDuration() {
        row(0).performClick();
        EditEntryActivity editor = openEditor();
        editor.findViewById(R.id.hoursOnlyBtn).performClick();
        // Cancelling the first showing leaves the entry unchanged.
        TestData.latestDialog().findViewById(R.id.cancelBtn).performClick();
        editor.findViewById(R.id.endTimeBtn).performClick();
        // With the end at 10:15 the entry lasts 1:15, and the reopened dialog starts from that
        // instead of the earlier 1:30.
        setTime(10, 15);

        editor.findViewById(R.id.hoursOnlyBtn).performClick();
        android.app.Dialog hours = TestData.latestDialog();
        ViewGroup hourPicker = hours.findViewById(R.id.hoursWorked);
        ViewGroup minutePicker = hours.findViewById(R.id.minutesWorked);
        assertEquals(Arrays.asList("1", "15"), Arrays.asList(TestData.texts(hourPicker).get(2), TestData.texts(minutePicker).get(2)));
        // The pickers read here belong to the dialog shown before, so these checks need the same
        // dialog to be reused; a plus to 2 followed by cancel must leave 1 on the next showing.
        hourPicker.getChildAt(1).performClick();
        hours.findViewById(R.id.cancelBtn).performClick();
        editor.findViewById(R.id.hoursOnlyBtn).performClick();
        assertEquals("1", TestData.texts(hourPicker).get(2));
    }

    /** The text of the latest dialog and the times that Accept gives. */
    private static String accept(EditEntryActivity editor) {
        editor.findViewById(R.id.saveBtn).performClick();
        String offered = TestData.texts(TestData.latestDialog().getWindow().getDecorView()).toString();
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        // The regex keeps only the "moving the … time to …" phrase up to its full stop, then
        // appends the start and end buttons' text, e.g. "moving the end time to 3:00 PM: 1:00
        // PM-3:00 PM".
        return offered.replaceAll(".*(moving the .*time to [^.]*)\\..*", "$1") + ": "
                + ((android.widget.Button) editor.findViewById(R.id.startTimeBtn)).getText() + "-"
                + ((android.widget.Button) editor.findViewById(R.id.endTimeBtn)).getText();
    }

    @Test
    public void acceptingAMoveAppliesOnlyWhatTheDialogOffered() {
        // Gamma (13:00 to 14:00) and Delta (15:00 to 16:00) are added and the view is rebuilt, so
        // row 2 is Gamma.
        helper.saveTimeEntry(TestData.entry("Gamma", null, null, "0", TestData.at(2026, 0, 5, 13, 0), TestData.at(2026, 0, 5, 14, 0)));
        helper.saveTimeEntry(TestData.entry("Delta", null, null, "0", TestData.at(2026, 0, 5, 15, 0), TestData.at(2026, 0, 5, 16, 0)));
        showDay(TestData.at(2026, 0, 5, 0, 0));
        row(2).performClick();
        EditEntryActivity editor = openEditor();
        editor.findViewById(R.id.startTimeBtn).performClick();
        setTime(11, 30);
        editor.findViewById(R.id.saveBtn).performClick();
        // An 11:30 start overlaps Beta; the offer is declined, and the test goes on editing in the
        // same editor.
        TestData.answer(DialogInterface.BUTTON_NEGATIVE);

        editor.findViewById(R.id.startTimeBtn).performClick();
        setTime(13, 0);
        editor.findViewById(R.id.endTimeBtn).performClick();
        setTime(15, 30);
        // A 13:00 start clashes with nothing, but a 15:30 end runs into Delta at 15:00, so only
        // the end moves and the start stays at 1:00 PM.
        assertEquals("moving the end time to 3:00 PM: 1:00 PM-3:00 PM", accept(editor));

        editor.findViewById(R.id.startTimeBtn).performClick();
        setTime(10, 0);
        editor.findViewById(R.id.endTimeBtn).performClick();
        setTime(10, 45);
        // A 10:00 start overlaps Acme, which ends at 10:30, while a 10:45 end clashes with
        // nothing, so only the start moves to 10:30 and the end stays at 10:45.
        assertEquals("moving the start time to 10:30 AM: 10:30 AM-10:45 AM", accept(editor));
    }

    @Test
    public void editorDeletesTheEntry() {
        row(0).performClick();
        EditEntryActivity editor = openEditor();
        editor.findViewById(R.id.deleteBtn).performClick();
        // The delete is confirmed in a dialog; once the result is back, Beta is the first row and
        // one entry remains.
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        returnFrom(editor);
        assertEquals("Beta", rows().get(0));
        assertEquals(1, helper.getAllEntries(null, null).size());
    }

    @Test
    public void contextMenuDeletesAnEntry() {
        // The context menu acts in the view itself, with no editor and no result to hand back.
        TestData.contextMenu(row(0), "Delete Entry");
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Beta", "", "", "11:00 AM", "to", "12:00 PM", "1.0"), rows());

        // An entry without times is finished, so deleting it stops nothing.
        TimeEntry hoursOnly = TestData.entry("Gamma", null, null, "0", TestData.at(2026, 0, 5, 0, 0), null);
        hoursOnly.setTrackActualTimes(false);
        hoursOnly.setMinutes(60);
        helper.saveTimeEntry(hoursOnly);
        showDay(TestData.at(2026, 0, 5, 0, 0));
        TestData.contextMenu(row(0), "Delete Entry");
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        // Back ends the view with a result; for an entry that was not running, the StoppedIds
        // extra is absent.
        view.onBackPressed();
        assertEquals(null, shadowOf(view).getResultIntent().getLongArrayExtra("StoppedIds"));
    }

    @Test
    public void contextMenuSplitsAnEntry() {
        TestData.contextMenu(row(0), "Split Entry");
        android.app.Dialog split = TestData.latestDialog();
        // The summary shows the entry's bounds, 9:00 to 10:30.
        assertEquals("9:00a and 10:30a", ((android.widget.TextView) split.findViewById(R.id.splitSummaryHours)).getText());
        ((ViewGroup) split.findViewById(R.id.hoursWorked)).getChildAt(3).performClick();
        // One click on child 3, the hours minus, leaves 30 minutes for the first part, so Acme
        // splits at 9:30 into 0.5 and 1.0 hours.
        split.findViewById(R.id.setBtn).performClick();

        assertEquals(Arrays.asList("Acme", "Site", "Paint", "9:00 AM", "to", "9:30 AM", "0.5",
                "Acme", "Site", "Paint", "9:30 AM", "to", "10:30 AM", "1.0"), rows().subList(0, 14));

        // Acme now fills rows 0 and 1, so Beta is row 2; the split dialog from the first split is
        // read again, so the same dialog must be shown again with Beta's bounds.
        TestData.contextMenu(row(2), "Split Entry");
        assertEquals("Split Time Entry", TestData.texts(split.getWindow().getDecorView()).get(0));
        assertEquals("11:00a and 12:00p", ((android.widget.TextView) split.findViewById(R.id.splitSummaryHours)).getText());
        ((ViewGroup) split.findViewById(R.id.minutesWorked)).getChildAt(3).performClick();
        // One click on the minutes minus leaves 59 minutes for the first part: 11:00 to 11:59
        // shows 1.0 hours, and the one-minute rest shows 0.0.
        split.findViewById(R.id.setBtn).performClick();
        assertEquals(Arrays.asList("Beta", "", "", "11:00 AM", "to", "11:59 AM", "1.0",
                "Beta", "", "", "11:59 AM", "to", "12:00 PM", "0.0"), rows().subList(14, 28));
    }

    @Test
    public void stopsARunningEntryAndReportsIt() {
        // The running entry starts two hours before the real clock and has no end; the view shows
        // the day of that start, so the entry is listed even near midnight.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -2);
        long id = helper.createEntry(TestData.entry("Acme", null, null, "0", start.getTime(), null));
        showDay(start.getTime());
        // A running entry has no end time, which the view shows as "N/A".
        assertTrue(rows().contains("N/A"));

        row(0).performClick();
        // Clicking a running entry first asks to stop it; accepting sets its end time in the
        // database and then opens the editor on it.
        TestData.answer(DialogInterface.BUTTON_POSITIVE);
        EditEntryActivity editor = openEditor();
        assertNotNull(helper.fetchEntry(id).getEndTime());
        assertEquals("Acme", ((android.widget.TextView) editor.findViewById(R.id.trackingText1)).getText());

        view.onBackPressed();
        // The stopped entry's id comes back in the StoppedIds extra when the view finishes.
        assertArrayEquals(new long[] { id }, shadowOf(view).getResultIntent().getLongArrayExtra("StoppedIds"));
    }
}
