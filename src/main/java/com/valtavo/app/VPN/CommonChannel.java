/*
 * Runs one tunnel session over several channels to the server. run opens every upload entry, then
 * every download entry, in order. Each handshake is passed the channel id from the one before,
 * starting at "0", and the id it returns is kept, so later channels join the first. After
 * reporting success, run starts one receiver thread per download channel, or per upload channel
 * when there are none. The calling thread then reads packets from the tunnel, frames them and
 * spreads them over the upload channels. The running flag, shared by all these threads, stops
 * them, and lost reports only the first failure to the service.
 */
package com.valtavo.app.VPN;

import android.content.Context;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.SSLUDP.SslUdp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tunnel of a session plan: opens the upload and download channels its lists name ("ssl",
 * "http,2", "udp", "ssh", or "ssl:443" with the port given), the first one opening the channel id
 * and configuring the tunnel, the others joining it. Without download channels the upload ones
 * carry both ways. Packets from the tunnel go out framed as [MAGIC_SEND, sequence, length high,
 * length low] over the upload channels in turn; framed packets from the download channels go into
 * the tunnel. A plan that uploads over ssl and downloads over udp runs as SslUdp.
 */
public class CommonChannel extends AbstractTunnel implements Runnable {
    private static final String TAG = "CommonChannel";
    private final Context context;
    private final String pin;
    private final boolean isEncrypted;
    private final boolean isProtected;
    private final boolean isDual;
    private final String[] upload;
    private final String[] download;
    private final JSONObject ports;
    /**
     * Copy-on-write lists let disconnect iterate while run is still adding channels.
     */
    private final List<Channel> uploadChannels = new CopyOnWriteArrayList<>();
    private final List<Channel> downloadChannels = new CopyOnWriteArrayList<>();
    /**
     * Starts at "0" so the first handshake opens a channel; each open overwrites it with the id
     * its handshake returns.
     */
    private String id = "0";
    /**
     * volatile because the sender and receiver threads read it while lost and disconnect clear it.
     */
    private volatile boolean running = true;
    /**
     * Running totals since start, reported to the service after each packet.
     */
    private long uploaded;
    private long downloaded;

    public CommonChannel(String serverAddress, VoVpnService vpnService, byte[] secret, Context context, String pin,
                         boolean isEncrypted, boolean isProtected, boolean isDual, String[] upload, String[] download,
                         int uploadCount, int downloadCount, JSONObject ports) {
        // Port 0 is passed up; each channel's port comes from port(entry).
        super(serverAddress, 0, secret, vpnService, context);
        this.context = context;
        this.pin = pin;
        this.isEncrypted = isEncrypted;
        this.isProtected = isProtected;
        this.isDual = isDual;
        // Only the first uploadCount entries of upload are kept, and likewise downloadCount
        // entries of download.
        this.upload = Arrays.copyOf(upload, uploadCount);
        this.download = Arrays.copyOf(download, downloadCount);
        this.ports = ports;
    }

    @Override
    public void run() {
        try {
            // An ssl upload with a udp download hands the whole session to SslUdp, which replaces
            // this tunnel in the service and runs on this thread; no other entry is used.
            if (upload.length > 0 && download.length > 0 && upload[0].startsWith("ssl") && download[0].startsWith("udp")) {
                SslUdp sslUdp = new SslUdp(mServerAddress, port(upload[0]), vpnService, secret, context, pin);
                vpnService.abstractTunnel = sslUdp;
                sslUdp.run();
                return;
            }
            // Channels open one after another on this thread; any failure goes to lost and no
            // traffic starts.
            for (String entry : upload) {
                uploadChannels.add(open(entry));
            }
            for (String entry : download) {
                downloadChannels.add(open(entry));
            }
            // Set only after every channel has opened.
            isConnected = true;
            vpnService.sendMessageToMain("Connected", Constants.CONNECTION_SUCCESS, mServerAddress);
            // Without download channels, the upload channels also receive.
            for (Channel channel : downloadChannels.isEmpty() ? uploadChannels : downloadChannels) {
                new Thread(() -> receive(channel), "Vo-Vpn-Download").start();
            }
            InputStream tunnel = getConsumerInputStream();
            // 3000 bytes fit well within the 65535 that the frame's two length bytes can express.
            byte[] packet = new byte[3000];
            int sequence = 1;
            while (running) {
                int length = tunnel.read(packet);
                if (length < 0) {
                    // An ended tunnel stream is treated like a lost channel and triggers a
                    // reconnect.
                    throw new IOException("Tunnel closed");
                }
                byte[] frame = new byte[4 + length];
                frame[0] = ServiceConstants.MAGIC_SEND;
                // The sequence cycles from 1 to 127 and also picks the channel; with 3 upload
                // channels, sequence 1 goes to channel 1, 2 to 2 and 3 to 0.
                frame[1] = (byte) sequence;
                frame[2] = (byte) (length >> 8);
                frame[3] = (byte) length;
                System.arraycopy(packet, 0, frame, 4, length);
                uploadChannels.get(sequence % uploadChannels.size()).send(frame);
                // Wraps from 127 to 1, so it fits a positive byte and is never 0.
                sequence = sequence == 127 ? 1 : sequence + 1;
                uploaded += length;
                vpnService.sendUploadToMain(uploaded);
            }
        } catch (Exception e) {
            lost(e);
        }
    }

    /**
     * Runs on its own thread for each receiving channel; each frame's payload goes to the tunnel
     * whole.
     */
    private void receive(Channel channel) {
        try {
            while (running) {
                byte[] packet = channel.receive();
                getConsumerOutputStream().write(packet);
                downloaded += packet.length;
                vpnService.sendDownloadToMain(downloaded);
            }
        } catch (Exception e) {
            lost(e);
        }
    }

