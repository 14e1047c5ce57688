package com.syrotia.android.mytimetracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syrotia.android.mytimetracker.entities.Item;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * DAO for the customer, job and task tables. Customers are the top level, jobs belong to a
 * customer through customer_id, and tasks belong to a job through job_id.
 */
public class TimeTrackerDAO extends BaseDAO
{

	protected static final String TAG = "TimeTrackerDAO";

	public TimeTrackerDAO(Context context)
	{
		super(context);
	}

	/**
	 * Insert a new customer.
	 * 
	 * @param entry
	 * @return rowId or -1 if failed
	 */
	public long createCust(Item entry)
	{
		// A customer row has no parent id and no use-parent-rate flag.
		ContentValues initialValues = new ContentValues();
		initialValues
				.put(TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER, entry.getName());
		initialValues.put(TimeTrackerDBInt.KEY_ACTIVE, entry.isActive());
		initialValues.put(TimeTrackerDBInt.KEY_HOURLY_RATE, entry.getHourlyRate().doubleValue());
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

		if (!mDb.isOpen())
		{
			open();
		}

		return mDb.insert(TimeTrackerDbAdapter.CUST_DATABASE_TABLE, null,
				initialValues);
	}

	/**
	 * Insert a new job.
	 * 
	 * @param entry
	 * @return rowId or -1 if failed
	 */
	public long createJob(Item entry)
	{
		// The item's parentId is stored as the owning customer's id.
		ContentValues initialValues = new ContentValues();
		initialValues
				.put(TimeTrackerDBInt.KEY_TIMETRACKING_JOB, entry.getName());
		initialValues.put(TimeTrackerDBInt.KEY_ACTIVE, entry.isActive());
		initialValues.put(TimeTrackerDBInt.KEY_CUST_ID, entry.getParentId());
		initialValues.put(TimeTrackerDBInt.KEY_HOURLY_RATE, entry.getHourlyRate().doubleValue());
		initialValues.put(TimeTrackerDBInt.KEY_USE_PARENT_HOURLY_RATE, entry.isUseParentHourlyRate());		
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

		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.insert(TimeTrackerDbAdapter.JOB_DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Insert a new task.
	 * 
	 * @param entry
	 * @return rowId or -1 if failed
	 */
	public long createTask(Item entry)
	{
		// The item's parentId is stored as the owning job's id.
		ContentValues initialValues = new ContentValues();
		initialValues
				.put(TimeTrackerDBInt.KEY_TIMETRACKING_TASK, entry.getName());
		initialValues.put(TimeTrackerDBInt.KEY_ACTIVE, entry.isActive());
		initialValues.put(TimeTrackerDBInt.KEY_JOB_ID, entry.getParentId());
		initialValues.put(TimeTrackerDBInt.KEY_HOURLY_RATE, entry.getHourlyRate().doubleValue());
		initialValues.put(TimeTrackerDBInt.KEY_USE_PARENT_HOURLY_RATE, entry.isUseParentHourlyRate());
		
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

		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.insert(TimeTrackerDbAdapter.TASK_DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete all customers
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllCustomers()
	{
		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.delete(TimeTrackerDbAdapter.CUST_DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Delete all jobs
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllJobs()
	{
		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.delete(TimeTrackerDbAdapter.JOB_DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Delete all tasks
	 * 
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteAllTasks()
	{
		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.delete(TimeTrackerDbAdapter.TASK_DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Delete the customer with the given rowId
	 * 
	 * @param rowId
	 *            id of customer to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteTopLevelItem(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// Removes only the customers row; the jobs and tasks that point at it are not touched
		// here.
		return mDb.delete(TimeTrackerDbAdapter.CUST_DATABASE_TABLE,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete the job with the given rowId
	 * 
	 * @param rowId
	 *            id of job to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteSecondLevelItem(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// Removes only the jobs row; its tasks are not touched here.
		return mDb.delete(TimeTrackerDbAdapter.JOB_DATABASE_TABLE,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete the task with the given rowId
	 * 
	 * @param rowId
	 *            id of task to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteThirdLevelItem(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.delete(TimeTrackerDbAdapter.TASK_DATABASE_TABLE,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over all customers, ordered by name
	 * 
	 * @return Cursor over all customers
	 */
	public Cursor fetchAllTopLevelItems()
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// The caller owns the returned cursor and must close it.
		return mDb.query(TimeTrackerDbAdapter.CUST_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_CUST_COLUMNS, null, null, null,
				null, TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER);
	}

	/**
	 * Return a Cursor over the jobs of the given customer, ordered by name
	 * 
	 * @return Cursor over the jobs
	 */
	public Cursor fetchAllSecondLevelItems(long parentId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// Jobs are filtered by owning customer and ordered by job name.
		return mDb.query(TimeTrackerDbAdapter.JOB_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_JOB_COLUMNS, TimeTrackerDBInt.KEY_CUST_ID + "="
						+ parentId, null, null, null,
				TimeTrackerDBInt.KEY_TIMETRACKING_JOB);
	}

	/**
	 * Return a Cursor over the tasks of the given job, ordered by name
	 * 
	 * @return Cursor over the tasks
	 */
	public Cursor fetchAllThirdLevelItems(long parentId)
	{
		if (!mDb.isOpen())
		{
			open();
		}

		// Tasks are filtered by owning job and ordered by task name.
		return mDb.query(TimeTrackerDbAdapter.TASK_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_TASK_COLUMNS, TimeTrackerDBInt.KEY_JOB_ID + "="
						+ parentId, null, null, null,
				TimeTrackerDBInt.KEY_TIMETRACKING_TASK);
	}

	/**
	 * Return a Cursor positioned at the customer that matches the given rowId
	 * 
	 * @param rowId
	 *            id of customer to retrieve
	 * @return Cursor positioned to matching customer, if found
	 */
	public Cursor fetchTopLevelItem(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		// The cursor is moved to its first row. With no match it is empty, and reading a column
		// fails. The caller closes it.
		Cursor result = mDb.query(true, TimeTrackerDbAdapter.CUST_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_CUST_COLUMNS, TimeTrackerDbAdapter.KEY_ROWID + "="
						+ rowId, null, null, null, null, null);
		if (result != null)
		{
			result.moveToFirst();
		}

		return result;
	}

	/**
	 * Return a Cursor positioned at the customer with the given name
	 * 
	 * @param name
	 *            name of customer to retrieve
	 * @return Cursor positioned to matching customer, if found
	 */
	public Cursor fetchTopLevelItem(String name)
	{
		String[] args = new String[1];
		args[0] = name;

		if (!mDb.isOpen())
		{
			open();
		}

		// The name is passed as a bound argument, so quotes in it need no escaping. All customers
		// with this exact name match.
		Cursor result = mDb.query(true, TimeTrackerDbAdapter.CUST_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_CUST_COLUMNS, TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER
						+ "= ?", args, null, null, null, null);
		if (result != null)
		{
			result.moveToFirst();
		}

		return result;
	}

	/**
	 * Return a Cursor positioned at the job that matches the given rowId
	 * 
	 * @param rowId
	 *            id of job to retrieve
	 * @return Cursor positioned to matching job, if found
	 */
	public Cursor fetchSecondLevelItem(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}

		Cursor result = mDb.query(true, TimeTrackerDbAdapter.JOB_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_JOB_COLUMNS, TimeTrackerDbAdapter.KEY_ROWID + "="
						+ rowId, null, null, null, null, null);
		if (result != null)
		{
			result.moveToFirst();
		}

		return result;
	}

	/**
	 * Return a Cursor positioned at the job with the given name
	 * 
	 * @param name
	 *            name of job to retrieve
	 * @return Cursor positioned to matching job, if found
	 */
	public Cursor fetchSecondLevelItem(String name)
	{
		String[] args = new String[1];
		args[0] = name;

		if (!mDb.isOpen())
		{
			open();
		}

		// Matches by name across every customer's jobs, so more than one row can come back.
		Cursor result = mDb.query(true, TimeTrackerDbAdapter.JOB_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_JOB_COLUMNS, TimeTrackerDBInt.KEY_TIMETRACKING_JOB
						+ " = ?", args, null, null, null, null);
		if (result != null)
		{
			result.moveToFirst();
		}

		return result;
	}

	/**
	 * Return a Cursor positioned at the task that matches the given rowId
	 * 
	 * @param rowId
	 *            id of task to retrieve
	 * @return Cursor positioned to matching task, if found
	 */
	public Cursor fetchThirdLevelItem(long rowId)
	{
		if (!mDb.isOpen())
		{
			open();
		}
		Cursor result = mDb.query(true, TimeTrackerDbAdapter.TASK_DATABASE_TABLE,
				TimeTrackerDbAdapter.ALL_TASK_COLUMNS, TimeTrackerDbAdapter.KEY_ROWID + "="
						+ rowId, null, null, null, null, null);
		if (result != null)
		{
			result.moveToFirst();
		}
		return result;
	}

	/**
	 * Type 1 marks a customer item; jobs use 2 and tasks use 3. Any active value above 0 reads as
	 * true.
	 */
	public final void populateTopLevelItemFromCursor(Cursor mCursor, Item item)
	{
		item.setType(1);
		item.setId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDbAdapter.KEY_ROWID)));
		item.setActive(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_ACTIVE)) > 0);
		item.setName((mCursor.getString(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER))));
		item.setHourlyRate(mCursor.getDouble(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_HOURLY_RATE)));
	}

	/**
	 * Reads the owning customer id into parentId, the reverse of createJob.
	 */
	public final void populateSecondLevelItemFromCursor(Cursor mCursor,
			Item item)
	{
		item.setType(2);
		item.setId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDbAdapter.KEY_ROWID)));
		item.setActive(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_ACTIVE)) > 0);
		item.setName(mCursor.getString(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_JOB)));
		item.setHourlyRate(mCursor.getDouble(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_HOURLY_RATE)));
		item.setUseParentHourlyRate(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_USE_PARENT_HOURLY_RATE)) > 0);
		item.setParentId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_CUST_ID)));
	}

	/**
	 * Reads the owning job id into parentId, the reverse of createTask.
	 */
	public final void populateThirdLevelItemFromCursor(Cursor mCursor, Item item)
	{

		item.setType(3);
		item.setId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDbAdapter.KEY_ROWID)));
		item.setActive(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_ACTIVE)) > 0);
		item.setName(mCursor.getString(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_TIMETRACKING_TASK)));
		item.setHourlyRate(mCursor.getDouble(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_HOURLY_RATE)));
		item.setUseParentHourlyRate(mCursor.getInt(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_USE_PARENT_HOURLY_RATE)) > 0);
		item.setParentId(mCursor.getLong(mCursor
				.getColumnIndexOrThrow(TimeTrackerDBInt.KEY_JOB_ID)));
	}

	/**
	 * Update the customer with the details provided. The customer is
	 * identified by its id; the last modification date is set to now.
	 * 
	 * @param item
	 *            customer to update
	 * @return true if the customer was successfully updated, false otherwise
	 */
	public boolean updateCust(Item item)
	{
		// The update leaves creation date and parent links unchanged. Last-modification date is
		// set to now in UTC.
		ContentValues args = new ContentValues();
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_CUSTOMER, item.getName());
		args.put(TimeTrackerDBInt.KEY_ACTIVE, item.isActive());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_LAST_MOD_DATE,
				sdf.format(new GregorianCalendar(TimeZone.getTimeZone("UTC"))
						.getTime()));
		args.put(TimeTrackerDBInt.KEY_HOURLY_RATE, item.getHourlyRate().doubleValue());

		if (!mDb.isOpen())
		{
			open();
		}

		return mDb.update(TimeTrackerDbAdapter.CUST_DATABASE_TABLE, args,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + item.getId(), null) > 0;
	}

	/**
	 * Update the job with the details provided. The job is identified by its
	 * id; the last modification date is set to now.
	 * 
	 * @param item
	 *            job to update
	 * @return true if the job was successfully updated, false otherwise
	 */
	public boolean updateJob(Item item)
	{
		// Leaves customer_id unchanged, so a job cannot be moved to another customer here.
		ContentValues args = new ContentValues();
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_JOB, item.getName());
		args.put(TimeTrackerDBInt.KEY_ACTIVE, item.isActive());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_LAST_MOD_DATE,
				sdf.format(new GregorianCalendar(TimeZone.getTimeZone("UTC"))
						.getTime()));
		args.put(TimeTrackerDBInt.KEY_HOURLY_RATE, item.getHourlyRate().doubleValue());
		args.put(TimeTrackerDBInt.KEY_USE_PARENT_HOURLY_RATE, item.isUseParentHourlyRate());

		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.update(TimeTrackerDbAdapter.JOB_DATABASE_TABLE, args,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + item.getId(), null) > 0;
	}

	/**
	 * Update the task with the details provided. The task is identified by its
	 * id; the last modification date is set to now.
	 * 
	 * @param item
	 *            task to update
	 * @return true if the task was successfully updated, false otherwise
	 */
	public boolean updateTask(Item item)
	{
		// Leaves job_id unchanged, so a task cannot be moved to another job here.
		ContentValues args = new ContentValues();
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_TASK, item.getName());
		args.put(TimeTrackerDBInt.KEY_ACTIVE, item.isActive());
		args.put(TimeTrackerDBInt.KEY_TIMETRACKING_LAST_MOD_DATE,
				sdf.format(new GregorianCalendar(TimeZone.getTimeZone("UTC"))
						.getTime()));
		args.put(TimeTrackerDBInt.KEY_HOURLY_RATE, item.getHourlyRate().doubleValue());
		args.put(TimeTrackerDBInt.KEY_USE_PARENT_HOURLY_RATE, item.isUseParentHourlyRate());

		if (!mDb.isOpen())
		{
			open();
		}
		return mDb.update(TimeTrackerDbAdapter.TASK_DATABASE_TABLE, args,
				TimeTrackerDbAdapter.KEY_ROWID + "=" + item.getId(), null) > 0;
	}
}
