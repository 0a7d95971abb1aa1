/*
 * Sort by type: always groups folders ahead of files, then compares extensions without regard to
 * case. Folders carry an empty extension, so they tie with each other. The base comparator keeps
 * ".." first and reverses only the extension result for descending.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

/**
 * Orders entries by extension, ignoring case, with folders before files in either order. The ".."
 * entry always stays first.
 */
public class FileTypeComparator extends FileInfoComparator {

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	public FileTypeComparator(String order) {
		super(order);
	}

	@Override
	boolean listFoldersFirst() {
		return true;
	}

	@Override
	int compareEntries(FileInfo lhs, FileInfo rhs) {
		return extension(lhs).compareToIgnoreCase(extension(rhs));
	}

	/**
	 * Archive entries may carry no extension; they count as having none.
	 */
	private static String extension(FileInfo file) {
		// Mapping null to "" keeps compareToIgnoreCase from being called with null. An
		// extensionless file then sorts before "apk" in ascending order, because the empty string
		// compares lowest.
		return file.getExtension() == null ? "" : file.getExtension();
	}
}
