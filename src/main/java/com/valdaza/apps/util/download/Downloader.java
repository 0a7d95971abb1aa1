/*
 * Downloads a list of URLs one after another on a background thread, writing each into a
 * ".download" partial file beside its target path and renaming it into place once the transfer
 * ends and, when an MD5 sum is given, once that sum matches. Chained setters called before
 * download() pick the outlets that hear about progress: a listener, broadcasts, status-bar
 * notifications, a progress dialog and database rows; sendToService instead hands the whole list
 * to DownloadService. The worker thread shares mDownloadInfo and mCurrentDownload with the send*
 * methods, which capture what they need and post the rest to the static Handler ui. A static
 * registry holds running downloaders so they can be found or cancelled by notification id.
 */
package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.activities.CancelDownloadActivity;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.ui.R;

import io.torverel.commons.android.MM_PendingIntentHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
public class Downloader {

	/**
	 * Codes passed to onErrored and in the ERROR_CODE extra. In the retry loop, ERRORED_TIMEOUT
	 * and ERRORED_UNABLE_TO_CONNECT cause a sleep and another attempt, ERRORED_NON_200_STATUS
	 * causes an immediate retry, and any other code ends the item's attempts; NO_ERRORS is -1 so
	 * it cannot clash with a real code.
	 */
	public static class ErrorCodes {
		public static final int NO_ERRORS = -1;
		public static final int ERRORED_TIMEOUT = 1;
		public static final int ERRORED_CHECKSUM_DOESNT_MATCH = 2;
		public static final int ERRORED_UNABLE_TO_CONNECT = 3;
		public static final int ERRORED_NO_SPACE_LEFT_ON_DEVICE = 4;
		public static final int ERRORED_STORAGE_NOT_WRITEABLE = 5;
		public static final int ERRORED_UNABLE_TO_WRITE = 6;
		public static final int ERRORED_OUTPUT_FILE_IS_FOLDER = 7;
		public static final int ERRORED_NON_200_STATUS = 8;
		public static final int ERRORED_MALFORMED_URL = 9;
	}

	/**
	 * Broadcast actions, sent only when mSendBroadcasts is set. Each carries the item under
	 * Extras.DOWNLOAD_INFO; the error broadcast adds ERROR_CODE and the update broadcast adds
	 * DOWNLOAD_PROGRESS.
	 */
	public static final class Actions {
		public static final String DOWNLOAD_STARTED;
		public static final String DOWNLOAD_UPDATED;
		public static final String DOWNLOAD_FINISHED;
		public static final String DOWNLOAD_ERROR;
		public static final String DOWNLOAD_CANCELLED;

		static {
			DOWNLOAD_STARTED = "com.valdaza.apps.DOWNLOAD_STARTED";
			DOWNLOAD_UPDATED = "com.valdaza.apps.DOWNLOAD_UPDATED";
			DOWNLOAD_FINISHED = "com.valdaza.apps.DOWNLOAD_FINISHED";
			DOWNLOAD_ERROR = "com.valdaza.apps.DOWNLOAD_ERROR";
			DOWNLOAD_CANCELLED = "com.valdaza.apps.DOWNLOAD_CANCELLED";
		}
	}

	/**
	 * Extra keys for broadcasts and for the cancel intent, which gets NOTIFICATION_ID and
	 * DOWNLOAD_LIST.
	 */
	public static final class Extras {
		public static final String DOWNLOAD_PROGRESS;
		public static final String DOWNLOAD_LIST;
		public static final String DOWNLOAD_INFO;
		public static final String NOTIFICATION_ID;
		public static final String ERROR_CODE;

		static {
			DOWNLOAD_PROGRESS = "com.valdaza.apps.DOWNLOAD_PROGRESS";
			DOWNLOAD_LIST = "com.valdaza.apps.DOWNLOAD_LIST";
			DOWNLOAD_INFO = "com.valdaza.apps.DOWNLOAD_INFO";
			NOTIFICATION_ID = "com.valdaza.apps.NOTIFICATION_ID";
			ERROR_CODE = "com.valdaza.apps.ERROR_CODE";
		}
	}

	private static final String TAG = Downloader.class.getName();
	/**
	 * Copy-on-write so the static lookups can iterate while worker threads add and remove entries.
	 * A Downloader is in here from the start of its worker thread until the thread has gone
	 * through its list.
	 */
	private static final List<Downloader> DOWNLOADERS = new CopyOnWriteArrayList<>();
	/**
	 * 1024 * 1000 = 1,024,000 bytes read per call, into each Downloader's own buffer.
	 */
	private final byte[] mBuffer = new byte[1024 * 1000]; // about 1 MB
	/**
	 * Applies to each read on the connection; a stalled read throws, and the attempt is retried as
	 * a timeout that resumes from the partial file.
	 */
	private static final int READ_TIMEOUT = 1000 * 60; // 1 minute
	/**
	 * One channel id for every notification this class posts; createNotificationChannel registers
	 * it before use.
	 */
	private static final String NOTIFICATION_CHANNEL_ID_DOWNLOADS = "com_jrummyapps_rootbrowser_classic_channel_downloads";
	/**
	 * Fixed to true in the static block, so mUseOldNotificationStyle starts false and the
	 * RemoteViews layout is used only after setUseOldNotificationStyle(true).
	 */
	private static final boolean IS_PROGRESS_NOTIFICATIONS_SUPPORTED;

	/**
	 * Read by the field initializer, so changing it affects only Downloaders built afterwards. The
	 * retry loop runs while numberOfTimesTried <= mMaxRetries, so 80 allows up to 81 attempts per
	 * item.
	 */
	public static int DEFAULT_MAX_RETRIES = 80;
	/**
	 * Used as both the connect timeout and the pause before retrying after a timeout or connect
	 * failure.
	 */
	public static int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;

	static {

		IS_PROGRESS_NOTIFICATIONS_SUPPORTED = true;

	}

	public static final String DOWNLOAD_EXTENSION = ".download";
	/**
	 * Built with no Looper argument, so it is bound to the looper of the thread that loads this
	 * class; every listener call, broadcast, notification update and dialog change is posted
	 * through it.
	 */
	protected static final Handler ui = new Handler();

