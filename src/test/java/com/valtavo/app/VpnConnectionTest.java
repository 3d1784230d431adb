/*
 * Runs whole VPN sessions: Home opens with a seeded voucher and a bound VoVpnService, connect is
 * tapped, and the test waits for Connected before sending an ICMP echo through the tunnel
 * interface. The plan set on StandIns.vpn picks the upload and download channels. The network
 * string passed to open picks the transport, such as sl:443, tp:80, up:53 or sh:80. Two receivers
 * registered in setUp collect the connection codes and upload sizes the service broadcasts, and
 * the waits poll these lists or the screen text. tearDown disconnects any session and waits for
 * the closed code so the next test starts with no tunnel.
 */
package com.valtavo.app;

import static com.valtavo.app.TestSupport.app;
import static com.valtavo.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.DB.KLogHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.VoVpnService;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

import standin.Icmp;
import standin.ShadowVpnServiceBuilder;
import standin.StandIns;
import standin.Tun;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /**
     * Codes from every connection broadcast, in arrival order; copy-on-write lists let the wait
     * lambdas read them while receivers add to them.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * Sizes from length broadcasts whose speed type is UPLOAD; broadcasts of any other type are
     * dropped.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    /**
     * The service handed to Home through bindService; tests call it directly and read its
     * foreground notification.
     */
    private VoVpnService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.standIns();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra(Constants.CODE, -1));
            }
        }, new IntentFilter("com.nice.plus.vpnconnectionReceiver"));
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.UPLOAD.equals(intent.getStringExtra(Constants.SPEED_TYPE))) {
                    uploads.add(intent.getStringExtra(Constants.LENGTH_SIZE));
                }
            }
        }, new IntentFilter("com.nice.plus.vpnconnectionLengthReceiver"));
    }

    @After
    public void tearDown() throws Exception {
        // Only a test that got as far as binding has a session to close; waiting for the closed
        // code keeps its shutdown out of the next test.
        if (home != null && home.vpnProcessIface != null) {
            home.vpnProcessIface.disconnect();
            waitFor("the tunnel to close", () -> codes.contains(Constants.CONNECTION_CLOSED));
        }
    }

    private void open(String network, int udpUsed) throws Exception {
        // Uses the server's own key, so the handshake can succeed.
        open(network, udpUsed, StandIns.vpn.secret);
    }

    private void open(String network, int udpUsed, String secret) throws Exception {
        showHome(network, udpUsed, secret);
        home.findViewById(R.id.ciecleProgressButton).performClick();
    }

    /** Home with the voucher seeded and the service bound. */
    private void showHome(String network, int udpUsed, String secret) throws Exception {
        // A second connection row with the given key follows the seeded one, so a test can pass a
        // key the server does not know, as unansweredUdpHandshakeTimesOutAndRevalidates does.
        TestSupport.seedVoucher("123456789", network, 30, udpUsed);
        new DBHelper(app()).insertConnectionDetails("127.0.0.1:443", secret, network, 30, System.currentTimeMillis());
        // Registered for binding before Home is built, so the bind that Home makes is answered
        // with this service.
        service = TestSupport.boundService();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Waits until Home holds the interface to the service, because the tap and the tests call
        // through it.
        waitFor("the service to bind", () -> home.vpnProcessIface != null);
    }

    /** Taps connect on Home and waits for the connected screen. */
    private void connect(String network, int udpUsed, JSONArray upload, JSONArray download) throws Exception {
        // The plan is set before the tap so the handshake serves this plan.
        StandIns.vpn.setPlan(upload, download);
        open(network, udpUsed);
        waitFor("Connected", () -> text(R.id.connect_status).equals("Connected"));
        assertEquals("VPN is ON", text(R.id.status));
        assertEquals(View.VISIBLE, home.findViewById(R.id.timer).getVisibility());
        assertEquals("10.8.0.2/32", ShadowVpnServiceBuilder.address);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** An ICMP echo request written into the tunnel comes back as its reply. */
    private void ping() throws Exception {
        byte[] request = echoRequest();
        // The peer end of the tunnel interface, where packets are written as if an app had sent
        // them.
        RandomAccessFile network = Tun.peer();
        network.write(request);
        byte[] reply = Tun.readPacket(network);
        // The reply must equal Icmp.echoReply of this exact request, so the packet made the full
        // trip through the tunnel.
        assertArrayEquals(Icmp.echoReply(request), reply);
    }

    static byte[] echoRequest() {
        // 36 bytes: a 20-byte IPv4 header, an 8-byte ICMP header and 8 bytes of payload.
        byte[] packet = new byte[36];
        // Version 4 with a five-word header; byte 3 is the total length of 36, byte 8 the TTL of
        // 64, and byte 9 protocol 1, ICMP.
        packet[0] = 0x45;
        packet[3] = 36;
        packet[8] = 64;
        packet[9] = 1;
        byte[] source = {10, 8, 0, 2};
        byte[] target = {10, 8, 0, 1};
        System.arraycopy(source, 0, packet, 12, 4);
        System.arraycopy(target, 0, packet, 16, 4);
        // The header checksum is computed while bytes 10 and 11 are still zero, then stored high
        // byte first.
        int sum = Icmp.checksum(packet, 0, 20);
        packet[10] = (byte) (sum >> 8);
        packet[11] = (byte) sum;
        // ICMP type 8 is an echo request; identifier 7 and sequence 1 go in the low bytes of their
        // fields.
        packet[20] = 8;
        packet[25] = 7;
        packet[27] = 1;
        // Each payload byte equals its offset, 28 to 35, so a reply that changes any of them fails
        // the comparison.
        for (int i = 28; i < 36; i++) {
            packet[i] = (byte) i;
        }
        // The ICMP checksum covers 16 bytes from offset 20, header and payload, again with its own
        // checksum bytes still zero.
        sum = Icmp.checksum(packet, 20, 16);
        packet[22] = (byte) (sum >> 8);
        packet[23] = (byte) sum;
        return packet;
    }

    @Test
    public void connectsOverSslWithNotificationWakeLockAndByteCounts() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        ping();
        assertEquals("Connected", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // The service's notification channel must be created with default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, app().getSystemService(NotificationManager.class).getNotificationChannel("Vo-Vpn123").getImportance());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The upload count arrives later in a broadcast, so this polls for the first one.
        waitFor("the upload count", () -> !uploads.isEmpty());
    }

    @Test
    public void consentAskedAtConnectGoesOnWithTheConnectOnceGiven() throws Exception {
        StandIns.vpn.setPlan(new JSONArray().put("ssl"), new JSONArray());
        showHome("sl:443", 1, StandIns.vpn.secret);
        Intent consent = new Intent("android.net.vpn.SETUP_VPN");
        // With a prepare result set, tapping connect starts the consent activity instead of
        // connecting.
        ShadowVpnService.setPrepareResult(consent);

        home.findViewById(R.id.ciecleProgressButton).performClick();
        // Refusing consent must leave the button clickable and the status at Disconnected, so the
        // user can tap again.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.findViewById(R.id.ciecleProgressButton).isClickable());
        assertEquals("Disconnected", text(R.id.connect_status));

        home.findViewById(R.id.ciecleProgressButton).performClick();
        // Consent given on the second tap must lead on to Connected without a further tap.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("Connected", () -> text(R.id.connect_status).equals("Connected"));
    }

    @Test
    public void tunnelFailureShowsItsReasonAndReleasesTheWakeLock() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Ending the tunnel with a reason must broadcast TUNNEL_FAILED, show the disconnected
        // dialog and release the wake lock held since connect.
        service.disconnectVPN("No Connection");
        waitFor("the failure", () -> codes.contains(Constants.TUNNEL_FAILED));
        assertEquals("VPN connection disconnected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Disconnected", text(R.id.connect_status));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void connectsOverHttp() throws Exception {
        connect("tp:80", 1, new JSONArray().put("http"), new JSONArray());
        ping();
    }

    @Test
    public void connectsOverUdpWithAHandshake() throws Exception {
        connect("up:53", 1, new JSONArray().put("udp"), new JSONArray());
        ping();
    }

    @Test
    public void connectsOverUdpWithoutAHandshake() throws Exception {
        // With udpUsed at 0, the UDP network connects with no handshake whose type starts with
        // "fr".
        connect("up:53", 0, new JSONArray().put("ssl"), new JSONArray());
        ping();
        assertFalse(StandIns.vpn.handshakes.stream().anyMatch(type -> type.startsWith("fr")));
    }

    @Test
    public void connectsOverSsh() throws Exception {
        connect("sh:80", 1, new JSONArray().put("ssh"), new JSONArray());
        ping();
    }

    @Test
    public void connectsDirectlyWithASharedDownloadChannel() throws Exception {
        // Network "sl:443:1" with both plans empty connects and makes no handshake starting with
        // "fr".
        connect("sl:443:1", 1, new JSONArray(), new JSONArray());
        ping();
        assertFalse(StandIns.vpn.handshakes.stream().anyMatch(type -> type.startsWith("fr")));
    }

    @Test
    public void uploadsOverSslAndDownloadsOverUdpAsSslUdp() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray().put("udp"));
        ping();
        // The download plan's udp entry appears as a UDP handshake.
        assertTrue(StandIns.vpn.handshakes.contains(ServiceConstants.UDP_STRING));
        assertTrue(home.vpnProcessIface.isConnected());
        // A second connect while the session is up answers with code 502 and does not start
        // another session.
        home.vpnProcessIface.connect();
        waitFor("already connected", () -> codes.contains(502));

        home.findViewById(R.id.disconnect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect", shadowOf(dialog).getTitle());
        // The negative button must leave the session up and the status at Connected.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Connected", text(R.id.connect_status));
        assertTrue(home.vpnProcessIface.isConnected());

        home.findViewById(R.id.disconnect).performClick();
        // The positive button closes the session, broadcasts CONNECTION_CLOSED and turns the
        // status to Disconnected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the closed broadcast", () -> codes.contains(Constants.CONNECTION_CLOSED));
        waitFor("Disconnected", () -> text(R.id.connect_status).equals("Disconnected"));
        assertEquals("VPN is OFF", text(R.id.status));
    }

    @Test
    public void planEntriesRepeatedBySc() throws Exception {
        // The upload entry "http,sc2" and the download entry "http" must together produce three
        // RECEIVE_AND_SEND handshakes.
        connect("tp:80", 1, new JSONArray().put("http,sc2"), new JSONArray().put("http"));
        ping();
        assertEquals(3, StandIns.vpn.handshakes.stream().filter(type -> type.equals(ServiceConstants.RECEIVE_AND_SEND)).count());
    }

    @Test
    public void sessionLogIsKeptThenSentOnPauseWhileDown() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        // A disconnect through the service interface must leave one log row with reason "user" and
        // port 443.
        home.vpnProcessIface.disconnect();
        waitFor("the closed broadcast", () -> codes.contains(Constants.CONNECTION_CLOSED));
        JSONArray rows = new KLogHelper(app()).getConnectionDetails();
        assertEquals(1, rows.length());
        assertEquals("user", rows.getJSONObject(0).getString("reason"));
        assertEquals("443", rows.getJSONObject(0).getString("port"));
        assertTrue(rows.getJSONObject(0).getJSONArray("connections").toString().contains("Connection"));
        // Pausing Home while the VPN is down sends the kept rows: the table empties, and the
        // backend's log file holds the row.
        controller.pause();
        waitFor("the upload", () -> new KLogHelper(app()).getConnectionDetails().length() == 0);
        assertTrue(new String(Files.readAllBytes(StandIns.backend.logFile)).contains("\"reason\":\"user\""));
    }

    @Test
    public void disconnectAsksThenCloses() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        home.findViewById(R.id.disconnect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Disconnected", () -> text(R.id.connect_status).equals("Disconnected"));
        waitFor("the closed broadcast", () -> codes.contains(Constants.CONNECTION_CLOSED));
        assertEquals("VPN is OFF", text(R.id.status));
    }

    @Test
    public void cancelClosesAndSecondConnectIsAlreadyConnected() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        home.vpnProcessIface.connect();
        waitFor("already connected", () -> codes.contains(502));
        home.vpnProcessIface.cancel();
        waitFor("Disconnected", () -> text(R.id.connect_status).equals("Disconnected"));
        assertFalse(home.vpnProcessIface.isConnected());
    }

    @Test
    public void cancelDuringTheReconnectPauseStaysClosed() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        // Cleared so that only codes from the break and the cancel are counted.
        codes.clear();
        StandIns.vpn.stop();
        // Cancel is sent one second after the server stops, and then the server comes back; five
        // seconds later the session must be closed and must never have reconnected.
        Thread.sleep(1000);
        home.vpnProcessIface.cancel();
        StandIns.vpn.start();
        Thread.sleep(5000);
        // Broadcasts posted to the main looper are delivered only once it is idled, so this runs
        // before codes is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(codes.contains(Constants.CONNECTION_CLOSED));
        assertFalse(codes.contains(Constants.CONNECTION_SUCCESS));
        assertFalse(home.vpnProcessIface.isConnected());
    }

    @Test
    public void sslUdpReconnectsWhenItsTlsChannelBreaks() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray().put("udp"));
        codes.clear();
        // Restarting the server breaks the channels of the current session.
        StandIns.vpn.stop();
        StandIns.vpn.start();
        waitFor("the reconnection", () -> {
            try {
                // Keeps writing into the tunnel so the session has traffic to send; once the
                // interface is replaced, the old peer end throws, and that is ignored.
                Tun.peer().write(echoRequest());
            } catch (IOException replaced) {
                // the interface of the new session takes over
            }
            return codes.contains(Constants.CONNECTION_SUCCESS);
        });
        // This ping runs over the new session's interface.
        ping();
    }

    @Test
    public void lostChannelReconnectsWithTheFinalPlanIndex() throws Exception {
        connect("sl:443", 1, new JSONArray().put("ssl"), new JSONArray());
        codes.clear();
        StandIns.vpn.stop();
        StandIns.vpn.start();
        waitFor("the reconnection", () -> codes.contains(Constants.CONNECTION_SUCCESS));
        // The reconnect handshake has a type that starts with "fr" and ends with
        // PROTOCOL_FINAL_INDEX.
        assertTrue(StandIns.vpn.handshakes.stream().anyMatch(type -> type.startsWith("fr") && type.endsWith(ServiceConstants.PROTOCOL_FINAL_INDEX)));
        ping();
    }

    @Test
    public void serverDownIsRefusedAfterRetries() throws Exception {
        // The server is stopped before connecting so every attempt fails; finally restarts it so
        // later tests find it running.
        StandIns.vpn.stop();
        try {
            open("sl:443", 1);
            waitFor("the refusal", () -> codes.contains(Constants.CONNECTION_REFUSED));
            waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("VPN connection closed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertEquals("Disconnected", text(R.id.connect_status));
        } finally {
            StandIns.vpn.start();
        }
    }

    @Test
    public void unansweredSshHandshakeTimesOut() throws Exception {
        // A socket that is bound but never accepts: connections wait in its backlog of 50 and no
        // handshake reply ever arrives, so the SSH handshake has to time out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            open("sh:" + silent.getLocalPort(), 1);
            waitFor("the time-out", () -> codes.contains(Constants.CONNECTION_TIMED_OUT));
        }
    }

    @Test
    public void unansweredUdpHandshakeTimesOutAndRevalidates() throws Exception {
        // A key the server does not know, so the UDP handshake gets no answer.
        open("up:53", 1, "not-the-secret");
        waitFor("the time-out", () -> codes.contains(Constants.CONNECTION_TIMED_OUT));
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to connect VPN server, Try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the time-out the voucher is checked again through the backend, and the NAT address
        // it returns is stored under pref_last_nat.
        waitFor("the revalidation", () -> StandIns.backend.queries.contains("123456789.vpn.timeout"));
        waitFor("the NAT address", () -> "127.0.0.1".equals(PrefUtil.getStringPreference(app(), "pref_last_nat")));
        assertEquals("Disconnected", text(R.id.connect_status));
    }
}
