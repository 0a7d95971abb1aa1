package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.lite.RootBrowserLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * From the second start on, an outdated busybox (a fake one first on PATH) shows the
 * BusyBox dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BusyBoxCheckTest {

	@Test
	public void secondStartWithOldBusyboxShowsUpdateDialog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Robolectric.buildActivity(RootBrowserLite.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());

		// surefire puts target/test-bin first on PATH
		File bin = new File(System.getenv("PATH").split(":")[0]);
		bin.mkdirs();
		File fake = new File(bin, "busybox");
		Files.write(fake.toPath(), ("#!/bin/sh\n[ $# -eq 0 ] && { echo 'BusyBox v1.20.2 (2012) multi-call binary.';"
				+ " exit 0; }\nPATH=${PATH#*:} exec busybox \"$@\"\n").getBytes("UTF-8"));
		fake.setExecutable(true);
		Dialog dialog = null;
		try {
			Robolectric.buildActivity(RootBrowserLite.class).setup();
			for (int i = 0; i < 1000 && dialog == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				dialog = ShadowDialog.getLatestDialog();
				Thread.sleep(10);
			}
		} finally {
			fake.delete();
		}
		assertNotNull("no BusyBox dialog", dialog);
		assertEquals("There is an update available for BusyBox.",
				((TextView) dialog.findViewById(R.id.easy_dialog_message)).getText().toString());
		dialog.findViewById(R.id.easy_dialog_checkbox).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_busybox_update_dialog", true));
		dialog.findViewById(R.id.easy_dialog_positive).performClick();
		assertEquals(Uri.parse("market://details?id=com.valdaza.busybox.installer"),
				shadowOf(app).getNextStartedActivity().getData());
	}
}
