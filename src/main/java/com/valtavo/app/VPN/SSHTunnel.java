/*
 * Holds one static JSch SSH session shared by every caller. init replaces any earlier session and
 * connects with a password over sockets that the VPN service protects. portForward then opens
 * loopback forwards over that session, so init must run first because portForward reads the field
 * directly. isConnected and disconnect both accept a null session.
 */
package com.valtavo.app.VPN;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.valtavo.app.Utility.ServiceConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The one SSH session of the ssh transport, whose local port forwards carry the tunnel's HTTP
 * channels to the server.
 */
public class SSHTunnel {
    /**
     * Null before the first init and after disconnect; each init replaces it.
     */
    private static Session session;

    public static void init(String user, String password, String host, int port, VoVpnService service) throws JSchException {
        // Closes any earlier session first, so at most one stays open.
        disconnect();
        session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws java.io.IOException {
                Socket socket = new Socket(host, port);
                // Protecting the socket keeps the SSH connection itself off the VPN interface, so
                // its traffic does not loop back into the tunnel it carries.
                service.protect(socket);
                return socket;
            }

            @Override
            public InputStream getInputStream(Socket socket) throws java.io.IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream(Socket socket) throws java.io.IOException {
                return socket.getOutputStream();
            }
        });
        // Blocks until connected or until the timeout elapses; a failure reaches the caller as
        // JSchException.
        session.connect(ServiceConstants.TIMEOUT);
    }

    /** Forwards localPort (0: any free port) to host:remotePort; returns the local port. */
    public static int portForward(String host, int remotePort, int localPort, VoVpnService service) throws JSchException {
        return session.setPortForwardingL("127.0.0.1", localPort, host, remotePort);
    }

    public static boolean isConnected() {
        return session != null && session.isConnected();
    }

    public static void disconnect() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }
}
