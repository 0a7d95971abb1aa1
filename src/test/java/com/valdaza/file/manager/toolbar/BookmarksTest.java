/*
 * Bookmarks a folder through the long-press menu and moves to another folder. It then uses the
 * toolbar's bookmarks dialog to go back to the folder and to remove the bookmark. Each dialog is
 * fetched again from ShadowDialog, because the second press opens a new one.
 */
package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * A bookmark added from the long-press menu, shown by the toolbar's bookmarks dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Test
	public void aBookmarkFromTheLongPressMenuOpensItsFolderAndALongPressRemovesIt() throws Exception {
		StartedApp b = new StartedApp("bookmarks", "fav/inside.txt", "other/");
		File fav = new File(b.dir, "fav");
		b.longPress("fav", R.string.bookmark);
		// Leaving fav first means the later folder change can only come from the bookmark.
		b.browse(new File(b.dir, "other"));

		b.press(ToolbarItem.BOOKMARKS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.bookmarks_listview);
		assertEquals(1, rows.getAdapter().getCount());
		// Each row's item is the bookmarked folder's absolute path string.
		assertEquals(fav.getAbsolutePath(), rows.getAdapter().getItem(0));
		rows.performItemClick(rows, 0, 0);
		assertFalse(dialog.isShowing());
		b.waitForFolder(fav);
		assertEquals(Arrays.asList("..", "inside.txt"), b.names());

		b.press(ToolbarItem.BOOKMARKS);
		rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_listview);
		// The long-click listener is called directly. Removal must empty both the shown rows and
		// the stored list that BookmarkList reads back.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows, 0, 0);
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(BookmarkList.getBookmarks(b.activity).isEmpty());
	}
}
