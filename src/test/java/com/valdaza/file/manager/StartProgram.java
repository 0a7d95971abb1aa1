/*
 * Starts RootBrowserLite under Robolectric. When the EXTERNAL_STORAGE environment folder is set,
 * the shadowed primary storage is pointed at it first. A browseTo property turns the start intent
 * into a browse request. After setup, each panel's FileList is read from RootBrowser.sFileLists,
 * and the main looper runs until that panel's adapter has rows or 20 seconds pass. One line is
 * then printed per row.
 */
package com.valdaza.file.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.lite.RootBrowserLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

/**
 * Launcher, not a test: starts the program under Robolectric as the device would (the launcher
 * activity, or a BROWSE_TO intent when -DbrowseTo=PATH is given) and prints what its two panels
 * list. Run with: mvn -B test -Dtest=StartProgram [-DbrowseTo=/path]
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() throws Exception {
		// The device's primary storage (directory and volume) is the folder EXTERNAL_STORAGE
		// names, as in Constants.
		String storage = System.getenv("EXTERNAL_STORAGE");
		// With the variable unset, Robolectric's own storage folder stays in place.
		if (storage != null) {
			new File(storage).mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
			ShadowEnvironment.addExternalDir(new File(storage).getAbsolutePath());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootBrowserLite.class);
		String browseTo = System.getProperty("browseTo");
		// An unset Maven property arrives as the literal "${browseTo}".
		if (browseTo != null && !browseTo.isEmpty() && !browseTo.startsWith("${")) {
			intent.setAction(Constants.BROWSE_TO_ACTION);
			intent.putExtra(Constants.KEY_BROWSE_TO_PATH, browseTo);
		}
		Robolectric.buildActivity(RootBrowserLite.class, intent).setup();

		for (int panel = 0; panel < 2; panel++) {
			// Index 0 and 1 are the two panels; a null entry means that panel's list was never
			// made.
			FileList list = RootBrowser.sFileLists.get(panel);
			if (list == null) {
				System.out.println("Panel " + (panel + 1) + ": not created");
				continue;
			}
			// The listing runs on a worker thread and is handed to the main looper.
			for (long end = System.currentTimeMillis() + 20000; list.mAdapter.getCount() == 0
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Panel " + (panel + 1) + ": " + list.mPath);
			for (FileInfo file : list.mAdapter.getListItems()) {
				// Columns: the kind padded to 6 and the name to 40, both left-aligned, then the
				// size right-aligned in 10; a null permissions string prints as nothing.
				System.out.println(String.format("  %-6s %-40s %10s  %s  %s",
						file.isDirectory() ? "[dir]" : "[file]", file.getFilename(),
						file.getSizeStr(), file.getPermissions() == null ? "" : file.getPermissions(),
						file.getDate()));
			}
		}
	}
}