	private EasyDialog mProgressDialog;
	private boolean mShowProgressDialog;
	private NotificationManager mNotifManager;
	private Notification mNotification;
	private RemoteViews mRemoteView;
	private NotificationCompat.Builder mNotifBuilder;
	private Intent mCancelDownloadIntent;
	private Intent mFinishDownloadIntent;
	/**
	 * Id of the ongoing notification; the cancelled, finished and failed notifications use this id
	 * plus 1, 2 and 3. It stays 0 unless showStatusbarNotifications sets it, and
	 * cancelDownloadByNotificationId matches on it.
	 */
	private int mNotifId;
	private Context mContext;
	private DownloadDatabase mDatabase;
	private List<DownloadInfo> mDownloadList = new ArrayList<>();
	/**
	 * The item the worker is processing; null until the worker reaches its first item, and left on
	 * the last item handled afterwards.
	 */
	private DownloadInfo mDownloadInfo;
	private DownloadListener mDownloadListener;
	private DownloadFinishedListener mDownloadFinishedListener;
	private boolean mShowMinimizeButton;
	private boolean mShowCancelButton;
	private boolean mIsFinishedDownloading;
	/**
	 * Reset for each item; set only once storeDownloadInDatabase has written or reused a row, and
	 * it gates the later state updates.
	 */
	private boolean mCreatedDatabaseEntry;
	private int mCurrentRowId;
	/**
	 * One-based position of the current item, incremented before sendStart, so it equals the list
	 * size while the last item runs; isLastDownload depends on that.
	 */
	private int mCurrentDownload = 0;
	private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int mMaxRetries = DEFAULT_MAX_RETRIES;
	private boolean mSendBroadcasts = false;
	private boolean mStoreInDatabase = false;
	private boolean mSendToService = false;
	private boolean mShowNotifications = false;
	private boolean mUseOldNotificationStyle = !IS_PROGRESS_NOTIFICATIONS_SUPPORTED;

	/**
	 * Arrays.asList wraps the varargs array, and the list constructor copies its items into
	 * mDownloadList.
	 */
	public Downloader(DownloadInfo... items) {
		this(Arrays.asList(items));
	}

	public Downloader(List<DownloadInfo> items) {
		mDownloadList.addAll(items);
	}

	public Downloader(ArrayList<DownloadInfo> items) {
		mDownloadList.addAll(items);
	}

	public Downloader(String[] urls) {
		this(null, urls, null, null);
	}

	public Downloader(String[] urls, String[] paths) {
		this(null, urls, paths, null);
	}

	public Downloader(String[] urls, String[] paths, String[] md5sums) {
		this(null, urls, paths, md5sums);
	}

	/**
	 * The arrays are parallel by index; names, paths and md5sums may be null or shorter than urls,
	 * and missing entries become null. With three URLs and one path, items two and three get a
	 * null path and are later placed in the internal downloads directory.
	 */
	public Downloader(String[] names, String[] urls, String[] paths, String[] md5sums) {
		if (urls == null) {
			throw new IllegalArgumentException("Array of URLs cannot be null");
		}
		for (int i = 0; i < urls.length; i++) {
			String url = urls[i];
			String name = null;
			if (names != null && names.length > i) {
				name = names[i];
			}
			String path = null;
			if (paths != null && paths.length > i) {
				path = paths[i];
			}
			String md5Sum = null;
			if (md5sums != null && md5sums.length > i) {
				md5Sum = md5sums[i];
			}
			mDownloadList.add(new DownloadInfo(name, url, path, md5Sum));
		}
	}

	public Downloader(String url) {
		this(new DownloadInfo(url));
	}

	public Downloader(String name, String url) {
		this(new DownloadInfo(name, url));
	}

	public Downloader(String name, String url, String path) {
		this(new DownloadInfo(name, url, path));
	}

	public Downloader(String name, String url, String path, String md5Sum) {
		this(new DownloadInfo(name, url, path, md5Sum));
	}

	/**
	 * Sets the stop flag on the current item of every registered Downloader with this id. The
	 * worker sees it at the top of the retry loop or after the next chunk it reads.
	 */
	public static void cancelDownloadByNotificationId(int notificationId) {
		for (Downloader dl : DOWNLOADERS) {
			if (dl.mNotifId == notificationId) {
				dl.stopDownload();
			}
		}
	}

