/*
 * Single-method callback that passes the tapped view and that bookmark's path to the registered
 * listener.
 */
package com.valdaza.file.manager.bookmarks;

import android.view.View;

/**
 * Called when a bookmark is tapped in a {@link BookmarkList}.
 */
public interface OnBookmarkClickListener {
	void onBookmarkClick(View v, String path);
}
