package com.syrotia.android.mytimetracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.db.TimeTrackerDbAdapter;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.TimeEntry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Test helpers: a fresh database per test, and entries on a given day.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * The adapter is a process-wide singleton that keeps the first context; each Robolectric test
     * has a new application, so the old instance is dropped and the database opened on the new
     * one, as the launcher does in the app.
     */
    public static Application freshDatabase() throws Exception {
        Field instance = TimeTrackerDbAdapter.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        TimeTrackerDbAdapter old = (TimeTrackerDbAdapter) instance.get(null);
        if (old != null) {
            old.close();
        }
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        TimeTrackerDbAdapter.getHelper(app).getWritableDatabase();
        return app;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        for (TextView text : textViews(view, new ArrayList<TextView>())) {
            out.add(text.getText().toString());
        }
        return out;
    }

    /** The visible text views under a view, in layout order. */
    public static List<TextView> textViews(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Runs what the main looper has queued, as the app's dialogs and spinners need. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Long-clicks a row and picks the context menu item with the given title. */
    public static void contextMenu(View row, String title) {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) latestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Clicks a button of the latest alert dialog. */
    public static void answer(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    /** A time on the given day. */
    public static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    public static TimeEntry entry(String top, String second, String third, String rate, Date start, Date end) {
        TimeEntry entry = new TimeEntry();
        entry.setEntryActivity(new EntryActivity(top, second, third, new BigDecimal(rate)));
        entry.setStartTime(start);
        entry.setEndTime(end);
        entry.setTrackActualTimes(true);
        return entry;
    }

    public static Item item(int type, String name, double rate, long parentId, boolean useParentRate) {
        Item item = new Item();
        item.setType(type);
        item.setName(name);
        item.setHourlyRate(rate);
        item.setParentId(parentId);
        item.setUseParentHourlyRate(useParentRate);
        return item;
    }
}
