/*
 * Base of the file list's sort orders. compare() applies the fixed rules first and hands only the
 * remaining pairs to the subclass's compareEntries. The ".." entry beats everything; then, if the
 * subclass turns it on, a folder beats a file. Only the subclass's result is negated for
 * descending order, so both fixed rules hold in either direction.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Comparator;

/**
 * The part the list's comparators share: the ".." entry always stays first, folders go before
 * files when {@link #listFoldersFirst()} says so, and FileSorter.DESC turns the order around.
 */
abstract class FileInfoComparator implements Comparator<FileInfo> {

	private final boolean mDescending;

	/**
	 * @param order FileSorter.ASC or FileSorter.DESC
	 */
	FileInfoComparator(String order) {
		// Any order other than DESC, including null, gives ascending.
		mDescending = FileSorter.DESC.equals(order);
	}

	/** Compares two entries of the same kind (both folders or both files when folders go first). */
	abstract int compareEntries(FileInfo lhs, FileInfo rhs);

	boolean listFoldersFirst() {
		return false;
	}

	@Override
	public int compare(FileInfo lhs, FileInfo rhs) {
		if (lhs.getFilename().equals("..")) {
			// Two ".." entries compare equal, which keeps the comparator consistent if a list
			// holds more than one.
			return rhs.getFilename().equals("..") ? 0 : -1;
		} else if (rhs.getFilename().equals("..")) {
			return 1;
		}
		if (listFoldersFirst() && lhs.isDirectory() != rhs.isDirectory()) {
			// Decided before compareEntries and never negated, so a folder stays ahead of a file
			// in DESC as well.
			return lhs.isDirectory() ? -1 : 1;
		}
		int result = compareEntries(lhs, rhs);
		// Example: names "a" and "b" give -1 ascending and 1 descending, while ".." against either
		// stays -1.
		return mDescending ? -result : result;
	}
}
