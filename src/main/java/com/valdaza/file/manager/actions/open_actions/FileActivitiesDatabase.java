/*
 * Keeps one chosen app per file extension in a SQLite table managed by a private SQLiteOpenHelper.
 * Callers must call open before fetch or insert, since both use the database that open stores, and
 * should call close when done. The UNIQUE constraint on the extension column is what lets insert
 * replace an earlier choice instead of adding a second row for the same extension.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The default app chosen for each file extension: extension, package and activity class.
 * One row per extension; a new choice replaces the old one.
 */
public class FileActivitiesDatabase {

	private static final String DATABASE_NAME = "file_activities.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "file_activities";

	public static final String KEY_ID = "_id";
	public static final String KEY_EXTENSION = "extension";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_ACTIVITY = "activity";

	private final DatabaseHelper mHelper;
	/**
	 * Null until open is called, and set again on each call to open.
	 */
	private SQLiteDatabase mDb;

	public FileActivitiesDatabase(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	/**
	 * Opens the database, read-only when readOnly is true.
	 */
	public FileActivitiesDatabase open(boolean readOnly) throws SQLException {
		// On first use, getting the database creates or upgrades the file through the helper's
		// onCreate or onUpgrade.
		mDb = readOnly ? mHelper.getReadableDatabase() : mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
	}

	/**
	 * Returns the rows for an extension: the id in column 0, the package in column 1 and the
	 * activity class in column 2.
	 */
	public Cursor fetch(String extension) throws SQLException {
		return mDb.query(TABLE, new String[] { KEY_ID, KEY_PACKAGE, KEY_ACTIVITY },
				KEY_EXTENSION + " = ?", new String[] { extension }, null, null, null);
	}

	/**
	 * Stores packageName/className as the app for extension, replacing an earlier choice.
	 */
	public long insert(String extension, String packageName, String className) {
		ContentValues values = new ContentValues();
		values.put(KEY_EXTENSION, extension);
		values.put(KEY_PACKAGE, packageName);
		values.put(KEY_ACTIVITY, className);
		// With CONFLICT_REPLACE, a row with the same extension is deleted and a new one is
		// inserted, so the returned id is a new row id and not the old row's; an error gives -1.
		return mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps SQLite from reusing the ids of rows deleted by a replace.
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_EXTENSION + " TEXT NOT NULL UNIQUE, " + KEY_PACKAGE + " TEXT NOT NULL, "
					+ KEY_ACTIVITY + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, so every stored choice is lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
