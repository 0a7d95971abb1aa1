/*
 * Stages display and browsing preferences for a FileList and writes them back in one step. The
 * constructor seeds most staged values from the list's current fields. The date and time formats
 * start from Constants defaults, while the back-press behavior, both toolbar item arrays and
 * navigation bar browsing start as null or false. Setters change only the staged copy. Nothing
 * reaches the FileList until build() copies every value across and then rebuilds the lister and
 * sorter and reapplies the navigation bar and file view.
 */
package com.valdaza.file.manager.filelist;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.toolbar.FileListToolbar;

public class FileListPrefBuilder {
	
	/**
	 * Target list: it is read once in the constructor and written only by build().
	 */
	private FileList mFileList;
	
	private String mHomeDirectory,
				mDateFormat,
				mTimeFormat,
				mLastDir,
				mOnBackPressedBehavior;
	
	private FileSorter.SortTypes mSortType;
	
	private FileList.FileView mFileView;
	
	private FileListToolbar.ToolbarView mToolbarView;
	
	private FileListToolbar.ToolbarItem[] mMainToolbarItems,
				mActionToolbarItems;
	
	/**
	 * Navigation bar browsing is the only flag not seeded from the list, so it stays false unless
	 * its setter is called.
	 */
	private boolean mListFoldersFirst,
				mShowHiddenFiles,
				mShowImageThumbnails,
				mEnableFastScroll,
				mShowNavigationBar,
				mShowStorageBar,
				mExploreDirectories,
				mExploreFiles,
				mExploreTarFiles,
				mExploreZipFiles,
				mExploreRarFiles,
				mExploreDatabaseFiles,
				mAddParentFolder,
				mNavigationBarBrowsing;
	
	public FileListPrefBuilder(FileList fileList) {
		mFileList = fileList;
		
		mHomeDirectory = fileList.mHomeDirectory;
		// The list keeps date and time joined in one dateFormat string, so they cannot be split
		// back out and restart from the defaults instead.
		mDateFormat = Constants.DEFAULT_DATE_FORMAT;
		mTimeFormat = Constants.DEFAULT_TIME_FORMAT;
		mLastDir = fileList.startPath;
		mSortType = fileList.mSortType;
		mFileView = fileList.mFileView;
		mToolbarView = fileList.mToolbarView;
		mListFoldersFirst = fileList.mListFoldersFirst;
		mShowHiddenFiles = fileList.showHiddenFiles;
		mShowImageThumbnails = fileList.showImageThumbnails;
		mEnableFastScroll = fileList.fastScrollEnabled;
		mShowNavigationBar = fileList.showNavigationBar;
		mShowStorageBar = fileList.showStorageBar;
		mExploreDirectories = fileList.exploreDirectories;
		mExploreFiles = fileList.exploreFiles;
		mExploreTarFiles = fileList.exploreTarFiles;
		mExploreZipFiles = fileList.exploreZipFiles;
		mExploreRarFiles = fileList.exploreRarFiles;
		mExploreDatabaseFiles = fileList.exploreDatabaseFiles;
		mAddParentFolder = fileList.addParentFolder;
	}
	
