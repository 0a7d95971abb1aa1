/*
 * Opens SQLite database files that the app process may not be able to read or write. It does so by
 * running chmod through RootTools to grant read and write to owner, group and others on the file
 * and its -journal, -wal and -shm companions before access, then chmodding them back afterwards.
 * The original numeric modes live in the static originalModes map keyed by path:
 * makeReadableWritable records a mode only once and restorePermissions removes it, so each
 * widening must be paired with a restore over the same paths. The static readers getTables,
 * getColumnNames, getFields and getTable wrap every query in that pairing for the companion files.
 * They copy results into Field, Column and Table objects that can be passed through a Parcel, and
 * Table.update turns one of those rows back into a WHERE clause and writes new values through the
 * static update method.
 */
package com.jrummyapps.android.shell.superuser.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.io.storage.Storage;
import com.jrummyapps.android.shell.tools.RootTools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An instance owns an open database and the duty to restore file modes when it is closed; the
 * static methods work on any SQLiteDatabase that is already open.
 */
public class SQLiteDB implements Closeable {

    public final SQLiteDatabase database;
    public final LocalFile file;
    /**
     * True only when the constructor widened file modes; close uses it to decide whether to
     * restore them.
     */
    private final boolean changedPermissions;

    /**
     * The limit of the number of records that queries will return
     */
    private static int limit = 10000;

    /**
     * The numeric modes that makeReadableWritable found, by path, for restorePermissions to put back
     */
    private static final Map<String, String> originalModes = new ConcurrentHashMap<>();

