package com.syrotia.android.mytimetracker.entry;

import static org.junit.Assert.assertEquals;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewEntriesTest {

    private TimeTrackerHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
    }

    @Test
    public void showsTheEntriesOfTheViewedDay() {
        helper.saveTimeEntry(TestData.entry("Acme", "Site", "Paint", "20",
                TestData.at(2026, 0, 5, 9, 0), TestData.at(2026, 0, 5, 10, 30)));
        TestData.prefs().edit().putLong("CurrentViewEntryDate", TestData.at(2026, 0, 5, 0, 0).getTime()).commit();

        TimeTrackerViewEntriesActivity activity = Robolectric.buildActivity(TimeTrackerViewEntriesActivity.class).setup().get();

        assertEquals(Arrays.asList("Acme", "Site", "Paint", "9:00 AM", "to", "10:30 AM", "1.5"),
                TestData.texts(activity.findViewById(R.id.reportTable)));
    }
}
