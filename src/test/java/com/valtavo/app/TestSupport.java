package com.valtavo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.VPN.VoVpnService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandIns;

/** Starts the stand-ins and joins the app the way its host does. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-ins run, and the preferences hold the remote config the splash stores. */
    static void standIns() throws Exception {
        StandIns.start();
        // Cleared so each test's assertions see only its own queries and handshakes.
        StandIns.backend.queries.clear();
        StandIns.vpn.handshakes.clear();
        PrefUtil.setStringPreference(app(), "PREF_SM_DNS_FAILSAFE", StandIns.read("remote-config.json").getString("fail_safe"));
        PrefUtil.setStringPreference(app(), Constants.PREF_BG_IIP, "127.0.0.1");
        // Robolectric gives each test a new Application, so the static context is set again every
        // time.
        Constants.APPLICATION_CONTEXT = app();
        // A new process: the remote config has not been read yet
        FirebaseDatabase.getInstance().goOnline();
        // A voucher submit leaves this true; each test starts with it false.
        AccountsActivity.isDataChanged = false;
    }

    /** The active network: a ConnectivityManager.TYPE_*, or -1 for none. */
    static void network(int type) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // A null active network info reads as no network.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** What a valid voucher answer leaves in the database; nothing here passes the voucher check. */
    static void seedVoucher(String pin, String network, int validity, int udpUsed) throws Exception {
        DBHelper dbHelper = new DBHelper(app());
        dbHelper.updatePin(pin);
        dbHelper.insertConnectionDetails("127.0.0.1:443", StandIns.vpn.secret, network, validity, System.currentTimeMillis());
        dbHelper.insertUDPConnectionDetails("127.0.0.1", udpUsed);
    }

    /** A running VoVpnService that bindService hands to the app, as the host would, with the VPN consent given. */
    static VoVpnService boundService() {
        // A null prepare result means VpnService.prepare reports consent already given.
        ShadowVpnService.setPrepareResult(null);
        VoVpnService service = Robolectric.setupService(VoVpnService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), VoVpnService.class), service.onBind(new Intent()));
        return service;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s. Each turn idles the main looper so that posted UI work
        // and broadcasts run before the check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("Timed out waiting for " + what, false);
    }
}
