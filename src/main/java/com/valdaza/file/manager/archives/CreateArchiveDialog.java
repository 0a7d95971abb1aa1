/*
 * Shows a dialog with a name field and a type radio group, prefilled from the files, and turns the
 * user's choice into an Archive in the target folder. create shows a modal progress dialog, runs
 * Archive.create on a new thread, and posts the result back through a Handler made on the calling
 * thread. There a failure shows a toast, and the listener, if one is set, gets the outcome and the
 * archive's file.
 */
package com.valdaza.file.manager.archives;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.IOException;

/**
 * Asks for the name and kind (zip, tar, tar.gz) of a new archive in folder, then makes it from
 * files on a worker thread.
 */
public class CreateArchiveDialog {

	private Context mContext;
	private String mFolder;
	private File[] mFiles;
	private Archive.OnArchiveCreatedListener mListener;

	public CreateArchiveDialog(Context context, String folder, File[] files) {
		mContext = context;
		mFolder = folder;
		mFiles = files;
	}

	public void setOnArchiveCreatedListener(Archive.OnArchiveCreatedListener listener) {
		mListener = listener;
	}

	/**
	 * The name starts as the single file's name without extension, or the folder's name.
	 */
	public EasyDialog show() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.open_create_archive, null);
		final EditText name = (EditText) view.findViewById(R.id.open_archive_name);
		final RadioGroup type = (RadioGroup) view.findViewById(R.id.open_archive_type);
		// With several files the name starts as the folder's name, so files in /sdcard/Pictures
		// give "Pictures".
		name.setText(mFiles.length == 1 ? FileUtils.getNameWithNoExtension(mFiles[0].getName())
				: new File(mFolder).getName());
		return new EasyDialog.Builder(mContext, MainUtil.getDialogTheme()).setTitle(R.string.open_dt_create_archive)
				.setIcon(R.drawable.tb_compress).setView(view)
				.setPositiveButton(R.string.tb_create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String archiveName = name.getText().toString().trim();
						// For an empty or blank name the handler returns without calling dismiss,
						// and nothing is created.
						if (archiveName.equals("")) {
							return;
						}
						dialog.dismiss();
						int checked = type.getCheckedRadioButtonId();
						// Any id other than the two tar buttons gives ZIP, including -1 when no
						// button is checked.
						Archive.Type archiveType = checked == R.id.open_archive_tar ? Archive.Type.TAR
								: checked == R.id.open_archive_tar_gz ? Archive.Type.TAR_GZ : Archive.Type.ZIP;
						// The extension comes from the type, so the name "backup" with TAR_GZ
						// becomes backup.tar.gz inside the folder.
						create(new Archive(new File(mFolder, archiveName + archiveType.extension), mFiles,
								archiveType));
					}
				}).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void create(final Archive archive) {
		final EasyDialog progress = new EasyDialog.Builder(mContext, MainUtil.getDialogTheme())
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(mContext.getString(R.string.open_compressing, archive.getFile().getName()))
				.setCancelable(false).setCanceledOnTouchOutside(false).show();
		// The Handler is made on the thread that calls create, the dialog click's thread, so the
		// result is handled on that thread.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					archive.create();
					success = true;
				} catch (IOException e) {
					Log.e("CreateArchiveDialog", "Failed creating " + archive.getFile(), e);
				}
				// A final copy is taken because the anonymous Runnable can only capture
				// effectively final locals.
				final boolean created = success;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (!created) {
							Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_LONG).show();
						}
						// The listener is read only when the result arrives, so a listener set
						// after show still gets the result.
						if (mListener != null) {
							mListener.OnArchiveCreated(created, archive.getFile());
						}
					}
				});
			}
		}.start();
	}
}
