/*
 * Shows a monthly time report as a table and can share the same report as a CSV file. Each row is
 * one top, second and third level activity combination, with one column per week of the month, a
 * row total and an optional estimated-earnings column. Entries for the month are loaded from
 * TimeTrackerHelper and folded by getConsolidatedViewOfEntries into two shared structures:
 * weekMap, keyed by week then by name, and itemMap, the tree of names that sets the row order.
 * fillData rebuilds both structures and the whole table. reportToCSV reads the same fields, so
 * fillData must have run before an export. The buttons, swipes and the date picker all change
 * currentDate and then call fillData again.
 */
package com.syrotia.android.mytimetracker.reporting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syrotia.android.common.DateUtils;
import com.syrotia.android.common.TrackableTableRow;
import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.ReportEntry;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;
import com.syrotia.android.mytimetracker.services.time.TimeResolutionService;
import com.syrotia.android.mytimetracker.settings.TimeTrackerPreferencesActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimeTrackerViewReportMonthlyActivity extends Activity {

    /**
     * Ids of the seven week cells in a report row or footer, where week i uses index i - 1, so
     * numWeeks must never exceed 7.
     */
    private static final int[] weeks = {R.id.hoursWorkedWeek1, R.id.hoursWorkedWeek2, R.id.hoursWorkedWeek3, R.id.hoursWorkedWeek4, R.id.hoursWorkedWeek5, R.id.hoursWorkedWeek6,
            R.id.hoursWorkedWeek7};
    /**
     * Ids of the seven week column headings; the first numWeeks of them are made visible by
     * buildReportHeader.
     */
    private static final int[] weekLabels = {R.id.labelMonth1, R.id.labelMonth2, R.id.labelMonth3, R.id.labelMonth4, R.id.labelMonth5, R.id.labelMonth6,
            R.id.labelMonth7};
    private static final int MENU_DELETE_ENTRY = 0;
    private static final int SEND_EMAIL = 1;
    private static final int ACTIVITY_PREFS = 2;
    /**
     * Preference key holding the start of the displayed month in milliseconds; onCreate restores
     * it, and onBackPressed removes it so the next visit opens on the current month.
     */
    public static final String CURRENT_VIEW_MONTHLY_ENTRY_DATE = "CurrentViewMonthlyReportDate";
    /**
     * Fling thresholds in pixels, pixels and pixels per second: a swipe must travel more than 100
     * horizontally, drift no more than 250 vertically and move faster than 10.
     */
    protected static final float SWIPE_MIN_DISTANCE = 100;
    protected static final float SWIPE_MAX_OFF_PATH = 250;
    protected static final float SWIPE_THRESHOLD_VELOCITY = 10;
    /**
     * Month-and-year label format shown on monthBtn.
     */
    private static final DateFormat SDF_DATE = new SimpleDateFormat("MMMM yyyy");
    protected static final int DATE_DIALOG_ID = 0;
    /**
     * Minutes per hour; an hourly rate times rounded minutes is divided by this to get earnings.
     */
    private static final BigDecimal HOURLY_BD = new BigDecimal(60);
    private Button monthBtn;

    private TextView earningsLabel;
    private GestureDetector gestureDetector;
    /**
     * Forwards touches on the scroll view to the gesture detector but returns false, so the scroll
     * view still handles the touch and keeps scrolling.
     */
    protected View.OnTouchListener gestListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };
    private ScrollView tableScrollView;

    /**
     * Touches outside the scroll view also go to the same detector, so swipes work anywhere on the
     * screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private Button previousBtn;
    private Button nextBtn;
    /**
     * Number of week columns for the displayed month, set in fillData and also read later by
     * reportToCSV.
     */
    private int numWeeks;
    private TimeTrackerHelper myHelper;
    private LinearLayout tableLayout;
    /**
     * Any instant inside the displayed month; only its month and year decide what is loaded.
     */
    private Calendar currentDate;
    private TimeResolutionService timeResolutionService = new TimeResolutionService();
    /**
     * Rounding mode read from preferences; it is used both to round each entry's minutes and to
     * format every displayed time.
     */
    private int roundingType;
    private String currentLabel1;
    private String currentLabel2;
    private String currentLabel3;
    private SharedPreferences prefs;
    private int startOfWeekPref;
    private boolean showEarnings;
    private int currentThemeId;
    /**
     * Name tree of top, second and third level items built from the month's entries; its nesting
     * and key order set the table rows and the CSV rows.
     */
    private TreeMap<String, Item> itemMap;
    /**
     * Week number of the month, then top-level name, leading to a ReportEntry tree whose children
     * are keyed by second and then third level name.
     */
    private Map<Integer, Map<String, ReportEntry>> weekMap;
    /**
     * Kept as a field so onActivityResult can delete the exported file after the share chooser
     * returns.
     */
    private File reportFile;

    /**
     * Any day chosen in the picker works, because fillData reduces currentDate to the start and
     * end of its month.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            currentDate.set(Calendar.YEAR, year);
            currentDate.set(Calendar.MONTH, monthOfYear);
            currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            fillData();
        }
    };

    /**
     * The header is inflated and attached straight into tableLayout, and the lookup by id finds it
     * because fillData cleared the table first.
     */
    private void buildReportHeader() {
        getLayoutInflater().inflate(R.layout.monthly_report_header, tableLayout, true);
        TableRow hrTableHeader = (TableRow) tableLayout.findViewById(R.id.headerRow);
        for (int i = 0; i < numWeeks; i++) {
            TextView weekLabel = (TextView) hrTableHeader.findViewById(weekLabels[i]);
            weekLabel.setVisibility(View.VISIBLE);
        }
        if (showEarnings) {
            earningsLabel = (TextView) hrTableHeader.findViewById(R.id.earningLabel);
            earningsLabel.setVisibility(View.VISIBLE);
        }
    }

    /*
     * We build out the totals row of the monthly report table here, from the weekly and overall totals.
     */
    private void buildReportTotal(int[] weekTotals, int totalMinutes, BigDecimal totalEarnings) {
        // Attach the monthly total to the footer
        getLayoutInflater().inflate(R.layout.monthly_report_footer, tableLayout, true);
        // Only one footer exists at a time because fillData clears the table, so this lookup finds
        // the row just inflated.
        TableRow hrTotalTableRow = (TableRow) tableLayout.findViewById(R.id.monthlyTotalTableRow);
        for (int i = 0; i < numWeeks; i++) {
            TextView weekTxt = (TextView) hrTotalTableRow.findViewById(weeks[i]);
            weekTxt.setVisibility(View.VISIBLE);
            // weekTotals is indexed by week number from 1, so column i reads index i + 1.
            weekTxt.setText(timeResolutionService.getDisplayTime(weekTotals[i + 1], roundingType));
        }
        TextView totalMins = (TextView) hrTotalTableRow.findViewById(R.id.hoursWorkedRowTotal);
        totalMins.setText(timeResolutionService.getDisplayTime(totalMinutes, roundingType));

        if (showEarnings) {
            TextView estEarningsTxt = (TextView) hrTotalTableRow.findViewById(R.id.estEarnings);
            estEarningsTxt.setText("$" + totalEarnings);
            estEarningsTxt.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Fill in the backing data for the report table here. This populates the backing matrix of entries from the database.
     */
    private void fillData() {
        // Clears the header, rows and footer of the previous month before anything is inflated
        // again.
        tableLayout.removeAllViews();
        Calendar startCal = DateUtils.getStartOfMonth(currentDate);
        Calendar endCal = DateUtils.getEndOfMonth(currentDate);

        // Saves the month start so that reopening the report returns to this month.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(CURRENT_VIEW_MONTHLY_ENTRY_DATE, startCal.getTimeInMillis());
        ed.commit();
        // Update date in the title
        setMonthBtn(startCal.getTime(), endCal.getTime());
        weekMap = new TreeMap<Integer, Map<String, ReportEntry>>();
        itemMap = new TreeMap<String, Item>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MMMMM.dd hh:mm");
        Log.d("Date", sdf.format(startCal.getTime()));
        Log.d("Date", sdf.format(endCal.getTime()));
        // Fills weekMap and itemMap in place; the rest of the method only reads them.
        getConsolidatedViewOfEntries(startCal, endCal, weekMap, itemMap);

        // The week count depends on the start-of-week preference, since it changes where week
        // boundaries fall.
        numWeeks = DateUtils.getNumberOfWeeksInMonth(startCal, startOfWeekPref);
        // Add the header
        Log.d("Weeks", "" + numWeeks);
        buildReportHeader();
        // Initial row total
        BigDecimal initialEarnings = BigDecimal.ZERO.setScale(1, BigDecimal.ROUND_HALF_UP);
        BigDecimal grandTotalEarnings = BigDecimal.ZERO.setScale(2);
        // Week numbers start at 1
        int[] weekTotals = new int[8];
        // Build the weekly totals map
        for (int i = 0; i < 7; i++) {
            weekTotals[i] = 0;
        }
        // Sums rounded minutes across every row; weekTotals does the same per week at index 1 to
        // 7, and index 0 stays unused.
        int totalMinutes = 0;
        // Three nested loops produce one row for each third-level name under each second-level
        // name under each top-level name.
        for (Item item : itemMap.values()) {
            for (Item subItem : item.getChildrenMap().values()) {
                for (Item subsubItem : subItem.getChildrenMap().values()) {
                    int timeEntrySum = 0;
                    // Build out the basic model
                    TrackableTableRow hrTableRow = (TrackableTableRow) getLayoutInflater().inflate(R.layout.monthly_report_row, tableLayout, false);
                    // The row was inflated without attaching because inflate returns the parent,
                    // not the row, when it attaches; adding it here keeps a reference to the row
                    // itself.
                    tableLayout.addView(hrTableRow);
                    // Top/second/third level names
                    ((TextView) hrTableRow.findViewById(R.id.activityText1)).setText(item.getName());
                    ((TextView) hrTableRow.findViewById(R.id.activityText2)).setText(subItem.getName());
                    ((TextView) hrTableRow.findViewById(R.id.activityText3)).setText(subsubItem.getName());
                    BigDecimal rowEarnings = initialEarnings;

                    // Weeks run from 1 to numWeeks to match the keys produced by
                    // DateUtils.getWeekNumberInMonth.
                    for (int i = 1; i <= numWeeks; i++) {
                        TextView weekTxt = (TextView) hrTableRow.findViewById(weeks[i - 1]);
                        weekTxt.setVisibility(View.VISIBLE);
                        // A week with no entries has no map, so each level of the lookup falls
                        // back to null and the cell stays blank.
                        Map<String, ReportEntry> tempMap = weekMap.get(i);
                        ReportEntry topReportEntry = tempMap != null ? tempMap.get(item.getName()) : null;
                        ReportEntry subItemEntry = topReportEntry != null ? topReportEntry.getChildren().get(subItem.getName()) : null;
                        ReportEntry subSubItemEntry = subItemEntry != null ? subItemEntry.getChildren().get(subsubItem.getName()) : null;
                        if (subSubItemEntry == null) {
                            weekTxt.setText("");
                        } else {
                            weekTxt.setText(timeResolutionService.getDisplayTime(subSubItemEntry.getMinutes(), roundingType));
                            timeEntrySum += subSubItemEntry.getMinutes();
                            Log.d("Est", subSubItemEntry.getEstEarnings().toPlainString());
                            rowEarnings = rowEarnings.add(subSubItemEntry.getEstEarnings());
                            totalMinutes += subSubItemEntry.getMinutes();
                            // Only third-level entries are summed here; the top and second level
                            // ReportEntry totals built during consolidation are not read by the
                            // table.
                            weekTotals[i] += subSubItemEntry.getMinutes();
                        }
                    }
                    TextView totalMins = (TextView) hrTableRow.findViewById(R.id.hoursWorkedRowTotal);
                    totalMins.setText(timeResolutionService.getDisplayTime(timeEntrySum, roundingType));

                    // The grand total of earnings is only collected when earnings are shown, and
                    // the footer also shows it only then.
                    if (showEarnings) {
                        TextView estEarningsTxt = (TextView) hrTableRow.findViewById(R.id.estEarnings);
                        estEarningsTxt.setVisibility(View.VISIBLE);
                        estEarningsTxt.setText("$" + rowEarnings);
                        grandTotalEarnings = grandTotalEarnings.add(rowEarnings);
                    }
                }
            }
        }
        // The footer is added last so it sits below every data row.
        buildReportTotal(weekTotals, totalMinutes, grandTotalEarnings);
    }

    /*
     * Here we generate the consolidated view of entries based off of the monthly report
     */
    private void getConsolidatedViewOfEntries(Calendar startCal, Calendar endCal, Map<Integer, Map<String, ReportEntry>> weekMap, Map<String, Item> itemMap) {
        // Loads every entry between the start and end of the month; all grouping below is done in
        // memory.
        List<TimeEntry> entryList = myHelper.getAllEntries(startCal.getTime(), endCal.getTime());
        for (TimeEntry entry : entryList) {
            Date startOfDay = DateUtils.getStartOfDay(entry.getStartTime());
            // Each entry is placed in a week by the start of the day on which it started, so an
            // entry running past midnight counts in its start day's week.
            int weekNumber = DateUtils.getWeekNumberInMonth(startOfDay, startOfWeekPref);
            Map<String, ReportEntry> tempMap = weekMap.get(weekNumber);
            // Each level below is created on first use, so repeated names share one node and their
            // minutes add up.
            if (tempMap == null) {
                tempMap = new TreeMap<String, ReportEntry>();
                weekMap.put(weekNumber, tempMap);
            }
            ReportEntry topReportEntry = tempMap.get(entry.getEntryActivity().getTop());
            if (topReportEntry == null) {
                topReportEntry = new ReportEntry();
                topReportEntry.setChildren(new TreeMap<String, ReportEntry>());
                topReportEntry.setEntryDate(startOfDay);
                topReportEntry.setItemName(entry.getEntryActivity().getTop());
                tempMap.put(entry.getEntryActivity().getTop(), topReportEntry);
            }
            // The Item tree mirrors the ReportEntry tree but spans the whole month, so a name seen
            // in any week gets a row even where other weeks are blank.
            Item topItemEntry = itemMap.get(entry.getEntryActivity().getTop());
            if (topItemEntry == null) {
                topItemEntry = new Item();
                topItemEntry.setName(entry.getEntryActivity().getTop());
                topItemEntry.setChildrenMap(new TreeMap<String, Item>());
                itemMap.put(entry.getEntryActivity().getTop(), topItemEntry);
            }
            String subName = entry.getEntryActivity().getSecond();
            // A missing second or third level name becomes an empty string, since a TreeMap with
            // natural ordering cannot hold a null key.
            if (subName == null)
                subName = "";
            ReportEntry subReportEntry = topReportEntry.getChildren().get(subName);
            if (subReportEntry == null) {
                subReportEntry = new ReportEntry();
                subReportEntry.setChildren(new TreeMap<String, ReportEntry>());
                subReportEntry.setEntryDate(startOfDay);
                subReportEntry.setItemName(subName);
                topReportEntry.getChildren().put(subName, subReportEntry);
            }
            Map<String, Item> subItemEntry = topItemEntry.getChildrenMap();
            Item tmpItem = subItemEntry.get(subName);
            if (tmpItem == null) {
                tmpItem = new Item();
                tmpItem.setName(subName);
                tmpItem.setChildrenMap(new TreeMap<String, Item>());
                subItemEntry.put(subName, tmpItem);
            }
            String subSubName = entry.getEntryActivity().getThird();
            if (subSubName == null)
                subSubName = "";
            ReportEntry subSubReportEntry = subReportEntry.getChildren().get(subSubName);
            if (subSubReportEntry == null) {
                subSubReportEntry = new ReportEntry();
                subSubReportEntry.setChildren(new TreeMap<String, ReportEntry>());
                subSubReportEntry.setEntryDate(startOfDay);
                subSubReportEntry.setItemName(subSubName);
                subReportEntry.getChildren().put(subSubName, subSubReportEntry);
            }
            Map<String, Item> subSubItemEntry = tmpItem.getChildrenMap();
            Item tmpSubSubItem = subSubItemEntry.get(subSubName);
            if (tmpSubSubItem == null) {
                tmpSubSubItem = new Item();
                tmpSubSubItem.setName(subSubName);
                tmpSubSubItem.setChildrenMap(new TreeMap<String, Item>());
                subSubItemEntry.put(subSubName, tmpSubSubItem);
            }
            // Add in the time value to the entry
            int minutes = entry.getMinutes();
            // An entry still running has no end time; it is given the current time on this entry
            // object and its minutes are recomputed from that.
            if (entry.getEndTime() == null) {
                entry.setEndTime(new Date());
                minutes = timeResolutionService.getMinutes(entry);
            }
            // Rounding is applied per entry before summing, so totals are sums of rounded values.
            int roundedMinutes = timeResolutionService.getRoundedMinutes(minutes, roundingType);
            BigDecimal bdMinutes = new BigDecimal(roundedMinutes);
            Log.d("Rounded", bdMinutes.toPlainString());

            Log.d("Entry", entry.toString());
            Log.d("Entry1", topReportEntry.getEstEarnings().toString());
            // Earnings are rate times rounded minutes divided by 60, rounded half-up to cents; for
            // example rate 30 and 45 minutes gives 1350 / 60 = 22.50. The same amount is added at
            // all three levels.
            topReportEntry.setEstEarnings(topReportEntry.getEstEarnings().add(entry.getEntryActivity().getRate().multiply(bdMinutes).divide(HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
            topReportEntry.setMinutes(topReportEntry.getMinutes() + roundedMinutes);
            Log.d("Entry1", topReportEntry.getEstEarnings().toString());
            Log.d("Entry2", subReportEntry.getEstEarnings().toString());
            subReportEntry.setEstEarnings(subReportEntry.getEstEarnings().add(entry.getEntryActivity().getRate().multiply(bdMinutes).divide(HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
            subReportEntry.setMinutes(subReportEntry.getMinutes() + roundedMinutes);
            Log.d("Entry2", subReportEntry.getEstEarnings().toString());
            Log.d("Entry3", subSubReportEntry.getEstEarnings().toString());
            subSubReportEntry.setEstEarnings(subSubReportEntry.getEstEarnings().add(entry.getEntryActivity().getRate().multiply(bdMinutes).divide(HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
            subSubReportEntry.setMinutes(subSubReportEntry.getMinutes() + roundedMinutes);
            Log.d("Entry3", subSubReportEntry.getEstEarnings().toString());
        }
    }

    /**
     * Only moves the date; callers must call fillData afterwards to redraw.
     */
    protected void moveNext() {
        currentDate.add(Calendar.MONTH, 1);
    }

    protected void movePrevious() {
        currentDate.add(Calendar.MONTH, -1);
    }

    @Override
    public void onBackPressed() {
        // Removes the saved daily, weekly and monthly report positions so every report opens on
        // the current date next time.
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove("CurrentViewDailyReportDate");
        ed.remove("CurrentViewWeeklyReportDate");
        ed.remove(TimeTrackerViewReportMonthlyActivity.CURRENT_VIEW_MONTHLY_ENTRY_DATE);
        ed.commit();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The delete item is consumed here without any action.
            case (MENU_DELETE_ENTRY): {
                // Deleting entries from the monthly report is not supported
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHelper = new TimeTrackerHelper(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = prefs.getString("UserPreferredTheme", "Dark");
        roundingType = timeResolutionService.getTimeResolutionValue(prefs);
        // The theme must be set before setContentView for it to apply to the inflated layout.
        if ("Light".equals(theme)) {
            currentThemeId = R.style.LightTheme;
        } else {
            currentThemeId = R.style.DarkTheme;
        }
        setTheme(currentThemeId);

        currentLabel1 = prefs.getString("TopLevelName", "Customer");
        currentLabel2 = prefs.getString("SecondLevelName", "Job");
        currentLabel3 = prefs.getString("ThirdLevelName", "Task");
        showEarnings = prefs.getBoolean("ShowEstimatedEarnings", false);
        setContentView(R.layout.monthly_report);
        monthBtn = (Button) findViewById(R.id.monthBtn);
        previousBtn = (Button) findViewById(R.id.previousBtn);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        tableLayout = (LinearLayout) findViewById(R.id.monthlyReportTable);
        tableScrollView = (ScrollView) findViewById(R.id.reportTableScrollView);
        previousBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                movePrevious();
                fillData();
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                moveNext();
                fillData();
            }
        });
        monthBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // go to date picker
                showDialog(DATE_DIALOG_ID);
            }
        });
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendReport();
            }
        });

        // Set today's date
        currentDate = DateUtils.getNewCalendar(Calendar.MINUTE);
        // Restore the last viewed month from prefs if defined
        long dateFromPrefs = prefs.getLong(CURRENT_VIEW_MONTHLY_ENTRY_DATE, 0);
        // Zero is the default meaning nothing saved, so today's date is kept in that case.
        if (dateFromPrefs != 0) {
            currentDate.setTimeInMillis(dateFromPrefs);
        }
        String startOfWeek = prefs.getString("PrefStartOfWeek", null);
        // With no preference, or one that is not a number, startOfWeekPref stays 0.
        if (startOfWeek != null) {
            try {
                startOfWeekPref = Integer.parseInt(startOfWeek);
            } catch (NumberFormatException nfe) {
                startOfWeekPref = 0;
            }
        }
        // The detector is created before fillData so touch handling is ready once the table is
        // shown.
        gestureDetector = new GestureDetector(new MyGestureListener());
        tableScrollView.setClickable(true);
        tableScrollView.setOnTouchListener(gestListener);
        fillData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_DELETE_ENTRY, 0, "Delete Entry");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dl;
        switch (id) {
            case DATE_DIALOG_ID:
                // The dialog is built once and reused by showDialog, so onPrepareDialog resets its
                // date on each opening.
                dl = new DatePickerDialog(this, mDateSetListener, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate
                        .get(Calendar.DAY_OF_MONTH));
                break;
            default:
                dl = super.onCreateDialog(id);
        }

        return dl;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dl) {
        switch (id) {
            case DATE_DIALOG_ID:
                DatePickerDialog dpd = (DatePickerDialog) dl;
                dpd.setTitle("Choose any day of the month");
                // Syncs the reused dialog to the month now shown, which swipes or buttons may have
                // changed since it last opened.
                dpd.updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
                break;
            default:
                super.onPrepareDialog(id, dl);
        }
    }

    private void setMonthBtn(Date startOfWeek, Date endOfWeek) {
        // Only the start date is used for the label, giving month name and year.
        monthBtn.setText(SDF_DATE.format(startOfWeek));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                sendReport();
                break;
            default:
                break;

        }
        return super.onMenuItemSelected(featureId, item);
    }

    public void restartActivity() {
        Activity parentActivity = getParent();
        // Only acts when this activity runs inside a parent activity; it relaunches the parent's
        // intent and asks for report tab index 2 when that intent has extras.
        if (parentActivity != null) {
            Intent intent = parentActivity.getIntent();
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                intent.putExtra("ReportTabIndex", 2);
            }
            finish();
            startActivity(intent);
        }
    }

    private void sendReport() {
        // We want to create an email with an
        // attached CSV report
        reportFile = exportReport();
        // exportReport returns null on a write failure, and sharing stops here with a message.
        if (reportFile == null) {
            Toast.makeText(this, "Sorry, My Time Tracker has run into issues exporting the report.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "My Time Tracker Reports");
        intent.setType("text/plain");
        // The file is shared through a FileProvider URI whose authority is the package name plus
        // ".provider".
        Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", reportFile);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Started for a result so onActivityResult can tell when the chooser returns with
        // SEND_EMAIL.
        startActivityForResult(Intent.createChooser(intent, "Email with"), SEND_EMAIL);
    }

    private void showPrefs() {
        Intent i = new Intent(TimeTrackerViewReportMonthlyActivity.this, TimeTrackerPreferencesActivity.class);
        startActivityForResult(i, ACTIVITY_PREFS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from preferences restarts the activity so theme, rounding and labels are
        // read again in onCreate.
        if (requestCode == ACTIVITY_PREFS) {
            restartActivity();
        } else if (resultCode == Activity.RESULT_OK && requestCode == SEND_EMAIL) {
            // delete the file to
            // clean up temp direc
            Log.i("My Time Tracker", "Report file deleted");
            // The exported file is removed only when the share returned RESULT_OK; otherwise it
            // stays in the reports folder.
            reportFile.delete();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected File exportReport() {
        // create filename based on report date
        String reportDate = "" + currentDate.get(Calendar.YEAR) + currentDate.get(Calendar.MONTH);
        // The name joins the year and the zero-based Calendar month without padding, so exporting
        // the same month again overwrites the earlier file.
        String fileName = Environment.getExternalStorageDirectory() + "/myTimeTracker/reports/" + "MonthlyReport_" + reportDate + ".csv";
        File csvFile = new File(fileName);
        File parent = csvFile.getParentFile();
        // Creates the reports folder path when it is missing.
        if (parent.exists() == false) {
            parent.mkdirs();
        }
        // Builds the rows from weekMap, itemMap and numWeeks as left by the last fillData, so the
        // file matches the month on screen.
        List<String> csvRows = reportToCSV();
        BufferedWriter out;
        try {
            // A failed write gives null, so a partial or empty report is not shared.
            out = new BufferedWriter(new FileWriter(csvFile));
            // The inner finally closes the writer even when a write fails, and the outer catch
            // then turns the failure into null.
            try {
                for (String row : csvRows) {
                    out.write(row);
                    out.newLine();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return csvFile;
    }

    /**
     * Repeats the row, week and total summing that fillData does, writing comma-separated text
     * instead of views; changes to one should be matched in the other so the file and screen
     * agree.
     */
    private List<String> reportToCSV() {
        List<String> rows = new ArrayList<String>();
        String dateForFile = new SimpleDateFormat("MMM yyyy").format(currentDate.getTime());
        rows.add("Monthly Report for," + dateForFile);
        StringBuilder csvRow = new StringBuilder();
        csvRow.append(currentLabel1);
        csvRow.append(", ");
        csvRow.append(currentLabel2);
        csvRow.append(", ");
        csvRow.append(currentLabel3);
        csvRow.append(", ");

        // Week headings are numbered 1 to numWeeks, matching the keys in weekMap.
        for (int week = 0; week < numWeeks; week++) {
            csvRow.append("Week ");
            csvRow.append(week + 1);
            csvRow.append(", ");
        }
        // The total column heading is the unit name for the current rounding mode.
        csvRow.append(timeResolutionService.getDisplayTimeUnits(roundingType));
        if (showEarnings) {
            csvRow.append(", ");
            csvRow.append("Estimated Earnings");
        }
        rows.add(csvRow.toString());
        BigDecimal initialEarnings = BigDecimal.ZERO.setScale(1, BigDecimal.ROUND_HALF_UP);
        BigDecimal grandTotalEarnings = BigDecimal.ZERO.setScale(2);

        int[] weekTotals = new int[8];
        // Build the weekly totals map
        for (int i = 0; i < 7; i++) {
            weekTotals[i] = 0;
        }
        int totalMinutes = 0;
        // Rows follow the same nesting and key order as the on-screen table.
        for (Item item : itemMap.values()) {
            for (Item subItem : item.getChildrenMap().values()) {
                for (Item subsubItem : subItem.getChildrenMap().values()) {
                    csvRow = new StringBuilder();
                    csvRow.append(item.getName());
                    csvRow.append(", ");
                    csvRow.append(subItem.getName());
                    csvRow.append(", ");
                    csvRow.append(subsubItem.getName());
                    csvRow.append(", ");
                    BigDecimal rowEarnings = initialEarnings;
                    int timeEntrySum = 0;
                    // A week with no entry still gets its separator, so every row has the same
                    // number of columns.
                    for (int i = 1; i <= numWeeks; i++) {

                        Map<String, ReportEntry> tempMap = weekMap.get(i);
                        ReportEntry topReportEntry = tempMap != null ? tempMap.get(item.getName()) : null;
                        ReportEntry subItemEntry = topReportEntry != null ? topReportEntry.getChildren().get(subItem.getName()) : null;
                        ReportEntry subSubItemEntry = subItemEntry != null ? subItemEntry.getChildren().get(subsubItem.getName()) : null;
                        if (subSubItemEntry != null) {

                            csvRow.append(timeResolutionService.getDisplayTime(subSubItemEntry.getMinutes(), roundingType));

                            timeEntrySum += subSubItemEntry.getMinutes();

                            rowEarnings = rowEarnings.add(subSubItemEntry.getEstEarnings());
                            totalMinutes += subSubItemEntry.getMinutes();
                            weekTotals[i] += subSubItemEntry.getMinutes();
                        }
                        csvRow.append(", ");
                    }

                    csvRow.append(timeResolutionService.getDisplayTime(timeEntrySum, roundingType));
                    if (showEarnings) {
                        csvRow.append(", ");
                        csvRow.append(rowEarnings);

                        grandTotalEarnings = grandTotalEarnings.add(rowEarnings);
                    }
                    rows.add(csvRow.toString());

                }
            }
        }
        // The totals row leaves the second and third name columns empty so its week values line up
        // under the week headings.
        csvRow = new StringBuilder();

        csvRow.append("Totals");
        csvRow.append(", ");
        csvRow.append("");
        csvRow.append(", ");
        csvRow.append("");
        csvRow.append(", ");

        // Reads weekTotals from index 1, the same offset used for the footer on screen.
        for (int i = 0; i < numWeeks; i++) {
            csvRow.append("" + (timeResolutionService.getDisplayTime(weekTotals[i + 1], roundingType)));
            csvRow.append(", ");

        }
        csvRow.append(timeResolutionService.getDisplayTime(totalMinutes, roundingType));
        if (showEarnings) {
            csvRow.append(", ");
            csvRow.append(grandTotalEarnings.toPlainString());
        }
        rows.add(csvRow.toString());
        return rows;
    }

    /**
     * Turns horizontal flings on the report into moves to the next or previous month.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,

                               float velocityY) {

            return switchViews(e1, e2, velocityX);

        }

        private boolean switchViews(MotionEvent e1, MotionEvent e2, float velocityX) {
            try {

                // A fling that drifts more than 250 pixels vertically is treated as scrolling and
                // ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)

                    return false;

                // right to left swipe

                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A right-to-left fling shows the next month and a left-to-right fling the
                    // previous one.
                    moveNext();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    movePrevious();
                }
                // Runs after either branch, so a fling that passes the vertical check but matches
                // neither direction just redraws the same month.
                fillData();
            } catch (Exception e) {

                // nothing

            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true claims the down event, which the detector needs before it can report
            // a later fling.
            return true;
        }

    }

}
