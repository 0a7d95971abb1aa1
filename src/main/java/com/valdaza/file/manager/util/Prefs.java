/*
 * Reads the app's preferences and turns the stored strings into the enums that the file lists use.
 * Each getter reads one key and compares the string with the values held in Constants. A string
 * that matches none of them falls back to the default enum. The premium flag is the only value
 * this class writes.
 */
package com.valdaza.file.manager.util;

import android.content.Context;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar;

/**
 * The app's default shared preferences, with the fb_* settings of the file lists read into their
 * enums. Missing values fall back to the defaults in {@link Constants}.
 */
public class Prefs extends com.valdaza.apps.util.main.Prefs {

	public static final String KEY_DATE_FORMAT = "fb_date_format";
	public static final String KEY_TIME_FORMAT = "fb_time_format";
	public static final String KEY_FILE_VIEW = "fb_file_view";
	public static final String KEY_SORT_TYPE = "fb_sort_type";
	public static final String KEY_TOOLBAR_VIEW = "fb_toolbar_view";
	public static final String KEY_PREMIUM_USER = "fb_is_premium_user";

	public Prefs(Context context) {
		super(context);
	}

	/**
	 * The date format followed by the time format, "MMM dd, yyyy KK:mm:ss a" by default.
	 */
	public String getDateFormat() {
		// Date and time are stored apart and joined with one space, so a custom date format still
		// gets the stored or default time format after it.
		return getString(KEY_DATE_FORMAT, Constants.DEFAULT_DATE_FORMAT) + " "
				+ getString(KEY_TIME_FORMAT, Constants.DEFAULT_TIME_FORMAT);
	}

	public FileList.FileView getFileView() {
		String view = getString(KEY_FILE_VIEW, Constants.DEFAULT_FILE_LIST_VIEW);
		if (view.equals(Constants.SIMPLE_LISTVIEW)) {
			return FileList.FileView.SIMPLE_LISTVIEW;
		} else if (view.equals(Constants.SIMPLE_GRIDVIEW)) {
			return FileList.FileView.SIMPLE_GRIDVIEW;
		} else if (view.equals(Constants.DETAILED_LISTVIEW)) {
			return FileList.FileView.DETAILED_LISTVIEW;
		}
		// An unknown stored string falls back to the default enum, the same as a missing one.
		return Constants.DEFAULT_FILE_LIST_VIEW_ENUM;
	}

	public FileSorter.SortTypes getSortType() {
		String sort = getString(KEY_SORT_TYPE, Constants.DEFAULT_SORT_TYPE);
		for (int i = 0; i < SORT_TYPES.length; i++) {
			// The index of the match chooses the enum: a stored value equal to Constants.SIZE_ASC
			// is at index 2 and gives SortTypes.values()[2].
			if (SORT_TYPES[i].equals(sort)) {
				return FileSorter.SortTypes.values()[i];
			}
		}
		return Constants.DEFAULT_SORT_TYPE_ENUM;
	}

	public FileListToolbar.ToolbarView getToolbarView() {
		// With a null default, a missing key matches none of the constants and gets
		// Constants.TOOLBAR_VIEW.
		String view = getString(KEY_TOOLBAR_VIEW, null);
		if (Constants.TOOLBAR_TOP.equals(view)) {
			return FileListToolbar.ToolbarView.TOP_TOOLBAR;
		} else if (Constants.TOOLBAR_BTM.equals(view)) {
			return FileListToolbar.ToolbarView.BTM_TOOLBAR;
		} else if (Constants.TOOLBAR_GONE.equals(view)) {
			return FileListToolbar.ToolbarView.GONE;
		}
		return Constants.TOOLBAR_VIEW;
	}

	public boolean isPremiumUser() {
		// Reads false until setIsPremiumUser has stored a value.
		return getBoolean(KEY_PREMIUM_USER, false);
	}

	public void setIsPremiumUser(boolean isPremiumUser) {
		setBoolean(KEY_PREMIUM_USER, isPremiumUser);
	}

	/**
	 * Index i holds the stored value of FileSorter.SortTypes.values()[i].
	 */
	private static final String[] SORT_TYPES = {
			Constants.NAME_ASC, Constants.NAME_DESC, Constants.SIZE_ASC, Constants.SIZE_DESC,
			Constants.DATE_ASC, Constants.DATE_DESC, Constants.TYPE_ASC, Constants.TYPE_DESC
	};
}
