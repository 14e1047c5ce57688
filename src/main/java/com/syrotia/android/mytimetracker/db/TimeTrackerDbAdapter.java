/*
 * Defines the SQLite schema for four tables: time entries, customers, jobs and tasks. Each table
 * has a create statement and a column-name array, and all of them are served through one shared
 * adapter instance. onCreate runs creationStmts in order, building the tables and then inserting a
 * single default customer row. onUpgrade walks an older database forward one version at a time up
 * to DATABASE_VERSION. The static sdf formatter is shared state that the constructor switches to
 * UTC.
 */
package com.syrotia.android.mytimetracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syrotia.android.common.HelperDBAdapter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeTrackerDbAdapter extends HelperDBAdapter implements TimeTrackerDBInt
{
        protected static final String TAG = "TimeTrackerDbAdapter";

	public static final String DATABASE_NAME = "MyTimeTracker";

	// Time entry details
	protected static final String ENTRIES_DATABASE_TABLE = "time_tracker";

	/**
	 * Hours, rate and both time columns may be null, and track_times defaults to 1. Both date
	 * columns default to CURRENT_TIMESTAMP, so inserts can leave them out.
	 */
	private static final String ENTRIES_DATABASE_CREATE =  
		"create table " + ENTRIES_DATABASE_TABLE + " (_id integer primary key autoincrement, " +
		"ref_id long not null, " +
		"parent_id long null, " +
		"customer text not null, " +
		"job text null, " +
		"task text null, " +
		"hours real null, " +
		"hourly_rate real null, " +
		"start_time integer NULL, "+
		"end_time integer NULL, "+
		"track_times boolean not null default 1, "+
		"creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "+
		"last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
		");";
	
	protected static final String[] ALL_ENTRY_COLUMNS = { "_id", "ref_id", "parent_id", "customer", "job", "task",
		"hours", "hourly_rate", "start_time", "end_time", "track_times", "creation_date", "last_mod_date" };

	// Customer details
	protected static final String CUST_DATABASE_TABLE = "customers";
	private static final String CUST_DATABASE_CREATE = 
		"create table " + CUST_DATABASE_TABLE + " (_id integer primary key autoincrement, " +
		"customer text not null, " +
		"hourly_rate real null, " +
		"active boolean not null default 1, "+
		"creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "+
		"last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
		");";

	protected static final String[] ALL_CUST_COLUMNS =  { "_id", "customer", "hourly_rate", "active", "creation_date", "last_mod_date" };

	// Job details
	protected static final String JOB_DATABASE_TABLE = "jobs";
	private static final String JOB_DATABASE_CREATE =  
		"create table " + JOB_DATABASE_TABLE + " (_id integer primary key autoincrement, " +
		"customer_id integer not null, " +
		"job text not null, " +
		"hourly_rate real null, " +
		"use_parent_hourly_rate boolean not null default 1, " +
		"active boolean not null default 1, "+
		"creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "+
		"last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
		");";

	/**
	 * The order must match JOB_DATABASE_CREATE, because the version 3 to 4 upgrade copies rows
	 * back into jobs by position using this list.
	 */
	protected static final String[] ALL_JOB_COLUMNS =  { "_id", "customer_id", "job", "hourly_rate",
		"use_parent_hourly_rate", "active", "creation_date", "last_mod_date" };

	// Task details
	protected static final String TASK_DATABASE_TABLE = "tasks";
	private static final String TASK_DATABASE_CREATE =  
		"create table " + TASK_DATABASE_TABLE + " (_id integer primary key autoincrement, " +
		"job_id integer not null, " +
		"task text not null, " +
		"hourly_rate real null, " +
		"use_parent_hourly_rate boolean not null default 1, " +
		"active boolean not null default 1, "+
		"creation_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, "+
		"last_mod_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
		");";

	/**
	 * The order must match TASK_DATABASE_CREATE for the same positional copy in the version 3 to 4
	 * upgrade.
	 */
	protected static final String[] ALL_TASK_COLUMNS =  { "_id", "job_id", "task", "hourly_rate", "use_parent_hourly_rate", "active", "creation_date", "last_mod_date" };

	// Default data
	private static final String DEFAULT_VALUES_CREATE =
		"insert into " + CUST_DATABASE_TABLE + " (customer,hourly_rate,active) " +
		"values ( \"Default Client\", 0, 1) ";
	
	/**
	 * Passed to the superclass constructor. The steps in onUpgrade carry a database from version 1
	 * up to this value.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * One formatter is shared by every user of this class. The constructor sets it to UTC, the
	 * same zone SQLite uses for CURRENT_TIMESTAMP.
	 */
	protected static final SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The default customer insert comes last, because it needs the customers table created earlier
	 * in this array.
	 */
	protected static final String[] creationStmts = new String[] { ENTRIES_DATABASE_CREATE, CUST_DATABASE_CREATE, JOB_DATABASE_CREATE, TASK_DATABASE_CREATE, DEFAULT_VALUES_CREATE };

	private Context ctx;
	/**
	 * Holds the single instance that getHelper hands out.
	 */
	private static TimeTrackerDbAdapter _instance;
	
	/**
	 * Private, so instances come only through getHelper.
	 */
	private TimeTrackerDbAdapter(Context context)
	{
		super(context, DATABASE_NAME, DATABASE_VERSION);
		Log.d("Time", "initialize db adapter wZ");
		ctx = context;
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Synchronized, so concurrent first calls still build only one instance. Later calls return
	 * that same instance whatever context they pass.
	 */
	public static synchronized TimeTrackerDbAdapter getHelper(Context context)
	{
		if (_instance == null)
		{
			Log.d("Time", "initialize db adapter");
			_instance = new TimeTrackerDbAdapter(context);
		}
		
		return _instance;
	}
	
	/**
	 * Joins the names with ", " and no trailing separator. For example, {"a","b","c"} gives "a, b,
	 * c", and an empty array gives "".
	 */
	private String convStr(String[] arr) 
	{
		StringBuilder buf = new StringBuilder();
		boolean firstTime = true;
		
		for (String s : arr) {
			if (!firstTime)
				buf.append(", ");
			else
				firstTime = false;
			
			buf.append(s);
		}
		
		return buf.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Initialise the database.
		for (String createStmt : creationStmts) {
			// Runs each statement in array order.
			db.execSQL(createStmt);
		} 		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// When the target version is 1, drop and recreate all tables
		if (newVersion == 1) {
			db.execSQL("DROP TABLE IF EXISTS time_tracker;");
			db.execSQL("DROP TABLE IF EXISTS customers;");
			db.execSQL("DROP TABLE IF EXISTS jobs;");
			db.execSQL("DROP TABLE IF EXISTS tasks;");
			
			db.execSQL(CUST_DATABASE_CREATE);
			db.execSQL(ENTRIES_DATABASE_CREATE);
			db.execSQL(JOB_DATABASE_CREATE);
			db.execSQL(TASK_DATABASE_CREATE);
		}
		
		// Each step bumps oldVersion so the next step runs in the same call. Going from 1 to 4
		// adds track_times, rescales hours and then adds use_parent_hourly_rate to jobs and tasks.
		if (oldVersion == 1 && newVersion > 1) {
			db.execSQL("ALTER TABLE time_tracker ADD COLUMN track_times boolean not null default 1;");
			oldVersion += 1;
		}

		// Multiplies every stored hours value by 60, so 1.5 becomes 90.0. Null hours stay null.
		if (oldVersion == 2 && newVersion > 2) {
			db.execSQL("update  time_tracker set hours = hours * 60");
			oldVersion += 1;
		}

		if (oldVersion == 3 && newVersion > 3) {
			// The literal "1" takes the place of use_parent_hourly_rate, so every copied job gets
			// 1 in the new column. The other names are existing columns in the old jobs table.
			String[] newJobs =
				{ 	"_id", "customer_id", "job", "hourly_rate",
					"1", "active", "creation_date", "last_mod_date" };

			String[] newTasks =
				{ 	"_id", "job_id", "task", "hourly_rate",
					"1", "active", "creation_date", "last_mod_date" };

			// Copy jobs from old table
			db.beginTransaction();
			// The backup table is given the new column names. The SELECT then fills it from the
			// old jobs columns plus the literal.
			db.execSQL("CREATE TEMPORARY TABLE jobBackup(" + convStr(ALL_JOB_COLUMNS) + ");");
			db.execSQL("INSERT INTO jobBackup SELECT " + convStr(newJobs) + " FROM jobs;");
			db.execSQL("DROP TABLE jobs;");
			// Recreates jobs with the new schema before the rows are copied back.
			db.execSQL(JOB_DATABASE_CREATE);
			db.execSQL("INSERT INTO jobs SELECT " + convStr(ALL_JOB_COLUMNS) + " FROM jobBackup;");
			db.execSQL("DROP TABLE jobBackup;");

			// Copy tasks from old table
			db.execSQL("CREATE TEMPORARY TABLE taskBackup(" + convStr(ALL_TASK_COLUMNS) + ");");
			// Same copy as for jobs: old task columns plus 1 for the new column.
			db.execSQL("INSERT INTO taskBackup SELECT " + convStr(newTasks) + " FROM tasks;");
			db.execSQL("DROP TABLE tasks;");
			db.execSQL(TASK_DATABASE_CREATE);
			db.execSQL("INSERT INTO tasks SELECT " + convStr(ALL_TASK_COLUMNS) + " FROM taskBackup;");
			db.execSQL("DROP TABLE taskBackup;");

			// Marks the work as successful so endTransaction commits it. Without this call, the
			// table rebuild would be rolled back.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

}
