/*
 * Checks multi-select and the new-file dialog from the toolbar. Selection is counted straight from
 * the adapter's FileInfo items, and each creation is checked both on disk and in the shown names.
 */
package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * Multi-select and new file / new folder from the toolbar, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarSelectTest {

	/**
	 * Counts the adapter items whose isSelected is true; an empty list gives 0.
	 */
	private static int selected(StartedApp b) {
		int n = 0;
		for (FileInfo info : b.list.mAdapter.getListItems())
			if (info.isSelected())
				n++;
		return n;
	}

	@Test
	public void multiSelectSelectsAllAndNone() throws Exception {
		StartedApp b = new StartedApp("select", "a.txt", "b.txt", "c/");
		b.press(ToolbarItem.MULTI_SEL);
		assertTrue(b.list.mMultiSelMode);
		b.press(ToolbarItem.SELECT_ALL);
		// Three means a.txt, b.txt and the folder c, so folders are selected too.
		assertEquals(3, selected(b));
		b.press(ToolbarItem.UNSELECT_ALL);
		assertEquals(0, selected(b));
		b.press(ToolbarItem.SELECT_ALL);
		// Leaving multi-select while everything is selected also clears the selection.
		b.press(ToolbarItem.CANCEL_MULTI_SEL);
		assertFalse(b.list.mMultiSelMode);
		assertEquals(0, selected(b));
	}

	@Test
	public void newFileAndFolderAppearAndAnEmptyNameIsRefused() throws Exception {
		StartedApp b = new StartedApp("new", "old.txt");
		b.answer(ToolbarItem.NEW_FILE, "made.txt", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(b.dir, "made.txt").isFile());
		// The same dialog makes a folder when the neutral button is pressed instead of the
		// positive one.
		b.answer(ToolbarItem.NEW_FILE, "made_dir", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(new File(b.dir, "made_dir").isDirectory());
		assertTrue(b.names().containsAll(Arrays.asList("made.txt", "made_dir")));

		b.answer(ToolbarItem.NEW_FILE, "", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		// An empty name creates nothing: the folder still holds only old.txt, made.txt and
		// made_dir.
		assertEquals(3, b.dir.list().length);
		assertEquals(4, b.names().size()); // and ".."
	}
}
