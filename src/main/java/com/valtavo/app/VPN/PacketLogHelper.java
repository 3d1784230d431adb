/*
 * Posts every stored connection detail from KLogHelper to the backend's "logs" path as one JSON
 * array, and clears the log tables only when the reply is HTTP 200. A rejected or failed upload
 * keeps the rows for a later call. Any exception is caught and only logged, and only when the
 * logger flag is on.
 */
package com.valtavo.app.VPN;

import android.content.Context;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.KLogHelper;
import com.valtavo.app.Utility.VPNHelper;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Sends the stored session logs to the backend's log endpoint and empties the log database once
 * they are accepted.
 */
public class PacketLogHelper {
    private final Context context;

    public PacketLogHelper(Context context) {
        this.context = context;
    }

    public void sendLogs() {
        KLogHelper logHelper = new KLogHelper(context);
        JSONArray logs = logHelper.getConnectionDetails();
        // With nothing stored, the method returns before any connection is opened, so no empty
        // request is sent.
        if (logs.length() == 0) {
            return;
        }
        try {
            HttpURLConnection connection = VPNHelper.openBackend(context, "logs");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(logs.toString().getBytes(StandardCharsets.UTF_8));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Any status other than 200 leaves the rows in place.
                logHelper.deleteTables(0);
            }
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER) Log.e("PacketLogHelper", "sendLogs", e);
        }
    }
}
