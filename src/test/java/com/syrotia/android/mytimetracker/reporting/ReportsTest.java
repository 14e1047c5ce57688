/*
 * Builds TimeTrackerViewActivity on four seeded entries and checks the daily, weekly and monthly
 * report tabs by the text of their tables, their navigation buttons and the CSV files their share
 * actions write. The ReportTabsShadows classes in @Config let the real tab host run and start each
 * tab's activity. tab() then fetches that activity from the LocalActivityManager by the current
 * tab's tag. setUp points all three report dates at the same Monday and turns on earnings. Tests
 * that change a preference build a new activity so the reports read it.
 */
package com.syrotia.android.mytimetracker.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three report tabs of TimeTrackerViewActivity on entries over several days, activities and
 * rates, with earnings shown and weeks starting on Monday.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ReportTabsShadows.RealTabHost.class, ReportTabsShadows.RealTabSpec.class,
        ReportTabsShadows.RealTabActivity.class, ReportTabsShadows.EmbeddingActivityManager.class })
public class ReportsTest {

    // Rebuilt by tests that change preferences after setUp, so tab() reads the new activity.
    private TimeTrackerViewActivity reports;

    private TimeTrackerHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
        // Rounded to 6 minutes: 92 -> 90, 50 -> 48, 40 -> 42, 60 -> 60.
        helper.saveTimeEntry(TestData.entry("Acme", "Site", "Paint", "25", TestData.at(2026, 0, 5, 9, 0), TestData.at(2026, 0, 5, 10, 32)));
        helper.saveTimeEntry(TestData.entry("Acme", "Site", "Paint", "25", TestData.at(2026, 0, 6, 9, 0), TestData.at(2026, 0, 6, 9, 50)));
        // Beta's 33.33 rate makes its earnings show rounding to cents.
        helper.saveTimeEntry(TestData.entry("Beta", null, null, "33.33", TestData.at(2026, 0, 5, 11, 0), TestData.at(2026, 0, 5, 11, 40)));
        helper.saveTimeEntry(TestData.entry("Beta", null, null, "33.33", TestData.at(2026, 0, 20, 11, 0), TestData.at(2026, 0, 20, 12, 0)));
        long day = TestData.at(2026, 0, 5, 0, 0).getTime();
        // PrefStartOfWeek "2" equals Calendar.MONDAY, so weeks run from the seeded Monday to the
        // Sunday after.
        TestData.prefs().edit().putLong("CurrentViewDailyReportDate", day).putLong("CurrentViewWeeklyReportDate", day)
                .putLong("CurrentViewMonthlyReportDate", day).putBoolean("ShowEstimatedEarnings", true)
                .putString("PrefStartOfWeek", "2").commit();
        reports = Robolectric.buildActivity(TimeTrackerViewActivity.class).setup().get();
    }

    private Activity tab(int index) {
        // Selecting the tab makes the real TabHost start its activity through the embedding
        // shadow, which keeps it under the tab's tag for getActivity.
        reports.getTabHost().setCurrentTab(index);
        return reports.getLocalActivityManager().getActivity(reports.getTabHost().getCurrentTabTag());
    }

    private static List<String> table(Activity report, int id) {
        return TestData.texts(report.findViewById(id));
    }

    @Test
    public void dailyReportTotalsTheDay() {
        Activity daily = tab(0);
        // Acme's 90 rounded minutes are 1.5 hours at 25, or $37.50; Beta's 42 minutes are 0.7
        // hours, and 0.7 × 33.33 = 23.331 shows as $23.33; the totals are 2.2 hours and $60.83.
        assertEquals(Arrays.asList("Activity", "Hours", "Earnings", "Acme", "Site", "Paint", "1.5", "$37.50",
                "Beta", "", "", "0.7", "$23.33", "Totals", "2.2", "$60.83"), table(daily, R.id.reportTable));
        // The selected tab's background colour must differ from that of the next tab.
        int activeColor = ((ColorDrawable) reports.getTabWidget().getChildAt(0).getBackground()).getColor();
        assertTrue(activeColor != ((ColorDrawable) reports.getTabWidget().getChildAt(1).getBackground()).getColor());

        daily.findViewById(R.id.nextBtn).performClick();
        daily.findViewById(R.id.nextBtn).performClick();
        // Two days on there are no entries: only the header and a totals row of 0.0 and "$0",
        // written without cents.
        assertEquals(Arrays.asList("Activity", "Hours", "Earnings", "Totals", "0.0", "$0"), table(daily, R.id.reportTable));
    }

    @Test
    public void earningsRoundToTheNearestCent() {
        // Half an hour at 33.33 is 16.665, which shows as $16.67.
        helper.saveTimeEntry(TestData.entry("Blue Co", null, null, "33.33", TestData.at(2026, 0, 7, 9, 0), TestData.at(2026, 0, 7, 9, 30)));
        Activity daily = tab(0);
        daily.findViewById(R.id.nextBtn).performClick();
        daily.findViewById(R.id.nextBtn).performClick();
        // Strings 3 to 7 skip the three header cells.
        assertEquals(Arrays.asList("Blue Co", "", "", "0.5", "$16.67"), table(daily, R.id.reportTable).subList(3, 8));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weeklyFiguresEachFitTheirCell() {
        // A long Wednesday entry, 8:00 to 18:15, gives the widest figures: 10.25 hours in a day
        // cell and sums above 300 dollars.
        helper.saveTimeEntry(TestData.entry("Acme", "Site", "Paint", "25", TestData.at(2026, 0, 7, 8, 0), TestData.at(2026, 0, 7, 18, 15)));
        TestData.prefs().edit().putString("PrefTimeResolution", "1").commit();
        reports = Robolectric.buildActivity(TimeTrackerViewActivity.class).setup().get();
        View table = tab(1).findViewById(R.id.weeklyReportTable);
        TestData.idle();
        List<Rect> taken = new ArrayList<Rect>();
        for (TextView cell : TestData.textViews(table, new ArrayList<TextView>())) {
            String shown = cell.getText().toString();
            // A cell may break lines only at its own newlines, as in "Wed\n7"; split with limit -1
            // keeps a trailing empty line in the count.
            assertEquals(shown + " wraps", shown.split("\n", -1).length, cell.getLineCount());
            for (int i = 0; i < cell.getLineCount(); i++) {
                // Each laid-out line must fit the cell's width inside its padding.
                assertTrue(shown + " is clipped", cell.getLayout().getLineWidth(i)
                        <= cell.getWidth() - cell.getTotalPaddingLeft() - cell.getTotalPaddingRight());
            }
            int[] at = new int[2];
            cell.getLocationInWindow(at);
            // Bounds are in window coordinates, so cells in different rows and columns are
            // compared on one plane; Rect.intersects does not count rectangles that only share an
            // edge.
            Rect bounds = new Rect(at[0], at[1], at[0] + cell.getWidth(), at[1] + cell.getHeight());
            for (Rect other : taken) {
                assertTrue(shown + " overlaps a neighbour", !Rect.intersects(bounds, other));
            }
            taken.add(bounds);
        }
        assertTrue(TestData.texts(table).containsAll(Arrays.asList("Wed\n7", "10.25", "13.25", "$312.50", "$337.50")));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void monthlyReportShowsEveryDayWhateverTheLocale() {
        helper.saveTimeEntry(TestData.entry("Acme", "Site", "Paint", "25", TestData.at(2026, 10, 1, 9, 0), TestData.at(2026, 10, 1, 10, 0)));
        // A single one-hour entry on the first of November at 25 an hour.
        TestData.prefs().edit().putString("PrefStartOfWeek", "0")
                .putLong("CurrentViewMonthlyReportDate", TestData.at(2026, 10, 1, 0, 0).getTime()).commit();
        reports = Robolectric.buildActivity(TimeTrackerViewActivity.class).setup().get();
        List<String> month = table(tab(2), R.id.monthlyReportTable);
        // Here November takes six week columns, one more than the January layout in
        // monthlyReportTotalsEachWeek.
        assertEquals(Arrays.asList("Activity", "Earnings", "Wk 1", "Wk 2", "Wk 3", "Wk 4", "Wk 5", "Wk 6", "Total"), month.subList(0, 9));
        // The one hour falls in week 1; the last row holds the totals, with earnings, six weeks
        // and the month total.
        assertEquals(Arrays.asList("Totals", "$25.00", "1.0", "0.0", "0.0", "0.0", "0.0", "0.0", "1.0"), month.subList(month.size() - 9, month.size()));
    }

    @Test
    public void weeklyReportTotalsEachDay() {
        Activity weekly = tab(1);
        List<String> shown = table(weekly, R.id.weeklyReportTable);
        // Day headers run from Monday to Sunday because weeks start on Monday, each with the day
        // name over its date.
        assertEquals(Arrays.asList("Mon\n5", "Tue\n6", "Wed\n7", "Thu\n8", "Fri\n9", "Sat\n10", "Sun\n11"), shown.subList(2, 9));
        // Acme has 1.5 hours on Monday and 0.8 on Tuesday (48 minutes), 2.3 in all, and 138
        // minutes at 25 is $57.50. Beta has 0.7, or $23.33. The totals are 3.0 hours and $80.83.
        // Empty days show "" in activity rows but 0.0 in the totals row.
        assertEquals(Arrays.asList("Acme", "Site", "Paint", "$57.50", "1.5", "0.8", "", "", "", "", "", "2.3",
                "Beta", "", "", "$23.33", "0.7", "", "", "", "", "", "", "0.7",
                "Totals", "$80.83", "2.2", "0.8", "0.0", "0.0", "0.0", "0.0", "0.0", "3.0"), shown.subList(10, shown.size()));

        weekly.findViewById(R.id.nextBtn).performClick();
        // Next moves one whole week, Monday to Sunday.
        assertEquals("January 12, 2026 to January 18, 2026", ((android.widget.Button) weekly.findViewById(R.id.weekBtn)).getText());
    }

    @Test
    public void monthlyReportTotalsEachWeek() {
        Activity monthly = tab(2);
        // With Monday weeks, the seeded Monday opens week 2 and Beta's entry on the 20th falls in
        // week 4; Beta earns 23.33 + 33.33 = 56.66, and the month 57.50 + 56.66 = 114.16.
        assertEquals(Arrays.asList("Activity", "Earnings", "Wk 1", "Wk 2", "Wk 3", "Wk 4", "Wk 5", "Total",
                "Acme", "Site", "Paint", "$57.50", "", "2.3", "", "", "", "2.3",
                "Beta", "", "", "$56.66", "", "0.7", "", "1.0", "", "1.7",
                "Totals", "$114.16", "0.0", "3.0", "0.0", "1.0", "0.0", "4.0"), table(monthly, R.id.monthlyReportTable));

        monthly.findViewById(R.id.nextBtn).performClick();
        assertEquals("February 2026", ((android.widget.Button) monthly.findViewById(R.id.monthBtn)).getText());
    }

    @Test
    public void sharingWritesTheCsvAndOffersIt() throws Exception {
        Activity daily = tab(0);
        daily.findViewById(R.id.shareBtn).performClick();
        // Share starts a chooser that wraps an ACTION_SEND whose stream is a content URI for the
        // written file.
        Intent chooser = shadowOf(daily).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.syrotia.android.mytimetracker.provider/external/myTimeTracker/reports/DailyReport_20260105.csv",
                uri.toString());
        // The same file is read back from external storage; the CSV writes plain figures without
        // the dollar sign.
        File csv = new File(Environment.getExternalStorageDirectory(), "myTimeTracker/reports/DailyReport_20260105.csv");
        assertEquals(Arrays.asList("Daily Report for,1/5/26", "Customer, Job, Task, Hours, Estimated Earnings",
                "Acme, Site, Paint, 1.5, 37.50", "Beta, , , 0.7, 23.33", "Totals, , , 2.2, 60.83"),
                Files.readAllLines(csv.toPath()));

        Activity weekly = tab(1);
        // The weekly tab shares through its options menu instead of a button.
        weekly.onMenuItemSelected(0, new RoboMenuItem(R.id.share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(weekly).getNextStartedActivity().getAction());
        List<String> week = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                "myTimeTracker/reports/WeeklyReport_20260105.csv").toPath());
        assertEquals("Weekly Report for,1/5/26, to ,1/11/26", week.get(0));
        // The weekly totals line gives the hours for each day, then the week total, and earnings
        // last.
        assertEquals("Totals, , , 2.2, 0.8, 0.0, 0.0, 0.0, 0.0, 0.0, 3.0, 80.83", week.get(week.size() - 1));

        tab(2).findViewById(R.id.shareBtn).performClick();
        List<String> month = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                "myTimeTracker/reports/MonthlyReport_20260.csv").toPath());
        // The Beta row lists the hours for each week and the total, leaves empty weeks as empty
        // fields, and ends with earnings of 56.66.
        assertEquals("Beta, , , , 0.7, , 1.0, , 1.7, 56.66", month.get(3));
    }
}
