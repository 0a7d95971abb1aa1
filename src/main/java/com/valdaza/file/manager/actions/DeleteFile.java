/*
 * askDelete shows a yes/no dialog whose yes runs delete(); delete() can also be called directly to
 * skip the question. delete() removes each file in turn on one WorkerThread with the static
 * delete. The static delete first removes what it can, bottom-up, with the app's rights and hands
 * whatever is left to RootCommands.rm. Each result goes through report, so a failure shows a toast
 * before the listener hears of it.
 */
package com.valdaza.file.manager.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.filelist.FileInfo;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes files and folders (folders with all they hold) on a worker thread, after the user
 * confirms with askDelete. A symbolic link is removed itself, never what it points to. What the
 * app cannot delete is deleted through the root shell. The listener hears of each file on the
 * calling thread.
 */
public class DeleteFile {

	public interface OnDeleteListener {
		void OnDelete(boolean successful, File file);
	}

	private Context mContext;
	/**
	 * Only the File of each FileInfo is kept, in the order given, and files are deleted in that
	 * order.
	 */
	private List<File> mFiles = new ArrayList<File>();
	private OnDeleteListener mListener;

	public DeleteFile(Context context, FileInfo file) {
		mContext = context;
		mFiles.add(file.getFile());
	}

	public DeleteFile(Context context, List<FileInfo> files) {
		mContext = context;
		for (FileInfo file : files) {
			mFiles.add(file.getFile());
		}
	}

	public void setOnDeleteListener(OnDeleteListener listener) {
		mListener = listener;
	}

	/**
	 * Asks the user to confirm, then deletes.
	 */
	public void askDelete() {
		// A single file is named in the question; several are only counted.
		String message = mFiles.size() == 1
				? mContext.getString(R.string.act_ask_delete, mFiles.get(0).getName())
				: mContext.getString(R.string.act_ask_delete_multiple, mFiles.size());
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tb_delete)
				.setMessage(message)
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				})
				.setNegativeButton(R.string.db_no, null)
				.show();
	}

	public void delete() {
		new WorkerThread(mContext) {
			@Override
			public void run() {
				for (final File file : mFiles) {
					final boolean success = delete(file);
					report(success, new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.OnDelete(success, file);
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Deletes a file, a link or a folder with its content, as root when the app can't.
	 *
	 * @return true when nothing is left at the path
	 */
	public static boolean delete(File file) {
		// Children go before their folder because File.delete fails on a folder that is not empty;
		// failures here are ignored, and the existence check below decides.
		deleteTree(file);
		// Root is called only for what the app could not remove.
		if (exists(file)) {
			RootCommands.rm(file);
		}
		// Success is judged by what remains at the path, not by what rm returned.
		return !exists(file);
	}

	private static boolean exists(File file) {
		// With NOFOLLOW_LINKS a link whose target is gone still counts as present, so it is still
		// removed.
		return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	private static void deleteTree(File file) {
		// A link to a folder is not a directory here, so the walk never enters the link's target
		// and only the link itself is deleted.
		if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			File[] children = file.listFiles();
			// listFiles gives null for a folder that can't be read; the folder's own delete is
			// still tried, and whatever stays is left for root.
			if (children != null) {
				for (File child : children) {
					deleteTree(child);
				}
			}
		}
		file.delete();
	}
}
