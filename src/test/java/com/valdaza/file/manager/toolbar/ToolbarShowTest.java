/*
 * Exercises the toolbar's sort, view and filter items. pick presses an item and taps a row of the
 * list dialog it opens, which is how a sort type or view is chosen by position. The test then
 * reads the list's own fields (mSortType, mFileView, mFilterLayout, mFilter) together with the
 * shown names.
 */
package com.valdaza.file.manager.toolbar;

import static com.valdaza.file.manager.StartedApp.answer;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileList.FileView;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The toolbar's sort, view and filter items on the shown list, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarShowTest {

	/**
	 * Taps the given row of the latest AlertDialog, then calls StartedApp.idle so the new order or
	 * view is in place before the caller checks it.
	 */
	private static void pick(StartedApp b, ToolbarItem item, int row) {
		b.press(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(row);
		StartedApp.idle();
	}

	@Test
	public void eachSortTypeOrdersAsItSaysWithFoldersFirst() throws Exception {
		StartedApp b = new StartedApp("sort", "y_dir/", "x_dir/");
		long now = System.currentTimeMillis();
		// name order a, b, c; size order b, c, a; date order a, c, b; type order bin, log, txt
		Object[][] files = { { "a.txt", 30, 3000 }, { "b.bin", 10, 1000 }, { "c.log", 20, 2000 } };
		// Each file gets its size in bytes from f[1] and an age of f[2] seconds. So a.txt is 30
		// bytes and 3000 s old, b.bin is 10 bytes and 1000 s old, and c.log is 20 bytes and 2000 s
		// old.
		for (Object[] f : files) {
			File file = new File(b.dir, (String) f[0]);
			Files.write(file.toPath(), new byte[(Integer) f[1]]);
			file.setLastModified(now - 1000L * (Integer) f[2]);
		}
		// Browsing again lists the three files written after the app started.
		b.browse();
		// Row i is the expected file order for the sort type with ordinal i. Row 2 (b, c, a) is
		// ascending size, 10, 20 and 30 bytes. Row 4 (a, c, b) is oldest first, 3000, 2000 and
		// 1000 s ago. Row 6 (b, c, a) follows the types bin, log, txt.
		String[][] expected = {
				{ "a.txt", "b.bin", "c.log" }, { "c.log", "b.bin", "a.txt" },
				{ "b.bin", "c.log", "a.txt" }, { "a.txt", "c.log", "b.bin" },
				{ "a.txt", "c.log", "b.bin" }, { "b.bin", "c.log", "a.txt" },
				{ "b.bin", "c.log", "a.txt" }, { "a.txt", "c.log", "b.bin" } };
		for (SortTypes type : SortTypes.values()) {
			pick(b, ToolbarItem.SORT_TYPE, type.ordinal());
			assertEquals(type, b.list.mSortType);
			String[] files3 = expected[type.ordinal()];
			List<String> names = b.names();
			// With ".." removed, indexes 0 and 1 hold the two folders and indexes 2 to 4 hold the
			// three files.
			names.remove("..");
			assertTrue(type + ": folders first " + names,
					names.subList(0, 2).containsAll(Arrays.asList("x_dir", "y_dir")));
			assertEquals(type.toString(), Arrays.asList(files3), names.subList(2, 5));
			// Folder order is checked only for the two name sorts; the other types only need both
			// folders ahead of the files, in any order.
			if (type == SortTypes.NAME_ASC)
				assertEquals(Arrays.asList("x_dir", "y_dir"), names.subList(0, 2));
			if (type == SortTypes.NAME_DESC)
				assertEquals(Arrays.asList("y_dir", "x_dir"), names.subList(0, 2));
		}
	}

	@Test
	public void theThreeViewsShow() throws Exception {
		StartedApp b = new StartedApp("views", "one.txt");
		View listView = b.list.mRootView.findViewById(R.id.listview);
		View gridView = b.list.mRootView.findViewById(R.id.gridview);
		// Row 2 of the view dialog is the simple grid, which swaps which of the two views is
		// visible. Rows 1 and 0 are the simple and detailed lists, and both use the list view.
		pick(b, ToolbarItem.FILE_VIEW, 2);
		assertEquals(FileView.SIMPLE_GRIDVIEW, b.list.mFileView);
		assertEquals(View.VISIBLE, gridView.getVisibility());
		assertEquals(View.GONE, listView.getVisibility());
		pick(b, ToolbarItem.FILE_VIEW, 1);
		assertEquals(FileView.SIMPLE_LISTVIEW, b.list.mFileView);
		assertEquals(View.VISIBLE, listView.getVisibility());
		assertEquals(View.GONE, gridView.getVisibility());
		pick(b, ToolbarItem.FILE_VIEW, 0);
		assertEquals(FileView.DETAILED_LISTVIEW, b.list.mFileView);
		assertEquals(View.VISIBLE, listView.getVisibility());
	}

	@Test
	public void filterKeepsTheMatchingNamesAndHidingItShowsAllAgain() throws Exception {
		StartedApp b = new StartedApp("filter", "Report.txt", "notes.txt", "photo.jpg");
		b.press(ToolbarItem.FILTER);
		assertEquals(View.VISIBLE, b.list.mFilterLayout.getVisibility());
		// "REP" keeps "Report.txt", so the filter ignores case. While filtering, ".." is not
		// listed.
		b.list.mFilter.setText("REP");
		assertEquals(Arrays.asList("Report.txt"), b.names());
		b.list.mFilter.setText(".txt");
		assertEquals(2, b.names().size());
		assertTrue(b.names().containsAll(Arrays.asList("Report.txt", "notes.txt")));
		// A file deleted while filtering stays out when the filter changes.
		b.longPress("notes.txt", R.string.tb_delete);
		// The positive button confirms the delete.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("notes.txt to leave the list", () -> !b.names().contains("notes.txt"));
		// Changing the filter text must not bring the deleted file back.
		b.list.mFilter.setText("t");
		assertFalse(b.names().contains("notes.txt"));
		b.press(ToolbarItem.FILTER);
		assertEquals(View.GONE, b.list.mFilterLayout.getVisibility());
		// Hiding the filter shows everything again: "..", Report.txt and photo.jpg.
		assertEquals(3, b.names().size()); // and ".."
		assertTrue(b.names().contains("photo.jpg"));
	}
}
