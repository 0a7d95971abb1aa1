/*
 * Runs the whole file manager through StartedApp the way a user would. setUp rebuilds a small tree
 * under external storage, commits the two panel homes to preferences and grants storage access,
 * and each test then calls start, with an intent if it needs one. Panels are read from
 * RootBrowser.sFileLists by index. Listings arrive asynchronously, so every navigation step is
 * followed by waitForFolder or waitFor before anything is asserted.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.StartedApp.allowStorage;
import static com.valdaza.file.manager.StartedApp.idle;
import static com.valdaza.file.manager.StartedApp.names;
import static com.valdaza.file.manager.StartedApp.remove;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static com.valdaza.file.manager.StartedApp.waitForFolder;
import static com.valdaza.file.manager.StartedApp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/**
 * Starts the program as a user would, with panel homes under EXTERNAL_STORAGE/browse, and
 * browses: taps, "..", back, navigation bar, toolbar, BROWSE_TO, and a listing through LS.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Used for preferences and string resources, and it is the same application the started
	 * activity runs in.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mHome1, mHome2;
	/**
	 * Replaced by every call to start; tests must call start before using it.
	 */
	private StartedApp t;

	@Before
	public void setUp() throws Exception {
		File root = new File(Constants.EXTERNAL_STORAGE, "browse");
		// Clears anything left by earlier runs so the listings hold only the entries made below.
		remove(root);
		mHome1 = new File(root, "panel1");
		mHome2 = new File(root, "panel2");
		// mkdirs also creates Alpha on its way to Alpha/deep, while zeta stays empty.
		new File(mHome1, "zeta").mkdirs();
		new File(mHome1, "Alpha/deep").mkdirs();
		new File(mHome2, "music").mkdirs();
		// "hello" is 5 bytes, which the row test expects to see as "5 B", and a.txt is left empty.
		write(new File(mHome1, "b.txt"), "hello");
		write(new File(mHome1, "a.txt"), "");
		// commit writes synchronously, so the homes are stored before the activity starts and
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("fb_home_directory_p1", mHome1.getPath())
				.putString("fb_home_directory_p2", mHome2.getPath()).commit();
		// Access is granted by default, and the permission test turns it off before starting.
		allowStorage(true);
	}

	@Test
	public void panelsListTheirHomesFoldersFirstWithSizesAndDates() throws Exception {
		start(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The start consulted the BusyBox check (it counts the starts it is asked about).
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp)
				.getInt("prompt_install_busybox_count", 0));
		FileList panel1 = panel(0, mHome1);
		// ".." comes first, then folders, then files, each group in alphabetical order.
		assertEquals(Arrays.asList("..", "Alpha", "zeta", "a.txt", "b.txt"), names(panel1));
		assertEquals(Arrays.asList("..", "music"), names(panel(1, mHome2)));

		ListView listView = (ListView) panel1.mRootView.findViewById(R.id.listview);
		// Position 4 is b.txt, counting "..", Alpha, zeta and a.txt before it.
		View row = panel1.mAdapter.getView(4, null, listView);
		assertEquals("b.txt", text(row, R.id.filename));
		// The actual info text doubles as the failure message.
		assertTrue(text(row, R.id.info), text(row, R.id.info).startsWith("5 B"));
		long modified = new File(mHome1, "b.txt").lastModified();
		// The expected date uses the same Constants.DATE_FORMAT applied to the file's own
		// modification time.
		assertEquals(new SimpleDateFormat(Constants.DATE_FORMAT).format(new Date(modified)),
				text(row, R.id.date));
	}

	@Test
	public void storagePermissionDialogShowsWhenAccessIsMissingUntilGrantedOnTheSettingsScreen() throws Exception {
		// Access must be off before start for the pre-permission dialog to appear.
		allowStorage(false);
		start(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(R.string.prepermission_dialog_message),
				shadowOf(dialog).getMessage().toString());

		// OK opens the settings screen; coming back with access still missing asks again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				shadowOf(t.activity).getNextStartedActivity().getAction());
		// Pausing and resuming stands in for returning from the settings screen.
		t.controller.pause().resume();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog instance is shown rather than the old one being reused.
		assertTrue(again != dialog && again.isShowing());

		// Coming back with access granted lists panel 1's home again.
		FileList list = panel(0, mHome1);
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// new.txt is written while access is still off, so seeing it later proves the resume made
		// a fresh listing.
		write(new File(mHome1, "new.txt"), "");
		allowStorage(true);
		t.controller.pause().resume();
		waitFor("new.txt", () -> names(list).contains("new.txt"));
		waitForFolder(list, mHome1);
	}

	@Test
	public void tapOpensFolderAndDotDotAndBackGoUp() throws Exception {
		start(null);
		FileList list = panel(0, mHome1);
		File alpha = new File(mHome1, "Alpha");
		t.tap("Alpha");
		waitForFolder(list, alpha);
		assertEquals(Arrays.asList("..", "deep"), names(list));
		t.tap("..");
		waitForFolder(list, mHome1);
		t.tap("Alpha");
		waitForFolder(list, alpha);
		// Back behaves like "..", returning from Alpha to the home.
		t.activity.onBackPressed();
		waitForFolder(list, mHome1);
	}

	@Test
	public void pagerGoesFromTwoPanelsToOneAndBackToTheLast() throws Exception {
		start(null);
		RootBrowser.FileListerAdapter adapter = (RootBrowser.FileListerAdapter) t.activity.pager.getAdapter();
		// Dropping to one page and returning to two leaves the pager on the last page, index 1.
		adapter.setCount(1);
		assertEquals(1, adapter.getCount());
		adapter.setCount(2);
		assertEquals(2, adapter.getCount());
		assertEquals(1, t.activity.getCurrentItem());
	}

	@Test
	public void navigationBarButtonsJump() throws Exception {
		start(null);
		FileList list = panel(0, mHome1);
		// listFiles jumps straight to a nested folder without any taps, so the bar holds buttons
		// for every level.
		list.listFiles(new File(mHome1, "Alpha/deep").getPath());
		waitForFolder(list, new File(mHome1, "Alpha/deep"));
		// Each bar button is tagged with its path, and folder paths carry a trailing "/"; the
		// root's tag is just "/".
		navigationButton(list, mHome1.getAbsolutePath() + "/").performClick();
		waitForFolder(list, mHome1);
		navigationButton(list, "/").performClick();
		waitForFolder(list, new File("/"));
	}

	@Test
	public void toolbarHomeUpBackForwardAndRefresh() throws Exception {
		start(null);
		FileList list = panel(0, mHome1);
		File alpha = new File(mHome1, "Alpha");
		t.tap("Alpha");
		waitForFolder(list, alpha);
		t.tap("deep");
		waitForFolder(list, new File(alpha, "deep"));
		t.press(ToolbarItem.UP_DIR);
		waitForFolder(list, alpha);
		t.press(ToolbarItem.GO_HOME);
		waitForFolder(list, mHome1);
		// The history so far is Alpha → deep → Alpha (up) → home, so going back from home lands on
		// Alpha, and forward returns to home.
		t.press(ToolbarItem.GO_BACK);
		waitForFolder(list, alpha);
		t.press(ToolbarItem.GO_FRWD);
		waitForFolder(list, mHome1);
		// Back right after a tap, before the folder's listing has arrived, comes back here.
		t.tap("Alpha");
		t.press(ToolbarItem.GO_BACK);
		waitForFolder(list, mHome1);
		// The file is written behind the list's back, so it can only appear through REFRESH.
		write(new File(mHome1, "new.txt"), "x");
		t.press(ToolbarItem.REFRESH);
		waitFor("new.txt", () -> names(list).contains("new.txt"));
	}

	@Test
	public void browseToIntentOpensPanelOneAtItsPath() throws Exception {
		File deep = new File(mHome1, "Alpha/deep");
		// Only panel 1 follows the intent's path; panel 2 is checked to keep its own home.
		Intent intent = new Intent(Constants.BROWSE_TO_ACTION);
		intent.putExtra(Constants.KEY_BROWSE_TO_PATH, deep.getPath());
		start(intent);
		panel(0, deep);
		panel(1, mHome2);
	}

	@Test
	public void swipeTurnsThePageExceptInTheNavigationBar() throws Exception {
		// At "/" the navigation bar has a single button, so it cannot scroll by itself.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("fb_home_directory_p1", "/").commit();
		start(null);
		FileList list = panel(0, new File("/"));
		CustomViewPager pager = (CustomViewPager) t.activity.findViewById(R.id.pager);
		// Swiping over the navigation bar leaves the page at 0.
		swipe(pager, list.mRootView.findViewById(R.id.navigation_bar_hsv));
		assertEquals(0, pager.getCurrentItem());
		// The same swipe over the list moves the pager to page 1.
		swipe(pager, list.mRootView.findViewById(R.id.listview));
		assertEquals(1, pager.getCurrentItem());
	}

	/**
	 * As root Java lists every folder, so the lister is told Java refused this one.
	 */
	@Test
	public void folderJavaCannotListIsListedThroughLsAsRoot() throws Exception {
		final File locked = new File(mHome1, "zeta");
		write(new File(locked, "secret.txt"), "hello");
		start(null);
		FileList list = panel(0, mHome1);
		// Only the locked folder returns null from listDirectory, so every other folder still goes
		// through the normal listing.
		list.mFileLister = new FileLister(mApp, Constants.DATE_FORMAT) {
			@Override
			protected File[] listDirectory(File dir) {
				return dir.equals(locked) ? null : super.listDirectory(dir);
			}
		};
		// The ".." entry is kept, because the assertion below expects it first.
		list.mFileLister.setAddParent(true);
		t.tap("zeta");
		waitForFolder(list, locked);
		assertEquals(Arrays.asList("..", "secret.txt"), names(list));
		FileInfo secret = list.mAdapter.getItem(1);
		// The size is 5, the length of "hello", even though Java never listed the folder.
		assertEquals(5, secret.getFileSize());
		assertEquals(new File(locked, "secret.txt").getPath(), secret.getPath());
	}

	private void start(Intent intent) throws Exception {
		// Builds a fresh started program, which may carry a BROWSE_TO intent, and replaces any
		// earlier one.
		t = new StartedApp(intent);
	}

	private FileList panel(int position, File dir) throws Exception {
		// Panels are indexed from 0, and the failure message numbers them from 1.
		FileList list = RootBrowser.sFileLists.get(position);
		assertNotNull("no panel " + (position + 1), list);
		// Waits until the panel shows dir, so the returned list is settled there.
		waitForFolder(list, dir);
		return list;
	}

	private static View navigationButton(FileList list, String path) {
		// The bar's buttons are searched in order, and the first whose tag equals path is
		// returned. No match fails the test with an AssertionError.
		LinearLayout bar = (LinearLayout) list.mRootView.findViewById(R.id.navigation_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (path.equals(bar.getChildAt(i).getTag())) {
				return bar.getChildAt(i);
			}
		}
		throw new AssertionError("no navigation button for " + path);
	}

	/**
	 * Drags a finger from right to left across the pager, at the height of the view's middle.
	 */
	private static void swipe(View pager, View view) throws Exception {
		int[] pagerAt = new int[2], viewAt = new int[2];
		pager.getLocationInWindow(pagerAt);
		view.getLocationInWindow(viewAt);
		// y is relative to the pager. For example, a pager at window y 100 and a view at 300 with
		// height 80 give 300 − 100 + 40 = 240.
		float y = viewAt[1] - pagerAt[1] + view.getHeight() / 2f;
		// Lets the view's scroll animations end, as the device's frames would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		long time = 0;
		// The finger starts at 90% of the width, and two moves of 40% each end it at 10%, so it
		// covers 80% of the pager in 20 ms.
		float x = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < 2; i++) {
			x -= pager.getWidth() * 0.4f;
			time += 10;
			pager.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
	 * lacks it.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

}
