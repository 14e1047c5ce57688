/*
 * Shows the time entries recorded for one day as a list of rows, and lets the user change day
 * (previous/next buttons, a date picker or a horizontal fling) and add, edit, delete, split or
 * stop entries. fillData rebuilds every row from mHelper.getAllEntries for currentDate and saves
 * that day in shared preferences until back is pressed. Edits go to EditEntryActivity through
 * startActivityForResult, and onActivityResult saves or deletes the result. Stopping a running
 * entry goes through stopRecording, which sets an end time, checks overlaps unless they are
 * allowed, and may show a dialog whose Accept button retries with suggested times. currentEntry
 * carries the entry being stopped or split between these methods, dialogs and listeners.
 */
package com.syrotia.android.mytimetracker.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syrotia.android.common.DateUtils;
import com.syrotia.android.common.IdContextMenuInfo;
import com.syrotia.android.common.NumberPicker;
import com.syrotia.android.common.TrackableLinearLayout;
import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;
import com.syrotia.android.mytimetracker.services.time.TimeResolutionService;
import com.syrotia.android.mytimetracker.settings.TimeTrackerPreferencesActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps per-screen state (the viewed day and the layout params shared by all rows) plus transient
 * state that dialogs and their listeners share: currentEntry, the suggested
 * altStartDate/altEndDate and the split picker bounds and selection.
 */
public class TimeTrackerViewEntriesActivity extends Activity {
	/*** Menu, dialog and activity request codes */
	private static final int MENU_DELETE_ENTRY = 0;

	private static final int MENU_EDIT_ENTRY = 1;

	private static final int MENU_SPLIT_ENTRY = 2;

	private static final int CONFIRM_DELETE_DIALOG = Menu.FIRST + 1;

	private static final int DIALOG_SPLIT_ENTRY = Menu.FIRST + 2;

	private static final int MENU_ADD_ENTRY = Menu.FIRST + 10;

	private static final int MENU_VIEW_PREFS = Menu.FIRST + 11;

	private static final int ACTIVITY_EDIT = 1;

	private static final int ACTIVITY_PREFS = 2;

	/**
	 * Dialog ids given to showDialog must differ from one another; with Menu.FIRST equal to 1,
	 * DIALOG_SPLIT_ENTRY is 3, which is distinct from 1 and from 5 to 8.
	 */
	protected static final int DATE_DIALOG_ID = 1;

	private static final int ENCOMPASSED_DIALOG_ID = 5;

	private static final int MOVE_BOTH_DIALOG_ID = 6;

	private static final int MOVE_END_DIALOG_ID = 7;

	private static final int MOVE_START_DIALOG_ID = 8;

	/*** Private members */

	private static final DateFormat SDF12 = DateFormat
			.getTimeInstance(DateFormat.SHORT);
	/**
	 * SDF12 formats the short time of day shown in rows and move dialogs; SDF_DATE formats the
	 * full date used as the label of the date button.
	 */
	private static final DateFormat SDF_DATE = DateFormat
			.getDateInstance(DateFormat.FULL);

	private Button nextBtn;

	/**
	 * Only the date part matters, because fillData takes the start and end of this day; onCreate
	 * restores it from the "CurrentViewEntryDate" preference.
	 */
	private Calendar currentDate;

	private LinearLayout tableLayout;

	private TableRow headerRow;

	private TableRow.LayoutParams layoutParams;

	private TableRow.LayoutParams layoutHeavyParams;

	private NumberPicker hourPicker;

	private NumberPicker minutePicker;

	private Button splitAmPmBtn;

	private Button previousBtn;

	private Button todayBtn;

	private Button manualEntryButton;

	private Dialog viewDialog;

	/**
	 * Database access for entries: fetch, save, delete, split and overlap checking all go through
	 * this object.
	 */
	private TimeTrackerHelper mHelper = new TimeTrackerHelper(this);

	/**
	 * Reads the rounding preference and turns an entry's minutes into the text of the Hours
	 * column.
	 */
	private TimeResolutionService timeResolutionService = new TimeResolutionService();

	private GestureDetector gestureDetector;

	private View tableScrollView;

	/**
	 * A fling changes day only when it travels more than 100 px horizontally, drifts no more than
	 * 250 px vertically and moves faster than 10 px per second horizontally.
	 */
	protected static final float SWIPE_MIN_DISTANCE = 100;

	protected static final float SWIPE_MAX_OFF_PATH = 250;

	protected static final float SWIPE_THRESHOLD_VELOCITY = 10;

	/**
	 * Passes every touch to gestureDetector but returns false, so the touched view still handles
	 * its own clicks and long presses.
	 */
	protected View.OnTouchListener gestListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	private NotificationManager mNotificationManager;

	/**
	 * Ids of entries stopped or removed while running during this visit; onBackPressed returns
	 * them as "StoppedIds", and registerEntryStopped uses the list size to lower the notification
	 * count.
	 */
	private List<Long> stoppedIdsList = new ArrayList<Long>();