	/**
	 * Does nothing below API 26. Android treats registering an existing channel id as an update,
	 * so each notification method can call this before building.
	 */
	private static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getResources().getString(R.string.notification_channel_downloads);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_DOWNLOADS, name, importance);
			channel.setShowBadge(false);
			channel.enableVibration(true);
			channel.enableLights(true);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Returns the first registered Downloader whose notification id matches, or null if none is
	 * running.
	 */
	public static Downloader getDownloaderById(int id) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mNotifId == id) {
				return downloader;
			}
		}
		return null;
	}

	/**
	 * Returns the live registry itself, not a copy.
	 */
	public static List<Downloader> getDownloaders() {
		return DOWNLOADERS;
	}

	/**
	 * Compares only each downloader's current item, not queued ones. After a 302 the current
	 * item's url holds the redirect target, so the original URL no longer matches.
	 */
	public static boolean isDownloadingUrl(String url) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mDownloadInfo.url.equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as the one-argument form, but the download path must match too.
	 */
	public static boolean isDownloadingUrl(String url, String path) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mDownloadInfo.url.equals(url) && downloader.mDownloadInfo.downloadPath.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built once and cached. It opens CancelDownloadActivity with the notification id and a copy
	 * of the list. An intent passed to showStatusbarNotifications or setCancelDownloadIntent takes
	 * its place.
	 */
	private Intent getCancelDownloadIntent() {
		if (mCancelDownloadIntent == null) {
			ArrayList<DownloadInfo> downloads = new ArrayList<>();
			downloads.addAll(mDownloadList);
			mCancelDownloadIntent = new Intent(mContext, CancelDownloadActivity.class);
			mCancelDownloadIntent.putExtra(Extras.NOTIFICATION_ID, mNotifId);
			mCancelDownloadIntent.putParcelableArrayListExtra(Extras.DOWNLOAD_LIST, downloads);
		}
		return mCancelDownloadIntent;
	}

	/**
	 * Cached after the first call. For a single item it builds an ACTION_VIEW intent on the file's
	 * content URI, with the MIME type taken from the extension and a read grant. If no activity
	 * resolves that intent, or if the list has several items, it opens ManageDownloadsActivity
	 * when the database is in use, and otherwise an empty Intent.
	 */
	private Intent getFinishedDownloadIntent() {
		if (mFinishDownloadIntent == null) {
			if (mDownloadList.size() == 1) {
				String downloadPath = mDownloadList.get(0).downloadPath;
				File downloadFile = new File(downloadPath);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(FileUtil.getExtension(downloadFile.getName()));
				mFinishDownloadIntent = new Intent(Intent.ACTION_VIEW);
				mFinishDownloadIntent.setDataAndType(FileUtils.getContentUriForFile(mContext, downloadFile), type);
				mFinishDownloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(mFinishDownloadIntent, 0);
				if (list.size() == 0) {
					if (mStoreInDatabase) {
						mFinishDownloadIntent = new Intent(mContext, ManageDownloadsActivity.class);
					} else {
						mFinishDownloadIntent = new Intent();
					}
				}
			} else {
				if (mStoreInDatabase) {
					mFinishDownloadIntent = new Intent(mContext, ManageDownloadsActivity.class);
				} else {
					mFinishDownloadIntent = new Intent();
				}
			}
		}
		return mFinishDownloadIntent;
	}

	/**
	 * The database state and the item flag are updated on the worker thread; the listener,
	 * broadcast, notifications and dialog are handled later on ui. The worker breaks out right
	 * after calling this, so mDownloadInfo still holds the cancelled item when the Runnable runs.
	 */
	private void sendCancelled() {
		setDatabaseDownloadCancelled();
		setCurrentDownloadStatus(false);
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onDownloadCancelled(mDownloadInfo);
				}
				if (mSendBroadcasts) {
					Intent broadCast = new Intent(Actions.DOWNLOAD_CANCELLED);
					broadCast.putExtra(Extras.DOWNLOAD_INFO, mDownloadInfo);
					mContext.sendBroadcast(broadCast);
				}
				if (mShowNotifications) {
					cancelOngoingNotification();
					showCancelledNotification();
				}
				if (mShowProgressDialog) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Passes a copy of the list and the current settings to DownloadService. The cancel and finish
	 * intents are sent as the fields stand, possibly null, because the lazy getters are not called
	 * here.
	 */
	private void sendDownloadsToDownloadService() {
		ArrayList<DownloadInfo> downloads = new ArrayList<>();
		downloads.addAll(mDownloadList);
		Intent serviceIntent = new Intent(mContext, DownloadService.class);
		serviceIntent.putParcelableArrayListExtra(DownloadService.EXTRA_DOWNLOAD_LIST, downloads);
		serviceIntent.putExtra(DownloadService.EXTRA_CANCEL_DOWNLOAD_INTENT, mCancelDownloadIntent);
		serviceIntent.putExtra(DownloadService.EXTRA_FINISH_DOWNLOAD_INTENT, mFinishDownloadIntent);
		serviceIntent.putExtra(DownloadService.EXTRA_CONNECTION_TIMEOUT, mConnectionTimeout);
		serviceIntent.putExtra(DownloadService.EXTRA_MAX_RETRIES, mMaxRetries);
		serviceIntent.putExtra(DownloadService.EXTRA_SEND_BROADCASTS, mSendBroadcasts);
		serviceIntent.putExtra(DownloadService.EXTRA_SHOW_NOTIFICATION_PROGRESS, mShowNotifications);
		serviceIntent.putExtra(DownloadService.EXTRA_STORE_IN_DATABASE, mStoreInDatabase);
		mContext.startService(serviceIntent);
	}

	/**
	 * failedInfo and lastDownload are captured now because the worker moves on to the next item
	 * before the posted Runnable runs. The ongoing notification is removed only when the last item
	 * fails, and the failed notification always uses id +3, so a later failure replaces an earlier
	 * one. The dialog is dismissed on any error.
	 */
	private void sendError(final int errorCode) {
		Log.d(TAG, "Error downloading " + mDownloadInfo.url + " (error #" + errorCode + ")");
		setDatabaseDownloadFailed();
		setCurrentDownloadStatus(false);
		final DownloadInfo failedInfo = mDownloadInfo;
		final boolean lastDownload = isLastDownload();
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onErrored(failedInfo, errorCode);
				}
				if (mSendBroadcasts) {
					Intent broadCast = new Intent(Actions.DOWNLOAD_ERROR);
					broadCast.putExtra(Extras.ERROR_CODE, errorCode);
					broadCast.putExtra(Extras.DOWNLOAD_INFO, failedInfo);
					mContext.sendBroadcast(broadCast);
				}
				if (mShowNotifications) {
					if (lastDownload) {
						cancelOngoingNotification();
					}
					showFailedNotification(failedInfo);
				}
				if (mShowProgressDialog) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * mIsFinishedDownloading becomes true only when the last item finishes. The listener and
	 * broadcast fire for every item, but the finished notification and the dialog dismissal happen
	 * only after the last one.
	 */
	private void sendFinished() {
		mIsFinishedDownloading = isLastDownload();
		final boolean lastDownload = mIsFinishedDownloading;
		final DownloadInfo finishedInfo = mDownloadInfo;
		setDatabaseDownloadFinished();
		setCurrentDownloadStatus(false);
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onFinished(finishedInfo, lastDownload);
				}
				if (mSendBroadcasts) {
					Intent broadCast = new Intent(Actions.DOWNLOAD_FINISHED);
					broadCast.putExtra(Extras.DOWNLOAD_INFO, finishedInfo);
					mContext.sendBroadcast(broadCast);
				}
				if (mShowNotifications && lastDownload) {
					cancelOngoingNotification();
					showFinishedNotification();
				}
				if (mShowProgressDialog && lastDownload) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Marks the item as downloading right away. The notification and dialog helpers read
	 * mDownloadInfo and mCurrentDownload when they run, not when this is called.
	 */
	private void sendStart() {
		setCurrentDownloadStatus(true);
		// Captured, as in sendError, because the worker may have moved on when this runs.
		final DownloadInfo startedInfo = mDownloadInfo;
		final int startedNumber = mCurrentDownload;
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onStart(startedInfo, startedNumber, mDownloadList);
				}
				if (mSendBroadcasts) {
					Intent broadCast = new Intent(Actions.DOWNLOAD_STARTED);
					broadCast.putExtra(Extras.DOWNLOAD_INFO, startedInfo);
					mContext.sendBroadcast(broadCast);
				}
				if (mShowNotifications) {
					updateOngoingNotificationOnStart();
				}
				if (mShowProgressDialog) {
					updateProgressDialogForNewDownload();
				}
			}
		});
	}

	/**
	 * The percent is captured now, but updateOngoingNotification and updateProgressDialogProgress
	 * read mDownloadInfo when they run, so they may show a later value than the listener receives.
	 */
	private void sendUpdate() {
		final DownloadInfo updatedInfo = mDownloadInfo;
		final int percent = mDownloadInfo.percentDownloaded;
		ui.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onUpdate(updatedInfo, percent);
				}
				if (mSendBroadcasts) {
					Intent broadCast = new Intent(Actions.DOWNLOAD_UPDATED);
					broadCast.putExtra(Extras.DOWNLOAD_INFO, updatedInfo);
					broadCast.putExtra(Extras.DOWNLOAD_PROGRESS, percent);
					mContext.sendBroadcast(broadCast);
				}
				if (mShowNotifications) {
					updateOngoingNotification();
				}
				if (mShowProgressDialog) {
					updateProgressDialogProgress();
				}
			}
		});
	}

	private void setCurrentDownloadStatus(boolean isDownloading) {
		if (mDownloadInfo != null) {
			mDownloadInfo.isDownloading = isDownloading;
		}
	}

	/**
	 * Runs only if this item got a database row; it does not check mStoreInDatabase.
	 */
	private void setDatabaseDownloadCancelled() {
		if (mCreatedDatabaseEntry) {
			mDatabase.open(false);
			mDatabase.updateState(mCurrentRowId, "CANCELLED");
			mDatabase.close();
		}
	}

	/**
	 * Database exceptions are swallowed so that error reporting carries on.
	 */
	private void setDatabaseDownloadFailed() {
		if (mStoreInDatabase && mCreatedDatabaseEntry) {
			try {
				mDatabase.open(false);
				mDatabase.updateState(mCurrentRowId, "FAILED");
				mDatabase.close();
			} catch (Exception ex) {
				// Database error
			}
		}
	}

	/**
	 * Besides the state, it records the end time and the reported length on the row made for this
	 * item.
	 */
	private void setDatabaseDownloadFinished() {
		if (mStoreInDatabase && mCreatedDatabaseEntry) {
			try {
				mDatabase.open(false);
				mDatabase.updateState(mCurrentRowId, "FINISHED");
				mDatabase.updateField(mCurrentRowId, DownloadDatabase.KEY_END_TIME, mDownloadInfo.downloadFinishedTime);
				mDatabase.updateField(mCurrentRowId, DownloadDatabase.KEY_LENGTH, mDownloadInfo.fileLength);
				mDatabase.close();
			} catch (Exception ex) {
				// Database error
			}
		}
	}

	/**
	 * The content intent wraps an empty Intent, so tapping only dismisses the notification through
	 * auto-cancel. It is posted at id +1, beside the ongoing one.
	 */
	private void showCancelledNotification() {
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, new Intent(),
				MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		createNotificationChannel(mContext);
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID_DOWNLOADS)
				.
				setSmallIcon(android.R.drawable.stat_sys_download_done).
				setContentTitle(mDownloadInfo.getName()).
				setContentIntent(pIntent).
				setContentText(mContext.getString(R.string.cancelled_download)).
				setContentInfo(mDownloadInfo.getWebsite());
		notifBuilder.setLights(0xff0099cc, 300, 400);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		mNotifManager.notify(mNotifId + 1, notifBuilder.build());
	}

	private void showFailedNotification(DownloadInfo info) {
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, new Intent(),
				MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		String contentInfoStr = info.getWebsite().replaceFirst("www.", "");
		if (contentInfoStr != null && contentInfoStr.length() > 20) {
			contentInfoStr = contentInfoStr.substring(0, 17) + "...";
		}
		createNotificationChannel(mContext);
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID_DOWNLOADS)
				.
				setSmallIcon(R.drawable.ic_stat_alert).
				setContentTitle(info.getName()).
				setContentIntent(pIntent).
				setContentText(mContext.getString(R.string.download_failed)).
				setContentInfo(contentInfoStr);
		notifBuilder.setLights(0xff0099cc, 300, 400);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		mNotifManager.notify(mNotifId + 3, notifBuilder.build());
	}

	/**
	 * Titled with the first item's name and showing "n/n" as content info. Tapping opens the
	 * intent from getFinishedDownloadIntent. It is posted at id +2.
	 */
	private void showFinishedNotification() {
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, getFinishedDownloadIntent(),
				MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		createNotificationChannel(mContext);
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID_DOWNLOADS)
				.
				setSmallIcon(android.R.drawable.stat_sys_download_done).
				setContentTitle(mDownloadList.get(0).getName()).
				setContentIntent(pIntent).
				setContentText(mContext.getString(R.string.download_finished)).
				setContentInfo(getNumDownloads() + "/" + getNumDownloads());
		notifBuilder.setLights(0xff0099cc, 300, 400);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		mNotifManager.notify(mNotifId + 2, notifBuilder.build());
	}

	/**
	 * download() calls this on the caller's thread before the worker starts, so mDownloadInfo is
	 * usually null and the first list item supplies the name and progress. The old style sets
	 * FLAG_NO_CLEAR on a RemoteViews notification; the new style builds an ongoing notification
	 * with indeterminate progress, replacing the builder made in showStatusbarNotifications.
	 * "(1/n)" is added only when there is more than one item.
	 */
	private void showOngoingNotification() {
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, getCancelDownloadIntent(),
				MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		String contentText = mContext.getString(R.string.download_in_progress) + (getNumDownloads() > 1 ? " (1/" + getNumDownloads() + ")" : "");
		DownloadInfo info = mDownloadInfo;
		if (info == null) {
			info = mDownloadList.get(0);
		}
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.rummy__download_notification);
			mRemoteView.setImageViewResource(R.id.notif_icon, android.R.drawable.stat_sys_download);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, info.percentDownloaded, false);
			mRemoteView.setTextViewText(R.id.notif_msg, info.getName());
			mRemoteView.setTextViewText(R.id.notif_msg_right, "--");
			mRemoteView.setTextViewText(R.id.notif_time, "--");
			mRemoteView.setTextViewText(R.id.notif_small_msg, contentText);
			mNotification = new Notification(android.R.drawable.stat_sys_download, contentText, System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_NO_CLEAR;
			mNotification.contentView = mRemoteView;
			mNotification.contentIntent = pIntent;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			createNotificationChannel(mContext);
			mNotifBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID_DOWNLOADS)
					.
					setSmallIcon(android.R.drawable.stat_sys_download).
					setContentTitle(info.getName()).
					setOngoing(true).
					setContentIntent(pIntent).
					setContentText(contentText).
					setContentInfo(mContext.getString(R.string.please_wait)).
					setProgress(100, info.percentDownloaded, true);
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	/**
	 * Reuses an existing row with the same url and path, or creates one and takes getLastRowId
	 * before closing. Any exception inside the try leaves mCreatedDatabaseEntry false, so the
	 * later state updates skip this item.
	 */
	private void storeDownloadInDatabase() {
		int rowId = -1;
		List<DownloadDatabase.DownloadDatabaseInfo> databaseInfos = DownloadDatabase.getDownloads(mDatabase, null);
		for (DownloadDatabase.DownloadDatabaseInfo info : databaseInfos) {
			if (info.url.equals(mDownloadInfo.url) && info.dlPath.equals(mDownloadInfo.downloadPath)) {
				rowId = info.rowId;
				break;
			}
		}
		try {
			mDatabase.open(false);
			if (rowId != -1) {
				mDatabase.update(rowId, mDownloadInfo.getName(), mDownloadInfo.url, mDownloadInfo.downloadPath, "DOWNLOADING", false,
						mDownloadInfo.fileLength, mDownloadInfo.downloadStartTime, mDownloadInfo.downloadFinishedTime);
				mCreatedDatabaseEntry = true;
				mCurrentRowId = rowId;
			} else {
				mDatabase.create(mDownloadInfo.getName(), mDownloadInfo.url, mDownloadInfo.downloadPath, "DOWNLOADING", false,
						mDownloadInfo.fileLength, mDownloadInfo.downloadStartTime, mDownloadInfo.downloadFinishedTime);
				mCreatedDatabaseEntry = true;
				mCurrentRowId = mDatabase.getLastRowId();
			}
			mDatabase.close();
		} catch (Exception ex) {
			mCreatedDatabaseEntry = false;
		}
	}

	/**
	 * Called only when the integer percent changes, so there are at most about 101 updates per
	 * item. The old style rebuilds the RemoteViews each time with the amount downloaded and the
	 * remaining time; the new style switches the bar to determinate.
	 */
	private void updateOngoingNotification() {
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.rummy__download_notification);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, mDownloadInfo.percentDownloaded, false);
			mRemoteView.setTextViewText(R.id.notif_time, mDownloadInfo.printDownloadAmount());
			mRemoteView.setTextViewText(R.id.notif_msg_right, mDownloadInfo.printRemainingTime());
			mNotification.contentView = mRemoteView;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder.setProgress(100, mDownloadInfo.percentDownloaded, false);
			mNotifBuilder.setContentInfo(mDownloadInfo.printRemainingTime());
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	/**
	 * Resets the bar to 0 for the new item. The "(k/n)" suffix uses mCurrentDownload as read when
	 * this runs, and is added only for lists of more than one item.
	 */
	private void updateOngoingNotificationOnStart() {
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.rummy__download_notification);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, 0, false);
			mRemoteView.setTextViewText(R.id.notif_msg, mDownloadInfo.getName());
			mRemoteView.setTextViewText(R.id.notif_time, "0%");
			mRemoteView.setTextViewText(R.id.notif_small_msg, mContext.getString(R.string.download_in_progress)
					+ (mDownloadList.size() > 1 ? " (" + mCurrentDownload + "/" + mDownloadList.size() + ")" : ""));
			mNotification.contentView = mRemoteView;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder.setProgress(100, 0, true);
			mNotifBuilder.setContentTitle(mDownloadInfo.getName());
			mNotifBuilder.setContentText(mContext.getString(R.string.download_in_progress)
					+ (mDownloadList.size() > 1 ? " (" + mCurrentDownload + "/" + mDownloadList.size() + ")" : ""));
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	/**
	 * Switches the dialog to a horizontal bar at 0 and relabels it with the new item's name.
	 */
	private void updateProgressDialogForNewDownload() {
		mProgressDialog.getBuilder().setHorizontalProgress(100, 0, mDownloadInfo.printRemainingTime());
		mProgressDialog.rebuild();
		mProgressDialog.getIndeterminateProgressText().setText(mContext.getString(R.string.downloading_file, mDownloadInfo.getName()));
	}

	/**
	 * Sets the percent both through updateProgress and directly on the horizontal bar.
	 */
	private void updateProgressDialogProgress() {
		mProgressDialog.updateProgress(100, mDownloadInfo.percentDownloaded, mDownloadInfo.printRemainingTime());
		mProgressDialog.getHorizontalProgress().setProgress(mDownloadInfo.percentDownloaded);
	}

	/**
	 * Removes only the ongoing notification; the result notifications at +1 to +3 stay.
	 */
	public void cancelOngoingNotification() {
		if (mNotifManager != null) {
			mNotifManager.cancel(mNotifId);
		}
	}

	/**
	 * With sendToService set, only the service intent is sent. Otherwise the notification and
	 * dialog are shown on the caller's thread, and a new worker thread goes through every item in
	 * order. Each call starts another thread over the same list.
	 */
	public void download() {
		if (mSendToService) {
			sendDownloadsToDownloadService();
			return;
		}
		if (mShowNotifications) {
			showOngoingNotification();
		}
		if (mShowProgressDialog) {
			startProgressDialog();
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Registers this instance so the static lookups and cancel-by-id can reach it; it
				// is removed after the item loop.
				DOWNLOADERS.add(Downloader.this);
				for (DownloadInfo fileInfo : mDownloadList) {
					mDownloadInfo = fileInfo;
					mCreatedDatabaseEntry = false;
					// Incremented before sendStart, so the first item reports 1.
					mCurrentDownload++;
					sendStart();
					File outputFolder;
					// With no path given, the file goes into the internal downloads directory
					// under the filename taken from the URL.
					if (mDownloadInfo.downloadPath == null) {
						outputFolder = Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS);
						File file = new File(outputFolder, mDownloadInfo.getUrlFilename());
						mDownloadInfo.downloadPath = file.getAbsolutePath();
					}
					// If the target is on unmounted external storage, the counter jumps to the
					// list size so sendError treats this as the last item and clears the ongoing
					// notification; the break then skips all remaining items.
					if (mDownloadInfo.downloadPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
						String externalStorageState = Environment.getExternalStorageState();
						if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
							mCurrentDownload = mDownloadList.size();
							sendError(ErrorCodes.ERRORED_STORAGE_NOT_WRITEABLE);
							break;
						}
					}
					File dlFile = new File(mDownloadInfo.downloadPath);
					// Bytes go into this ".download" file; dlFile is renamed into place only after
					// success.
					File file = new File(mDownloadInfo.downloadPath + DOWNLOAD_EXTENSION);
					outputFolder = file.getParentFile();
					// If the parent path exists as a plain file, it is deleted so the directory
					// can be made; if the delete fails, the item fails and the worker moves to the
					// next one.
					if (outputFolder != null && outputFolder.isFile()) {
						if (!outputFolder.delete()) {
							Log.d(TAG, "Failed removing previous file");
							sendError(ErrorCodes.ERRORED_UNABLE_TO_WRITE);
							continue;
						}
					}
					if (outputFolder != null && !outputFolder.isDirectory()) {
						outputFolder.mkdirs();
					}
					// When a final file already matches the expected MD5, the item is reported
					// finished with no network use. Checksum exceptions are ignored and the item
					// is downloaded anyway.
					if (!TextUtils.isEmpty(mDownloadInfo.md5Sum) && dlFile.exists()) {
						try {
							String sum = MD5Checksum.getMD5Checksum(dlFile.getAbsolutePath());
							if (sum.equals(mDownloadInfo.md5Sum)) {
								sendFinished();
								continue;
							}
						} catch (Exception e) {
						}
					}
					BufferedInputStream input = null;
					BufferedOutputStream output = null;
					HttpURLConnection connection = null;
					URL url = null;
					boolean resume = false;
					boolean writeFailed = false;
					int errorCode = ErrorCodes.NO_ERRORS;
					long downloaded = 0;
					try {
						url = new URL(mDownloadInfo.url);
					} catch (MalformedURLException e) {
						Log.w(TAG, "Error with URL", e);
						sendError(ErrorCodes.ERRORED_MALFORMED_URL);
						continue;
					}
					// The try count and timestamps are reset per item, so retries never carry over
					// between items.
					mDownloadInfo.numberOfTimesTried = 0;
					mDownloadInfo.downloadStartTime = System.currentTimeMillis();
					mDownloadInfo.downloadFinishedTime = -1;
					if (mStoreInDatabase) {
						storeDownloadInDatabase();
					}
					// Each pass first acts on the previous pass's errorCode: it sleeps and retries
					// after a timeout or connect failure, retries at once after a non-200 reply,
					// and leaves the loop on any other error. With a limit of 80, the attempts are
					// numbered 1 through 81.
					while (mDownloadInfo.numberOfTimesTried <= mMaxRetries && !mDownloadInfo.stopDownload) {
						if (errorCode == ErrorCodes.ERRORED_TIMEOUT || errorCode == ErrorCodes.ERRORED_UNABLE_TO_CONNECT) {
							try {
								Log.d(TAG, "Sleeping to wait for possible reconnect");
								Thread.sleep(mConnectionTimeout);
							} catch (Exception e) {
							}
						} else if (errorCode != ErrorCodes.NO_ERRORS && errorCode != ErrorCodes.ERRORED_NON_200_STATUS) {
							break;
						}
						// Discards the partial file after a non-200 reply, so the next attempt
						// starts from zero without a Range header.
						if (errorCode == ErrorCodes.ERRORED_NON_200_STATUS && file.exists()) {
							file.delete();
						}
						mDownloadInfo.numberOfTimesTried++;
						try {
							connection = (HttpURLConnection) url.openConnection();
							connection.setConnectTimeout(mConnectionTimeout);
							connection.setReadTimeout(READ_TIMEOUT);
						} catch (IOException e) {
							Log.e(TAG, "Connection error", e);
							errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
							continue;
						}
						// An existing partial file means resuming from its length; for example,
						// 3,000,000 bytes on disk gives "Range: bytes=3000000-".
						if (file.exists()) {
							downloaded = file.length();
							resume = true;
						} else {
							downloaded = 0;
							resume = false;
						}
						try {
							connection.setRequestMethod("GET");
						} catch (ProtocolException e) {
						}
						if (resume) {
							connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
							connection.setDoInput(true);
						}
						try {
							int responseCode = connection.getResponseCode();
							// setFollowRedirects is static and affects every HttpURLConnection in
							// the process. Since 302 is neither 200 nor 206, this pass then takes
							// the non-200 branch, and the next pass retries with the Location URL
							// stored in url and mDownloadInfo.url.
							if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
								String url_temp = connection.getHeaderField("Location").toString();
								Log.i(TAG, "Error 302. Location: " + url_temp);
								HttpURLConnection.setFollowRedirects(true);
								Log.i(TAG, "Error 302. Changed setFollowRedirects to true");
								try {
									url = new URL(url_temp);
									mDownloadInfo.url = url_temp;
									Log.i(TAG, "Error 302. Changed URL to use https. New URL: " + mDownloadInfo.url);
								} catch (MalformedURLException e) {
								}
							}
							// Only 200 and 206 proceed. Any other code disconnects, sets
							// ERRORED_NON_200_STATUS and retries without sleeping.
							if (responseCode != HttpURLConnection.HTTP_OK
									&& responseCode != HttpURLConnection.HTTP_PARTIAL) {
								Log.w(TAG, "non 200 error code=" + responseCode);
								connection.disconnect();
								// 416 (range not satisfiable): delete the partial file and try again from scratch
								if (responseCode == 416) {
									file.delete();
								}
								errorCode = ErrorCodes.ERRORED_NON_200_STATUS;
								continue;
							}
							// getContentLength gives -1 when the length is unknown or does not fit
							// in an int. For a 206 reply it is the length of the requested
							// remainder, not of the whole file.
							mDownloadInfo.fileLength = connection.getContentLength();
							// A finished file of exactly the reported length counts as already
							// downloaded and ends the attempt with no error. It takes the
							// ".download" name, so the steps after the loop check and restore it.
							if (dlFile.exists()) {
								if (dlFile.length() == mDownloadInfo.fileLength) {
									Log.i(TAG, "Destination file is the same size as the download file. Skipping download...");
									dlFile.renameTo(file);
									errorCode = ErrorCodes.NO_ERRORS;
									break;
								} else {
									dlFile.delete();
								}
							}
							// Multiplies in long, so 1,000,000 free blocks of 4096 bytes gives
							// 4,096,000,000 without int overflow. Too little space ends the item's
							// attempts instead of retrying.
							StatFs internalStatFs = new StatFs(file.getParent().toString());
							long availSpace = (long) internalStatFs.getAvailableBlocks() * (long) internalStatFs.getBlockSize();
							if (availSpace < mDownloadInfo.fileLength) {
								connection.disconnect();
								errorCode = ErrorCodes.ERRORED_NO_SPACE_LEFT_ON_DEVICE;
								break;
							}
							// If the body stream cannot be opened, the pass counts as a connect
							// failure and is retried after the sleep.
							try {
								input = new BufferedInputStream(connection.getInputStream());
							} catch (IOException e) {
								errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
								continue;
							}
							// Appends when resuming so earlier bytes are kept; otherwise truncates
							// any old partial file.
							try {
								if (resume) {
									output = new BufferedOutputStream(new FileOutputStream(file, true));
								} else {
									output = new BufferedOutputStream(new FileOutputStream(file));
								}
							} catch (IOException e) {
								try {
									input.close();
								} catch (IOException e1) {
								}
								errorCode = ErrorCodes.ERRORED_UNABLE_TO_WRITE;
								break;
							}
							int bytesRead;
							try {
								// Each read fills at most mBuffer's length. The stop flag is
								// checked after every chunk, and a stop leaves the partial file on
								// disk.
								while ((bytesRead = input.read(mBuffer)) > -1) {
									if (mDownloadInfo.stopDownload) {
										break;
									}
									try {
										output.write(mBuffer, 0, bytesRead);
									} catch (IOException e) {
										try {
											input.close();
										} catch (IOException e1) {
										}
										writeFailed = true;
										break;
									}
									mDownloadInfo.downloadedAmount += bytesRead;
									int prev = mDownloadInfo.percentDownloaded;
									// Integer percent of the bytes counted so far against
									// fileLength. With no length given (-1), the percent stays.
									int current = mDownloadInfo.fileLength > 0 ? (int) ((mDownloadInfo.downloadedAmount * 100) / mDownloadInfo.fileLength) : prev;
									// For example, with a fileLength of 2,000,000 and 1,024,000
									// bytes counted, current is 51. sendUpdate fires only when the
									// integer percent changes.
									if (prev != current) {
										if (!mDownloadInfo.stopDownload) {
											mDownloadInfo.percentDownloaded = current;
											sendUpdate();
										} else {
											break;
										}
									}
								}
							} catch (IOException e) {
								// Read failed: retry and resume from the partial file
								try {
									// Only the output is closed here. The partial file stays, so
									// the next attempt resumes from its length after the timeout
									// sleep.
									output.close();
								} catch (IOException e1) {
								}
								connection.disconnect();
								errorCode = ErrorCodes.ERRORED_TIMEOUT;
								continue;
							}
							// A failed write ends the attempt with ERRORED_UNABLE_TO_WRITE. A
							// clean end of stream leaves errorCode at NO_ERRORS (success).
							errorCode = writeFailed ? ErrorCodes.ERRORED_UNABLE_TO_WRITE : ErrorCodes.NO_ERRORS;
							try {
								output.close();
							} catch (IOException e) {
							}
							try {
								input.close();
							} catch (IOException e) {
							}
							// One complete pass through the stream ends the retry loop, whatever
							// errorCode now holds.
							break;
						} catch (SocketTimeoutException e) {
							errorCode = ErrorCodes.ERRORED_TIMEOUT;
						} catch (IOException e) {
							errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
						}
					}
					// A stop request reports the item as cancelled and ends the whole list. Any
					// other leftover error, including the last error after retries run out, is
					// reported and the worker moves on to the next item.
					if (mDownloadInfo.stopDownload) {
						sendCancelled();
						break;
					} else if (errorCode != ErrorCodes.NO_ERRORS) {
						sendError(errorCode);
						continue;
					}
					mDownloadInfo.downloadFinishedTime = System.currentTimeMillis();
					// Checks the partial file before it is renamed. On a mismatch or a checksum
					// exception, the item fails and the partial file is deleted, so a later run
					// starts from scratch.
					if (!TextUtils.isEmpty(mDownloadInfo.md5Sum)) {
						try {
							String sum = MD5Checksum.getMD5Checksum(file.getAbsolutePath());
							if (!mDownloadInfo.md5Sum.equals(sum)) {
								sendError(ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
								Log.i(TAG, "MD5 is " + sum + " it should be " + mDownloadInfo.md5Sum);
								file.delete();
								continue;
							}
						} catch (Exception e) {
							Log.w(TAG, "Error computing MD5 of " + file.getAbsolutePath(), e);
							sendError(ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
							file.delete();
							continue;
						}
					}
					// Replaces any old final file. In the skip-same-size case, dlFile was renamed
					// to the partial name earlier, and this renames it back.
					if (dlFile.exists()) {
						dlFile.delete();
					}
					file.renameTo(dlFile);
					sendFinished();
				}
				// Runs after the item loop however it ended, including after a cancel or a storage
				// error.
				DOWNLOADERS.remove(Downloader.this);
				if (mDownloadFinishedListener != null) {
					ui.post(new Runnable() {
						@Override
						public void run() {
							mDownloadFinishedListener.onFinished(Downloader.this);
						}
					});
				}
			}
		}.start();
	}

	public DownloadInfo getCurrentDownloadInfo() {
		return mDownloadInfo;
	}

	public int getCurrentDownloadNumber() {
		return mCurrentDownload;
	}

	public List<DownloadInfo> getDownloadList() {
		return mDownloadList;
	}

	public int getNumDownloads() {
		return mDownloadList.size();
	}

	public int getOngoingNotificationId() {
		return mNotifId;
	}

	/**
	 * Reads the current item's flag, which sendStart sets and each result path clears.
	 */
	public boolean isDownloading() {
		return mDownloadInfo.isDownloading;
	}

	public boolean isFinishedDownloading() {
		return mIsFinishedDownloading;
	}

	/**
	 * Also true after the storage-state error path, which forces the counter to the list size.
	 */
	public boolean isLastDownload() {
		return getCurrentDownloadNumber() == getNumDownloads();
	}

	/**
	 * Across all the setters, only the first Context given is kept; later ones are ignored.
	 */
	public Downloader sendBroadcastsWith(Context context) {
		mSendBroadcasts = true;
		if (mContext == null) {
			mContext = context;
		}
		return this;
	}

	/**
	 * Turns on notifications, broadcasts and database storage for the service.
	 */
	public Downloader sendToService(Context context) {
		return sendToService(context, true, true, true);
	}

	/**
	 * After this, download() only builds and sends the service intent; nothing is downloaded on
	 * this instance.
	 */
	public Downloader sendToService(Context context, boolean showNotifications, boolean sendBroadCast, boolean storeInDatabase) {
		mSendToService = true;
		if (mContext == null) {
			mContext = context;
		}
		mShowNotifications = showNotifications;
		mSendBroadcasts = sendBroadCast;
		mStoreInDatabase = storeInDatabase;
		return this;
	}

	/**
	 * showStatusbarNotifications overwrites this field with its own argument, even when that
	 * argument is null, so call this afterwards.
	 */
	public Downloader setCancelDownloadIntent(Intent intent) {
		mCancelDownloadIntent = intent;
		return this;
	}

	/**
	 * Also sets how long the worker sleeps before retrying after a timeout or connect failure.
	 */
	public Downloader setConnectionTimeout(int millis) {
		mConnectionTimeout = millis;
		return this;
	}

	public Downloader setDownloadFinishedListener(DownloadFinishedListener listener) {
		mDownloadFinishedListener = listener;
		return this;
	}

	/**
	 * Only one listener is allowed; a second call throws IllegalStateException.
	 */
	public Downloader setDownloadListener(DownloadListener listener) {
		if (mDownloadListener == null) {
			mDownloadListener = listener;
		} else {
			throw new IllegalStateException("Listener already set.");
		}
		return this;
	}

	/**
	 * Like setCancelDownloadIntent, this is overwritten by a later showStatusbarNotifications
	 * call.
	 */
	public Downloader setFinishDownloadIntent(Intent intent) {
		mFinishDownloadIntent = intent;
		return this;
	}

	/**
	 * Total attempts per item are retries + 1.
	 */
	public Downloader setMaxRetries(int retries) {
		mMaxRetries = retries;
		return this;
	}

	/**
	 * Throws unless showStatusbarNotifications has already been called.
	 */
	public Downloader setUseOldNotificationStyle(boolean useOld) {
		if (mShowNotifications) {
			mUseOldNotificationStyle = useOld;
		} else {
			throw new IllegalArgumentException("You must first call showStatusbarNotifications before setting the style");
		}
		return this;
	}

	/**
	 * Shows both the minimize and cancel buttons.
	 */
	public Downloader showProgressDialog(Context context) {
		return showProgressDialog(context, true, true);
	}

	public Downloader showProgressDialog(Context context, boolean showMinimizeButton, boolean showCancelButton) {
		mShowProgressDialog = true;
		if (mContext == null) {
			mContext = context;
		}
		mShowMinimizeButton = showMinimizeButton;
		mShowCancelButton = showCancelButton;
		return this;
	}

	public Downloader showStatusbarNotifications(Context context) {
		return showStatusbarNotifications(context, null, null);
	}

	public Downloader showStatusbarNotifications(Context context, Intent finishIntent) {
		return showStatusbarNotifications(context, finishIntent, null);
	}

	/**
	 * The random id is between 0 and Integer.MAX_VALUE - 1. Int arithmetic wraps, so an id within
	 * 3 of the maximum gives negative ids for the result notifications.
	 */
	public Downloader showStatusbarNotifications(Context context, Intent finishIntent, Intent cancelIntent) {
		return showStatusbarNotifications(context, finishIntent, cancelIntent, new Random().nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Stores both intents, overwriting earlier ones even with null. It also registers the channel,
	 * gets the manager and makes a builder that showOngoingNotification later replaces.
	 */
	public Downloader showStatusbarNotifications(Context context, Intent finishIntent, Intent cancelIntent, int id) {
		if (mContext == null) {
			mContext = context;
		}
		mShowNotifications = true;
		mCancelDownloadIntent = cancelIntent;
		mFinishDownloadIntent = finishIntent;
		createNotificationChannel(context);
		mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_DOWNLOADS);
		mNotifId = id;
		return this;
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps. Cancel dismisses it and sets the
	 * stop flag. Minimize dismisses it and, if notifications were off, turns them on with a random
	 * id and posts the ongoing notification.
	 */
	public void startProgressDialog() {
		DownloadInfo info = mDownloadInfo;
		if (info == null) {
			info = mDownloadList.get(0);
		}
		EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
				.
						setCancelable(false).
						setTitle(R.string.please_wait).
						setIcon(R.drawable.ic_action_download).
						setIndeterminateProgress(info.getName()).
						setIndeterminateHorizontalProgress("Connecting...");
		if (mShowCancelButton) {
			builder.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					stopDownload();
				}
			});
		}
		if (mShowMinimizeButton) {
			builder.setPositiveButton(R.string.minimize, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (!mShowNotifications) {
						showStatusbarNotifications(mContext);
						showOngoingNotification();
					}
				}
			});
		}
		mProgressDialog = builder.create();
		mProgressDialog.getTitleIcon().setColorFilter(0xff0099cc);
		mProgressDialog.show();
	}

	/**
	 * Sets the flag on the current item only. The worker then sends a cancel and skips every
	 * remaining item.
	 */
	public void stopDownload() {
		mDownloadInfo.stopDownload = true;
	}

	/**
	 * Opens a new DownloadDatabase on the given context.
	 */
	public Downloader storeDownloadsInDatabase(Context context) {
		return storeDownloadsInDatabase(new DownloadDatabase(context));
	}

	/**
	 * download() writes a row for each item that reaches the network stage and keeps its state up
	 * to date.
	 */
	public Downloader storeDownloadsInDatabase(DownloadDatabase database) {
		mStoreInDatabase = true;
		mDatabase = database;
		return this;
	}
				
	/**
	 * Posted on ui once the worker has gone through its list, whether the items finished, failed
	 * or were cancelled.
	 */
	public interface DownloadFinishedListener {
		abstract public void onFinished(Downloader dl);
	}
				
	/**
	 * Every callback is posted on ui. onStart receives the one-based item number and the live
	 * list, and onFinished's flag is true only for the last item.
	 */
	public interface DownloadListener {
		abstract public void onDownloadCancelled(DownloadInfo info);
		abstract public void onErrored(DownloadInfo info, int error);
		abstract public void onFinished(DownloadInfo info, boolean lastDownload);
		abstract public void onStart(DownloadInfo info, int currentNum, List<DownloadInfo> infos);
		abstract public void onUpdate(DownloadInfo info, int percent);
	}
				
}
