/*
 * Builds a tiny real APK with aapt in the folder of a started app (StartedApp), registers it with
 * Robolectric's package manager as installed from that same path, and adds an activity answering
 * ACTION_DELETE on package: URIs. It then browses to the folder, taps the APK and checks two
 * things: that the dialog's positive button reads the Uninstall string, and that clicking it
 * starts a delete intent for com.example.tiny.
 */
package com.valdaza.file.manager.actions.open_actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Button;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/**
 * The APK dialog offers Uninstall for an APK (a real one, made by aapt) installed from that file.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkUninstallTest {

	@Test
	public void apkInstalledFromThisFileOffersUninstall() throws Exception {
		StartedApp t = new StartedApp("apk-uninstall");
		Application app = t.app;
		File manifest = new File(t.dir, "AndroidManifest.xml"), apk = new File(t.dir, "tiny.apk");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.tiny\"><application/></manifest>").getBytes("UTF-8"));
		// A nonzero exit code from aapt fails here, before any UI step, so this depends on aapt
		// being runnable and on the framework resources existing at the given path.
		assertEquals("aapt failed", 0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		// Deleting the manifest leaves only tiny.apk in the folder that the list shows.
		manifest.delete();

		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.tiny";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// sourceDir is the APK's own path, which ties the installed package to the very file that
		// gets tapped.
		installed.applicationInfo.sourceDir = apk.getPath();
		pm.installPackage(installed);
		ComponentName uninstaller = new ComponentName("com.example.installer", "com.example.installer.Uninstall");
		pm.addActivityIfNotPresent(uninstaller);
		// The filter matches the intent checked at the end: ACTION_DELETE, the default category
		// and package-scheme data.
		IntentFilter filter = new IntentFilter(Intent.ACTION_DELETE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		pm.addIntentFilterForActivity(uninstaller, filter);

		t.browse();
		t.tap("tiny.apk");

		Button positive = StartedApp.button(StartedApp.dialog(), R.id.easy_dialog_positive);
		assertEquals(app.getString(R.string.db_uninstall), positive.getText().toString());
		positive.performClick();
		// Robolectric records the started intent instead of running it, so getNextStartedActivity
		// hands back what the click launched.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals(Uri.parse("package:com.example.tiny"), started.getData());
	}
}
