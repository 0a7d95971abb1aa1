/*
 * Single-method callback that hands the tapped view and that file's FileInfo to the listener.
 */
package com.valdaza.file.manager.filelist;

import android.view.View;

/**
 * Called when a file (not a folder that the list opens itself) is tapped in a {@link FileList}.
 */
public interface OnFileClickListener {
	void onFileClicked(View v, FileInfo file);
}
