/*
 * Shows the file's current uid and gid in two fields. On OK, it checks that both are non-empty and
 * then runs RootCommands.chown on a WorkerThread, off the UI thread. The FileInfo gets the new
 * owner and group only inside the Runnable handed to report, and only when the command returned
 * success.
 */
package com.valdaza.file.manager.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.filelist.FileInfo;
import com.jrummyapps.rootbrowser.R;

/**
 * A dialog of the owner and the group of a file (names or numbers). OK sets them with chown as
 * root and, when that succeeds, in the FileInfo the list shows.
 */
public class ChangeOwnership {

	private Context mContext;
	private FileInfo mFile;

	public ChangeOwnership(Context context, FileInfo file) {
		mContext = context;
		mFile = file;
	}

	public void showDialog() {
		// The view is inflated with a null parent because AlertDialog supplies the container
		// through setView.
		View view = LayoutInflater.from(mContext).inflate(R.layout.fb_action_ownership, null);
		final EditText owner = (EditText) view.findViewById(R.id.act_owner_input);
		final EditText group = (EditText) view.findViewById(R.id.act_group_input);
		owner.setText(mFile.getUid());
		group.setText(mFile.getGid());
		new AlertDialog.Builder(mContext)
				.setIcon(mFile.getFileIcon())
				.setTitle(mFile.getFilename())
				.setView(view)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String o = owner.getText().toString().trim();
						String g = group.getText().toString().trim();
						// An empty field only shows a toast and nothing is applied. Any other text
						// goes to chown trimmed but otherwise as typed.
						if (o.length() == 0 || g.length() == 0) {
							Toast.makeText(mContext, R.string.act_invalid_owner, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						chown(o, g);
					}
				})
				.setNegativeButton(R.string.db_cancel, null)
				.show();
	}

	/**
	 * Sets owner and group on a worker thread.
	 */
	public void chown(final String owner, final String group) {
		new WorkerThread(mContext) {
			@Override
			public void run() {
				final boolean success = RootCommands.chown(mFile.getFile().getAbsolutePath(),
						owner, group);
				report(success, new Runnable() {
					@Override
					public void run() {
						// After a failed chown the FileInfo keeps its old owner and group, so the
						// list does not show values the file lacks.
						if (success) {
							mFile.setUid(owner);
							mFile.setGid(group);
						}
					}
				});
			}
		}.start();
	}
}
