/*
 * Opens the log database through SQLiteOpenHelper and passes its operations straight to a single
 * SQLiteDatabase handle kept in db. open must run before any other call because every method uses
 * db, and KLogHelper pairs each open with a close. onCreate builds the two log tables, and any
 * upgrade discards them and builds them again.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDBUtils extends SQLiteOpenHelper {
    /**
     * Set by open. Every wrapper below uses it, so it must be open when they are called.
     */
    public SQLiteDatabase db;

    public LogDBUtils(Context context) {
        // Uses the vpn_logs file and version 3, kept apart from the main database's name and
        // version.
        super(context, DBConfig.VPN_LOG_DB_NAME, null, DBConfig.VPN_LOG_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBConfig.TABLE_VPN_LOGS_SQL);
        db.execSQL(DBConfig.TABLE_VPN_LOG_CONNECTION_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TABLE_LOGS);
        db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TABLE_LOG_DESTINATIONS);
        onCreate(db);
    }

    /**
     * getWritableDatabase returns the same open instance on repeated calls. That is why
     * getDestinations can call open while its caller is still reading a cursor.
     */
    public LogDBUtils open() throws SQLException {
        this.db = this.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        this.db.close();
    }

    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        return db.insert(tableName, nullColumnHack, values);
    }

    public int delete(String tableName, String whereClause, String[] whereArgs) {
        return db.delete(tableName, whereClause, whereArgs);
    }

    public int update(String tableName, ContentValues values,
                      String whereClause, String[] whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return db.query(tableName, columns, selection, selectionArgs, groupBy,
                having, orderBy);
    }

    public Cursor query(String tableName, String[] columns) {
        return db.query(tableName, columns, null, null, null, null, null);
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        return db.query(tableName, columns, selection, selectionArgs, groupBy,
                having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String tableName, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, tableName, columns, selection, selectionArgs, groupBy,
                having, orderBy, limit);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return this.db;
    }

    /**
     * No bind arguments are passed, so the SQL must already contain every value.
     */
    public Cursor execRawQuery(String sql) {
        return db.rawQuery(sql, null);
    }
}
