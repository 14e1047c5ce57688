/*
 * Runs the main screen of the time tracker and keeps its state in the default SharedPreferences:
 * the chosen activity under CurrentTop, CurrentSecond, CurrentThird and CurrentHourlyRate, the
 * running entry under CurrentId and a count of running entries under CurrentIdCount. Start builds
 * an entry from the chosen activity, stores it through TimeTrackerHelper and posts an ongoing
 * notification. Stop ends the entry and saves it, and the entry stays running if the save is
 * refused. Results from the entries screen report ids stopped there, which clear CurrentId and
 * lower the count. showCurrent rebuilds the labels, values and button text from preferences and
 * the database on each resume and after each change.
 */
package com.syrotia.android.mytimetracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syrotia.android.common.DateUtils;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.TimeEntry;
import com.syrotia.android.mytimetracker.entities.codeChooser.CodeChooserDialog;
import com.syrotia.android.mytimetracker.entities.codeChooser.CodeChooserFactory;
import com.syrotia.android.mytimetracker.entry.TimeTrackerViewEntriesActivity;
import com.syrotia.android.mytimetracker.reporting.TimeTrackerViewActivity;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;
import com.syrotia.android.mytimetracker.settings.TimeTrackerPreferencesActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * The main screen: the current activity and its chooser, Start/Stop recording, and the ways to
 * the entries, the reports and the options.
 */
public class TimeTrackerActivity extends AppCompatActivity implements CodeChooserDialog.OnCodeChooserListener {

	/**
	 * Request codes that onActivityResult tells apart; only the entries screen's result is read
	 * for data.
	 */
	private static final int ACTIVITY_ENTRIES = 1;

	private static final int ACTIVITY_PREFS = 2;

	/**
	 * The id TimeTrackerViewEntriesActivity cancels once no entry is running.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Channel the notifications are posted on. On API 26 and later a channel is required, so it is
	 * created before each notification.
	 */
	private static final String CHANNEL_ID = "recording";

	private static final DateFormat SDF_TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

	private SharedPreferences prefs;

	private TimeTrackerHelper mHelper;

	private NotificationManager mNotificationManager;

	/**
	 * Three label views and three value views, index 0 for the top level, which showCurrent fills
	 * together.
	 */
	private TextView[] labelTexts;

	private TextView[] currentTexts;

	private TextView statusText;

	private Button startStopBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// setTheme has to run before setContentView so the layout is inflated with the chosen
		// theme; a missing preference means Dark.
		setTheme("Light".equals(prefs.getString("UserPreferredTheme", "Dark"))
				? R.style.LightTheme : R.style.DarkTheme);
		setContentView(R.layout.main);

