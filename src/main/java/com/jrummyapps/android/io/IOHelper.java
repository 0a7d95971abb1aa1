/*
 * Holds the Application in a static field so that code without a Context can still reach the app's
 * files directory; until init runs, getContext returns null and such lookups leave out that
 * directory.
 */
package com.jrummyapps.android.io;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application, for file helpers that are called without a context (such as
 * {@link com.valdaza.apps.root.RootUtils#findUtility(String)}, which looks in the app's files
 * directory). The app calls {@link #init(Application)} when it starts.
 */
public class IOHelper {

	private static Context sContext;

	public static void init(Application application) {
		sContext = application;
	}

	/** The application given to {@link #init(Application)}, or null before it. */
	public static Context getContext() {
		return sContext;
	}
}
