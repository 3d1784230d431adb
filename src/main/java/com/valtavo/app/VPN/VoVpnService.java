/*
 * Runs a VPN service that reads the server address and key from a local database, builds a
 * handshake on a worker thread, and then runs the tunnel object, if one has been set by then, on
 * its own thread. Clients drive it through the bound interface: connect() resets retry state and
 * calls connectVPN, disconnect() runs disconnectVPN("user") on a new thread, and cancel() tears
 * everything down and stops further retries. The binder calls, worker threads and network receiver
 * all share isCanceled, reconnectCount, handshakeChannel, abstractTunnel and the two thread
 * fields. sendMessageToMain broadcasts each status code, and for success or disconnect codes it
 * also updates the notification and a partial wake lock.
 */
package com.valtavo.app.VPN;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.valtavo.app.BuildConfig;
import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Notification.InternetSpeed;
import com.valtavo.app.Notification.NotificationHelper;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.lite.VPNProcessIface;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class VoVpnService extends VpnService {

    private static final String TAG = "Vo-VpnService";

    private final Handler mHandler = new Handler();

    private PendingIntent mConfigureIntent;
    private String mServerAddress;
    private String mServerPort;
    /**
     * Holds the bytes of the trimmed "key" value from the database, set on each connectVPN call.
     */
    private byte[] mSharedSecret;
    HandshakeChannel handshakeChannel;
    DBHelper dbHelper;
    /**
     * Set to true by reconnect() and back to false by the binder connect() call.
     */
    boolean isReconnect =false;
    int wakeLockVal = PowerManager.PARTIAL_WAKE_LOCK;
    public  Thread mThread;
    AbstractTunnel abstractTunnel=null;
    Thread thread=null;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by cancel(). reconnect(), connectVPN and sendMessageToMain read it. disconnectVPN and
     * connectVPN's cancelled branch clear it.
     */
    boolean isCanceled = false;
    private InternetSpeed mSpeed;
    private String mDownloadSpeedOutput;
    private String mUnits;
    NotificationHelper notificationHelper;
    /**
     * Static, so one retry count is shared by every instance of the service in the process.
     */
    private static int reconnectCount=0;

    Timer timer;
    PowerManager powerManager;

    @Override
    public void onCreate() {
        Constants.ENABLE_LOGGER =  BuildConfig.log;
        super.onCreate();
         timer=new Timer();
        // The receiver is registered here and unregistered in onDestroy. Unregistering a receiver
        // that was never registered throws on Android, so these two calls must stay paired.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Retries are capped at three by the static counter. connect() resets it to 0 and cancel()
     * sets it to 3, so after a user cancel any further call only reports CONNECTION_REFUSED, and a
     * call that is in its pause when the user cancels returns without retrying.
     */
    public void reconnect(){
        if(reconnectCount<3) {
            Log.e("reconnect", "reconnect");
            isReconnect = true;
            try {
                // The pause blocks the calling thread for three seconds. The isCanceled check
                // comes after it, so a cancel during the pause still takes effect.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isCanceled) {
                return;
            }
            // Passing "reconnect" makes disconnectVPN skip its broadcast to the main screen, so a
            // retry does not show up as a disconnect.
            disconnectVPN("reconnect");
            connectVPN();
            // The count goes up after connectVPN has started, so calls made at counts 0, 1 and 2
            // retry, and a fourth call sees 3 and reports CONNECTION_REFUSED.
            reconnectCount++;
        }else{
            sendMessageToMain("Failed to connect , Please try again",Constants.CONNECTION_REFUSED,mServerAddress);
        }
    }

    /**
     * Tears down in this order: cancel the handshake, interrupt both threads, disconnect the
     * tunnel, log the reason, broadcast a status for that reason, close the tunnel, mark the
     * database as disconnected and remove the notification. Each step that can throw has its own
     * catch, so one failure does not stop the steps after it.
     */
    public void disconnectVPN(String from){
        if(handshakeChannel!=null) {
            handshakeChannel.cancel();
        }
        // Clearing the flag here lets the sendMessageToMain calls below release the wake lock,
        // because that method changes the lock only when isCanceled is false.
        isCanceled = false;
        if(thread!=null){
            thread.interrupt();
        }
        if (mThread != null) {
            mThread.interrupt();
        }
             try {
                 abstractTunnel.disconnect(from);
             }catch (Exception e){
                 e.printStackTrace();
             }
        JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Disconnect_from",from);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                SessionLogUtils.insertSessionDetails(jsonObject,VoVpnService.this,false);
            }catch (Exception e){
                e.printStackTrace();
            }
        try {
            // Maps the reason to a code. For example, "timeout" gives CONNECTION_TIMED_OUT, "No
            // Connection" gives TUNNEL_FAILED, and "user" or any other string falls through to
            // CONNECTION_CLOSED.
            if(!from.equals("reconnect")) {
                if (from.equals("internal")) {
                    Log.d("Disconnect ", "From intenal Broadcast sended to foreground");
                    sendMessageToMain("VPN closed successfully.", Constants.CONNECTION_DISCONNECTED, mServerAddress);
                } else if (from.equals("timeout")) {
                    sendMessageToMain("Failed to connect , Please try again", Constants.CONNECTION_TIMED_OUT, mServerAddress);
                } else if (from.equals("No Connection")) {
                    sendMessageToMain("VPN connection disconnected.", Constants.TUNNEL_FAILED, mServerAddress);
                }else if (from.equals("Closed by another connection")) {
                    sendMessageToMain("VPN disconnected by another connection.", Constants.TUNNEL_FAILED, mServerAddress);
                } else {
                    sendMessageToMain("VPN closed successfully.", Constants.CONNECTION_CLOSED, mServerAddress);
                }
            }
        }catch (Exception e){
            // A null reason throws in equals(), and this catch then sends CONNECTION_CLOSED.
            sendMessageToMain("VPN closed successfully.", Constants.CONNECTION_CLOSED, mServerAddress);
            e.printStackTrace();
        }
            try {
                    abstractTunnel.close();
            }catch (Exception e){
                    e.printStackTrace();
            }
        dbHelper=new DBHelper(VoVpnService.this);
           // Writes 0 as the stored connection state, which onTaskRemoved and the network receiver
           // later read through getConnection().
           dbHelper.updateConnection(0);
        clearNotify();
    }
    public void disconnectVPN(){
          // Uses "internal", so callers of this form broadcast CONNECTION_DISCONNECTED.
          disconnectVPN("internal");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to the same mBind stub, so they all share this service's state.
        return mBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Constants.ENABLE_LOGGER = BuildConfig.log;
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is not read.
        return START_STICKY;
    }

    public void connectVPN(){
        try{
            // Interrupts any earlier handshake thread before a new one replaces it in the field.
            if(thread!=null) {
                thread.interrupt();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        DBHelper helper=new DBHelper(this);
        Map<String,String> conn = helper.getConnectionDetails();
        // If no details are stored, or "ip" or "key" is missing, the method returns without a
        // broadcast or notification.
        if(conn!=null) {
            if (conn.containsKey("ip") && conn.containsKey("key")) {
                mServerAddress = conn.get("ip").split(":")[0];
                mServerPort = "443";
                // The secret length equals the byte length of the trimmed key string in the
                // platform default charset.
                mSharedSecret = conn.get("key").trim().getBytes();
                // The stored network string is split on commas, so "a,b" becomes ["a","b"], and
                // that array is passed to the handshake.
                final String[] protocol=helper.getNetwork().split(",");
                mSpeed = new InternetSpeed(this);
                notificationHelper=new NotificationHelper(this);
                final String pin=helper.getPin();
                getSharedPreferences(Constants.PREF_VPN,
                        Context.MODE_MULTI_PROCESS);
                try {
                    SessionLogUtils.insertVPNRequestDetails(this,pin,"{\"Connection\",\"new\"}",mServerAddress,helper.getNetwork());
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(Constants.ENABLE_LOGGER) {
                    Log.d("Hand Shake Networks", Arrays.toString(protocol));
                }
                // If a cancel came in before this point, no thread starts, and the flag is cleared
                // so that this cancel is used up.
                if(!isCanceled) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The handshake is built inside the worker thread, so the work its
                            // constructor does runs off the caller's thread.
                            handshakeChannel = new HandshakeChannel(mServerAddress, mSharedSecret, VoVpnService.this, VoVpnService.this, true, protocol, pin);
                            if (mThread != null) {
                                mThread.interrupt();
                            }
                            // The tunnel thread starts only if abstractTunnel is non-null once the
                            // constructor returns. The cast means the tunnel object must implement
                            // Runnable, or a ClassCastException is thrown here.
                            if (abstractTunnel != null) {
                                mThread = new Thread((Runnable) abstractTunnel, "Vo-Vpn-Thread");
                                mThread.start();
                            }
                        }
                    });
                    thread.start();
                    // Relies on notificationHelper, which is created earlier in this method.
                    updateForegroundNotification(12345,"Connecting...",false);
                }else {
                    isCanceled =false;
                }
            }
        }
    }

    /**
     * Reverses the string and keeps the first seven characters, so "abcdefghij" gives "jihgfed".
     * Inputs shorter than seven characters throw StringIndexOutOfBoundsException.
     */
    public String reverseAndTruncate(String str){
        return new StringBuilder().append(str).reverse().substring(0,7);
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver registration made in onCreate, then stops the tunnel thread, the
        // timer, the wake lock and the tunnel.
        unregisterReceiver(networkChangeReceiver);
        if (mThread != null) {
            mThread.interrupt();
        }
        timer.cancel();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (abstractTunnel != null) {
            abstractTunnel.close();
        }
    }

    public void updateForegroundNotification(final int notificationId, String desc, boolean isConnected) {
        // notificationId is ignored. notificationHelper is only created in connectVPN, so a call
        // before the first connectVPN throws a NullPointerException.
        notificationHelper.updateNotification(desc,"",isConnected);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Reads the stored connection state before the static SSHTunnel teardown, whose errors are
        // swallowed.
        dbHelper=new DBHelper(this);
        boolean connected=dbHelper.getConnection();
        try{
            SSHTunnel.disconnect();
        }catch (Exception e){
        }
        if(connected){
           isVpnConnected();
       }
      super.onTaskRemoved(rootIntent);
    }

    /**
     * Collects the names of interfaces that are up and reports whether "tun0" is among them. If
     * listing fails partway, the check uses only the names gathered so far, which may be none.
     */
    public boolean isVpnConnected() {
        List<String> networkList = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()){
                    networkList.add(networkInterface.getName());
                }
            }
        }
        catch (Exception e) {
            if(Constants.ENABLE_LOGGER)
                Log.e("vpn","isVpnUsing Network List didn't received");
        }

        if(Constants.ENABLE_LOGGER)
            Log.d("is vpn connected",networkList.contains("tun0")+"<-------------->");

        return networkList.contains("tun0");
    }

    /**
     * stopForeground(true) removes the foreground notification. stopSelf(12345) stops the service
     * only if 12345 was the most recent start id. The final cancel clears notification 12345 even
     * if it was posted outside the foreground state.
     */
    public void clearNotify(){
        try {
            stopForeground(true);
            stopForeground(false);
            stopSelf(12345);
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(12345);
        }catch (Exception e){
            if(Constants.ENABLE_LOGGER)
                Log.e("service","clearNotify"+e.getMessage());

        }

    }

    /**
     * The broadcast is always sent, but the notification and wake lock change only when isCanceled
     * is false.
     */
    public void sendMessageToMain(String message,int code,String ip){
        Intent intent = new Intent();
        intent.setAction("com.nice.plus.vpnconnectionReceiver");
        intent.putExtra(Constants.REASON,message);
        Log.e("code","---------------"+code+"     "+message);
        intent.putExtra(Constants.CODE,code);
        if(!isCanceled) {
            // On success the notification changes to "Connected", and a partial wake lock is
            // created and acquired once, only while none is stored.
            if (code == Constants.CONNECTION_SUCCESS) {
                updateForegroundNotification(12345, "Connected", true);
                try {
                    if (wakeLock == null) {
                        //noinspection deprecation
                        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(wakeLockVal, "app:vovpnservice");
                        // With reference counting off, one release() frees the lock no matter how
                        // often acquire() was called.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire();
                        if (Constants.ENABLE_LOGGER)
                            Log.i(TAG, "wakeLock.acquire() called ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (code == Constants.CONNECTION_DISCONNECTED || code == Constants.CONNECTION_CLOSED || code == Constants.CONNECTION_TIMED_OUT
                    || code == Constants.TUNNEL_FAILED) {
                try {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        // Setting the field to null lets the next success create and acquire a
                        // fresh lock.
                        wakeLock = null;
                    }
                    if (Constants.ENABLE_LOGGER)
                        Log.i(TAG, " wakeLock.release() called ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Download and upload share one broadcast action and are told apart by the SPEED_TYPE extra.
     */
    public void sendDownloadToMain(long byteIn){
        Intent intent = new Intent();
        intent.setAction("com.nice.plus.vpnconnectionLengthReceiver");
        intent.putExtra(Constants.SPEED_TYPE, Constants.DOWNLOAD);
        sendMessage(intent, byteIn);
    }
    public void sendUploadToMain(long byteOut){
        Intent intent = new Intent();
        intent.setAction("com.nice.plus.vpnconnectionLengthReceiver");
        intent.putExtra(Constants.SPEED_TYPE,Constants.UPLOAD);
        sendMessage(intent,byteOut);
    }

    /**
     * Broadcasts the speed and unit strings exactly as given, with no formatting.
     */
    private void sendDownloadSpeedToMain(String speed, String units) {
        Intent intent = new Intent();

        intent.setAction("com.nice.plus.vpninternetSpeedReceiver");

        intent.putExtra("speed", speed);

        intent.putExtra("unit", units);

        sendBroadcast(intent);
    }

    /**
     * Uses decimal thresholds. For example, 1,500,000 bytes gives 1.5 and " MB", so "1.5";
     * 250,000,000 gives 250 MB, shown as "250" because values of 100 or more are whole numbers;
     * 999 bytes gives 0.999 KB, shown as "0" because KB is always cut to a whole number.
     */
    public void sendMessage(Intent intent, long byteIn){
        float result = 0;
        if (byteIn >= 1000000000) {
//            # Gigabyte String
            result = (float) byteIn / 1000000000;
            mUnits = " GB";
        } else if (byteIn >= 1000000) {
//            # Megabyte String
            result = (float) byteIn / 1000000;
            mUnits = " MB";
        } else {
//            # Kilobyte String
            result = (float) byteIn / 1000;
            mUnits = " KB";
        }

        // mUnits and mDownloadSpeedOutput are overwritten on every call, whether download or
        // upload.
        if (mUnits.equals(" KB") || result >= 100) {
            mDownloadSpeedOutput = Integer.toString((int)result);
        } else {
            mDownloadSpeedOutput = String.format(Locale.US, "%.1f", result);
        }
        intent.putExtra(Constants.LENGTH_SIZE, mDownloadSpeedOutput);
        intent.putExtra(Constants.LENGTH_UNIT, mUnits);
        sendBroadcast(intent);
    }

    public String getServerAddress(){
        return mServerAddress;
    }
    private boolean isRunning = false;
    /**
     * Acts only when there is no active network at all. It then tears down a connection that the
     * database still records as up.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetwork = cm!=null?cm.getActiveNetworkInfo():null;
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                    }
                } else {
                    if(dbHelper==null){
                        // Created lazily because the receiver can fire before any method has set
                        // dbHelper.
                        dbHelper = new DBHelper(context);
                    }
                    boolean connected=dbHelper.getConnection();
                    if (connected) {
                        try{
                            if(Constants.ENABLE_LOGGER){
                                Log.i("val","nw change");
                            }
                            // "internal" makes disconnectVPN broadcast CONNECTION_DISCONNECTED,
                            // and the connection state is written as 0 again right after.
                            disconnectVPN("internal");
                        }
                        catch (Exception e){

                        }
                        dbHelper.updateConnection(0);
                    }

                }
        }

    };
    private long mLastRxBytes = 0, mLastTxBytes = 0, mLastTime = 0;
    VPNProcessIface.Stub mBind = new VPNProcessIface.Stub() {
        @Override
        public void connect() throws RemoteException {
            // A fresh user connect resets the retry budget and the reconnect and cancel flags
            // before anything else runs.
            VoVpnService.reconnectCount=0;
            isReconnect=false;
            isCanceled = false;
            // AbstractTunnel.isConnected is a static flag. When it is set, the call reports code
            // 502 with an empty address and does not start a handshake.
            if(!AbstractTunnel.isConnected) {
                Log.e("coonection","connect");
                connectVPN();
            }else {
                sendMessageToMain("Already Connected", 502,"");
            }
        }

        @Override
        public void disconnect() throws RemoteException {
            // Runs the teardown on a new thread so the binder call returns without waiting for it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    disconnectVPN("user");
                }
            });
            thread.start();
        }

        @Override
        public void cancel() throws RemoteException {
            // isCanceled is set first, so connectVPN, reconnect() and sendMessageToMain see the
            // cancel while teardown is in progress.
            isCanceled = true;
            // Setting the count to 3 makes any later reconnect() call report CONNECTION_REFUSED
            // instead of retrying.
            VoVpnService.reconnectCount=3;
            if(handshakeChannel !=null){
                handshakeChannel.cancel();
            }
            isCanceled = true;
            if(thread!=null){
                thread.interrupt();
            }
            if (mThread != null) {
                mThread.interrupt();
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Disconnect_from","User Cancel");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                SessionLogUtils.insertSessionDetails(jsonObject,VoVpnService.this,false);
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                abstractTunnel.disconnect("user");
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                abstractTunnel.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            dbHelper=new DBHelper(VoVpnService.this);
            dbHelper.updateConnection(0);
            clearNotify();
            // sendMessageToMain broadcasts regardless of isCanceled, so clients still receive
            // CONNECTION_CLOSED here.
            sendMessageToMain("VPN closed successfully.", Constants.CONNECTION_CLOSED, mServerAddress);
        }

        @Override
        public boolean isConnected() throws RemoteException {
            // Reports the same static flag that connect() checks.
            return AbstractTunnel.isConnected;
        }
    };

}
