package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.lite.RootBrowserLite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The program started as a user starts it, with panel 1 browsed to a folder made under
 * EXTERNAL_STORAGE/toolbar/NAME; toolbar buttons are pressed as the user presses them.
 */
class StartedBrowser {

	final ActivityController<RootBrowserLite> controller;
	final RootBrowser activity;
	final FileList list;
	final File dir;

	StartedBrowser(String name, String... files) throws Exception {
		dir = new File(Constants.EXTERNAL_STORAGE, "toolbar/" + name);
		remove(dir);
		dir.mkdirs();
		for (String path : files) {
			File file = new File(dir, path);
			file.getParentFile().mkdirs();
			if (path.endsWith("/"))
				file.mkdirs();
			else
				Files.write(file.toPath(), new byte[0]);
		}
		// all-files access granted, as the user grants it on the permission screen
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
				AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
				app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		controller = Robolectric.buildActivity(RootBrowserLite.class).setup();
		activity = controller.get();
		list = RootBrowser.sFileLists.get(activity.getCurrentItem());
		assertNotNull("no file list on the current page", list);
		// The start listing runs on its own thread; it must not land after ours.
		waitFor("the start listing", () -> list.mAdapter.getCount() > 0);
		browse(dir);
	}

	static void remove(File file) {
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath()))
			for (File child : children)
				remove(child);
		file.delete();
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	void browse(File folder) throws Exception {
		list.listFiles(folder.getAbsolutePath());
		waitForPath(folder);
	}

	void waitForPath(final File folder) throws Exception {
		try {
			waitFor("the list of " + folder, () -> folder.getAbsolutePath().equals(list.mPath)
					&& shows(folder));
		} catch (AssertionError e) {
			List<String> shown = new ArrayList<String>();
			for (FileInfo info : list.mAdapter.getListItems())
				shown.add(String.valueOf(info.getFile()));
			throw new AssertionError(e.getMessage() + ": " + list.mPath + " shows " + shown);
		}
	}

	/**
	 * The listing shown is the folder's: its entries (after a worker thread has set mPath).
	 */
	private boolean shows(File folder) {
		int entries = 0;
		for (FileInfo info : list.mAdapter.getListItems()) {
			if (info.getFilename().equals(".."))
				continue;
			if (!folder.getAbsolutePath().equals(info.getFile().getParent()))
				return false;
			entries++;
		}
		return entries > 0 || folder.list().length == 0;
	}

	/**
	 * The names shown, without "..".
	 */
	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (FileInfo info : list.mAdapter.getListItems())
			if (!info.getFilename().equals(".."))
				names.add(info.getFilename());
		return names;
	}

	/**
	 * Presses the button of the item: on the activity's toolbar, or else on the list's own one.
	 */
	void press(FileListToolbar.ToolbarItem item) {
		View button = findOutsidePager(activity.getWindow().getDecorView(), item);
		if (button == null)
			button = list.mRootView.findViewWithTag(item);
		assertNotNull("no shown toolbar button " + item, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findOutsidePager(View view, Object tag) {
		if (view.getId() == R.id.pager || view.getVisibility() != View.VISIBLE)
			return null;
		if (tag.equals(view.getTag()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findOutsidePager(((ViewGroup) view).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	static List<String> list(String... names) {
		return Arrays.asList(names);
	}
}
