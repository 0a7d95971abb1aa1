/*
 * Sort by size: always groups folders ahead of files, then compares byte counts. Directories carry
 * size 0, so folders compare equal among themselves and their order is left to the sort.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

/**
 * Orders entries by size in bytes, with folders before files in either order. The ".." entry
 * always stays first.
 */
public class FileSizeComparator extends FileInfoComparator {

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	public FileSizeComparator(String order) {
		super(order);
	}

	@Override
	boolean listFoldersFirst() {
		// Fixed to true, so folders, which all carry size 0, never mix with zero-byte files.
		return true;
	}

	@Override
	int compareEntries(FileInfo lhs, FileInfo rhs) {
		return Long.compare(lhs.getFileSize(), rhs.getFileSize());
	}
}
