package com.valtavo.app;

import static com.valtavo.app.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.DB.KLogHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;
import com.valtavo.app.VPN.AbstractTunnel;
import com.valtavo.app.VPN.ChannelConstants;
import com.valtavo.app.VPN.CommonChannel;
import com.valtavo.app.VPN.Http.HttpHelper;
import com.valtavo.app.VPN.PacketLogHelper;
import com.valtavo.app.VPN.VoVpnService;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowVpnServiceBuilder;
import standin.VpnServer;

/** The framing rules of the handshakes, and the backend calls' error paths. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    private static final byte[] SECRET = "vo-shared-secret".getBytes(StandardCharsets.US_ASCII);
    private AbstractTunnel tunnel;

    @Before
    public void setUp() throws Exception {
        TestSupport.standIns();
        VoVpnService service = Robolectric.setupService(VoVpnService.class);
        tunnel = new CommonChannel("127.0.0.1", service, SECRET, service, "1234", true, true, false,
                new String[0], new String[0], 0, 0, new JSONObject());
    }

    /** Serves one connection: keeps the first requestLength bytes it reads and answers with reply. */
    private static CompletableFuture<byte[]> peer(ServerSocket server, int requestLength, byte[] reply) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                byte[] request = new byte[requestLength];
                new DataInputStream(socket.getInputStream()).readFully(request);
                OutputStream out = socket.getOutputStream();
                out.write(reply);
                out.flush();
                Thread.sleep(200);
                return request;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void tcpHandshakeIsSixtyFourBytesAndItsReplyConfiguresTheTunnel() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<byte[]> request = peer(server, 64, VpnServer.frame("\0a,10.8.0.9,32#id=9".getBytes(StandardCharsets.US_ASCII)));
            String id = new ChannelConstants().handshakeTcp(tunnel, new Socket("127.0.0.1", server.getLocalPort()), "0", false, "1234", "rs", "");
            assertEquals("9", id);
            assertEquals("10.8.0.9/32", ShadowVpnServiceBuilder.address);
            byte[] expected = new byte[64];
            byte[] text = ("\0vo-shared-secret,m0,v1,p1234,a0,trs;").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, expected, 0, text.length);
            assertArrayEquals(expected, request.get());
        }
    }

    @Test
    public void httpBodyLongerThanTheFirstChunkIsReadWholeOnEncryptedStreams() throws Exception {
        String plan = "{\"pm\":{\"ssl\":443},\"p\":{\"id\":\"0\",\"up\":[\"ssl\",\"http,sc2\"],\"dp\":[\"udp\"]}}";
        for (boolean encrypted : new boolean[]{false, true}) {
            byte[] header = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: 99\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            byte[] framed = AbstractTunnel.encrypt(VpnServer.frame(plan.getBytes(StandardCharsets.US_ASCII)), plan.length() + 4);
            if (encrypted) {
                header = AbstractTunnel.encrypt(header, header.length);
            }
            byte[] reply = Arrays.copyOf(header, header.length + framed.length);
            System.arraycopy(framed, 0, reply, header.length, framed.length);
            try (ServerSocket server = new ServerSocket(0)) {
                peer(server, 1, reply);
                String body = new HttpHelper().handshakeHttp(tunnel, new Socket("127.0.0.1", server.getLocalPort()), encrypted, "0", false, "frx", "");
                assertEquals(plan, body);
            }
        }
    }

    @Test
    public void unreachableBackendLeavesDetailsAndLogsInPlace() throws Exception {
        TestSupport.seedVoucher("123456789", "sl:443", 30, 1);
        KLogHelper logs = new KLogHelper(app());
        logs.insertLogInfo("127.0.0.1", "123456789", "", 1000, "sl:443", "", "");
        PrefUtil.setStringPreference(app(), "PREF_SM_DNS_FAILSAFE", "http://127.0.0.1:9/dns-query");
        PrefUtil.setStringPreference(app(), Constants.PREF_BG_IIP, "127.0.0.2");

        assertEquals("-1", VPNHelper.validatePinDetails("123456789", app(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET));
        assertEquals(30, new DBHelper(app()).getValidity());
        new PacketLogHelper(app()).sendLogs();
        assertEquals(1, logs.getConnectionDetails().length());
        assertNull(VPNUtils.getNatip(app()));
    }
}
