/*
 * Drives the app's screens and services under Robolectric: the voucher form, the about and privacy
 * policy screens, the allowed applications list, push notifications, and how the service reacts
 * when no network is left. Each test builds the component it needs and clicks or calls into it
 * directly. It then checks views, the database, toasts, dialogs or posted notifications. setUp
 * gives every test the same start, clearing the recorded backend queries and the data-changed
 * flag.
 */
package com.valtavo.app;

import static com.valtavo.app.TestSupport.app;
import static com.valtavo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.valtavo.app.AllowedApps.AllowedApplicationsActivity;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.VPN.VoVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.standIns();
    }

    @Test
    public void accountScreenRefusesEmptyAndSendsTypedVoucher() throws Exception {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        EditText input = accounts.findViewById(R.id.voucher_input);
        // Submitting an empty field must set an error on it, keep the screen open and store no
        // voucher.
        accounts.findViewById(R.id.voucher_submit).performClick();
        assertEquals("Enter your voucher", input.getError().toString());
        assertFalse(accounts.isFinishing());
        assertEquals("", new DBHelper(app()).getPin());

        // The spaces around the voucher are typed on purpose; the stored voucher must be the
        // trimmed value.
        input.setText(" 987654321 ");
        accounts.findViewById(R.id.voucher_submit).performClick();
        // The screen finishes only after the backend has answered, so the test polls with the main
        // looper idled rather than asserting at once.
        waitFor("the outcome", accounts::isFinishing);
        assertEquals("987654321", new DBHelper(app()).getPin());
        // The voucher's lookup reached the backend; its answer leads to the error toast and leaves
        // the IP details empty.
        assertTrue(StandIns.backend.queries.contains("987654321.reg.user"));
        assertEquals("Voucher could not be validated (3).", ShadowToast.getTextOfLatestToast());
        assertEquals("", new DBHelper(app()).getIpDetails());
        // Set even though validation failed; standIns resets it, so the true here comes from this
        // submit.
        assertTrue(AccountsActivity.isDataChanged);
    }

    @Test
    public void aboutOpensThePrivacyPolicy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0.3", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.privacy_policy).performClick();
        // The policy screen is built from the intent the click produced, so it gets whatever that
        // intent carries.
        Intent next = shadowOf(about).getNextStartedActivity();
        ActivityController<PrivacyPolicyActivity> policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().windowFocusChanged(true);
        WebView webView = policy.get().findViewById(R.id.privacyWebView);
        assertEquals(Constants.PRIVACY_URL, shadowOf(webView).getLastLoadedUrl());

        // a redirect starts a second page before the first finishes
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first page start shows the loading dialog.
        client.onPageStarted(webView, Constants.PRIVACY_URL, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A second start comes while the first page is unfinished; the one finish that follows
        // must leave no shown dialog open, including the one from the first start.
        client.onPageStarted(webView, Constants.PRIVACY_URL + "/", null);
        client.onPageFinished(webView, Constants.PRIVACY_URL + "/");
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void allowedApplicationsOpensWithASingleColumnList() {
        AllowedApplicationsActivity screen = Robolectric.buildActivity(AllowedApplicationsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The layout manager must be a GridLayoutManager, or the cast fails, and it must have a
        // span count of 1.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    /**
     * Builds a message from "from" plus alternating key and value strings; an odd number of data
     * strings throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String from, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessagesPostNotifications() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);

        // A message on the news topic with a body posts notification 0, and tapping it opens
        // HomeActivity.
        service.onMessageReceived(message("/topics/news", "gcm.n.e", "1", "gcm.n.body", "Server maintenance tonight"));
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("Server maintenance tonight", shadowOf(notice).getContentText());
        assertEquals(HomeActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cleared so that the count after the first update message shows only what that message
        // posted.
        notifications.cancelAll();
        // With appversion 6 nothing is posted; the same kind of message with appversion 7 posts a
        // notification whose tap intent carries the url field as its data.
        service.onMessageReceived(message("/topics/update", "appversion", "6", "msg", "Update", "url", "https://example.org/app"));
        assertEquals(0, shadowOf(notifications).size());
        service.onMessageReceived(message("/topics/update", "appversion", "7", "msg", "Update now", "url", "https://example.org/app"));
        Notification update = shadowOf(notifications).getNotification(0);
        assertEquals("Update now", shadowOf(update).getContentText());
        assertEquals("https://example.org/app", shadowOf(update.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void serviceDisconnectsWhenNoNetworkIsLeft() throws Exception {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that came without a code.
                codes.add(intent.getIntExtra(Constants.CODE, -1));
            }
        }, new IntentFilter("com.nice.plus.vpnconnectionReceiver"));
        Robolectric.setupService(VoVpnService.class);
        // The connection flag is set as if a tunnel were up, so there is a connection for the
        // service to drop.
        new DBHelper(app()).updateConnection(1);
        // Removes the active network, then sends the system broadcast that connectivity changed.
        TestSupport.network(-1);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The service must answer with the disconnected code and clear the stored connection flag.
        waitFor("the disconnect", () -> codes.contains(Constants.CONNECTION_DISCONNECTED));
        assertFalse(new DBHelper(app()).getConnection());
    }
}
