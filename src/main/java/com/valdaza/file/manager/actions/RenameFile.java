/*
 * renameFile builds a one-line text field holding the current name and shows it in an OK/Cancel
 * dialog. On OK it hands a MoveFile, bound for the same folder, the given listener and starts it.
 * All checks on the name happen in the click handler. The overwrite question and the worker thread
 * come from MoveFile.move.
 */
package com.valdaza.file.manager.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

/**
 * Asks for a new name and moves the file to it in the same folder through MoveFile, asking before
 * it replaces a file of that name. An empty name is refused with a message.
 */
public class RenameFile {

	private Context mContext;

	public RenameFile(Context context) {
		mContext = context;
	}

	public void renameFile(final File file, final MoveFile.OnMovedListener listener) {
		final EditText input = new EditText(mContext);
		input.setId(R.id.act_rename_input);
		input.setSingleLine(true);
		input.setText(file.getName());
		// The name is selected up to its extension, so typing replaces the name only.
		String name = FileUtils.getNameWithNoExtension(file.getName());
		// When getNameWithNoExtension gives an empty string, the whole name is selected instead of
		// nothing.
		input.setSelection(0, name.length() > 0 ? name.length() : file.getName().length());
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tb_rename)
				.setView(input)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces are dropped before any check.
						String newName = input.getText().toString().trim();
						// A slash would place the file in another folder, so such names are
						// refused the same way as empty ones.
						if (newName.length() == 0 || newName.contains("/")) {
							Toast.makeText(mContext, R.string.act_invalid_name, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// An unchanged name closes the dialog with no move, and so without the
						// failure toast that MoveFile gives for a file moved onto itself.
						if (newName.equals(file.getName())) {
							return;
						}
						MoveFile move = new MoveFile(mContext, file,
								new File(file.getParentFile(), newName));
						move.setOnMovedListener(listener);
						move.move();
					}
				})
				.setNegativeButton(R.string.db_cancel, null)
				.show();
	}
}
