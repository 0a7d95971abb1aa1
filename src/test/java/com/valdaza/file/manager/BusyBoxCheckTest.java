/*
 * Covers the BusyBox support flows. DownloadUtils' install of the bundled utils must report
 * completion through its listener. On a later start, a fake outdated busybox placed first on PATH
 * must raise the update dialog, whose checkbox stores a preference and whose positive button opens
 * a market link. The fake binary forwards every call with arguments to the real busybox, so only
 * the version check sees the old banner.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * From the second start on, an outdated busybox (a fake one first on PATH) shows the
 * BusyBox dialog; installing the bundled utils reports when it has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class BusyBoxCheckTest {

	@Test
	public void installingTheUtilsReportsFinished() {
		// A one-slot array lets the lambda set a flag that the test reads afterwards.
		final boolean[] finished = { false };
		DownloadUtils utils = new DownloadUtils(RuntimeEnvironment.getApplication());
		utils.setOnFinishedListener(() -> finished[0] = true);
		utils.getUtils();
		// The listener has already run by the time getUtils returns.
		assertTrue(finished[0]);
	}

	@Test
	public void secondStartWithOldBusyboxShowsUpdateDialog() throws Exception {
		// The first start must show no dialog, and its application is kept to read preferences and
		// started activities.
		Application app = new StartedApp("busybox").app;
		assertNull(ShadowDialog.getLatestDialog());

		// surefire puts target/test-bin first on PATH
		File bin = new File(System.getenv("PATH").split(":")[0]);
		bin.mkdirs();
		File fake = new File(bin, "busybox");
		// Called with no arguments the script prints an old version banner. With arguments it
		// strips its own directory from the front of PATH and execs the real busybox.
		Files.write(fake.toPath(), ("#!/bin/sh\n[ $# -eq 0 ] && { echo 'BusyBox v1.20.2 (2012) multi-call binary.';"
				+ " exit 0; }\nPATH=${PATH#*:} exec busybox \"$@\"\n").getBytes("UTF-8"));
		fake.setExecutable(true);
		try {
			new StartedApp("busybox");
			StartedApp.waitFor("the BusyBox dialog", () -> ShadowDialog.getLatestDialog() != null);
		} finally {
			fake.delete();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("There is an update available for BusyBox.",
				((TextView) dialog.findViewById(R.id.easy_dialog_message)).getText().toString());
		// Ticking the checkbox stores false under show_busybox_update_dialog.
		dialog.findViewById(R.id.easy_dialog_checkbox).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_busybox_update_dialog", true));
		dialog.findViewById(R.id.easy_dialog_positive).performClick();
		assertEquals(Uri.parse("market://details?id=com.valdaza.busybox.installer"),
				shadowOf(app).getNextStartedActivity().getData());
	}
}
