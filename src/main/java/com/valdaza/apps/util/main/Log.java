/*
 * Forwards verbose, debug and error messages with their tags unchanged to the platform log,
 * without any filtering here.
 */
package com.valdaza.apps.util.main;

/**
 * The library's logging, passed on to {@link android.util.Log}.
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
