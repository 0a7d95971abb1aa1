package com.valdaza.file.manager.actions.open_actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.lite.RootBrowserLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(Constants.EXTERNAL_STORAGE, "apk-uninstall");
		File manifest = new File(dir, "AndroidManifest.xml"), apk = new File(dir, "tiny.apk");
		dir.mkdirs();
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.example.tiny\"><application/></manifest>").getBytes("UTF-8"));
		assertEquals("aapt failed", 0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		manifest.delete();

		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.tiny";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		installed.applicationInfo.sourceDir = apk.getPath();
		pm.installPackage(installed);
		ComponentName uninstaller = new ComponentName("com.example.installer", "com.example.installer.Uninstall");
		pm.addActivityIfNotPresent(uninstaller);
		IntentFilter filter = new IntentFilter(Intent.ACTION_DELETE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		pm.addIntentFilterForActivity(uninstaller, filter);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fb_home_directory_p1", dir.getPath())
				.putString("fb_home_directory_p2", dir.getPath()).commit();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		RootBrowser activity = Robolectric.buildActivity(RootBrowserLite.class).setup().get();
		FileList list = RootBrowser.sFileLists.get(activity.getCurrentItem());
		for (int i = 0; i < 500 && list.mAdapter.getCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The list is "..", tiny.apk.
		assertEquals("tiny.apk", list.mAdapter.getListItems().get(1).getFilename());
		ListView listView = (ListView) list.mRootView.findViewById(R.id.listview);
		listView.performItemClick(list.mAdapter.getView(1, null, listView), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		Button positive = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.easy_dialog_positive);
		assertEquals(app.getString(R.string.db_uninstall), positive.getText().toString());
		positive.performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals(Uri.parse("package:com.example.tiny"), started.getData());
	}
}
