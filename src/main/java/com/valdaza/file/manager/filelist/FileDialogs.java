/*
 * Builds three kinds of dialog on demand: a file picker and a folder picker, each hosting a
 * FileList browser, and a bookmarks list. Callers register listeners and an optional start path on
 * the instance, then call getDialog with one of the type constants. The start path falls back to
 * the sdcard path and is kept in the field, so later pickers from the same instance start there
 * too. In both pickers the back key goes to the FileList's own back handling instead of closing
 * the dialog, and the folder picker and bookmarks dialog report cancellation through
 * OnDialogCancelListener along with the dialog type.
 */
package com.valdaza.file.manager.filelist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.filelist.FileList.FileView;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarView;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

public class FileDialogs {

	public static final int
		D_PICK_FILE = 0,
		D_PICK_FOLDER = 1,
		D_BOOKMARKS = 2;

	private Context mContext;
	/**
	 * Start folder for the pickers; null until setPath is called or the first picker falls back to
	 * the sdcard path.
	 */
	private String mPath;

	/**
	 * Listeners read by anonymous handlers at event time (folder selection, cancel) see later
	 * changes, while those handed to FileList or BookmarkList during getDialog do not.
	 */
	private OnFolderSelectedListener mOnFolderSelectedListener;
	private OnBookmarkClickListener mOnBookmarkClickListener;
	private OnBookmarkLongClickListener mOnBookmarkLongClickListener;
	private OnDialogCancelListener mOnDialogCancelListener;
	private OnFileClickListener mOnFileClickListener;
	private OnFileListExitListener mOnFileListExitListener;

	public interface OnFolderSelectedListener {
		void OnFolderSelected(File selection);
	}

	public interface OnDialogCancelListener {
		void OnDialogCancel(DialogInterface d, int dialogType);
	}

	public FileDialogs(Context context) {
		mContext = context;
	}

