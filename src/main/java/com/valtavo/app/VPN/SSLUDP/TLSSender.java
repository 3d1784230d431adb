/*
 * Holds the TLS connection used by SslUdp. The constructor connects to the given host and port,
 * checks the certificate against the platform's default trust and the host name, and sets a read
 * timeout and keep-alive. send writes one frame header and payload, handshake trades a fixed
 * 64-byte message for an id that configures the tunnel, ping writes a short frame and then closes
 * the socket, and close shuts the socket once. The socket and the owning SslUdp are static, so all
 * instances and the static ping share the most recently built connection.
 */
package com.valtavo.app.VPN.SSLUDP;

import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.SSL.TLSSocketFactory;
import com.valtavo.app.VPN.VoVpnService;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TLSSender extends Thread {

    InetSocketAddress ipAddress;
    private static final String TAG = "TLSSender";
    static SSLSocket sslSocket;
    public boolean isRunning = true;
    int port;
    VoVpnService voVpnService;
    static SslUdp sslUdp;
    /**
     * Guards close so that a second call only logs.
     */
    boolean isClosed = false;

    TrustManager[] trustManagers = getTrustManager();

    public TLSSender(InetSocketAddress address, int port, VoVpnService voVpnService, SslUdp sslUdp) {
        this.ipAddress = address;
        this.port = port;
        this.voVpnService = voVpnService;
        this.sslUdp = sslUdp;

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Trust comes from the platform default trust managers, which are built from the
            // default keystore, and the certificate must name the server as it was given.
            context.init(null, getTrustManager(), new SecureRandom());
            TLSSocketFactory socketFactory = new TLSSocketFactory(context.getSocketFactory());
            sslSocket = (SSLSocket) socketFactory.createSocket(ipAddress.getHostString(), port);
            sslSocket.setUseClientMode(true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            // The handshake is forced here, so certificate and host-name failures surface in the
            // constructor rather than on the first write.
            sslSocket.startHandshake();
            sslSocket.setTcpNoDelay(true);
            // Reads after this point fail with SocketTimeoutException once
            // ServiceConstants.TIMEOUT milliseconds pass with no data.
            sslSocket.setSoTimeout(ServiceConstants.TIMEOUT);
            sslSocket.setKeepAlive(true);

        } catch (Exception e) {
            e.printStackTrace();
            // The caller must not go on with no socket, or with the one a previous instance left.
            throw new IllegalStateException("TLS connection failed", e);
        }
        if (Constants.ENABLE_LOGGER) {
            Log.i(" dualaudio  ip:port  ", " --- " + ipAddress + " : " + port);
        }
    }

    /**
     * Returns null if the default factory cannot be set up, in which case SSLContext.init falls
     * back to the installed default trust managers.
     */
    private TrustManager[] getTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        // If closing throws, both flags stay unset, so a later call tries again.
        if (!isClosed) {
            try {
                sslSocket.close();
                isRunning = false;
                isClosed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Constants.ENABLE_LOGGER) {
                Log.e("Socket Close", " Already c method invoke");
            }
        }
    }

    /**
     * Errors are passed on to the caller, and the return value is always an empty string.
     */
    public String send(byte[] header, byte[] data) throws IOException {
        try {
            sslSocket.getOutputStream().write(header);
            sslSocket.getOutputStream().write(data);
            sslSocket.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return "";
    }

    public static void ping() throws Exception {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        // The frame is the magic byte, the current sequence, a length of 0,2, then a byte 1. That
        // length covers the 1 and the zero byte written after it, and the sequence is not
        // advanced.
        byte[] header = new byte[]{ServiceConstants.MAGIC_SEND, (byte) sslUdp.sequence, 0, 2, 1};
        byteBuffer.put(header);
        byteBuffer.flip();
        Log.e("ping", Arrays.toString(byteBuffer.array()));
        byteBuffer.position(0);
        // Writes header.length + 1 = 6 bytes, so one zero byte follows the frame.
        sslSocket.getOutputStream().write(Arrays.copyOf(byteBuffer.array(), header.length + 1));
        byteBuffer.clear();
        sslSocket.getOutputStream().flush();
        // This closes the shared socket, so any later write through send fails.
        sslSocket.close();
    }

    public void handshake(String pin, byte[] secret) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        DBHelper dbHandler = new DBHelper(voVpnService);
        /*Build the handshake message: network, version, pin and connection id*/
        String connectionId = "0";

        // For example, network "wifi" and pin "1234" give ",mwifi,v1,p1234,a0,tv;".
        String network = ",m" + dbHandler.getNetwork() + ",v1,p" + pin + ",a" + connectionId + ",tv;";
        byte[] data = network.getBytes();

        /*We need to copy the buffer to specified length*/
        int len = 0;
        // The layout is a zero byte, then the secret, then the message. More than 1024 bytes in
        // total throws BufferOverflowException.
        buffer.put((byte) 0).put(secret).put(data);
        buffer.flip();
        buffer.position(0);
        // Exactly 64 bytes go out: a shorter payload is padded with the buffer's zeros and a
        // longer one is cut. For example, a 16-byte secret and a 22-byte message make 39 bytes
        // followed by 25 zeros.
        sslSocket.getOutputStream().write(Arrays.copyOf(buffer.array(), 64));
        buffer.clear();
        sslSocket.getOutputStream().flush();

        byte[] id_bytes = new byte[64];
        DataInputStream in = new DataInputStream(sslSocket.getInputStream());
        // Blocks for a full 64-byte reply, so len is always 64.
        in.readFully(id_bytes);
        len = id_bytes.length;

        if (Constants.ENABLE_LOGGER) {
            Log.e("TLSSender", "recevied len =" + len);
        }
        // clear reset the position, so this put writes the reply over the start of the bytes that
        // were sent.
        buffer.put(Arrays.copyOf(id_bytes, len));
        // A leading zero byte marks an id reply. Bytes 1 to 63 are read as ASCII, trimmed of
        // padding zeros and spaces, and passed to configure on the shared SslUdp.
        if (buffer.get(0) == 0) {
            String id = new String(buffer.array(), 1, len - 1, StandardCharsets.US_ASCII).trim();
            sslUdp.configure(id);
        } else {
            if (Constants.ENABLE_LOGGER)
                Log.e("TLSSender", "Tunnel done");
        }

    }


}
