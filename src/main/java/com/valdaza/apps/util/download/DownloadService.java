/*
 * Started service that turns each start intent carrying a download list into its own Downloader,
 * configured from the intent's extras, and starts it. mRunning counts the downloaders that have
 * not finished. Each one's finish listener decrements it, and the service stops itself when it
 * reaches zero. An intent without a list only stops the service when nothing is running.
 */
package com.valdaza.apps.util.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Runs the downloads a {@link Downloader} hands over with {@link Downloader#sendToService}, with the
 * settings it sends along, and stops once all its downloaders are done.
 */
public class DownloadService extends Service {

	public static final String EXTRA_DOWNLOAD_LIST = "com.valdaza.apps.EXTRA_DOWNLOAD_LIST";
	public static final String EXTRA_CANCEL_DOWNLOAD_INTENT = "com.valdaza.apps.CANCEL_DOWNLOAD_INTENT";
	public static final String EXTRA_FINISH_DOWNLOAD_INTENT = "com.valdaza.apps.FINISH_DOWNLOAD_INTENT";
	public static final String EXTRA_CONNECTION_TIMEOUT = "com.valdaza.apps.CONNECTION_TIMEOUT";
	public static final String EXTRA_MAX_RETRIES = "com.valdaza.apps.MAX_RETRIES";
	public static final String EXTRA_SEND_BROADCASTS = "com.valdaza.apps.SEND_BROADCASTS";
	public static final String EXTRA_SHOW_NOTIFICATION_PROGRESS = "com.valdaza.apps.SHOW_NOTIFICATION_PROGRESS";
	public static final String EXTRA_STORE_IN_DATABASE = "com.valdaza.apps.STORE_IN_DATABASE";

	private int mRunning;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || !intent.hasExtra(EXTRA_DOWNLOAD_LIST)) {
			if (mRunning == 0) {
				// stopSelf(startId) stops the service only if no newer start request has arrived
				// since, so a list sent meanwhile still runs.
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		ArrayList<DownloadInfo> downloads = intent.getParcelableArrayListExtra(EXTRA_DOWNLOAD_LIST);
		Downloader downloader = new Downloader(downloads);
		downloader.setConnectionTimeout(intent.getIntExtra(EXTRA_CONNECTION_TIMEOUT, Downloader.DEFAULT_CONNECTION_TIMEOUT));
		downloader.setMaxRetries(intent.getIntExtra(EXTRA_MAX_RETRIES, Downloader.DEFAULT_MAX_RETRIES));
		// Notifications, broadcasts and database storage default to on when the sender leaves out
		// the extra.
		if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION_PROGRESS, true)) {
			downloader.showStatusbarNotifications(this, intent.getParcelableExtra(EXTRA_FINISH_DOWNLOAD_INTENT),
					intent.getParcelableExtra(EXTRA_CANCEL_DOWNLOAD_INTENT));
		}
		if (intent.getBooleanExtra(EXTRA_SEND_BROADCASTS, true)) {
			downloader.sendBroadcastsWith(this);
		}
		if (intent.getBooleanExtra(EXTRA_STORE_IN_DATABASE, true)) {
			downloader.storeDownloadsInDatabase(this);
		}
		downloader.setDownloadFinishedListener(new Downloader.DownloadFinishedListener() {

			@Override
			public void onFinished(Downloader dl) {
				mRunning--;
				if (mRunning == 0) {
					// This plain stopSelf stops the service regardless of which start ids came
					// before.
					stopSelf();
				}
			}

		});
		// The count is raised before download() starts, so a listener that fires right away cannot
		// bring mRunning to zero early.
		mRunning++;
		downloader.download();
		return START_NOT_STICKY;
	}

}
