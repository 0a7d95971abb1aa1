package io.torverel.commons.android;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Stand-in for the publisher's commons library helper (not on Maven Central): adds the mutability
 * flag that PendingIntents need from Android 12 on. Only the member the app calls.
 */
public class MM_PendingIntentHelper {

	/**
	 * Returns flags with {@link PendingIntent#FLAG_IMMUTABLE} added on API 23 and later.
	 */
	public static int appendMutabilityFlag(int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return flags | PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}

}
