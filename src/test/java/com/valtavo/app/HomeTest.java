/*
 * Robolectric tests of HomeActivity: voucher and validity text, refusals to connect, menu and
 * drawer actions, sharing, the speed display, and revalidation on a network change or a resume.
 * Most tests go through openHome, which binds the service via TestSupport and waits until
 * vpnProcessIface is set. One test blocks binding to cover a tap made before the service is
 * reachable. Results are read from view text, dialogs, started intents, preferences and the
 * queries recorded by the StandIns backend, with waitFor wherever the activity works in the
 * background.
 */
package com.valtavo.app;

import static com.valtavo.app.TestSupport.app;
import static com.valtavo.app.TestSupport.lastDialogMessage;
import static com.valtavo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTrafficStats;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume after setup.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.standIns();
    }

    /**
     * May run more than once in a test; each call builds a new activity and replaces both
     * controller and home.
     */
    private void openHome() throws Exception {
        TestSupport.boundService();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Tests that touch vpnProcessIface or the connect path need the bound interface, so setup
        // waits instead of asserting at once.
        waitFor("the service to bind", () -> home.vpnProcessIface != null);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Each call removes the intent it returns, so successive calls walk the queued starts in
     * order.
     */
    private Intent nextStarted() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void showsValidityVoucherAndVersion() throws Exception {
        // With 12 days of validity the screen shows 12 Days Remaining, and of the voucher ABC12345
        // only the last five characters, 12345, appear.
        TestSupport.seedVoucher("ABC12345", "sl:443", 12, 1);
        openHome();
        assertEquals("12 Days Remaining", text(R.id.validity));
        assertEquals("12345", text(R.id.voucher));
        assertEquals("1.0.3", text(R.id.version));
        assertEquals("VPN is OFF", text(R.id.status));
    }

    @Test
    public void showsExpiredAndMissingVouchers() throws Exception {
        // Zero days shows as Coupon Expired, not as zero days remaining.
        TestSupport.seedVoucher("ABC12345", "sl:443", 0, 1);
        openHome();
        assertEquals("Coupon Expired.", text(R.id.validity));
        // An empty pin shows as no coupon; the second openHome builds a fresh activity, which
        // reads it.
        new DBHelper(app()).updatePin("");
        openHome();
        assertEquals("No Coupon present", text(R.id.validity));
    }

    @Test
    public void accountScreenOutcomeShowsOnResume() throws Exception {
        openHome();
        // The account screen is then built from the intent that this call queued.
        home.action(null);
        ActivityController<AccountsActivity> accounts = Robolectric.buildActivity(AccountsActivity.class, nextStarted()).setup();
        ((EditText) accounts.get().findViewById(R.id.voucher_input)).setText("XYZ98765");
        accounts.get().findViewById(R.id.voucher_submit).performClick();
        waitFor("the account screen to close", () -> accounts.get().isFinishing());
        // Pause then resume makes home reread the stored voucher, so XYZ98765 shows as 98765 only
        // after onResume, with the validity line reading Coupon Expired.
        controller.pause().resume();
        assertEquals("98765", text(R.id.voucher));
        assertEquals("Coupon Expired.", text(R.id.validity));
    }

    @Test
    public void updateLevelAboveSixPromptsAndRefusesToConnect() throws Exception {
        // Level 7 is above six, so the Update dialog appears at start and again on a connect tap,
        // and the status stays Disconnected.
        PrefUtil.setIntegerPreference(app(), Constants.PREF_UPDATE_VER, 7);
        TestSupport.seedVoucher("123456789", "sl:443", 30, 1);
        openHome();
        assertEquals("Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clears the recorded dialog, so the next assertion proves that the tap opened a new one
        // rather than finding the first.
        ShadowAlertDialog.reset();
        home.findViewById(R.id.ciecleProgressButton).performClick();
        assertEquals("Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Runs the posted main-thread work so the status text is final before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", text(R.id.connect_status));
    }

    @Test
    public void connectRefusesWithoutInternetVoucherOrValidity() throws Exception {
        openHome();
        // With -1 the internet check fails first, before any voucher is looked at.
        TestSupport.network(-1);
        home.findViewById(R.id.ciecleProgressButton).performClick();
        assertEquals("Check your internet connection. ", lastDialogMessage());

        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        home.findViewById(R.id.ciecleProgressButton).performClick();
        // Awaited because this dialog comes after background work, unlike the immediate internet
        // message.
        waitFor("the no-voucher dialog", () -> "No Voucher available, Add new Voucher to continue".equals(lastDialogMessage()));
        // The positive button of the no-voucher dialog leads to the account screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountsActivity.class.getName(), nextStarted().getComponent().getClassName());

        TestSupport.seedVoucher("123456789", "sl:443", 0, 1);
        home.findViewById(R.id.ciecleProgressButton).performClick();
        waitFor("the expired dialog", () -> "Coupon expired, Kindly recharge new code.".equals(lastDialogMessage()));
        // After all three refusals the service is still not connected.
        assertFalse(home.vpnProcessIface.isConnected());
    }

    @Test
    public void tapBeforeTheServiceBindsAsksToDisconnectAndShowsDisconnected() throws Exception {
        // Making the service unbindable keeps vpnProcessIface null, so the tap takes the unbound
        // path, which offers a Disconnect dialog.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), com.valtavo.app.VPN.VoVpnService.class));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ciecleProgressButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", text(R.id.connect_status));
        // The button is clickable again afterwards, so another tap is possible.
        assertTrue(home.findViewById(R.id.ciecleProgressButton).isClickable());
    }

    @Test
    public void popupMenuSignsOut() throws Exception {
        openHome();
        // Stores a connection flag so the sign-out can be seen clearing it through getConnection.
        new DBHelper(app()).updateConnection(1);
        home.openMenu(home.findViewById(R.id.status));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.nav_sign_out));
        Intent next = nextStarted();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("main", next.getStringExtra("from"));
        assertFalse(new DBHelper(app()).getConnection());
    }

    @Test
    public void navigationMenuOpensAboutSignsOutAndExits() throws Exception {
        openHome();
        NavigationView navigation = home.findViewById(R.id.navigation_view);
        // With flags 0, performIdentifierAction runs the item's selection handler the same way a
        // tap would.
        navigation.getMenu().performIdentifierAction(R.id.nav_account_detail, 0);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_sign_out, 0);
        // Signing out from the drawer sends the same from extra as the popup menu's sign-out.
        assertEquals("main", nextStarted().getStringExtra("from"));
        navigation.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(exit).getTitle());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming Exit finishes the activity, kills the process and stops VoVpnService; the
        // test checks all three.
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(com.valtavo.app.VPN.VoVpnService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shareOffersTheInviteText() throws Exception {
        openHome();
        home.share(null);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.INVITE_PEOPLE_MESSAGE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void connectedScreenShowsSpeedFromCounterDeltas() throws Exception {
        openHome();
        // Both counters start at zero, so the later values are the whole delta.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        // Broadcasts the success code directly, which moves the screen to Connected with no real
        // tunnel.
        app().sendBroadcast(new Intent("com.nice.plus.vpnconnectionReceiver").setPackage(app().getPackageName())
                .putExtra(Constants.CODE, Constants.CONNECTION_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", text(R.id.connect_status));
        // Over about one second this gives 1,000,000 bytes received and 50,000 sent. The patterns
        // accept the first in mb/s with decimals and the second as a whole number of kb/s, without
        // fixing the exact divisor.
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(50_000);
        // The real sleep lets wall-clock time pass for the rate, and idleFor advances the looper
        // so the periodic update runs.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.down), text(R.id.down).matches("[0-9.]+ mb/s"));
        assertTrue(text(R.id.up), text(R.id.up).matches("[1-9][0-9]* kb/s"));
    }

    @Test
    public void networkChangeRefreshesNatAddressAndRevalidates() throws Exception {
        TestSupport.seedVoucher("123456789", "sl:443", 30, 1);
        openHome();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        // Two change broadcasts in a row, on Wi-Fi, which is type 1.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the new network type", () -> PrefUtil.getIntegerPreference(app(), Constants.PREF_LAST_NETWORK_TYPE, -1) == 1);
        waitFor("the ip info", () -> "AS0 Loopback".equals(PrefUtil.getStringPreference(app(), Constants.PREF_ASN)));
        // waitFor stops once the count equals 2, so a third query arriving later would not fail
        // this step.
        waitFor("the revalidation", () -> StandIns.backend.queries.stream().filter("123456789.vpn.user"::equals).count() == 2);

        // A different stored NAT address and a cleared ASN on the same network type show that the
        // refresh follows the address, not only a change of network type.
        PrefUtil.setStringPreference(app(), "pref_last_nat", "192.0.2.1");
        PrefUtil.setStringPreference(app(), Constants.PREF_ASN, null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the same network's new NAT address", () -> "127.0.0.1".equals(PrefUtil.getStringPreference(app(), "pref_last_nat")));
        waitFor("the ip info again", () -> "AS0 Loopback".equals(PrefUtil.getStringPreference(app(), Constants.PREF_ASN)));
    }

    @Test
    public void laterResumeRevalidatesOldDetails() throws Exception {
        TestSupport.seedVoucher("123456789", "sl:443", 30, 1);
        // With connection details already stored, opening home validates once, and a pause and
        // resume must add a second vpn.user query.
        new DBHelper(app()).insertConnectionDetails("127.0.0.1:443", StandIns.vpn.secret, "sl:443", 30, 0);
        openHome();
        waitFor("the first validation", () -> StandIns.backend.queries.contains("123456789.vpn.user"));
        controller.pause().resume();
        waitFor("the revalidation", () -> StandIns.backend.queries.stream().filter("123456789.vpn.user"::equals).count() == 2);
    }
}
