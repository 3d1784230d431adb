/*
 * Opens the main SQLite database through SQLiteOpenHelper and passes its operations straight to a
 * single SQLiteDatabase handle kept in db. open must run before any other call because every
 * method uses db, and the helper's subclasses pair each open with a close. onCreate builds every
 * table and the default connection row. onUpgrade replaces only the UDP table.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils extends SQLiteOpenHelper {
    /**
     * Set by open. The wrappers below use it and assume it is open.
     */
    public SQLiteDatabase db;

    public DBUtils(Context context) {
        super(context, DBConfig.DB_NAME, null, DBConfig.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The connection table must exist before TABLE_CONNECTION_DEFAULT_SQL runs below, so this
        // creation order matters.
        db.execSQL(DBConfig.TABLE_ALLOWED_APPS_SQL);
        db.execSQL(DBConfig.TABLE_CONNECTION_SQL);
        db.execSQL(DBConfig.TABLE_DETAILS_SQL);
        db.execSQL(DBConfig.TABLE_CONNECTION_DEFAULT_SQL);
        db.execSQL(DBConfig.TABLE_CONNECTIONS_INFORMATION_SQL);
        db.execSQL(DBConfig.TABLE_UDP_DETAILS_SQL);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TABLE_UDP_DETAILS);
        onCreate(db);
    }

    /**
     * getWritableDatabase creates the database or runs onCreate or onUpgrade the first time it is
     * called. While the database is open, it returns the same instance.
     */
    public DBUtils open() throws SQLException {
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
     * Takes no bind arguments, so callers must build the complete SQL text themselves.
     */
    public Cursor execRawQuery(String sql) {
        return db.rawQuery(sql, null);
    }
}
