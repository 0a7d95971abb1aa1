/*
 * create() settles the link's name on the calling thread, then makes the link as root on a
 * WorkerThread. On success it adds the link's path to the FileList, back on the calling thread.
 * The FileList's mContext serves as the worker's Context, for the failure toast.
 */
package com.valdaza.file.manager.actions;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileUtils;

import java.io.File;

/**
 * Creates a symbolic link to a file in the folder of a FileList and shows it in the list. When
 * the link's name is taken (a link made beside its file), the link gets the shortcut name, such as
 * "a - Shortcut.txt".
 */
public class Shortcut {

	private FileList mFileList;
	private File mFile;
	private File mLink;

	/**
	 * @param fileList the list that shows the link once made
	 * @param file the file the link points to
	 * @param link the path of the link
	 */
	public Shortcut(FileList fileList, File file, File link) {
		mFileList = fileList;
		mFile = file;
		mLink = link;
	}

	public void create() {
		if (FileUtils.fileExists(mLink)) {
			// mLink is replaced, so the path added to the list below is the renamed one.
			mLink = FileUtils.getCopyName(mLink.getAbsolutePath(), Constants.SYMLINK_NAME);
		}
		new WorkerThread(mFileList.mContext) {
			@Override
			public void run() {
				final boolean success = RootCommands.symlink(mFile, mLink);
				report(success, new Runnable() {
					@Override
					public void run() {
						// On failure, report has already shown the toast and the list is left as
						// it is.
						if (success) {
							mFileList.addFileToList(mLink.getAbsolutePath());
						}
					}
				});
			}
		}.start();
	}
}
