/*
 * Carries out the toolbar actions for one FileList, which owns this helper and passes in its
 * context. Navigation calls go back into the list (listFiles, openPath, FileLoader), and the
 * dialogs write their choice back through the list's setters. The search runs as root on a worker
 * thread and posts its results back through a Handler. The multi-select actions all start from
 * getSelection, which stops them with a toast when nothing is selected. Most of them end
 * multi-select before their follow-up dialog or paste bar appears.
 */
package com.valdaza.file.manager.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.DeleteFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.CreateArchiveDialog;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.dialogs.DialogCustomizableUpgrade;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions of the toolbar items on one {@link FileList}: its dialogs (sort, view, search,
 * jump, bookmarks, new file) and the multi-select actions on the selected entries.
 */
public class ToolbarHelper {

	private FileList mFileList;
	private Context mContext;

	public ToolbarHelper(FileList fileList) {
		mFileList = fileList;
		// Every dialog and toast below uses the list's context.
		mContext = fileList.mContext;
	}

	public void goHome() {
		mFileList.listFiles(mFileList.mHomeDirectory);
	}

	/**
	 * The parent folder; inside an archive, one level up in the archive.
	 */
	public void upDir() {
		if (!mFileList.isBrowsingRegularFiles()) {
			mFileList.onBackPressed();
			return;
		}
		// For "/sdcard/Download" the parent is "/sdcard"; for "/" it is null and the button does
		// nothing.
		String parent = new File(mFileList.mPath).getParent();
		if (parent != null)
			mFileList.openPath(parent);
	}

	/**
	 * Lists the shown folder again at the same position, without adding to the history.
	 */
	public void refresh() {
		if (mFileList.isBrowsingRegularFiles()) {
			// The scroll position is saved first, so the reloaded listing can return to the same
			// place.
			mFileList.saveListViewLocation(mFileList.mPath);
			FileList.FileLoader loader = mFileList.new FileLoader(false, true);
			// A refresh is not a new visit, so Back and Forward history stay as they were.
			loader.setSaveHistory(false);
			loader.execute(mFileList.mPath);
		} else {
			// Inside an archive, the current path is opened again instead of reloading through
			// FileLoader.
			mFileList.openPath(mFileList.getCurrentPath());
		}
	}

