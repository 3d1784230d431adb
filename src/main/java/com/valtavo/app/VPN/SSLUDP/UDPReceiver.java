/*
 * Runs on its own thread: first the UDP handshake through ChannelConstants for this SslUdp
 * channel, then a loop that receives datagrams. The payload of each frame goes to the consumer
 * stream that feeds the tunnel, and the running byte count goes to the service. The loop ends once
 * the SslUdp interface is null. An exception ends the thread, and it calls reconnect only while
 * the interface is still set.
 */
package com.valtavo.app.VPN.SSLUDP;

import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.ChannelConstants;
import com.valtavo.app.VPN.VoVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * The download side of SslUdp: registers a UDP endpoint for the channel with the server, then
 * writes the packets of the frames it receives into the tunnel until the tunnel closes.
 */
public class UDPReceiver extends Thread {
    private final InetAddress server;
    private final int port;
    private final VoVpnService voVpnService;
    private final SslUdp sslUdp;

    public UDPReceiver(InetAddress server, int port, VoVpnService voVpnService, SslUdp sslUdp) {
        super("Vo-Vpn-UDP");
        this.server = server;
        this.port = port;
        this.voVpnService = voVpnService;
        this.sslUdp = sslUdp;
    }

    @Override
    public void run() {
        ChannelConstants channelConstants = new ChannelConstants();
        long received = 0;
        try {
            channelConstants.handshakeUDP(sslUdp, new InetSocketAddress(server, port), sslUdp.id, false, sslUdp.pin, ServiceConstants.UDP_STRING);
            DatagramSocket socket = channelConstants.datagramSocket;
            // A one-second timeout lets the loop recheck the interface at least once a second
            // instead of blocking in receive after the tunnel closes.
            socket.setSoTimeout(1000);
            // 65535 bytes is large enough for any UDP payload, so no datagram is cut off; the loop
            // reuses the same buffer for every frame.
            byte[] buffer = new byte[65535];
            while (sslUdp.getmInterface() != null) {
                DatagramPacket frame = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(frame);
                } catch (SocketTimeoutException idle) {
                    continue;
                }
                // Bytes 2 and 3 hold the payload length, high byte first, and the payload starts
                // at offset 4. For example, 0x01 and 0x2C give 300, so buffer[4..303] is written.
                // Bytes 0 and 1 are not read.
                int length = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                sslUdp.getConsumerOutputStream().write(buffer, 4, length);
                received += length;
                // The reported value is the total since this thread started, not the size of this
                // frame.
                voVpnService.sendDownloadToMain(received);
            }
            socket.close();
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER) Log.e("UDPReceiver", "download lost", e);
            // A null interface means the tunnel is already closed, so an error during shutdown
            // does not start a reconnect.
            if (sslUdp.getmInterface() != null) {
                voVpnService.reconnect();
            }
        }
    }
}
