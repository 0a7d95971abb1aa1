package com.valdaza.file.manager.actions.open_actions;

import static com.valdaza.file.manager.StartedApp.button;
import static com.valdaza.file.manager.StartedApp.clickRow;
import static com.valdaza.file.manager.StartedApp.dialog;
import static com.valdaza.file.manager.StartedApp.message;
import static com.valdaza.file.manager.StartedApp.rows;
import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MimeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Opening files from the program's list: chooser, saved default, "Open as", APK and script dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

	/**
	 * Only the class names of these components are compared with chooser rows; the activities have
	 * no code.
	 */
	private static final ComponentName TEXT_VIEWER = new ComponentName("com.example.viewer", "com.example.viewer.Text");
	private static final ComponentName IMAGE_VIEWER = new ComponentName("com.example.viewer", "com.example.viewer.Image");

	private StartedApp t;

	@Before
	public void setUp() throws Exception {
		t = new StartedApp("files");
		ShadowPackageManager pm = shadowOf(t.app.getPackageManager());
		register(pm, TEXT_VIEWER, "text/plain");
		register(pm, IMAGE_VIEWER, "image/*");
	}

	/**
	 * Adds the activity and a VIEW filter carrying the default category and the given type;
	 * implicit VIEW intents only resolve to activities whose filter has the default category.
	 */
	private static void register(ShadowPackageManager pm, ComponentName component, String type) throws Exception {
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		pm.addIntentFilterForActivity(component, filter);
	}

	/**
	 * Scans the chooser's list and returns the first position whose item data holds the
	 * component's class name at index 2, or -1 when none does; this expects every ListItem's data
	 * to be an Object[] of at least three elements.
	 */
	private static int row(EasyDialog chooser, ComponentName component) {
		ListView list = (ListView) chooser.findViewById(R.id.easy_dialog_list);
		for (int i = 0; i < rows(chooser).size(); i++) {
			Object[] data = (Object[]) ((EasyDialog.ListItem) list.getAdapter().getItem(i)).data;
			if (component.getClassName().equals(data[2])) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void chooserStartsPickedAppWithReadGrantAndSavedDefaultOpensAtOnce() throws Exception {
		File note = t.write("note.txt", "hello");
		t.browse();
		t.tap("note.txt");
		EasyDialog chooser = dialog();
		// note.txt maps to text/plain, so only the text viewer is offered and the image viewer's
		// row lookup gives -1.
		int i = row(chooser, TEXT_VIEWER);
		assertTrue("text viewer not offered", i >= 0);
		assertEquals(-1, row(chooser, IMAGE_VIEWER));
		// The checkbox is ticked before the row click so the pick is saved as the default; the
		// second tap below relies on that.
		chooser.findViewById(R.id.easy_dialog_checkbox).performClick();
		((ListView) chooser.findViewById(R.id.easy_dialog_list)).performItemClick(null, i, 0);
		Intent started = shadowOf(t.app).getNextStartedActivity();
		assertEquals(TEXT_VIEWER, started.getComponent());
		// The viewer receives a content URI from FileUtils with a read grant, never a file path.
		assertEquals(FileUtils.getContentUriForFile(t.app, note), started.getData());
		assertEquals("content", started.getData().getScheme());
		assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(!chooser.isShowing());

		// A second tap starts the saved viewer directly. assertSame shows the latest dialog is
		// still the first chooser, so no new dialog was built.
		t.tap("note.txt");
		started = shadowOf(t.app).getNextStartedActivity();
		assertNotNull("the saved default was not started", started);
		assertEquals(TEXT_VIEWER, started.getComponent());
		assertSame("a chooser was shown again", chooser, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noMimeTypeShowsMessageAndOpenAsOffersKinds() throws Exception {
		// "blob" has no extension, so MimeType gives null, as the last test shows for README, and
		// the chooser shows the no-activity message with zero rows.
		t.write("blob", "x");
		t.browse();
		t.tap("blob");
		EasyDialog chooser = dialog();
		assertEquals(t.app.getString(R.string.dm_no_activity_for_file), message(chooser));
		assertEquals(0, rows(chooser).size());
		// The positive button leads to the seven "Open as" kinds; picking the image kind
		// re-queries with an image type, so only the image viewer is listed.
		button(chooser, R.id.easy_dialog_positive).performClick();
		EasyDialog kinds = dialog();
		assertEquals(7, rows(kinds).size());
		clickRow(kinds, t.app.getString(R.string.image_file));
		EasyDialog images = dialog();
		assertTrue(row(images, IMAGE_VIEWER) >= 0);
		assertEquals(-1, row(images, TEXT_VIEWER));
	}

	@Test
	public void apkShowsInstallAndViewListsItsContents() throws Exception {
		// A bare zip with one classes.dex entry, never registered as installed, so the dialog
		// offers Install rather than Uninstall.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(t.dir, "app.apk")));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(1);
		zip.closeEntry();
		zip.close();
		ComponentName installer = new ComponentName("com.example.installer", "com.example.installer.Install");
		shadowOf(t.app.getPackageManager()).addActivityIfNotPresent(installer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The installer accepts content-scheme data, matching the content URI the install intent
		// carries.
		filter.addDataScheme("content");
		shadowOf(t.app.getPackageManager()).addIntentFilterForActivity(installer, filter);
		t.browse();
		t.tap("app.apk");
		EasyDialog apk = dialog();
		assertEquals(t.app.getString(R.string.db_install), button(apk, R.id.easy_dialog_positive).getText().toString());
		button(apk, R.id.easy_dialog_positive).performClick();
		Intent install = shadowOf(t.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals(FileUtils.getContentUriForFile(t.app, new File(t.dir, "app.apk")), install.getData());
		// A second tap with the neutral button opens the APK as a zip archive: the list shows ".."
		// and classes.dex and the zip-viewing flag is set.
		t.tap("app.apk");
		button(dialog(), R.id.easy_dialog_neutral).performClick();
		t.waitForNames("..", "classes.dex");
		assertTrue(t.list.mIsViewingZipArchive);
	}

	@Test
	public void scriptRunsAndItsOutputShows() throws Exception {
		// The arithmetic expansion means "hello from 42" can only appear if a shell really ran the
		// script, not if its text was merely shown.
		t.write("hello.sh", "echo hello from $((40 + 2))\n");
		t.browse();
		t.tap("hello.sh");
		final EasyDialog ask = dialog();
		button(ask, R.id.easy_dialog_positive).performClick();
		// Polls until a dialog other than the confirm dialog is latest and its message holds the
		// script's output.
		waitFor("the script output", () -> ShadowDialog.getLatestDialog() != ask
				&& message(ShadowDialog.getLatestDialog()).contains("hello from 42"));
	}

	@Test
	public void mimeTypesComeFromTheExtension() {
		// An uppercase extension still maps, so the lookup ignores case; a name without a dot or
		// with an unknown extension gives null.
		assertEquals("text/plain", MimeType.getMimeType("A.TXT"));
		assertEquals("application/vnd.android.package-archive", MimeType.getMimeType("x.apk"));
		assertNull(MimeType.getMimeType("README"));
		assertNull(MimeType.getMimeType("x.nosuchkind"));
	}
}
