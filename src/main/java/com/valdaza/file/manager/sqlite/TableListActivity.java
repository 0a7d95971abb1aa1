/*
 * Activity with two states kept in mTable: null shows the table names, non-null shows that table's
 * rows. Each show method sets the state and the title on the UI thread, reads through SqliteHelper
 * on a new worker thread, and passes a header and lines to show(). show() posts back to the UI
 * thread through the Handler created in onCreate. Taps act only in the table-name state, and back
 * returns from a table to the names. Each row is flattened into one string with its cells joined
 * by " | ".
 */
package com.valdaza.file.manager.sqlite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.root.SqliteHelper;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tables of the database given in the "database" extra; a tapped table shows its
 * columns and rows (NULL shown as "null"). Back from a table returns to the tables. Reading goes
 * through SqliteHelper and the sqlite3 binary, on a worker thread.
 */
public class TableListActivity extends Activity {

	/**
	 * The value is the path of the database file.
	 */
	public static final String EXTRA_DATABASE = "database";

	private SqliteHelper mHelper;
	private File mDatabase;
	private String mTable;
	private ListView mListView;
	private TextView mHeader, mEmpty;
	/**
	 * Created on the UI thread in onCreate, so posted work runs there; the worker threads never
	 * touch views directly.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_table_list);
		mListView = (ListView) findViewById(R.id.open_table_list);
		mHeader = (TextView) findViewById(R.id.open_table_header);
		mEmpty = (TextView) findViewById(R.id.open_table_empty);
		mHandler = new Handler();
		// A missing extra gives null, and new File(null) throws NullPointerException, so the extra
		// is required.
		mDatabase = new File(getIntent().getStringExtra(EXTRA_DATABASE));
		mHelper = new SqliteHelper(mDatabase);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignored while a table is shown, so tapping a row does nothing.
				if (mTable == null) {
					showTable((String) parent.getItemAtPosition(position));
				}
			}
		});
		showTables();
	}

	@Override
	public void onBackPressed() {
		if (mTable != null) {
			showTables();
		} else {
			super.onBackPressed();
		}
	}

	private void showTables() {
		// Cleared before the worker starts, so taps and back already behave as in the name list
		// while the names load.
		mTable = null;
		setTitle(mDatabase.getName());
		new Thread() {
			@Override
			public void run() {
				final List<String> tables = new ArrayList<String>();
				List<String> names = mHelper.getTables();
				// A null result leaves the list empty, which shows the empty message.
				if (names != null) {
					for (String name : names) {
						// Blank names are dropped and the rest are stored trimmed.
						if (!name.trim().equals("")) {
							tables.add(name.trim());
						}
					}
				}
				show(getString(R.string.open_tables), tables);
			}
		}.start();
	}

	private void showTable(final String table) {
		mTable = table;
		setTitle(table);
		new Thread() {
			@Override
			public void run() {
				// E.g. columns id and name give the header "id | name".
				String columns = TextUtils.join(" | ", mHelper.getColumns(table));
				List<String> rows = new ArrayList<String>();
				for (String[] row : mHelper.getRows(table)) {
					// An empty table gives one empty line.
					if (row.length > 1 || !row[0].equals("")) {
						// Only a row made of a single empty cell is dropped, so a one-column table
						// keeps every non-empty value.
						rows.add(TextUtils.join(" | ", row));
					}
				}
				show(columns, rows);
			}
		}.start();
	}

	private void show(final String header, final List<String> items) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHeader.setText(header);
				mListView.setAdapter(new ArrayAdapter<String>(TableListActivity.this,
						android.R.layout.simple_list_item_1, items));
				// Reads mTable when the post runs. The empty message belongs to the name list
				// only; an empty table shows just its header.
				mEmpty.setVisibility(items.isEmpty() && mTable == null ? View.VISIBLE : View.GONE);
			}
		});
	}
}