		// The first screen opens the database, so the helpers built later in field initializers
		// find it open.
		mHelper = new TimeTrackerHelper(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		labelTexts = new TextView[] { (TextView) findViewById(R.id.currentLabel1),
				(TextView) findViewById(R.id.currentLabel2), (TextView) findViewById(R.id.currentLabel3) };
		currentTexts = new TextView[] { (TextView) findViewById(R.id.currentText1),
				(TextView) findViewById(R.id.currentText2), (TextView) findViewById(R.id.currentText3) };
		statusText = (TextView) findViewById(R.id.statusText);
		startStopBtn = (Button) findViewById(R.id.startStopBtn);

		findViewById(R.id.chooseCodeBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CodeChooserDialog dialog = CodeChooserFactory.getCodeChooserDialog(getCurrentActivity(),
						TimeTrackerActivity.this);
				dialog.setOnCodeChooserListener(TimeTrackerActivity.this);
				dialog.show(getSupportFragmentManager(), "dialog");
			}
		});
		startStopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button acts on the state the database holds now, and showCurrent then swaps
				// its text between Start and Stop.
				TimeEntry running = getRunningEntry();
				if (running == null) {
					startRecording();
				} else {
					stopRecording(running);
				}
				showCurrent();
			}
		});
		findViewById(R.id.entriesBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(TimeTrackerActivity.this,
						TimeTrackerViewEntriesActivity.class), ACTIVITY_ENTRIES);
			}
		});
		findViewById(R.id.reportsBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TimeTrackerActivity.this, TimeTrackerViewActivity.class));
			}
		});
		findViewById(R.id.optionsBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(TimeTrackerActivity.this,
						TimeTrackerPreferencesActivity.class), ACTIVITY_PREFS);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCurrent();
	}

	/**
	 * The current selection, as TimeTrackerViewEntriesActivity reads it for a new manual entry.
	 */
	private EntryActivity getCurrentActivity() {
		// Missing keys give "None" for the top level, null for the levels below it and a rate of
		// 0. The rate is kept as a string and parsed to BigDecimal here.
		return new EntryActivity(prefs.getString("CurrentTop", "None"), prefs.getString("CurrentSecond", null),
				prefs.getString("CurrentThird", null), new BigDecimal(prefs.getString("CurrentHourlyRate", "0")));
	}

	/**
	 * The entry kept in CurrentId while it is still running, or null.
	 */
	private TimeEntry getRunningEntry() {
		// CurrentId defaults to 0 when absent. An id that is stored but whose entry is no longer
		// among the active ones also yields null, so an entry stopped elsewhere reads as not
		// recording.
		long currentId = prefs.getLong("CurrentId", 0);
		for (TimeEntry entry : mHelper.fetchAllActiveEntries()) {
			if (entry.getId() == currentId) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public void onNewCodeChosen(EntryActivity newSelection) {
		// A null level removes its key.
		prefs.edit().putString("CurrentTop", newSelection.getTop())
				.putString("CurrentSecond", newSelection.getSecond())
				.putString("CurrentThird", newSelection.getThird())
				.putString("CurrentHourlyRate", newSelection.getRate().toPlainString()).commit();
		// commit writes synchronously, so the values read here are the ones just chosen.
		showCurrent();
	}

	private void startRecording() {
		TimeEntry entry = new TimeEntry();
		entry.setStartTime(DateUtils.getNewDate(Calendar.MINUTE));
		entry.setTrackActualTimes(true);
		entry.setEntryActivity(getCurrentActivity());
		// The new row's id becomes CurrentId and the count goes up by one, from 0 to 1 on a fresh
		// install.
		long id = mHelper.createEntry(entry);
		prefs.edit().putLong("CurrentId", id)
				.putLong("CurrentIdCount", prefs.getLong("CurrentIdCount", 0) + 1).commit();

		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Recording",
					NotificationManager.IMPORTANCE_LOW));
		}
		// The notification is ongoing, so it stays until registerStopped cancels it when the count
		// reaches zero.
		mNotificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true)
				.setContentTitle("Recording " + entry.getEntryActivity().getTop())
				.setContentText("Since " + SDF_TIME.format(entry.getStartTime())).build());
	}

	/**
	 * Ends the entry now and saves it with the overlap and zero-time rules; an overlap leaves it
	 * running.
	 */
	private void stopRecording(TimeEntry running) {
		running.setEndTime(DateUtils.getNewDate(Calendar.MINUTE));
		// A false result leaves CurrentId in place, so the entry still counts as running and the
		// button keeps showing Stop.
		if (mHelper.saveTimeEntry(running)) {
			registerStopped(1);
			prefs.edit().remove("CurrentId").commit();
		} else {
			Toast.makeText(this, "This entry overlaps another entry and is still running.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts CurrentIdCount down and cancels the notification at zero.
	 */
	private void registerStopped(int stopped) {
		// The count is clamped at zero: with a count of 1 and 2 ids stopped, 1 - 2 = -1 becomes 0
		// and the notification is cancelled.
		long count = Math.max(0, prefs.getLong("CurrentIdCount", 0) - stopped);
		prefs.edit().putLong("CurrentIdCount", count).commit();
		if (count == 0) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	private void showCurrent() {
		// Level names fall back to string resources, and the lower levels show as empty when
		// unset.
		String[] labels = { prefs.getString("TopLevelName", getString(R.string.levelOneDefault)),
				prefs.getString("SecondLevelName", getString(R.string.levelTwoDefault)),
				prefs.getString("ThirdLevelName", getString(R.string.levelThreeDefault)) };
		String[] values = { prefs.getString("CurrentTop", "None"), prefs.getString("CurrentSecond", ""),
				prefs.getString("CurrentThird", "") };
		for (int i = 0; i < 3; i++) {
			labelTexts[i].setText(labels[i]);
			currentTexts[i].setText(values[i]);
		}

		TimeEntry running = getRunningEntry();
		if (running == null) {
			statusText.setText("Not recording");
			startStopBtn.setText("Start");
		} else {
			statusText.setText("Recording since " + SDF_TIME.format(running.getStartTime()));
			startStopBtn.setText("Stop");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An entries result that carries no data is ignored.
		if (requestCode == ACTIVITY_ENTRIES && data != null) {
			long[] stoppedIds = data.getLongArrayExtra("StoppedIds");
			if (stoppedIds != null) {
				long currentId = prefs.getLong("CurrentId", 0);
				// CurrentId is removed only if it is among the stopped ids, while the count drops
				// by the array's length. For example, ids {7, 9} with CurrentId 9 clear CurrentId
				// and lower the count by 2.
				for (long id : stoppedIds) {
					if (id == currentId) {
						prefs.edit().remove("CurrentId").commit();
					}
				}
				registerStopped(stoppedIds.length);
			}
		} else if (requestCode == ACTIVITY_PREFS) {
			// Theme and level names may have changed.
			recreate();
		}
	}
}
