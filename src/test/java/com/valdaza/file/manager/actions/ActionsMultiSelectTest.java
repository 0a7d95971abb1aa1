/*
 * Each test builds folder a with three files and an empty folder b, browses to a, turns on
 * multi-select and selects one.txt and two.txt. It then calls the list's mActionMenuHelper
 * directly rather than pressing a toolbar button. Copy and move hold the selection on the paste
 * bar until the test browses to b and pastes. Delete confirms through an AlertDialog, and share
 * starts a chooser.
 */
package com.valdaza.file.manager.actions;

import static com.valdaza.file.manager.StartedApp.answer;
import static com.valdaza.file.manager.StartedApp.read;
import static com.valdaza.file.manager.StartedApp.remove;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valdaza.file.manager.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/**
 * Multi-select from the program's start: the selection is copied, moved, deleted and shared
 * through the toolbar's actions and the paste bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsMultiSelectTest {

	private static StartedApp start(String name) throws Exception {
		StartedApp t = new StartedApp(name, "b/");
		t.write("a/one.txt", "1");
		t.write("a/two.txt", "2");
		t.write("a/three.txt", "3");
		t.browse(new File(t.dir, "a"));
		// Multi-select is switched on first; rows are then marked on the FileInfo objects of this
		// listing.
		t.list.setMultiSelMode(true);
		t.info("one.txt").setSelected(true);
		t.info("two.txt").setSelected(true);
		return t;
	}

	@Test
	public void copyAndMoveOfTheSelectionGoThroughThePasteBar() throws Exception {
		StartedApp t = start("multi-copy");
		File a = new File(t.dir, "a"), b = new File(t.dir, "b");
		// false copies; the move further down passes true.
		t.list.mActionMenuHelper.pasteSelected(false);
		t.browse(b);
		t.paste();
		waitFor("both copies in b",
				() -> t.names().contains("one.txt") && t.names().contains("two.txt"));
		// Only the selected rows travel, so three.txt stays behind.
		assertFalse(t.names().contains("three.txt"));
		assertEquals("2", read(new File(b, "two.txt")));
		assertTrue(new File(a, "one.txt").exists());

		// b is emptied so the move lands on free names and asks nothing.
		remove(b);
		b.mkdirs();
		t.browse(a);
		// Browsing made a new listing, so the selection is set again on its rows.
		t.list.setMultiSelMode(true);
		t.info("one.txt").setSelected(true);
		t.info("three.txt").setSelected(true);
		t.list.mActionMenuHelper.pasteSelected(true);
		t.browse(b);
		t.paste();
		waitFor("both moves in b",
				() -> t.names().contains("one.txt") && t.names().contains("three.txt"));
		assertFalse(new File(a, "one.txt").exists() || new File(a, "three.txt").exists());
		assertTrue(new File(a, "two.txt").exists());
	}

	@Test
	public void deleteOfTheSelectionConfirmsAndRemovesThem() throws Exception {
		StartedApp t = start("multi-delete");
		t.list.mActionMenuHelper.deleteSelected();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the deleted rows to go",
				() -> !t.names().contains("one.txt") && !t.names().contains("two.txt"));
		assertFalse(new File(t.dir, "a/one.txt").exists() || new File(t.dir, "a/two.txt").exists());
		assertTrue(t.names().contains("three.txt"));
	}

	@Test
	public void shareOfTheSelectionSendsSeveralUris() throws Exception {
		StartedApp t = start("multi-share");
		t.list.mActionMenuHelper.shareSelected();
		Intent chooser = shadowOf(t.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("text/plain", send.getType());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// One content URI per selected file.
		assertEquals(2, uris.size());
	}
}
