/*
 * Tests the two-step flow from a file's "Open as" list to the app chooser, using Robolectric. The
 * test registers one viewer with the shadow package manager for a VIEW intent on the file's
 * content URI. It then clicks the first "Open as" row and checks that the list closes and a
 * chooser opens, titled with the file name. The chooser's checkbox shows, its message is hidden,
 * and it offers the single viewer. Picking that viewer must start its activity and close the
 * chooser.
 */
package com.valdaza.apps.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.jrummyapps.ui.R;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.util.FileUtils;

/** EasyDialog as the program uses it: OpenFileActions' "Open as" list leads to the app chooser. */
@RunWith(RobolectricTestRunner.class)
public class EasyDialogCallerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes the row view from the adapter and calls performItemClick, so the list's item listener
	 * runs as if the row were tapped, without a layout pass.
	 */
	private static void clickRow(EasyDialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.easy_dialog_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void openAsTextRowShowsTheChooserOfViewersAndStartsThePickedOne() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The TemporaryFolder rule deletes this file after the test.
		File file = tmp.newFile("notes.md");
		FileInfo info = new FileInfo();
		info.setFile(file);
		info.setPath(file.getAbsolutePath());
		info.setFilename(file.getName());
		info.setFileIcon(activity.getResources().getDrawable(R.drawable.fb_txt));
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setData(FileUtils.getContentUriForFile(activity, file));
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "org.example.viewer";
		viewer.activityInfo.name = "org.example.viewer.ViewActivity";
		// A non-localized label lets the viewer show a name without resources of its own.
		viewer.nonLocalizedLabel = "Viewer";
		// The shadow package manager resolves this intent to the fake viewer; it is the only entry
		// the chooser can list.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);

		new OpenFileActions(activity).showOpenAsDialog(info);
		EasyDialog openAs = (EasyDialog) ShadowDialog.getLatestDialog();
		// The "Open as" list is expected to hold exactly seven rows.
		assertEquals(7, ((ListView) openAs.findViewById(R.id.easy_dialog_list)).getAdapter().getCount());
		clickRow(openAs, 0);
		// Clicking a row must close the "Open as" dialog before the chooser appears.
		assertFalse(openAs.isShowing());

		EasyDialog chooser = (EasyDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		assertEquals("notes.md", ((TextView) chooser.findViewById(R.id.easy_dialog_title)).getText().toString());
		assertEquals(View.GONE, chooser.findViewById(R.id.easy_dialog_message).getVisibility());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.easy_dialog_checkbox).getVisibility());
		// One row, because only the one viewer was registered.
		assertEquals(1, ((ListView) chooser.findViewById(R.id.easy_dialog_list)).getAdapter().getCount());
		clickRow(chooser, 0);
		// The next started activity shows the intent passed to startActivity, which proves the
		// picked viewer was launched.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.viewer.ViewActivity", started.getComponent().getClassName());
		assertFalse(chooser.isShowing());
	}
}
