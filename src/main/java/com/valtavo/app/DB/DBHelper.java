/*
 * Reads and writes the single-row records of the main database: VPN details, the connection PIN
 * and state, and UDP details. Every method opens the shared writable handle from DBUtils, runs one
 * statement or query and closes it again, so calls are self-contained. Readers look only at the
 * first row returned and fall back to an empty or zero value when the table has no rows. Writers
 * target id 1, either by insert or replace or by an update where id is 1.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DBHelper extends DBUtils {
    /**
     * Holds the last SELECT string. Each reader overwrites it before use, so no value carries
     * between calls.
     */
    String sQuery;

    public DBHelper(Context context) {
        super(context);
    }


    public int insertConnectionDetails(String ip, String key, String valiadity, int state, long start_time) {
        long r = 0;
        String SQUERY = "insert or replace into " + DBConfig.TABLE_DETAILS + "(id,ip,key,network,validity,lastUpdated) values ('1',?,?,?,?,?);";
        Log.e("squery", SQUERY);
        open();
        execSQL(SQUERY, new Object[]{ip, key, valiadity, state, start_time});
        close();
        // r is never assigned from the statement, so this method returns 0.
        return (int) r;
    }

    /**
     * Returns an empty map when the table has no rows. Otherwise it holds only the "ip" and "key"
     * keys from the first row.
     */
    public Map<String, String> getConnectionDetails() {
        Map<String, String> details = new HashMap<>();
        sQuery = "select * from " + DBConfig.TABLE_DETAILS;
        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor.moveToFirst()) {
            details.put("ip", cursor.getString(cursor.getColumnIndex("ip")));
            details.put("key", cursor.getString(cursor.getColumnIndex("key")));
        }
        cursor.close();
        close();
        return details;
    }


    /**
     * A null where clause deletes every row in the named table. The printed number is the count of
     * rows removed.
     */
    public void delete(String table_name) {
        open();
        int x = delete(table_name, null, null);
        System.out.println(x);
        close();
    }


    /**
     * Returns 0 when the details table has no rows.
     */
    public int getValidity() {
        try {
            int max_validity = 0;
            sQuery = "select * from " + DBConfig.TABLE_DETAILS;
            open();
            Cursor cursor = execRawQuery(sQuery);
            if (cursor.moveToFirst()) {
                max_validity = cursor.getInt(cursor.getColumnIndex("validity"));
            }
            cursor.close();
            close();
            return max_validity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; the method then calls itself again and returns whatever
        // that new attempt returns.
        return getValidity();
    }

    /**
     * Returns "" when there are no rows. getString gives null if the network column is NULL.
     */
    public String getNetwork() {
        String network = "";
        sQuery = "select * from " + DBConfig.TABLE_DETAILS;
        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor.moveToFirst()) {
            network = cursor.getString(cursor.getColumnIndex("network"));
        }
        cursor.close();
        close();
        return network;
    }


    /**
     * Any exception, including a failed open, is printed, and the method returns the PIN read so
     * far, which is "" if nothing was read.
     */
    public String getPin() {
        String pin = "";
        try {
            sQuery = "select * from " + DBConfig.TABLE_CONNECTION;
            open();
            Cursor cursor = execRawQuery(sQuery);
            if (cursor.moveToFirst()) {
                pin = cursor.getString(cursor.getColumnIndex("pin"));
            }
            cursor.close();
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pin;
    }

    public boolean getConnection() {
        boolean connected = false;
        sQuery = "select * from " + DBConfig.TABLE_CONNECTION;
        try {
            open();
            Cursor cursor = execRawQuery(sQuery);
            if (cursor.moveToFirst()) {
                // Only the exact value 1 counts as connected. Any exception is silently swallowed,
                // and the method then returns false.
                connected = cursor.getInt(cursor.getColumnIndex("connected")) == 1;
            }
            cursor.close();
            close();

        } catch (Exception e) {

        }
        return connected;
    }

    public void updatePin(String pin) {
        ContentValues vals = new ContentValues();
        vals.put("pin", pin);
        open();
        // update never inserts a row, so if no row with id 1 exists, nothing changes.
        update(DBConfig.TABLE_CONNECTION, vals, "id=?", new String[]{"1"});
        close();
    }

    public void updateNetwork(String network) {
        ContentValues vals = new ContentValues();
        vals.put("network", network);
        open();
        update(DBConfig.TABLE_DETAILS, vals, "id=?", new String[]{"1"});
        close();
    }

    public void updateConnection(int con) {
        try {
            ContentValues vals = new ContentValues();
            vals.put("connected", con);
            open();
            update(DBConfig.TABLE_CONNECTION, vals, "id=?", new String[]{"1"});
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getIpDetails() {
        String ip = "";
        try {
            sQuery = "select * from " + DBConfig.TABLE_DETAILS;
            open();
            Cursor cursor = execRawQuery(sQuery);
            if (cursor.moveToFirst()) {
                ip = cursor.getString(cursor.getColumnIndex("ip"));
            }
            cursor.close();
            close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    public long getLastupdatedTime() {
        long lastTime = 0;
        sQuery = "select * from " + DBConfig.TABLE_DETAILS;
        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor.moveToFirst()) {
            lastTime = cursor.getLong(cursor.getColumnIndex("lastUpdated"));
        }
        cursor.close();
        close();
        return lastTime;
    }

    public void updatevalidity(String validity) {
        ContentValues vals = new ContentValues();
        // The text is stored in a column declared integer. SQLite's integer affinity turns numeric
        // text such as "30" into 30, which getValidity then reads back with getInt.
        vals.put("validity", validity);
        open();
        update(DBConfig.TABLE_DETAILS, vals, "id=?", new String[]{"1"});
        close();
    }


    public void insertUDPConnectionDetails(String ip, int used) {
        // Uses the same fixed id 1 pattern as the details insert, so each call replaces the one
        // UDP row.
        String SQUERY = "insert or replace into " + DBConfig.TABLE_UDP_DETAILS + "(id,ip,used) values ('1',?,?);";
        Log.e("squery", SQUERY);
        open();
        execSQL(SQUERY, new Object[]{ip, used});
        close();
    }

    public void updateUdpUsed(int used) {
        ContentValues vals = new ContentValues();
        vals.put("used", used);
        open();
        // Changes only the used column of row 1. If insertUDPConnectionDetails has not created
        // that row yet, this has no effect.
        update(DBConfig.TABLE_UDP_DETAILS, vals, "id=?", new String[]{"1"});
        close();
    }

    public Map<String, String> getUdpDetails() {
        Map<String, String> details = new HashMap<>();
        sQuery = "select * from " + DBConfig.TABLE_UDP_DETAILS;
        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor.moveToFirst()) {
            details.put("ip", cursor.getString(cursor.getColumnIndex("ip")));
            // used is read as a string, so a stored 1 comes back as "1" in the map.
            details.put("used", cursor.getString(cursor.getColumnIndex("used")));
        }
        cursor.close();
        close();
        return details;
    }


}