    /** The first failure of a running tunnel asks the service to reconnect. */
    private synchronized void lost(Exception e) {
        // synchronized together with the running check, so only the first of several failing
        // threads calls reconnect; after disconnect, running is false and failures are ignored.
        if (running) {
            running = false;
            if (Constants.ENABLE_LOGGER) Log.e(TAG, "Channel lost", e);
            vpnService.reconnect();
        }
    }

    private Channel open(String entry) throws Exception {
        InetAddress server = InetAddress.getByName(mServerAddress);
        int port = port(entry);
        ChannelConstants channelConstants = new ChannelConstants();
        Channel channel = new Channel();
        if (entry.startsWith("udp")) {
            // The udp and ssl handshakes pass false for encryption; only the http path uses
            // isEncrypted. The UDP handshake's socket stays open and becomes this channel's
            // socket.
            id = channelConstants.handshakeUDP(this, new InetSocketAddress(server, port), id, false, pin, ServiceConstants.RECEIVE_AND_SEND);
            channel.datagramSocket = channelConstants.datagramSocket;
            // The handshake's 5 s timeout is removed so the receiver can wait for traffic
            // indefinitely.
            channel.datagramSocket.setSoTimeout(0);
        } else if (entry.startsWith("ssl")) {
            // isProtected decides whether the socket is exempted from the VPN.
            channel.socket = protect(channelConstants.getSSLSocket(server, port));
            id = channelConstants.handshakeTcp(this, channel.socket, id, false, pin, ServiceConstants.RECEIVE_AND_SEND, "");
        } else {
            if (entry.startsWith("ssh")) {
                // One SSH session is shared and started only when not already connected; each ssh
                // channel connects to a local forwarded port.
                if (!SSHTunnel.isConnected()) {
                    SSHTunnel.init("codec", vpnService.reverseAndTruncate(mServerAddress) + "g729.class", mServerAddress, 22, vpnService);
                }
                // A loopback socket to the forward's local port, which is not passed to protect.
                channel.socket = channelConstants.getTCPSocket(InetAddress.getByName("127.0.0.1"),
                        SSHTunnel.portForward(mServerAddress, port, 0, vpnService));
            } else {
                channel.socket = protect(channelConstants.getTCPSocket(server, port));
            }
            // A handshake that gets no reply fails; the channel's traffic then waits as long as it
            // takes.
            channel.socket.setSoTimeout(ServiceConstants.TIMEOUT);
            // The channel id travels as controlChannel; the HTTP handshake also gets isDual and
            // the pin.
            id = channelConstants.handshakeHttp(this, channel.socket, isDual, id, isEncrypted, ServiceConstants.RECEIVE_AND_SEND, pin);
            channel.socket.setSoTimeout(0);
        }
        return channel;
    }

    private Socket protect(Socket socket) {
        if (isProtected) {
            vpnService.protect(socket);
        }
        return socket;
    }

    /**
     * "proto:port" gives its port; "proto" and "proto,index" take it from the port map, whose value
     * may be a list to index. ssh channels reach the http port through the SSH forward.
     */
    private int port(String entry) throws JSONException {
        // With ports {"ssl":443,"http":[80,8080]}: "ssl:8443" gives 8443, "ssl" gives 443,
        // "http,1" gives 8080, and "http" and "ssh" give 80.
        String[] parts = entry.split("[:,]");
        if (entry.contains(":")) {
            return Integer.parseInt(parts[1]);
        }
        // A missing key makes get throw JSONException, which fails the open.
        Object port = ports.get(parts[0].equals("ssh") ? "http" : parts[0]);
        if (port instanceof JSONArray) {
            return ((JSONArray) port).getInt(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        }
        return Integer.parseInt(port.toString());
    }

    @Override
    public void disconnect(String message) {
        // Clearing running first stops the loops; closing the sockets unblocks pending reads,
        // whose exceptions reach lost and are ignored there.
        running = false;
        isConnected = false;
        for (Channel channel : uploadChannels) {
            channel.close();
        }
        for (Channel channel : downloadChannels) {
            channel.close();
        }
    }

    /** One channel: a stream socket (ssl, http, ssh) or a connected datagram socket (udp). */
    private static class Channel {
        /**
         * open sets exactly one of the two sockets.
         */
        Socket socket;
        DatagramSocket datagramSocket;

        void send(byte[] frame) throws IOException {
            if (socket != null) {
                socket.getOutputStream().write(frame);
                socket.getOutputStream().flush();
            } else {
                datagramSocket.send(new DatagramPacket(frame, frame.length));
            }
        }

        byte[] receive() throws IOException {
            if (socket != null) {
                // Reads exactly one frame: a 4-byte head, then the length held in its last two
                // bytes; only bytes 2 and 3 of the head are used.
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] packet = new byte[ChannelConstants.length(head)];
                in.readFully(packet);
                return packet;
            }
            byte[] buffer = new byte[65535];
            DatagramPacket frame = new DatagramPacket(buffer, buffer.length);
            datagramSocket.receive(frame);
            // Each datagram holds one frame; e.g. the head 5a 01 00 10 gives the 16 bytes after
            // it.
            return Arrays.copyOfRange(buffer, 4, 4 + ChannelConstants.length(buffer));
        }

        void close() {
            // An IOException from closing is ignored, so teardown moves on to the next channel.
            try {
                if (socket != null) {
                    socket.close();
                } else {
                    datagramSocket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
