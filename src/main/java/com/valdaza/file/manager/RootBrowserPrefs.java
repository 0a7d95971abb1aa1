/*
 * Shows the preference screen and, while it is in the foreground, listens for changes to its
 * shared preferences. Any change sets both static flags, whatever the key.
 */
package com.valdaza.file.manager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jrummyapps.rootbrowser.R;

/**
 * The settings screen of the file lists (res/xml/fb_preferences.xml, the fb_* keys of the app's
 * default preferences). A change sets the two flags; the lists reload when RootBrowser restarts.
 */
@SuppressWarnings("deprecation")
public class RootBrowserPrefs extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * True when a setting changed since the lists last loaded their preferences.
	 */
	public static boolean sReloadPreferences;
	/**
	 * True when the lists must also list their folders again.
	 */
	public static boolean sReloadFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.fb_preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered here and removed in onPause, so changes are caught only while
		// the screen is visible and the listener does not outlive it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The key is ignored, so even a setting that needs no file reload sets sReloadFiles.
		sReloadPreferences = true;
		sReloadFiles = true;
	}
}
