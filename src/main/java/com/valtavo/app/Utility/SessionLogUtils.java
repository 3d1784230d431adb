package com.valtavo.app.Utility;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.KLogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the log of the current connection attempt in KLogHelper's database: one row a session,
 * with each event as one of its destinations.
 */
public class SessionLogUtils {
    /**
     * -1 means no session is open. It holds the row id from insertLogInfo until a
     * "Disconnect_from" event closes the row. Only one session is tracked per process; a new
     * insert replaces the id without closing the old row.
     */
    private static long logId = -1;
    /**
     * Port of the last "Connection" event, kept for the row's end. It is empty when the value has
     * no colon.
     */
    private static String port = "";

    public static void insertVPNRequestDetails(Context context, String pin, String json, String serverIp, String network) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        KLogHelper logHelper = new KLogHelper(context);
        // The stored NAT address and ASN may be null when they were never written.
        logId = logHelper.insertLogInfo(serverIp, pin, telephonyManager.getSimOperator(), System.currentTimeMillis(), network,
                PrefUtil.getStringPreference(context, "pref_last_nat"), PrefUtil.getStringPreference(context, Constants.PREF_ASN));
        logHelper.insertConnectionDetail(logId, json);
    }

    /**
     * Events outside a session are dropped. An event carrying "Disconnect_from" closes the session's
     * row with the end time, the port of its last connection and the reason.
     */
    public static void insertSessionDetails(JSONObject json, Context context, boolean isError) throws JSONException {
        if (logId <= 0) {
            return;
        }
        if (isError) {
            // Marks the caller's own JSONObject, not a copy.
            json.put("error", true);
        }
        KLogHelper logHelper = new KLogHelper(context);
        logHelper.insertConnectionDetail(logId, json.toString());
        if (json.has("Connection")) {
            String[] connection = json.getString("Connection").split(":");
            port = connection.length > 1 ? connection[1] : "";
        }
        if (json.has("Disconnect_from")) {
            logHelper.updateConnectionDetails(logId, System.currentTimeMillis(), port, json.getString("Disconnect_from"));
            logId = -1;
        }
    }
}
