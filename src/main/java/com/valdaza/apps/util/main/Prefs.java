/*
 * Wraps the context's default SharedPreferences. Reads return the given default when a key is
 * absent, and writes go through apply.
 */
package com.valdaza.apps.util.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences, read and written one value at a time.
 */
public class Prefs {

	private final SharedPreferences mPrefs;

	public Prefs(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		// apply updates the in-memory values at once and writes to disk in the background, so the
		// call does not block.
		mPrefs.edit().putBoolean(key, value).apply();
	}
}
