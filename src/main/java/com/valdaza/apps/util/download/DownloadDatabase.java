/*
 * Stores download records in one SQLite table through an SQLiteOpenHelper. The write methods build
 * ContentValues and insert or update rows keyed by _id. getDownloads reads rows back into
 * DownloadDatabaseInfo objects, optionally filtered by state, and DateComparator sorts them by end
 * time. The SQLiteDatabase handle set by open is shared state, so every row method needs open
 * first, and writes need open(false). getDownloads opens and closes the helper by itself, so it
 * also closes a handle a caller had opened.
 */
package com.valdaza.apps.util.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The downloads {@link Downloader} stores: one row per url and path, with its state
 * ("DOWNLOADING", "FINISHED", "FAILED" or "CANCELLED"). Call {@link #open(boolean)} before and
 * {@link #close()} after the row methods.
 */
public class DownloadDatabase {

	public static final String DATABASE_NAME = "downloads.db";
	public static final String TABLE_DOWNLOADS = "downloads";
	public static final int DATABASE_VERSION = 1;

	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_PATH = "path";
	public static final String KEY_STATE = "state";
	public static final String KEY_PAUSED = "paused";
	public static final String KEY_LENGTH = "length";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";

	/**
	 * Because url and path are NOT NULL, inserting a null for either fails, and
	 * SQLiteDatabase.insert then returns -1 instead of throwing.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_DOWNLOADS + " ("
			+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_NAME + " TEXT, "
			+ KEY_URL + " TEXT NOT NULL, "
			+ KEY_PATH + " TEXT NOT NULL, "
			+ KEY_STATE + " TEXT, "
			+ KEY_PAUSED + " INTEGER, "
			+ KEY_LENGTH + " INTEGER, "
			+ KEY_START_TIME + " INTEGER, "
			+ KEY_END_TIME + " INTEGER);";

	private final DatabaseHelper mHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Holds the id from the last create on this instance only, narrowed from the long row id to an
	 * int.
	 */
	private int mLastRowId = -1;

	public DownloadDatabase(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	/**
	 * @param state
	 *            the state to list, or null for all rows
	 */
	public static List<DownloadDatabaseInfo> getDownloads(DownloadDatabase database, String state) {
		List<DownloadDatabaseInfo> infos = new ArrayList<DownloadDatabaseInfo>();
		database.open(true);
		// A null state passes a null selection and null arguments, which selects every row.
		// Otherwise the state is bound as a parameter rather than spliced into the SQL.
		Cursor cursor = database.mDatabase.query(TABLE_DOWNLOADS, null, state == null ? null : KEY_STATE + " = ?",
				state == null ? null : new String[] { state }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				DownloadDatabaseInfo info = new DownloadDatabaseInfo();
				info.rowId = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ROW_ID));
				info.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
				info.url = cursor.getString(cursor.getColumnIndexOrThrow(KEY_URL));
				info.dlPath = cursor.getString(cursor.getColumnIndexOrThrow(KEY_PATH));
				info.fileLength = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_LENGTH));
				info.endTime = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_END_TIME));
				infos.add(info);
			}
		} finally {
			cursor.close();
			database.close();
		}
		return infos;
	}

	public DownloadDatabase open(boolean readOnly) {
		// The first call on a new install creates the table through DatabaseHelper.onCreate.
		mDatabase = readOnly ? mHelper.getReadableDatabase() : mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closes the helper's database while mDatabase still points at it, so open must run again
		// before any row method.
		mHelper.close();
	}

	/**
	 * Adds a row; {@link #getLastRowId()} then gives its id.
	 * 
	 * @return the new row's id, -1 on error
	 */
	public long create(String name, String url, String path, String state, boolean paused, long length, long startTime,
			long endTime) {
		long rowId = mDatabase.insert(TABLE_DOWNLOADS, null, getValues(name, url, path, state, paused, length, startTime, endTime));
		// The result is recorded even when insert failed, so getLastRowId then reports -1 as well.
		mLastRowId = (int) rowId;
		return rowId;
	}

	public boolean delete(int rowId) {
		// Returns true only when a row with that id existed and was removed.
		return mDatabase.delete(TABLE_DOWNLOADS, KEY_ROW_ID + " = ?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * @return the id of the row last added by {@link #create}, -1 if none.
	 */
	public int getLastRowId() {
		return mLastRowId;
	}

	public boolean update(int rowId, String name, String url, String path, String state, boolean paused, long length,
			long startTime, long endTime) {
		return update(rowId, getValues(name, url, path, state, paused, length, startTime, endTime));
	}

	/**
	 * @param field
	 *            the column, e.g. "end_time" or "length"
	 */
	public boolean updateField(int rowId, String field, long value) {
		ContentValues values = new ContentValues();
		// field is used as a column name exactly as given, so it has to be one of the KEY_
		// columns.
		values.put(field, value);
		return update(rowId, values);
	}

	public boolean updateState(int rowId, String state) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		return update(rowId, values);
	}

	private boolean update(int rowId, ContentValues values) {
		// Only the columns present in values change. Returns true when at least one row matched
		// rowId.
		return mDatabase.update(TABLE_DOWNLOADS, values, KEY_ROW_ID + " = ?", new String[] { String.valueOf(rowId) }) > 0;
	}

	private static ContentValues getValues(String name, String url, String path, String state, boolean paused, long length,
			long startTime, long endTime) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_URL, url);
		values.put(KEY_PATH, path);
		values.put(KEY_STATE, state);
		// SQLite has no boolean type, so paused is stored as 1 or 0.
		values.put(KEY_PAUSED, paused ? 1 : 0);
		values.put(KEY_LENGTH, length);
		values.put(KEY_START_TIME, startTime);
		values.put(KEY_END_TIME, endTime);
		return values;
	}

	/**
	 * One stored row.
	 */
	public static class DownloadDatabaseInfo {
		public int rowId;
		public String name;
		public String url;
		public String dlPath;
		public long fileLength;
		public long endTime;
	}

	/**
	 * Orders rows by the time their download ended.
	 */
	public static class DateComparator implements Comparator<DownloadDatabaseInfo> {

		private final boolean mAscending;

		/**
		 * @param ascending
		 *            true for oldest first, false for newest first
		 */
		public DateComparator(boolean ascending) {
			mAscending = ascending;
		}

		@Override
		public int compare(DownloadDatabaseInfo lhs, DownloadDatabaseInfo rhs) {
			// Long.compare avoids the overflow that subtracting two longs could cause. Because it
			// returns -1, 0 or 1, negating it safely gives newest first.
			int result = Long.compare(lhs.endTime, rhs.endTime);
			return mAscending ? result : -result;
		}

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table with all its rows before recreating it, so stored
			// downloads do not survive an upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
			onCreate(db);
		}

	}

}
