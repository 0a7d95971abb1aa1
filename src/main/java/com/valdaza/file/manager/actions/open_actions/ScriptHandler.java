/*
 * Offers three choices for a script file: run it, open it as plain text through OpenFileActions,
 * or cancel. A run shows a modal progress dialog and executes the script with sh on a new thread.
 * It then posts back through a Handler made on the calling thread, which swaps the progress dialog
 * for one showing the output. The dialog theme is read once in the constructor and is used for
 * every dialog this instance shows.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.rootbrowser.R;

/**
 * Asks whether a shell script is run or opened as text. A run goes through the root shell when
 * su is there, otherwise through a plain shell, and its output is shown in a dialog.
 */
public class ScriptHandler {

	private Context mContext;
	private FileInfo mFile;
	private int mThemeId;

	public ScriptHandler(Context context, FileInfo file) {
		mContext = context;
		mFile = file;
		mThemeId = MainUtil.getDialogTheme();
	}

	public void showDialog() {
		new EasyDialog.Builder(mContext, mThemeId).setTitle(mFile.getFilename()).setIcon(mFile.getFileIcon())
				.setMessage(mContext.getString(R.string.open_dm_script, mFile.getFilename()))
				.setPositiveButton(R.string.open_run, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						runScript();
					}
				}).setNeutralButton(R.string.open_as_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new OpenFileActions(mContext).openFileDialog(mFile, "text/plain").show();
					}
				}).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Runs the script on a worker thread; stderr is joined to stdout so error messages show too.
	 */
	private void runScript() {
		final EasyDialog progress = new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.please_wait)
				.setIndeterminateProgress(mContext.getString(R.string.open_running, mFile.getFilename()))
				.setCancelable(false).setCanceledOnTouchOutside(false).show();
		// The Handler is created on the thread that calls runScript, which is a dialog click's
		// thread, so the posted Runnable runs back on that thread.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				// Each single quote in the path becomes '\'' (close the quote, add an escaped
				// quote, reopen), so /sdcard/it's.sh stays one argument: sh '/sdcard/it'\''s.sh'
				// 2>&1.
				String command = "sh '" + mFile.getPath().replace("'", "'\\''") + "' 2>&1";
				Shell.CommandResult result = Root.isRooted(mContext) ? Root.executeAsRoot(command)
						: Root.execute(command);
				// A null result, a null stdout and output that is only whitespace all show the
				// no-output string instead of an empty message.
				final String output = result == null || result.stdout == null || result.stdout.trim().equals("")
						? mContext.getString(R.string.open_no_output) : result.stdout;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						new EasyDialog.Builder(mContext, mThemeId).setTitle(R.string.open_dt_script_output)
								.setIcon(mFile.getFileIcon()).setMessage(output)
								.setPositiveButton(R.string.db_close, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				});
			}
		}.start();
	}
}
