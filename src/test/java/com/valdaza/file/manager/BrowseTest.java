package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.lite.RootBrowserLite;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Starts the program as a user would, with panel homes under EXTERNAL_STORAGE/browse, and
 * browses: taps, "..", back, navigation bar, toolbar, BROWSE_TO, and a listing through LS.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mHome1, mHome2;
	private RootBrowser mActivity;

	@Before
	public void setUp() throws Exception {
		File root = new File(Constants.EXTERNAL_STORAGE, "browse");
		delete(root);
		mHome1 = new File(root, "panel1");
		mHome2 = new File(root, "panel2");
		new File(mHome1, "zeta").mkdirs();
		new File(mHome1, "Alpha/deep").mkdirs();
		new File(mHome2, "music").mkdirs();
		write(new File(mHome1, "b.txt"), "hello");
		write(new File(mHome1, "a.txt"), "");
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("fb_home_directory_p1", mHome1.getPath())
				.putString("fb_home_directory_p2", mHome2.getPath()).commit();
		setStorageAccess(true);
	}

	@Test
	public void panelsListTheirHomesFoldersFirstWithSizesAndDates() throws Exception {
		start(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The start consulted the BusyBox check (it counts the starts it is asked about).
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp)
				.getInt("prompt_install_busybox_count", 0));
		FileList panel1 = panel(0, mHome1);
		assertEquals(Arrays.asList("..", "Alpha", "zeta", "a.txt", "b.txt"), names(panel1));
		assertEquals(Arrays.asList("..", "music"), names(panel(1, mHome2)));

		ListView listView = (ListView) panel1.mRootView.findViewById(R.id.listview);
		View row = panel1.mAdapter.getView(4, null, listView);
		assertEquals("b.txt", text(row, R.id.filename));
		assertTrue(text(row, R.id.info), text(row, R.id.info).startsWith("5 B"));
		long modified = new File(mHome1, "b.txt").lastModified();
		assertEquals(new SimpleDateFormat(Constants.DATE_FORMAT).format(new Date(modified)),
				text(row, R.id.date));
	}

	@Test
	public void storagePermissionDialogShowsWhenAccessIsMissing() throws Exception {
		setStorageAccess(false);
		start(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(R.string.prepermission_dialog_message),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void tapOpensFolderAndDotDotAndBackGoUp() throws Exception {
		start(null);
		FileList list = panel(0, mHome1);
		File alpha = new File(mHome1, "Alpha");
		tap(list, "Alpha");
		waitFor(list, alpha);
		assertEquals(Arrays.asList("..", "deep"), names(list));
		tap(list, "..");
		waitFor(list, mHome1);
		tap(list, "Alpha");
		waitFor(list, alpha);
		mActivity.onBackPressed();
		waitFor(list, mHome1);
	}

	@Test
	public void navigationBarButtonsJump() throws Exception {
		start(null);
		FileList list = panel(0, mHome1);
		list.listFiles(new File(mHome1, "Alpha/deep").getPath());
		waitFor(list, new File(mHome1, "Alpha/deep"));
		navigationButton(list, mHome1.getAbsolutePath() + "/").performClick();
		waitFor(list, mHome1);
		navigationButton(list, "/").performClick();
		waitFor(list, new File("/"));
	}

	@Test
	public void toolbarHomeUpBackForwardAndRefresh() throws Exception {
		start(null);
		FileList list = panel(0, mHome1);
		File alpha = new File(mHome1, "Alpha");
		tap(list, "Alpha");
		waitFor(list, alpha);
		tap(list, "deep");
		waitFor(list, new File(alpha, "deep"));
		press(ToolbarItem.UP_DIR);
		waitFor(list, alpha);
		press(ToolbarItem.GO_HOME);
		waitFor(list, mHome1);
		press(ToolbarItem.GO_BACK);
		waitFor(list, alpha);
		press(ToolbarItem.GO_FRWD);
		waitFor(list, mHome1);
		write(new File(mHome1, "new.txt"), "x");
		press(ToolbarItem.REFRESH);
		for (int i = 0; i < 500 && !names(list).contains("new.txt"); i++) {
			idle();
		}
		assertTrue(names(list).toString(), names(list).contains("new.txt"));
	}

	@Test
	public void browseToIntentOpensPanelOneAtItsPath() throws Exception {
		File deep = new File(mHome1, "Alpha/deep");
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
		CustomViewPager pager = (CustomViewPager) mActivity.findViewById(R.id.pager);
		swipe(pager, list.mRootView.findViewById(R.id.navigation_bar_hsv));
		assertEquals(0, pager.getCurrentItem());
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
		list.mFileLister = new FileLister(mApp, Constants.DATE_FORMAT) {
			@Override
			protected File[] listDirectory(File dir) {
				return dir.equals(locked) ? null : super.listDirectory(dir);
			}
		};
		list.mFileLister.setAddParent(true);
		tap(list, "zeta");
		waitFor(list, locked);
		assertEquals(Arrays.asList("..", "secret.txt"), names(list));
		FileInfo secret = list.mAdapter.getItem(1);
		assertEquals(5, secret.getFileSize());
		assertEquals(new File(locked, "secret.txt").getPath(), secret.getPath());
	}

	private void start(Intent intent) {
		if (intent != null) {
			intent.setClass(mApp, RootBrowserLite.class);
		}
		mActivity = Robolectric.buildActivity(RootBrowserLite.class, intent).setup().get();
	}

	private void setStorageAccess(boolean allowed) {
		AppOpsManager appOps = mApp.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				mApp.getApplicationInfo().uid, mApp.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private FileList panel(int position, File dir) throws Exception {
		FileList list = RootBrowser.sFileLists.get(position);
		assertNotNull("no panel " + (position + 1), list);
		waitFor(list, dir);
		return list;
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the list shows dir (its listing runs on a worker thread).
	 */
	private static void waitFor(FileList list, File dir) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (dir.getPath().equals(list.mPath) && sameEntries(list, dir)
					&& (dir.getParent() == null || names(list).get(0).equals(".."))) {
				return;
			}
		}
		fail("shows " + list.mPath + " " + names(list) + ", not " + dir);
	}

	private static boolean sameEntries(FileList list, File dir) {
		List<String> names = names(list);
		names.remove("..");
		return new HashSet<String>(names).equals(new HashSet<String>(Arrays.asList(dir.list())));
	}

	private static List<String> names(FileList list) {
		List<String> names = new ArrayList<String>();
		for (FileInfo file : list.mAdapter.getListItems()) {
			names.add(file.getFilename());
		}
		return names;
	}

	private static void tap(FileList list, String name) throws Exception {
		ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);
		int position = names(list).indexOf(name);
		assertTrue(name + " not in " + names(list), position >= 0);
		listView.performItemClick(list.mAdapter.getView(position, null, listView), position, position);
		idle();
	}

	private static View navigationButton(FileList list, String path) {
		LinearLayout bar = (LinearLayout) list.mRootView.findViewById(R.id.navigation_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (path.equals(bar.getChildAt(i).getTag())) {
				return bar.getChildAt(i);
			}
		}
		throw new AssertionError("no navigation button for " + path);
	}

	/**
	 * Presses an item of the main toolbar (the one outside the pager).
	 */
	private void press(ToolbarItem item) throws Exception {
		ViewGroup main = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content))
				.getChildAt(0);
		for (int i = 0; i < main.getChildCount(); i++) {
			View button = main.getChildAt(i).findViewWithTag(item);
			if (main.getChildAt(i).getId() != R.id.pager && button != null) {
				button.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no toolbar button " + item);
	}

	/**
	 * Drags a finger from right to left across the pager, at the height of the view's middle.
	 */
	private static void swipe(View pager, View view) throws Exception {
		int[] pagerAt = new int[2], viewAt = new int[2];
		pager.getLocationInWindow(pagerAt);
		view.getLocationInWindow(viewAt);
		float y = viewAt[1] - pagerAt[1] + view.getHeight() / 2f;
		// Lets the view's scroll animations end, as the device's frames would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		long time = 0;
		float x = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < 2; i++) {
			x -= pager.getWidth() * 0.4f;
			time += 10;
			pager.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