	/**
	 * The sort types of FileSorter, in their order.
	 */
	public void showSortDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tbd_sort_by)
				.setSingleChoiceItems(R.array.tb_sort_type_labels, mFileList.mSortType.ordinal(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The row index is used directly as the enum ordinal, so the label
								// array must list the sort types in enum order. Otherwise the
								// wrong type is set.
								mFileList.setSortType(FileSorter.SortTypes.values()[which]);
							}
						})
				.show();
	}

	/**
	 * Detailed list, simple list or grid.
	 */
	public void showFileViewDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tbd_file_view)
				.setSingleChoiceItems(R.array.tb_file_view_labels, mFileList.mFileView.ordinal(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Same mapping as the sort dialog: the labels of
								// tb_file_view_labels must follow the order of FileList.FileView.
								mFileList.setFileView(FileList.FileView.values()[which]);
							}
						})
				.show();
	}

	/**
	 * Shows the filter bar, or hides it and shows every entry again.
	 */
	public void toggleFilter() {
		if (mFileList.mFilterLayout.getVisibility() == View.VISIBLE) {
			// Cleared while still visible, so the text watcher restores the whole listing.
			mFileList.mFilter.setText("");
			mFileList.mFilterLayout.setVisibility(View.GONE);
		} else {
			mFileList.mFilterLayout.setVisibility(View.VISIBLE);
			// Focus moves to the filter field so typing filters at once.
			mFileList.mFilter.requestFocus();
		}
	}

	/**
	 * Asks for a name and finds the files under the shown folder whose names contain it.
	 */
	public void showSearchDialog() {
		final EditText input = newInput(null);
		new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.tbd_search_title, mFileList.mPath))
				.setView(input)
				.setPositiveButton(R.string.tbi_search, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The folder is read when Search is pressed. The title showed the folder
						// as it was when the dialog opened.
						search(mFileList.mPath, input.getText().toString());
					}
				})
				.setNegativeButton(R.string.db_cancel, null)
				.show();
	}

	/**
	 * Runs find as root off the main thread and shows the paths found; a tap opens the found
	 * file's folder.
	 */
	private void search(final String path, final String name) {
		// The Handler is created on the calling thread, the UI thread for a dialog click, so the
		// results are posted back there from the worker thread.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				final List<String> paths = new ArrayList<String>();
				for (File file : RootCommands.find(RootUtils.getBusyboxUtil(mContext), true,
						false, path, "'*" + name + "*'")) {
					// Entries with an empty path are skipped, so they never show as blank rows.
					if (file.getPath().length() > 0)
						paths.add(file.getAbsolutePath());
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						showSearchResults(paths);
					}
				});
			}
		}.start();
	}

	private void showSearchResults(final List<String> paths) {
		if (paths.isEmpty()) {
			Toast.makeText(mContext, R.string.tst_no_files_found, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tbd_search_results)
				.setItems(paths.toArray(new String[paths.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The folder holding the match is listed, not the file itself:
								// "/sdcard/a/log.txt" lists "/sdcard/a".
								mFileList.listFiles(new File(paths.get(which)).getParent());
							}
						})
				.setNegativeButton(R.string.db_close, null)
				.show();
	}

	/**
	 * A typed path, or one picked with the folder picker.
	 */
	public void showJumpToDialog() {
		// The field starts with the current folder, so a nearby path needs only a small edit.
		final EditText input = newInput(mFileList.mPath);
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tbd_jump_to)
				.setView(input)
				.setPositiveButton(R.string.tbd_go, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						jumpTo(input.getText().toString());
					}
				})
				.setNeutralButton(R.string.tbd_browse, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picker opens at the current folder. Its choice goes through the same
						// existence check as a typed path.
						FileDialogs dialogs = new FileDialogs(mContext).setPath(mFileList.mPath);
						dialogs.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {
							@Override
							public void OnFolderSelected(File selection) {
								jumpTo(selection.getAbsolutePath());
							}
						});
						dialogs.getDialog(FileDialogs.D_PICK_FOLDER).show();
					}
				})
				.setNegativeButton(R.string.db_cancel, null)
				.show();
	}

	private void jumpTo(String path) {
		// A path that FileUtils.fileExists rejects is not listed; a long toast shows the path
		// instead.
		if (FileUtils.fileExists(path)) {
			mFileList.listFiles(path);
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.tst_no_such_dir, path),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The bookmarks dialog; a bookmark opens in this list.
	 */
	public void showBookmarks() {
		final Dialog[] dialog = new Dialog[1];
		FileDialogs dialogs = new FileDialogs(mContext);
		dialogs.setOnBookmarkClickListener(new OnBookmarkClickListener() {
			@Override
			public void onBookmarkClick(View v, String path) {
				dialog[0].dismiss();
				mFileList.listFiles(path);
			}
		});
		dialog[0] = dialogs.getDialog(FileDialogs.D_BOOKMARKS);
		dialog[0].show();
	}

	public void openPreferences() {
		mContext.startActivity(new Intent(mContext, RootBrowserPrefs.class));
	}

	public void showUpgrade() {
		// Without an Activity context the upgrade dialog cannot be shown, so nothing happens.
		if (mContext instanceof Activity)
			DialogCustomizableUpgrade.show((Activity) mContext);
	}

	public void openMoreGames() {
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(Constants.MAPLE_MEDIA_HOME_PAGE)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, R.string.tst_failed_load_activity, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks a name and creates an empty file or a folder of that name in the shown folder.
	 */
	public void showNewFileDialog() {
		final EditText input = newInput(null);
		input.setHint(R.string.tbd_name_hint);
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.tbd_new_title)
				.setView(input)
				.setPositiveButton(R.string.tbd_new_file, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// One field serves both buttons: positive makes a file, neutral a folder.
						createNew(input.getText().toString(), false);
					}
				})
				.setNeutralButton(R.string.tbd_new_folder, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						createNew(input.getText().toString(), true);
					}
				})
				.setNegativeButton(R.string.db_cancel, null)
				.show();
	}

	/**
	 * An empty name or a name that exists creates nothing. What the app can't create is created
	 * as root.
	 */
	private void createNew(String name, boolean folder) {
		if (name.length() == 0) {
			Toast.makeText(mContext, R.string.tst_enter_name, Toast.LENGTH_SHORT).show();
			return;
		}
		// The name is taken relative to the shown folder: "notes" in "/sdcard" becomes
		// "/sdcard/notes".
		File file = new File(mFileList.mPath, name);
		if (FileUtils.fileExists(file)) {
			Toast.makeText(mContext, mContext.getString(R.string.tst_file_exists, name),
					Toast.LENGTH_SHORT).show();
			return;
		}
		boolean created;
		// Through short-circuit evaluation, the root command runs only when the normal mkdir
		// returns false.
		if (folder)
			created = file.mkdir() || RootCommands.mkdir(file);
		else
			created = FileUtils.createNewFile(file, "")
					|| Root.executeAsRoot("touch \"" + file.getAbsolutePath() + "\"").success();
		if (created)
			mFileList.addFileToList(file.getAbsolutePath());
		else
			Toast.makeText(mContext, R.string.tst_operation_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The selected entries go to the paste bar; the user browses to the target folder and
	 * pastes. Multi-select ends.
	 */
	public void pasteSelected(boolean move) {
		List<FileInfo> selected = getSelection();
		if (selected == null)
			return;
		mFileList.mSelFiles = selected;
		// The selection is kept on this list and in a static field of RootBrowser, which every
		// list in the process can read.
		RootBrowser.sSelFiles = selected;
		// Multi-select ends before the paste buttons replace the toolbar actions; the chosen
		// FileAction decides whether a paste moves or copies.
		mFileList.setMultiSelMode(false);
		String[] buttons = new String[] {
				mContext.getString(R.string.paste),
				mContext.getString(R.string.db_cancel)
		};
		mFileList.setActionButtons(buttons, null,
				move ? FileAction.Move_Multiple : FileAction.Copy_Multiple);
	}

	public void deleteSelected() {
		List<FileInfo> selected = getSelection();
		if (selected == null)
			return;
		DeleteFile delete = new DeleteFile(mContext, selected);
		// The listener is set before askDelete and runs per file. Only files reported as deleted
		// leave the list; failed ones stay shown.
		delete.setOnDeleteListener(new DeleteFile.OnDeleteListener() {
			@Override
			public void OnDelete(boolean successful, File file) {
				if (successful)
					mFileList.deleteFileFromList(file.getAbsolutePath());
			}
		});
		mFileList.setMultiSelMode(false);
		delete.askDelete();
	}

	public void compressSelected() {
		List<FileInfo> selected = getSelection();
		if (selected == null)
			return;
		CreateArchiveDialog archive = new CreateArchiveDialog(mContext, mFileList.mPath,
				mFileList.getSelFiles());
		// A new archive is written in the shown folder and, on success, added to the list without
		// a reload.
		archive.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
			@Override
			public void OnArchiveCreated(boolean successful, File archiveFile) {
				if (successful)
					mFileList.addFileToList(archiveFile.getAbsolutePath());
			}
		});
		mFileList.setMultiSelMode(false);
		archive.show();
	}

	public void shareSelected() {
		List<FileInfo> selected = getSelection();
		if (selected == null)
			return;
		new ShareFile(mContext, mFileList.getSelFiles()).share();
		mFileList.setMultiSelMode(false);
	}

	/**
	 * @return the selected entries, or null (with a message) when none is selected
	 */
	private List<FileInfo> getSelection() {
		List<FileInfo> selected = mFileList.getSelectedFiles();
		if (selected.isEmpty()) {
			Toast.makeText(mContext, R.string.tst_no_selection, Toast.LENGTH_SHORT).show();
			// The null result tells each caller to return; the toast has already explained why.
			return null;
		}
		return selected;
	}

	private EditText newInput(String text) {
		EditText input = new EditText(mContext);
		// Single line, so the Enter key cannot put a line break into a path or name.
		input.setSingleLine(true);
		if (text != null)
			input.setText(text);
		return input;
	}
}
