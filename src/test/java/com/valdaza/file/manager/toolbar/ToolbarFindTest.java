/*
 * Covers the toolbar's search and jump-to-folder items, each driven through its text dialog with
 * StartedApp.answer. Search results arrive later in a second alert dialog. A jump either takes a
 * typed path or goes through a folder picker dialog with its own list and toolbar, and the
 * position helper finds that picker's rows by file name.
 */
package com.valdaza.file.manager.toolbar;

import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Search and jump-to-folder from the toolbar, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarFindTest {

	@Test
	public void searchFindsAFileTwoLevelsDownAndOpensItsFolder() throws Exception {
		StartedApp b = new StartedApp("search", "x/y/the-Needle.txt", "x/hay.txt", "top.txt");
		// The query "needle" matches "the-Needle.txt", so the search ignores case; hay.txt and
		// top.txt are not found.
		final AlertDialog asked = b.answer(ToolbarItem.SEARCH, "needle", DialogInterface.BUTTON_POSITIVE);
		// The results come in a new AlertDialog, so the wait ends once the latest dialog is no
		// longer the one the query was typed into.
		waitFor("the search results", () -> ShadowAlertDialog.getLatestAlertDialog() != asked);
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> found = Arrays.asList(shadowOf(results).getItems());
		File needle = new File(b.dir, "x/y/the-Needle.txt");
		assertEquals(Arrays.asList(needle.getAbsolutePath()), found);
		// Tapping the only result opens its parent folder x/y, not the file itself.
		shadowOf(results).clickOnItem(0);
		b.waitForFolder(needle.getParentFile());
	}

	@Test
	public void jumpGoesToATypedFolderAndAMissingOneGivesAMessage() throws Exception {
		StartedApp b = new StartedApp("jump", "x/a.txt");
		File x = new File(b.dir, "x");
		b.answer(ToolbarItem.JUMP_TO_DIR, x.getAbsolutePath(), DialogInterface.BUTTON_POSITIVE);
		b.waitForFolder(x);
		assertEquals(Arrays.asList("..", "a.txt"), b.names());

		String missing = new File(b.dir, "nowhere").getAbsolutePath();
		b.answer(ToolbarItem.JUMP_TO_DIR, missing, DialogInterface.BUTTON_POSITIVE);
		assertEquals(missing + " does not exist", ShadowToast.getTextOfLatestToast());
		// A missing path only shows the toast; the list stays on x.
		assertEquals(x.getAbsolutePath(), b.list.mPath);
	}

	@Test
	public void jumpThroughTheFolderPickerAndItsToolbarGoesToTheFolderItShows() throws Exception {
		StartedApp b = new StartedApp("pick", "x/y/deep.txt", "x/b.txt");
		// The neutral button opens the folder picker instead of jumping, so the empty text is
		// never used.
		b.answer(ToolbarItem.JUMP_TO_DIR, "", DialogInterface.BUTTON_NEUTRAL);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		final ListView rows = (ListView) picker.findViewById(R.id.listview);
		assertNotNull(rows);
		// position gives -1 until the picker has loaded a row with that name, which makes it the
		// wait condition here and in the waits below.
		waitFor("the picker's list", () -> position(rows, "x") >= 0);
		rows.performItemClick(rows, position(rows, "x"), 0);
		waitFor("the picker in x", () -> position(rows, "y") >= 0);
		rows.performItemClick(rows, position(rows, "y"), 0);
		waitFor("the picker in y", () -> position(rows, "deep.txt") >= 0);
		// the picker's own toolbar
		picker.getWindow().getDecorView().findViewWithTag(ToolbarItem.UP_DIR).performClick();
		// Going up from y brings back the listing of x, recognised by its row "y".
		waitFor("the picker back in x", () -> position(rows, "y") >= 0);
		// The positive button jumps to the folder the picker shows, x, and not to y, the last
		// folder tapped.
		picker.findViewById(R.id.easy_dialog_positive).performClick();
		b.waitForFolder(new File(b.dir, "x"));
		assertTrue(b.names().containsAll(Arrays.asList("y", "b.txt")));
	}

	/**
	 * Casts each item to FileInfo, so it only works on lists of file rows. It returns the first
	 * row whose name matches, or -1 when none does.
	 */
	private static int position(ListView rows, String name) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((FileInfo) rows.getAdapter().getItem(i)).getFilename().equals(name))
				return i;
		return -1;
	}
}
