/*
 * Subclasses supply run() and call report once per result. Each call posts one Runnable, so
 * results reach the calling thread in the order they were reported.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jrummyapps.rootbrowser.R;

/**
 * The worker thread of a file action. Made on the calling thread, it hands each result of its
 * work back to that thread with {@link #report}.
 */
abstract class WorkerThread extends Thread {

	private final Context mContext;
	/**
	 * Handler() binds to the Looper of the thread that builds this object, so a WorkerThread must
	 * be made on a thread that has one, such as the main thread.
	 */
	private final Handler mHandler = new Handler();

	WorkerThread(Context context) {
		mContext = context;
	}

	/**
	 * On the calling thread: shows tst_operation_failed when the work failed, then runs then.
	 */
	void report(final boolean success, final Runnable then) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!success) {
					Toast.makeText(mContext, R.string.tst_operation_failed,
							Toast.LENGTH_SHORT).show();
				}
				// then runs whatever the result, after any toast, so listeners hear of failures
				// too.
				then.run();
			}
		});
	}
}
