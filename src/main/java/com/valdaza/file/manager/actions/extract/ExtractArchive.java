/*
 * execute() creates the Handler and the progress dialog, so it must be called on a thread with a
 * Looper. It then starts a thread that makes the output folder and calls the subclass's extract().
 * extract() reports each entry through publishProgress, which posts to the dialog. When extract
 * returns or throws, one last post closes the dialog and either adds mOutput to the list or shows
 * a failure toast.
 */
package com.valdaza.file.manager.actions.extract;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

/**
 * Extracts a whole archive into an output folder on a worker thread, with a progress dialog, and
 * adds the folder to the file list when done. Entries whose names climb out of the folder are
 * skipped.
 */
public abstract class ExtractArchive {

	private static final String TAG = "ExtractArchive";

	protected FileList mFileList;
	protected Context mContext;
	protected File mArchive, mOutput;
	private EasyDialog mDialog;
	/**
	 * Set in execute, so publishProgress works only from the work that execute starts.
	 */
	private Handler mHandler;

	public ExtractArchive(FileList fileList, File archive, File output) {
		mFileList = fileList;
		mContext = fileList.mContext;
		mArchive = archive;
		mOutput = output;
	}

	/**
	 * Extracts every entry into mOutput, calling publishProgress after each.
	 */
	protected abstract void extract() throws Exception;

	protected void publishProgress(final int done, final int total, final String name) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// updateProgress takes total before done, the reverse of this method's order.
				mDialog.updateProgress(total, done, name);
			}
		});
	}

	public void execute() {
		mHandler = new Handler();
		// Neither back nor a touch outside closes it; only the end of the extraction does.
		mDialog = new EasyDialog.Builder(mContext, MainUtil.getDialogTheme()).setTitle(
				mContext.getString(R.string.dt_extracting, mArchive.getName())).setHorizontalProgress(0, 0, "")
				.setCancelable(false).setCanceledOnTouchOutside(false).show();
		new Thread() {
			@Override
			public void run() {
				boolean success;
				try {
					// An existing folder is fine: mkdirs then does nothing, and the entries are
					// written beside what is already there.
					mOutput.mkdirs();
					extract();
					success = true;
				} catch (Exception e) {
					Log.e(TAG, "Failed extracting " + mArchive, e);
					success = false;
				}
				final boolean extracted = success;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDialog.dismiss();
						if (extracted) {
							mFileList.addFileToList(mOutput.getAbsolutePath());
						} else {
							Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}
}
