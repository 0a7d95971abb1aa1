/*
 * Static helpers that check and request the runtime permissions the browser needs. Storage access
 * is checked by release: all-files access on API 30 and above, the read and write runtime
 * permissions below it. The storage request asks for the read and write pair under
 * REQUEST_STORAGE. Notifications are requested only on API 33 and above, only when missing, and
 * under their own code so the two answers can be told apart.
 */
package com.valdaza.file.manager.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage and notification permissions. The storage request uses request code 0, which
 * RootBrowser.onRequestPermissionsResult answers.
 */
public class PermissionUtils {

	/**
	 * Request codes; the result callback uses them to tell a storage answer from a notification
	 * answer.
	 */
	public static final int REQUEST_STORAGE = 0;
	public static final int REQUEST_NOTIFICATIONS = 1;

	private static final String[] STORAGE_PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * On API 30 and above the app needs all-files access to the primary external storage; below
	 * it, the runtime read and write permissions.
	 */
	public static boolean hasStoragePermissions(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Checks all-files access for the volume that holds the primary external storage; the
			// runtime permissions are not consulted on these releases.
			return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
		}
		// Both must be granted; the first one missing returns false.
		for (String permission : STORAGE_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void requestStoragePermissions(Activity activity) {
		// Returns at once; the answer arrives in the activity's onRequestPermissionsResult with
		// REQUEST_STORAGE.
		ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_STORAGE);
	}

	/**
	 * Asks for the notifications permission on API 33 and above when it is not granted yet; does
	 * nothing on older releases, where notifications need no permission.
	 */
	public static void maybeRequestNotificationsPermissions(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		// When the permission is already granted no request is made, so no result callback
		// arrives.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQUEST_NOTIFICATIONS);
		}
	}
}
