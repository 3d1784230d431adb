/*
 * Process-wide values for the app. Some are mutable static state: the logger switch, the
 * application context, Firebase references and the allowed-app list. The rest are fixed strings
 * and codes for preferences, network status, service broadcasts and the DNS-over-HTTPS pin
 * queries. The context and the references stay null until something assigns them.
 */
package com.valtavo.app;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;

public class Constants {
    /**
     * Guards the Log.e calls in VPNHelper and VPNUtils; while false, their caught exceptions pass
     * silently.
     */
    public static boolean ENABLE_LOGGER = false;
    /**
     * VPNUtils.getNatIp() without a context argument reads this, so it must be set before that
     * call.
     */
    public static Context APPLICATION_CONTEXT;

    public static FirebaseDatabase FIREBASE_DATABASE;
    public static DatabaseReference FAIL_SAFE_URL_REFERENCE;
    public static DatabaseReference ALLOWED_APPS_REFERENCE;
    public static DatabaseReference UPDATE_VERSION_REFERENCE;

    /**
     * Starts empty. getDefaultAllowedAppsList builds a fresh list on each call, so callers can
     * change the result without touching this field or each other.
     */
    public static ArrayList<String> ALLOWED_APPS_LIST = new ArrayList<>();

    public static ArrayList<String> getDefaultAllowedAppsList() {
        return new ArrayList<>(Arrays.asList("com.android.chrome", "com.android.browser"));
    }

    public static final String MARKET_LINK = "https://play.google.com/store/apps/details?id=com.valtavo.app";
    public static final String INVITE_PEOPLE_MESSAGE = "Stay private online with this VPN: " + MARKET_LINK;
    public static final String PRIVACY_URL = "https://valtavo.app/privacy-policy";

    // Preference keys
    public static final String PREF_VPN = "pref_vpn";
    public static final String PREF_FIRST = "pref_first";
    public static final String PREF_CONNECTION_TYPE = "pref_connection_type";
    public static final String PREF_NOTIFICATION_PRIORITY = "pref_notification_priority";
    public static final String PREF_NOTIFICATION_LOCK_SCREEN = "pref_notification_lock_screen";
    public static final String PREF_UPDATE_VER = "pref_update_ver";
    /**
     * Holds the host that VPNUtils.getNatIp sends its STUN request to.
     */
    public static final String PREF_BG_IIP = "pref_bg_iip";
    public static final String PREF_PING_COUNT = "pref_ping_count";
    /**
     * VPNHelper.checkIsTrailAvail stores 1 or 0 here; the key is absent until a query gets an
     * answer.
     */
    public static final String PREF_IS_TRAIL = "pref_is_trail";
    public static final String PREF_LAST_NETWORK_TYPE = "pref_last_network_type";
    /**
     * Written by VPNUtils.getIpInfo and copied into each session's log row by SessionLogUtils.
     */
    public static final String PREF_ASN = "pref_asn";
    public static final String CONNECTED_TIME = "connected_time";
    public static final String LAST_CONNECTION_ID = "last_connection_id";

    // Network status
    public static final String CONNECTED_TO_WIFI = "wifi";
    public static final String CONNECTED_TO_DATA = "data";
    public static final String NOT_CONNECTED = "none";

    // Broadcast extras and status codes (502, "Already Connected", is sent by the service itself)
    public static final String CODE = "code";
    public static final String REASON = "reason";
    public static final String SPEED_TYPE = "speed_type";
    public static final String UPLOAD = "upload";
    public static final String DOWNLOAD = "download";
    public static final String LENGTH_SIZE = "length_size";
    public static final String LENGTH_UNIT = "length_unit";
    /**
     * Codes 1 to 6 go out with the CODE extra; CommonChannel sends CONNECTION_SUCCESS once every
     * channel is open.
     */
    public static final int CONNECTION_SUCCESS = 1;
    public static final int CONNECTION_REFUSED = 2;
    public static final int CONNECTION_TIMED_OUT = 3;
    public static final int CONNECTION_CLOSED = 4;
    public static final int CONNECTION_DISCONNECTED = 5;
    public static final int TUNNEL_FAILED = 6;

    // Pin validation over DNS-over-HTTPS: the query name is <pin>.<request type>.<reason>
    public static final String DOH_REQUEST_TYPE_REGISTER = "reg";
    /**
     * Used as the middle label of the query name; e.g. pin 1234 registering after a user reset
     * asks for 1234.reg.user.
     */
    public static final String DOH_REQUEST_TYPE_VPN = "vpn";
    public static final String DOH_REQUEST_TYPE_IS_TRAIL = "trial";
    public static final String DOH_REASON_USER_RESET = "user";
    public static final String DOH_REASON_SERVER_TIMEOUT = "timeout";

    /**
     * The standard STUN port, which VPNUtils.getNatIp sends to.
     */
    public static final int STUN_PORT = 3478;
    /** Details older than this are validated again. */
    public static final long REVALIDATE_INTERVAL = 6 * 60 * 60 * 1000L;
}