	public void build() {
		
		mFileList.mHomeDirectory = mHomeDirectory;
		// Joined with a single space, for example a date format "yyyy-MM-dd" and a time format
		// "HH:mm" give "yyyy-MM-dd HH:mm".
		mFileList.dateFormat = mDateFormat + " " + mTimeFormat;
		mFileList.startPath = mLastDir;
		// This is null unless setOnBackPressedBehavior was called, because the constructor never
		// reads it from the list.
		mFileList.onBackPressedBehavior = mOnBackPressedBehavior;
		mFileList.mSortType = mSortType;
		mFileList.mFileView = mFileView;
		mFileList.mToolbarView = mToolbarView;
		mFileList.mListFoldersFirst = mListFoldersFirst;
		mFileList.showHiddenFiles = mShowHiddenFiles;
		mFileList.showImageThumbnails = mShowImageThumbnails;
		mFileList.fastScrollEnabled = mEnableFastScroll;
		mFileList.showNavigationBar = mShowNavigationBar;
		mFileList.navigationBarClickable = mNavigationBarBrowsing;
		mFileList.showStorageBar = mShowStorageBar;
		mFileList.exploreDirectories = mExploreDirectories;
		mFileList.exploreFiles = mExploreFiles;
		mFileList.exploreDatabaseFiles = mExploreDatabaseFiles;
		mFileList.exploreRarFiles = mExploreRarFiles;
		mFileList.exploreTarFiles = mExploreTarFiles;
		mFileList.exploreZipFiles = mExploreZipFiles;
		mFileList.addParentFolder = mAddParentFolder;
		// Both arrays are null unless set. They are assigned by reference, so later changes to the
		// caller's array show through in the list.
		mFileList.mMainToolbarItems = mMainToolbarItems;
		mFileList.mActionToolbarItems = mActionToolbarItems;
		
		// This must follow the field copies so the new lister receives the freshly joined
		// dateFormat and the sorter uses the sort type and folders-first flag just assigned.
		mFileList.mFileLister = new FileLister(mFileList.mContext, mFileList.dateFormat);
		mFileList.mSorter = new FileSorter(mFileList.mSortType, mFileList.mListFoldersFirst);
		// This is applied after the lister is replaced, since a flag set on the old instance would
		// be lost.
		mFileList.mFileLister.setAddParent(mFileList.addParentFolder);
		// These calls read the list's fields rather than the builder's, so they depend on the
		// assignments above having run first.
		mFileList.setNavigationBar(mFileList.showNavigationBar);
		mFileList.setFileView(mFileList.mFileView);
	}
	
	public void setHomeDirectory(String l) {
		mHomeDirectory = l;
	}
	
	public void setDateFormat(String d) {
		mDateFormat = d;
	}
	
	public void setTimeFormat(String t) {
		mTimeFormat = t;
	}
	
	public void setLastDir(String l) {
		mLastDir = l;
	}
	
	public void setOnBackPressedBehavior(String s) {
		mOnBackPressedBehavior = s;
	}
	
	public void setSortType(FileSorter.SortTypes s) {
		mSortType = s;
	}
	
	public void setFileView(FileList.FileView f) {
		mFileView = f;
	}
	
	public void setToolbarView(FileListToolbar.ToolbarView t) {
		mToolbarView = t;
	}
	
	public void setMainToolbarItems(FileListToolbar.ToolbarItem[] t) {
		mMainToolbarItems = t;
	}
	
	public void setActionToolbarItems(FileListToolbar.ToolbarItem[] t) {
		mActionToolbarItems = t;
	}
	
	public void setListFoldersFirst(boolean b) {
		mListFoldersFirst = b;
	}
	
	public void setShowHiddenFiles(boolean b) {
		mShowHiddenFiles = b;
	}
	
	public void setShowImageThumbnails(boolean b) {
		mShowImageThumbnails = b;
	}
	
	public void setEnableFastScroll(boolean b) {
		mEnableFastScroll = b;
	}
	
	public void setShowNavigationBar(boolean b) {
		mShowNavigationBar = b;
	}
	
	/**
	 * Unlike most other setters, this one overrides a value that build() always writes (as false
	 * by default), even if never called.
	 */
	public void setNavigationBarBrowsing(boolean b) {
		mNavigationBarBrowsing = b;
	}
	
	public void setShowStorageBar(boolean b) {
		mShowStorageBar = b;
	}
	
	public void setExploreDirectories(boolean b) {
		mExploreDirectories = b;
	}
	
	public void setExploreFiles(boolean b) {
		mExploreFiles = b;
	}
	
	public void setExploreTarFiles(boolean b) {
		mExploreTarFiles = b;
	}
	
	public void setExploreZipFiles(boolean b) {
		mExploreZipFiles = b;
	}
	
	public void setExploreRarFiles(boolean b) {
		mExploreRarFiles = b;
	}
	
	public void setExploreDatabaseFiles(boolean b) {
		mExploreDatabaseFiles = b;
	}
	
	public void setAddParentFolder(boolean b) {
		mAddParentFolder = b;
	}
}