	private int roundingType;

	/**
	 * Current split-picker selection on a 12-hour clock (hour 1 to 12), with currAMPM 0 for AM and
	 * 1 for PM.
	 */
	protected int currHour;

	protected int currMin;

	private SharedPreferences prefs;

	private long splitId;

	private Context thisContext;

	private TableRow.LayoutParams rowLayoutParams;

	private TableRow.LayoutParams thinLayoutParams;

	private int currentThemeId;

	/**
	 * Bounds of the split picker taken from currentEntry's start and end in onPrepareDialog, hour
	 * 1 to 12, AMPM 0 or 1.
	 */
	private int minHour;

	private int maxHour;

	private int currAMPM;

	private int maxMinute;

	private int minMinute;

	private int minAMPM;

	private int maxAMPM;

	/**
	 * Times suggested by the overlap check; null means the entry keeps its own time on that side,
	 * and updateHourDialogListener applies only the non-null ones.
	 */
	private Date altStartDate;

	private Date altEndDate;

	/**
	 * When true, checkAndSaveEntry saves without calling handleOverlap.
	 */
	private boolean allowOverlap;

	/**
	 * Set by stopRecording and showSplitEntry; dialog listeners act on whichever entry was stored
	 * here last, so it must be set before the dialog is shown.
	 */
	private TimeEntry currentEntry;

	DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which) {
			di.dismiss();
		}

	};

	/**
	 * "Stop and Remove" on the encompassed dialog deletes the running entry that could not be
	 * saved, then records it as stopped so it is reported back and the notification count drops.
	 */
	DialogInterface.OnClickListener stopDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which) {
			mHelper.deleteEntry(currentEntry.getId());
			registerEntryStopped(currentEntry.getId());
			fillData();
		}

	};

	/**
	 * Applies the suggested times, then retries stopRecording; the end time is no longer null, so
	 * it is kept, the overlap check runs again, and on success the editor opens because
	 * allowRestart is true.
	 */
	DialogInterface.OnClickListener updateHourDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which) {
			if (altStartDate != null) {
				currentEntry.setStartTime(altStartDate);
			}
			if (altEndDate != null) {
				currentEntry.setEndTime(altEndDate);
			}

			stopRecording(currentEntry, true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the activity as a Context for dialogs built inside anonymous listeners, where this
		// would be the listener.
		thisContext = this;
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The theme must be chosen before setContentView, otherwise the inflated views would not
		// take its styles.
		String theme = prefs.getString("UserPreferredTheme", "Dark");
		// Rounding type for the Hours column; it is read once here, so a preference change takes
		// effect through restartActivity.
		roundingType = timeResolutionService.getTimeResolutionValue(prefs);

		if ("Light".equals(theme)) {
			currentThemeId = R.style.LightTheme;
		} else {
			currentThemeId = R.style.DarkTheme;
		}
		allowOverlap = prefs.getBoolean("AllowOverlappingEntries", false);

		setTheme(currentThemeId);
		setContentView(R.layout.view_entries);

		previousBtn = (Button) findViewById(R.id.previousBtn);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		todayBtn = (Button) findViewById(R.id.todayBtn);
		tableLayout = (LinearLayout) findViewById(R.id.reportTable);
		headerRow = (TableRow) findViewById(R.id.headerRow);
		manualEntryButton = (Button) findViewById(R.id.newManualBtn);
		tableScrollView = findViewById(R.id.reportTableScrollView);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Must run before buildHeaderRow and fillData, which both use these layout params.
		populateLayoutParams();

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

		manualEntryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An id of 0 makes editEntry build a new manual entry on the viewed day.
				editEntry(0);
			}
		});

		currentDate = Calendar.getInstance();
		// 0 means no day was saved, so today is shown; fillData saves the day and onBackPressed
		// clears it, so a restart from preferences returns to the same day.
		long viewDate = prefs.getLong("CurrentViewEntryDate", 0);
		if (viewDate != 0) {
			currentDate.setTimeInMillis(viewDate);
		}

		buildHeaderRow();

		/*
		 * Gesture detection
		 */
		gestureDetector = new GestureDetector(new MyGestureListener());
		// Clickable so that the scroll view consumes the touch sequence after gestListener returns
		// false and keeps getting the moves a fling needs.
		tableScrollView.setClickable(true);
		tableScrollView.setOnTouchListener(gestListener);

		fillData();
	}

	/**
	 * Edit and Split are offered only when the row carries an "end_time" extra, which fillData
	 * sets only for finished entries that track actual times; Delete is always offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Build the menus that are shown when editing.

		Bundle bundle = ((IdContextMenuInfo) menuInfo).getExtras();

		// A missing key reads as 0, so rows without an end time fall into the same case as rows
		// with no bundle.
		if (bundle != null && bundle.getLong("end_time") != 0l) {
			menu.add(0, MENU_EDIT_ENTRY, 0, "Edit Entry");
			menu.add(0, MENU_SPLIT_ENTRY, 0, "Split Entry");
		}
		menu.add(Menu.NONE, MENU_DELETE_ENTRY, Menu.NONE, "Delete Entry");

	}

	/**
	 * Builds the header row
	 */
	private void buildHeaderRow() {

		headerRow.setLayoutParams(rowLayoutParams);

		TextView col1 = new TextView(this, null, R.attr.editLabel);
		col1.setText("Activity");
		col1.setLayoutParams(layoutHeavyParams);
		headerRow.addView(col1);

		TextView col2 = new TextView(this, null, R.attr.editLabel);
		col2.setText("Start / End");
		col2.setLayoutParams(layoutParams);
		col2.setGravity(Gravity.CENTER);
		col2.setMinimumWidth(120);
		headerRow.addView(col2);

		TextView col3 = new TextView(this, null, R.attr.editLabel);
		col3.setText("Hours");
		col3.setGravity(Gravity.RIGHT);
		col3.setLayoutParams(layoutParams);
		col3.setMinimumWidth(70);
		headerRow.addView(col3);
	}

	/**
	 * Asks for confirmation first; Yes deletes the entry, registers it as stopped if it was still
	 * running (no end time), and rebuilds the list, while Cancel only closes the dialog.
	 */
	private void deleteEntry(final long pId, final boolean hasEndTime) {
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				mHelper.deleteEntry(pId);

				if (!hasEndTime) {
					registerEntryStopped(pId);
				}

				fillData();
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
		builder.setCancelable(true)
				.setMessage("Are you sure you wish to delete this entry?")
				.setPositiveButton("Yes", deleteListener)
				.setNegativeButton("Cancel", cancelListener).show();

	}

	/**
	 * An id of 0 builds a new entry; any other id loads the stored entry, and a running one must
	 * be stopped first. When stopRecording returns false a conflict dialog is showing, so the
	 * editor is not opened here; that dialog's Accept path opens it later.
	 */
	protected void editEntry(long entryId) {
		TimeEntry entry = new TimeEntry();
		boolean proceedWithEdit = true;

		if (entryId == 0) {

			Calendar currentTime = DateUtils.getNewCalendar(Calendar.MINUTE);
			// Keeps the hour and minute of currentTime but moves it to the viewed day; viewing 3
			// March at 14:25 gives a start of 3 March 14:25, with end equal to start.
			currentTime.set(currentDate.get(Calendar.YEAR), currentDate
					.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

			entry.setStartTime(currentTime.getTime());
			entry.setEndTime(entry.getStartTime());

			/*
			 * Create the entry activity from the current selection
			 */
			entry.setEntryActivity(new EntryActivity(prefs.getString(
					"CurrentTop", "None"), prefs.getString("CurrentSecond",
					null), prefs.getString("CurrentThird", null), new BigDecimal(
					prefs.getString("CurrentHourlyRate", "0"))));

			String trackSetting = prefs
					.getString("PrefTrackTimeInManualEntries", "1");

			// Only the values "1" and "2" make the new entry track actual start and end times; any
			// other value leaves them untracked.
			entry.setTrackActualTimes(("1".equals(trackSetting) || "2"
					.equals(trackSetting)));
		} else {
			entry = mHelper.fetchEntry(entryId);

			if (entry.getEndTime() == null) {
				proceedWithEdit = stopRecording(entry, false);
			}
		}

		if (proceedWithEdit) {
			editEntry(entry);
		}
	}

	/**
	 * Hands the entry to EditEntryActivity as the "TimeEntry" parcelable; the result comes back in
	 * onActivityResult under ACTIVITY_EDIT.
	 */
	private void editEntry(TimeEntry entry) {
		Intent i = new Intent(this, EditEntryActivity.class);
		Bundle bundle = new Bundle();

		bundle.putParcelable("TimeEntry", entry);

		i.putExtras(bundle);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	/**
	 * Rebuilds the whole list: each entry becomes a row with activity, start/end and hours
	 * columns, followed by a thin separator. Rows of running entries ask to stop recording before
	 * editing, while others open the editor on click.
	 */
	private void fillData() {

		// Remove all the old objects.
		tableLayout.removeAllViews();

		Calendar startTime = DateUtils.getStartOfDay(currentDate);
		Calendar endTime = DateUtils.getEndOfDay(currentDate);

		Date startDate = startTime.getTime();
		Date endDate = endTime.getTime();

		SharedPreferences.Editor edit = prefs.edit();
		// Saving the start of the day lets a re-created activity show the same day.
		edit.putLong("CurrentViewEntryDate", startDate.getTime());
		edit.commit();

		todayBtn.setText(SDF_DATE.format(startDate));

		// Query database for all entries
		List<TimeEntry> allEntries = mHelper.getAllEntries(startDate, endDate);

		// Create new tablerow objects

		TrackableLinearLayout rowObj = new TrackableLinearLayout(this);
		for (TimeEntry entry : allEntries) {
			boolean isEditable = true;
			rowObj = new TrackableLinearLayout(this);
			rowObj.setOrientation(LinearLayout.HORIZONTAL);
			rowObj.setLayoutParams(rowLayoutParams);
			rowObj.setBackgroundResource(R.drawable.rect_black);

			TextView t2 = new TextView(this, null, R.attr.itemDesc);

			final long rowId = entry.getId();
			long startMillis = entry.getStartTime().getTime();
			// Activity Top
			LinearLayout activityLayout = new LinearLayout(this);
			activityLayout.setLayoutParams(layoutHeavyParams);
			activityLayout.setOrientation(LinearLayout.VERTICAL);

			t2 = new TextView(this, null, R.attr.itemDesc);
			t2.setText(entry.getEntryActivity().getTop());
			t2.setLayoutParams(layoutHeavyParams);
			activityLayout.addView(t2);

			// Activity Second
			t2 = new TextView(this, null, R.attr.itemDesc);
			t2.setText(entry.getEntryActivity().getSecond());
			t2.setLayoutParams(layoutHeavyParams);
			activityLayout.addView(t2);

			// Activity Third
			t2 = new TextView(this, null, R.attr.itemDesc);
			t2.setText(entry.getEntryActivity().getThird());
			t2.setLayoutParams(layoutHeavyParams);
			activityLayout.addView(t2);

			rowObj.addView(activityLayout);

			LinearLayout dateLayout = new LinearLayout(this);
			dateLayout.setLayoutParams(layoutParams);
			dateLayout.setOrientation(LinearLayout.VERTICAL);
			dateLayout.setMinimumWidth(120);
			dateLayout.setGravity(Gravity.CENTER);

			rowObj.setRowId(rowId);

			/*
			 * We won't show start and end times unless the flag is set.
			 */
			if (entry.isTrackActualTimes()) {
				// Start Time
				t2 = new TextView(this, null, R.attr.itemDesc);
				t2.setText(SDF12.format(new Date(startMillis)));
				t2.setLayoutParams(layoutParams);
				t2.setGravity(Gravity.CENTER);
				dateLayout.addView(t2);

				t2 = new TextView(this, null, R.attr.editLabel);
				t2.setLayoutParams(layoutParams);
				t2.setGravity(Gravity.CENTER);
				t2.setText("to");
				dateLayout.addView(t2);

				// End Date
				t2 = new TextView(this, null, R.attr.itemDesc);
				// A running entry shows N/A, is not directly editable and gets no extras, so its
				// context menu offers only Delete.
				if (entry.getEndTime() == null) {
					t2.setText("N/A");
					isEditable = false;
				} else {
					t2.setText(SDF12.format(entry.getEndTime()));

					// Only finished entries that track actual times get this extra; finished
					// untracked entries skip this block, so they carry no extras either.
					Bundle bundle = new Bundle();
					bundle.putLong("end_time", entry.getEndTime().getTime());
					rowObj.setExtras(bundle);
				}
				t2.setLayoutParams(layoutParams);
				t2.setGravity(Gravity.CENTER);
				dateLayout.addView(t2);
			}

			rowObj.addView(dateLayout);

			// Time Spent
			t2 = new TextView(this, null, R.attr.itemDesc);

			// Minutes are rounded only for display, according to the rounding preference read in
			// onCreate.
			int minutes = entry.getMinutes();
			String roundedVal = timeResolutionService.getDisplayTime(minutes,
					roundingType);
			t2.setText("" + roundedVal);
			t2.setLayoutParams(layoutParams);
			t2.setMinimumWidth(70);
			t2.setGravity(Gravity.RIGHT);
			rowObj.addView(t2);

			// Yes on the running-row dialog calls editEntry(rowId), which stops recording through
			// stopRecording before opening the editor.
			if (isEditable) {
				rowObj.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						editEntry(rowId);
					}
				});
			} else {
				rowObj.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								thisContext);
						builder
								.setCancelable(true)
								.setMessage(
										"You may only edit this record if you stop recording on it now.  Do you wish to stop it now?")
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												editEntry(rowId);
											}
										});

						builder.show();
					}
				});

			}

			// Assign the context menu.
			registerForContextMenu(rowObj);

			rowObj
					.setBackgroundResource(android.R.drawable.list_selector_background);

			rowObj.setFocusable(true);

			// Rows also forward touches to the gesture detector, so a fling over a row changes day
			// while its click still works.
			rowObj.setOnTouchListener(gestListener);

			tableLayout.addView(rowObj);

			// A 1 px high gray separator with 5 px above and below, spanning the full width.
			View view = new View(this, null, R.style.ThinBar);
			view.setLayoutParams(thinLayoutParams);
			view.setBackgroundColor(Color.GRAY);
			tableLayout.addView(view);
		}
	}

	/**
	 * Changes currentDate only; callers must call fillData. Calendar.add carries into month and
	 * year, so 31 December plus one gives 1 January of the next year.
	 */
	protected void moveNext() {
		currentDate.add(Calendar.DAY_OF_YEAR, 1);
	}

	protected void movePrevious() {
		currentDate.add(Calendar.DAY_OF_YEAR, -1);
	}

	/**
	 * For an edit, an OK result either deletes the entry named by "_id" when Action is "Delete" or
	 * saves the returned entry; the list is rebuilt even when the edit was cancelled. After
	 * preferences the activity restarts so onCreate rereads theme, rounding and overlap settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_EDIT:
			if (resultCode == RESULT_OK) {
				Bundle bundle = intent.getExtras();
				String action = bundle.getString("Action");
				if ("Delete".equals(action)) {
					long id = bundle.getLong("_id");
					mHelper.deleteEntry(id);
				} else {
					TimeEntry entry = bundle.getParcelable("TimeEntry");
					mHelper.saveTimeEntry(entry);
				}
			}
			fillData();
			break;

		case ACTIVITY_PREFS:
			restartActivity();
		}
	}

	/**
	 * Clears the saved day so the next visit starts on today, and returns RESULT_OK with the
	 * stopped ids as a long array, or with no extras when none were stopped.
	 */
	@Override
	public void onBackPressed() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("CurrentViewEntryDate");
		edit.commit();

		Intent intent = new Intent();

		if (stoppedIdsList.size() > 0) {
			Bundle bundle = new Bundle();

			long[] stoppedIds = new long[stoppedIdsList.size()];

			for (int i = 0; i < stoppedIdsList.size(); i++) {
				stoppedIds[i] = stoppedIdsList.get(i);
			}

			bundle.putLongArray("StoppedIds", stoppedIds);
			intent.putExtras(bundle);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		IdContextMenuInfo info = (IdContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case MENU_DELETE_ENTRY:
			// Read from the stored entry: rows that do not track actual times carry no extras,
			// finished or not.
			boolean hasEndTime = mHelper.fetchEntry(info.getId()).getEndTime() != null;

			deleteEntry(info.getId(), hasEndTime);
			return true;
		case MENU_EDIT_ENTRY:
			// Edit is offered only for rows with an end time, so this opens the editor without a
			// stop step.
			editEntry(info.getId());
			return true;
		case MENU_SPLIT_ENTRY:
			showSplitEntry(info.getId());
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * currentEntry must be set before showDialog, because onPrepareDialog reads its start and end
	 * to bound the split picker.
	 */
	private void showSplitEntry(long id) {

		currentEntry = mHelper.fetchEntry(id);

		showDialog(DIALOG_SPLIT_ENTRY);
	}

	/**
	 * Passes the chosen time as a 12-hour hour plus AM/PM flag; the parameters shadow the fields
	 * of the same names.
	 */
	protected void splitEntry(final int currHour, final int currMin,
			final int currAMPM) {

		mHelper.splitTimeEntry(currentEntry, currHour, currMin, currAMPM);

	}

	/**
	 * The Activity calls this once per id and caches the dialog until removeDialog, so the move
	 * dialogs, whose text holds the suggested times, are removed in handleOverlap before each
	 * check.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		switch (id) {
		case DATE_DIALOG_ID:
			DatePickerDialog dateDialog = new DatePickerDialog(this,
					mDateSetListener, currentDate.get(Calendar.YEAR),
					currentDate.get(Calendar.MONTH), currentDate
							.get(Calendar.DAY_OF_MONTH));

			return dateDialog;
		case ENCOMPASSED_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder
					.setCancelable(true)
					.setMessage(
							"This entry conflicts with another entry entirely, and can not be saved.  Please change the times in order to save this entry.")
					.setPositiveButton("Stop and Remove", stopDialogListener)
					.setNegativeButton("Cancel", cancelDialogListener);
			return builder.create();
		case MOVE_BOTH_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder
					.setCancelable(true)
					.setMessage(
							"This entry conflicts with other entries but can be resolved by moving the times from "
									+ SDF12.format(altStartDate) + " to "
									+ SDF12.format(altEndDate)
									+ ". Please accept the changed times "
									+ "or manually change them in order to save this entry.")
					.setPositiveButton("Accept Changes", updateHourDialogListener)
					.setNegativeButton("Cancel", cancelDialogListener);
			return builder.create();

		case MOVE_END_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder
					.setCancelable(true)
					.setTitle("Move End Time")
					.setMessage(
							"This entry conflicts with other entries but can be resolved by moving the end time to "
									+ SDF12.format(altEndDate)
									+ ". Please accept the changed times "
									+ "or manually change them in order to save this entry.")
					.setPositiveButton("Accept Changes", updateHourDialogListener)
					.setNegativeButton("Cancel", cancelDialogListener);
			return builder.create();

		case MOVE_START_DIALOG_ID:
			builder = new AlertDialog.Builder(this);
			builder
					.setCancelable(true)
					.setMessage(
							"This entry conflicts with other entries but can be resolved by moving the start time to "
									+ SDF12.format(altStartDate)
									+ ". Please accept the changed times "
									+ "or manually change them in order to save this entry.")
					.setPositiveButton("Accept Changes", updateHourDialogListener)
					.setNegativeButton("Cancel", cancelDialogListener);
			return builder.create();

		case DIALOG_SPLIT_ENTRY:
			viewDialog = new Dialog(this);
			viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			viewDialog.setTitle("Split Time Entry");

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.split_entry_chooser, null);

			viewDialog.setContentView(layout);

			hourPicker = (NumberPicker) viewDialog
					.findViewById(R.id.hoursWorked);
			minutePicker = (NumberPicker) viewDialog
					.findViewById(R.id.minutesWorked);
			splitAmPmBtn = (Button) viewDialog.findViewById(R.id.splitAmPmBtn);

			minutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

			// Flips AM/PM and then clamps to the bounds using minutes since midnight. With bounds
			// 9:30a to 2:15p and 10:00 AM selected, PM gives 720+600=1320, above 720+120+15=855,
			// so the selection becomes 2:15 PM.
			View.OnClickListener ampmClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currAMPM = (currAMPM + 1) % 2;

					if ((currAMPM * 12 * 60) + (currHour * 60) + currMin < (minAMPM * 12 * 60)
							+ (minHour * 60) + minMinute) {
						currAMPM = minAMPM;
						currHour = minHour;
						currMin = minMinute;
					}

					if ((currAMPM * 12 * 60) + (currHour * 60) + currMin > (maxAMPM * 12 * 60)
							+ (maxHour * 60) + maxMinute) {
						currAMPM = maxAMPM;
						currHour = maxHour;
						currMin = maxMinute;
					}

					updateSplitPicker();
				}
			};

			splitAmPmBtn.setOnClickListener(ampmClickListener);

			// When the range is 0 to 13, the values 0 and 13 wrap to 12 and 1. Going from 12 down
			// to 11 sets AM and from 11 up to 12 sets PM, so 11 AM plus one hour gives 12 PM.
			NumberPicker.OnChangedListener hourListener = new NumberPicker.OnChangedListener() {
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {

					if (newVal == 0) {
						currHour = 12;
					} else if (newVal == 11 && oldVal == 12) {
						currHour = 11;
						currAMPM = 0;
					} else if (newVal == 12 && oldVal == 11) {
						currHour = 12;
						currAMPM = 1;
					} else if (newVal == 13) {
						currHour = 1;
					} else {
						currHour = newVal;
					}

					updateSplitPicker();
				}

			};
			hourPicker.setOnChangeListener(hourListener);

			// The range -1 to 60 leaves one extra value at each end to carry into the hour. For
			// example, 60 at 11:59 AM gives 12:00 PM, and -1 at 1:00 gives 12:59. At the lower or
			// upper bound hour the minute stays at 0 or 59, and updateSplitPicker then clamps it.
			NumberPicker.OnChangedListener minuteListener = new NumberPicker.OnChangedListener() {
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					if (newVal < 0) {
						if (currHour > 1) {
							if ((currHour == minHour)
									&& (currAMPM == minAMPM)) {
								currMin = 0;
							} else {
								currHour--;
								currMin = 59;
								if (currHour == 11) {
									currAMPM = (currAMPM + 1) % 2;
								}
							}
						} else {
							if ((currHour == minHour)
									&& (currAMPM == minAMPM)) {
								currMin = 0;
							} else {
								currMin = 59;
								currHour = 12;
							}
						}
					} else if (newVal == 60) {

						if ((currHour == maxHour)
								&& (currAMPM == maxAMPM)) {
							currMin = 59;
						} else {
							currMin = 0;
							currHour++;
							if (currHour > 12) {
								currHour = 1;
							}
							if (currHour == 12) {
								currAMPM = (currAMPM + 1) % 2;
							}
						}
					} else {
						currMin = newVal % 60;
						if ((currHour == minHour)
								&& (currAMPM == minAMPM)) {
							if (currMin < minMinute) {
								currMin = minMinute;
							}
						}
						if ((currHour == maxHour)
								&& (currAMPM == maxAMPM)) {
							if (currMin > maxMinute) {
								currMin = maxMinute;
							}
						}
					}

					updateSplitPicker();

				}

			};

			minutePicker.setOnChangeListener(minuteListener);

			Button setBtn = (Button) viewDialog.findViewById(R.id.setBtn);
			Button cancelBtn = (Button) viewDialog.findViewById(R.id.cancelBtn);

			// Splits currentEntry at the chosen time, closes the dialog and rebuilds the list so
			// both parts appear.
			setBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					splitEntry(currHour, currMin, currAMPM);
					viewDialog.dismiss();
					fillData();
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewDialog.dismiss();
				}
			});

			return viewDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Every picker listener ends here. The selection is clamped into the range from the entry's
	 * start to its end, counted as minutes since midnight with the hour taken mod 12 so that 12
	 * counts as 0: 12:10 PM is 720+0+10=730 and 12:10 AM is 10. The pickers and the AM/PM label
	 * are then updated to match.
	 */
	protected void updateSplitPicker() {

		if ((currAMPM * 12 * 60) + (currHour % 12) * 60 + currMin < (minAMPM * 12 * 60)
				+ (minHour % 12) * 60 + minMinute) {
			currAMPM = minAMPM;
			currHour = minHour;
			currMin = minMinute;
		}

		if ((currAMPM * 12 * 60) + (currHour % 12) * 60 + currMin > (maxAMPM * 12 * 60)
				+ (maxHour % 12) * 60 + maxMinute) {
			currAMPM = maxAMPM;
			currHour = maxHour;
			currMin = maxMinute;
		}

		hourPicker.setCurrent(currHour);
		minutePicker.setCurrent(currMin);
		splitAmPmBtn.setText(currAMPM == 0 ? "AM" : "PM");
	}

	/**
	 * Changes only the date fields; fillData works on the start and end of that day, so the time
	 * of day kept in currentDate has no effect.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			currentDate.set(Calendar.YEAR, year);
			currentDate.set(Calendar.MONTH, monthOfYear);
			currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			fillData();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_VIEW_PREFS, Menu.NONE, "Options");

		return true;
	}

	/**
	 * Only Options is added to the menu by onCreateOptionsMenu; the add case calls editEntry(0)
	 * like the New button.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case MENU_ADD_ENTRY:
			editEntry(0);
			return true;
		case MENU_VIEW_PREFS:
			showPrefs();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Runs before each showing of a cached dialog: the date picker is reset to currentDate, and
	 * the split dialog gets bounds, range and starting selection from currentEntry.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(
					currentDate.get(Calendar.YEAR), currentDate
							.get(Calendar.MONTH), currentDate
							.get(Calendar.DAY_OF_MONTH));
			return;
		case DIALOG_SPLIT_ENTRY:

			Calendar minCal = Calendar.getInstance();
			minCal.setTime(currentEntry.getStartTime());
			// Calendar.HOUR is 0 to 11, so 0 is mapped to 12 below to match the 12-hour pickers.
			minHour = minCal.get(Calendar.HOUR);
			minMinute = minCal.get(Calendar.MINUTE);
			minAMPM = minCal.get(Calendar.AM_PM);

			Calendar maxCal = Calendar.getInstance();
			maxCal.setTime(currentEntry.getEndTime());
			maxHour = maxCal.get(Calendar.HOUR);
			maxMinute = maxCal.get(Calendar.MINUTE);
			maxAMPM = maxCal.get(Calendar.AM_PM);

			if (minHour == 0) {
				minHour = 12;
			}
			if (maxHour == 0) {
				maxHour = 12;
			}

			TextView summaryLabel = (TextView) viewDialog
					.findViewById(R.id.splitSummary);
			TextView splitSummaryHours = ((TextView) viewDialog
					.findViewById(R.id.splitSummaryHours));
			summaryLabel.setText("Please choose a time between");
			splitSummaryHours.setText(fmtTime(minHour, 0) + ":"
					+ fmtTime(minMinute, 1) + (minAMPM == 0 ? "a" : "p")
					+ " and " + fmtTime(maxHour, 0) + ":"
					+ fmtTime(maxMinute, 1) + (maxAMPM == 0 ? "a" : "p"));

			// When the start hour is below the end hour the plain range is used; otherwise 0 to 13
			// lets the picker wrap past 12. For 9:30a to 2:15p, 9 is not below 2, so the range is
			// 0 to 13.
			hourPicker.setRange(minHour < maxHour ? minHour : 0,
					(minHour < maxHour ? maxHour : 13));
			hourPicker.setTextSize(10F);
			minutePicker.setRange(-1, 60);
			minutePicker.setTextSize(10F);

			// The selection starts at the entry's end time.
			currHour = maxHour;
			currMin = maxMinute;
			currAMPM = maxAMPM;

			updateSplitPicker();

			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * With minute 0 it formats an hour, showing 0 as 12; otherwise it pads to two digits by
	 * keeping the last two characters: 5 gives "05", 42 gives "042" and then "42".
	 */
	private String fmtTime(int val, int minute) {
		String rval;
		if (minute == 0) {
			rval = val == 0 ? "12" : "" + val;

		} else {
			rval = "0" + val;
			rval = rval.substring(rval.length() - 2);
		}
		return rval;
	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return switchViews(e1, e2, velocityX);
		}

		/**
		 * Returns false when vertical drift exceeds 250 px. Otherwise a right-to-left fling from
		 * x=400 to x=250 (150 > 100) shows the next day and a left-to-right one the previous day.
		 */
		private boolean switchViews(MotionEvent e1, MotionEvent e2,
				float velocityX) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					moveNext();
					fillData();
				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					movePrevious();
					fillData();
				}
				// This runs for every fling that passes the vertical check, including ones too
				// short to change day.
				fillData();
			} catch (Exception e) {
			}

			return true;
		}
	}

	/**
	 * The activity column's weight of 1000 against 1 for the other columns gives it almost all
	 * spare width; the separator is 1 px high and full width, and rows fill the width.
	 */
	private void populateLayoutParams() {
		layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		layoutParams.rightMargin = 1;
		layoutParams.leftMargin = 1;

		layoutHeavyParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		layoutHeavyParams.rightMargin = 1;
		layoutHeavyParams.leftMargin = 2;
		layoutHeavyParams.weight = 1000; // essentially makes it full-width

		thinLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT, 1);
		thinLayoutParams.leftMargin = 0;
		thinLayoutParams.rightMargin = 0;
		thinLayoutParams.topMargin = 5;
		thinLayoutParams.bottomMargin = 5;

		rowLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Stores the entry in currentEntry, gives a running entry an end time, and saves it through
	 * the overlap check. On success the entry is registered as stopped and, with allowRestart,
	 * opened in the editor. False means a conflict dialog is showing or the save failed. With a
	 * null entry nothing is saved and the previous currentEntry is registered.
	 */
	private boolean stopRecording(TimeEntry entry, boolean allowRestart) {
		boolean allowStop = true;
		if (entry != null) {
			currentEntry = entry;
			if (currentEntry.getEndTime() == null) {
				currentEntry.setEndTime(DateUtils.getNewDate(Calendar.MINUTE));
			}

			allowStop = checkAndSaveEntry();
		}

		if (allowStop) {
			registerEntryStopped(currentEntry.getId());

			if (allowRestart) {
				editEntry(currentEntry);
			}
		}
		return allowStop;
	}

	/**
	 * Finishing and restarting with the same intent runs onCreate again, so theme and preference
	 * values are reread.
	 */
	public void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Takes "CurrentIdCount", subtracts the entries already stopped here plus this one, and floors
	 * it at 0; at 0 notification 1 is cancelled. With a count of 3 and one already stopped,
	 * 3-1-1=1 keeps it, and the next stop gives 0 and cancels it. The preference itself is not
	 * changed.
	 */
	private void registerEntryStopped(long id) {
		// Reduce the count for notifications while we're at it.
		long count = prefs.getLong("CurrentIdCount", 0);
		count = count - stoppedIdsList.size() - 1; // Under flow trap

		if (count < 0) {
			count = 0;
		}

		if (count == 0) {
			mNotificationManager.cancel(1);
		}

		stoppedIdsList.add(id);
	}

	/**
	 * The overlap check runs only when overlaps are disallowed, and saving happens only if it
	 * reports no conflict.
	 */
	private boolean checkAndSaveEntry() {
		boolean noErrors = true;

		// Validate to see if the item is inside of any other items

		// Overlap handling
		if (!allowOverlap) {
			noErrors = handleOverlap();
		}

		if (noErrors) {
			noErrors = saveEntry();
		}

		return noErrors;
	}

	private boolean saveEntry() {
		return mHelper.saveTimeEntry(currentEntry, true);
	}

	private void showPrefs() {
		Intent intent = new Intent(this, TimeTrackerPreferencesActivity.class);
		startActivityForResult(intent, ACTIVITY_PREFS);

	}

	/**
	 * Returns true only when the helper reports no overlap; every conflict status shows its dialog
	 * and returns false, and an unknown status returns false without a dialog.
	 */
	private boolean handleOverlap() {

		TimeTrackerHelper.RetValue retValue = mHelper
				.checkOverlapping(currentEntry);
		// The move dialogs put the suggested times into their text when created, so each check
		// builds them afresh.
		removeDialog(MOVE_BOTH_DIALOG_ID);
		removeDialog(MOVE_END_DIALOG_ID);
		removeDialog(MOVE_START_DIALOG_ID);

		switch (retValue.getStatus()) {
		case TimeTrackerHelper.RetValue.OK:
			return true;
		case TimeTrackerHelper.RetValue.ENCOMPASSED:
			showDialog(ENCOMPASSED_DIALOG_ID);
			break;
		case TimeTrackerHelper.RetValue.MOVE_BOTH:
			altStartDate = retValue.getStartDate();
			altEndDate = retValue.getEndDate();
			showDialog(MOVE_BOTH_DIALOG_ID);
			break;
		case TimeTrackerHelper.RetValue.MOVE_END:
			// The side that needs no change is set to null so that Accept leaves that time as it
			// is.
			altStartDate = null;
			altEndDate = retValue.getEndDate();
			showDialog(MOVE_END_DIALOG_ID);
			break;
		case TimeTrackerHelper.RetValue.MOVE_START:
			altStartDate = retValue.getStartDate();
			altEndDate = null;
			showDialog(MOVE_START_DIALOG_ID);
			break;
		default:
			break;
		}

		return false;
	}
}
