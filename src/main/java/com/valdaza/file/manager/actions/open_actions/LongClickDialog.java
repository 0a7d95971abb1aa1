/*
 * Builds the long-press menu for one file-list entry and carries out the action the user picks.
 * getListItems assembles maps of icon, title and FileAction in a fixed order, adding some entries
 * only for files, directories, archive types or files on external storage. getItems turns those
 * maps into dialog list items that carry their FileAction as data. create wraps the items in an
 * EasyDialog whose click handler switches on that action. Each action opens another dialog, hands
 * the file to the FileList's pending action buttons, or updates the FileList in place after a
 * success callback.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.actions.ChangeOwnership;
import com.valdaza.file.manager.actions.ChangePermissions;
import com.valdaza.file.manager.actions.DeleteFile;
import com.valdaza.file.manager.actions.FileAction;
import com.valdaza.file.manager.actions.FileProperties;
import com.valdaza.file.manager.actions.MoveFile;
import com.valdaza.file.manager.actions.RenameFile;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.CreateArchiveDialog;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LongClickDialog
{
	/**
	 * Map key for the FileAction of each entry; getListItems writes it and getItems reads it back,
	 * while "icon" and "title" are written as literals at both ends.
	 */
	private final static String KEY_ACTION = "action";

	/**
	 * Taken from the FileList in the constructor, so strings, drawables and child dialogs all use
	 * the list's context.
	 */
	private Context mContext;
	private FileList mFileList;
	/**
	 * The single entry every menu action works on.
	 */
	private FileInfo mFile;
	private int mDialogTheme;

	/**
	 * Uses EasyDialog.THEME_DEFAULT for the dialog theme.
	 */
	public LongClickDialog(FileList file_list, FileInfo file)
	{
		this(file_list, file, EasyDialog.THEME_DEFAULT);
	}

	public LongClickDialog(FileList file_list, FileInfo file, int dialog_theme)
	{
		mFileList = file_list;
		mContext = mFileList.mContext;
		mDialogTheme = dialog_theme;
		mFile = file;
	}
	
	/**
	 * Keeps the order of getListItems, which matters because the click handler in create looks
	 * items up by their index. The "icon" value is resolved either as a drawable resource id or as
	 * a ready Drawable; any other value leaves the icon null.
	 */
	private List<EasyDialog.ListItem> getItems()
	{
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		List<HashMap<String, Object>> list_items = getListItems();
		for (int i = 0; i < list_items.size(); i++)
		{
			final HashMap<String, Object> item = list_items.get(i);
			String label = (String) item.get("title");
			final FileAction data = (FileAction) item.get(KEY_ACTION);
			Drawable icon = null;
			Object o = item.get("icon");
			if (o instanceof Integer) {
				icon = mContext.getResources().getDrawable((Integer) o);
			} else if (o instanceof Drawable) {
				icon = (Drawable) o;
			}
			EasyDialog.ListItem list_item = new EasyDialog.ListItem(icon, label);
			// Storing the action on the item lets the click handler recover it from the clicked
			// index alone.
			list_item.data = data;
			items.add(list_item);
		}
		return items;
	}
	
	/**
	 * Entries come in this order: Open or Open dir, Copy, Delete, Move, Rename, Bookmark
	 * (directories), Send (files on external storage), Extract (archive types), Archive,
	 * Properties, Permissions, Ownership, Shortcut. For example, a ZIP file on external storage
	 * gets twelve entries: Open, Copy, Delete, Move, Rename, Send, Extract, Archive, Properties,
	 * Permissions, Ownership, Shortcut.
	 */
	private List<HashMap<String, Object>> getListItems()
	{
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// Any entry for which isFile is false gets Open_Dir, but Bookmark below checks isDirectory
		// separately, so an entry that is neither gets Open dir without Bookmark.
		if (mFile.isFile()) {
			HashMap<String, Object> open = new HashMap<String, Object>();
			// Stored as returned; getItems decides whether it is a resource id or a Drawable.
			open.put("icon", mFile.getFileIcon());
			open.put("title", mContext.getString(R.string.tb_open));
			open.put(KEY_ACTION, FileAction.Open_With);
			items.add(open);
		} else {
			HashMap<String, Object> open = new HashMap<String, Object>();
			open.put("icon", mFile.getFileIcon());
			open.put("title", mContext.getString(R.string.open));
			open.put(KEY_ACTION, FileAction.Open_Dir);
			items.add(open);
		}
		HashMap<String, Object> copy = new HashMap<String, Object>();
		copy.put("icon", R.drawable.tb_copy);
		copy.put("title", mContext.getString(R.string.tb_copy));
		copy.put(KEY_ACTION, FileAction.Copy);
		items.add(copy);
		HashMap<String, Object> delete = new HashMap<String, Object>();
		delete.put("icon", R.drawable.tb_delete);
		delete.put("title", mContext.getString(R.string.tb_delete));
		delete.put(KEY_ACTION, FileAction.Delete);
		items.add(delete);
		HashMap<String, Object> move = new HashMap<String, Object>();
		move.put("icon", R.drawable.tb_move);
		move.put("title", mContext.getString(R.string.tb_move));
		move.put(KEY_ACTION, FileAction.Move);
		items.add(move);
		HashMap<String, Object> rename = new HashMap<String, Object>();
		rename.put("icon", R.drawable.tb_rename);
		rename.put("title", mContext.getString(R.string.tb_rename));
		rename.put(KEY_ACTION, FileAction.Rename);
		items.add(rename);
		if (mFile.isDirectory()) {
			HashMap<String, Object> bookmark = new HashMap<String, Object>();
			bookmark.put("icon", R.drawable.tb_bookmark);
			bookmark.put("title", mContext.getString(R.string.bookmark));
			bookmark.put(KEY_ACTION, FileAction.Bookmark);
			items.add(bookmark);
		}
		// Send requires both a regular file and a location that FileUtils reports as external
		// storage.
		if (mFile.isFile() && FileUtils.isFileOnExternalStorage(mFile.getFile())) {
			HashMap<String, Object> send = new HashMap<String, Object>();
			send.put("icon", R.drawable.tb_send);
			send.put("title", mContext.getString(R.string.tb_send));
			send.put(KEY_ACTION, FileAction.Send);
			items.add(send);
		}
		final FileType.FileTypes current_type = mFile.getFileType();
		// Extract is offered only for these four archive types; every other type, directories
		// included, skips it.
		if (current_type == FileType.FileTypes.ZIP
				|| current_type == FileType.FileTypes.APK
				|| current_type == FileType.FileTypes.RAR
				|| current_type == FileType.FileTypes.TAR) {
			HashMap<String, Object> extract = new HashMap<String, Object>();
			extract.put("icon", R.drawable.tb_extract);
			extract.put("title", mContext.getString(R.string.extract));
			extract.put(KEY_ACTION, FileAction.Extract);
			items.add(extract);
		}
		HashMap<String, Object> archive = new HashMap<String, Object>();
		archive.put("icon", R.drawable.tb_compress);
		archive.put("title", mContext.getString(R.string.tb_archive));
		archive.put(KEY_ACTION, FileAction.Archive);
		items.add(archive);
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("icon", R.drawable.fb_properties);
		properties.put("title", mContext.getString(R.string.tb_properties));
		properties.put(KEY_ACTION, FileAction.Properties);
		items.add(properties);
		HashMap<String, Object> permissions = new HashMap<String, Object>();
		permissions.put("icon", R.drawable.tb_permissions);
		permissions.put("title", mContext.getString(R.string.tb_permissions));
		permissions.put(KEY_ACTION, FileAction.Set_Permissions);
		items.add(permissions);
		HashMap<String, Object> ownership = new HashMap<String, Object>();
		ownership.put("icon", R.drawable.tb_ownership);
		ownership.put("title", mContext.getString(R.string.tb_ownership));
		ownership.put(KEY_ACTION, FileAction.Set_Ownership);
		items.add(ownership);
		HashMap<String, Object> symlink = new HashMap<String, Object>();
		symlink.put("icon", R.drawable.tb_symlink);
		symlink.put("title", mContext.getString(R.string.tb_shortcut));
		symlink.put(KEY_ACTION, FileAction.Create_Shortcut);
		items.add(symlink);
		return items;
	}
	
	/**
	 * Only builds the dialog; the caller is responsible for showing it.
	 */
	public EasyDialog create()
	{
		// Captured by the click listener, so which indexes exactly the list the dialog displays.
		final List<EasyDialog.ListItem> items = getItems();
		return new EasyDialog.Builder(mContext, mDialogTheme)
		.setIcon(mFile.getFileIcon())
		.setTitle(mFile.getFilename())
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				FileAction data = (FileAction) items.get(which).data;
				switch (data) {
					case Properties:
						new FileProperties(mContext, mFile).showDialog();
						break;
					case Delete:
						DeleteFile delete_file = new DeleteFile(mFileList.mContext, mFile);
						delete_file.setOnDeleteListener(new DeleteFile.OnDeleteListener() {
							@Override
							public void OnDelete(boolean successful, File file) {
								if (successful)
								{
									// The row is removed only after a successful delete, matched
									// by absolute path.
									mFileList.deleteFileFromList(file.getAbsolutePath());
								}
							}
						});
						delete_file.askDelete();
						break;
					case Move:
						String[] move_buttons = new String[] {
								mContext.getString(R.string.paste),
								mContext.getString(R.string.db_cancel)
						};
						// Move, Copy, Extract and Create_Shortcut do no work here; they register
						// the file and action with the FileList along with a confirm label and a
						// cancel label, and the FileList performs the operation later.
						mFileList.setActionButtons(move_buttons, mFile, FileAction.Move);
						break;
					case Copy:
						String[] copy_buttons = new String[] {
								mContext.getString(R.string.paste),
								mContext.getString(R.string.db_cancel)
						};
						mFileList.setActionButtons(copy_buttons, mFile, FileAction.Copy);
						break;
					case Extract:
						String[] extract_buttons = new String[] {
								mContext.getString(R.string.extract),
								mContext.getString(R.string.db_cancel)
						};
						mFileList.setActionButtons(extract_buttons, mFile, FileAction.Extract);
						break;
					case Rename:
						RenameFile rename = new RenameFile(mFileList.mContext);
						rename.renameFile(mFile.getFile(), new MoveFile.OnMovedListener() {
							@Override
							public void OnMoved(MoveFile mf, boolean successful, File source, File target) {
								if (successful) {
									// When the move overwrote an existing target, no new row is
									// added for the target; the source row is removed in either
									// case.
									if (!mf.isOverwrite()) {
										mFileList.addFileToList(target.getAbsolutePath());
									}
									mFileList.deleteFileFromList(source.getAbsolutePath());
								}
							}
						});
						break;
					case Open_Dir:
						// Lists the directory's path in the same FileList instead of opening a new
						// view.
						mFileList.listFiles(mFile.getPath());
						break;
					case Open_With:
						// Goes straight to the app chooser for the file's MIME type, skipping any
						// default saved in the database.
						new OpenFileActions(mContext).openFileDialog(mFile).show();
						break;
					case Set_Permissions:
						ChangePermissions chmod = new ChangePermissions(mFileList.mContext, mFile);
						chmod.setOnPermissionChangeListener(new ChangePermissions.OnPermissionChangeListener() {
							@Override
							public void OnPermissionChange(FileInfo file, boolean successful, String perms) {
								if (successful) {
									// Updates the cached permissions on the FileInfo and redraws
									// the adapter instead of listing the directory again.
									file.setPermissions(perms);
									mFileList.mAdapter.notifyDataSetChanged();
								}
							}
						});
						chmod.showDialog();
						break;
					case Set_Ownership:
						new ChangeOwnership(mContext, mFile).showDialog();
						break;
					case Archive:
						// The archive is created from this single file in the directory the list
						// currently shows; on success its path is added to the list.
						CreateArchiveDialog archive = new CreateArchiveDialog(mFileList.mContext, mFileList.mPath, new File[] { mFile.getFile() });
						archive.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
							@Override
							public void OnArchiveCreated(boolean successful, File archive_file) {
								if (successful) {
									mFileList.addFileToList(archive_file.getAbsolutePath());
								}
							}
						});
						archive.show();
						break;
					case Create_Shortcut:
						String[] symlink_buttons = new String[] {
								mContext.getString(R.string.tb_create),
								mContext.getString(R.string.db_cancel)
						};
						mFileList.setActionButtons(symlink_buttons, mFile, FileAction.Create_Shortcut);
						break;
					case Send:
						new ShareFile(mContext, mFile.getFile()).share();
						break;
					case Bookmark:
						BookmarkList.addBookmark(mContext, mFile);
						// Confirms the bookmark with a long toast naming the file.
						Toast.makeText(mContext, mContext.getString(R.string.tst_added_to_bookmarks, mFile.getFilename()), Toast.LENGTH_LONG).show();
						break;
				}
				// Runs after every case, so the menu closes whichever action was picked; the
				// dialogs opened above stay on screen.
				dialog.dismiss();
			}
		})
		.create();
	}

}
