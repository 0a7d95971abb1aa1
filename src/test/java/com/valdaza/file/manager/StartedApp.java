/*
 * Wraps one started RootBrowserLite for the action tests. The public constructors prepare the
 * state, either a fresh folder of files with all-files access granted or a caller's intent. They
 * then build and set up the activity and take the current page's FileList. For the folder form
 * they also wait for the start listing and browse to the folder. Work finished on worker threads
 * reaches the list through the main looper, so every acting helper drives idle or waitFor before
 * the test reads the outcome. Row helpers find a position by name in the adapter; toolbar,
 * paste-bar and dialog helpers search the view tree or the latest dialog.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.lite.RootBrowserLite;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The program started as a user starts it (RootBrowserLite), driven as a user drives it: browse
 * the current panel, tap or long-press rows, pick menu rows, press toolbar buttons and the paste bar.
 */
public class StartedApp {

	/** How long waitFor waits: generous, for slow (emulated) machines; it polls every few ms. */
	private static final long TIMEOUT_MS = 20000;

	public final Application app = RuntimeEnvironment.getApplication();
	public final ActivityController<RootBrowserLite> controller;
	public final RootBrowserLite activity;
	/** The current page's list. */
	public final FileList list;
	/** The test's own folder, EXTERNAL_STORAGE/app/NAME (null when started from an intent). */
	public final File dir;

	/**
	 * Starts with all-files access granted, the current panel browsed to a fresh folder
	 * EXTERNAL_STORAGE/app/NAME holding the files (a name ending in "/" is a folder).
	 */
	public StartedApp(String name, String... files) throws Exception {
		this(null, new File(Constants.EXTERNAL_STORAGE, "app/" + name), files);
	}

	/**
	 * Starts as the intent (null: the launcher) asks, with the storage access the test has set.
	 */
	public StartedApp(Intent intent) throws Exception {
		this(intent, null);
	}

	/**
	 * Shared constructor: a null dir means the intent form, which creates no files and leaves
	 * storage access and browsing to the caller.
	 */
	private StartedApp(Intent intent, File dir, String... files) throws Exception {
		this.dir = dir;
		if (dir != null) {
			// A folder left by an earlier run is deleted first, so the listing holds only the
			// given files.
			remove(dir);
			dir.mkdirs();
			for (String path : files) {
				// "sub/" becomes a folder and any other path an empty file; write creates missing
				// parents, so "a/x.txt" also makes folder a.
				if (path.endsWith("/")) {
					new File(dir, path).mkdirs();
				} else {
					write(path, "");
				}
			}
			allowStorage(true);
		}
		if (intent != null) {
			// Whatever component the caller set, the intent is pointed at RootBrowserLite; a null
			// intent is passed on as it is.
			intent.setClass(app, RootBrowserLite.class);
		}
		// The storage folder is the device's primary storage volume, as Environment's
		// all-files access check (no argument) expects.
		ShadowEnvironment.addExternalDir(new File(Constants.EXTERNAL_STORAGE).getAbsolutePath());
		// setup takes the activity through creation, start and resume, so the page lists exist
		// when it returns.
		controller = Robolectric.buildActivity(RootBrowserLite.class, intent).setup();
		activity = controller.get();
		// sFileLists is indexed by page, so this is the list of the page shown at start.
		list = RootBrowser.sFileLists.get(activity.getCurrentItem());
		assertNotNull("no file list on the current page", list);
		if (dir != null) {
			// The start listing (the only one) runs on its own thread: it must land before ours.
			waitFor("the start listing", () -> list.mAdapter.getCount() > 0);
			// browse recognises its own listing by a changed top row, which only works once the
			// start listing's rows are in place.
			browse();
		}
	}

