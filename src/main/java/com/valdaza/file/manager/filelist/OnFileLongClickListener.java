/*
 * Single-method callback that passes the pressed view and the entry's FileInfo.
 */
package com.valdaza.file.manager.filelist;

import android.view.View;

/**
 * Called when an entry other than ".." is long-pressed in a {@link FileList}.
 */
public interface OnFileLongClickListener {
	void onFileLongClick(View v, FileInfo file);
}
