package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A bookmark added from the long-press menu, shown by the toolbar's bookmarks dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Test
	public void aBookmarkFromTheLongPressMenuOpensItsFolderAndALongPressRemovesIt() throws Exception {
		StartedBrowser b = new StartedBrowser("bookmarks", "fav/inside.txt", "other/");
		File fav = new File(b.dir, "fav");
		longPressRow(b, "fav", b.activity.getString(R.string.bookmark));
		b.browse(new File(b.dir, "other"));

		b.press(ToolbarItem.BOOKMARKS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.bookmarks_listview);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(fav.getAbsolutePath(), rows.getAdapter().getItem(0));
		rows.performItemClick(rows, 0, 0);
		assertFalse(dialog.isShowing());
		b.waitForPath(fav);
		assertEquals(StartedBrowser.list("inside.txt"), b.names());

		b.press(ToolbarItem.BOOKMARKS);
		rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks_listview);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows, 0, 0);
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(BookmarkList.getBookmarks(b.activity).isEmpty());
	}

	private static void longPressRow(StartedBrowser b, String name, String label) {
		int position = -1;
		for (int i = 0; i < b.list.mAdapter.getCount(); i++)
			if (b.list.mAdapter.getItem(i).getFilename().equals(name))
				position = i;
		ListView listView = (ListView) b.list.mRootView.findViewById(R.id.listview);
		listView.getOnItemLongClickListener().onItemLongClick(listView, listView, position, 0);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.easy_dialog_list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (label.equals(((EasyDialog.ListItem) menu.getAdapter().getItem(i)).label)) {
				menu.performItemClick(menu, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + label + " row for " + name);
	}
}
