/*
 * Mutable holder for one list entry, filled field by field by FileLister and read by the
 * comparators (name, directory flag, size, extension and time). Nothing is computed here, so
 * keeping fields consistent, such as a size and its display string, is up to whoever fills them. A
 * new entry starts as Local, MISC, unselected and not a link, with every other field null or zero.
 * isFile is only the negation of the directory flag.
 */
package com.valdaza.file.manager.filelist;

import android.graphics.drawable.Drawable;

import com.valdaza.file.manager.util.FileType;

import java.io.File;

/**
 * One entry of a file list: a file or folder of the filesystem, or an entry inside a zip, rar or
 * tar archive (those have a path but no File). The ".." entry is a directory named "..".
 */
public class FileInfo {

	/**
	 * Where the entry comes from.
	 */
	public enum FileSource {
		/**
		 * Local entries have a File; Zip, Rar and Tar entries have only a path inside the archive.
		 */
		Local, Zip, Rar, Tar
	}

	/**
	 * FileLister overwrites this for archive entries, but not for the ".." entry of an archive
	 * listing, which stays Local.
	 */
	public FileSource fileSource = FileSource.Local;
	/**
	 * The entry's name exactly as the archive lists it (archive entries only).
	 */
	public String realPath;

	/**
	 * Null for archive entries and for any entry built from a path alone.
	 */
	private File mFile;
	/**
	 * For filesystem entries this is the absolute path; for archive entries it is the path inside
	 * the archive, and folder paths end in "/".
	 */
	private String mPath;
	private String mFilename;
	private String mExtension;
	/**
	 * Directories and entries that were never typed keep MISC.
	 */
	private FileType.FileTypes mFileType = FileType.FileTypes.MISC;
	private Drawable mFileIcon;
	private long mFileSize;
	private String mSizeStr;
	private String mDate;
	private long mLastModified;
	private String mPermissions;
	private String mUid, mGid;
	private boolean mIsDirectory;
	private boolean mIsSymlink;
	private String mSymlink;
	/**
	 * The lister never sets this; it stays false until the list marks the entry.
	 */
	private boolean mSelected;

	public FileInfo() {
	}

	public File getFile() {
		return mFile;
	}

	public void setFile(File file) {
		mFile = file;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	/**
	 * The extension without its dot, "" when there is none.
	 */
	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public FileType.FileTypes getFileType() {
		return mFileType;
	}

	public void setFileType(FileType.FileTypes fileType) {
		mFileType = fileType;
	}

	public Drawable getFileIcon() {
		return mFileIcon;
	}

	public void setFileIcon(Drawable fileIcon) {
		mFileIcon = fileIcon;
	}

	/**
	 * Size in bytes; 0 for directories.
	 */
	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	/**
	 * The size as shown in the list, such as "1.2 kB"; "" for directories.
	 */
	public String getSizeStr() {
		return mSizeStr;
	}

	public void setSizeStr(String sizeStr) {
		mSizeStr = sizeStr;
	}

	/**
	 * The modification date as shown in the list, in the date format of the preferences.
	 */
	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	/**
	 * The modification time in milliseconds, 0 when unknown; the date sort uses it.
	 */
	public long getLastModified() {
		return mLastModified;
	}

	public void setLastModified(long lastModified) {
		mLastModified = lastModified;
	}

	/**
	 * Permissions without the type character, such as "rwxr-xr-x".
	 */
	public String getPermissions() {
		return mPermissions;
	}

	public void setPermissions(String permissions) {
		mPermissions = permissions;
	}

	/**
	 * The owner's name (user), null when unknown.
	 */
	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	/**
	 * The owner's group name, null when unknown.
	 */
	public String getGid() {
		return mGid;
	}

	public void setGid(String gid) {
		mGid = gid;
	}

	public boolean isDirectory() {
		return mIsDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		mIsDirectory = isDirectory;
	}

	/**
	 * Every non-directory counts, including symlinks and archive files.
	 */
	public boolean isFile() {
		return !mIsDirectory;
	}

	public boolean isSymlink() {
		return mIsSymlink;
	}

	public void setSymlink(boolean isSymlink) {
		mIsSymlink = isSymlink;
	}

	/**
	 * The link target, null when the entry is no link.
	 */
	public String getSymlink() {
		return mSymlink;
	}

	/**
	 * This overload stores only the target and leaves the flag alone, so callers set both.
	 */
	public void setSymlink(String target) {
		mSymlink = target;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}
}
