package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Multi-select and new file / new folder from the toolbar, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarSelectTest {

	private static int selected(StartedBrowser b) {
		int n = 0;
		for (FileInfo info : b.list.mAdapter.getListItems())
			if (info.isSelected())
				n++;
		return n;
	}

	@Test
	public void multiSelectSelectsAllAndNone() throws Exception {
		StartedBrowser b = new StartedBrowser("select", "a.txt", "b.txt", "c/");
		b.press(ToolbarItem.MULTI_SEL);
		assertTrue(b.list.mMultiSelMode);
		b.press(ToolbarItem.SELECT_ALL);
		assertEquals(3, selected(b));
		b.press(ToolbarItem.UNSELECT_ALL);
		assertEquals(0, selected(b));
		b.press(ToolbarItem.SELECT_ALL);
		b.press(ToolbarItem.CANCEL_MULTI_SEL);
		assertFalse(b.list.mMultiSelMode);
		assertEquals(0, selected(b));
	}

	private static void create(StartedBrowser b, String name, int button) {
		b.press(ToolbarItem.NEW_FILE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newFileAndFolderAppearAndAnEmptyNameIsRefused() throws Exception {
		StartedBrowser b = new StartedBrowser("new", "old.txt");
		create(b, "made.txt", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(b.dir, "made.txt").isFile());
		create(b, "made_dir", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(new File(b.dir, "made_dir").isDirectory());
		assertTrue(b.names().containsAll(StartedBrowser.list("made.txt", "made_dir")));

		create(b, "", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		assertEquals(3, b.dir.list().length);
		assertEquals(3, b.names().size());
	}
}
