/*
 * Network helpers shared by the activities and the tunnel: connectivity checks, a random integer,
 * a JSON test, and HTTP calls to the fail-safe URL kept in preferences. validatePinDetails sends a
 * DNS-over-HTTPS TXT query through openBackend and read, parses the answer's key=value record and
 * stores it through DBHelper. checkIsTrailAvail reuses it with the trial request type.
 * getHttpHeader and postHttpHeader build the raw HTTP request that opens a tunnel channel, using
 * one of three path and user-agent pairs.
 */
package com.valtavo.app.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.VPN.AbstractTunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPNHelper {

    /** Request path and user agent of the three HTTP header variants. */
    private static final String[][] HEADER_VARIANTS = {
            {"/index.html", "Mozilla/5.0 (Linux; Android 10; Mobile)"},
            {"/api/v1/sync", "okhttp/4.9.0"},
            {"/static/app.js", "Dalvik/2.1.0 (Linux; U; Android 10)"}};

    public static String checkNetworkStatus(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Constants.NOT_CONNECTED;
        }
        // Any connected network that is not Wi-Fi, such as ethernet, counts as data.
        return network.getType() == ConnectivityManager.TYPE_WIFI ? Constants.CONNECTED_TO_WIFI : Constants.CONNECTED_TO_DATA;
    }

    /** Both bounds are included. */
    public static int generateRandom(int min, int max) {
        // nextInt(max - min + 1) covers 0 to max-min, so min 1 and max 3 give 1, 2 or 3; when max
        // is below min the bound is not positive and nextInt throws.
        return min + new Random().nextInt(max - min + 1);
    }

    public static boolean isJSONValid(String text) {
        try {
            // An object is tried first, then an array; a bare JSON value such as a number is
            // rejected.
            new JSONObject(text);
        } catch (Exception notObject) {
            try {
                new JSONArray(text);
            } catch (Exception notArray) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the fail-safe DNS-over-HTTPS service about the pin (query name
     * "&lt;pin&gt;.&lt;requestType&gt;.&lt;reason&gt;", type TXT). An answer's TXT record
     * "ip=..;key=..;nw=..;v=..;udp=..;used=.." is stored as the connection details and "0" is
     * returned; a refusal returns its DNS status, a failure "-1", and both leave the details as
     * they were.
     */
    public static String validatePinDetails(String pin, Context context, String requestType, String reason) {
        try {
            // The whole name is URL-encoded; e.g. pin 1234 asking about a trial gives
            // ?name=1234.trial.user&type=TXT.
            String query = "?name=" + URLEncoder.encode(pin + "." + requestType + "." + reason, "UTF-8") + "&type=TXT";
            HttpURLConnection connection = openBackend(context, query);
            connection.setRequestProperty("Accept", "application/dns-json");
            // read throws on an HTTP error status, which lands in the catch and returns "-1".
            JSONObject answer = new JSONObject(read(connection));
            int status = answer.getInt("Status");
            // A nonzero DNS Status, such as 3 for a name that does not exist, is returned as it is
            // and nothing is stored.
            if (status != 0) {
                return String.valueOf(status);
            }
            Map<String, String> details = new HashMap<>();
            // Only the first answer's data counts. Quotes are stripped before splitting, so
            // "ip=a;v=30" yields ip mapped to a and v mapped to 30.
            for (String field : answer.getJSONArray("Answer").getJSONObject(0).getString("data").replace("\"", "").split(";")) {
                // The limit of 2 keeps any later '=' inside the value; a field without '=' throws
                // and ends in "-1".
                String[] pair = field.split("=", 2);
                details.put(pair[0].trim(), pair[1].trim());
            }
            // A missing or non-numeric v or used fails here, before anything is stored.
            int validity = Integer.parseInt(details.get("v"));
            int used = Integer.parseInt(details.get("used"));
            DBHelper dbHelper = new DBHelper(context);
            // The details are stamped with the current time.
            dbHelper.insertConnectionDetails(details.get("ip"), details.get("key"), details.get("nw"), validity, System.currentTimeMillis());
            dbHelper.insertUDPConnectionDetails(details.get("udp"), used);
            return "0";
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER) Log.e("VPNHelper", "validatePinDetails", e);
            return "-1";
        }
    }

    /** Stores PREF_IS_TRAIL: 1 when the service grants a trial, 0 when it refuses. */
    public static void checkIsTrailAvail(Context context) {
        String code = validatePinDetails(new DBHelper(context).getPin(), context, Constants.DOH_REQUEST_TYPE_IS_TRAIL,
                Constants.DOH_REASON_USER_RESET);
        // "-1" means no answer, so the stored flag is left alone; "0" grants a trial and any DNS
        // status refuses one.
        if (!code.equals("-1")) {
            PrefUtil.setIntegerPreference(context, Constants.PREF_IS_TRAIL, code.equals("0") ? 1 : 0);
        }
    }

    /** Opens a request to the fail-safe URL with a query ("?..."), or to a path resolved against it. */
    public static HttpURLConnection openBackend(Context context, String path) throws IOException {
        String failSafe = PrefUtil.getStringPreference(context, "PREF_SM_DNS_FAILSAFE");
        // A query string is appended to the fail-safe URL text. A path resolves like a relative
        // link, so "ipinfo?ip=.." replaces the URL's last path segment. With no fail-safe URL
        // stored, building the URL throws.
        URL url = path.startsWith("?") ? new URL(failSafe + path) : new URL(new URL(failSafe), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 10 s, so a silent backend fails in bounded time.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    public static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until the end of the stream; the whole body is held in memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }

    public static byte[] getHttpHeader(AbstractTunnel tunnel, String channelId, String secret, int variant, String requestType, boolean isDual, String pin) {
        return httpHeader("GET", tunnel, channelId, secret, variant, requestType, isDual, pin);
    }

    public static byte[] postHttpHeader(AbstractTunnel tunnel, String channelId, String secret, int variant, String requestType, boolean isDual, String pin) {
        return httpHeader("POST", tunnel, channelId, secret, variant, requestType, isDual, pin);
    }

    /**
     * The request's fields travel in a cookie; an "rs" request is followed by the pin, whose length
     * Content-Length gives.
     */
    private static byte[] httpHeader(String method, AbstractTunnel tunnel, String channelId, String secret, int variant, String requestType, boolean isDual, String pin) {
        // variant counts from 1: 1, 2 or 3 choose a row, and any other value throws
        // ArrayIndexOutOfBoundsException.
        String[] header = HEADER_VARIANTS[variant - 1];
        // Only rs requests announce a body, the pin sent after the header; its length is the pin's
        // byte count in the platform charset, so pin 1234 gives Content-Length: 4.
        int bodyLength = requestType.startsWith("rs") ? pin.getBytes().length : 0;
        // The fields ride in the Cookie header; e.g. a dual rs request opening a channel carries
        // t=rs; c=0; k=<secret>; d=1.
        return (method + " " + header[0] + " HTTP/1.1\r\n"
                + "Host: " + tunnel.mServerAddress + "\r\n"
                + "User-Agent: " + header[1] + "\r\n"
                + "Cookie: t=" + requestType + "; c=" + channelId + "; k=" + secret + "; d=" + (isDual ? 1 : 0) + "\r\n"
                + "Content-Length: " + bodyLength + "\r\n\r\n").getBytes();
    }
}
