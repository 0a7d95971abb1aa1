/*
 * Orders a list of FileInfo entries in place by one of eight sort modes, optionally keeping
 * folders ahead of files. Every mode first sorts by name ascending, then, except the name modes,
 * sorts again by the chosen key. Collections.sort is stable, so entries that tie on that key keep
 * their name order.
 */
package com.valdaza.file.manager.comparators;

import com.valdaza.file.manager.filelist.FileInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileSorter {

	public static final String
		DESC = "desc",
		ASC = "asc";

	public enum SortTypes {
		 NAME_ASC,
		 NAME_DESC,
		 SIZE_ASC,
		 SIZE_DESC,
		 DATE_ASC,
		 DATE_DESC,
		 TYPE_ASC,
		 TYPE_DESC
	};
	
	private SortTypes mSortType;
	/**
	 * Defaults to false when the one-argument constructor is used.
	 */
	private boolean mListFoldersFirst;
	
	public FileSorter(SortTypes sortType) {
		mSortType = sortType;
	}
	
	public FileSorter(SortTypes sortType, boolean listFoldersFirst) {
		mSortType = sortType;
		mListFoldersFirst = listFoldersFirst;
	}
	
	/**
	 * Rebuilds the list as all directories followed by all files, each group keeping its current
	 * relative order; an entry for which neither isDirectory nor isFile returns true is not
	 * re-added.
	 */
	public static void relistFoldersFirst(List<FileInfo> list) {
		LinkedList<FileInfo> unsorted = new LinkedList<>();
		unsorted.addAll(list);
		list.clear();
		for (FileInfo file : unsorted) {
			if (file.isDirectory())
				list.add(file);
		}
		for (FileInfo file : unsorted) {
			if (file.isFile())
				list.add(file);
		}
	}
	
	/**
	 * The folders-first flag reaches the name comparator in every mode, but only the date modes
	 * regroup folders afterwards with relistFoldersFirst.
	 */
	public void sort(List<FileInfo> list) {
		switch (mSortType) {
		case NAME_ASC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			break;
		case NAME_DESC:
			Collections.sort(list, new FileNameComparator(DESC, mListFoldersFirst));
			break;
		case SIZE_ASC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			Collections.sort(list, new FileSizeComparator(ASC));
			break;
		case SIZE_DESC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			Collections.sort(list, new FileSizeComparator(DESC));
			break;
		case DATE_ASC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			Collections.sort(list, new FileDateComparator(ASC));
			if (mListFoldersFirst)
				relistFoldersFirst(list);
			break;
		case DATE_DESC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			Collections.sort(list, new FileDateComparator(DESC));
			if (mListFoldersFirst)
				relistFoldersFirst(list);
			break;
		case TYPE_ASC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			Collections.sort(list, new FileTypeComparator(ASC));
			break;
		case TYPE_DESC:
			Collections.sort(list, new FileNameComparator(ASC, mListFoldersFirst));
			Collections.sort(list, new FileTypeComparator(DESC));
			break;
		}
	}
}
