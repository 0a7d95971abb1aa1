/*
 * copy() walks the source and target arrays in step on one WorkerThread. For each pair it renames
 * a target that exists, copies with the static copy, and reports through report, which shows a
 * failure toast before the listener runs. The static copy tries a plain copy first and falls back
 * to the root shell: RootCommands.cp for folders and Root.copy for files.
 */
package com.valdaza.file.manager.actions;

import android.content.Context;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.util.FileUtils;

import java.io.File;

/**
 * Copies one file to a file, or several files into a folder, on a worker thread. A target name
 * that already exists gets the copy name ("a - Copy.txt"). Where the app cannot write, the copy
 * goes through the root shell. The listener hears of each file on the calling thread.
 */
public class CopyFile {

	public interface OnCopiedFileListener {
		/**
		 * @param success true when the file was copied
		 * @param copiedTo the file that was written, with its copy name if it got one
		 */
		void OnCopiedFile(boolean success, File copiedTo);
	}

	private Context mContext;
	private File[] mSources;
	private File[] mTargets;
	private OnCopiedFileListener mListener;

	/**
	 * Copies a file or folder to the given target.
	 */
	public CopyFile(Context context, File source, File target) {
		mContext = context;
		mSources = new File[] { source };
		mTargets = new File[] { target };
	}

	/**
	 * Copies each file or folder into the given folder under its own name.
	 */
	public CopyFile(Context context, File[] sources, File folder) {
		mContext = context;
		mSources = sources;
		// Targets are fixed here; whether a name is taken is only decided later, by the existence
		// check in copy().
		mTargets = new File[sources.length];
		for (int i = 0; i < sources.length; i++) {
			mTargets[i] = new File(folder, sources[i].getName());
		}
	}

	public void setOnCopiedFileListener(OnCopiedFileListener listener) {
		mListener = listener;
	}

	/**
	 * Copies a file or folder, with the app's rights where it can write the target and as root
	 * otherwise.
	 */
	public static boolean copy(File source, File target) {
		// A plain copy is tried only when the source is readable and the target writable; a failed
		// plain copy also falls through to root.
		if (source.canRead() && FileUtils.canWrite(target)) {
			if (FileUtils.copy(source, target)) {
				return true;
			}
		}
		// Folders and files go to different root calls.
		if (source.isDirectory()) {
			return RootCommands.cp(source, target);
		}
		return Root.copy(source, target);
	}

	public void copy() {
		new WorkerThread(mContext) {
			@Override
			public void run() {
				for (int i = 0; i < mSources.length; i++) {
					File target = mTargets[i];
					// Checked on the worker thread just before each copy, so a file written
					// earlier in the same run also counts as existing.
					if (FileUtils.fileExists(target)) {
						target = FileUtils.getCopyName(target.getAbsolutePath(), Constants.COPY_NAME);
					}
					final boolean success = copy(mSources[i], target);
					// A final copy of the possibly renamed target, for the Runnable that runs
					// later on the calling thread.
					final File copiedTo = target;
					report(success, new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.OnCopiedFile(success, copiedTo);
							}
						}
					});
				}
			}
		}.start();
	}
}
