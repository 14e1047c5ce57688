/*
 * Runs the screen that edits one time entry, received as the "TimeEntry" extra, and returns the
 * result to the caller through setResult. The user can change the date, start time, end time,
 * duration and activity code. startTimeCal and endTimeCal are the working copies of the entry's
 * times. Each handler edits them, copies getTime() into currentEntry, then refreshes the buttons
 * and recomputes minutes in updateMins. Saving, from the save button or back, runs an overlap
 * check when overlaps are not allowed and the entry tracks actual times. A conflict opens one of
 * the legacy showDialog dialogs, whose accept button applies the suggested altStartDate and
 * altEndDate.
 */
package com.syrotia.android.mytimetracker.entry;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syrotia.android.common.DateUtils;
import com.syrotia.android.common.NumberPicker;
import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.entities.codeChooser.CodeChooserDialog;
import com.syrotia.android.mytimetracker.entities.codeChooser.CodeChooserFactory;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;
import com.syrotia.android.mytimetracker.services.time.TimeResolutionService;
import com.syrotia.android.mytimetracker.settings.TimeTrackerPreferencesActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the code chooser callback, so a picked activity arrives in onNewCodeChosen.
 */
public class EditEntryActivity extends AppCompatActivity implements CodeChooserDialog.OnCodeChooserListener {
	
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them, so each must stay distinct.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int END_TIME_DIALOG_ID = 2;
	protected static final int HOUR_DIALOG_ID = 3;
	private static final int START_TIME_DIALOG_ID = 4;
	private static final int ENCOMPASSED_DIALOG_ID = 5;
	private static final int MOVE_BOTH_DIALOG_ID = 6;
	private static final int MOVE_END_DIALOG_ID = 7;
	private static final int MOVE_START_DIALOG_ID = 8;
	/**
	 * Full-style date for the date button and short-style time for the start and end buttons, in
	 * the default locale.
	 */
	private static final DateFormat SDF_DATE = DateFormat.getDateInstance(DateFormat.FULL);
	private static final DateFormat SDF_TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Request code for the preferences screen; onActivityResult restarts the activity when that
	 * screen returns.
	 */
	private static final int ACTIVITY_PREFS = 2;

	/**
	 * Level names read from preferences in onCreate, with string resources as defaults.
	 */
	private String currentLabel1;
	private String currentLabel2;
	private String currentLabel3;
	
	private int currentThemeId;
	private EntryActivity currentActivity;

	/**
	 * The entry being edited, read from the launching intent; onPause writes it back into the
	 * intent's extras.
	 */
	private TimeEntry currentEntry;
	/**
	 * Working start and end calendars; handlers change these first and then push their getTime()
	 * into currentEntry.
	 */
	private Calendar startTimeCal;
	private Calendar endTimeCal;
	private Button saveBtn;
	private Button entryDateBtn;
	private Button deleteBtn;
	private Button clearTimerBtn;
	private Button chooseCodeBtn;
	private TextView trackingText1;
	private TextView trackingText2;
	private TextView trackingText3;
	private TextView hourlyRateText;
	private TextView labelText1;
	private TextView labelText2;
	private TextView labelText3;
	private Button startTimeBtn;
	private Button endTimeBtn;
	/**
	 * The hour dialog, set once onCreateDialog builds it; it stays null until then, which
	 * updateTime checks before looking up the pickers.
	 */
	private Dialog viewDialog;	
	/**
	 * Duration split into hours and minutes; filled by updateMins and changed by the picker
	 * listeners, and the hour dialog's set button adds them to the start time.
	 */
	private int currHour;
	private int currMin;
	private Button hoursBtn;
	private TableRow hourlyRateRow;
	private Button nextBtn;
	private Button prevBtn;
	private Button cancelBtn;
	private CheckBox trackTimeCheckBox;
	private LinearLayout trackTimeBox;
	/**
	 * Preference flags read once in onCreate; new values only take effect after a restart.
	 */
	private boolean showEarnings;
	/**
	 * Resolution value passed to getDisplayTime when the hours button text is built.
	 */
	private int roundingType;
	/**
	 * Both flags come from PrefTrackTimeInManualEntries: "1" or "2" turns tracking on, and "1" or
	 * "4" forces that setting on every entry and hides the checkbox.
	 */
	private boolean trackActualTimes;
	private boolean alwaysForTrackingActualTimes;
	private boolean allowOverlap;
	/**
	 * Times suggested by the overlap check; a null one means that side of the entry is left as it
	 * is when the user accepts.
	 */
	private Date altStartDate;
	private Date altEndDate;
	private SharedPreferences prefs;
	private TimeResolutionService timeResolutionService = new TimeResolutionService();
	private LinearLayout outerLayout;
	private TimeTrackerHelper myTimeTrackerHelper = new TimeTrackerHelper(this);
	
