/*
 * Shows one week of tracked time as a table, with one row for each distinct top, second and third
 * level activity name path and one column for each of the seven days. Each row ends with a row
 * total and, if enabled, estimated earnings, and a footer holds the daily and grand totals.
 * fillData rebuilds the table: it stores the week start in preferences, then
 * getConsolidatedViewOfEntries fills dateMap (day to per-day sums) and itemMap (the name tree for
 * the whole week), and the header, rows and footer are drawn from them. Buttons, swipes and the
 * date picker move currentDate and then call fillData. reportToCSV reads the same two maps, so the
 * CSV matches the last fillData.
 */
package com.syrotia.android.mytimetracker.reporting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the week being shown in currentDate, and derives the week's bounds from it and
 * startOfWeekPref through DateUtils on every redraw or export.
 */
public class TimeTrackerViewReportWeeklyActivity extends Activity {
	private TimeTrackerHelper myHelper;
	/**
	 * Preference key holding the start of the displayed week in epoch milliseconds. onCreate
	 * restores it, and onBackPressed removes it.
	 */
	public static final String CURRENT_VIEW_WEEKLY_ENTRY_DATE = "CurrentViewWeeklyReportDate";
	private SharedPreferences prefs;
	private Button previousBtn;
	private Button nextBtn;
	private Button weekBtn;
	private LinearLayout tableLayout;

	private TextView earningsLabel;
	private static final int MENU_DELETE_ENTRY = 0;
	/**
	 * View ids of the seven day cells in a row or footer, in column order. Index i is the i-th day
	 * counted from the start of the week.
	 */
	private static final int[] days = { R.id.hoursWorkedDay1,
			R.id.hoursWorkedDay2, R.id.hoursWorkedDay3, R.id.hoursWorkedDay4,
			R.id.hoursWorkedDay5, R.id.hoursWorkedDay6, R.id.hoursWorkedDay7 };
	/**
	 * Header label ids, in the same column order as days.
	 */
	private static final int[] dayLabels = { R.id.labelDay1, R.id.labelDay2,
			R.id.labelDay3, R.id.labelDay4, R.id.labelDay5, R.id.labelDay6,
			R.id.labelDay7 };

	private TableRow.LayoutParams layoutParams;
	private TableRow.LayoutParams heavyLayoutParams;

	private int currentThemeId;
	private Calendar currentDate;
	/**
	 * Maps each day's start to top-level name, then second, then third level ReportEntry sums for
	 * that day. fillData replaces it on each rebuild, and reportToCSV reads the last one built.
	 */
	private Map<Date, Map<String, ReportEntry>> dateMap;
	private ScrollView tableScrollView;

	/**
	 * Long dates label the week button, and short dates go in the CSV title line.
	 */
	private static final DateFormat SDF_DATE = DateFormat.getDateInstance(DateFormat.LONG);
	private static final DateFormat SDF_DATE_SHORT = DateFormat
			.getDateInstance(DateFormat.SHORT);

	private TimeResolutionService timeResolutionService = new TimeResolutionService();
	/**
	 * Divisor that turns rate times minutes into an hourly amount.
	 */
	private static final BigDecimal HOURLY_BD = new BigDecimal(60);
	private GestureDetector gestureDetector;
	/**
	 * Swipe limits in pixels and pixels per second: vertical drift over 250 cancels a swipe, and
	 * the horizontal travel must exceed 100 at a speed above 10.
	 */
	protected static final float SWIPE_MAX_OFF_PATH = 250f;
	protected static final float SWIPE_MIN_DISTANCE = 100f;
	protected static final float SWIPE_THRESHOLD_VELOCITY = 10f;
	/**
	 * Passes touches on the table to the gesture detector and returns false so the scroll view
	 * still handles its own scrolling.
	 */
	protected View.OnTouchListener gestListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	/**
	 * Sorted tree of names met anywhere in the week. It sets which rows appear and in what order,
	 * so a path worked on any day of the week gets a row.
	 */
	private TreeMap<String, Item> itemMap;
	/**
	 * Rounding mode read from preferences. It is used both to round each entry's minutes and to
	 * format displayed times.
	 */
	private int roundingType;

