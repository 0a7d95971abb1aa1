/*
 * No-argument callback that lets the owner decide what leaving the list does.
 */
package com.valdaza.file.manager.filelist;

/**
 * Called instead of finishing the activity when the user leaves a {@link FileList}.
 */
public interface OnFileListExitListener {
	void onFileListExit();
}
