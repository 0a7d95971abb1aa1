/*
 * Drives the database explorer end to end. A real sqlite3 process builds a file, and the test taps
 * it in the browser and checks the intent that tap fires. It then starts TableListActivity from
 * that same intent. The list view serves the table names first and, after a table is tapped, that
 * table's rows, so each check waits for the adapter contents to change instead of reading them
 * once.
 */
package com.valdaza.file.manager.sqlite;

import static com.valdaza.file.manager.StartedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.rootbrowser.R;
import com.valdaza.file.manager.StartedApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database explorer, started by tapping a .db file in the program's list.
 */
@RunWith(RobolectricTestRunner.class)
public class TableListTest {

	/**
	 * Returns the adapter's items as strings. With no adapter set yet it gives an empty list, so a
	 * wait can poll before loading has finished.
	 */
	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			items.add((String) list.getAdapter().getItem(i));
		}
		return items;
	}

	/**
	 * Checks that tapping the file fires an intent for TableListActivity that carries the file's
	 * full path under "database". It then builds and sets up the activity from that intent, so the
	 * activity opens exactly what the tap asked for.
	 */
	private static TableListActivity tap(StartedApp t, String name) throws Exception {
		t.browse();
		t.tap(name);
		Intent intent = shadowOf(t.app).getNextStartedActivity();
		assertNotNull("nothing started for " + name, intent);
		assertEquals(TableListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(t.dir, name).getPath(), intent.getStringExtra("database"));
		return Robolectric.buildActivity(TableListActivity.class, intent).setup().get();
	}

	@Test
	public void tappingDatabaseListsTablesAndATableShowsColumnsAndRowsWithNull() throws Exception {
		StartedApp t = new StartedApp("db");
		Process p = new ProcessBuilder("sqlite3", new File(t.dir, "test.db").getPath(),
				"CREATE TABLE people(id INTEGER, name TEXT); INSERT INTO people VALUES(1, 'Ann'), (2, NULL);"
						+ " CREATE TABLE pets(name TEXT); INSERT INTO pets VALUES('Rex');").start();
		// Exit code 0 means sqlite3 ran every statement; otherwise the database would be missing
		// or only partly filled.
		assertEquals(0, p.waitFor());
		TableListActivity activity = tap(t, "test.db");
		final ListView list = (ListView) activity.findViewById(R.id.open_table_list);
		waitFor("the tables", () -> items(list).equals(Arrays.asList("people", "pets")));

		// Row 0 is "people". Its rows come back with columns joined by " | ", and the SQL NULL in
		// the second row is shown as the text "null".
		list.performItemClick(null, 0, 0);
		waitFor("the rows", () -> items(list).equals(Arrays.asList("1 | Ann", "2 | null")));
		assertEquals("id | name", ((TextView) activity.findViewById(R.id.open_table_header)).getText().toString());
		// Back returns to the table list instead of leaving the activity, and the title stays the
		// file's name.
		activity.onBackPressed();
		waitFor("the tables again", () -> items(list).equals(Arrays.asList("people", "pets")));
		assertEquals("test.db", activity.getTitle().toString());
	}

	@Test
	public void fileThatIsNoDatabaseShowsAMessage() throws Exception {
		StartedApp t = new StartedApp("db");
		t.write("notes.db", "not a database\n");
		TableListActivity activity = tap(t, "notes.db");
		final View empty = activity.findViewById(R.id.open_table_empty);
		// A text file with a .db name cannot be opened as a database, so the empty view shows and
		// no table names are listed.
		waitFor("the message", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, items((ListView) activity.findViewById(R.id.open_table_list)).size());
	}
}
