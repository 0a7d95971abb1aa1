/*
 * Shows a translucent yes/no dialog asking whether to stop the download tied to the notification
 * id passed in the launching intent's extras. Yes stops that downloader and removes its ongoing
 * notification; no, or cancelling the dialog, only closes the activity. If the lookup fails, a
 * toast says the download no longer exists and the downloads screen is opened instead.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.Downloader;
import com.jrummyapps.ui.R;

public class CancelDownloadActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate so the window is created translucent and
		// without a title, leaving only the dialog visible over the previous screen.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		super.onCreate(savedInstanceState);

		try {
			Bundle extras = getIntent().getExtras();
			int notificationId = extras.getInt(Downloader.Extras.NOTIFICATION_ID);
			final Downloader downloader = Downloader.getDownloaderById(notificationId);
			String filename = downloader.getCurrentDownloadInfo().getName();
			String message = getString(R.string.ask_cancel_download, filename);
			new EasyDialog.Builder(this)
					.setTitle(filename)
					.setMessage(message)
					.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CancelDownloadActivity.this.finish();
						}
					})
					.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloader.stopDownload();
							downloader.cancelOngoingNotification();
							CancelDownloadActivity.this.finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							CancelDownloadActivity.this.finish();
						}
					})
					.show();
		} catch (NullPointerException e) {
			// A null anywhere in the lookup chain, such as absent extras or a null downloader or
			// download info, lands here.
			Toast.makeText(getApplicationContext(), R.string.tst_download_no_longer_exists, Toast.LENGTH_LONG).show();
			try {
				startActivity(new Intent(this, ManageDownloadsActivity.class));
			} catch (ActivityNotFoundException e1) {
			}
			finish();
		}

	}

}