	/**
	 * All-files access, as the user grants or denies it on the permission screen.
	 */
	public static void allowStorage(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package; a denial is
		// recorded as MODE_ERRORED.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Deletes a tree without following links.
	 */
	public static void remove(File file) {
		// A link to a folder is not taken as a folder here, so only the link is deleted and its
		// target's content is left alone.
		if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			for (File child : file.listFiles()) {
				remove(child);
			}
		}
		// Children go first because a folder can only be deleted once it is empty; delete's false
		// result on failure is ignored.
		file.delete();
	}

	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// Replaces any existing content; the text is stored as UTF-8.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public File write(String path, String text) throws Exception {
		return write(new File(dir, path), text);
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs every task already queued on the main looper, including results posted there by worker
	 * threads.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds (worker threads post their results there).
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			// Idling before each check lets results that were already posted count at once; the
			// condition is checked at least once, even past the deadline.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop; waitForFolder and
				// waitForNames catch it to report what is shown.
				fail("timed out waiting for " + what);
			}
			// The short sleep gives worker threads time to run between rounds.
			Thread.sleep(5);
		}
	}

	public static List<String> names(FileList list) {
		List<String> names = new ArrayList<String>();
		for (FileInfo info : list.mAdapter.getListItems()) {
			names.add(info.getFilename());
		}
		return names;
	}

	/**
	 * The names of the rows shown, ".." included.
	 */
	public List<String> names() {
		return names(list);
	}

	/**
	 * Returns the first row with that name, failing with the shown names when there is none.
	 */
	public FileInfo info(String name) {
		int position = names().indexOf(name);
		assertTrue(name + " is not in the list " + names(), position >= 0);
		return list.mAdapter.getItem(position);
	}

	/**
	 * True when the list shows the folder: its path, ".." (the parent) on top but at "/", then
	 * just the folder's entries as they are now. A listing of another folder, or of this one
	 * before a change, does not count.
	 */
	private static boolean shows(FileList list, File folder) {
		if (!folder.getPath().equals(list.mPath)) {
			return false;
		}
		List<FileInfo> items = list.mAdapter.getListItems();
		List<String> names = names(list);
		boolean up = !names.isEmpty() && names.get(0).equals("..");
		// ".." must appear exactly when the folder has a parent, and its row must point at that
		// parent: for /x/y the top row's path is /x, while "/" has no parent and no ".." row.
		if (up != (folder.getParentFile() != null)
				|| up && !folder.getParentFile().equals(new File(items.get(0).getPath()))) {
			return false;
		}
		// Every other row must lie directly in the folder, which rejects rows left over from
		// another folder's listing.
		for (FileInfo info : items.subList(up ? 1 : 0, items.size())) {
			if (!folder.equals(new File(info.getPath()).getParentFile())) {
				return false;
			}
		}
		names.remove("..");
		// Names are compared as sets with what is on disk now, so a listing made before a file was
		// added or removed fails; order and repeated names do not matter here.
		return new HashSet<String>(names).equals(new HashSet<String>(Arrays.asList(folder.list())));
	}

	/**
	 * Waits until the list shows the folder's listing (see shows).
	 */
	public static void waitForFolder(final FileList list, final File folder) throws Exception {
		try {
			waitFor("the list of " + folder, () -> shows(list, folder));
		} catch (AssertionError e) {
			// Replaces the timeout message with the path and names actually shown.
			throw new AssertionError("the list shows " + list.mPath + " " + names(list) + ", not " + folder);
		}
	}

	public void waitForFolder(File folder) throws Exception {
		waitForFolder(list, folder);
	}

	/**
	 * Lists folder in the current panel and waits until this listing has arrived (each listing
	 * brings new rows) and shows the folder.
	 */
	public void browse(final File folder) throws Exception {
		// The top row is compared by identity; an empty result counts as a new listing only when
		// rows were shown before the call.
		final FileInfo top = list.mAdapter.getCount() > 0 ? list.mAdapter.getItem(0) : null;
		list.listFiles(folder.getAbsolutePath());
		waitFor("a new listing", () -> list.mAdapter.getCount() > 0 ? list.mAdapter.getItem(0) != top : top != null);
		// The new listing must then also show the folder's current contents, as shows checks them.
		waitForFolder(folder);
	}

	public void browse() throws Exception {
		browse(dir);
	}

	/**
	 * Waits until the list shows exactly the given names, in any order.
	 */
	public void waitForNames(String... shown) throws Exception {
		final HashSet<String> want = new HashSet<String>(Arrays.asList(shown));
		try {
			// The size check catches duplicates that the set hides: rows [m.txt, m.txt] against
			// m.txt alone give sizes 2 and 1.
			waitFor("the names " + want, () -> names().size() == want.size() && want.equals(new HashSet<String>(names())));
		} catch (AssertionError e) {
			throw new AssertionError("the list shows " + names() + ", not " + want);
		}
	}

	public void tap(String name) throws Exception {
		int position = names().indexOf(name);
		assertTrue(name + " is not in the list " + names(), position >= 0);
		ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);
		// The row's view comes from the adapter with no view to reuse, and the position also
		// serves as the id; idle then runs what the click posted.
		listView.performItemClick(list.mAdapter.getView(position, null, listView), position, position);
		idle();
	}

	/**
	 * Long-presses the row name and picks the menu row with the label of string id row.
	 */
	public void longPress(String name, int row) throws Exception {
		int position = names().indexOf(name);
		assertTrue(name + " is not in the list " + names(), position >= 0);
		ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);
		// The listener is called directly, with no row view and id 0. The menu it opens is then
		// taken as the latest EasyDialog, and the row carrying the resource's text is clicked.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, 0);
		clickRow(dialog(), activity.getString(row));
	}

	/**
	 * Presses the button of the item: on the activity's toolbar, or else on the list's own one.
	 */
	public void press(ToolbarItem item) {
		// The pager's subtree is skipped here, so a button with the same tag inside a panel does
		// not match; the fallback searches only the current list's own view.
		View button = findOutsidePager(activity.getWindow().getDecorView(), item);
		if (button == null) {
			button = list.mRootView.findViewWithTag(item);
		}
		assertNotNull("no shown toolbar button " + item, button);
		button.performClick();
		idle();
	}

	private static View findOutsidePager(View view, Object tag) {
		// The pager, or any view that is not VISIBLE, hides its whole subtree from the search.
		if (view.getId() == R.id.pager || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (tag.equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findOutsidePager(((ViewGroup) view).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Presses the item, types text into the dialog it opens and presses the dialog's button.
	 */
	public AlertDialog answer(ToolbarItem item, String text, int button) {
		press(item);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		return answer(button);
	}

	/**
	 * Presses a button (DialogInterface.BUTTON_*) of the latest AlertDialog.
	 */
	public static AlertDialog answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no AlertDialog", dialog);
		// getButton takes the DialogInterface constant, such as BUTTON_POSITIVE; the click's
		// follow-up runs in idle.
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	/**
	 * Presses the positive button of the paste bar that is showing (the activity's or a list's).
	 */
	public void paste() {
		Button button = findPaste(activity.getWindow().getDecorView());
		assertNotNull("no paste bar showing", button);
		button.performClick();
		idle();
	}

	private static Button findPaste(View view) {
		// Matches a positive_button that has text and is shown, so it and all its ancestors are
		// visible. The first match in tree order wins, and the pager is searched too, so a list's
		// own bar can be found.
		if (view.getId() == R.id.positive_button && ((Button) view).getText().length() > 0 && view.isShown()) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = findPaste(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	public static EasyDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no EasyDialog showing", dialog instanceof EasyDialog && dialog.isShowing());
		return (EasyDialog) dialog;
	}

	public static List<String> rows(Dialog dialog) {
		ListView rows = (ListView) dialog.findViewById(R.id.easy_dialog_list);
		List<String> labels = new ArrayList<String>();
		// A list with no adapter gives no labels.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			labels.add(((EasyDialog.ListItem) rows.getAdapter().getItem(i)).label);
		}
		return labels;
	}

	public static void clickRow(Dialog dialog, String label) {
		int i = rows(dialog).indexOf(label);
		assertTrue("no row " + label + " in " + rows(dialog), i >= 0);
		((ListView) dialog.findViewById(R.id.easy_dialog_list)).performItemClick(null, i, 0);
		idle();
	}

	public static Button button(Dialog dialog, int id) {
		return (Button) dialog.findViewById(id);
	}

	public static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.easy_dialog_message)).getText().toString();
	}
}
