/*
 * Builds and owns the Android VPN interface that a tunnel subclass reads and writes, and scrambles
 * packet bytes. configure turns a space-separated parameter string into a VpnService.Builder and
 * replaces any earlier interface. It also clears the cached streams, so getConsumerInputStream and
 * getConsumerOutputStream reopen them over the new descriptor. close releases the interface on a
 * background thread and also disconnects SSHTunnel. The static isConnected, address and prefix are
 * shared by all instances.
 */
package com.valtavo.app.VPN;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valtavo.app.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public abstract class AbstractTunnel {
    public String mServerAddress;
    public int mServerPort;
    public byte[] secret;
    public InetSocketAddress serverAddress;
    public VoVpnService vpnService;
    String TAG = "AbstractTunnel";
    /**
     * Static, so one flag and one address/prefix pair are shared across every tunnel instance;
     * address and prefix are filled in by an 'a' parameter in configure.
     */
    public static boolean isConnected = false;
    public static String address;
    public static String prefix;
    private ParcelFileDescriptor mInterface;
    private String mParameters;
    private Context mContext;

    public AbstractTunnel(String mServerAddress, int mServerPort, byte[] secret, VoVpnService vpnService,
            Context context) {
        this.mServerAddress = mServerAddress;
        this.mServerPort = mServerPort;
        this.secret = secret;
        this.vpnService = vpnService;
        // Building an InetSocketAddress from a host name tries to resolve it here, so the
        // constructor may do a DNS lookup.
        this.serverAddress = new InetSocketAddress(mServerAddress, mServerPort);
        this.mContext = context;

    }

    public abstract void disconnect(String message) throws Exception;

    public String configure(String parameters) throws Exception {

        // An unchanged parameter string reuses the live interface and skips rebuilding it.
        if (mInterface != null && parameters.equals(mParameters)) {
            Log.i(TAG, "Using the previous interface");
            return "";
        }

        // configure the virtual network interface
        VpnService.Builder builder = vpnService.new Builder();
        for (String parameter : parameters.split(" ")) {
            String[] fields = parameter.split(",");
            try {
                switch (fields[0].charAt(0)) {
                    case 'a':
                        address = fields[1];
                        prefix = fields[2];
                        builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                        break;
                    case 's':
                        builder.addSearchDomain(fields[1]);
                        break;
                }

                builder.addRoute("0.0.0.0", 0);
                builder.addDnsServer("8.8.8.8");

                builder.setMtu(1500);
                if (Constants.ENABLE_LOGGER) {
                    if (fields != null && fields.length > 1)
                        Log.i(TAG, " xxxxxxxxxxxx "+fields[0]+" - "+fields[1]);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Missing fields, an empty item (where charAt(0) fails) or a non-numeric prefix
                // all surface as this exception.
                throw new IllegalArgumentException("Bad parameter: " + parameter);
            }
        }
        try {
            // On the first call mInterface is null, so close throws and the exception is
            // swallowed.
            mInterface.close();
        } catch (Exception e) {

        }
        // Streams made over the closed interface are made again over the new one.
        in = null;
        out = null;
        // Keeps this app's own traffic, including its connection to the server, outside the
        // tunnel.
        builder.addDisallowedApplication(mContext.getPackageName());
        if (Constants.ENABLE_LOGGER) {
            Log.i(TAG, "New interface: " + mServerAddress);
        }
        // establish returns null when the app is not prepared for VPN, and the check below turns
        // that into an exception.
        mInterface = builder.setSession(mServerAddress).establish();
        mParameters = parameters;
        if (mInterface != null && mInterface.getFileDescriptor() != null) {
            Log.i(TAG, "New interface: " + parameters);
            Log.i(TAG, "New interface: " + mInterface.getFileDescriptor());
            if (mInterface.getFileDescriptor().valid()) {
            } else {
                throw new Exception("Failed to Establish");
            }
        } else {
            Log.e("ex", "--");
            throw new NullPointerException("Interface null");
        }

        return "";
    }

    private FileInputStream in = null;

    /**
     * The stream is created on first use and cached until configure clears it; the output stream
     * works the same way.
     */
    public InputStream getConsumerInputStream() {
        if (in == null)
            in = new FileInputStream(mInterface.getFileDescriptor());
        return in;
    }

    private FileOutputStream out = null;

    public OutputStream getConsumerOutputStream() {
        if (out == null)
            out = new FileOutputStream(mInterface.getFileDescriptor());
        return out;
    }

    public void close() {
        isConnected = false;

        // Closing runs on its own thread, so the caller returns before the interface is released,
        // while isConnected is already false.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (mInterface != null)
                        mInterface.close();
                    SSHTunnel.disconnect();
                    mInterface = null;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Reverses the order of the four 2-bit pairs in each of the first length bytes, in place: 0x1B
     * (00 01 10 11) becomes 0xE4 (11 10 01 00). Doing it twice gives back the input, which is why
     * decrypt just calls this.
     */
    public static byte[] encrypt(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            byte out = (byte) ((((data[i] & 0x03) << 6) | ((data[i] & 0x0C) << 2) |
                    ((data[i] & 0x30) >> 2) | ((data[i] & 0xC0) >> 6)));
            data[i] = out;
        }
        return data;
    }

    public static byte[] decrypt(byte[] data, int length) {
        return encrypt(data, length);
    }

    public ParcelFileDescriptor getmInterface() {
        return mInterface;
    }

}
