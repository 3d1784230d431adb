/*
 * Device and network helpers for the VPN. They cover a connectivity test, a process-wide Wi-Fi
 * lock, a check whether stored connection details are due for revalidation, and a periodic job
 * that uploads session logs. getNatIp sends a STUN binding request to the host stored under
 * PREF_BG_IIP and reads the mapped address from the reply. getIpInfo looks up the ASN for the
 * address stored under pref_last_nat through VPNHelper's backend calls.
 */
package com.valtavo.app.Utility;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.VPN.PacketLogHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

public class VPNUtils {
    /**
     * The fixed STUN cookie fills bytes 4 to 7 of every message and keys the XOR of
     * XOR-MAPPED-ADDRESS.
     */
    private static final int STUN_MAGIC_COOKIE = 0x2112A442;
    /**
     * Six hours, the period of the log job.
     */
    private static final long WORK_INTERVAL = 6 * 60 * 60 * 1000L;
    private static WifiManager.WifiLock wifiLock;

    public static boolean hasInternetConnection(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Takes a Wi-Fi lock once and holds it for the rest of the process. */
    public static void wifiLock(Context context) {
        // The lock is static and never released here, so later calls do nothing.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vpn-session");
            wifiLock.acquire();
        }
    }

    /** True when the stored connection details are due for revalidation. */
    public static boolean checkValidity(Context context) {
        // True once more than six hours have passed since the last update; e.g. an update seven
        // hours ago gives true.
        return System.currentTimeMillis() - new DBHelper(context).getLastupdatedTime() > Constants.REVALIDATE_INTERVAL;
    }

    /** Schedules the periodic log upload under the tag and records that it is scheduled. */
    public static void scheduleWork(String tag, Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is the tag's hashCode, so scheduling the same tag again replaces the earlier
        // job instead of adding another.
        scheduler.schedule(new JobInfo.Builder(tag.hashCode(), new ComponentName(context, LogJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(WORK_INTERVAL)
                .build());
        PrefUtil.setBooleanPreference(context, "work_status", true);
    }

    /** The background work: sends the stored session logs. */
    public static class LogJob extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            // onStartJob runs on the main thread, so the upload gets its own thread; returning
            // true tells the scheduler the work goes on until jobFinished.
            new Thread(() -> {
                new PacketLogHelper(this).sendLogs();
                // false asks for no retry; the periodic schedule still applies.
                jobFinished(params, false);
            }).start();
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // true asks for the job to be rescheduled when the system stops it early.
            return true;
        }
    }

    public static String getNatIp() {
        // Needs Constants.APPLICATION_CONTEXT set first.
        return getNatIp(Constants.APPLICATION_CONTEXT);
    }

    /**
     * The public (NAT) address of this device, from an RFC 5389 binding request to the fail-safe
     * UDP address; null when there is no answer.
     */
    public static String getNatIp(Context context) {
        String server = PrefUtil.getStringPreference(context, Constants.PREF_BG_IIP);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Waits three seconds for the reply; a timeout throws and the method returns null.
            socket.setSoTimeout(3000);
            byte[] transaction = new byte[12];
            new SecureRandom().nextBytes(transaction);
            // The 20-byte STUN header holds type 0x0001 (binding request), body length 0, the
            // magic cookie and 12 random transaction bytes.
            byte[] request = ByteBuffer.allocate(20).putShort((short) 0x0001).putShort((short) 0)
                    .putInt(STUN_MAGIC_COOKIE).put(transaction).array();
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(server), Constants.STUN_PORT));
            byte[] buffer = new byte[512];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            ByteBuffer message = ByteBuffer.wrap(buffer, 0, response.getLength());
            // The reply counts only as a binding success (0x0101) that carries the cookie and the
            // transaction id that was sent.
            if (message.getShort() != 0x0101 || message.getInt(4) != STUN_MAGIC_COOKIE
                    || !Arrays.equals(Arrays.copyOfRange(buffer, 8, 20), transaction)) {
                return null;
            }
            message.position(20);
            while (message.remaining() >= 4) {
                int type = message.getShort() & 0xffff;
                // A declared length beyond the received bytes makes get throw, so the result is
                // null.
                byte[] value = new byte[message.getShort() & 0xffff];
                message.get(value);
                // Attribute values are padded to a multiple of four: length 8 adds 0 bytes, length
                // 5 adds (4 - 1) % 4 = 3.
                message.position(Math.min(message.limit(), message.position() + (4 - value.length % 4) % 4));
                // MAPPED-ADDRESS or XOR-MAPPED-ADDRESS of family IPv4
                if ((type == 0x0001 || type == 0x0020) && value[1] == 0x01) {
                    // value[1] is the family (0x01 for IPv4), bytes 2 and 3 hold the port, and
                    // bytes 4 to 7 the address.
                    byte[] address = Arrays.copyOfRange(value, 4, 8);
                    if (type == 0x0020) {
                        for (int i = 0; i < 4; i++) {
                            // XOR with the cookie's bytes 0x21, 0x12, 0xA4 and 0x42 in order
                            // restores the address.
                            address[i] ^= (byte) (STUN_MAGIC_COOKIE >> (24 - 8 * i));
                        }
                    }
                    // The first IPv4 mapped attribute wins; IPv6 attributes are skipped.
                    return InetAddress.getByAddress(address).getHostAddress();
                }
            }
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER) Log.e("VPNUtils", "getNatIp", e);
        }
        return null;
    }

    /** Asks the backend's ip-info service about the stored NAT address and keeps its ASN. */
    public static void getIpInfo(Context context) {
        try {
            String nat = PrefUtil.getStringPreference(context, "pref_last_nat");
            // A missing pref_last_nat makes encode throw, so PREF_ASN keeps its old value.
            JSONObject info = new JSONObject(VPNHelper.read(VPNHelper.openBackend(context, "ipinfo?ip=" + URLEncoder.encode(nat, "UTF-8"))));
            PrefUtil.setStringPreference(context, Constants.PREF_ASN, info.getString("asn"));
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER) Log.e("VPNUtils", "getIpInfo", e);
        }
    }
}
