/*
 * Opens FileDialogs' folder and file pickers over a program started with a folder holding "sub"
 * and "f.txt". Each picker lists asynchronously, so taps first wait for the starting listing and
 * then pick an entry by name. The chosen folder or file comes back through the listener set before
 * the dialog is built.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.adapter.FileListAdapter;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FileDialogs' pickers, opened over the running program: the folder picker returns the folder it
 * shows, the file picker hands over the tapped file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListPickerTest {

	private File mDir;
	private FileDialogs mDialogs;

	@Before
	public void setUp() throws Exception {
		// "sub" is listed before "f.txt", which shows it is a folder, since folders come first.
		StartedApp t = new StartedApp("picker", "sub/", "f.txt");
		mDir = t.dir;
		// Both pickers open at this folder.
		mDialogs = new FileDialogs(t.activity).setPath(mDir.getPath());
	}

	@Test
	public void folderPickerSelectsTheFolderItShows() throws Exception {
		final File[] selected = new File[1];
		mDialogs.setOnFolderSelectedListener(folder -> selected[0] = folder);
		Dialog dialog = mDialogs.getDialog(FileDialogs.D_PICK_FOLDER);
		dialog.show();
		ListView listView = (ListView) dialog.findViewById(R.id.listview);
		// sub is empty, so once it has loaded its listing is only "[..]".
		tap(listView, "sub");
		waitForNames(listView, "[..]");
		// Confirming returns the folder the picker now shows, which is sub.
		dialog.findViewById(R.id.easy_dialog_positive).performClick();
		assertEquals(new File(mDir, "sub").getPath(), selected[0].getPath());
	}

	@Test
	public void filePickerHandsOverTheTappedFile() throws Exception {
		final FileInfo[] picked = new FileInfo[1];
		mDialogs.setOnFileClickListener((view, file) -> picked[0] = file);
		Dialog dialog = mDialogs.getDialog(FileDialogs.D_PICK_FILE);
		dialog.show();
		tap((ListView) dialog.findViewById(R.id.listview), "f.txt");
		assertEquals(new File(mDir, "f.txt").getPath(), picked[0].getPath());
	}

	/**
	 * Builds a list of the names the adapter currently holds.
	 */
	private static List<String> names(ListView listView) {
		List<String> names = new ArrayList<String>();
		for (FileInfo file : ((FileListAdapter) listView.getAdapter()).getListItems()) {
			names.add(file.getFilename());
		}
		return names;
	}

	private static void waitForNames(ListView listView, String names) throws Exception {
		// The names are compared in List.toString form, for example "[.., sub, f.txt]".
		StartedApp.waitFor(names, () -> names(listView).toString().equals(names));
	}

	private static void tap(ListView listView, String name) throws Exception {
		// A tap must happen from the picker's starting folder; after navigating, this wait would
		// never be met.
		waitForNames(listView, "[.., sub, f.txt]");
		int position = names(listView).indexOf(name);
		assertTrue(position >= 0);
		// The position doubles as the item id.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView),
				position, position);
		StartedApp.idle();
	}
}
