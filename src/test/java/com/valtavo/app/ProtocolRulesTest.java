/*
 * Checks the wire rules of the tunnel handshakes against a local socket peer, the swap of the
 * tunnel interface, the export of large connection logs, and what backend calls do when nothing
 * answers. Each handshake test opens a ServerSocket on a free port and lets peer serve its one
 * connection on another thread. It then drives a ChannelConstants or HttpHelper handshake through
 * a client socket. setUp resets the recorded queries and handshakes, sets the preferences, and
 * builds the one CommonChannel that the handshakes configure. The HTTP tests build their replies
 * with httpReply and read them through fetchHttp, which bounds each fetch at 10 seconds.
 */
package com.valtavo.app;

import static com.valtavo.app.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import java.io.EOFException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowVpnServiceBuilder;
import standin.Tun;
import standin.VpnServer;

/** The framing rules of the handshakes, the tunnel's interface, the log export, and the backend calls' error paths. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    /**
     * Key bytes handed to the channel; the TCP handshake test expects them verbatim right after
     * the leading zero byte of the request.
     */
    private static final byte[] SECRET = "vo-shared-secret".getBytes(StandardCharsets.US_ASCII);
    private AbstractTunnel tunnel;

    @Before
    public void setUp() throws Exception {
        // Runs first so the application context and preferences are in place before the service
        // and the channel are built.
        TestSupport.standIns();
        VoVpnService service = Robolectric.setupService(VoVpnService.class);
        tunnel = new CommonChannel("127.0.0.1", service, SECRET, service, "1234", true, true, false,
                new String[0], new String[0], 0, 0, new JSONObject());
    }

    /** Serves one connection: keeps the first requestLength bytes it reads and answers with the pieces of reply, 0.1 s apart. */
    private static CompletableFuture<byte[]> peer(ServerSocket server, int requestLength, byte[]... reply) {
        // The server side runs off the test thread because accept blocks until the handshake under
        // test connects.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                byte[] request = new byte[requestLength];
                // readFully waits for exactly requestLength bytes, so no reply is sent until the
                // client has written that much; a close before then raises EOFException, which the
                // future reports as IllegalStateException.
                new DataInputStream(socket.getInputStream()).readFully(request);
                OutputStream out = socket.getOutputStream();
                for (byte[] piece : reply) {
                    out.write(piece);
                    out.flush();
                    // The pause between pieces makes it likely that the client takes each piece in
                    // its own read, so the chosen split points reach the reader.
                    Thread.sleep(100);
                }
                // Keeps the socket open after the last piece so the client can finish reading
                // before the peer closes.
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
            // The request is 37 bytes of text followed by 27 zero bytes; the "1234" and "rs"
            // passed to handshakeTcp show up in it as p1234 and trs.
            byte[] expected = new byte[64];
            byte[] text = ("\0vo-shared-secret,m0,v1,p1234,a0,trs;").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, expected, 0, text.length);
            assertArrayEquals(expected, request.get());
        }
    }

    @Test
    public void httpBodyLongerThanTheFirstChunkIsReadWholeOnEncryptedStreams() throws Exception {
        // The same plan must come back whole, first with a plain header and then with the header
        // encrypted.
        String plan = "{\"pm\":{\"ssl\":443},\"p\":{\"id\":\"0\",\"up\":[\"ssl\",\"http,sc2\"],\"dp\":[\"udp\"]}}";
        for (boolean encrypted : new boolean[]{false, true}) {
            try (ServerSocket server = new ServerSocket(0)) {
                // A one-byte request length makes the peer wait until the client has sent
                // something before it replies.
                peer(server, 1, httpReply(encrypted, plan.getBytes(StandardCharsets.US_ASCII)));
                assertEquals(plan, fetchHttp(server, encrypted));
            }
        }
    }

    /** The stand-in's HTTP reply: a 79-byte header, then the body framed and encrypted. */
    private static byte[] httpReply(boolean encrypted, byte[]... bodies) {
        // The header is 79 bytes: 17 for the status line, 40 for Content-Type, 20 for
        // Content-Length and 2 for the blank line.
        byte[] reply = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: 99\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        if (encrypted) {
            // Only the header's encryption follows the flag; the bodies are encrypted in both
            // cases.
            reply = AbstractTunnel.encrypt(reply, reply.length);
        }
        for (byte[] body : bodies) {
            // Each body is framed and then encrypted over body.length + 4 bytes.
            byte[] framed = AbstractTunnel.encrypt(VpnServer.frame(body), body.length + 4);
            // Grows the reply and copies the frame into its tail, so the bodies follow the header
            // in the order they were given.
            reply = Arrays.copyOf(reply, reply.length + framed.length);
            System.arraycopy(framed, 0, reply, reply.length - framed.length, framed.length);
        }
        return reply;
    }

    /** Fetches the plan over HTTP from the server; a read that goes on past 10 s fails. */
    private String fetchHttp(ServerSocket server, boolean encrypted) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getLocalPort());
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new HttpHelper().handshakeHttp(tunnel, socket, encrypted, "0", false, "frx", "");
            } catch (Exception e) {
                // Wrapping in CompletionException lets get report the handshake's own exception as
                // the cause of ExecutionException, which the truncation check relies on.
                throw new CompletionException(e);
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void httpReplyIsReadWhereverTheStreamBreaksIt() throws Exception {
        byte[] plan = "{\"p\":{\"id\":\"0\"}}".getBytes(StandardCharsets.US_ASCII);
        // the terminator split between two reads, the header ending with a read, short reads
        int[][] layouts = {{50, 77}, {50, 79}, {50, 60, 70, 78, 82}};
        for (boolean encrypted : new boolean[]{false, true}) {
            byte[] reply = httpReply(encrypted, plan);
            for (int[] breaks : layouts) {
                byte[][] pieces = new byte[breaks.length + 1][];
                int from = 0;
                // Each break ends one piece and starts the next, so {50, 77} gives the pieces
                // 0–49, 50–76 and 77 to the end.
                for (int i = 0; i <= breaks.length; i++) {
                    int to = i < breaks.length ? breaks[i] : reply.length;
                    pieces[i] = Arrays.copyOfRange(reply, from, to);
                    from = to;
                }
                try (ServerSocket server = new ServerSocket(0)) {
                    peer(server, 1, pieces);
                    assertEquals(new String(plan, StandardCharsets.US_ASCII), fetchHttp(server, encrypted));
                }
            }
        }
        try (ServerSocket server = new ServerSocket(0)) {
            // Sends only the first 60 of the 79 header bytes and then closes, so the reader has to
            // fail rather than return a plan.
            peer(server, 1, Arrays.copyOf(httpReply(false, plan), 60));
            fetchHttp(server, false);
            fail("A reply cut short in its header was read as whole");
        } catch (ExecutionException e) {
            // get has already unwrapped the CompletionException, so the cause is the handshake's
            // own exception.
            assertTrue(e.getCause() instanceof EOFException);
        }
    }

    @Test
    public void emptyHttpReplyFrameLeavesTheTrafficAfterItInPlace() throws Exception {
        byte[] traffic = VpnServer.frame("traffic after the handshake".getBytes(StandardCharsets.US_ASCII));
        try (ServerSocket server = new ServerSocket(0)) {
            // Two pieces 0.1 s apart: a reply holding an empty body frame and a "later" frame,
            // then a separate frame of traffic.
            peer(server, 1, httpReply(false, new byte[0], "later".getBytes(StandardCharsets.US_ASCII)), traffic);
            Socket socket = new Socket("127.0.0.1", server.getLocalPort());
            assertEquals("", new HttpHelper().handshakeHttp(tunnel, socket, false, "0", false, "frx", ""));
            byte[] next = new byte[traffic.length];
            // Passes only if the handshake left the traffic frame unread on the socket.
            new DataInputStream(socket.getInputStream()).readFully(next);
            assertArrayEquals(traffic, next);
        }
    }

    @Test
    public void newInterfaceCarriesTheTunnelsTraffic() throws Exception {
        // The first configure creates an interface and its output stream is fetched; the second
        // configure replaces it before any packet is written.
        tunnel.configure("a,10.8.0.2,32");
        tunnel.getConsumerOutputStream();
        tunnel.configure("a,10.8.0.3,32");
        byte[] packet = VpnConnectionTest.echoRequest();
        tunnel.getConsumerOutputStream().write(packet);
        // The packet has to arrive at the peer end of the newest interface, so the stream fetched
        // after the second configure must write there.
        assertArrayEquals(packet, Tun.readPacket(Tun.peer()));
    }

    @Test
    public void logsLargerThanOneCursorWindowAreAllExported() throws Exception {
        KLogHelper logs = new KLogHelper(app());
        // Four rows of 700,000 characters each, 2.8 million in all; every row must still come back
        // in the export.
        char[] large = new char[700_000];
        Arrays.fill(large, 'x');
        for (int i = 0; i < 4; i++) {
            // Each log row is linked to one connection detail that holds the loopback address.
            logs.insertConnectionDetail(logs.insertLogInfo(new String(large), "123456789", "", i, "sl:443", "", ""), "127.0.0.1");
        }
        JSONArray rows = logs.getConnectionDetails();
        assertEquals(4, rows.length());
        // The last row still carries its own connection list, even behind the large fields.
        assertEquals("[\"127.0.0.1\"]", rows.getJSONObject(3).getJSONArray("connections").toString());
    }

    @Test
    public void unreachableBackendLeavesDetailsAndLogsInPlace() throws Exception {
        TestSupport.seedVoucher("123456789", "sl:443", 30, 1);
        KLogHelper logs = new KLogHelper(app());
        logs.insertLogInfo("127.0.0.1", "123456789", "", 1000, "sl:443", "", "");
        // Points the fail-safe lookup and the backend address at local addresses where nothing in
        // this test answers.
        PrefUtil.setStringPreference(app(), "PREF_SM_DNS_FAILSAFE", "http://127.0.0.1:9/dns-query");
        PrefUtil.setStringPreference(app(), Constants.PREF_BG_IIP, "127.0.0.2");

        // The call is expected to return "-1" and to leave the seeded validity of 30 unchanged.
        assertEquals("-1", VPNHelper.validatePinDetails("123456789", app(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET));
        assertEquals(30, new DBHelper(app()).getValidity());
        new PacketLogHelper(app()).sendLogs();
        // The single inserted row is still present after sendLogs, and no NAT address gets stored.
        assertEquals(1, logs.getConnectionDetails().length());
        assertNull(VPNUtils.getNatIp(app()));
    }
}
