/*
 * Builds its layout in code as a bare FrameLayout handed to a DownloadListView, loads the list
 * once, and forwards pause, resume and destroy to that view.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jrummyapps.ui.R;

/**
 * The downloads screen: running downloads and the finished ones stored in the database, shown by a
 * {@link DownloadListView}.
 */
public class ManageDownloadsActivity extends Activity {

	private DownloadListView mDownloadListView;

	/** The list view registers its receiver when made, so only a resume after a pause loads again. */
	private boolean mPaused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.rummy__manage_downloads);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);
		mDownloadListView = new DownloadListView(this, container);
		mDownloadListView.load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume follows onCreate, where load already ran, so a false mPaused skips
		// it. The sequence create, resume, pause, resume forwards onResume once.
		if (mPaused) {
			mPaused = false;
			mDownloadListView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
		mDownloadListView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The list view is torn down before super.onDestroy, while the activity is still valid.
		mDownloadListView.onDestroy();
		super.onDestroy();
	}

}