	protected static final int DATE_DIALOG_ID = 0;

	private static final int SEND_EMAIL = 1;
	private static final int ACTIVITY_PREFS = 2;
	/**
	 * Read from the ShowEstimatedEarnings preference. It adds the earnings column on screen and in
	 * the CSV.
	 */
	private boolean showEarnings;
	/**
	 * Column titles for the three levels, read from preferences. They are only used in the CSV
	 * header.
	 */
	private String currentLabel1;
	private String currentLabel2;
	private String currentLabel3;
	/**
	 * Set by sendReport so onActivityResult can delete the exported file after a successful send.
	 */
	private File reportFile;

	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Turns horizontal flings into week navigation.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return switchViews(e1, e2, velocityX);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * A leftward fling (start x greater than end x by over 100) moves to the next week, and a
		 * rightward one moves to the previous week. For example, a fling from x=400 to x=250 with
		 * little vertical drift goes forward. Drift over 250 returns false without redrawing.
		 * Otherwise the table is rebuilt even if neither direction matched, and the fling counts
		 * as handled.
		 */
		private boolean switchViews(MotionEvent e1, MotionEvent e2,
				float velocityX) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
						&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
					moveNext(); // next week
				else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
						&& (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
					movePrevious(); // previous week
				fillData();
			} catch (Exception e) {
			}

