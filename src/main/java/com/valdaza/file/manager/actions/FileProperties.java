/*
 * showDialog inflates the properties layout, fills every row from the FileInfo at once, and opens
 * the dialog. For a folder, the size row shows a loading text until a background thread sums the
 * folder with getFolderSize. The thread posts the result back through a Handler made on the
 * calling thread. Permissions also show their octal form, taken from ChangePermissions.toOctal.
 */
package com.valdaza.file.manager.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MimeType;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * Shows a dialog with the name, path, type, size, modification date, permissions, owner and group
 * of a file, and the target of a symbolic link. A folder's size is the sum of what it holds,
 * counted on a worker thread.
 */
public class FileProperties {

	private Context mContext;
	private FileInfo mFile;

	public FileProperties(Context context, FileInfo file) {
		mContext = context;
		mFile = file;
	}

	private String formatSize(long bytes) {
		// The readable size and the exact byte count are both passed to act_size_bytes.
		return mContext.getString(R.string.act_size_bytes,
				Formatter.formatFileSize(mContext, bytes), bytes);
	}

	/**
	 * Adds up the sizes of the files in a folder and its subfolders; links are not followed.
	 */
	private static long getFolderSize(File folder) {
		// Recursion goes only into real subfolders; anything else, links included, adds its own
		// length().
		long size = 0;
		File[] children = folder.listFiles();
		// A folder that can't be read lists as null and adds 0, so the total counts only what
		// could be listed.
		if (children != null) {
			for (File child : children) {
				if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
					size += getFolderSize(child);
				} else {
					size += child.length();
				}
			}
		}
		return size;
	}

	public void showDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.fb_action_properties, null);
		String type;
		if (mFile.isDirectory()) {
			type = mContext.getString(R.string.act_folder);
		} else {
			type = MimeType.getMimeType(mFile.getFilename());
			// A null type from MimeType shows as the unknown-type text.
			if (type == null) {
				type = mContext.getString(R.string.act_unknown_type);
			}
		}
		String perms = mFile.getPermissions();
		// The length check keeps toOctal from getting a short string; such permissions are shown
		// as they are, without the octal part, and a valid one reads like "rw-r----- (640)".
		if (perms != null && perms.length() >= 9) {
			perms += " (" + ChangePermissions.toOctal(perms) + ")";
		}
		((TextView) view.findViewById(R.id.act_prop_name)).setText(mFile.getFilename());
		((TextView) view.findViewById(R.id.act_prop_path)).setText(mFile.getPath());
		((TextView) view.findViewById(R.id.act_prop_type)).setText(type);
		((TextView) view.findViewById(R.id.act_prop_modified)).setText(mFile.getDate());
		((TextView) view.findViewById(R.id.act_prop_permissions)).setText(perms);
		((TextView) view.findViewById(R.id.act_prop_owner)).setText(mFile.getUid());
		((TextView) view.findViewById(R.id.act_prop_group)).setText(mFile.getGid());
		if (mFile.isSymlink()) {
			((TextView) view.findViewById(R.id.act_prop_link)).setText(mFile.getSymlink());
		} else {
			// The whole link row is hidden, not just its value.
			view.findViewById(R.id.act_prop_link_row).setVisibility(View.GONE);
		}
		final TextView size = (TextView) view.findViewById(R.id.act_prop_size);
		if (mFile.isDirectory()) {
			size.setText(R.string.loading);
			// Made on the calling thread, so the post below runs there, where the TextView may be
			// changed.
			final Handler handler = new Handler();
			// A plain Thread, not a WorkerThread, since the count has no success or failure to
			// report.
			new Thread() {
				@Override
				public void run() {
					final long bytes = getFolderSize(mFile.getFile());
					handler.post(new Runnable() {
						@Override
						public void run() {
							size.setText(formatSize(bytes));
						}
					});
				}
			}.start();
		} else {
			// Files use the size the FileInfo already holds, so nothing is read from disk here.
			size.setText(formatSize(mFile.getFileSize()));
		}
		new AlertDialog.Builder(mContext)
				.setIcon(mFile.getFileIcon())
				.setTitle(R.string.tb_properties)
				.setView(view)
				.setPositiveButton(R.string.db_close, null)
				.show();
	}
}
