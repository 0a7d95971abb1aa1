/*
 * move() first checks every target. If any exists and the user has not agreed, it opens
 * askOverwrite and returns; yes there sets mOverwriteAllowed and calls move() again. The work then
 * runs on one WorkerThread: for each pair it notes whether the target exists, moves with the
 * static move, and reports. mOverwrite is shared between those Runnables and isOverwrite(): each
 * Runnable sets it just before calling the listener, so isOverwrite() answers for the current
 * report only while the listener runs.
 */
package com.valdaza.file.manager.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.List;

/**
 * Moves one file to a new path, or several files into a folder, on a worker thread. A target that
 * exists is replaced only after askOverwrite was answered yes; move() asks first when one does.
 * What the app cannot rename is moved through the root shell. The listener hears of each file on
 * the calling thread.
 */
public class MoveFile {

	public interface OnMovedListener {
		/**
		 * @param mf the task; isOverwrite() tells whether target replaced a file that existed
		 */
		void OnMoved(MoveFile mf, boolean successful, File source, File target);
	}

	private Context mContext;
	private File[] mSources;
	private File[] mTargets;
	private OnMovedListener mListener;
	/** The user agreed to replace existing targets. */
	private boolean mOverwriteAllowed;
	/** The target of the file being reported existed and was replaced. */
	private boolean mOverwrite;

	public MoveFile(Context context, File source, File target) {
		mContext = context;
		mSources = new File[] { source };
		mTargets = new File[] { target };
	}

	/**
	 * Moves each file into the folder under its own name.
	 */
	public MoveFile(Context context, List<FileInfo> files, File folder) {
		mContext = context;
		mSources = new File[files.size()];
		mTargets = new File[files.size()];
		// mSources and mTargets share indexes, and both hold files.size() entries.
		for (int i = 0; i < mSources.length; i++) {
			mSources[i] = files.get(i).getFile();
			mTargets[i] = new File(folder, mSources[i].getName());
		}
	}

	public void setOnMovedListener(OnMovedListener listener) {
		mListener = listener;
	}

	/**
	 * @return true when the target of the move being reported replaced an existing file, so it is
	 *         already in the lists
	 */
	public boolean isOverwrite() {
		return mOverwrite;
	}

	/**
	 * Asks whether existing targets are replaced; yes moves, no leaves everything as it is.
	 */
	public void askOverwrite() {
		String message = mTargets.length == 1
				? mContext.getString(R.string.act_ask_overwrite, mTargets[0].getName())
				: mContext.getString(R.string.act_ask_overwrite_multiple);
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.act_overwrite)
				.setMessage(message)
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mOverwriteAllowed = true;
						move();
					}
				})
				.setNegativeButton(R.string.db_no, null)
				.show();
	}

	public void move() {
		// Checked on the calling thread; when no target exists, no dialog is shown.
		if (!mOverwriteAllowed) {
			for (File target : mTargets) {
				if (FileUtils.fileExists(target)) {
					// One existing target is enough to ask about all of them, and no moves
					// nothing, not even the files without a conflict.
					askOverwrite();
					return;
				}
			}
		}
		new WorkerThread(mContext) {
			@Override
			public void run() {
				for (int i = 0; i < mSources.length; i++) {
					final File source = mSources[i];
					final File target = mTargets[i];
					// Read before the move, since after a successful move the target always
					// exists.
					final boolean overwrite = FileUtils.fileExists(target);
					final boolean success = move(source, target);
					report(success, new Runnable() {
						@Override
						public void run() {
							// Set on the calling thread right before the listener, so each report
							// sees its own value even though the moves have already run ahead.
							mOverwrite = overwrite;
							if (mListener != null) {
								mListener.OnMoved(MoveFile.this, success, source, target);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Moves source to target, replacing what is at target. A file moved onto itself stays.
	 */
	private static boolean move(File source, File target) {
		// Comparing absolute paths keeps the delete below from removing the source when it is also
		// the target.
		if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
			return false;
		}
		// An existing target is removed first with DeleteFile.delete, folders with all they hold;
		// if anything is left there, the move stops.
		if (FileUtils.fileExists(target) && !DeleteFile.delete(target)) {
			return false;
		}
		// renameTo works only within one filesystem and with the app's rights; when it fails,
		// RootCommands.mv tries.
		return source.renameTo(target) || RootCommands.mv(source, target);
	}
}
