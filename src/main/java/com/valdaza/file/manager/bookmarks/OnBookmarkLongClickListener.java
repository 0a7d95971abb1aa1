/*
 * Single-method callback that receives the view and the path of a bookmark that a long press has
 * already removed.
 */
package com.valdaza.file.manager.bookmarks;

import android.view.View;

/**
 * Called after a long-pressed bookmark was removed from a {@link BookmarkList}.
 */
public interface OnBookmarkLongClickListener {
	void onBookmarkLongClick(View v, String path);
}
