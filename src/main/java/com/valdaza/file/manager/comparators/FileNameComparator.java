/*
 * Sort by name: compares file names without regard to case. The caller decides whether folders are
 * grouped ahead of files. The base comparator keeps ".." first and reverses only the name result
 * for descending.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

/**
 * Orders entries by name, ignoring case, optionally with all folders before all files. The ".."
 * entry always stays first.
 */
public class FileNameComparator extends FileInfoComparator {

	private final boolean mListFoldersFirst;

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC; folders stay first either way
	 */
	public FileNameComparator(String order, boolean listFoldersFirst) {
		super(order);
		mListFoldersFirst = listFoldersFirst;
	}

	@Override
	boolean listFoldersFirst() {
		return mListFoldersFirst;
	}

	@Override
	int compareEntries(FileInfo lhs, FileInfo rhs) {
		// "Apple" and "apple" compare as 0, so their relative order is left to the sort algorithm.
		return lhs.getFilename().compareToIgnoreCase(rhs.getFilename());
	}
}
