package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

/**
 * Orders entries by extension, ignoring case, with folders before files in either order. The ".."
 * entry always stays first.
 */
public class FileTypeComparator implements Comparator<FileInfo> {

	private final boolean mDescending;

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	public FileTypeComparator(String order) {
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
		int result = extension(lhs).compareToIgnoreCase(extension(rhs));
		return mDescending ? -result : result;
	}

	/**
	 * Archive entries may carry no extension; they count as having none.
	 */
	private static String extension(FileInfo file) {
		return file.getExtension() == null ? "" : file.getExtension();
	}
}
