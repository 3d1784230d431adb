package com.valtavo.app.VPN;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valtavo.app.VPN.Http.HttpHelper;
import com.valtavo.app.VPN.SSL.TLSSocketFactory;
import com.valtavo.app.Utility.ServiceConstants;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The handshakes of the tunnel protocol over TCP, TLS, HTTP and UDP.
 * <p>
 * A TCP or UDP request is 64 bytes: a zero byte, the shared secret and
 * ",m&lt;network&gt;,v1,p&lt;pin&gt;,a&lt;channel id&gt;,t&lt;request type&gt;;", zero-padded. The
 * reply is a 4-byte prefix whose last two bytes give the body length, then the body. A body that
 * starts with a zero byte is "&lt;tunnel configuration&gt;#id=&lt;channel id&gt;": the tunnel is
 * configured and the channel id returned. Any other body, such as the session plan a fetch
 * returns, is returned as text.
 */
public class ChannelConstants {
    /** The socket of the last UDP handshake, left open for the channel that follows it. */
    public DatagramSocket datagramSocket;

    public Socket getSSLSocket(InetAddress address, int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Default key managers, trust managers and randomness.
        context.init(null, null, null);
        // The server is reached by its address, which its certificate must name.
        SSLSocket socket = (SSLSocket) new TLSSocketFactory(context.getSocketFactory()).createSocket(address.getHostAddress(), port);
        SSLParameters parameters = socket.getSSLParameters();
        // HTTPS identification makes the handshake fail unless the certificate matches the
        // address.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        // Handshakes now, so TLS failures throw here instead of on the first write.
        socket.startHandshake();
        return socket;
    }

    public Socket getTCPSocket(InetAddress address, int port) throws IOException {
        Socket socket = new Socket();
        // 30 s connect timeout. No-delay sends each small frame at once.
        socket.connect(new InetSocketAddress(address, port), ServiceConstants.TIMEOUT);
        socket.setTcpNoDelay(true);
        return socket;
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), or "n" without one. */
    public String getNetwork(VoVpnService service) {
        NetworkInfo network = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // For example, Wi-Fi is "1" and mobile is "0". The same value goes into the request and
        // replaces every "x" in its type.
        return network == null ? "n" : String.valueOf(network.getType());
    }

    private byte[] request(AbstractTunnel tunnel, String id, boolean isEncrypted, String pin, String requestType, String options) {
        String network = getNetwork(tunnel.vpnService);
        // For example, "frx" on Wi-Fi becomes "fr1". Uses the default charset.
        byte[] fields = (",m" + network + ",v1,p" + pin + ",a" + id + ",t" + requestType.replace("x", network) + options + ";").getBytes();
        byte[] request = new byte[64];
        // Byte 0 stays zero. At most 63 bytes of the secret are copied, starting at byte 1.
        System.arraycopy(tunnel.secret, 0, request, 1, Math.min(tunnel.secret.length, 63));
        // The fields fill what remains and are cut off silently when too long. With a 16-byte
        // secret they start at 17 and get 47 bytes.
        int start = Math.min(1 + tunnel.secret.length, 64);
        System.arraycopy(fields, 0, request, start, Math.min(fields.length, 64 - start));
        // The whole 64 bytes are encrypted, padding included.
        return isEncrypted ? AbstractTunnel.encrypt(request, request.length) : request;
    }

    private String reply(AbstractTunnel tunnel, byte[] body) throws Exception {
        if (body.length > 0 && body[0] == 0) {
            // Trim removes padding around the text. A body without "#" throws on configuration[1].
            String[] configuration = new String(body, 1, body.length - 1, StandardCharsets.US_ASCII).trim().split("#");
            // The tunnel is configured before the channel id is returned.
            tunnel.configure(configuration[0]);
            return new HttpHelper().splitResponse(configuration[1]);
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    static int length(byte[] head) {
        // Big-endian unsigned 16 bits from bytes 2 and 3; for example, 0x01 0x2C gives 300. The
        // maximum is 65535.
        return ((head[2] & 0xff) << 8) | (head[3] & 0xff);
    }

    public String handshakeTcp(AbstractTunnel tunnel, Socket socket, String id, boolean isEncrypted, String pin, String requestType, String options) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(request(tunnel, id, isEncrypted, pin, requestType, options));
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[4];
        // Blocks until all 4 bytes arrive. End of stream throws EOFException.
        in.readFully(head);
        // The prefix is decrypted on its own before the body length is read from it.
        if (isEncrypted) AbstractTunnel.decrypt(head, head.length);
        byte[] body = new byte[length(head)];
        in.readFully(body);
        if (isEncrypted) AbstractTunnel.decrypt(body, body.length);
        return reply(tunnel, body);
    }

    public String handshakeHttp(AbstractTunnel tunnel, Socket socket, boolean isDual, String controlChannel, boolean isEncrypted, String requestType, String pin) throws Exception {
        return new HttpHelper().handshakeHttp(tunnel, socket, isEncrypted, controlChannel, isDual, requestType, pin);
    }

    /** The socket stays open for the channel that follows, but not after a fetch. */
    public String handshakeUDP(AbstractTunnel tunnel, InetSocketAddress address, String id, boolean isEncrypted, String pin, String requestType) throws Exception {
        // One socket is reused across UDP handshakes until a fetch closes it. protect() keeps its
        // packets outside the VPN.
        if (datagramSocket == null) {
            datagramSocket = new DatagramSocket();
            tunnel.vpnService.protect(datagramSocket);
        }
        // Waits 5 s for each reply. A timeout throws SocketTimeoutException.
        datagramSocket.setSoTimeout(5000);
        // Connecting fixes the peer, so send() needs no address and only that peer's datagrams are
        // received.
        datagramSocket.connect(address);
        byte[] request = request(tunnel, id, isEncrypted, pin, requestType, "");
        datagramSocket.send(new DatagramPacket(request, request.length));
        // 65535 bytes holds any UDP datagram.
        byte[] buffer = new byte[65535];
        DatagramPacket response = new DatagramPacket(buffer, buffer.length);
        datagramSocket.receive(response);
        if (isEncrypted) AbstractTunnel.decrypt(buffer, response.getLength());
        // The body starts after the 4-byte prefix. A length beyond the received data reads zero
        // bytes from the fresh buffer.
        String result = reply(tunnel, Arrays.copyOfRange(buffer, 4, 4 + length(buffer)));
        // Fetches ("fr...") close the socket, so the next handshake opens a new one.
        if (requestType.startsWith("fr")) {
            datagramSocket.close();
            datagramSocket = null;
        }
        return result;
    }
}
