package com.valdaza.file.manager.actions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.lite.RootBrowserLite;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the program and drives a file list the way a user does: browse, long-press a row, pick
 * a menu row, press the paste bar. Files live under EXTERNAL_STORAGE/actions/NAME.
 */
class ActionsTestSupport {

	RootBrowser activity;
	FileList list;
	File dir;

	ActionsTestSupport(String name) throws Exception {
		dir = new File(Constants.EXTERNAL_STORAGE, "actions/" + name);
		remove(dir);
		dir.mkdirs();
		activity = Robolectric.buildActivity(RootBrowserLite.class).setup().get();
		list = RootBrowser.sFileLists.get(activity.getCurrentItem());
		assertNotNull("no file list on the current page", list);
	}

	static void remove(File file) {
		if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			for (File child : file.listFiles()) {
				remove(child);
			}
		}
		file.delete();
	}

	File write(String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (FileInfo info : list.mAdapter.getListItems()) {
			names.add(info.getFilename());
		}
		return names;
	}

	FileInfo info(String name) {
		for (FileInfo info : list.mAdapter.getListItems()) {
			if (info.getFilename().equals(name)) {
				return info;
			}
		}
		return null;
	}

	void browse(final File folder, final String... shown) throws Exception {
		// The first listing of the start folder may still be running; browsing again until the
		// list shows the folder keeps it from overwriting this one.
		try {
			waitFor("the start folder", () -> !list.mAdapter.getListItems().isEmpty());
		} catch (AssertionError e) {
			// an empty start folder
		}
		for (int i = 0; ; i++) {
			list.listFiles(folder.getAbsolutePath());
			try {
				waitFor("the list of " + folder, () -> folder.getAbsolutePath().equals(list.mPath)
						&& names().containsAll(java.util.Arrays.asList(shown)));
				return;
			} catch (AssertionError e) {
				if (i == 2) {
					throw e;
				}
			}
		}
	}

	/**
	 * Long-presses the row of the entry called name and clicks the menu row labelled row.
	 */
	void longPress(String name, int row) throws Exception {
		FileInfo info = info(name);
		assertNotNull(name + " is not in the list " + names(), info);
		ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);
		listView.getOnItemLongClickListener().onItemLongClick(listView, null,
				list.mAdapter.getListItems().indexOf(info), 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) menu.findViewById(R.id.easy_dialog_list);
		String label = activity.getString(row);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (label.equals(((EasyDialog.ListItem) rows.getAdapter().getItem(i)).label)) {
				rows.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + label + " in the long-press menu of " + name);
	}

	/**
	 * Presses the positive button of the paste bar that is showing (the activity's or a list's).
	 */
	void paste() {
		Button button = findPasteButton(activity.getWindow().getDecorView());
		if (button == null) {
			fail("no paste bar showing");
		}
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button findPasteButton(View view) {
		if (view.getId() == R.id.positive_button && ((Button) view).getText().length() > 0) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = findPasteButton(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/**
	 * The line of `ls -ld` for a path, as the shell shows it.
	 */
	static String ls(File file) throws Exception {
		Process p = new ProcessBuilder("ls", "-ld", file.getAbsolutePath()).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = reader.readLine();
		p.waitFor();
		return line;
	}
}
