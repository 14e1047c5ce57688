/*
 * Reads and writes time-entry rows. Start and end times are stored as epoch milliseconds, and
 * creation and modification dates as UTC text from the shared formatter. Each fetch builds a WHERE
 * clause by concatenating millisecond values and ids, runs the query, and turns each row into a
 * TimeEntry with populateEntryFromCursor, closing the cursor before returning. Range queries test
 * start time as from-inclusive and to-exclusive, while point queries test start <= date < end.
 * Each method that touches mDb first reopens it if it was closed, so the DAO stays usable after
 * close().
 */
package com.syrotia.android.mytimetracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.TimeEntry;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class TimeEntryDAO extends BaseDAO
{

	protected static final String TAG = "TimeEntryDAO";

	public TimeEntryDAO(Context context)
	{
		super(context);
	}

	/**
	 * Insert a new time entry.
	 * 
	 * @param entry
	 * @return rowId or -1 if failed
	 */
	public long createEntry(TimeEntry entry)
	{
		// The activity supplies customer, job, task and rate; getEntryActivity() and its getRate()
		// must not be null, or building the row throws.
		ContentValues initialValues = new ContentValues();
		initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER, entry
				.getEntryActivity().getTop());
		initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_JOB, entry
				.getEntryActivity().getSecond());
		initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_TASK, entry
				.getEntryActivity().getThird());
		initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_MINUTES,
				entry.getMinutes());
		// The BigDecimal rate is stored as a double, so it keeps only double precision.
		initialValues.put(TimeTrackerDBInt.KEY_HOURLY_RATE, entry.getEntryActivity()
				.getRate().doubleValue());
		initialValues.put(TimeTrackerDBInt.KEY_PARENT_ID, entry.getParentId());
		initialValues.put(TimeTrackerDBInt.KEY_TRACK_TIMES, entry.isTrackActualTimes());
		// Start and end times are optional; when null the column is left out of the insert rather
		// than written as a value.
		if (entry.getStartTime() != null)
		{
			initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME, entry.getStartTime().getTime());
		}
		if (entry.getEndTime() != null)
		{
			initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME, entry.getEndTime().getTime());
		}
		// A refId of 0 marks an entry without one; the current time in milliseconds is then set on
		// the caller's object too, so inserting that object again keeps the same refId.
		if (entry.getRefId() == 0)
		{
			// Only assign it if it's new
			entry.setRefId(Calendar.getInstance().getTimeInMillis());
		}
		initialValues.put(TimeTrackerDBInt.KEY_REFID, entry.getRefId());
		// The dates are written as "yyyy-MM-dd HH:mm:ss" text in UTC, the same form
		// populateEntryFromCursor parses back.
		if (entry.getCreationDate() != null)
		{
			initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_CREATION_DATE,
					sdf.format(entry.getCreationDate()));
		}
		if (entry.getLastModDate() != null)
		{
			initialValues.put(TimeTrackerDBInt.KEY_TIMETRACKING_LAST_MOD_DATE,
					sdf.format(entry.getLastModDate()));
		}

		// The database may have been closed through close(); reopening here lets the insert go
		// ahead instead of failing on a closed handle.
		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.insert(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE, null,
				initialValues);
	}

	/**
	 * Delete all time entries
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllEntries()
	{
		if (!mDb.isOpen())
		{
			open();
		}
		Log.d(TAG, "Deleting all entries");
		// A null where clause removes every row and returns the count, so an already empty table
		// gives false.
		return mDb.delete(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Delete the entry with the given rowId
	 * 
	 * @param rowId
	 *            id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntry(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// The id is concatenated into the clause; when no row has that id nothing is deleted and
		// false is returned.
		return mDb.delete(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return the entries starting within the given range
	 * 
	 * @return list of matching entries
	 */
	public List<TimeEntry> fetchAllEntries(Date fromDate, Date toDate)
	{
		return fetchAllEntries(fromDate, toDate, 0);
	}

	/**
	 * Return the entries starting within the given range, leaving out the
	 * entry with the given id (0 for none)
	 * 
	 * @return list of matching entries
	 */
	public List<TimeEntry> fetchAllEntries(Date fromDate, Date toDate,
			long skipId)
	{
		// "1=1" is a neutral start so each optional condition can be appended with " and "; with
		// both dates null and skipId 0 every row is returned.
		String whereClause = "1=1";
		if (fromDate != null)
		{
			// From is inclusive and to is exclusive on start time, so with ranges [0,1000) and
			// [1000,2000) an entry starting at 1000 falls only in the second.
			whereClause = whereClause
					+ " and "
					+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME
					+ ">="
					+ fromDate.getTime();
		}
		if (toDate != null)
		{
			whereClause = whereClause
					+ " and "
					+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + "<"
					+ toDate.getTime();
		}

		if (skipId != 0)
		{
			whereClause = whereClause + " and " + TimeTrackerDbAdapter.KEY_ROWID
					+ " <> " + skipId;
		}

		if (!mDb.isOpen())
		{
			open();
		}
		// Ordered by start time, then customer, job and task, so entries with equal starts come
		// back in name order.
		Cursor result = mDb.query(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_ENTRY_COLUMNS, whereClause, null,
				null, null, TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + ","
						+ TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER + ","
						+ TimeTrackerDBInt.KEY_TIMETRACKING_JOB + ","
						+ TimeTrackerDBInt.KEY_TIMETRACKING_TASK);

		List<TimeEntry> results = new ArrayList<TimeEntry>();
		// Each row becomes a new TimeEntry; the cursor is closed only after the last row has been
		// read.
		while (result.moveToNext())
		{
			TimeEntry entry = populateEntryFromCursor(result);
			results.add(entry);
		}
		result.close();

		return results;
	}

	/**
	 * Return the entries that encompass the given date
	 * 
	 * @return list of matching entries
	 */
	public List<TimeEntry> fetchAllEntries(Date date)
	{
		return fetchAllEntries(date, 0);
	}

	/**
	 * Return the entries that encompass the given date, leaving out the entry
	 * with the given id (0 for none)
	 * 
	 * @return list of matching entries
	 */
	public List<TimeEntry> fetchAllEntries(Date date, long skipId)
	{
		// An entry encompasses the date when start <= date < end, so one ending exactly at the
		// date is excluded, and a row with a NULL end time fails the SQL comparison and is never
		// returned; date must not be null.
		String whereClause = TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME
				+ "<=" + date.getTime() + " and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME + ">"
				+ date.getTime();

		if (skipId != 0)
		{
			whereClause = whereClause + " and " + TimeTrackerDbAdapter.KEY_ROWID
					+ " <> " + skipId;
		}

		if (!mDb.isOpen())
		{
			open();
		}
		// No order is requested, so rows come back in whatever order SQLite produces.
		Cursor result = mDb.query(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_ENTRY_COLUMNS, whereClause, null,
				null, null, null);

		List<TimeEntry> results = new ArrayList<TimeEntry>();
		while (result.moveToNext())
		{
			TimeEntry entry = populateEntryFromCursor(result);
			results.add(entry);
		}
		result.close();

		return results;
	}

	/**
	 * Return the entries that are used for time tracking and start within the
	 * given range
	 * 
	 * @return list of matching entries
	 */
	public List<TimeEntry> fetchAllTimedEntries(Date fromDate, Date toDate,
			long skipId)
	{
		// Same range test as fetchAllEntries, but only rows whose track-times value is 1, the
		// value Android stores for a true boolean; the clause already has a first condition, so no
		// neutral start is needed.
		String whereClause = TimeTrackerDBInt.KEY_TRACK_TIMES + " = 1";
		if (fromDate != null)
		{
			whereClause = whereClause
					+ " and "
					+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME
					+ ">="
					+ fromDate.getTime();
		}
		if (toDate != null)
		{
			whereClause = whereClause
					+ " and "
					+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + "<"
					+ toDate.getTime();
		}

		if (skipId != 0)
		{
			whereClause = whereClause + " and " + TimeTrackerDbAdapter.KEY_ROWID
					+ " <> " + skipId;
		}

		if (!mDb.isOpen())
		{
			open();
		}
		Cursor result = mDb.query(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_ENTRY_COLUMNS, whereClause, null,
				null, null, TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + ","
						+ TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER + ","
						+ TimeTrackerDBInt.KEY_TIMETRACKING_JOB + ","
						+ TimeTrackerDBInt.KEY_TIMETRACKING_TASK);

		List<TimeEntry> results = new ArrayList<TimeEntry>();
		while (result.moveToNext())
		{
			TimeEntry entry = populateEntryFromCursor(result);
			results.add(entry);
		}
		result.close();

		return results;
	}

	/**
	 * Return the entries that are being used for time tracking and that
	 * encompass the specified date
	 * 
	 * @return list of matching entries
	 */
	public List<TimeEntry> fetchAllTimedEntries(Date date, long skipId)
	{
		// Combines the track-times filter with the encompass test start <= date < end; date must
		// not be null.
		String whereClause = TimeTrackerDBInt.KEY_TRACK_TIMES + " = 1 and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + "<="
				+ date.getTime() + " and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME + ">"
				+ date.getTime();

		if (skipId != 0)
		{
			whereClause = whereClause + " and " + TimeTrackerDbAdapter.KEY_ROWID
					+ " <> " + skipId;
		}

		if (!mDb.isOpen())
		{
			open();
		}
		Cursor result = mDb.query(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_ENTRY_COLUMNS, whereClause, null,
				null, null, null);

		List<TimeEntry> results = new ArrayList<TimeEntry>();
		while (result.moveToNext())
		{
			TimeEntry entry = populateEntryFromCursor(result);
			results.add(entry);
		}
		result.close();

		return results;
	}

	/**
	 * Return the entries that are active (no end time)
	 * 
	 * @return list of active entries
	 */
	public List<TimeEntry> fetchAllActiveEntries()
	{
		// Matches rows whose end time is SQL NULL; updateEntry always writes an end time, so an
		// entry stops matching here once it has been updated.
		String whereClause = TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME
				+ " is null ";

		if (!mDb.isOpen())
		{
			open();
		}
		Cursor result = mDb.query(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_ENTRY_COLUMNS, whereClause, null,
				null, null, null);

		List<TimeEntry> results = new ArrayList<TimeEntry>();
		while (result.moveToNext())
		{
			TimeEntry entry = populateEntryFromCursor(result);
			results.add(entry);
		}
		result.close();

		return results;
	}

	/**
	 * Return the entry that matches the given rowId
	 * 
	 * @param rowId
	 *            id of entry to retrieve
	 * @return matching entry
	 * @throws SQLException
	 */
	public TimeEntry fetchEntry(long rowId) throws SQLException
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// A distinct query on the row id, which gives one row or none.
		Cursor mCursor = mDb.query(true, TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_ENTRY_COLUMNS,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + rowId, null, null, null,
				null, null);
		TimeEntry entry = null;
		if (mCursor != null)
		{
			mCursor.moveToFirst();
			entry = populateEntryFromCursor(mCursor);
		}
		mCursor.close();
		return entry;
	}

	/**
	 * Adds up the minutes of entries starting in [start, end); the column is literally named
	 * "hours", the value behind KEY_TIMETRACKING_MINUTES. For example, entries of 30 and 45
	 * minutes give 75, and the result stays 0 when the cursor has no first row.
	 */
	public int getMinutesWorked(Calendar start, Calendar end)
	{
		String whereClause = TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME
				+ ">=" + start.getTimeInMillis() + " and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + "<"
				+ end.getTimeInMillis();

		if (!mDb.isOpen())
		{
			open();
		}

		Cursor mCursor = mDb.rawQuery("Select sum(hours) from "
				+ TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE + " where "
				+ whereClause, null);
		int minutes = 0;

		if (mCursor != null)
		{
			if (mCursor.moveToFirst())
			{
				minutes = mCursor.getInt(0);
			}
			mCursor.close();
		}

		return minutes;
	}

	/**
	 * Tells whether another entry, not currentId, covers the whole span with start <= start and
	 * end > end. For example, a stored 100–500 encompasses 200–400 but not 200–500, because the
	 * end must be strictly greater.
	 */
	public boolean getOverlapEncompassing(Date start, Date end, long currentId)
	{
		String whereClause = TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME
				+ "<=" + start.getTime() + " and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME + ">"
				+ end.getTime() + " and " + TimeTrackerDbAdapter.KEY_ROWID
				+ " <> " + currentId;

		if (!mDb.isOpen())
		{
			open();
		}

		Cursor mCursor = mDb.rawQuery("Select "
				+ TimeTrackerDbAdapter.KEY_ROWID + " from "
				+ TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE + " where "
				+ whereClause, null);
		boolean found = false;

		if (mCursor != null)
		{
			if (mCursor.moveToFirst())
			{
				long id = mCursor.getLong(0);
				// Only the first row is checked; a nonzero id counts as a match, and with no rows
				// found stays false.
				if (id != 0)
				{
					found = true;
				}
			}
			mCursor.close();
		}

		return found;
	}

	/**
	 * Gives the latest end time among other entries whose end lies in [start, end). For example,
	 * with span 100–500 and others ending at 200 and 300 it returns 300; one ending at 500 is
	 * outside the exclusive upper bound.
	 */
	public Date getOverlapStartDate(Date start, Date end, long currentId)
	{
		String whereClause = TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME
				+ ">=" + start.getTime() + " and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME + "<"
				+ end.getTime() + " and " + TimeTrackerDbAdapter.KEY_ROWID
				+ " <> " + currentId;

		if (!mDb.isOpen())
		{
			open();
		}

		Cursor mCursor = mDb.rawQuery("Select MAX("
				+ TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME + ") from "
				+ TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE + " where "
				+ whereClause, null);
		Date maxVal = null;

		if (mCursor != null)
		{
			// MAX over no rows gives a NULL row, which stays null here.
			if (mCursor.moveToFirst() && !mCursor.isNull(0))
			{
				maxVal = new Date(mCursor.getLong(0));
			}
			mCursor.close();
		}

		return maxVal;
	}

	/**
	 * Gives the latest start time among other entries whose start lies in [start, end). For
	 * example, with span 100–500 and others starting at 100 and 250 it returns 250, while one
	 * starting at 500 is excluded.
	 */
	public Date getOverlapEndDate(Date start, Date end, long currentId)
	{
		String whereClause = TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME
				+ ">=" + start.getTime() + " and "
				+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + "<"
				+ end.getTime() + " and " + TimeTrackerDbAdapter.KEY_ROWID
				+ " <> " + currentId;

		if (!mDb.isOpen())
		{
			open();
		}

		Cursor mCursor = mDb.rawQuery("Select MAX("
				+ TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME + ") from "
				+ TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE + " where "
				+ whereClause, null);
		Date maxVal = null;

		if (mCursor != null)
		{
			// MAX over no rows gives a NULL row, which stays null here.
			if (mCursor.moveToFirst() && !mCursor.isNull(0))
			{
				maxVal = new Date(mCursor.getLong(0));
			}
			mCursor.close();
		}

		return maxVal;
	}

	/**
	 * Maps the cursor's current row to a new TimeEntry; the caller must position the cursor on a
	 * row, and every column read here must be in its projection, or getColumnIndexOrThrow throws
	 * IllegalArgumentException.
	 */
	public final TimeEntry populateEntryFromCursor(Cursor mCursor)
	{
		TimeEntry entry = new TimeEntry();
		entry.setId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDbAdapter.KEY_ROWID)));
		String customer = mCursor.getString(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER));
		String job = mCursor.getString(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_JOB));
		String task = mCursor.getString(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_TASK));
		// valueOf gives the double's shortest decimal form, so a stored 0.1 stays 0.1.
		BigDecimal rate = BigDecimal.valueOf(mCursor.getDouble(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_HOURLY_RATE)));
		entry.setEntryActivity(new EntryActivity(customer, job, task, rate));
		entry.setMinutes(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_MINUTES)));
		entry.setRefId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_REFID)));
		entry.setParentId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_PARENT_ID)));
		// Any positive stored value counts as true, matching the 1 that createEntry and
		// updateEntry store for true.
		entry.setTrackActualTimes(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TRACK_TIMES)) > 0);
		entry.setStartTime(new Date(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME))));

		try
		{
			long endTime = mCursor.getLong(mCursor
					.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME));
			// An end time of 0 maps to null, and a NumberFormatException while reading it does
			// too, so both give an entry with no end time.
			if (endTime == 0)
			{
				entry.setEndTime(null);
			}
			else
			{
				entry.setEndTime(new Date(endTime));
			}
		}
		catch (NumberFormatException nfe)
		{
			entry.setEndTime(null);
		}

		try
		{
			// Both dates share one try, so if the creation date fails to parse the last-mod date
			// is never read; the error is printed and the entry is still returned without them.
			entry.setCreationDate(sdf.parse(mCursor.getString(mCursor
					.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_CREATION_DATE))));
			entry.setLastModDate(sdf.parse(mCursor.getString(mCursor
					.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_LAST_MOD_DATE))));

		}
		catch (IllegalArgumentException | ParseException e)
		{
			e.printStackTrace();
		}

		return entry;
	}

	/**
	 * Update the entry with the details provided. The entry to be updated is
	 * identified by its id; the last modification date is set to now.
	 * 
	 * @param entry
	 *            entry to update
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateEntry(TimeEntry entry)
	{
		// Every listed column is overwritten, so unlike createEntry both getStartTime() and
		// getEndTime() must be non-null; refId, parent id and creation date are not written and
		// keep their stored values.
		ContentValues args = new ContentValues();
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER, entry
				.getEntryActivity().getTop());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_JOB, entry
				.getEntryActivity().getSecond());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_TASK, entry
				.getEntryActivity().getThird());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_MINUTES,
				entry.getMinutes());
		args.put(TimeTrackerDBInt.KEY_HOURLY_RATE, entry.getEntryActivity()
				.getRate().doubleValue());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_START_TIME, entry
				.getStartTime().getTime());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_END_TIME, entry.getEndTime()
				.getTime());
		// The last-mod date is set to now in the formatter's UTC text; the calendar's zone does
		// not change the instant being formatted.
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_LAST_MOD_DATE,
				sdf.format(new GregorianCalendar(TimeZone.getTimeZone("UTC"))
						.getTime()));
		args.put(TimeTrackerDBInt.KEY_TRACK_TIMES,
				entry.isTrackActualTimes());

		if (!mDb.isOpen())
		{
			open();
		}
		// The row is found by the entry's id; if no row has it, nothing changes and false is
		// returned.
		return mDb.update(TimeTrackerDbAdapter.ENTRIES_DATABASE_TABLE, args,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + entry.getId(), null) > 0;
	}
}
