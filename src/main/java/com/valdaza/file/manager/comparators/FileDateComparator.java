package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

/**
 * Orders entries by modification time. The ".." entry always stays first.
 */
public class FileDateComparator implements Comparator<FileInfo> {

	private final boolean mDescending;

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	public FileDateComparator(String order) {
		mDescending = FileSorter.DESC.equals(order);
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		if (lhs.getFilename().equals("..")) {
			return rhs.getFilename().equals("..") ? 0 : -1;
		} else if (rhs.getFilename().equals("..")) {
			return 1;
		}
		int result = Long.compare(lhs.getLastModified(), rhs.getLastModified());
		return mDescending ? -result : result;
	}
}
