/*
 * Browses a folder of fixtures and builds adapter rows by position to check each file view. The
 * detailed row shows size and permissions, the simple list has no date, and the grid swaps which
 * view is visible. It also checks that image rows show a thumbnail only while thumbnails are on,
 * that an app folder gets a composed icon, and that multi-select marks selected rows with a
 * background color. Row positions assume ".." at 0, then folders, then files.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The rows of the three file views, image thumbnails, app folder icons, and the selection in
 * multi-select mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListRowsTest {

	@Test
	public void fileViewsUseTheirRowsAndSelectionShows() throws Exception {
		StartedApp t = new StartedApp("rows", "folder/", "file.txt");
		File home = t.dir;
		// Copying a real PNG before browsing makes pic.png a decodable image, which ends up at
		// position 3 after file.txt.
		Files.copy(new File("src/main/res/drawable/fb_home.png").toPath(), new File(home, "pic.png").toPath());
		t.browse();
		FileList list = t.list;
		ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);
		GridView gridView = (GridView) list.mRootView.findViewById(R.id.gridview);

		View detailed = list.mAdapter.getView(2, null, listView);
		assertEquals("file.txt", text(detailed, R.id.filename));
		String perms = PosixFilePermissions.toString(
				Files.getPosixFilePermissions(new File(home, "file.txt").toPath()));
		// The info is the size, two spaces, then the POSIX permission string, for example "0 B
		// rw-r--r--".
		assertEquals("0 B  " + perms, text(detailed, R.id.info));

		// The simple list row has no date view.
		list.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
		View simple = list.mAdapter.getView(2, null, listView);
		assertEquals("file.txt", text(simple, R.id.filename));
		assertNull(simple.findViewById(R.id.date));

		list.setFileView(FileList.FileView.SIMPLE_GRIDVIEW);
		assertEquals(View.GONE, listView.getVisibility());
		assertEquals(View.VISIBLE, gridView.getVisibility());
		// Grid cells are built from the same adapter, with position 1 being the folder.
		View cell = list.mAdapter.getView(1, null, gridView);
		assertEquals("folder", text(cell, R.id.filename));

		// pic.png shows its thumbnail while thumbnails are on, else the type icon.
		FileInfo pic = list.mAdapter.getItem(3);
		// With thumbnails on, the row's drawable is not the file's type icon.
		assertNotSame(pic.getFileIcon(), icon(list.mAdapter.getView(3, null, listView)));
		// The builder changes the list's settings only when build is called.
		FileListPrefBuilder prefs = new FileListPrefBuilder(list);
		prefs.setShowImageThumbnails(false);
		prefs.build();
		// With thumbnails off, the row shows exactly the FileInfo's icon object.
		assertSame(pic.getFileIcon(), icon(list.mAdapter.getView(3, null, gridView)));

		list.setMultiSelMode(true);
		list.mAdapter.getItem(2).setSelected(true);
		int selected = list.mContext.getResources().getColor(R.color.fb_selected_row);
		assertEquals(selected, color(list.mAdapter.getView(2, null, gridView)));
		// An unselected row has a color background of 0, which is transparent.
		assertEquals(0, color(list.mAdapter.getView(1, null, gridView)));
	}

	@Test
	public void appFolderShowsTheIconOfTheOneOfItsAppsThatIsInstalled() throws Exception {
		// "romtoolbox" belongs to two apps; only the second one listed is installed.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.valdaza.liberty.toolbox";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Only this package is installed, along with a 48×48 icon.
		shadowOf(pm).installPackage(app);
		shadowOf(pm).setApplicationIcon(app.packageName,
				new BitmapDrawable(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		StartedApp t = new StartedApp("rows", "romtoolbox/");
		t.browse();
		FileInfo folder = t.list.mAdapter.getItem(1);
		assertEquals("romtoolbox", folder.getFilename());
		// the folder icon with the app's icon drawn on it
		assertEquals(72, ((BitmapDrawable) folder.getFileIcon()).getBitmap().getWidth());
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.icon)).getDrawable();
	}

	private static int color(View row) {
		// Rows must have a ColorDrawable background, or this cast fails.
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
