package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

/**
 * Orders entries by name, ignoring case, optionally with all folders before all files. The ".."
 * entry always stays first.
 */
public class FileNameComparator implements Comparator<FileInfo> {

	private final boolean mDescending;
	private final boolean mListFoldersFirst;

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC; folders stay first either way
	 */
	public FileNameComparator(String order, boolean listFoldersFirst) {
		mDescending = FileSorter.DESC.equals(order);
		mListFoldersFirst = listFoldersFirst;
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		if (lhs.getFilename().equals("..")) {
			return rhs.getFilename().equals("..") ? 0 : -1;
		} else if (rhs.getFilename().equals("..")) {
			return 1;
		}
		if (mListFoldersFirst && lhs.isDirectory() != rhs.isDirectory()) {
			return lhs.isDirectory() ? -1 : 1;
		}
		int result = lhs.getFilename().compareToIgnoreCase(rhs.getFilename());
		return mDescending ? -result : result;
	}
}
