package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileList.FileView;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The toolbar's sort, view and filter items on the shown list, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarShowTest {

	private static void pick(StartedBrowser b, ToolbarItem item, int row) {
		b.press(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSortTypeOrdersAsItSaysWithFoldersFirst() throws Exception {
		StartedBrowser b = new StartedBrowser("sort", "y_dir/", "x_dir/");
		long now = System.currentTimeMillis();
		// name order a, b, c; size order b, c, a; date order a, c, b; type order bin, log, txt
		Object[][] files = { { "a.txt", 30, 3000 }, { "b.bin", 10, 1000 }, { "c.log", 20, 2000 } };
		for (Object[] f : files) {
			File file = new File(b.dir, (String) f[0]);
			Files.write(file.toPath(), new byte[(Integer) f[1]]);
			file.setLastModified(now - 1000L * (Integer) f[2]);
		}
		b.browse(b.dir);
		String[][] expected = {
				{ "a.txt", "b.bin", "c.log" }, { "c.log", "b.bin", "a.txt" },
				{ "b.bin", "c.log", "a.txt" }, { "a.txt", "c.log", "b.bin" },
				{ "a.txt", "c.log", "b.bin" }, { "b.bin", "c.log", "a.txt" },
				{ "b.bin", "c.log", "a.txt" }, { "a.txt", "c.log", "b.bin" } };
		for (SortTypes type : SortTypes.values()) {
			pick(b, ToolbarItem.SORT_TYPE, type.ordinal());
			assertEquals(type, b.list.mSortType);
			String[] files3 = expected[type.ordinal()];
			java.util.List<String> names = b.names();
			assertTrue(type + ": folders first " + names,
					names.subList(0, 2).containsAll(StartedBrowser.list("x_dir", "y_dir")));
			assertEquals(type.toString(), StartedBrowser.list(files3), names.subList(2, 5));
			if (type == SortTypes.NAME_ASC)
				assertEquals(StartedBrowser.list("x_dir", "y_dir"), names.subList(0, 2));
			if (type == SortTypes.NAME_DESC)
				assertEquals(StartedBrowser.list("y_dir", "x_dir"), names.subList(0, 2));
		}
	}

	@Test
	public void theThreeViewsShow() throws Exception {
		StartedBrowser b = new StartedBrowser("views", "one.txt");
		View listView = b.list.mRootView.findViewById(R.id.listview);
		View gridView = b.list.mRootView.findViewById(R.id.gridview);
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
		StartedBrowser b = new StartedBrowser("filter", "Report.txt", "notes.txt", "photo.jpg");
		b.press(ToolbarItem.FILTER);
		assertEquals(View.VISIBLE, b.list.mFilterLayout.getVisibility());
		b.list.mFilter.setText("REP");
		assertEquals(StartedBrowser.list("Report.txt"), b.names());
		b.list.mFilter.setText(".txt");
		assertEquals(2, b.names().size());
		assertTrue(b.names().containsAll(StartedBrowser.list("Report.txt", "notes.txt")));
		b.press(ToolbarItem.FILTER);
		assertEquals(View.GONE, b.list.mFilterLayout.getVisibility());
		assertEquals(3, b.names().size());
		assertTrue(b.names().contains("photo.jpg"));
	}
}
