package com.valdaza.apps.util.main;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.file.manager.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Description: Miscellaneous helper methods.
 * </p>
 * 
 */
public class Util {

	/**
	 * Log tag for this class; its fully qualified name.
	 */
	private static final String TAG = Util.class.getName();

	public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";
	public static final String VALDAZA_APPS_FACEBOOK_PAGE = "fb://page/100000000000000";
	public static final String VALDAZA_APPS_FACEBOOK_URL = "http://www.facebook.com/ExampleTeam";
	public static final String VALDAZA_APPS_EMAIL = "contact@mail.example";
	public static final String VALDAZA_APPS_TWITTER_URL = "https://twitter.com/#!/ExampleTeam";
	public static final String VALDAZA16_TWITTER_URL = "https://twitter.com/#!/exampledeveloper";

	/** Copies an asset into the app's files directory under the same name. */
	public static boolean transferAsset(Context context, String fileName) {
		// The asset keeps its own name in the files directory.
		return transferAsset(context, fileName, fileName);
	}

	/**
	 * Any file already at the target name is deleted before the copy, so the result holds only the
	 * asset's bytes, read until the end of the asset. Returns false on any IOException.
	 */
	public static boolean transferAsset(Context context, String asset, String fileName) {
		Log.i(TAG, "Started copying: " + asset);

		File fileLocation = context.getFilesDir();
		File f = new File(fileLocation, fileName);

		if (!fileLocation.exists())
			fileLocation.mkdirs();
		else if (f.exists()) {
			Log.i(TAG, "Deleting old : " + fileName);
			f.delete();
		}
		try (InputStream in = context.getResources().getAssets().open(asset);
			// MODE_PRIVATE limits the copy to this app.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			byte[] buff = new byte[8192];
			int len;
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}
			Log.i(TAG, "Transfered: " + asset);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error writing: " + asset);
			return false;
		}
	}

	/** Returns whether the file exists at the specified path */
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/** Returns whether the file exists in the directory */
	public static boolean fileExists(String directory, String fileName) {
		return new File(directory, fileName).exists();
	}

	/**
	 * Opens the developer's Twitter page in the browser
	 * 
	 * @param context
	 */
	public static void followValdaZa16OnTwitter(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA16_TWITTER_URL)));
	}

	/**
	 * Opens the apps' Twitter page in the browser
	 * 
	 * @param context
	 */
	public static void followValdazaAppsOnTwitter(final Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_TWITTER_URL)));
	}

	/**
	 * Returns the file names found in the assets folder
	 * 
	 * @param context
	 *            - Context Instance
	 * @return array of file/folder names in assets folder
	 */
	public static String[] getAssets(Context context) {
		// An empty path lists the root of the assets folder.
		return getAssets(context, "");
	}

	/**
	 * Returns the file names found within specified assets folder
	 * 
	 * @param context
	 *            - Context Instance
	 * @param assetFolder
	 * @return array of file/folder names in assets folder
	 */
	public static String[] getAssets(Context context, String assetFolder) {
		String[] assets;
		try {
			// Null is treated the same as the root, "".
			if (assetFolder == null) {
				assetFolder = "";
			}
			assets = context.getAssets().list(assetFolder);
		} catch (final IOException e) {
			// A failed listing returns null, not an empty array, so callers must check for null.
			assets = null;
			e.printStackTrace();
		}
		return assets;
	}

	/**
	 * Returns Bitmap for an image found at a specified URL
	 * 
	 * @param srcURL
	 * @return bitmap
	 */
	public static Bitmap getBitmapFromURL(final String srcURL) {
		// Returns null if the URL is malformed or the connection fails. BitmapFactory also returns
		// null when the stream cannot be decoded.
		try {
			final URL url = new URL(srcURL);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();

			try (InputStream input = connection.getInputStream()) {
				return BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the version name of the application your app is called from
	 * 
	 * @param context
	 *            - Context Instance
	 * @return version name
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// Falls back to the numeric version code when no version name is set. Returns null
			// only if this package cannot be found.
			if (versionName == null) {
				versionName = String.valueOf(pi.versionCode);
			}
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/** Returns true if the specified package is installed on the device. */
	public static boolean isPackageInstalled(Context context, String packageName) {
		return isPackageInstalled(context.getPackageManager(), packageName);
	}

	/** Returns true if the specified package is installed on the device. */
	public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
		try {
			if (packageManager.getPackageInfo(packageName, 0) != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/** Returns true if SD card is present */
	public static boolean isSdPresent() {
		// Only a read-write mount counts as present; a card mounted read-only returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/** Launch an installed package. */
	public static boolean launchApplication(Context context, String packageName) {
		Intent intent = null;
		try {
			// Returns null when the package is missing or has no launcher activity; either case
			// returns false below.
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		} catch (Exception e) {
		}
		if (intent == null)
			return false;
		try {
			context.startActivity(intent);
			return true;
		} catch (final ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the Facebook page in the Facebook app if it is installed, otherwise
	 * in the browser.
	 * 
	 * @param context
	 */
	public static void likeValdaZaAppsFacebookPage(final Context context) {
		// Tries the Facebook app first and falls back to the web page when the app is missing or
		// cannot handle the page link. If both fail, the error is only logged.
		if (isPackageInstalled(context, FACEBOOK_PACKAGENAME)) {
			try {
				Intent facebookPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_FACEBOOK_PAGE));
				context.startActivity(facebookPageIntent);
				return;
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Failed opening Facebook to " + VALDAZA_APPS_FACEBOOK_PAGE);
			}
		}

		try {
			Intent facebookURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_FACEBOOK_URL));
			context.startActivity(facebookURLIntent);
			return;
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Failed opening Facebook to " + VALDAZA_APPS_FACEBOOK_URL);
		}
	}

	/**
	 * Returns drawable from HTTP URL
	 * 
	 * @param urlString
	 *            - e.g.
	 *            "http://developer.android.com/assets/images/android_logo.png"
	 * @param imageName
	 *            - optional name for the image
	 * @return drawable
	 */
	public static Drawable loadImageFromURL(String urlString, String imageName) {
		// Any failure, including a bad URL or an undecodable image, returns null.
		try (InputStream is = (InputStream) new URL(urlString).getContent()) {
			return Drawable.createFromStream(is, imageName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes user to the applications Google Play page
	 * 
	 * @param context
	 */
	public static void rateAppOnGooglePlay(final Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + context.getPackageName())));
		} catch (final ActivityNotFoundException e) {
			Log.e(TAG, "Failed opening Google Play", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed opening Google Play", e);
		}
	}

	/**
	 * Same as roundNumber(number, 0), the thousands suffix.
	 */
	public static String roundNumber(double number) {
		return roundNumber(number, 0);
	}

	// 0 -> k, 1 -> m, 2-> b, 3 -> t
	private static final char[] ROUNDING_CHARS = { 'k', 'm', 'b', 't' };

	/**
	 * Shortens numbers of 1000 or more to at most three digits plus a suffix. power indexes
	 * ROUNDING_CHARS and grows by one on each recursion. Below 1000 the value is truncated to an
	 * int with no suffix, and negative values follow that path too.
	 */
	public static String roundNumber(double number, int power) {
		if (number < 1000) {
			return String.valueOf((int) number);
		}
		// Drops the last three digits but keeps one decimal. For example, 1234 becomes 1.2, giving
		// "1.2k". 2500000 becomes 2500.0, which is still 1000 or more, so it recurses with power 1
		// and returns "2.5m".
		number = ((long) number / 100) / 10d;
		boolean isRoundNumber = number * 10 % 10 == 0;// true if the decimal
														// part is equal to 0
														// (then it's trimmed
														// anyway)
		return number < 1000 ? (number > 99.9d || isRoundNumber || (!isRoundNumber && (number > 9.99d)) ? (Object) ((int) number * 10
				/ 10)
				: (Object) number) + ""
				+ ROUNDING_CHARS[power]
				: roundNumber(number, power + 1);
	}

	/**
	 * Sends mail with the specified address, subject, message, and file
	 * 
	 * @param context
	 *            - an instance of the activity or service using this method
	 * @param addresses
	 * @param subject
	 * @param message
	 * @param file
	 *            - optional (can be null)
	 */
	public static void sendMail(Context context, String[] addresses, String subject, String message, File file) {
		// prepare the email intent
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		if (file != null) {
			intent.putExtra(android.content.Intent.EXTRA_STREAM, FileUtils.getContentUriForFile(context, file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// just make sure that we don't use Google Drive to send this
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
		Iterator<ResolveInfo> iterator = resInfo.iterator();
		while (iterator.hasNext()) {
			ResolveInfo resolveInfo = iterator.next();
			String packageName = resolveInfo.activityInfo.packageName;
			if (packageName.equals("com.google.android.apps.docs")) {
				iterator.remove();
				break;
			}
		}

		// set the package if there is only one such that the chooser fragment
		// is not shown
		if (resInfo.size() == 1)
			intent.setPackage(resInfo.get(0).activityInfo.packageName);
		context.startActivity(intent);
	}

	public static void showLongToast(Context context, String message) {
		showToast(null, context, message, Toast.LENGTH_LONG);
	}

	public static void showLongToast(Handler handler, Context context, String message) {
		showToast(handler, context, message, Toast.LENGTH_LONG);
	}

	public static void showShortToast(Context context, String message) {
		showToast(null, context, message, Toast.LENGTH_SHORT);
	}

	public static void showShortToast(Handler handler, Context context, String message) {
		showToast(handler, context, message, Toast.LENGTH_SHORT);
	}

	public static void showToast(final Handler handler, final Context context, final String message,
			final int duration) {
		// With no handler, the toast is shown on the calling thread, which must be able to show
		// it, normally the main thread. A handler on another thread's looper gets the toast posted
		// to it.
		if (handler == null || Looper.myLooper() == handler.getLooper())
			Toast.makeText(context, message, duration).show();
		else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, duration).show();
				}
			});
		}
	}

	// Inner Classes

	/**
	 * Used to copy text to the clipboard.
	 */
	public static class ClipboardManager {

		/**
		 * Fully qualified below because this nested class shares its name with
		 * android.content.ClipboardManager.
		 */
		private Context mContext;

		public ClipboardManager(Context context) {
			mContext = context;
		}

		public void copy(String text) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Prevents the media scanner from picking up content placed in a directory
	 * by creating a ".nomedia" file inside it.<br/> <br/>
	 * <h4>Example</h4>
	 * 
	 * <pre>
	 * <code>
	 * File path = new File("/mnt/sdcard/Android/data/com.example.app/files");
	 * Util.NoMedia.create(path);
	 * </code>
	 * </pre>
	 * 
	 * </p>
	 */
	public static class NoMedia {

		private File nomedia;
		private File directory;

		/**
		 * @param path
		 *            - path of the directory for the media scanner to ignore
		 */
		public NoMedia(String path) {
			this(new File(path));
		}

		/**
		 * @param directory
		 *            - The directory for the media scanner to ignore, usually
		 *            its where you're going to create thumbnails or copy an
		 *            alum for instance
		 * 
		 */
		public NoMedia(File directory) {
			nomedia = new File(directory, ".nomedia");
			this.directory = directory;
		}

		/**
		 * @return true if the ".nomedia" file was created, the file already
		 *         exists or false if the file was unable to be created
		 */
		public boolean create() {
			// Also returns true when the file already exists. Only an IOException from
			// createNewFile gives false.
			try {
				if (!exists()) {
					if (!directory.exists()) {
						directory.mkdirs();
					}
					nomedia.createNewFile();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * @return true if the ".nomedia" file was deleted, otherwise false.
		 */
		public boolean delete() {
			return nomedia.delete();
		}

		/**
		 * @return true if the ".nomedia" file is present
		 */
		public boolean exists() {
			return nomedia.exists();
		}

		/**
		 * @param path
		 *            - path of the directory; created if missing
		 * 
		 * @return true if the ".nomedia" file was created, the file already
		 *         exists or false if the file was unable to be created
		 */
		public static boolean create(String path) {
			return new NoMedia(path).create();
		}

		/**
		 * @param directory
		 *            - the directory, can not be a file; created if missing
		 * 
		 * @return true if the ".nomedia" file was created, the file already
		 *         exists or false if the file was unable to be created
		 */
		public static boolean create(File directory) {
			return new NoMedia(directory).create();
		}

	}

}
