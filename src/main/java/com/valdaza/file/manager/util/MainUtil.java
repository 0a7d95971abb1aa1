/*
 * Gives the screens one shared value, the dialog theme, from a static getter.
 */
package com.valdaza.file.manager.util;

import com.jrummyapps.rootbrowser.R;

/**
 * Small helpers shared by the app's screens.
 */
public class MainUtil {

	/**
	 * @return the theme of the app's dialogs (file picker, bookmarks, file dialogs)
	 */
	public static int getDialogTheme() {
		return R.style.FileListDialogTheme;
	}
}
