/*
 * Shows one day's time entries as a table grouped by three activity levels, with rounded durations
 * and optionally estimated earnings, and lets the user move between days by buttons, swipes or a
 * date picker and share the day as a CSV file. Each navigation step changes currentDate and then
 * calls fillData, which saves the day in shared preferences, rebuilds levelOneMap through
 * getConsolidatedViewOfEntries and redraws the rows and totals. reportToCSV reads the same
 * levelOneMap, so an export holds the day last drawn. sendReport writes the file with
 * exportReport, offers it through a chooser as a FileProvider URI, and onActivityResult deletes it
 * when the send returns RESULT_OK.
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Displays a daily summary report of the time entries. Owner can
 * navigate day by day and optionally "export" these entries as CSV
 * to share them.
 * 
 *
 */
public class TimeTrackerViewReportDailyActivity extends Activity {

	/** request codes for started activities */
	private static final int SEND_EMAIL = 1;
	/**
	 * Whenever a result comes back under this code, onActivityResult restarts the tab host,
	 * whatever the result code.
	 */
	private static final int ACTIVITY_PREFS = 2;

	/**
	 * Key for the start-of-day millis of the viewed day: written by every fillData, read in
	 * onCreate, and removed in onBackPressed.
	 */
	public static final String CURRENT_VIEW_DAILY_ENTRY_DATE = "CurrentViewDailyReportDate";
	
	/**
	 * A fling changes the day only if vertical drift stays within 250 pixels, horizontal travel
	 * exceeds 100 pixels and the horizontal speed exceeds 10 pixels per second.
	 */
	protected static final float SWIPE_MAX_OFF_PATH = 250;
	protected static final float SWIPE_MIN_DISTANCE = 100;
    protected static final float SWIPE_THRESHOLD_VELOCITY = 10;
	protected static final int DATE_DIALOG_ID = 0;
	
	/**
	 * FULL form is the title shown on todayBtn; SHORT form goes into the first CSV line. Both use
	 * the default locale at class load.
	 */
	private static final DateFormat SDF_DATE = DateFormat.getDateInstance(DateFormat.FULL);
	private static final DateFormat SDF_DATE_SHORT = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * Minutes per hour, the divisor that turns an hourly rate times minutes into earnings.
	 */
	private static final BigDecimal HOURLY_BD = new BigDecimal(60);
	
	// Current pointer to the selected date for viewing the report
	private Calendar currentDate;

	private Button previousBtn;
	private Button nextBtn;
	private TextView todayBtn;
	private LinearLayout tableLayout;
	private ScrollView tableScrollView;
	private TableRow.LayoutParams lpWWSmallMargin;
	private TableRow.LayoutParams lpWWLargeMargin;
	private TimeTrackerHelper myHelper;
	private File reportFile; // last exported report, deleted once it was sent
	private TimeResolutionService timeResolutionService = new TimeResolutionService();
	/**
	 * Rounding setting from preferences, passed to every rounding and display call so rows, totals
	 * and the CSV follow the same rule.
	 */
	private int roundingType;
	private SharedPreferences prefs;
	
	// default to dark
	private int currentThemeId; // current in use
	private GestureDetector gestureDetector;
	private String currentLabel1;
	private String currentLabel2;
	private String currentLabel3;
	
	/**
	 * When false, the earnings columns stay hidden and are left out of the CSV, although the
	 * earnings are still computed.
	 */
	private boolean showEarnings = false;
	
