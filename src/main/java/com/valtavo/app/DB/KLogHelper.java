/*
 * Records VPN session logs in the separate log database and reads them back as JSON. insertLogInfo
 * creates a session row and returns its id. updateConnectionDetails later fills in the row's end
 * time, port and reason, and insertConnectionDetail links destination strings to it by log_id.
 * getConnectionDetails joins each session with its destinations. deleteTables removes either
 * everything or a single session together with its destinations.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KLogHelper extends LogDBUtils {

    public KLogHelper(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, which callers pass as the id to updateConnectionDetails and
     * insertConnectionDetail. end_time, port and reason stay NULL until that update runs.
     */
    public long insertLogInfo(String ip, String pin, String simOpCode, long startTime, String nw, String nat, String asn) {
        ContentValues cv = new ContentValues();
        cv.put("ip", ip);
        cv.put("sim_op_code", simOpCode);
        cv.put("pin", pin);
        cv.put("start_time", startTime);
        cv.put("nw", nw);
        cv.put("nat", nat);
        cv.put("asn", asn);
        open();
        // SQLiteDatabase.insert returns -1 when the insert fails, and this value is returned
        // unchanged.
        long r = insert(DBConfig.TABLE_LOGS, null, cv);
        close();
        return r;
    }

    public void updateConnectionDetails(long id, long end_time, String port, String reason) {
        ContentValues cv = new ContentValues();
        cv.put("end_time", end_time);
        cv.put("port", port);
        cv.put("reason", reason);
        open();
        // Matches on the id returned by insertLogInfo. An unknown id updates no rows.
        update(DBConfig.TABLE_LOGS, cv, "id=?", new String[]{String.valueOf(id)});
        close();
    }

    /**
     * Each call adds a new destination row, so the same destination recorded twice appears twice
     * in the output.
     */
    public void insertConnectionDetail(long id, String destination) {
        ContentValues cv = new ContentValues();
        cv.put("destinations", destination);
        cv.put("log_id", id);
        open();
        insert(DBConfig.TABLE_LOG_DESTINATIONS, null, cv);
        close();
    }

    /**
     * Builds one JSON object per log row in table order. Its keys rename the columns, for example
     * nat becomes natip and sim_op_code becomes nc, and the destinations are nested under
     * "connections".
     */
    public JSONArray getConnectionDetails() {
        JSONArray array = new JSONArray();
        String query = "select * from " + DBConfig.TABLE_LOGS;
        open();
        Cursor cursor = execRawQuery(query);
        // getDestinations opens the same helper while this cursor is still in use; db is reassigned
        // to the same open database, which stays open until the close below.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            JSONObject object = new JSONObject();
            try {
                object.put("ip", cursor.getString(cursor.getColumnIndex("ip")));
                // id comes from the id column read above and is the same value passed to
                // getDestinations below.
                object.put("id", id);
                object.put("pin", cursor.getString(cursor.getColumnIndex("pin")));
                object.put("startTime", cursor.getLong(cursor.getColumnIndex("start_time")));
                object.put("nw", cursor.getString(cursor.getColumnIndex("nw")));
                object.put("natip", cursor.getString(cursor.getColumnIndex("nat")));
                object.put("nc", cursor.getString(cursor.getColumnIndex("sim_op_code")));
                object.put("asn", cursor.getString(cursor.getColumnIndex("asn")));
                object.put("endTime", cursor.getLong(cursor.getColumnIndex("end_time")));
                object.put("port", cursor.getString(cursor.getColumnIndex("port")));
                object.put("reason", cursor.getString(cursor.getColumnIndex("reason")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A JSONException here is caught separately, so the object is still added with the
                // fields already set.
                object.put("connections", getDestinations(id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        cursor.close();
        close();
        return array;
    }

    private JSONArray getDestinations(int log_id) {
        JSONArray array = new JSONArray();
        // log_id is an int, so only digits are placed in the SQL. The column's integer affinity
        // converts the quoted text before comparing it.
        String query = "select * from " + DBConfig.TABLE_LOG_DESTINATIONS + " where log_id='" + log_id + "'";
        open();
        Cursor cursor = execRawQuery(query);
        while (cursor.moveToNext()) {
            array.put(cursor.getString(cursor.getColumnIndex("destinations")));
        }
        // The database stays open for the caller's cursor; only this cursor is closed.
        cursor.close();
        return array;
    }

    public void deleteTables(int logID) {
        try {
            open();
            // A logID of 0 clears both tables completely. Any other value removes only that
            // session and the destination rows whose log_id matches it.
            if (logID == 0) {
                delete(DBConfig.TABLE_LOGS, null, null);
                delete(DBConfig.TABLE_LOG_DESTINATIONS, null, null);
            } else {
                delete(DBConfig.TABLE_LOGS, "id=?", new String[]{String.valueOf(logID)});
                delete(DBConfig.TABLE_LOG_DESTINATIONS, "log_id=?", new String[]{String.valueOf(logID)});
            }
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