	/**
	 * Creates the dialog of the given type.
	 * 
	 * @param type
	 *            D_PICK_FILE, D_PICK_FOLDER, D_BOOKMARKS
	 * @return the dialog, or null for an unknown type
	 */
	public Dialog getDialog(int type) {
		if (type == D_PICK_FILE) {
			final Dialog dialog = new Dialog(mContext, MainUtil.getDialogTheme());
			dialog.setContentView(R.layout.fb_filelist);
			dialog.setTitle(mContext.getString(R.string.dt_file_picker));
			// Not cancelable, so the back key cannot close this picker; the key listener below
			// hands back presses to the FileList.
			dialog.setCancelable(false);
			// The FileList is given the window's root view, whereas the folder picker gives it the
			// inflated layout's main view.
			final ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
			final FileList fileList = new FileList(mContext, content);
			if (mPath == null)
				mPath = Root.getSdcardPath();

			// Both pickers configure the browser identically: simple list, hidden files shown,
			// parent entry added, no storage bar, exploring disabled and a fixed toolbar item set;
			// build() runs before the first listFiles call.
			FileListPrefBuilder prefBuilder = new FileListPrefBuilder(fileList);
			prefBuilder.setFileView(FileView.SIMPLE_LISTVIEW);
			prefBuilder.setShowHiddenFiles(true);
			prefBuilder.setAddParentFolder(true);
			prefBuilder.setShowStorageBar(false);
			prefBuilder.setExploreFiles(false);
			prefBuilder.setOnBackPressedBehavior(Constants.EXIT_ON_SECOND_ATTEMPT);
			prefBuilder.setNavigationBarBrowsing(true);
			prefBuilder.setActionToolbarItems(new ToolbarItem[] {
					ToolbarItem.GO_HOME, ToolbarItem.UP_DIR,
					ToolbarItem.GO_BACK, ToolbarItem.GO_FRWD,
					ToolbarItem.SORT_TYPE, ToolbarItem.FILTER,
					ToolbarItem.BOOKMARKS, ToolbarItem.REFRESH,
					ToolbarItem.FILE_VIEW, ToolbarItem.EXIT });
			prefBuilder.build();

			if (mOnFileClickListener != null)
				fileList.setOnFileClickListener(mOnFileClickListener);
			if (mOnFileListExitListener != null)
				fileList.setOnFileListExitListener(mOnFileListExitListener);
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface di, int keyCode,
						KeyEvent event) {
					// Acts only on a key release that was not cancelled and returns true, so the
					// FileList handles back; the key-down event returns false and is left to the
					// dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
						fileList.onBackPressed();
						return true;
					}
					return false;
				}
			});

			fileList.listFiles(mPath);
			fileList.setToolbar(ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
			return dialog;
		} else if (type == D_PICK_FOLDER) {
			final View dialogLayout = View.inflate(mContext,R.layout.fb_filelist, null);
			final ViewGroup content = (ViewGroup) dialogLayout.
					findViewById(R.id.main);
			final FileList fileList = new FileList(mContext, content);
			FileListPrefBuilder prefBuilder = new FileListPrefBuilder(fileList);

			if (mPath == null)
				mPath = Root.getSdcardPath();
			// Here the layout is inflated up front and handed to an EasyDialog built with cancel,
			// back-key and two button handlers; the FileList is configured only after create().
			final Dialog alertDialog = new EasyDialog.Builder(mContext,
					EasyDialog.THEME_DEFAULT)
					.setOnCancelListener(new Dialog.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mOnDialogCancelListener != null)
								mOnDialogCancelListener.OnDialogCancel(dialog,
										type);
						}
					}).setOnKeyListener(new Dialog.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
											 KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_UP
									&& !event.isCanceled()) {
								fileList.onBackPressed();
								return true;
							}
							return false;
						}
					}).setView(dialogLayout)
					.setNegativeButton(R.string.db_cancel,
							new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.db_select,
							new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Reports the folder the FileList shows when Select is
									// pressed, not the start folder; starting at the sdcard path
									// and opening a subfolder named Music yields a File for that
									// subfolder.
									if (mOnFolderSelectedListener != null)
										mOnFolderSelectedListener
												.OnFolderSelected(new File(
														fileList.mPath));
									dialog.dismiss();
								}
							}).create();
			prefBuilder.setFileView(FileView.SIMPLE_LISTVIEW);
			prefBuilder.setShowHiddenFiles(true);
			prefBuilder.setAddParentFolder(true);
			prefBuilder.setShowStorageBar(false);
			prefBuilder.setExploreFiles(false);
			prefBuilder.setOnBackPressedBehavior(Constants.EXIT_ON_SECOND_ATTEMPT);
			prefBuilder.setNavigationBarBrowsing(true);
			prefBuilder.setActionToolbarItems(new ToolbarItem[] {
					ToolbarItem.GO_HOME, ToolbarItem.UP_DIR,
					ToolbarItem.GO_BACK, ToolbarItem.GO_FRWD,
					ToolbarItem.SORT_TYPE, ToolbarItem.FILTER,
					ToolbarItem.BOOKMARKS, ToolbarItem.REFRESH,
					ToolbarItem.FILE_VIEW, ToolbarItem.EXIT });
			prefBuilder.build();

			if (mOnFileClickListener != null) {
				fileList.setOnFileClickListener(mOnFileClickListener);
			}

			// In this picker, leaving the browser dismisses the dialog and is reported as a cancel
			// with type D_PICK_FOLDER; mOnFileListExitListener is not used here.
			fileList.setOnFileListExitListener(new OnFileListExitListener() {
				@Override
				public void onFileListExit() {
					alertDialog.dismiss();
					if (mOnDialogCancelListener != null)
						mOnDialogCancelListener.OnDialogCancel(
								alertDialog, type);
				}
			});

			fileList.listFiles(mPath);

			fileList.setToolbar(ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
			return alertDialog;
		} else if (type == D_BOOKMARKS) {
			final Dialog dialog = new Dialog(mContext, MainUtil.getDialogTheme());
			// The feature is requested before setContentView as Android requires, so the title set
			// below has no title bar to appear in.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.fb_bookmarks);
			dialog.setTitle(mContext.getString(R.string.tb_bookmark));
			dialog.setCancelable(true);
			final ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
			BookmarkList bookmarkList = new BookmarkList(mContext, content);

			if (mOnBookmarkClickListener != null)
				bookmarkList.setOnBookmarkClickListener(mOnBookmarkClickListener);
			if (mOnBookmarkLongClickListener != null)
				bookmarkList.setOnBookmarkLongClickListener(mOnBookmarkLongClickListener);
			// Cancelling dismisses the dialog first, then notifies the cancel listener with type
			// D_BOOKMARKS.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					di.dismiss();
					if (mOnDialogCancelListener != null) {
						mOnDialogCancelListener.OnDialogCancel(di, type);
					}
				}
			});
			return dialog;
		} else {
			// Any other type yields null, so callers must check the result before showing it.
			return null;
		}
	}

	public void setOnBookmarkClickListener(OnBookmarkClickListener l) {
		mOnBookmarkClickListener = l;
	}

	public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener l) {
		mOnBookmarkLongClickListener = l;
	}

	/**
	 * called when the folder picker or the bookmarks dialog is cancelled
	 */
	public void setOnDialogCancelListener(OnDialogCancelListener l) {
		mOnDialogCancelListener = l;
	}

	public void setOnFileClickListener(OnFileClickListener l) {
		mOnFileClickListener = l;
	}

	public void setOnFileListExitListener(OnFileListExitListener l) {
		mOnFileListExitListener = l;
	}

	/**
	 * set the listener object for the selected folder
	 */
	public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
		mOnFolderSelectedListener = listener;
	}

	/**
	 * only applies to D_PICK_FILE and D_PICK_FOLDER
	 */
	public FileDialogs setPath(String path) {
		// Returns this for chaining; passing null makes the next picker fall back to the sdcard
		// path.
		mPath = path;
		return this;
	}
}