	/**
	 * Returns false after feeding the detector, so the scroll view still handles the touch and
	 * keeps scrolling.
	 */
	protected View.OnTouchListener gestListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	        gestureDetector.onTouchEvent(event);
	        return false;
	    }
	};
	
	/**
	 * Touches outside the scroll view go to the same detector; true means the detector handled the
	 * event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
           return true;
        }
        return false;
    }
	
	/**
	 * Sets year, 0-based month and day from the picker on currentDate, keeping its time of day,
	 * then redraws.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
    new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) {
        	currentDate.set(Calendar.YEAR, year);
        	currentDate.set(Calendar.MONTH, monthOfYear);
        	currentDate.set(Calendar.DATE, dayOfMonth);
            fillData();
        }
    };
	
	/**
	 * onDown returns true so that the gesture is accepted from its first event; onFling passes the
	 * swipe on to switchViews.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        return switchViews(e1, e2, velocityX);
	    }
	
	    /**
	     * A right-to-left swipe moves one day forward and a left-to-right swipe moves one day
	     * back; for example, a start x of 400 and an end x of 250 give 150, which is over 100, so
	     * the next day is shown. Any exception is swallowed and the fling is still reported as
	     * handled.
	     */
	    private boolean switchViews(MotionEvent e1, MotionEvent e2, float velocityX) {
	        try {
	        	// user's fingers are off axis by too many pixels?
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	moveNext();
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	movePrevious();
	            }
	            // Runs even when neither direction qualified, which simply redraws the same day.
	            fillData();
	        } catch (Exception e) {
	            // nothing
	        }
	        return true;
	    }   
	}

	// This table only shows "today's" entries
	private TreeMap<String, ReportEntry> levelOneMap; // for dailyEntries

	/**
	 * Inflates the header straight into tableLayout; because fillData emptied the table first, the
	 * headerRow lookup finds this header.
	 */
	private void buildReportHeader() {
		LayoutInflater factory = getLayoutInflater();
		factory.inflate(R.layout.daily_report_header, tableLayout, true);
		TableRow tvHeaderRow = (TableRow)tableLayout.findViewById(R.id.headerRow);
		if (this.showEarnings) {
			TextView tv = (TextView)tvHeaderRow.findViewById(R.id.earningLabel);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflated after all rows, so the footer stays last; total minutes go through the same display
	 * formatting as the rows.
	 */
	private void buildReportTotal(int totalMinutes, BigDecimal totalEarnings) {
		LayoutInflater factory = getLayoutInflater();
		factory.inflate(R.layout.daily_report_footer, tableLayout, true);
		TableRow tvTotalTableRow = (TableRow)tableLayout.findViewById(R.id.totalTableRow);
		TextView tvHoursWorkedRowTotal = (TextView)tvTotalTableRow.findViewById(R.id.hoursWorkedRowTotal);
		tvHoursWorkedRowTotal.setText(timeResolutionService.getDisplayTime(totalMinutes, roundingType));
		if (this.showEarnings) {
			TextView amtEarningsView = (TextView)tvTotalTableRow.findViewById(R.id.estEarnings);
			amtEarningsView.setText("$" + totalEarnings);
			amtEarningsView.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Clears the table, then takes the start and end of currentDate's day as the query range. Rows
	 * come out in TreeMap order, that is, sorted by name at each of the three levels.
	 */
	private void fillData() {
		tableLayout.removeAllViews();
		
    	Date startDate = DateUtils.getStartOfDay(currentDate).getTime();
    	Date endDate = DateUtils.getEndOfDay(currentDate).getTime();
    	
		// Saving the day lets onCreate reopen the same day when the tab is recreated; commit
		// writes it synchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(TimeTrackerViewReportDailyActivity.CURRENT_VIEW_DAILY_ENTRY_DATE, startDate.getTime());
		editor.commit();
    	
		todayBtn.setText(SDF_DATE.format(startDate));
		
		// A new map on every call keeps one day's entries from adding up with the next;
		// reportToCSV reads this same map.
		levelOneMap = new TreeMap<String, ReportEntry>();
		getConsolidatedViewOfEntries(startDate, endDate, levelOneMap);
		buildReportHeader();
		int totalMinutes = 0;
		BigDecimal totalEarnings = BigDecimal.ZERO;
		// Only third-level nodes become rows, with the two upper levels giving the names. Each
		// entry is added to exactly one third-level node, so summing their minutes covers every
		// entry once.
		for (ReportEntry r1 : levelOneMap.values()) {
			for (ReportEntry r2 : r1.getChildren().values()) {
				for (ReportEntry r3 : r2.getChildren().values()) {
					// display row for below
					TrackableTableRow tr = (TrackableTableRow)getLayoutInflater().inflate(R.layout.daily_report_row, tableLayout, false);
					tableLayout.addView(tr);
			        // user defined activity taxonomy variables
					TextView tv = (TextView)tr.findViewById(R.id.activityText1);
					tv.setText(r1.getItemName());
					tv = (TextView)tr.findViewById(R.id.activityText2);
					tv.setText(r2.getItemName());
					tv = (TextView)tr.findViewById(R.id.activityText3);
					tv.setText(r3.getItemName());
			
					tv = (TextView)tr.findViewById(R.id.hoursWorkedRow);
					tv.setText(timeResolutionService.getDisplayTime(r3.getMinutes(), roundingType));
					totalMinutes += r3.getMinutes();
					
					if (this.showEarnings) {
						TextView amtEarningsView = (TextView)tr.findViewById(R.id.estEarnings);
						amtEarningsView.setVisibility(View.VISIBLE);
						amtEarningsView.setText("$" + r3.getEstEarnings());
						totalEarnings = totalEarnings.add(r3.getEstEarnings());
					}
				}
			}
		}
		buildReportTotal(totalMinutes, totalEarnings);
	}
	
	/**
	 * Builds a three-level tree keyed by the top, second and third activity names, creating each
	 * missing node the first time it is seen; its entryDate comes from that first entry. A null
	 * second or third name becomes "", so such entries group under an empty name. Example: two
	 * entries with the same three names and 20 and 25 minutes, under a rounding that leaves them
	 * unchanged, make one row of 45 minutes.
	 */
	private void getConsolidatedViewOfEntries(Date startDate, Date endDate, Map<String, ReportEntry> entryMap) {
		List<TimeEntry> entries = myHelper.getAllEntries(startDate, endDate);
		for (TimeEntry entry : entries) {
			// frequently used labels
			Date entryDate = DateUtils.getStartOfDay(entry.getStartTime());
			ReportEntry re1, re2, re3;
			String currentActId;
			String currentActName;
			
			currentActId = entry.getEntryActivity().getTop();
			currentActName = currentActId;
			re1 = entryMap.get(currentActId);
			if (re1==null) {
				re1 = new ReportEntry();
				re1.setChildren(new TreeMap<String, ReportEntry>());
				re1.setEntryDate(entryDate);
				re1.setItemName(currentActName);
				entryMap.put(currentActId, re1);
			}

			currentActId = entry.getEntryActivity().getSecond();
			if (currentActId==null) {
				currentActId = "";
			}
			currentActName = currentActId;
			re2 = re1.getChildren().get(currentActId);
			if (re2==null) {
				re2 = new ReportEntry();
				re2.setChildren(new TreeMap<String, ReportEntry>());
				re2.setEntryDate(entryDate);
				re2.setItemName(currentActName);
				re1.getChildren().put(currentActId, re2);
			}

			currentActId = entry.getEntryActivity().getThird();
			if (currentActId==null) {
				currentActId = "";
			}
			currentActName = currentActId;
			re3 = re2.getChildren().get(currentActId);
			if (re3==null) {
				re3 = new ReportEntry();
				re3.setChildren(new TreeMap<String, ReportEntry>());
				re3.setEntryDate(entryDate);
				re3.setItemName(currentActName);
				re2.getChildren().put(currentActId, re3);
			}
			
			// All three levels are incremented by the rounded minutes of the entry
			// and by its earnings (hourly rate times rounded minutes).
			int minutes = entry.getMinutes();
			// An entry still running is given the current time as its end on this object, so its
			// minutes count the time so far.
			if (entry.getEndTime()==null) {
				entry.setEndTime(new Date()); // duration so far
				minutes = timeResolutionService.getMinutes(entry);
			}
			// Rounding applies to each entry before summing, so totals are sums of rounded values,
			// not the rounding of a raw sum.
			int roundedMinutes = timeResolutionService.getRoundedMinutes(minutes, roundingType);
			BigDecimal roundedMinutesBD = new BigDecimal(roundedMinutes);
			// Earnings are rate times rounded minutes divided by 60 at scale 2, half up; for
			// example, a rate of 30 over 45 minutes gives 1350 / 60 = 22.50. Each level works out
			// this same amount on its own.
			re1.setEstEarnings(re1.getEstEarnings()
					.add(entry.getEntryActivity().getRate().multiply(roundedMinutesBD).divide(HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
			re1.setMinutes(re1.getMinutes() + roundedMinutes);

			re2.setEstEarnings(re2.getEstEarnings()
					.add(entry.getEntryActivity().getRate().multiply(roundedMinutesBD).divide(HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
			re2.setMinutes(re2.getMinutes() + roundedMinutes);

			re3.setEstEarnings(re3.getEstEarnings()
					.add(entry.getEntryActivity().getRate().multiply(roundedMinutesBD).divide(HOURLY_BD, 2, BigDecimal.ROUND_HALF_UP)));
			re3.setMinutes(re3.getMinutes() + roundedMinutes);
		}
	}
	
    /**
     * DAY_OF_YEAR addition carries over month and year ends, so the last day of a year plus one is
     * the first day of the next. Callers must call fillData afterwards.
     */
    protected void moveNext() {
		currentDate.add(Calendar.DAY_OF_YEAR, 1);
	}
	protected void movePrevious() {
		currentDate.add(Calendar.DAY_OF_YEAR, -1);
	}

	/** Forget the viewed report dates before leaving */
	@Override
    public void onBackPressed() {
		// Removing all three saved report dates makes the next visit open from defaults; for the
		// daily report that is the current time.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(TimeTrackerViewReportDailyActivity.CURRENT_VIEW_DAILY_ENTRY_DATE);
		editor.remove("CurrentViewWeeklyReportDate");
		editor.remove("CurrentViewMonthlyReportDate");
		editor.commit();
		super.onBackPressed();
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHelper = new TimeTrackerHelper(this);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Different theme options
        String theme = prefs.getString("UserPreferredTheme", "Dark");
    	// Read before the first fillData, since every row depends on it.
    	roundingType = timeResolutionService.getTimeResolutionValue(prefs);

    	if ("Light".equals(theme)) {
        	currentThemeId = R.style.LightTheme;
        } else {
        	currentThemeId = R.style.DarkTheme;
        }

        setTheme(currentThemeId);

        // These labels are used only as the CSV column headings.
        currentLabel1 = prefs.getString("TopLevelName", "Customer");
        currentLabel2 = prefs.getString("SecondLevelName", "Job");
        currentLabel3 = prefs.getString("ThirdLevelName", "Task");
        
        showEarnings = prefs.getBoolean("ShowEstimatedEarnings", false);

        setContentView(R.layout.daily_report);

    	todayBtn = (Button)findViewById(R.id.todayBtn);
        previousBtn = (Button)findViewById(R.id.previousBtn);
        nextBtn = (Button)findViewById(R.id.nextBtn);
        tableLayout = (LinearLayout)findViewById(R.id.reportTable);
        tableScrollView = (ScrollView)findViewById(R.id.reportTableScrollView);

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
        todayBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
        
		View shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		        sendReport();
			}
		});
        
        // today if user reselects tab we'll use the same date as before
        currentDate = DateUtils.getNewCalendar(Calendar.MINUTE);
        
        // current viewed date (view by day)
        long viewDailyEntryDate = prefs.getLong(TimeTrackerViewReportDailyActivity.CURRENT_VIEW_DAILY_ENTRY_DATE, 0);
        // getLong gives 0 when nothing is stored, and then the current time stays; otherwise the
        // stored start of day is shown.
        if (viewDailyEntryDate!=0) {
        	currentDate.setTimeInMillis(viewDailyEntryDate);
        }
        
        lpWWSmallMargin = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT, 100);
        lpWWLargeMargin = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT, 100);
        lpWWSmallMargin.setMargins(10, 0, 0, 0);
        lpWWLargeMargin.setMargins(20, 0, 0, 0);
        
        // Gesture detection
        gestureDetector = new GestureDetector(this, new MyGestureListener());
        // The scroll view is made clickable and given the gesture listener so swipes over the
        // table change the day.
        tableScrollView.setClickable(true);
        tableScrollView.setOnTouchListener(gestListener);
        
        // First draw, after currentDate and all views are set.
        fillData();
    }
    
    /**
     * The dialog is built once with currentDate; onPrepareDialog brings it up to date each time it
     * is shown again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.report_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    	switch (item.getItemId()) {
    	// The share menu item does the same as the share button.
    	case R.id.share:
    		sendReport();
    		return true;
    	default:
    	    return super.onMenuItemSelected(featureId, item);
    	}
    }
    
    /**
     * Does nothing without a parent. Otherwise it reuses the parent's launching intent, sets
     * ReportTabIndex to 0 only when that intent already has extras, finishes this activity and
     * starts the intent.
     */
    public void restartActivity() {
    	Activity parent = this.getParent();
    	if (parent!=null) {
    		Intent intent = parent.getIntent();
    		Bundle b = intent.getExtras();
    		if (b!=null) {
    			intent.putExtra("ReportTabIndex", 0);
    		}
    		finish();
    		startActivity(intent);
    	}
    }
    
    /**
     * A null export shows a toast and stops. Otherwise the chooser's result comes back under
     * SEND_EMAIL, and onActivityResult then deletes the file.
     */
    private void sendReport() {
        reportFile = this.exportReport();
        if (reportFile == null) {
            Toast.makeText(this, "Sorry, My Time Tracker has run into issues exporting the report.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "My Time Tracker Reports");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", reportFile));
        this.startActivityForResult(Intent.createChooser(shareIntent, "Email with"), SEND_EMAIL);    	
    }
    
    /**
     * Its result returns under ACTIVITY_PREFS, which makes onActivityResult restart the tab host.
     */
    private void showPrefs() {
    	Intent i = new Intent(this, TimeTrackerPreferencesActivity.class);
        startActivityForResult(i, ACTIVITY_PREFS);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
    	// need to restart application
    	if (requestCode==ACTIVITY_PREFS) {
    		restartActivity();
    	}
    	
    	// The file is deleted only when the send returns RESULT_OK; otherwise it stays and is
    	// overwritten by the next export of the same day.
    	if (resultCode==RESULT_OK) {
        	switch (requestCode) {
        	case SEND_EMAIL:
        		Log.i("My Time Tracker", "Report file deleted");
        		// reportFile was set by sendReport before the chooser started.
        		reportFile.delete();
        		break;
        	}
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Creates a directory named myTimeTracker/reports (if it doesn't exist yet), saving a file in it named
     * DailyReport_ followed by year, month and day (yyyyMMdd), with extension .csv (or overwriting the
     * existing one if it exists) and then returns the file object.
     * @return the written report file, or null when it could not be written
     */
	protected File exportReport() {
		// Calendar.MONTH is 0-based, so March (2) becomes 03, and %02d pads day 5 to 05.
		String dateSuffix = String.format(Locale.US, "%04d%02d%02d", currentDate.get(Calendar.YEAR),
				currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DATE));
		String filePath = Environment.getExternalStorageDirectory() + "/myTimeTracker/reports/DailyReport_" + dateSuffix + ".csv";
		File file = new File(filePath);
		File parent = file.getParentFile();
		// If the directories cannot be made, opening the writer fails and the IOException path
		// returns null.
		if (!parent.exists()) {
			parent.mkdirs();
		}
		// Built from levelOneMap, so it holds the day fillData last loaded.
		List<String> strings = reportToCSV();
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			try {
				for (String string : strings) {
					writer.write(string);
					writer.newLine();
				}
			} finally {
				// Closing in finally runs even when a write fails; that IOException still reaches
				// the catch and gives null.
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}
	
	/**
	 * Builds the CSV lines of the report, also summing up the values for the "Totals" row.
	 */
	private List<String> reportToCSV() {
		// Line one is the title with the short date, line two the column labels, then one line per
		// third-level node in screen order, then the totals. Values are joined with ", " and not
		// quoted, and the totals line leaves the two middle label columns empty.
		List<String> stringList = new ArrayList<String>();
		int totalMinutes = 0;
		BigDecimal totalEarnings = BigDecimal.ZERO;
		stringList.add("Daily Report for," + SDF_DATE_SHORT.format(currentDate.getTime()));
		StringBuilder sb = new StringBuilder();
		sb.append(currentLabel1);
	    sb.append(", ");
	    sb.append(currentLabel2);
	    sb.append(", ");
	    sb.append(currentLabel3);
	    sb.append(", ");
	    sb.append(timeResolutionService.getDisplayTimeUnits(roundingType));
	    if (this.showEarnings) {
			sb.append(", ");
			sb.append("Estimated Earnings");
	    }
		stringList.add(sb.toString());
		for (ReportEntry r1 : levelOneMap.values()) {
			for (ReportEntry r2 : r1.getChildren().values()) {
				for (ReportEntry r3 : r2.getChildren().values()) {
			        sb = new StringBuilder();
			        sb.append(r1.getItemName());
			        sb.append(", ");
			        sb.append(r2.getItemName());
			        sb.append(", ");
			        sb.append(r3.getItemName());
			        sb.append(", ");
			        sb.append(timeResolutionService.getDisplayTime(r3.getMinutes(), roundingType));
			        totalMinutes += r3.getMinutes();
					if (this.showEarnings) {
				        sb.append(", ");
				        // toPlainString keeps amounts out of exponent notation.
				        sb.append(r3.getEstEarnings().toPlainString());
						totalEarnings = totalEarnings.add(r3.getEstEarnings());
					}
					stringList.add(sb.toString());
				}
			}
		}
		sb = new StringBuilder();
        sb.append("Totals");
        sb.append(", ");
        sb.append("");
        sb.append(", ");
        sb.append("");
        sb.append(", ");
        sb.append(timeResolutionService.getDisplayTime(totalMinutes, roundingType));
		if (this.showEarnings) {
	        sb.append(", ");
	        sb.append(totalEarnings.toPlainString());
		}
    	stringList.add(sb.toString());
		return stringList;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {            
        // Each time the picker is shown again, it is reset to currentDate, which swipes or buttons
        // may have changed since it was built.
        switch (id) {
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
            break;
        default:
            super.onPrepareDialog(id, dialog);            
        }
    }
}
