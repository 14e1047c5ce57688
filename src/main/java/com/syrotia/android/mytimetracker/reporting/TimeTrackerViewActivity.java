/*
 * Hosts the daily, weekly and monthly report activities as three tabs of a TabActivity, each
 * launched by its own Intent and labelled by a centered TextView indicator. onCreate applies the
 * theme from the default shared preferences before inflating the layout, opens the DAO for the
 * activity's lifetime (onDestroy closes it), and picks the starting tab from the "ReportTabIndex"
 * extra. Tab colors are read once from the theme in populateColors, and updateTabStyles repaints
 * all three indicators whenever the selected tab changes.
 */
package com.syrotia.android.mytimetracker.reporting;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.db.TimeTrackerDAO;

/**
 * Displays a tabbed interface for displaying the various reports.
 *
 */
public class TimeTrackerViewActivity extends TabActivity {

	/**
	 * Minimum height, in pixels, given to each tab indicator through setMinHeight.
	 */
	private static final int MIN_TAB_HEIGHT = 90;
	
	// The currently applied theme
	private int currentThemeId; // current in use
	
	/**
	 * Opened in onCreate and closed in onDestroy, so its lifetime matches the activity's.
	 */
	private TimeTrackerDAO mDbHelper;
	
	/**
	 * Kept as fields so updateTabStyles can recolor their text; they belong to tabs 0, 1 and 2, in
	 * the order they are added.
	 */
	private TextView dayIndicator;
	private TextView weekIndicator;
	private TextView monthIndicator;
	
	/**
	 * Filled from the current theme by populateColors; until then all four are 0, so that call
	 * must come before any updateTabStyles.
	 */
	private int activeColor;
	private int activeTextColor;
	private int inactiveColor;
	private int inactiveTextColor;
	
	private SharedPreferences prefs;
		
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("UserPreferredTheme", "Dark");
        if ("Light".equals(theme)) {
        	currentThemeId = R.style.LightTheme;
        } else {
        	currentThemeId = R.style.DarkTheme;
        }
        // setTheme must come before setContentView so the inflated layout, and the attributes
        // populateColors reads later, follow the chosen theme.
        setTheme(currentThemeId);
        setContentView(R.layout.view);
        
        mDbHelper = new TimeTrackerDAO(this);
        mDbHelper.open();
 
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;            // Resusable TabSpec for each tab
        Intent intent;                   // Reusable Intent for each tab
        
        intent = new Intent(this, TimeTrackerViewReportDailyActivity.class);
        dayIndicator = new TextView(this);
        dayIndicator.setGravity(Gravity.CENTER);
        dayIndicator.setMinHeight(MIN_TAB_HEIGHT);
        dayIndicator.setText("View By Day");
        spec = tabHost.newTabSpec("dailyReports").setIndicator(dayIndicator)
                      .setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent(this, TimeTrackerViewReportWeeklyActivity.class);
        weekIndicator = new TextView(this);
        weekIndicator.setGravity(Gravity.CENTER);
        weekIndicator.setMinHeight(MIN_TAB_HEIGHT);
        weekIndicator.setText("View By Week");
        spec = tabHost.newTabSpec("weeklyReports").setIndicator(weekIndicator)
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent(this, TimeTrackerViewReportMonthlyActivity.class);
        monthIndicator = new TextView(this);
        monthIndicator.setGravity(Gravity.CENTER);
        monthIndicator.setMinHeight(MIN_TAB_HEIGHT);
        monthIndicator.setText("View By Month");
        spec = tabHost.newTabSpec("monthlyReports").setIndicator(monthIndicator)
                      .setContent(intent);
        tabHost.addTab(spec);

        // The extras come from the Intent that launched this activity; the daily report's
        // restartActivity writes 0 into ReportTabIndex before relaunching it.
        Bundle tabData = this.getIntent().getExtras();

        int currentTab = 0;
        if (tabData!=null) {
        	// getInt returns 0 when the key is missing, so a bundle without ReportTabIndex still
        	// opens the daily tab.
        	currentTab = tabData.getInt("ReportTabIndex");
        }
        
        // Colors are loaded before the listener is registered and before setCurrentTab, because
        // either can lead to updateTabStyles.
        populateColors();
        
        /** Defining Tab Change Listener event. This is invoked when tab is changed */
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        @Override
	        public void onTabChanged(String tabId) {
	        	updateTabStyles();
	        }
        });
        
        tabHost.setCurrentTab(currentTab);
        // The explicit call styles the tabs even when setCurrentTab leaves the selection
        // unchanged, so the first paint does not depend on the listener firing.
        updateTabStyles();
    }
	
	/**
	 * Reads four colors from the TabAttrs styleable of the applied theme; recycle hands the
	 * TypedArray back, so it must not be used after that.
	 */
	private void populateColors() {
		// The fallback colors apply when the current theme leaves an attribute undefined.
		TypedArray a = this.obtainStyledAttributes(R.styleable.TabAttrs);
    	activeColor = a.getColor(R.styleable.TabAttrs_tabActiveColor, Color.WHITE);
    	activeTextColor = a.getColor(R.styleable.TabAttrs_tabActiveTextColor, Color.BLACK);
    	inactiveColor = a.getColor(R.styleable.TabAttrs_tabInactiveColor, Color.BLACK);
    	inactiveTextColor = a.getColor(R.styleable.TabAttrs_tabInactiveTextColor, Color.WHITE);
    	a.recycle();
	}
	
	/**
	 * Assumes exactly three tabs at child indexes 0 to 2, matching the three indicator fields. The
	 * selected tab gets the active colors and every other tab gets the inactive ones; for example,
	 * with the weekly tab (1) selected, the day and month tabs get inactiveTextColor on
	 * inactiveColor.
	 */
	private void updateTabStyles() {
		TabWidget tabWidget = getTabWidget();
		int currentTab = getTabHost().getCurrentTab();
		
		// check tab 1
		View view = tabWidget.getChildAt(0);
		if (currentTab==0) {
			dayIndicator.setTextColor(activeTextColor);
			view.setBackgroundColor(activeColor);
		} else {
			dayIndicator.setTextColor(inactiveTextColor);
			view.setBackgroundColor(inactiveColor);
		}

		// check tab 2
		view = tabWidget.getChildAt(1);
		if (currentTab==1) {
			weekIndicator.setTextColor(activeTextColor);
			view.setBackgroundColor(activeColor);
		} else {
			weekIndicator.setTextColor(inactiveTextColor);
			view.setBackgroundColor(inactiveColor);
		}

		// check tab 3
		view = tabWidget.getChildAt(2);
		if (currentTab==2) {
			monthIndicator.setTextColor(activeTextColor);
			view.setBackgroundColor(activeColor);
		} else {
			monthIndicator.setTextColor(inactiveTextColor);
			view.setBackgroundColor(inactiveColor);
		}
	}
	
    @Override
    protected void onDestroy() {
    	// The DAO is closed before the superclass tears the activity down.
    	mDbHelper.close();
    	super.onDestroy();
    }
}
