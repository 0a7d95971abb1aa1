/*
 * Walks the round trip to the preferences screen by hand. The main activity is paused and stopped,
 * RootBrowserPrefs is built from the intent the toolbar fired, a checkbox is changed, and the main
 * activity is restarted. The static RootBrowserPrefs.sReloadPreferences flag carries the change
 * between the two activities.
 */
package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The preferences screen from the toolbar; the lists take a change on return.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	@SuppressWarnings("deprecation")
	public void turningHiddenFilesOffHidesDotFilesOnReturn() throws Exception {
		final StartedApp b = new StartedApp("prefs", ".secret", "shown.txt");
		// Hidden files start out shown, so the checkbox read below starts checked.
		assertTrue(b.names().contains(".secret"));

		b.press(ToolbarItem.PREFERENCES);
		Intent intent = shadowOf(b.activity).getNextStartedActivity();
		assertEquals(RootBrowserPrefs.class.getName(), intent.getComponent().getClassName());
		b.controller.pause().stop();
		ActivityController<RootBrowserPrefs> prefs =
				Robolectric.buildActivity(RootBrowserPrefs.class, intent).setup();
		CheckBoxPreference hidden = (CheckBoxPreference) prefs.get()
				.findPreference("fb_show_hidden_files");
		assertTrue(hidden.isChecked());
		hidden.setChecked(false);
		// Unchecking raises the static reload flag at once, before the preferences screen closes.
		assertTrue(RootBrowserPrefs.sReloadPreferences);
		prefs.pause().stop().destroy();

		b.controller.restart().start().resume();
		StartedApp.waitFor("the list without dot-files",
				() -> b.names().equals(Arrays.asList("..", "shown.txt")));
		// After the list has reloaded on return, the flag is back to false.
		assertEquals(false, RootBrowserPrefs.sReloadPreferences);
	}
}