    /**
     * Creates a new database that makes the file readable and writable prior to opening.
     * The database will also reset the permissions back to their correct permissions when closed.
     *
     * @param file the database file
     */
    private SQLiteDB(LocalFile file) {
        this.file = file;

        // Files the process can already read and write are opened as they are, so no mode is
        // recorded and close restores nothing.
        if (file.canRead() && file.canWrite()) {
            this.database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE);
            this.changedPermissions = false;
        } else {
            ArrayList<LocalFile> files = new ArrayList<>();
            files.add(file);
            // The journal and WAL companions are widened too, since SQLite opens them alongside
            // the main file.
            files.addAll(getSidecarFiles(file));
            makeReadableWritable(files);

            this.changedPermissions = true;
            // Opening comes after the chmod so that the open sees the widened modes, which then
            // stay widened until close.
            this.database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Returns those of path + "-journal", "-wal" and "-shm" that exist at call time, so a
     * companion created later is missed until the next call; an empty list means none exist.
     */
    static ArrayList<LocalFile> getSidecarFiles(LocalFile file) {
        ArrayList<LocalFile> sidecarFiles = new ArrayList<>();
        String[] extensions = new String[]{
                "-journal", "-wal", "-shm"
        };

        for (String extension : extensions) {
            LocalFile sidecarFile = new LocalFile(file.path + extension);
            if (sidecarFile.exists()) {
                sidecarFiles.add(sidecarFile);
            }
        }

        return sidecarFiles;
    }

    static void makeReadableWritable(List<LocalFile> files) {
        for (LocalFile file : files) {
            // Files on primary storage are skipped entirely: no mode is stored, so
            // restorePermissions skips them as well.
            if (Storage.isOnPrimaryStorage(file)) {
                continue;
            }
            FilePermission filePermission = file.getFilePermissions();
            // A null permission result leaves the file unchanged and unrecorded.
            if (filePermission == null) {
                continue;
            }
            String symbolicNotation = filePermission.symbolicNotation;
            // putIfAbsent keeps the first recorded mode, so widening the same path twice before a
            // restore does not overwrite the original with the already widened mode.
            originalModes.putIfAbsent(file.path, FilePermission.convertSymbolicToNumericNotation(symbolicNotation));
            StringBuilder readableWritableNotation = new StringBuilder();
            // Positions 0, 3 and 6 become 'r', positions 1, 4 and 7 become 'w', and the rest are
            // copied, so execute bits are kept; for example "rwx------" becomes "rwxrw-rw-".
            for (int i = 0, length = symbolicNotation.length(); i < length; i++) {
                switch (i) {
                    case 0:
                    case 3:
                    case 6:
                        readableWritableNotation.append('r');
                        break;
                    case 1:
                    case 4:
                    case 7:
                        readableWritableNotation.append('w');
                        break;
                    default:
                        readableWritableNotation.append(symbolicNotation.charAt(i));
                }
            }
            String numericNotation = FilePermission.convertSymbolicToNumericNotation(readableWritableNotation.toString());
            RootTools.chmod(numericNotation, new File[]{file});
        }
    }

    /**
     * Each file that makeReadableWritable widened is chmodded back to the mode it had before. The
     * same skip rule for primary storage applies, and files it did not widen are left untouched.
     */
    static void restorePermissions(List<LocalFile> files) {
        for (LocalFile file : files) {
            if (Storage.isOnPrimaryStorage(file)) {
                continue;
            }
            // remove makes a second restore of the same path do nothing, and paths that were never
            // widened, such as companions created after opening, have no entry and are skipped.
            String numericNotation = originalModes.remove(file.path);
            if (numericNotation == null) {
                continue;
            }
            RootTools.chmod(numericNotation, new File[]{file});
        }
    }

    /**
     * Runs an unfiltered query on the quoted table name only to read the cursor's column names,
     * without stepping through rows. Only the companion files are widened, and only around the
     * query.
     */
    public static String[] getColumnNames(SQLiteDatabase database, String table) {
        LocalFile file = new LocalFile(database.getPath());
        ArrayList<LocalFile> sidecarFiles = getSidecarFiles(file);

        try {
            makeReadableWritable(sidecarFiles);

            Cursor cursor = database.query(quote(table), null, null, null, null, null, null);
            String[] columnNames = cursor.getColumnNames();
            cursor.close();
            return columnNames;
        } finally {
            // Restoring in finally puts the companion modes back even when the query throws, for
            // example on a table that does not exist.
            restorePermissions(sidecarFiles);
        }
    }

    /**
     * Get all fields in the given table and store their values in Field objects
     */
    public static ArrayList<Field> getFields(SQLiteDatabase database, String table) {
        return getFields(database, table, "*");
    }

    public static int getLimit() {
        return limit;
    }

    /**
     * Reads up to limit rows with SELECT *, stores each cell as a Field in row-major order, then
     * regroups the cells into one Column per result column name. Each Column's fields list
     * therefore keeps row order, so index r in every column belongs to the same row r, which
     * Table.buildWhereStatement relies on. numberOfRecords is the cursor count, so it is capped by
     * limit.
     */
    public static Table getTable(SQLiteDatabase database, String table) {
        LocalFile file = new LocalFile(database.getPath());
        ArrayList<LocalFile> sidecarFiles = getSidecarFiles(file);
        ArrayList<SQLiteDB.Field> fields = new ArrayList<>();

        try {
            makeReadableWritable(sidecarFiles);
            // The table name is quoted, and limit is formatted with Locale.ENGLISH so its digits
            // stay ASCII in the SQL text.
            String command = String.format(Locale.ENGLISH, "SELECT %s FROM %s LIMIT %d", "*", quote(table), limit);
            Cursor cursor = database.rawQuery(command, null);
            ArrayList<SQLiteDB.Column> columns = new ArrayList<>();
            String[] columnNames = cursor.getColumnNames();
            int numberOfRecords = cursor.getCount();

            // Loop through every entry
            if (cursor.moveToFirst()) {
                do {
                    // Loop through every column name
                    for (String columnName : columnNames) {
                        int columnIndex = cursor.getColumnIndex(columnName);
                        int type = cursor.getType(columnIndex);
                        Object data;
                        switch (type) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                // INTEGER values are stored as Long, as in getFields.
                                data = cursor.getLong(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                data = cursor.getDouble(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                data = cursor.getString(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                data = cursor.getBlob(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                            default:
                                data = null;
                                break;
                        }
                        SQLiteDB.Field field = new SQLiteDB.Field(columnName, columnIndex, type, data);
                        fields.add(field);
                    }
                } while (cursor.moveToNext());
            }
            // Regrouping scans the whole field list once per column and matches by name; for
            // example, 3 columns over 100 rows means 3 passes over 300 fields.
            for (int i = 0, numberOfColumns = columnNames.length; i < numberOfColumns; i++) {
                ArrayList<SQLiteDB.Field> thisColumnFields = new ArrayList<>();
                for (SQLiteDB.Field field : fields) {
                    if (field.columnName.equals(columnNames[i])) {
                        thisColumnFields.add(field);
                    }
                }
                SQLiteDB.Column column = new SQLiteDB.Column(thisColumnFields, columnNames[i], i);
                columns.add(column);
            }
            cursor.close();
            return new SQLiteDB.Table(columns, table, numberOfRecords);
        } finally {
            restorePermissions(sidecarFiles);
        }
    }

    /**
     * Lists the name of every sqlite_master entry of type 'table', in cursor order; a database
     * with no tables yields an empty list.
     */
    public static ArrayList<String> getTables(SQLiteDatabase database) {
        LocalFile file = new LocalFile(database.getPath());
        ArrayList<LocalFile> sidecarFiles = getSidecarFiles(file);
        try {
            makeReadableWritable(sidecarFiles);
            ArrayList<String> tables = new ArrayList<>();
            final String command = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor cursor = database.rawQuery(command, null);
            // moveToFirst returns false when there are no rows, which skips the do-while instead
            // of reading from an empty cursor.
            if (cursor.moveToFirst()) {
                do {
                    tables.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tables;
        } finally {
            restorePermissions(sidecarFiles);
        }
    }

    /**
     * Permissions are restored in the finally block right after opening. The returned database is
     * therefore still open while the files are back in their original modes.
     */
    public static SQLiteDatabase getWritableDatabase(String filePath) {
        LocalFile file = new LocalFile(filePath);

        // A file that is already readable and writable is opened directly without touching any
        // modes.
        if (file.canRead() && file.canWrite()) {
            return SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
        }

        ArrayList<LocalFile> files = new ArrayList<>();
        files.add(file);
        files.addAll(getSidecarFiles(file));
        makeReadableWritable(files);
        try {
            return SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
        } finally {
            restorePermissions(files);
        }
    }

    /**
     * Quotes a table or column name, so that names with spaces or reserved words work in SQL.
     */
    static String quote(String identifier) {
        // Each embedded double quote is doubled and the result is wrapped in double quotes; for
        // example my "tab" becomes "my ""tab""".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Creates a new instance of {@code SQLiteDB}.
     *
     * @param file the database file
     * @return an instance of {@code SQLiteDB}
     */
    public static SQLiteDB open(LocalFile file) {
        return new SQLiteDB(file);
    }

    /**
     * Sets the number of records that queries will return.
     *
     * @param limit the limit of the number of records to return
     */
    public static void setLimit(int limit) {
        // No range check is made; the value goes straight into the LIMIT clause built by getTable
        // and getFields.
        SQLiteDB.limit = limit;
    }

    /**
     * Updates rows in the database file at the given path and returns the count reported by
     * SQLiteDatabase.update. The table name is used as given, so callers pass it already quoted,
     * as Table.update does. The finally block closes the database and restores the modes even when
     * the update throws.
     */
    public static int update(
            String database,
            String table,
            ContentValues values,
            String whereClause,
            String[] whereArgs) {

        LocalFile file = new LocalFile(database);

        SQLiteDatabase sqliteDatabase;
        // A readable and writable file is opened before any chmod; otherwise opening waits until
        // the modes have been widened.
        if (file.canRead() && file.canWrite()) {
            sqliteDatabase = SQLiteDatabase.openDatabase(database, null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            sqliteDatabase = null;
        }

        ArrayList<LocalFile> files = new ArrayList<>();
        files.add(file);
        files.addAll(getSidecarFiles(file));
        // The file and its companions are widened in both cases, and restorePermissions undoes
        // this in the finally block.
        makeReadableWritable(files);

        try {
            if (sqliteDatabase == null) {
                sqliteDatabase = SQLiteDatabase.openDatabase(database, null, SQLiteDatabase.OPEN_READWRITE);
            }
            return sqliteDatabase.update(table, values, whereClause, whereArgs);
        } finally {
            if (sqliteDatabase != null) {
                sqliteDatabase.close();
            }
            restorePermissions(files);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (database.isOpen()) {
                database.close();
            }
        } finally {
            if (changedPermissions) {
                // The companion list is rebuilt now rather than kept from opening, so files
                // created since, such as a -wal file, are included; those have no recorded mode
                // and are left as they are.
                ArrayList<LocalFile> files = getSidecarFiles(file);
                files.add(file);
                restorePermissions(files);
            }
        }
    }

    /**
     * Runs SELECT what FROM table LIMIT limit and returns every cell as a Field, flattened row by
     * row. With 2 columns and 3 rows the list holds 6 fields, ordered row 0 column 0, row 0 column
     * 1, row 1 column 0 and so on. The what argument goes into the statement as it stands, while
     * the table name is quoted.
     */
    public static ArrayList<Field> getFields(SQLiteDatabase database, String table, String what) {
        LocalFile file = new LocalFile(database.getPath());
        ArrayList<LocalFile> sidecarFiles = getSidecarFiles(file);

        ArrayList<Field> fields = new ArrayList<>();

        try {
            makeReadableWritable(sidecarFiles);

            Cursor cursor = database.rawQuery(String.format(Locale.ENGLISH, "SELECT %s FROM %s LIMIT %d", what, quote(table), limit), null);
            String[] columnNames = cursor.getColumnNames();

            // Loop through every entry
            if (cursor.moveToFirst()) {
                do {
                    // Loop through every column name
                    for (String columnName : columnNames) {
                        int columnIndex = cursor.getColumnIndex(columnName);
                        // getType decides how each value is read, so every Field keeps the storage
                        // class SQLite reports for that cell, which can differ from row to row
                        // within one column.
                        int type = cursor.getType(columnIndex);
                        Object data;
                        switch (type) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                // INTEGER values are read with getLong, so these fields hold
                                // Long, as getTable's do.
                                data = cursor.getLong(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                data = cursor.getDouble(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                data = cursor.getString(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                data = cursor.getBlob(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_NULL:
                            default:
                                data = null;
                                break;
                        }
                        fields.add(new Field(columnName, columnIndex, type, data));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } finally {
            restorePermissions(sidecarFiles);
        }
        return fields;
    }

    /**
     * One cell value with its column name, cursor column index and Cursor.FIELD_TYPE_* type; only
     * data can change, through setData.
     */
    public static class Field implements Parcelable {

        public final String columnName;
        public final int columnIndex;
        public final int type;
        /**
         * Holds the Long, Double, String, byte[] or null that getTable and getFields read, or
         * whatever setData stored later; buildWhereStatement reads it directly.
         */
        Object data;

        protected Field(String columnName, int columnIndex, int type, Object data) {
            this.columnName = columnName;
            this.columnIndex = columnIndex;
            this.type = type;
            this.data = data;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(columnName);
            dest.writeInt(columnIndex);
            dest.writeInt(type);
            dest.writeValue(data);
        }

        protected Field(Parcel in) {
            columnName = in.readString();
            columnIndex = in.readInt();
            type = in.readInt();
            data = in.readValue(Object.class.getClassLoader());
        }

        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel source) {
                return new Field(source);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };

        /**
         * The result never exceeds maxLength: longer text is cut to maxLength - 3 characters plus
         * "...", so "abcdefgh" with maxLength 6 becomes "abc...".
         */
        public String dataToString(int maxLength) {
            final String data = dataToString();
            if (maxLength < 4) {
                throw new IllegalArgumentException("Minimum maxLength is 4");
            }
            if (data.length() <= maxLength) {
                return data;
            }
            return data.substring(0, maxLength - 3) + "...";
        }

        /**
         * Null data gives "null", a BLOB gives the placeholder "(data)" instead of its bytes, and
         * a STRING field's data is cast to String.
         */
        public String dataToString() {
            if (data == null) {
                return "null";
            }
            switch (type) {
                case Cursor.FIELD_TYPE_INTEGER:
                case Cursor.FIELD_TYPE_FLOAT:
                    return data.toString();
                case Cursor.FIELD_TYPE_BLOB:
                    return "(data)";
                case Cursor.FIELD_TYPE_STRING:
                    return (String) data;
                case Cursor.FIELD_TYPE_NULL:
                    return "null";
                default:
                    return data.toString();
            }
        }

        public Object getData() {
            return data;
        }

        /**
         * For INTEGER and FLOAT fields, a String is parsed into Long or Double. A String given
         * to a BLOB field is ignored and the old value kept. If parsing fails, the warning is
         * logged and the raw String is stored.
         */
        public void setData(Object data) {
            // Only String input is converted; any other object, including null, is stored as given
            // whatever the type. For example, setData("42") on an INTEGER field stores the Long
            // 42.
            if (data instanceof String) {
                String newData = (String) data;
                try {
                    if (type == Cursor.FIELD_TYPE_INTEGER) {
                        data = Long.parseLong(newData);
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        data = Double.parseDouble(newData);
                    } else if (type == Cursor.FIELD_TYPE_BLOB) {
                        return;
                    }
                } catch (NumberFormatException e) {
                    Log.w("SQL", "Cannot set field to " + newData + " when the type is " + type, e);
                }
            }
            this.data = data;
        }
    }

    /**
     * All values of one result column in row order, together with the column's name and its
     * position in the query result.
     */
    public static class Column implements Parcelable {

        public final ArrayList<Field> fields;
        public final String name;
        public final int index;

        protected Column(ArrayList<Field> fields, String name, int index) {
            this.fields = fields;
            this.name = name;
            this.index = index;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (this.fields == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(this.fields);
            }
            dest.writeString(this.name);
            dest.writeInt(this.index);
        }

        protected Column(Parcel in) {
            if (in.readByte() == 1) {
                this.fields = new ArrayList<>();
                in.readList(this.fields, Field.class.getClassLoader());
            } else {
                this.fields = null;
            }
            this.name = in.readString();
            this.index = in.readInt();
        }

        public static final Creator<Column> CREATOR = new Creator<Column>() {
            @Override
            public Column createFromParcel(Parcel source) {
                return new Column(source);
            }

            @Override
            public Column[] newArray(int size) {
                return new Column[size];
            }
        };
    }

    /**
     * A snapshot of up to limit rows from one table, held column by column; numberOfRows counts
     * the rows read, not the rows in the table.
     */
    public static class Table implements Parcelable {

        public final ArrayList<Column> columns;
        public final String name;
        public final int numberOfRows;

        protected Table(ArrayList<Column> columns, String name, int numberOfRows) {
            this.columns = columns;
            this.name = name;
            this.numberOfRows = numberOfRows;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (this.columns == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(this.columns);
            }
            dest.writeString(this.name);
            dest.writeInt(this.numberOfRows);
        }

        protected Table(Parcel in) {
            if (in.readByte() == 1) {
                this.columns = new ArrayList<>();
                in.readList(this.columns, Column.class.getClassLoader());
            } else {
                this.columns = null;
            }
            this.name = in.readString();
            this.numberOfRows = in.readInt();
        }

        public static final Creator<Table> CREATOR = new Creator<Table>() {
            @Override
            public Table createFromParcel(Parcel source) {
                return new Table(source);
            }

            @Override
            public Table[] newArray(int size) {
                return new Table[size];
            }
        };

        /**
         * Linear search by exact, case-sensitive name; returns null when no column matches.
         */
        public Column getColumn(String name) {
            for (Column column : columns) {
                if (column.name.equals(name)) return column;
            }
            return null;
        }

        public String[] getColumnNames() {
            String[] names = new String[columns.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = columns.get(i).name;
            }
            return names;
        }

        /**
         * Builds an AND of column = value tests for the given row, taking element row from each
         * column's list. Cells whose text is empty, "null" or "(data)" are left out, so null
         * cells, BLOBs and text that is literally "null" cannot identify a row. For example, id 5
         * and name O'Neil give "id" = 5 AND "name" = 'O''Neil'. The clause uses the fields'
         * current data, so it matches the stored row only while those fields still hold the values
         * read from the database.
         */
        private String buildWhereStatement(int row) {
            StringBuilder whereClause = new StringBuilder();
            for (Column column : columns) {
                // row must be below the number of rows read, or get throws
                // IndexOutOfBoundsException.
                Field field = column.fields.get(row);
                String data = field.dataToString();
                if (TextUtils.isEmpty(data) || data.equals("null") || data.equals("(data)")) continue;
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // Numbers are written in as they are, and everything else is quoted with
                // sqlEscapeString. Column names are quoted as identifiers.
                if (field.data instanceof Number) {
                    whereClause.append(quote(column.name) + " = " + field.data);
                } else {
                    whereClause.append(quote(column.name) + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(field.data)));
                }
            }
            return whereClause.toString();
        }

        /**
         * Maps columns[i] to values[i] under the quoted column name, so values must be at least as
         * long as columns. A null value becomes SQL NULL, and a value of any type not listed, such
         * as a Character, is left out without notice.
         */
        public ContentValues buildContentValues(String[] columns, Object[] values) {
            ContentValues contentValues = new ContentValues();

            for (int i = 0; i < columns.length; i++) {
                Object value = values[i];
                String columnName = quote(columns[i]);
                if (value == null) {
                    contentValues.putNull(columnName);
                } else if (value instanceof Boolean) {
                    contentValues.put(columnName, (Boolean) value);
                } else if (value instanceof Byte) {
                    contentValues.put(columnName, (Byte) value);
                } else if (value instanceof byte[]) {
                    contentValues.put(columnName, (byte[]) value);
                } else if (value instanceof Double) {
                    contentValues.put(columnName, (Double) value);
                } else if (value instanceof Float) {
                    contentValues.put(columnName, (Float) value);
                } else if (value instanceof Integer) {
                    contentValues.put(columnName, (Integer) value);
                } else if (value instanceof Long) {
                    contentValues.put(columnName, (Long) value);
                } else if (value instanceof Short) {
                    contentValues.put(columnName, (Short) value);
                } else if (value instanceof String) {
                    contentValues.put(columnName, (String) value);
                }
            }
            return contentValues;
        }

        /**
         * Updates the row at index row of this snapshot with the given column values and returns
         * the number of rows changed. Every database row whose identifying values match is
         * changed, so duplicate rows are all updated together.
         */
        public int update(String database, int row, String[] columns, Object[] values) {
            String whereClause = buildWhereStatement(row);
            // A row with no value to identify it is left alone, as an empty clause matches every row.
            if (whereClause.isEmpty()) {
                return 0;
            }
            return SQLiteDB.update(database, quote(name), buildContentValues(columns, values), whereClause, null);
        }
    }
}
