package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

/**
 * Orders entries by size in bytes, with folders (which have no size) before files in either
 * order. The ".." entry always stays first.
 */
public class FileSizeComparator implements Comparator<FileInfo> {

	private final boolean mDescending;

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	public FileSizeComparator(String order) {
		mDescending = FileSorter.DESC.equals(order);
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		if (lhs.getFilename().equals("..")) {
			return rhs.getFilename().equals("..") ? 0 : -1;
		} else if (rhs.getFilename().equals("..")) {
			return 1;
		}
		if (lhs.isDirectory() != rhs.isDirectory()) {
			return lhs.isDirectory() ? -1 : 1;
		}
		int result = Long.compare(lhs.getFileSize(), rhs.getFileSize());
		return mDescending ? -result : result;
	}
}
