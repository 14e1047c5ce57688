/*
 * Shared base for the data-access classes. The constructor stores the context, sets the shared
 * formatter to UTC and opens a writable database, so subclasses can use mDb at once. open() keeps
 * the first helper for later reopens, and close() closes only the database.
 */
package com.syrotia.android.mytimetracker.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class BaseDAO
{

	/**
	 * Static, so the UTC zone set by any constructor applies to every subclass and instance that
	 * shares this formatter.
	 */
	protected static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
	protected SQLiteDatabase mDb;
	private TimeTrackerDbAdapter dbHelper;
	private Context mContext;

	public BaseDAO(Context context)
	{
		mContext = context;
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		open();
	}

	/**
	 * Close the database
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException
	{
		if (mDb != null)
		{
			mDb.close();
		}
	}

	/**
	 * Open up the database
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException
	{
		if (dbHelper == null)
		{
			dbHelper = TimeTrackerDbAdapter.getHelper(mContext);
		}

		mDb = dbHelper.getWritableDatabase();
	}
}
