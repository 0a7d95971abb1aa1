/*
 * Sort by date for file list entries. It supplies only the comparison of modification times; the
 * base comparator keeps ".." first and reverses the order for descending. Folders are mixed in
 * with files because listFoldersFirst is left false.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

/**
 * Orders entries by modification time. The ".." entry always stays first.
 */
public class FileDateComparator extends FileInfoComparator {

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	public FileDateComparator(String order) {
		super(order);
	}

	@Override
	int compareEntries(FileInfo lhs, FileInfo rhs) {
		// Long.compare returns -1, 0 or 1. Entries whose time is unknown carry 0, so they sort as
		// the oldest in ascending order.
		return Long.compare(lhs.getLastModified(), rhs.getLastModified());
	}
}
