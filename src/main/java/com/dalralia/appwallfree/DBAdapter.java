/*
 * Caches one row per app entry in a single SQLite table and gives the rest of the code one shared
 * handle to it. getInstance builds the adapter and opens the database on the first call; later
 * calls return that same instance whatever Context they pass, until close clears it. Raising the
 * schema version drops and recreates the table rather than migrating it. The get methods return
 * cursors that the caller must close.
 */
package com.dalralia.appwallfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class DBAdapter {

    // database schema
    private static final String DB_NAME = "APPWALL";
    private static final int DB_VERSION = 3;
    /**
     * Every column is NOT NULL. A row missing a value fails its insert, which then returns -1.
     * _id, as INTEGER PRIMARY KEY, is assigned automatically when an insert leaves it out.
     */
    private static final String DB_TABLE = "APPCACHE";

    // database statements and definitions
    private static final String DB_CREATE_QUERY = "CREATE TABLE " + DB_TABLE + " ( " +
            "_id INTEGER PRIMARY KEY, " +
            "name TEXT NOT NULL, " +
            "package TEXT NOT NULL, " +
            "label TEXT NOT NULL, " +
            "installdate INTEGER NOT NULL, " +
            "icon BLOB NOT NULL, " +
            "lastupdated INTEGER NOT NULL " +
            ");";

    /**
     * Used by getCount through a compiled statement.
     */
    private static final String DB_COUNT_QUERY = "SELECT COUNT(*) FROM " + DB_TABLE + ";";

    /**
     * Shared by the whole process; it keeps the Context passed to the first getInstance call.
     */
    private static DBAdapter instance = null;
    private Context context = null;
    private DBHelper dbHelper = null;
    /**
     * Null until open runs.
     */
    private SQLiteDatabase db = null;

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_QUERY); // create database
        }

        /**
         * Any version change, from any old version, discards every cached row; with an empty cache
         * ConfigActivity rescans on its next focus.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE + ";");
            onCreate(db);
        }

    }

    private DBAdapter() {
        // do nothing
    }

    private DBAdapter(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * The Context is used only on the first call, or on the first call after close.
     */
    public static DBAdapter getInstance(Context c) {
        if (instance == null) {
            instance = new DBAdapter(c);
            instance.open();
        }
        return instance;
    }

    /**
     * Does nothing while db is set. getWritableDatabase creates or upgrades the file as needed,
     * running onCreate or onUpgrade.
     */
    public void open() throws SQLException {
        if (db == null)
            db = dbHelper.getWritableDatabase();
    }

    /**
     * Clearing instance makes the next getInstance build a new adapter and reopen the database.
     */
    public void close() {
        dbHelper.close();
        instance = null;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row. lastupdated is the current time in
     * milliseconds.
     */
    public long insert(String name, String packageName, String label, long installdate, byte[] icon) {
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package", packageName);
        values.put("label", label);
        values.put("installdate", installdate);
        values.put("icon", icon);
        values.put("lastupdated", now);
        return db.insert(DB_TABLE, null, values);
    }

    /**
     * A duplicate id makes the insert fail with -1, and the method then returns update's count of
     * changed rows rather than a row id: with id 5 already stored, the insert gives -1 and the
     * update returns 1. An insert that succeeds with id 0 returns 0, so the update also runs on
     * that new row.
     */
    public long insertOrUpdate(int id, String name, String packageName, String label, long installdate, byte[] icon) {
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("package", packageName);
        values.put("label", label);
        values.put("installdate", installdate);
        values.put("icon", icon);
        values.put("lastupdated", now);
        long result = db.insert(DB_TABLE, null, values);
        if (result > 0)
            return result;
        else
            return update(id, name, packageName, label, installdate, icon);
    }

    public long update(int id, String name, String packageName, String label, long installdate, byte[] icon) {
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package", packageName);
        values.put("label", label);
        values.put("installdate", installdate);
        values.put("icon", icon);
        values.put("lastupdated", now);
        // The int id is written straight into the WHERE clause, so no selection arguments are
        // needed.
        return db.update(DB_TABLE, values, "_id = " + id, null);
    }

    public boolean delete(int id) {
        // True only if a row with that id existed.
        return (db.delete(DB_TABLE, "_id = " + id, null) > 0);
    }

    public boolean delete() {
        // A null WHERE clause deletes every row in the table.
        return (db.delete(DB_TABLE, null, null) > 0);
    }

    public long getCount() {
        SQLiteStatement statement = db.compileStatement(DB_COUNT_QUERY);
        try {
            // Reads the single value of the first result row; finally closes the statement whether
            // the query succeeds or throws.
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * All columns, in storage order.
     */
    public Cursor get() {
        return db.query(DB_TABLE, null, null, null, null, null, null);

    }

    /**
     * orderBy is used as the ORDER BY clause as given; null means no ordering.
     */
    public Cursor get(String orderBy) {
        return db.query(DB_TABLE, null, null, null, null, null, orderBy);
    }

    public Cursor get(int id) {
        Cursor c = db.query(DB_TABLE, null, "_id = " + id, null, null, null, null);
        // The cursor comes back already on its first row; when no row matches it is empty, and the
        // caller must check it before reading.
        if (c != null)
            c.moveToFirst();

        return c;
    }

}
