/*
 * A plain data holder filled field by field by LS.parse. Only the directory flag is
 * package-private, so code outside the package reads it through isDirectory.
 */
package com.valdaza.apps.root.file;

/**
 * One line of an "ls -l" listing, as read by {@link LS}.
 */
public class FileInfo {

	/** The file's name, without its directory. */
	public String name;
	/** The full path: the listed directory plus the name, or the listed path itself. */
	public String path;
	/** The mode as ls shows it, with the type first, such as "drwxr-xr-x". */
	public String permissions;
	/** Owner and group names (or ids where the system has no name for them). */
	public String owner;
	public String group;
	/** Size in bytes; 0 for device files. */
	public long size;
	/** The modification date as ls prints it, such as "Dec 15 15:56" or "2024-01-31 10:02". */
	public String date;
	/** Where a symbolic link points, as stored in the link; null for other files. */
	public String linkTarget;

	boolean directory;

	/**
	 * True for a directory, and for a symbolic link that leads to one.
	 */
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * Reads the first mode character, so permissions must already be set, as LS.parse does, or
	 * this throws.
	 */
	public boolean isSymlink() {
		return permissions.charAt(0) == 'l';
	}
}
