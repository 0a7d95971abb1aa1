/*
 * Tests the dialog kinds the program builds with EasyDialog.Builder, using Robolectric. The kinds
 * are a ListItem list with checkbox and buttons, plain and icon label lists, a progress dialog,
 * and a custom view with key and cancel listeners. Each test shows a dialog and reads its views by
 * id to check which parts are visible. It then drives clicks or keys and compares what the
 * listeners wrote into the shared clicked list. A fresh test instance per method starts that list
 * empty, and its order proves the order in which the callbacks ran.
 */
package com.valdaza.apps.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.jrummyapps.ui.R;

@RunWith(RobolectricTestRunner.class)
public class EasyDialogTest {

	private Activity activity;
	/**
	 * Every listener appends here, so one equality check covers both which callbacks ran and their
	 * order.
	 */
	private final List<Object> clicked = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String text(EasyDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Reports true only for VISIBLE; GONE and INVISIBLE both count as hidden.
	 */
	private static boolean shown(EasyDialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void clickRow(EasyDialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.easy_dialog_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A list of ListItem rows (as LongClickDialog, OpenFileActions): a click hands over the row's data. */
	@Test
	public void listDialogShowsRowsCheckboxButtonsAndRowClickReachesItsData() {
		final List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		items.add(new EasyDialog.ListItem(new ColorDrawable(0xff00ff00), "Text file"));
		items.add(new EasyDialog.ListItem(null, "Unlock", "All features"));
		// Data attached to a row lets its click handler know what was picked without mapping the
		// index by hand.
		items.get(0).data = "text/*";
		items.get(1).data = "unlock";
		// A one-slot array lets the anonymous listener write a result the test can read.
		final boolean[] checked = new boolean[1];
		new EasyDialog.Builder(activity, EasyDialog.THEME_DEFAULT).setIcon(R.drawable.fb_txt).setTitle("a.txt")
				.setMessage(null).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicked.add(items.get(which).data);
					}
				}).setCheckBox("Set as default", false, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						checked[0] = isChecked;
					}
				}).setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicked.add(which);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.db_cancel, null).show();

		EasyDialog dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("a.txt", text(dialog, R.id.easy_dialog_title));
		assertTrue(shown(dialog, R.id.easy_dialog_icon));
		assertFalse(shown(dialog, R.id.easy_dialog_message));
		assertFalse(shown(dialog, R.id.easy_dialog_indeterminate_layout));
		ListView list = (ListView) dialog.findViewById(R.id.easy_dialog_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Unlock", ((TextView) row.findViewById(R.id.easy_dialog_item_label)).getText().toString());
		// Row 1 has a description and no icon, so the description shows and the icon view is gone.
		// Row 0 has no description, so its description view is gone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.easy_dialog_item_description).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.easy_dialog_item_icon).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list)
				.findViewById(R.id.easy_dialog_item_description).getVisibility());

		CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.easy_dialog_checkbox);
		assertTrue(checkBox.getVisibility() == View.VISIBLE);
		assertEquals("Set as default", checkBox.getText().toString());
		checkBox.performClick();
		assertTrue(checked[0]);

		clickRow(dialog, 1);
		clickRow(dialog, 0);
		// A row click leaves the dialog open; only the buttons below close it.
		assertTrue("a row leaves the dialog to its listener", dialog.isShowing());
		// No neutral button was set, so its view stays hidden.
		assertFalse(shown(dialog, R.id.easy_dialog_neutral));
		dialog.findViewById(R.id.easy_dialog_positive).performClick();
		// Row 1 first, then row 0, then the positive button, whose which value is
		// DialogInterface.BUTTON_POSITIVE.
		assertEquals(java.util.Arrays.<Object>asList("unlock", "text/*", DialogInterface.BUTTON_POSITIVE), clicked);
		assertFalse(dialog.isShowing());

		// A button without a listener closes the dialog.
		dialog.show();
		// The same dialog is shown again after being dismissed; the negative button has no
		// listener and must still close it.
		dialog.findViewById(R.id.easy_dialog_negative).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Icons plus labels (ArchiveActions) and plain labels (DownloadListView); a message and no checkbox. */
	@Test
	public void labelDialogsReportThePosition() {
		new EasyDialog.Builder(activity).setTitle("a.zip").setMessage("Pick one")
				.setCheckBox(null, false, null)
				.setItems(new String[] { "Open", "Remove", "Delete" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicked.add(which);
					}
				}).setNeutralButton(R.string.db_view, null).show();
		EasyDialog dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		assertEquals("Pick one", text(dialog, R.id.easy_dialog_message));
		assertFalse(shown(dialog, R.id.easy_dialog_checkbox));
		assertFalse(shown(dialog, R.id.easy_dialog_icon));
		assertTrue(shown(dialog, R.id.easy_dialog_neutral));
		assertFalse(shown(dialog, R.id.easy_dialog_positive));
		// The third label reports position 2, recorded first in the expected list.
		clickRow(dialog, 2);

		new EasyDialog.Builder(activity).setItems(new ColorDrawable[] { new ColorDrawable(1), new ColorDrawable(2) },
				new String[] { "Open", "Extract" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clicked.add("icons " + which);
					}
				}).show();
		dialog = (EasyDialog) ShadowDialog.getLatestDialog();
		// With neither title nor icon, the whole title bar is hidden.
		assertFalse("no title or icon, no title bar", shown(dialog, R.id.easy_dialog_title_layout));
		// No button was set, so the whole button bar is hidden.
		assertFalse(shown(dialog, R.id.easy_dialog_buttons));
		clickRow(dialog, 1);
		// The plain list's click gives 2, and the icon list's second row gives "icons 1".
		assertEquals(java.util.Arrays.<Object>asList(2, "icons 1"), clicked);
	}

	/** ArchiveActions' and Downloader's progress dialogs. */
	@Test
	public void progressDialogShowsItsTextAndFollowsTheDownload() {
		EasyDialog dialog = new EasyDialog.Builder(activity).setTitle(R.string.please_wait)
				.setIcon(R.drawable.ic_action_download).setIndeterminateProgress("a.zip")
				.setIndeterminateHorizontalProgress("Connecting...").setCancelable(false)
				.setCanceledOnTouchOutside(false).create();
		dialog.show();
		assertTrue(shown(dialog, R.id.easy_dialog_indeterminate_layout));
		assertEquals("a.zip", dialog.getIndeterminateProgressText().getText().toString());
		assertTrue(shown(dialog, R.id.easy_dialog_horizontal_layout));
		assertTrue(dialog.getHorizontalProgress().isIndeterminate());
		assertEquals("Connecting...", text(dialog, R.id.easy_dialog_horizontal_text));
		assertFalse(shown(dialog, R.id.easy_dialog_list));
		// A progress dialog with no items or buttons hides both the list and the button bar.
		assertFalse(shown(dialog, R.id.easy_dialog_buttons));

		dialog.getBuilder().setHorizontalProgress(100, 0, "1 min");
		// The builder is changed to a determinate bar and rebuilt before updateProgress, so the
		// bar is no longer indeterminate.
		dialog.rebuild();
		dialog.updateProgress(100, 40, "30 sec");
		assertFalse(dialog.getHorizontalProgress().isIndeterminate());
		assertEquals(40, dialog.getHorizontalProgress().getProgress());
		// 40 of a maximum of 100 shows as "40%".
		assertEquals("40%", text(dialog, R.id.easy_dialog_percent_text));
		assertEquals("30 sec", text(dialog, R.id.easy_dialog_horizontal_text));

		// Not cancelable: the back key leaves it open.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}

	/** FileDialogs' folder picker: a custom view, its key listener and its cancel listener. */
	@Test
	public void customViewDialogPassesKeysAndCancel() {
		TextView view = new TextView(activity);
		EasyDialog dialog = new EasyDialog.Builder(activity, EasyDialog.THEME_DEFAULT).setView(view)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						clicked.add("key " + keyCode);
						// Returning true for ACTION_UP consumes the back key's release, so the
						// dialog stays open.
						return event.getAction() == KeyEvent.ACTION_UP;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						clicked.add("cancel");
					}
				}).create();
		dialog.show();
		// The custom view must be placed directly in the easy_dialog_custom container.
		assertSame(dialog.findViewById(R.id.easy_dialog_custom), view.getParent());
		assertTrue(shown(dialog, R.id.easy_dialog_custom));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.cancel();
		// Dialog.cancel delivers the cancel callback through a message, so the main looper is run
		// until idle before checking the list.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The key listener runs first, then the cancel listener.
		assertEquals(java.util.Arrays.<Object>asList("key " + KeyEvent.KEYCODE_BACK, "cancel"), clicked);
	}
}
