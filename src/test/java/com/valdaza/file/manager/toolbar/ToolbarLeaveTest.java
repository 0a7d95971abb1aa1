/*
 * Checks the two toolbar items that leave the file list: one starts a view intent for a web page,
 * and the other finishes the activity.
 */
package com.valdaza.file.manager.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.StartedApp;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The toolbar items that leave the list, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarLeaveTest {

	@Test
	public void moreGamesOpensThePublisherPageAndExitFinishes() throws Exception {
		StartedApp b = new StartedApp("leave", "a.txt");
		b.press(ToolbarItem.MORE_GAMES);
		Intent page = shadowOf(b.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The page address is the home-page constant from Constants, passed as the intent's data.
		assertEquals(Constants.MAPLE_MEDIA_HOME_PAGE, page.getDataString());
		b.press(ToolbarItem.EXIT);
		assertTrue(b.activity.isFinishing());
	}
}
