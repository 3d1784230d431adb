/*
 * Runs one tunnel session on its own thread. run opens a TLS socket through TLSSender and shields
 * it from the VPN's own routing. It then does a TCP handshake that gives the connection id, starts
 * a thread that forwards packets, does a UDP handshake, starts a UDPReceiver and tells the main
 * screen the connection is up. Outgoing packets are framed with a magic byte, a rolling sequence
 * number and a length, then written over the TLS socket. Any exception during setup hands control
 * to the service's reconnect.
 */
package com.valtavo.app.VPN.SSLUDP;

import android.content.Context;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.AbstractTunnel;
import com.valtavo.app.VPN.ChannelConstants;
import com.valtavo.app.VPN.VoVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SslUdp extends AbstractTunnel implements Runnable {

    /**
     * Static, so it holds the socket of the most recently run instance.
     */
    static Socket socket;
    VoVpnService voVpnService;
    String pin;
    ChannelConstants channelConstants;
    final String TAG = "SSLTransPort";
    TLSSender tlsSender;
    /**
     * upload totals the packet bytes read from the tunnel by the forwarding thread.
     */
    long upload = 0, download = 0;
    String id = "0";
    /**
     * Sequence number put in each frame header. It runs from 1 to 127 and wraps back to 1, and
     * TLSSender.ping reads it too.
     */
    int sequence = 1;


    public SslUdp(String mServerAddress, int mServerPort, VoVpnService voVpnService, byte[] secret, Context context, String pin) {
        super(mServerAddress, mServerPort, secret, voVpnService, context);
        this.voVpnService = voVpnService;
        this.pin = pin;
        channelConstants = new ChannelConstants();
    }


    @Override
    public void disconnect(String id) throws Exception {

    }

    @Override
    public void run() {
        try {
            // The TLSSender constructor connects and completes the TLS handshake. It throws on
            // failure, which leads to the outer catch and a reconnect.
            tlsSender = new TLSSender(serverAddress, mServerPort, voVpnService, this);
            socket = tlsSender.sslSocket;

            try {
                // protect must succeed before any traffic is sent; otherwise the socket's own
                // packets would be routed back into the VPN interface.
                if (!vpnService.protect(tlsSender.sslSocket)) {
                    throw new IllegalStateException("Cannot protect the tunnel");
                }
                if (Constants.ENABLE_LOGGER) {
                    Log.i(TAG, "socket protected from vpn...");
                }

                // The TCP handshake runs before startTunneling, so no packet frame is written to
                // the same socket ahead of it.
                id = channelConstants.handshakeTcp(this, socket, id, false, pin, ServiceConstants.RECEIVE_AND_SEND, "");

                startTunneling();


                // The UDP handshake targets port 53 of the address stored under PREF_BG_IIP, with
                // the id fixed at "0".
                InetSocketAddress inetSocketAddress = new InetSocketAddress(PrefUtil.getStringPreference(voVpnService, Constants.PREF_BG_IIP), 53);

                channelConstants.handshakeUDP(this, inetSocketAddress, "0", false, pin, ServiceConstants.UDP_STRING);

                new UDPReceiver(InetAddress.getByName(mServerAddress), mServerPort, voVpnService, this).start();


                voVpnService.sendMessageToMain("Connected", Constants.CONNECTION_SUCCESS, "");


            } catch (Exception e) {
                if (Constants.ENABLE_LOGGER) {
                    Log.e(TAG, "Got " + e.toString());
                }
                e.printStackTrace();
                voVpnService.reconnect();

            }
        } catch (Exception connectException) {
            voVpnService.reconnect();
            connectException.printStackTrace();
        }
    }

    /**
     * Runs until isConnected is cleared. The end of the tunnel's input or a failed send ends the
     * loop, and while this tunnel is still up asks the service to reconnect.
     */
    private void startTunneling() {
        // Set before the thread starts so its loop runs at once.
        isConnected = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    while (isConnected) {
                        /*Read outgoing packets and forward them over the TLS channel*/
                        byte[] data = new byte[3000];
                        final int dataLength = getConsumerInputStream().read(data);
                        if (dataLength < 0) {
                            throw new IOException("Tunnel closed");
                        }
                        upload += dataLength;
                        if (dataLength > 0) {
                            // The frame header is magic, sequence, then the big-endian length,
                            // followed by the dataLength bytes of the packet.
                            byte[] header = new byte[]{ServiceConstants.MAGIC_SEND, (byte) sequence, (byte) (dataLength >> 8), (byte) (dataLength)};
                            tlsSender.send(header, Arrays.copyOf(data, dataLength));
                            // At 127 the counter drops to 0, and the increment below makes it 1,
                            // so 0 is never sent.
                            if (sequence == 127) {
                                sequence = 0;
                            }
                            sequence++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reconnect is asked for only while isConnected is set and an interface
                    // exists. Failures after either is gone end quietly.
                    if (isConnected && getmInterface() != null) {
                        voVpnService.reconnect();
                    }
                }
            }
        }.start();
    }

}
