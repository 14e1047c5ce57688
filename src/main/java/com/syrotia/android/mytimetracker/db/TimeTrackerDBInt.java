/*
 * Column names that the DAOs share across the entry, customer, job and task tables. The minutes
 * key maps to a column literally named "hours", which getMinutesWorked also sums by that name.
 * Start and end times hold epoch milliseconds, while creation and last-mod dates hold UTC text.
 */
package com.syrotia.android.mytimetracker.db;

public interface TimeTrackerDBInt
{

	public static final String KEY_TIMETRACKING_CUSTOMER = "customer";
	public static final String KEY_TIMETRACKING_JOB = "job";
	public static final String KEY_TIMETRACKING_TASK = "task";
	public static final String KEY_TIMETRACKING_MINUTES = "hours";
	public static final String KEY_HOURLY_RATE = "hourly_rate";
	public static final String KEY_PARENT_ID = "parent_id";

	public static final String KEY_ACTIVE = "active";
	public static final String KEY_REFID = "ref_id";
	public static final String KEY_CUST_ID = "customer_id";
	public static final String KEY_JOB_ID = "job_id";

	public static final String KEY_TRACK_TIMES = "track_times";
	public static final String KEY_USE_PARENT_HOURLY_RATE = "use_parent_hourly_rate";
	
	public static final String KEY_TIMETRACKING_START_TIME = "start_time";
	public static final String KEY_TIMETRACKING_END_TIME = "end_time";
	public static final String KEY_TIMETRACKING_CREATION_DATE = "creation_date";
	public static final String KEY_TIMETRACKING_LAST_MOD_DATE = "last_mod_date";
}
