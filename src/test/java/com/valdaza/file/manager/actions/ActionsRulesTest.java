/*
 * Exercises the action classes on their own, hosted by a plain Activity with no file-manager
 * screen, in a folder actions/rules made fresh before each test. Copy and move report through
 * listeners, and their dialogs and reports come through the main looper. Each test therefore waits
 * with waitFor or idle before checking the disk.
 */
package com.valdaza.file.manager.actions;

import static com.valdaza.file.manager.StartedApp.answer;
import static com.valdaza.file.manager.StartedApp.idle;
import static com.valdaza.file.manager.StartedApp.read;
import static com.valdaza.file.manager.StartedApp.remove;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.filelist.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the actions rest on: copy names, no following of links on delete, the overwrite
 * question of a multiple move, a move onto itself, and the permission forms.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsRulesTest {

	private Activity mActivity;
	private File mDir;

	@Before
	public void setUp() {
		// A plain activity gives the actions a context to show their dialogs in.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mDir = new File(Constants.EXTERNAL_STORAGE, "actions/rules");
		remove(mDir);
		mDir.mkdirs();
	}

	private File write(String path, String text) throws Exception {
		return StartedApp.write(new File(mDir, path), text);
	}

	/**
	 * Builds the FileInfo by hand with the file, its absolute path and its name, the fields
	 * MoveFile's list form is given here.
	 */
	private static FileInfo info(File file) {
		FileInfo info = new FileInfo();
		info.setFile(file);
		info.setPath(file.getAbsolutePath());
		info.setFilename(file.getName());
		return info;
	}

	@Test
	public void copyOfSeveralKeepsNamesCopiesFoldersAndRenamesTakenNames() throws Exception {
		File a = write("a.txt", "a");
		write("folder/sub/b.txt", "b");
		File dest = new File(mDir, "dest");
		// a.txt is already taken in dest; folder is not.
		write("dest/a.txt", "old");
		final List<File> copied = new ArrayList<File>();
		CopyFile copy = new CopyFile(mActivity, new File[] { a, new File(mDir, "folder") }, dest);
		copy.setOnCopiedFileListener(new CopyFile.OnCopiedFileListener() {
			@Override
			public void OnCopiedFile(boolean success, File copiedTo) {
				// Runs once per copied item, and every report must be a success.
				assertTrue(success);
				copied.add(copiedTo);
			}
		});
		copy.copy();
		waitFor("both copies", () -> copied.size() == 2);
		// Reports come in input order. The taken name becomes "a - Copy.txt" while the existing
		// file keeps "old", and the folder keeps its name along with its whole subtree.
		assertEquals(Arrays.asList(new File(dest, "a - Copy.txt"), new File(dest, "folder")), copied);
		assertEquals("old", read(new File(dest, "a.txt")));
		assertEquals("a", read(new File(dest, "a - Copy.txt")));
		assertEquals("b", read(new File(dest, "folder/sub/b.txt")));
	}

	@Test
	public void deleteRemovesALinkButNotWhatItPointsTo() throws Exception {
		File kept = write("kept/k.txt", "k");
		File doomed = new File(mDir, "doomed");
		doomed.mkdirs();
		// doomed holds a link to the kept folder; deleting doomed must remove the link itself, not
		// follow it into kept.
		Files.createSymbolicLink(new File(doomed, "link").toPath(), kept.getParentFile().toPath());
		assertTrue(DeleteFile.delete(doomed));
		assertFalse(doomed.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void moveOfSeveralAsksWhenANameIsTakenAndNoLeavesAll() throws Exception {
		File x = write("x.txt", "x");
		File y = write("y.txt", "y");
		write("dest/y.txt", "old");
		final List<File> moved = new ArrayList<File>();
		MoveFile move = new MoveFile(mActivity, Arrays.asList(info(x), info(y)), new File(mDir, "dest"));
		move.setOnMovedListener(new MoveFile.OnMovedListener() {
			@Override
			public void OnMoved(MoveFile mf, boolean successful, File source, File target) {
				moved.add(target);
			}
		});
		move.move();
		// Only y.txt clashes, yet answering no must leave x.txt unmoved too.
		answer(DialogInterface.BUTTON_NEGATIVE);
		// "No" starts nothing; a move wrongly started would show within this time.
		Thread.sleep(100);
		idle();
		assertTrue(moved.isEmpty());
		assertTrue(x.exists() && y.exists());
		assertEquals("old", read(new File(mDir, "dest/y.txt")));
	}

	@Test
	public void moveOntoItselfKeepsTheFile() throws Exception {
		File x = write("self.txt", "x");
		final boolean[] result = new boolean[2];
		// Source and target are the same path.
		MoveFile move = new MoveFile(mActivity, x, new File(mDir, "self.txt"));
		move.setOnMovedListener(new MoveFile.OnMovedListener() {
			@Override
			public void OnMoved(MoveFile mf, boolean successful, File source, File target) {
				result[0] = true;
				result[1] = successful;
			}
		});
		// askOverwrite is called directly, as the question a taken target brings.
		move.askOverwrite();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the move's report", () -> result[0]);
		// result[0] marks that a report came and result[1] holds its success: a move onto itself
		// reports failure and leaves the content.
		assertFalse(result[1]);
		assertEquals("x", read(x));
	}

	@Test
	public void permissionFormsConvert() {
		assertEquals("640", ChangePermissions.toOctal("rw-r-----"));
		// An s in the owner's execute place counts as x, so rws gives 7 and the result is 755; a T
		// counts as no x, so r-T gives 4.
		assertEquals("755", ChangePermissions.toOctal("rwsr-xr-x"));
		assertEquals("644", ChangePermissions.toOctal("rw-r--r-T"));
		// Each digit becomes three flags: 7 is rwx, 5 is r-x, 1 is --x.
		assertEquals("rwxr-x--x", ChangePermissions.toSymbolic("751"));
	}
}
