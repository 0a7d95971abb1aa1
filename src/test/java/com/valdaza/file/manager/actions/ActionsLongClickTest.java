/*
 * Each test starts the app in its own fresh folder through StartedApp and long-presses a row by
 * name. It picks a menu row by its string id and answers any dialog or paste bar that follows. It
 * then waits on the main looper until the list changes, before checking the files on disk. Results
 * from worker threads are only visible after waitFor, which is why each check on the list follows
 * one.
 */
package com.valdaza.file.manager.actions;

import static com.valdaza.file.manager.StartedApp.answer;
import static com.valdaza.file.manager.StartedApp.read;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Each row of the long-press menu, from the program's start, on files made for the test: the file
 * system changes and the list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsLongClickTest {

	@Test
	public void copyPastesIntoTheShownFolderAndGivesATakenNameTheCopyName() throws Exception {
		// "b/" makes the empty target folder; writing a/x.txt also makes folder a.
		StartedApp t = new StartedApp("copy", "b/");
		File a = new File(t.dir, "a"), b = new File(t.dir, "b");
		t.write("a/x.txt", "hello");
		t.browse(a);
		t.longPress("x.txt", R.string.tb_copy);
		t.browse(b);
		t.paste();
		waitFor("x.txt in b", () -> t.names().contains("x.txt"));
		assertEquals("hello", read(new File(b, "x.txt")));
		assertTrue(new File(a, "x.txt").exists());

		// Cancel, then copy again while the bar still slides out: it comes back and stays.
		View pager = t.activity.findViewById(R.id.pager);
		ViewGroup main = (ViewGroup) pager.getParent();
		// The paste bar is the view right after the pager in the pager's parent.
		View bar = main.getChildAt(main.indexOfChild(pager) + 1);
		t.longPress("x.txt", R.string.tb_copy);
		bar.findViewById(R.id.negative_button).performClick();
		// Shows the bar again while it is still hiding after cancel, with the paste and cancel
		// labels, the x.txt row and FileAction.Copy.
		t.list.setActionButtons(new String[] { t.app.getString(R.string.paste), t.app.getString(R.string.db_cancel) },
				t.list.mAdapter.getItem(t.names().indexOf("x.txt")), FileAction.Copy);
		StartedApp.idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		t.paste();
		// The list now shows b, so this copies b/x.txt into b itself. The taken name becomes "x -
		// Copy.txt": the base name, then " - Copy", then the extension.
		waitFor("the copy in b", () -> t.names().contains("x - Copy.txt"));
		assertEquals("hello", read(new File(b, "x - Copy.txt")));
	}

	@Test
	public void moveAsksBeforeReplacingAndTheListShowsOneEntry() throws Exception {
		StartedApp t = new StartedApp("move");
		File a = new File(t.dir, "a"), b = new File(t.dir, "b");
		t.write("a/m.txt", "new");
		// Both folders hold the same name with different content, so pasting into b has to ask.
		t.write("b/m.txt", "old");
		t.browse(a);
		t.longPress("m.txt", R.string.tb_move);
		t.browse(b);
		t.paste();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.activity.getString(R.string.act_ask_overwrite, "m.txt"),
				shadowOf(ask).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Waits on the source rather than the list, since the target name was already shown before
		// the move.
		waitFor("the move", () -> !new File(a, "m.txt").exists());
		assertEquals("new", read(new File(b, "m.txt")));
		// The replaced file and the moved one must not both appear as rows.
		assertEquals(1, java.util.Collections.frequency(t.names(), "m.txt"));
	}

	@Test
	public void deleteConfirmsAndRemovesAFolderWithItsContent() throws Exception {
		StartedApp t = new StartedApp("delete");
		t.write("d/inner/f.txt", "x");
		t.browse();
		t.longPress("d", R.string.tb_delete);
		// Answering no leaves the folder and its content on disk.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(t.dir, "d").exists());

		t.longPress("d", R.string.tb_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("d to leave the list", () -> !t.names().contains("d"));
		assertFalse(new File(t.dir, "d").exists());
	}

	@Test
	public void renameMovesToTheNewNameAndRefusesAnEmptyOne() throws Exception {
		StartedApp t = new StartedApp("rename");
		t.write("r.txt", "r");
		t.browse();
		t.longPress("r.txt", R.string.tb_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.act_rename_input)).setText("  ");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(t.activity.getString(R.string.act_invalid_name), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(t.dir, "r.txt").exists());

		t.longPress("r.txt", R.string.tb_rename);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.act_rename_input)).setText("s.txt");
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("s.txt in the list",
				() -> t.names().contains("s.txt") && !t.names().contains("r.txt"));
		assertEquals("r", read(new File(t.dir, "s.txt")));
		assertFalse(new File(t.dir, "r.txt").exists());
	}

	@Test
	public void shortcutMakesALinkBesideTheFileUnderTheShortcutName() throws Exception {
		StartedApp t = new StartedApp("shortcut");
		t.write("f.txt", "f");
		t.browse();
		t.longPress("f.txt", R.string.tb_shortcut);
		// The shortcut row arms the paste bar; pasting in the same folder makes a link named base,
		// " - Shortcut", extension.
		t.paste();
		waitFor("the link in the list", () -> t.names().contains("f - Shortcut.txt"));
		File link = new File(t.dir, "f - Shortcut.txt");
		assertTrue(Files.isSymbolicLink(link.toPath()));
		// The link stores the file's absolute path.
		assertEquals(new File(t.dir, "f.txt").getAbsoluteFile().toPath(),
				Files.readSymbolicLink(link.toPath()));
	}

	@Test
	public void sendStartsTheShareChooserWithTheContentUri() throws Exception {
		StartedApp t = new StartedApp("send");
		File file = t.write("s.txt", "s");
		t.browse();
		t.longPress("s.txt", R.string.tb_send);
		Intent chooser = shadowOf(t.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// The file is compared by its canonical path, which resolves any links in the storage
		// folder's path, and only as a suffix of the URI's path.
		assertTrue(uri.getPath().endsWith(file.getCanonicalPath()));
	}

	@Test
	public void propertiesShowTheFilesValues() throws Exception {
		StartedApp t = new StartedApp("properties");
		File file = t.write("p.txt", "12345");
		// rw-r----- is 6, 4 and 0, which the dialog shows as "(640)".
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		Files.createSymbolicLink(Paths.get(t.dir.getPath(), "l.txt"), file.toPath());
		t.browse();
		t.longPress("p.txt", R.string.tb_properties);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("p.txt", text(dialog, R.id.act_prop_name));
		assertEquals(file.getAbsolutePath(), text(dialog, R.id.act_prop_path));
		assertEquals("text/plain", text(dialog, R.id.act_prop_type));
		// Five bytes of content, from "12345".
		assertTrue(text(dialog, R.id.act_prop_size).endsWith("(5 bytes)"));
		assertEquals("rw-r----- (640)", text(dialog, R.id.act_prop_permissions));
		// ls -ld fields split on whitespace: [0] mode, [1] link count, [2] owner, [3] group.
		String[] ls = ls(file).split("\\s+");
		assertEquals(ls[2], text(dialog, R.id.act_prop_owner));
		assertEquals(ls[3], text(dialog, R.id.act_prop_group));
		// A plain file has no link row.
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.act_prop_link_row).getVisibility());

		t.longPress("l.txt", R.string.tb_properties);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// For the link, the link row shows the target's absolute path.
		assertEquals(file.getAbsolutePath(), text(dialog, R.id.act_prop_link));

		t.browse(new File("/"));
		// Relies on the host's root folder listing a tmp entry whose permission digits are 777.
		t.longPress("tmp", R.string.tb_properties);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(text(dialog, R.id.act_prop_permissions).endsWith(" (777)"));
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * The line of `ls -ld` for a path, as the shell shows it.
	 */
	private static String ls(File file) throws Exception {
		Process p = new ProcessBuilder("ls", "-ld", file.getAbsolutePath()).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Only the first output line is read, and it is read before waiting for the process to
		// end.
		String line = reader.readLine();
		p.waitFor();
		return line;
	}

	@Test
	public void permissions640AndOwnershipChangeTheFileAsLsShows() throws Exception {
		StartedApp t = new StartedApp("chmod");
		File file = t.write("c.txt", "c");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		t.browse();
		t.longPress("c.txt", R.string.tb_permissions);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The octal field starts from the file's current mode.
		assertEquals("777", ((EditText) dialog.findViewById(R.id.act_perm_octal)).getText().toString());
		((EditText) dialog.findViewById(R.id.act_perm_octal)).setText("640");
		assertTrue(((CheckBox) dialog.findViewById(R.id.act_perm_gr)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.act_perm_gw)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.act_perm_ox)).isChecked());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the list's permissions",
				() -> "rw-r-----".equals(t.info("c.txt").getPermissions()));
		// The leading "-" is ls's mark for a regular file.
		assertTrue(ls(file).startsWith("-rw-r----- "));

		t.longPress("c.txt", R.string.tb_ownership);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.act_owner_input)).setText("nobody");
		((EditText) dialog.findViewById(R.id.act_group_input)).setText("nogroup");
		answer(DialogInterface.BUTTON_POSITIVE);
		// The list's row reports the new owner by name through getUid.
		waitFor("the list's owner", () -> "nobody".equals(t.info("c.txt").getUid()));
		String[] ls = ls(file).split("\\s+");
		assertEquals("nobody", ls[2]);
		assertEquals("nogroup", ls[3]);
	}
}
