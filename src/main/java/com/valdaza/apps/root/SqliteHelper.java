/*
 * Runs SQL against one database file by invoking the sqlite3 command-line executable in a shell
 * and parsing its text output. The constructor fixes the database, the sqlite3 location and
 * whether a su shell is needed; every query method then builds a command of the form sqlite3 "db"
 * "sql" 2>/dev/null, runs it in a new Shell and splits stdout on newlines and pipe characters.
 * Values are quoted with sqlLiteral and whole arguments with shellEscape, while table and column
 * names are inserted as given. Root access is decided once, from readability at construction time.
 */
package com.valdaza.apps.root;

import android.util.Log;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SqliteHelper {
	
	private static final String TAG = SqliteHelper.class.getSimpleName();
	// Database and sqlite3 executable
	private File mDatabase;
	/**
	 * Path returned by RootUtils.findUtility, placed at the start of every command.
	 */
	private String sqlite3;
	//Need to know if we need a rootshell to access the database.
	private boolean mNeedRootShell;
	
    
	/**
	 * Creates a helper working on the given database
	 * 
	 * @param database
	 *            File: Database to use
	 */
	public SqliteHelper(File database) {
		// mNeedRootShell is computed once here; if the file's permissions change later, every
		// method keeps using the shell chosen now.
		mDatabase = database ;
		//Locate the executable and store it.
		this.sqlite3 = RootUtils.findUtility("sqlite3") ;
		//Do we need a root shell? (Can't access?)
		mNeedRootShell = !database.canRead() ;
	}

	/**
	 * Escapes a string so it can be placed between double quotes in a shell
	 * command and is passed on literally.
	 */
	private static String shellEscape(String s) {
		// Follows the shell's double-quote rule: backslash, double quote, dollar and backtick get
		// a backslash in front, so the SQL text reaches sqlite3 unchanged.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns the given value as a quoted SQL string literal.
	 */
	private static String sqlLiteral(String value) {
		// Single quotes are doubled as SQL requires, so O'Brien becomes 'O''Brien'. A null value
		// becomes the quoted text null, not SQL NULL.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Deletes a row from a table
	 * 
	 * @param table
	 *            String: Table to edit
	 * @param key
	 *            String: Table column containing the unique identifier for a row to
	 *            be deleted
	 * @param value
	 *            String: The identifier of the row to be deleted (Only unique
	 *            identifiers should be used)
	 * @return Whether or not the operation was successful
	 */
	public boolean deleteRow(String table, String key, String value) {
		// For table t, key id and value 5 the SQL is DELETE FROM t WHERE id='5'. stderr is
		// discarded, so failures show only through success.
		String sql = "DELETE FROM " + table + " WHERE " + key + "="
				+ sqlLiteral(value);
		String command = sqlite3 + " \"" + shellEscape(mDatabase.getPath()) + "\" \""
				+ shellEscape(sql) + "\" 2>/dev/null" ;
		Shell shell = new Shell(mNeedRootShell ? "su" : "sh") ;
		Shell.CommandResult result = shell.run(command) ;
		return result.success();
	}

	/**
	 * Return all values from a column in a table
	 * 
	 * @param table
	 *            String: Table to pull from
	 * @param column
	 *            String: Column to pull from
	 * @return Array of values from all rows in the specified column
	 */
	public List<String> getColumnValues(String table, String column) {
		List<String> output = new ArrayList<String> ();
		String sql = "SELECT " + column + " FROM " + table;
		// -list prints one value per line and -nullvalue ' ' shows NULL as a space, so NULL rows
		// still produce a line and stay aligned with the other rows.
		String command = sqlite3 + " -list -nullvalue ' ' \"" + shellEscape(mDatabase.getPath())
				+ "\" \"" + shellEscape(sql) + "\" 2>/dev/null" ;
		Shell shell = new Shell(mNeedRootShell ? "su" : "sh") ;
		Shell.CommandResult result = shell.run(command) ;
		// A null stdout gives an empty list; otherwise a LinkedList copy is returned, which
		// callers can grow or shrink.
		output = result.stdout != null ? 
				new LinkedList<String>(Arrays.asList(result.stdout.split("\n"))) :
					output ;
		return output;
	}

	/**
	 * Return all column names for a table
	 * 
	 * @param table
	 *            String: Table used to pull column names
	 * @return Array of column names for the specified table
	 */
	public List<String> getColumns(String table) {
		List<String> columns = new ArrayList<String> () ;
		final String sql = "PRAGMA table_info( " + table + " ) ";
		final String command = sqlite3 + " \"" + shellEscape(mDatabase.getPath()) + "\" \""
				+ shellEscape(sql) + "\" 2>/dev/null" ;
		Shell shell = new Shell(mNeedRootShell ? "su" : "sh") ;
		Shell.CommandResult result = shell.run(command) ;
		if (result.stdout == null) {
			return columns ;
		}
		String[] output = result.stdout.split("\n") ;
		for (String line : output) {
			// The second field of each table_info line is the column name
			String[] cols = line.split("\\|") ;
			columns.add(cols[1]) ; 
		}
		return columns;
	}

	/**
	 * Return all columns in a specified row in a specified table
	 * 
	 * @param table
	 *            String: Table to pull from
	 * @param key
	 *            String: Table column containing the unique identifier
	 * @param value
	 *            String: The specified identifier for the row
	 * @return Array of values from all columns in a row (determined by the
	 *         specified identifier)
	 */
	public List<String> getRow(String table, String key, String value) {
		String sql = "SELECT * FROM " + table + " WHERE " + key + "="
				+ sqlLiteral(value);
		String command = sqlite3 + " \"" + shellEscape(mDatabase.getPath()) + "\" \""
				+ shellEscape(sql) + "\" 2>/dev/null" ;
		Shell shell = new Shell(mNeedRootShell ? "su" : "sh") ;
		Shell.CommandResult result = shell.run(command) ;
		// Empty or whitespace-only output means no row matched, and null is returned instead of an
		// empty list. The list comes from Arrays.asList, so it has a fixed size.
		if (result.stdout != null && !result.stdout.trim().equals("")) {
			String[] output = result.stdout.split("\\|") ;
			return Arrays.asList(output);			
		}
		return null;
	}

	/**
	 * Pulls up to 1000 rows of a table from a database
	 * 
	 * @param table
	 *            String: Table to pull from
	 * @return Two dimensional array of table
	 */
	public List<String[]> getRows(String table) {
		// 1000 is the default row cap.
		return getRows(table, 1000);
	}

	/**
	 * <b>EXPERIMENTAL</b>
	 * 
	 * <pre>
	 * Get table in the form of a {@code ListView} friendly format.
	 * 
	 * This method is better used directly with {@code Adapter}s.
	 * </pre>
	 * 
	 * @param table
	 *            The table to get
	 * @param limit
	 *            Currently unused
	 * @return A {@link List} of {@link HashMap}s which contain the column name
	 *         and all values, for example: "name" : [sqlite_sequence],
	 *         "values" : [android_metadata, link, extedit]
	 */
	public List<HashMap<String, Object>> getTable(String table, int limit) {
		// One sqlite3 call fetches the column list and then one more runs per column, so a table
		// with n columns starts n+1 shells.
		List<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
		for (String column : getColumns(table)) {
			Log.i(TAG, "column: " + column);
			HashMap<String, Object> element = new HashMap<String, Object>();
			element.put("name", column);
			element.put("values", getColumnValues(table, column).toArray(
					new String[0]));
			elements.add(element);
		}
		return elements;
	}

	/**
	 * Gets list of tables in the current database
	 * 
	 * @return Array containing table names.
	 */
	public List<String> getTables() {
		try {
			// .tables is a sqlite3 dot-command rather than SQL, so it is passed unquoted as its
			// own argument.
			final String command = sqlite3 + " \"" + shellEscape(mDatabase.getPath()) + "\" .tables 2>/dev/null" ;
			Shell shell = new Shell(mNeedRootShell ? "su" : "sh") ;
			Shell.CommandResult result = shell.run(command) ;
			if (result != null && result.stdout != null) {
				// Table names are printed in space-separated columns, so splitting on whitespace
				// gives one name per entry.
				return Arrays.asList(result.stdout.split("\\s+"));
			}
		} catch (Exception e) { }
		// null covers both a thrown exception and missing output, unlike the other list methods,
		// which return empty lists.
		return null;
	}

	/**
	 * Inserts (or replaces) a row of values in a table using the
	 * {@code sqlite3} executable.
	 * 
	 * @param table
	 *            The table name to insert values into
	 * @param values
	 *            The values to insert in the specified table
	 * @return {@code true} if successful, {@code false} otherwise.
	 */
	public boolean insertValues(String table, String[] values) {
		StringBuilder builder = new StringBuilder();
		// last marks the index after which no comma is written.
		final int length = values.length, last = length - 1;

		// INSERT OR REPLACE overwrites a row with the same primary or unique key instead of
		// failing; no column names are given, so values must cover the columns in table order. For
		// values 1 and x the SQL is INSERT OR REPLACE INTO t VALUES('1','x').
		builder.append("INSERT OR REPLACE INTO " + table + " ");
		builder.append("VALUES(");
		for (int i = 0; i < length; i++) {
			builder.append(sqlLiteral(values[i]));
			if (i < last) {
				builder.append(",");
			}
		}
		builder.append(")");

		final String command = sqlite3 + " \"" + shellEscape(mDatabase.getPath()) + "\" \""
				+ shellEscape(builder.toString()) + "\" 2>/dev/null";

		return new Shell(mNeedRootShell ? "su" : "sh").run(command).success();
	}

	/**
	 * Pulls specified number of rows from a database table.
	 * 
	 * @param table
	 *            String: Table to pull from
	 * @param limit
	 *            int: Number of rows to pull
	 * @return Two dimensional array of table
	 */
	public List<String[]> getRows(String table, int limit) {
		List<String[]> rows = new ArrayList<String[]> () ;
		final String sql = "SELECT * FROM " + table + " LIMIT " + limit;
		// NULL is printed as a marker so it can be told apart from empty strings; after splitting,
		// each marker field becomes the text null.
		final String command = sqlite3 + " -nullvalue '@@NULL@@' \""	+ shellEscape(mDatabase.getPath()) + "\" \""
				+ shellEscape(sql) + "\" 2>/dev/null" ;
		Shell shell = new Shell(mNeedRootShell ? "su" : "sh") ;
		Shell.CommandResult result = shell.run(command) ;
		String output = result.stdout ;
		// Unlike getColumnValues, the exit status is checked here, so a failed query returns an
		// empty list.
		if (result.success() && output != null) {
			// Splitting on runs of CR and LF drops blank lines, and each line is then split on |
			// into one array per row.
			String[] dbRows = output
					.split("[\r\n]+");
			for (String line : dbRows) {
				String[] row = line.split("\\|") ;
				for (int i = 0; i < row.length; i++) {
					if (row[i].equals("@@NULL@@")) {
						row[i] = "null" ;
					}
				}
				rows.add(row) ;
			}
		}
		return rows;
	}

}