	// Methods
	
	DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } };
	
	/**
	 * Applies the alternative start/end dates to the current entry.
	 */
	DialogInterface.OnClickListener updateHourDialogListener = new DialogInterface.OnClickListener(){
	    public void onClick(DialogInterface dialog, int which) {
	    	// Only the non-null side is applied, so MOVE_END and MOVE_START change one time.
	    	// Nothing is saved here; the user has to press save again, which runs the check once
	    	// more.
	    	if(altStartDate != null){
	    		currentEntry.setStartTime(altStartDate); 
	    		startTimeCal.setTime(altStartDate);
	    	}
	    	
	    	if(altEndDate != null){ 
	    		currentEntry.setEndTime(altEndDate); 
	    		endTimeCal.setTime(altEndDate);
	    	}
	    	// Both buttons are refreshed and the minutes recomputed from the accepted times.
	    	updateStartTimeDisplay();
	    	updateEndTimeDisplay();
	    	updateMins();
	    }        
	};
	
	/**
	 * Listeners
	 */

	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Cancel returns no intent data, so the caller gets no entry back.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	View.OnClickListener chooseListener = new View.OnClickListener() {
		public void onClick(View v) {
			chooseNewCode();
		}
	};	
	
	View.OnClickListener endBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(END_TIME_DIALOG_ID);
		}
	};
	
    View.OnClickListener entryDateBtnListener = new View.OnClickListener() {
        
    	public void onClick(View view) {
            showDialog(DATE_DIALOG_ID);
        }
    };
	
	View.OnClickListener hourBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(HOUR_DIALOG_ID);
		}
	};	
	
	View.OnClickListener startBtnListen = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(START_TIME_DIALOG_ID);
		}
	};	

    View.OnClickListener nextBtnListener = new View.OnClickListener() {       
		// Shifts start and end by the same day count, keeping the duration. Only the date button
		// needs a refresh because the times of day do not change.
		public void onClick(View view) {
      	  	moveDates(1);
            updateDateDisplay();
        }
	};

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                	// The picked year, month and day go onto both calendars, and their hours and
                	// minutes are kept.
                	startTimeCal.set(Calendar.YEAR, year);
                	startTimeCal.set(Calendar.MONTH, monthOfYear);
                	startTimeCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                	currentEntry.setStartTime(startTimeCal.getTime());
                	
                	endTimeCal.set(Calendar.YEAR, year);
                	endTimeCal.set(Calendar.MONTH, monthOfYear);
                	endTimeCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                	currentEntry.setEndTime(endTimeCal.getTime());
                    
                    updateDateDisplay();
                }
            };

            private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
		            new TimePickerDialog.OnTimeSetListener() {
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        	// Forwards to updateEndTime, which reconciles the new end with the start.
		        	updateEndTime(hourOfDay, minute);
		    }};

            /**
             * Adjusts the end time and takes care of the start time cal too (if needed).
             * @param hourOfDay - Hour of day of the new end time.
             * @param minute - Minute of day of the new end time.
             */
			private void updateEndTime(int hourOfDay, int minute) {    
		        // Only the hour and minute change; the end calendar keeps its date, and the adjust
		        // pass below then decides how that date relates to the start.
		        endTimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
	        	endTimeCal.set(Calendar.MINUTE, minute);
	        	updateEndTime(true);
			}      

			/**
			 * Sets the currentEntry, does some checks, and lets the startTimeDisplay and entRtimeDisplay update as well as mins.
			 * @param adjust - Whether or not to adjust the startTimeCal based on changes in the end time.
			 */
			private void updateEndTime(boolean adjust) {
				// If we end in the middle of the day, we can't be before the start time.
	        	if(adjust){
	        		// End on the same calendar day as start: an earlier end pulls start back to
	        		// it, giving a zero-length entry. Example: start 14:00, end picked as 09:00
	        		// the same day, both become 09:00.
	        		if(endTimeCal.get(Calendar.DAY_OF_YEAR) == startTimeCal.get(Calendar.DAY_OF_YEAR)
	        				&& endTimeCal.get(Calendar.YEAR) == startTimeCal.get(Calendar.YEAR)){
	        			if(endTimeCal.before(startTimeCal)){
		        			startTimeCal.setTimeInMillis(endTimeCal.getTimeInMillis());
		        		}
	        		} else {
	        			// End lies on another day; a copy moved one day earlier shows whether end
	        			// is on the day right after start.
	        			Calendar stupidEndCheckEST = Calendar.getInstance();
	        			stupidEndCheckEST.setTime(endTimeCal.getTime());
	        			stupidEndCheckEST.add(Calendar.DAY_OF_YEAR, -1);
	        			if(stupidEndCheckEST.get(Calendar.DAY_OF_YEAR) == startTimeCal.get(Calendar.DAY_OF_YEAR)
	        					&& stupidEndCheckEST.get(Calendar.YEAR) == startTimeCal.get(Calendar.YEAR)){
	        				// End on the following day at any time other than 00:00:00 is pulled
	        				// back onto the start's day, then raised to start if that makes it
	        				// earlier. Example: start 22:00 on the 5th, end 08:30 on the 6th,
	        				// becomes 08:30 on the 5th and then 22:00. An end at exactly midnight
	        				// the next day is kept.
	        				if(stupidEndCheckEST.get(Calendar.HOUR_OF_DAY) != 0 || stupidEndCheckEST.get(Calendar.MINUTE) != 0 || stupidEndCheckEST.get(Calendar.SECOND) != 0){
	        					endTimeCal.setTime(stupidEndCheckEST.getTime());
	        					if(endTimeCal.before(startTimeCal)){
	        	        			endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis());
	        	        		}
	        				}
	        			} else {
	        				// End more than a day from start: an end before start pulls start back
	        				// to it. Otherwise endTimeCal is replaced by the calendar that
	        				// DateUtils.getEndOfDay returns for the start.
	        				if(endTimeCal.before(startTimeCal)){
	        					startTimeCal.setTimeInMillis(endTimeCal.getTimeInMillis());
	        	        	} else {
	        					endTimeCal = DateUtils.getEndOfDay(startTimeCal);
	        				}
	        			}	        			
	        		}
	        	}
	        	
	        	// Runs whether or not adjust is set. The hour dialog passes false, so an end it
	        	// computes past midnight is stored as is.
	        	currentEntry.setStartTime(startTimeCal.getTime());
	        	currentEntry.setEndTime(endTimeCal.getTime());
	        	
	        	updateStartTimeDisplay();
	        	updateEndTimeDisplay();
	        	updateMins();
			}

			private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
		            new TimePickerDialog.OnTimeSetListener() {
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        	// Only hour and minute change. A start moved past the end drags the end up to
		        	// it, so this path never leaves a negative length.
		        	startTimeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		        	startTimeCal.set(Calendar.MINUTE, minute);
		        	if(endTimeCal.before(startTimeCal)){
		        		endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis());
		        	}
		        	currentEntry.setStartTime(startTimeCal.getTime());
		        	currentEntry.setEndTime(endTimeCal.getTime());
		        	
		        	updateStartTimeDisplay();
		        	updateEndTimeDisplay();
		        	updateMins();
		    }};
	
	/**
	 * Handle cancel request in the hour dialog	
	 */
	private View.OnClickListener mCancelHourListener = new View.OnClickListener() {
        public void onClick(View v) {            
            // Closes the hour dialog and leaves the entry unchanged.
            viewDialog.dismiss();
        }
	};
	/**
	 * Handle set request in the hour dialog
	 */
	private View.OnClickListener mSetHourListener = new View.OnClickListener() {
        public void onClick(View v) {            
        	// End is rebuilt as start plus the picked duration: start 09:15 with 2 h 30 min gives
        	// 11:45. Passing false skips the same-day checks, so long durations are kept across
        	// days.
        	endTimeCal.setTime(startTimeCal.getTime());
        	endTimeCal.add(Calendar.MINUTE, ((currHour*60) + currMin));
        	updateEndTime(false);
        	viewDialog.dismiss();
        }
	};
    
	View.OnClickListener prevBtnListener = new View.OnClickListener() {     
		public void onClick(View view) {
        	  moveDates(-1);
       	      updateDateDisplay();
          }
	};

    private View.OnClickListener saveBtnListener = new View.OnClickListener() {	 
        public void onClick(View v) {        		
        	checkAndSaveEntry();
        }
    };
    
    /**
     * Checks edited time for overlapping entries and saves if valid.
     */
    private void checkAndSaveEntry() {
    	//Check for overlapping
    	boolean valid = true;
    	//If overlapping entries ARE allowed
    	if(allowOverlap){
    		//Then we ignore the check entirely.
    	} else {
    		//If overlapping ARE NOT allowed, then we make sure this entry is valid
    		if(currentEntry.isTrackActualTimes()){
    			// Only time-tracked entries are checked, and only when AllowOverlappingEntries is
    			// off. A false result means a conflict dialog is now showing and the activity
    			// stays open.
    			valid = handleOverlap();
    		} else {
    			//Non time tracked entries will always be valid.
    			valid = true;
    		}
    	}
    	
    	// Save if valid
    	
    	if(valid){
    		// saveEntry finishes the activity, so this is the only path that returns an edited
    		// entry.
    		saveEntry();
    	}    	
    }

	/**
	 * Uses the activityBoxAttrs to figure out what color the rectangle is and populate it.
	 */
	private void fixShapeColorIssue() {
		// The defaults apply when the theme leaves an attribute unset.
		TypedArray attrs = obtainStyledAttributes(R.styleable.ActivityBoxAttrs);			
	    int innerColor = attrs.getColor(R.styleable.ActivityBoxAttrs_activityBoxInnerColor, Color.WHITE);
	    int outerColor = attrs.getColor(R.styleable.ActivityBoxAttrs_activityBoxOuterColor, Color.LTGRAY);
	    int timeBoxOuterColor = attrs.getColor(R.styleable.ActivityBoxAttrs_activityTimeBoxColor, Color.BLACK);
	    // Colors are read out before recycle; the TypedArray must not be used after it.
	    attrs.recycle();
		// outerLayout is assigned only here, so onCreate has to call this method before it sets
		// the outer layout's click listener.
		outerLayout = (LinearLayout) findViewById(R.id.outer_rect);

		TableLayout trackTextTable = (TableLayout) findViewById(R.id.trackingTextTable);
		RectShape rect = new RectShape();
		PaintDrawable drawable = new PaintDrawable();
		drawable.setShape(rect);
		drawable.setCornerRadius(5);
		// Vertical gradient from the inner to the outer color over the first 150 pixels; CLAMP
		// repeats the edge color below that.
		LinearGradient shader = new LinearGradient(0, 0, 0, 150, innerColor, outerColor, Shader.TileMode.CLAMP);
		drawable.setDither(true);		
		drawable.getPaint().setShader(shader);
		outerLayout.setBackgroundDrawable(drawable);

		// The cast needs trackingTextTable's background to be a GradientDrawable, or it throws
		// ClassCastException.
		GradientDrawable shape = (GradientDrawable) trackTextTable.getBackground();
		shape.setColor(timeBoxOuterColor);
	}
	
	/**
	 * Shows a dialog to choose the new activity.
	 */
	private void chooseNewCode(){
		// The factory builds the dialog from the entry's current activity; the choice comes back
		// through onNewCodeChosen.
		CodeChooserDialog dialog = CodeChooserFactory.getCodeChooserDialog(currentEntry.getEntryActivity(), this);
		dialog.setOnCodeChooserListener(this);
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onNewCodeChosen(EntryActivity activity) {
		// Replaces the activity code and redraws the three level texts and the rate.
		currentEntry.setEntryActivity(activity);
		populateActivityBox();
	}
	
	/**
	 * Asks for confirmation and returns a delete request for the current entry.
	 */
	private void deleteEntry(){
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A delete result carries only the id and Action "Delete" with RESULT_OK, unlike a
				// save, which sends the whole entry under "TimeEntry".
				Bundle bundle = new Bundle();
				bundle.putLong("_id", currentEntry.getId());
				bundle.putString("Action", "Delete");
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();				
			}
		};
		
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		};
		
		new AlertDialog.Builder(EditEntryActivity.this)
		.setCancelable(true)
		.setMessage("Are you sure you wish to delete this entry?")
		.setPositiveButton("Yes", positiveListener)
		.setNegativeButton("Cancel", negativeListener)				
		.show();		
	}
	
	/**
	 * Handles resolving or notifying the user that this instance violates overlapping entries
	 * @return false if this entry has issues and needs to be fixed (will show dialog if so). True if we are clear to save.
	 */
	private boolean handleOverlap() {
		boolean clearToSave = false;
		// Asks the helper how the entry relates to the others, getting back a status and possibly
		// suggested start and end dates.
		TimeTrackerHelper.RetValue checkOverlap = myTimeTrackerHelper.checkOverlapping(currentEntry);
		// The move dialogs put the suggested times into their text when created, so each check
		// builds them afresh.
		removeDialog(MOVE_BOTH_DIALOG_ID);
		removeDialog(MOVE_END_DIALOG_ID);
		removeDialog(MOVE_START_DIALOG_ID);
		// OK is the only status that allows saving. The move cases store the suggested times for
		// the dialog text and the accept button, and an unknown status returns false with no
		// dialog.
		switch(checkOverlap.getStatus()){
		case TimeTrackerHelper.RetValue.OK:
			clearToSave = true;
			break;
		case TimeTrackerHelper.RetValue.ENCOMPASSED:
			showDialog(ENCOMPASSED_DIALOG_ID);
			break;
		case TimeTrackerHelper.RetValue.MOVE_BOTH:
			altStartDate = checkOverlap.getStartDate();
			altEndDate = checkOverlap.getEndDate();
			showDialog(MOVE_BOTH_DIALOG_ID);
			break;
		case TimeTrackerHelper.RetValue.MOVE_END:
			altStartDate = null;
			altEndDate = checkOverlap.getEndDate();
			showDialog(MOVE_END_DIALOG_ID);
			break;
		case TimeTrackerHelper.RetValue.MOVE_START:
			altStartDate = checkOverlap.getStartDate();
			altEndDate = null;
			showDialog(MOVE_START_DIALOG_ID);
			break;
		default:
			break;
		};	
		return clearToSave;
	}
	
	/**
	 * Adds howFar days to both calendars and the entry, going back for negative values;
	 * Calendar.add rolls over months and years, so Jan 31 plus 1 becomes Feb 1.
	 */
	protected void moveDates(int howFar) {
		startTimeCal.add(Calendar.DAY_OF_MONTH, howFar);
		currentEntry.setStartTime(startTimeCal.getTime());
		
		endTimeCal.add(Calendar.DAY_OF_MONTH, howFar);
		currentEntry.setEndTime(endTimeCal.getTime());
	}

	@Override
	public void onBackPressed() {
		// Back saves rather than cancels, through the same overlap check; if a conflict dialog
		// opens, the activity stays.
		checkAndSaveEntry();
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Preferences are read before setContentView because the theme has to be chosen first.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        //Set the current theme as the one saved in preferences       
        String currTheme = prefs.getString("UserPreferredTheme", "Dark"); 
        roundingType = timeResolutionService.getTimeResolutionValue(prefs);
        
        // Any stored value other than "Light", including a missing one, selects the dark theme.
        if("Light".equals(currTheme)){
        	currentThemeId = R.style.LightTheme;
        } else {
        	currentThemeId = R.style.DarkTheme;
        }
        
        //Preference to allow overlapping entries or not.
        allowOverlap = prefs.getBoolean("AllowOverlappingEntries", false);
        
        // setTheme must come before setContentView, or the inflated views keep the manifest theme.
        setTheme(currentThemeId);

        showEarnings = prefs.getBoolean("ShowEstimatedEarnings", false);
        String trackingPref = prefs.getString("PrefTrackTimeInManualEntries", "1");
        // Example: "2" tracks times but leaves the checkbox visible, "4" forces tracking off, and
        // "3" leaves the entry's own flag alone.
        trackActualTimes = "1".equals(trackingPref) || "2".equals(trackingPref); 
        alwaysForTrackingActualTimes = "1".equals(trackingPref) || "4".equals(trackingPref);
        
        startTimeCal = Calendar.getInstance();
        endTimeCal = Calendar.getInstance();
        
        Bundle extras = getIntent().getExtras(); 
        if(extras != null){
        	currentEntry = extras.getParcelable("TimeEntry");
        	// Entries with an id above zero keep their stored times; new ones have their calendars
        	// passed through DateUtils.resolveCalTo on the MINUTE field.
        	if(currentEntry.getId() > 0){
        		startTimeCal.setTime(currentEntry.getStartTime());
	        	endTimeCal.setTime(currentEntry.getEndTime());     	
        	} else {
        		startTimeCal.setTime(currentEntry.getStartTime());
	        	endTimeCal.setTime(currentEntry.getEndTime());    
        		startTimeCal = DateUtils.resolveCalTo(Calendar.MINUTE, startTimeCal);
            	endTimeCal =  DateUtils.resolveCalTo(Calendar.MINUTE, startTimeCal);
        	}
        	// When the preference forces the choice, it overrides whatever flag the passed entry
        	// carried.
        	if(alwaysForTrackingActualTimes){
        		currentEntry.setTrackActualTimes(trackActualTimes);
        	}
        }
       
        // The layout must be set before populateViewObjects, since findViewById searches it.
        setContentView(R.layout.edit_entry);
        
        /* Next we populate objects that we will be servicing */
        populateViewObjects();
             
        cancelBtn.setOnClickListener(cancelListener);
        saveBtn.setOnClickListener(saveBtnListener);       
    	
        // Don't show or allow deletion if this is a new entry
        if(currentEntry.getId() == 0){
        	// An id of 0 marks a new entry, which has nothing to delete, so the button is hidden
        	// and gets no listener.
        	deleteBtn.setVisibility(View.GONE);
        } else {
            // Delete the current entry
            deleteBtn.setOnClickListener(deleteBtnListener);        	
        }
                                        
        //Lets grab some strings
        currentLabel1 = prefs.getString("TopLevelName", getString(R.string.levelOneDefault));
        currentLabel2 = prefs.getString("SecondLevelName", getString(R.string.levelTwoDefault));
        currentLabel3 = prefs.getString("ThirdLevelName", getString(R.string.levelThreeDefault));
    
        labelText1.setText(currentLabel1);
        labelText2.setText(currentLabel2);
        labelText3.setText(currentLabel3);
        
        // Fills the level texts and rate from the entry's activity.
        populateActivityBox();
        
        // Time buttons are only shown, and their text only set, for entries that track actual
        // times.
        if(currentEntry.isTrackActualTimes()){
        	trackTimeBox.setVisibility(View.VISIBLE);
	        startTimeBtn.setText(SDF_TIME.format(currentEntry.getStartTime()));
	        endTimeBtn.setText(SDF_TIME.format(currentEntry.getEndTime()));
        } else {
        	trackTimeBox.setVisibility(View.GONE);
        }
	        
	    if(alwaysForTrackingActualTimes){
	    	trackTimeCheckBox.setVisibility(View.GONE);
	    } else {
	    	trackTimeCheckBox.setVisibility(View.VISIBLE);
		    trackTimeCheckBox.setChecked(currentEntry.isTrackActualTimes());
		    // Toggling shows or hides the time buttons and refreshes their text from the entry;
		    // the times themselves stay as they were.
		    trackTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					currentEntry.setTrackActualTimes(isChecked);
					if(currentEntry.isTrackActualTimes()){
			        	trackTimeBox.setVisibility(View.VISIBLE);
				        startTimeBtn.setText(SDF_TIME.format(currentEntry.getStartTime()));
				        endTimeBtn.setText(SDF_TIME.format(currentEntry.getEndTime()));
			        } else {
			        	trackTimeBox.setVisibility(View.GONE);		         
			        }					
				}
			});
	    }
	    
        entryDateBtn.setText(SDF_DATE.format(currentEntry.getStartTime()));  
        
        if(showEarnings){
        	hourlyRateRow.setVisibility(View.VISIBLE);
        } else {
        	hourlyRateRow.setVisibility(View.GONE);
        }
        
        // The initial hours text uses the minutes stored in the entry; it is recomputed from the
        // times only after the first time change.
        hoursBtn.setText(timeResolutionService.getDisplayTime(currentEntry.getMinutes(), roundingType));
 
	    chooseCodeBtn.setOnClickListener(chooseListener);		
		startTimeBtn.setOnClickListener(startBtnListen);	
		endTimeBtn.setOnClickListener(endBtnListener);
        entryDateBtn.setOnClickListener(entryDateBtnListener);
        prevBtn.setOnClickListener(prevBtnListener);
        nextBtn.setOnClickListener(nextBtnListener);
		hoursBtn.setOnClickListener(hourBtnListener);	
        
        // Must come before the next line, which needs the outerLayout this call assigns.
        fixShapeColorIssue();

        // Tapping the activity box also opens the code chooser.
        outerLayout.setOnClickListener(chooseListener);              
    }

	@Override
	protected void onPause() {
		super.onPause();
		// getExtras returns a copy, so the changed bundle is written back with putExtras to keep
		// the edits in the intent.
		Bundle extras = getIntent().getExtras(); 
        if(extras != null){
        	extras.putParcelable("TimeEntry", currentEntry);
        	getIntent().putExtras(extras);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads currHour and currMin into the hour dialog's pickers if that dialog already exists.
		updateTime();
	}

	/**
	 * showDialog calls this only once per id and reuses the result afterwards. Later showings go
	 * through onPrepareDialog, which refreshes the date, time and hour pickers.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
 
        switch(id) {
        case DATE_DIALOG_ID:
        	// The picker opens on the start date; onPrepareDialog updates it on later showings.
        	return new DatePickerDialog(this, mDateSetListener, startTimeCal.get(Calendar.YEAR), startTimeCal.get(Calendar.MONTH), startTimeCal.get(Calendar.DAY_OF_MONTH));
        case END_TIME_DIALOG_ID:
            // false selects the 12-hour AM/PM picker; the start time picker does the same.
            return new TimePickerDialog(this, mEndTimeSetListener, endTimeCal.get(Calendar.HOUR_OF_DAY), endTimeCal.get(Calendar.MINUTE), false);
        case HOUR_DIALOG_ID:
            dialog = new Dialog(this);
            // Blurs the activity behind the hour dialog.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
            		WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            // Stored before the pickers are set up, so the updateTime call below can find them
            // through viewDialog.
            viewDialog = dialog;
            dialog.setTitle("Allocated Time");
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.hour_chooser, null);
            dialog.setContentView(layout);
            final NumberPicker hours = (NumberPicker) dialog.findViewById(R.id.hoursWorked);
            final NumberPicker mins = (NumberPicker) dialog.findViewById(R.id.minutesWorked);
            clearTimerBtn = (Button) dialog.findViewById(R.id.clearTimerBtn);
            // Hours run 0 to 96. Minutes reach -1 and 60 so that stepping past either end hits
            // minListener's borrow and carry cases.
            hours.setRange(0, 96);
            hours.setText("Hours");
            mins.setRange(-1, 60);
            mins.setText("Minutes");
            hours.setOnChangeListener(hourListener);
            mins.setOnChangeListener(minListener);
            // Computes the duration from the entry, then loads it into the pickers.
            updateMins();
            updateTime();
            // Reloads the pickers from currHour and currMin.
            clearTimerBtn.setOnClickListener(new View.OnClickListener() {                
                public void onClick(View view) {
                    updateTime();
                }
            });
            Button setHourBtn = (Button) dialog.findViewById(R.id.setBtn);
            Button cancelHourBtn = (Button) dialog.findViewById(R.id.cancelBtn);
            setHourBtn.setOnClickListener(mSetHourListener);
            cancelHourBtn.setOnClickListener(mCancelHourListener);
            return dialog;  
		case START_TIME_DIALOG_ID:
			// create a new TimePickerDialog with values you want to show 
			return new TimePickerDialog(this, mStartTimeSetListener, startTimeCal.get(Calendar.HOUR_OF_DAY), startTimeCal.get(Calendar.MINUTE), false);
		// Has only a Cancel button, because this conflict has no suggested times.
		case ENCOMPASSED_DIALOG_ID:
			return new AlertDialog.Builder(EditEntryActivity.this)
            .setCancelable(true)
            .setMessage("This entry conflicts with another entry entirely, and can not be saved.  Please change the times in order to save this entry.")            			
			.setNegativeButton("Cancel", cancelDialogListener)
			.create();
		// The message formats altStartDate and altEndDate, set by handleOverlap before showDialog;
		// its removeDialog calls make this case run again on each check.
		case MOVE_BOTH_DIALOG_ID:
			return new AlertDialog.Builder(EditEntryActivity.this)
            .setCancelable(true)
            .setMessage("This entry conflicts with other entries but can be resolved by moving the times from " + SDF_TIME.format(altStartDate) + " to " + SDF_TIME.format(altEndDate) + ". Please accept the changed times or manually change them in order to save this entry.")            			
			.setPositiveButton("Accept Changes", updateHourDialogListener)
			.setNegativeButton("Cancel", cancelDialogListener)
			.create();			
		case MOVE_END_DIALOG_ID:
			return new AlertDialog.Builder(EditEntryActivity.this)
            .setCancelable(true)
            .setTitle("Move End Time")
            .setMessage("This entry conflicts with other entries but can be resolved by moving the end time to " + SDF_TIME.format(altEndDate) + ". Please accept the changed times or manually change them in order to save this entry.")            			
			.setPositiveButton("Accept Changes", updateHourDialogListener)
			.setNegativeButton("Cancel", cancelDialogListener)
			.create();	
		case MOVE_START_DIALOG_ID:
			return new AlertDialog.Builder(EditEntryActivity.this)
            .setCancelable(true)
            .setMessage("This entry conflicts with other entries but can be resolved by moving the start time to " + SDF_TIME.format(altStartDate) + ". Please accept the changed times or manually change them in order to save this entry.")            			
			.setPositiveButton("Accept Changes", updateHourDialogListener)
			.setNegativeButton("Cancel", cancelDialogListener)
			.create();	
        default:
            break;
        }
 
        // Ids not handled above go to the default implementation.
        return super.onCreateDialog(id);
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
        // Each picker is moved to the current calendar values, since the dialog object built
        // earlier still holds the old ones.
        case DATE_DIALOG_ID:
        	((DatePickerDialog) dialog).updateDate(startTimeCal.get(Calendar.YEAR), 
        			startTimeCal.get(Calendar.MONTH), 
        			startTimeCal.get(Calendar.DAY_OF_MONTH));
        	return;
        case END_TIME_DIALOG_ID:             
            ((TimePickerDialog)dialog).updateTime(endTimeCal.get(Calendar.HOUR_OF_DAY), 
            		endTimeCal.get(Calendar.MINUTE));
            return;
        // The pickers open on the entry's duration, whatever they showed when last cancelled.
        case HOUR_DIALOG_ID:
            updateMins();
            updateTime();
            return;
		case START_TIME_DIALOG_ID:
			((TimePickerDialog)dialog).updateTime(startTimeCal.get(Calendar.HOUR_OF_DAY), 
					startTimeCal.get(Calendar.MINUTE));
			return;
        default:
            break;
        }
 
        super.onPrepareDialog(id, dialog);
	}

	private void populateActivityBox() {        
        // Shows the three levels of the entry's activity and its rate as plain text.
        trackingText1.setText(currentEntry.getEntryActivity().getTop());        
        trackingText2.setText(currentEntry.getEntryActivity().getSecond());
        trackingText3.setText(currentEntry.getEntryActivity().getThird());
        hourlyRateText.setText(String.valueOf(currentEntry.getEntryActivity().getRate()));
    }
	
	private void populateViewObjects() {
        /* Get a reference to the UI elements */
        saveBtn = (Button) findViewById(R.id.saveBtn);
        // todayBtn is the date button; it shows and changes the entry's date.
        entryDateBtn = (Button) findViewById(R.id.todayBtn);
        deleteBtn = (Button) findViewById(R.id.deleteBtn);
        chooseCodeBtn = (Button) findViewById(R.id.chooseCodeBtn);
        trackingText1 = (TextView) findViewById(R.id.trackingText1);        
        trackingText2 = (TextView) findViewById(R.id.trackingText2);
        trackingText3 = (TextView) findViewById(R.id.trackingText3);
        hourlyRateText = (TextView) findViewById(R.id.activityCsfText);
        labelText1 = (TextView) findViewById(R.id.labelText1);
        labelText2 = (TextView) findViewById(R.id.labelText2);
        labelText3 = (TextView) findViewById(R.id.labelText3);    
        hourlyRateRow = (TableRow) findViewById(R.id.costTableRow);
        startTimeBtn = (Button) findViewById(R.id.startTimeBtn);
        endTimeBtn = (Button) findViewById(R.id.endTimeBtn);
        hoursBtn = (Button) findViewById(R.id.hoursOnlyBtn);
        prevBtn = (Button) findViewById(R.id.previousBtn);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        trackTimeBox = (LinearLayout) findViewById(R.id.trackTimeBox);
        trackTimeCheckBox = (CheckBox) findViewById(R.id.trackTimeCheckBox);
	}	
	
	/**
	 * Restart the current activity so that new preferences take hold.
	 */
	public void restartActivity(){
		// Relaunches with the same intent after finishing, so onCreate reads the preferences
		// again.
		Intent mIntent = getIntent();
		finish();
		startActivity(mIntent);
	}
	
	
	private void saveEntry() {
		// Returns the whole edited entry under "TimeEntry" with RESULT_OK and closes the activity.
		Bundle bundle = new Bundle();
		bundle.putParcelable("TimeEntry", currentEntry);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
        finish();
	}	
	
	private void showPrefs() {
		Intent intent = new Intent(this, TimeTrackerPreferencesActivity.class);
        startActivityForResult(intent, ACTIVITY_PREFS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Any return from the preferences screen restarts, whatever its result code, so the theme
		// and flags read in onCreate apply.
		if(requestCode == ACTIVITY_PREFS){
			restartActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateDateDisplay() {
        entryDateBtn.setText(SDF_DATE.format(currentEntry.getStartTime()));
    }

	private void updateEndTimeDisplay() {
		endTimeBtn.setText(SDF_TIME.format(currentEntry.getEndTime()));
	}	

	private void updateMins() {
		// The entry's minutes are recomputed from its current start and end; for example 150
		// minutes gives currHour 2 and currMin 30 for the hour dialog.
		int minutes = timeResolutionService.getMinutes(currentEntry.getStartTime(), currentEntry.getEndTime());
		currentEntry.setMinutes(minutes);
 
        hoursBtn.setText(timeResolutionService.getDisplayTime(minutes, roundingType));
        
        currHour = minutes / 60;        
        currMin = minutes % 60;		
	}
	
	private void updateStartTimeDisplay() {
		startTimeBtn.setText(SDF_TIME.format(currentEntry.getStartTime()));
	}	
	
    protected void updateTime() {
    	if(viewDialog != null){    	
    		// Looks up the hour dialog's pickers on each call; minutes are set before hours.
    		NumberPicker hoursWorkedText = (NumberPicker) viewDialog.findViewById(R.id.hoursWorked);
    		NumberPicker minutesWorkedText = (NumberPicker) viewDialog.findViewById(R.id.minutesWorked);
			if(hoursWorkedText != null){
				minutesWorkedText.setCurrent(currMin);
				hoursWorkedText.setCurrent(currHour);
			}
    	}
    }
    
    private View.OnClickListener deleteBtnListener = new View.OnClickListener() {      	
        public void onClick(View v) {
        	deleteEntry();
        }        
    };
    
	/**
	 * Validation watcher that updates the activity hours of the dialog.
	 **/
    
	private NumberPicker.OnChangedListener hourListener = new NumberPicker.OnChangedListener() {                
        public void onChanged(NumberPicker picker, int oldVal, int newVal) {
            // The new hours value is taken as given, within the 0 to 96 range set on the picker.
            currHour = newVal;
            updateTime();
         }
    };

	/**
	 * Validation watcher that updates the activity minutes of the dialog.
	 **/

	private NumberPicker.OnChangedListener minListener = new NumberPicker.OnChangedListener() {                
        public void onChanged(NumberPicker picker, int oldVal, int newVal) {
        	// Below zero borrows an hour: 2 h 0 min becomes 1 h 59, and at 0 hours the minutes
        	// stay 0. Otherwise 60 carries into an hour, giving 0 minutes and one more hour.
        	// updateTime writes the normalized values back into both pickers.
        	if(newVal < 0){
        		if(currHour > 0){
        			currHour -= 1;
        			currMin = 59;
        		} else {
        			currMin = 0;
        		}
        	} else {
        		currMin = newVal % 60;
        		currHour += newVal /60;
        	}            	
            updateTime();
         }
    };
}
