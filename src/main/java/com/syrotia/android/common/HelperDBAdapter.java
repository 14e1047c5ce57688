/*
 * Abstract base for SQLite open helpers that keeps the caller's Context for subclasses, which must
 * supply onCreate and onUpgrade; the unnamed constructor makes SQLiteOpenHelper open an in-memory
 * database.
 */
package com.syrotia.android.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class HelperDBAdapter extends SQLiteOpenHelper {
	
    /**
     * Row id column name, the one Android cursor adapters require.
     */
    public static final String KEY_ROWID = "_id";

	protected final Context mCtx;

	protected SQLiteDatabase mDb;
	
	public HelperDBAdapter(Context context, String name, int version) {
		super(context, name, null, version);
		Log.d("Time", "initialize super db adapter with name : " + name);
		mCtx = context;
	}

	/**
	 * Passes a null file name to SQLiteOpenHelper, at version 1, the lowest it accepts.
	 */
	public HelperDBAdapter(Context context) {
		super(context, null, null, 1);
		mCtx = context;
	}

}