			return true;
		}
	}

	/**
	 * Inflates the header into the table and labels each column with its short weekday name and
	 * day of month, starting from the computed week start.
	 */
	protected void buildReportHeader() {
		getLayoutInflater().inflate(R.layout.weekly_report_header, tableLayout,
				true);

		TableRow currentTableRow = (TableRow) tableLayout
				.findViewById(R.id.headerRow);

		DateFormatSymbols dfs = new DateFormatSymbols();
		// The array is indexed by the Calendar day constants, SUNDAY (1) to SATURDAY (7).
		String[] weekdays = dfs.getShortWeekdays();

		Calendar dayCal = DateUtils.getStartOfWeek(currentDate, startOfWeekPref);
		int startOfWeekNow = dayCal.get(Calendar.DAY_OF_WEEK);
		// loop through days to set the labels
		for (int i = 0; i < 7; i++) {
			TextView currentDayView = (TextView) currentTableRow
					.findViewById(dayLabels[i]);
			// Rotates from the week's first weekday through the 1..7 range. With a Monday start
			// (2), i=0 gives (2+0+6)%7+1 = 2 (Monday), and i=6 gives 14%7+1 = 1 (Sunday).
			int dayOfWeek = (startOfWeekNow + i + 6) % 7 + 1;
			String displayDay = weekdays[dayOfWeek] + "\n"
					+ dayCal.get(Calendar.DAY_OF_MONTH);
			currentDayView.setText(displayDay);
			// Advances the calendar copy in step with i so the day-of-month follows the label
			// across month ends.
			dayCal.add(Calendar.DAY_OF_MONTH, 1);
		}

		// The earnings column header is only made visible when earnings are shown, so the header
		// lines up with rows that show the earnings cell.
		if (showEarnings) {
			earningsLabel = (TextView) currentTableRow
					.findViewById(R.id.earningLabel);
			earningsLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Appends the footer row with the per-day minute totals, the week total and, if enabled, total
	 * earnings, all formatted with the current rounding mode.
	 */
	protected void buildReportTotal(int[] dailyTotals, int rowTotal,
			BigDecimal rowEarnings) {
		getLayoutInflater().inflate(R.layout.weekly_report_footer, tableLayout,
				true);

		TableRow currentTableRow = (TableRow) tableLayout
				.findViewById(R.id.weeklyTotalTableRow);

		// loop through days to build the footer
		for (int i = 0; i < 7; i++) {
			TextView currentDayView = (TextView) currentTableRow
					.findViewById(days[i]);
			currentDayView.setText(timeResolutionService.getDisplayTime(
					dailyTotals[i], roundingType));
		}
		TextView rowTotalView = (TextView) currentTableRow
				.findViewById(R.id.hoursWorkedRowTotal);
		rowTotalView.setText(timeResolutionService.getDisplayTime(rowTotal,
				roundingType));

		if (showEarnings) {
			TextView earningsTotalView = (TextView) currentTableRow
					.findViewById(R.id.estEarnings);
			earningsTotalView.setText("$" + rowEarnings);
			earningsTotalView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the whole table for the week holding currentDate. The stored week start makes the
	 * activity reopen on this week. The maps must be refilled before the header and rows are
	 * built, because rows come from itemMap and cells from dateMap.
	 */
	protected void fillData() {
		tableLayout.removeAllViews();
		Calendar startingDate = getStartOfWeek();
		Calendar endingDate = getEndOfWeek();
		// setup default
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(CURRENT_VIEW_WEEKLY_ENTRY_DATE,
				startingDate.getTimeInMillis());
		editor.commit();

		setWeekBtn(startingDate.getTime(), endingDate.getTime());
		// Fresh maps on every call, so a week switch never mixes in the previous week's sums.
		dateMap = new HashMap<Date, Map<String, ReportEntry>>();

		itemMap = new TreeMap<String, Item>();
		getConsolidatedViewOfEntries(startingDate.getTime(), endingDate.getTime(), dateMap,
				itemMap);

		buildReportHeader();

		BigDecimal grandTotal = BigDecimal.ZERO.setScale(1, BigDecimal.ROUND_HALF_UP);
		BigDecimal grandTotalEarnings = grandTotal.setScale(2);
		// dayTotals[i] sums the minutes in column i across all rows and feeds the footer.
		int[] dayTotals = new int[7];
		for (int i = 0; i < 7; i++) {
			dayTotals[i] = 0;
		}
		int totalMinutes = 0;

		// One row per leaf of the three-level name tree. A top-level name with no recorded second
		// or third level still reaches here, because missing levels are stored under an empty
		// name.
		for (Item listItem : itemMap.values()) {
			for (Item listItem2 : listItem.getChildrenMap().values()) {
				for (Item listItem3 : listItem2.getChildrenMap().values()) {
					// build layout

					TrackableTableRow currentTableRow = (TrackableTableRow) getLayoutInflater()
							.inflate(R.layout.weekly_report_row, tableLayout,
									false);

					tableLayout.addView(currentTableRow);

					// Text
					TextView currentTextView = (TextView) currentTableRow
							.findViewById(R.id.activityText1);
					currentTextView.setText(listItem.getName());

					currentTextView = (TextView) currentTableRow
							.findViewById(R.id.activityText2);
					currentTextView.setText(listItem2.getName());

					currentTextView = (TextView) currentTableRow
							.findViewById(R.id.activityText3);
					currentTextView.setText(listItem3.getName());

					// loop through days to build the row
					BigDecimal rowTotal = BigDecimal.ZERO.setScale(1, BigDecimal.ROUND_HALF_UP);
					BigDecimal rowTotalEarnings = rowTotal;

					int rowTotalMinutes = 0;
					for (int i = 0; i < 7; i++) {
						TextView currentDayView = (TextView) currentTableRow
								.findViewById(days[i]);
						// The cell lookup uses the week start plus i days as the key. It only
						// finds data when that Date equals the getStartOfDay value used as the key
						// during aggregation.
						Date currentDay = DateUtils.addDay(
								startingDate.getTime(), i);
						// check for the current datemap item if
						// it exists
						Map<String, ReportEntry> dailyMap = dateMap
								.get(currentDay);
						ReportEntry dailyReportEntry1 = null;
						if (dailyMap != null) {
							dailyReportEntry1 = dailyMap.get(listItem
									.getName());
						}
						ReportEntry dailyReportEntry2 = null;
						if (dailyReportEntry1 != null) {
							dailyReportEntry2 = dailyReportEntry1.getChildren()
									.get(listItem2.getName());
						}
						ReportEntry dailyReportEntry3 = null;
						if (dailyReportEntry2 != null) {
							dailyReportEntry3 = dailyReportEntry2.getChildren()
									.get(listItem3.getName());
						}

						if (dailyReportEntry3 == null) {
							currentDayView.setText("");
						} else {
							currentDayView
									.setText(timeResolutionService.getDisplayTime(dailyReportEntry3.getMinutes(), roundingType));
							// The minutes here are already rounded per entry, so row, day and
							// grand totals are sums of rounded values and not the rounding of a
							// raw sum.
							rowTotalMinutes += dailyReportEntry3.getMinutes();
							rowTotalEarnings = rowTotalEarnings
									.add(dailyReportEntry3.getEstEarnings());

							totalMinutes += dailyReportEntry3.getMinutes();
							dayTotals[i] += dailyReportEntry3.getMinutes();
						}

					}
					currentTextView = (TextView) currentTableRow
							.findViewById(R.id.hoursWorkedRowTotal);
					currentTextView.setText(timeResolutionService.getDisplayTime(rowTotalMinutes, roundingType));
					if (showEarnings) {
						currentTextView = (TextView) currentTableRow
								.findViewById(R.id.estEarnings);
						currentTextView.setVisibility(View.VISIBLE);
						currentTextView.setText("$" + rowTotalEarnings);
						// The grand earnings total only grows when earnings are shown. Otherwise
						// the footer does not display it.
						grandTotalEarnings = grandTotalEarnings
								.add(rowTotalEarnings);
					}
				}
			}
		}
		// totalsRow
		buildReportTotal(dayTotals, totalMinutes, grandTotalEarnings);

	}
	/**
	 * Column layout weights: 1 for normal columns and 10 for the heavy one.
	 */
	private void populateLayoutParams() {
		layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		heavyLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams justifyLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		heavyLayoutParams.weight = 10;
	}

	/**
	 * Fetches the entries in the range and sums them into two parallel trees. dateMap gets a
	 * per-day ReportEntry at each of the three levels, and itemMap gets a week-wide Item tree of
	 * the same names. Each entry's rounded minutes and earnings are added at all three levels of
	 * its day, so each level holds the sum of its children.
	 */
	protected void getConsolidatedViewOfEntries(Date startingDate,
			Date endingDate, Map<Date, Map<String, ReportEntry>> dateMap,
			Map<String, Item> itemMap) {

		List<TimeEntry> entries = myHelper.getAllEntries(startingDate,
				endingDate);
		for (TimeEntry currentEntry : entries) {
			// Entries are grouped by the day they start, so an entry that runs past midnight
			// counts entirely on its start day.
			Date date = DateUtils.getStartOfDay(currentEntry.getStartTime());
			Map<String, ReportEntry> entryListByParent = dateMap.get(date);
			if (entryListByParent == null) {
				entryListByParent = new TreeMap<String, ReportEntry>();
				dateMap.put(date, entryListByParent);
			}
			ReportEntry entry = entryListByParent.get(currentEntry
					.getEntryActivity().getTop());
			if (entry == null) {
				entry = new ReportEntry();
				entry.setChildren(new TreeMap<String, ReportEntry>());
				entry.setEntryDate(date);
				entry.setItemName(currentEntry.getEntryActivity().getTop());
				entryListByParent.put(currentEntry.getEntryActivity().getTop(),
						entry);
			}

			Item item = itemMap
					.get(currentEntry.getEntryActivity().getTop());
			if (item == null) {
				item = new Item();
				item.setName(currentEntry.getEntryActivity().getTop());
				item.setChildrenMap(new TreeMap<String, Item>());
				itemMap.put(currentEntry.getEntryActivity().getTop(), item);
			}
			// A missing second level is grouped under an empty name, so it still gets its own row
			// and cell.
			String parentName = currentEntry.getEntryActivity().getSecond();
			if (parentName == null)
				parentName = "";
			ReportEntry secondLevelRoot = entry.getChildren().get(parentName);
			if (secondLevelRoot == null) {
				secondLevelRoot = new ReportEntry();
				secondLevelRoot.setChildren(new TreeMap<String, ReportEntry>());
				secondLevelRoot.setEntryDate(date);
				secondLevelRoot.setItemName(parentName);
				entry.getChildren().put(parentName, secondLevelRoot);
			}

			Item secondLevelRootItem = item.getChildrenMap().get(parentName);
			if (secondLevelRootItem == null) {
				secondLevelRootItem = new Item();
				secondLevelRootItem.setName(parentName);
				secondLevelRootItem.setChildrenMap(new TreeMap<String, Item>());
				item.getChildrenMap().put(parentName, secondLevelRootItem);
			}

			parentName = currentEntry.getEntryActivity().getThird();
			// a missing third level is grouped under an empty name
			if (parentName == null)
				parentName = "";
			ReportEntry thirdLevelRoot = secondLevelRoot.getChildren().get(
					parentName);
			if (thirdLevelRoot == null) {
				thirdLevelRoot = new ReportEntry();
				thirdLevelRoot.setChildren(new TreeMap<String, ReportEntry>());
				thirdLevelRoot.setEntryDate(date);
				thirdLevelRoot.setItemName(parentName);
				secondLevelRoot.getChildren().put(parentName, thirdLevelRoot);
			}

			Item thirdLevelRootItem = secondLevelRootItem.getChildrenMap()
					.get(parentName);
			if (thirdLevelRootItem == null) {
				thirdLevelRootItem = new Item();
				thirdLevelRootItem.setName(parentName);
				thirdLevelRootItem
						.setChildrenMap(new TreeMap<String, Item>());
				secondLevelRootItem.getChildrenMap().put(parentName,
						thirdLevelRootItem);
			}

			// parse the current minutes of the detail and roll up the sums from
			// detail -> second level -> entry root
			int currentMinutes = currentEntry.getMinutes();
			// A running entry (no end time) is measured up to now by setting its end time to the
			// current moment and recomputing its minutes.
			if (currentEntry.getEndTime() == null) {
				// if the end time is null then use the current date/time
				currentEntry.setEndTime(new Date());
				currentMinutes = timeResolutionService.getMinutes(currentEntry);
			}

			// Each entry is rounded on its own before any summing.
			int roundedMinutes = timeResolutionService.getRoundedMinutes(currentMinutes, roundingType);
			BigDecimal roundedMinutesBD = new BigDecimal(roundedMinutes);
			// Earnings are rate times rounded minutes divided by 60, at 2 decimals, half up. For
			// example, a rate of 30 over 45 minutes gives 1350/60 = 22.50. The same amount is
			// added at all three levels.
			entry.setEstEarnings(entry
					.getEstEarnings()
					.add(currentEntry.getEntryActivity().getRate()
							.multiply(roundedMinutesBD).divide(HOURLY_BD, 2,
							BigDecimal.ROUND_HALF_UP)));
			entry.setMinutes(entry.getMinutes() + roundedMinutes);
			secondLevelRoot
					.setEstEarnings(secondLevelRoot
							.getEstEarnings()
							.add(currentEntry.getEntryActivity().getRate()
									.multiply(roundedMinutesBD).divide(
									HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
			secondLevelRoot.setMinutes(secondLevelRoot.getMinutes()
					+ roundedMinutes);
			thirdLevelRoot
					.setEstEarnings(thirdLevelRoot
							.getEstEarnings()
							.add(currentEntry.getEntryActivity().getRate()
									.multiply(roundedMinutesBD).divide(
									HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
			thirdLevelRoot.setMinutes(thirdLevelRoot.getMinutes()
					+ roundedMinutes);
		}
	}
	/**
	 * Shifts by a whole week. Only the week containing currentDate matters, because the bounds are
	 * recomputed from it.
	 */
	protected void moveNext() {
		currentDate.add(Calendar.DAY_OF_YEAR, 7);
	}

	protected void movePrevious() {
		currentDate.add(Calendar.DAY_OF_YEAR, -7);
	}

	/**
	 * Removes the stored daily, weekly and monthly view dates, so the next report screen opens at
	 * the current date and not at the last week viewed.
	 */
	@Override
	public void onBackPressed() {
		// clear the preferred view date
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("CurrentViewDailyReportDate");
		editor.remove(CURRENT_VIEW_WEEKLY_ENTRY_DATE);
		editor.remove("CurrentViewMonthlyReportDate");
		editor.commit();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ENTRY:
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Preferences are read before setContentView and fillData. The theme has to be set before
	 * inflation to take effect, and the first fillData already depends on rounding, earnings and
	 * start-of-week settings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myHelper = new TimeTrackerHelper(this);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// setup the theme
		String preferredTheme = prefs.getString("UserPreferredTheme", "Dark");
		roundingType = timeResolutionService.getTimeResolutionValue(prefs);

		if ("Light".equals(preferredTheme)) {
			currentThemeId = R.style.LightTheme;
		} else {
			currentThemeId = R.style.DarkTheme;
		}
		setTheme(currentThemeId);
		// get the description names

		currentLabel1 = prefs.getString("TopLevelName",
				"Customer");
		currentLabel2 = prefs.getString(
				"SecondLevelName", "Job");
		currentLabel3 = prefs.getString(
				"ThirdLevelName", "Task");

		showEarnings = prefs.getBoolean("ShowEstimatedEarnings", false);

		setContentView(R.layout.weekly_report);
		weekBtn = (Button) findViewById(R.id.weekBtn);
		previousBtn = (Button) findViewById(R.id.previousBtn);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		tableLayout = (LinearLayout) findViewById(R.id.weeklyReportTable);
		tableScrollView = (ScrollView) findViewById(R.id.reportTableScrollView);
		previousBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// move the date to the previous entry
				movePrevious();
				fillData();
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// move the date to the next entry
				moveNext();
				fillData();
			}
		});
		weekBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		Button sendButton = (Button) findViewById(R.id.shareBtn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// send this data to an email client
				sendReport();
			}
		});
		// setup default
		currentDate = DateUtils.getNewCalendar(Calendar.MINUTE);
		// A stored value of 0 counts as absent, and then currentDate keeps its default from
		// DateUtils.
		long dateInMilliseconds = prefs.getLong(CURRENT_VIEW_WEEKLY_ENTRY_DATE, 0);
		if (dateInMilliseconds != 0) {
			currentDate.setTimeInMillis(dateInMilliseconds);
		}

		populateLayoutParams();
		// if the preference value exists use it otherwise use the default 0
		String startOfWeekStr = prefs.getString("PrefStartOfWeek", null);
		if (startOfWeekStr != null) {
			// try parsing the results
			try {
				startOfWeekPref = Integer.parseInt(startOfWeekStr);
			} catch (NumberFormatException e) {
				// set to zero
				startOfWeekPref = 0;
			}
		}
		gestureDetector = new GestureDetector(new MyGestureListener());

		tableScrollView.setClickable(true);
		tableScrollView.setOnTouchListener(gestListener);
		fillData();

	}

	/**
	 * Start-of-week setting passed to DateUtils to find each week's bounds.
	 */
	private int startOfWeekPref;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		// Add "Delete Entry" option
		menu.add(0, MENU_DELETE_ENTRY, 0, "Delete Entry");

	}

	/**
	 * The managed dialog is built once for DATE_DIALOG_ID. onPrepareDialog then resets its date
	 * each time it opens.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// construct the date selection dialog
			return new DatePickerDialog(this, mDateSetListener,
					currentDate.get(Calendar.YEAR),
					currentDate.get(Calendar.MONTH),
					currentDate.get(Calendar.DAY_OF_MONTH));
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).setTitle("Choose any day of the week");
			((DatePickerDialog) dialog).updateDate(
					currentDate.get(Calendar.YEAR),
					currentDate.get(Calendar.MONTH),
					currentDate.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	// the date callback
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			currentDate.set(Calendar.YEAR, year);
			currentDate.set(Calendar.MONTH, monthOfYear);
			currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			fillData();
		}
	};

	/**
	 * The end date from getEndOfWeek is treated as the day after the last column, so one day is
	 * subtracted to label the week's final day.
	 */
	protected void setWeekBtn(Date startingDate, Date endingDate) {
		Date lastDayOfWeek = DateUtils.addDay(endingDate, -1);
		weekBtn.setText(SDF_DATE.format(startingDate) + " to "
				+ SDF_DATE.format(lastDayOfWeek));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_menu, menu);
		return true;
	}
	/**
	 * The share item exports and sends the report. Every item is then still passed to the
	 * superclass.
	 */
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

	/**
	 * Only acts when hosted inside a parent activity. It finishes this screen and restarts the
	 * parent's own intent, adding ReportTabIndex 1 when that intent already has extras, so the new
	 * settings are read on creation. Without a parent nothing happens.
	 */
	public void restartActivity() {
		// get the parent
		Activity parent = getParent();
		if (parent != null) {
			Intent intent = parent.getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				intent.putExtra("ReportTabIndex", 1);
			}
			finish();
			startActivity(intent);
		}
	}

	/**
	 * Exports the current week to CSV and offers it through a share chooser, using a FileProvider
	 * URI under the authority packageName + ".provider". If the export fails and returns null, a
	 * toast is shown and no chooser opens.
	 */
	protected void sendReport() {
		reportFile = exportReport();
		if (reportFile == null) {
			Toast.makeText(this, "Sorry, My Time Tracker has run into issues exporting the report.", Toast.LENGTH_SHORT).show();
			return;
		}
		// trigger generation of a new email...
		Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
		sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Time Tracker Reports");
		sendEmailIntent.setType("text/plain");
		sendEmailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider",reportFile));
		startActivityForResult(Intent.createChooser(sendEmailIntent,
				"Email with"), SEND_EMAIL);
	}

	private void showPrefs() {
		Intent preferencesIntent = new Intent(this, TimeTrackerPreferencesActivity.class);
		startActivityForResult(preferencesIntent, ACTIVITY_PREFS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_PREFS) {
			restartActivity();
		} else if (resultCode == Activity.RESULT_OK && requestCode == SEND_EMAIL) {
			// delete the sent file
			Log.i("My Time Tracker", "Report file deleted");
			reportFile.delete();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the CSV lines to a per-week file under the external storage directory, creating the
	 * folders if needed. It returns null on any write error so sendReport can report the failure.
	 */
	protected File exportReport() {
		// construct a file with the date
		Calendar startOfWeek = getStartOfWeek();
		// yyyyMMdd of the week's first day, so March 5 appends "0305" after the year. Exporting the
		// same week again overwrites the same file.
		String fileDate = String.format(Locale.US, "%04d%02d%02d", startOfWeek.get(Calendar.YEAR),
				startOfWeek.get(Calendar.MONTH) + 1,
				startOfWeek.get(Calendar.DAY_OF_MONTH));
		String exportFileName = Environment.getExternalStorageDirectory()
				+ "/myTimeTracker/reports/WeeklyReport_" + fileDate + ".csv";
		File exportFile = new File(exportFileName);
		File parent = exportFile.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		List<String> lines = reportToCSV();
		FileWriter fw;
		try {
			fw = new FileWriter(exportFile);
			BufferedWriter bw = new BufferedWriter(fw);

			try {
				for (String currentLine : lines) {
					bw.write(currentLine);
					bw.newLine();
				}
			} finally {
				// Closing the BufferedWriter also closes the FileWriter beneath it, and the
				// finally makes this happen even if a write fails.
				bw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return exportFile;

	}

	protected Calendar getStartOfWeek() {
		return DateUtils.getStartOfWeek(currentDate, startOfWeekPref);
	}

	/**
	 * Builds the CSV line by line: a title line with the week range, a column header, one line per
	 * leaf name path and a totals line. It mirrors fillData's layout and sums but reads the maps
	 * from the last fillData and does not rebuild them. Day cells with no data stay empty but keep
	 * their separator, so the columns stay aligned.
	 */
	protected List<String> reportToCSV() {
		List<String> result = new ArrayList<String>();

		// HEADER
		Calendar startOfWeek = getStartOfWeek();
		Calendar endOfWeek = getEndOfWeek();
		// get preference and set day of week
		int startOfWeekDay = DateUtils.getStartOfWeek(currentDate, startOfWeekPref).get(Calendar.DAY_OF_WEEK);
		// Like the week button, the header shows the day before the exclusive end as the last day.
		result.add("Weekly Report for," + SDF_DATE_SHORT.format(startOfWeek.getTime()) + ", to ,"
				+ SDF_DATE_SHORT.format(DateUtils.addDay(endOfWeek.getTime(), -1)));
		// get the column headers saying the day of week
		StringBuilder sb = new StringBuilder();
		sb.append(currentLabel1 + ", "
				+ currentLabel2 + ", " + currentLabel3 + ", ");
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] weekdays = dfs.getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			int dayOfWeek = (startOfWeekDay + i + 6) % 7 + 1;
			// android starts with null value!
			sb.append(weekdays[dayOfWeek]);
			sb.append(", ");
		}
		// The last time column's header gives the display units for the current rounding mode.
		sb.append(timeResolutionService.getDisplayTimeUnits(roundingType));
		if (showEarnings) {
			sb.append(", ");
			sb.append("Estimated Earnings");
		}
		result.add(sb.toString());
		// BODY
		BigDecimal grandTotal = BigDecimal.ZERO.setScale(1, BigDecimal.ROUND_HALF_UP);
		BigDecimal grandTotalEarnings = grandTotal.setScale(2);
		int[] dayTotals = new int[7];
		for (int i = 0; i < 7; i++) {
			dayTotals[i] = 0;
		}
		int totalMinutes = 0;

		for (Item listItem : itemMap.values()) {
			for (Item listItem2 : listItem.getChildrenMap().values()) {
				for (Item listItem3 : listItem2.getChildrenMap().values()) {
					// build layout
					StringBuilder sb2 = new StringBuilder();
					sb2.append(listItem.getName() + ", "
							+ listItem2.getName() + ", "
							+ listItem3.getName() + ", ");

					// loop through days to build the row
					BigDecimal rowTotal = BigDecimal.ZERO.setScale(1, BigDecimal.ROUND_HALF_UP);
					BigDecimal rowTotalEarnings = rowTotal;

					int rowTotalMinutes = 0;
					for (int i = 0; i < 7; i++) {
						Date currentDay = DateUtils.addDay(
								startOfWeek.getTime(), i);
						// check for the current datemap item if
						// it exists
						Map<String, ReportEntry> dailyMap = dateMap
								.get(currentDay);
						ReportEntry dailyReportEntry1 = null;
						if (dailyMap != null) {
							dailyReportEntry1 = dailyMap.get(listItem
									.getName());
						}
						ReportEntry dailyReportEntry2 = null;
						if (dailyReportEntry1 != null) {
							dailyReportEntry2 = dailyReportEntry1.getChildren()
									.get(listItem2.getName());
						}
						ReportEntry dailyReportEntry3 = null;
						if (dailyReportEntry2 != null) {
							dailyReportEntry3 = dailyReportEntry2.getChildren()
									.get(listItem3.getName());
						}

						if (dailyReportEntry3 != null) {
							sb2.append(timeResolutionService.getDisplayTime(dailyReportEntry3.getMinutes(), roundingType));
							rowTotalMinutes += dailyReportEntry3.getMinutes();
							rowTotalEarnings = rowTotalEarnings
									.add(dailyReportEntry3.getEstEarnings());

							totalMinutes += dailyReportEntry3.getMinutes();
							dayTotals[i] += dailyReportEntry3.getMinutes();
						}
						sb2.append(", ");

					}
					sb2.append(timeResolutionService.getDisplayTime(rowTotalMinutes, roundingType));
					if (showEarnings) {
						sb2.append(", ");
						// Earnings are written as plain numbers, without the "$" used on screen.
						sb2.append(rowTotalEarnings.toPlainString());
						grandTotalEarnings = grandTotalEarnings
								.add(rowTotalEarnings);
					}
					result.add(sb2.toString());
				}
			}
		}
		// FOOTER/Totals
		StringBuilder sb3 = new StringBuilder();
		// The label fills the first of the three name columns, and the next two stay empty so the
		// day totals line up under the day headers.
		sb3.append("Totals" + ", " + "" + ", " + "" + ", ");

		// loop through days to build the footer
		for (int i = 0; i < 7; i++) {
			sb3.append(timeResolutionService.getDisplayTime(dayTotals[i], roundingType));
			sb3.append(", ");
		}
		sb3.append(timeResolutionService.getDisplayTime(totalMinutes, roundingType));
		if (showEarnings) {
			sb3.append(", ");
			sb3.append(grandTotalEarnings.toPlainString());
		}
		result.add(sb3.toString());
		return result;
	}

	/**
	 * Returns the bound treated as the day after the week's last day, computed from currentDate
	 * and startOfWeekPref.
	 */
	protected Calendar getEndOfWeek() {
		return DateUtils.getEndOfWeek(currentDate, startOfWeekPref);
	}
}
