/*
 * Runs the main VPN screen. It binds to VoVpnService through the VPNProcessIface binder, gets VPN
 * consent with VpnService.prepare, and starts a connect or a disconnect from one button handler.
 * Results come back as broadcasts carrying a code extra. These switch the layout, start or stop
 * the session Chronometer, and start or stop a once-per-second traffic sampler posted on a
 * Handler. Voucher validity is read from DBHelper, refreshed on background threads through
 * VPNHelper, and written to the views through runOnUiThread. A network-change receiver re-checks
 * the public NAT address and the voucher when the active link type changes.
 */
package com.valtavo.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Notification.InternetSpeed;
import com.valtavo.app.Utility.DialogHelper;
import com.valtavo.app.Utility.LokiHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;
import com.valtavo.app.Utility.keyguard.KeyguardWrapper;
import com.valtavo.app.VPN.PacketLogHelper;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.lite.VPNProcessIface;

import java.util.Date;
import java.util.Locale;

public class HomeActivity extends AppCompatActivity {
    private static String TAG = HomeActivity.class.getName();
    TextView down;
    TextView voucher;
    TextView connectStatus;
    TextView planValidity;
    TextView status;
    Chronometer sessionTime;
    NavigationView navigationView;
    TextView up;
    /**
     * Binder proxy to the VPN service, assigned in onServiceConnected and null before that; the
     * connect, disconnect and state checks all go through it.
     */
    VPNProcessIface vpnProcessIface;
    /**
     * Last state read from the service by checkIsConnected.
     */
    boolean isConnected;
    CircularProgressButton circularProgressButton;
    CircularProgressButton disconnect;
    Intent vpnService;
    HomeActivity homeActivity;
    DBHelper dbHelper;
    /**
     * Consent intent from VpnService.prepare, null when consent is already held; reassigned on
     * every connect attempt.
     */
    Intent vpnIntent = null;
    DialogHelper dialogHelper;

    /**
     * Voucher code from DBHelper; must be non-null for the equals checks. An empty value or one
     * starting with "999" makes the validity line show "No Coupon present".
     */
    String pin;
    boolean isTrailEnabled;
    /**
     * Makes the first onResume after creation skip the background revalidation, because onCreate
     * has just started one.
     */
    boolean isFirst = true;
    /**
     * A CONNECTIVITY_ACTION receiver gets the current sticky state as soon as it is registered, so
     * the first delivery is dropped and only later changes are acted on.
     */
    boolean isFirstNetwork = true;
    private static final int REQUEST_LOCATION = 1;
    /**
     * Tells onActivityResult that consent was asked for by the connect button, unlike request code
     * 0 used at start-up, so only this code goes on to connect.
     */
    private static final int REQUEST_CONNECT = 2;

    /**
     * Posts to the UI thread, so it can be called from worker threads.
     */
    private void showSnackBar(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_land);
        homeActivity = this;
        circularProgressButton = findViewById(R.id.ciecleProgressButton);
        disconnect = findViewById(R.id.disconnect);
        // Both buttons share one handler, which chooses connect or disconnect from the service
        // state, not from which button was pressed.
        circularProgressButton.setOnClickListener(this::connect);
        disconnect.setOnClickListener(this::connect);
        connectStatus = findViewById(R.id.connect_status);
        sessionTime = findViewById(R.id.timer);
        voucher = findViewById(R.id.voucher);
        up = findViewById(R.id.up);
        down = findViewById(R.id.down);
        status = findViewById(R.id.status);
        dbHelper = new DBHelper(getApplicationContext());
        planValidity = findViewById(R.id.validity);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            navigationMenuClick(item.getItemId());
            return true;
        });
        TextView version = findViewById(R.id.version);
        version.setText("1.0.3");
        try {
            // prepare returns null when this app already holds VPN consent. In that case
            // onActivityResult is called directly with RESULT_OK, so the service is started the
            // same way as after the user agrees. Code 0 is not REQUEST_CONNECT, so no connect
            // begins.
            vpnIntent = VpnService.prepare(this);
            vpnService = new Intent(this, VoVpnService.class);
            // Binding is asynchronous: vpnProcessIface stays null until onServiceConnected runs
            // later on the main thread. BIND_AUTO_CREATE creates the service if needed.
            bindService(vpnService, serviceConnection, Context.BIND_AUTO_CREATE);
            if (vpnIntent != null) {
                startActivityForResult(vpnIntent, 0);
            } else {
                onActivityResult(0, RESULT_OK, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, connectionReceiver, new IntentFilter("com.nice.plus.vpnconnectionReceiver"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Both receivers are unregistered in exit(), or in onDestroy() when the activity is left
        // any other way.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        pin = dbHelper.getPin();
        isTrailEnabled = false;
        // Only a real voucher (non-empty, not "999…") triggers a network revalidation. The screen
        // is filled from stored validity now and filled again when the worker thread finishes.
        if (!pin.equals("") && !pin.startsWith("999")) {
            checkValidity(pin);
            updateValidityOnScreen(false, dbHelper.getValidity());
        } else {
            if (isTrailEnabled) {
                checkTrail();
            } else {
                updateValidityOnScreen(false, dbHelper.getValidity());
            }
        }
        mSpeed = new InternetSpeed(getApplicationContext());
        if (!PrefUtil.getBooleanPreference(getApplicationContext(), "PREF_IS_LOC_PERMISSION_ASKED", false)) {
            PrefUtil.setBooleanPreference(getApplicationContext(), "PREF_IS_LOC_PERMISSION_ASKED", true);
        }

        // One FirebaseDatabase instance is kept per process in Constants and reused by onResume
        // for goOnline.
        if (Constants.FIREBASE_DATABASE == null)
            Constants.FIREBASE_DATABASE = FirebaseDatabase.getInstance();
        // The stored update level defaults to 1 when never written; askUpdate shows its dialog
        // only when the level is above 6.
        askUpdate(PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, 1));
        checkIsLogAvailable();

    }

    /**
     * Sends stored packet logs on a new thread only when the service reports no active tunnel. If
     * vpnProcessIface is still null, the exception is caught here and nothing is sent. Called from
     * onCreate, onPause and onDestroy.
     */
    private void checkIsLogAvailable() {
        try {
            if (!vpnProcessIface.isConnected()) {
                PacketLogHelper packetLogHelper = new PacketLogHelper(getApplicationContext());
                new Thread(packetLogHelper::sendLogs).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * validatePinDetails does network work, so it runs off the UI thread. The stored validity is
     * read only after it returns, so the screen shows the refreshed value.
     */
    private void checkValidity(String pin) {
        new Thread(() -> {
            VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN,
                    Constants.DOH_REASON_USER_RESET);
            updateValidityOnScreen(true, dbHelper.getValidity());
        }).start();
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button just closes it.
     */
    private void requestLocPermission() {
        new AlertDialog.Builder(this)
                .setTitle("Location Permission")
                .setMessage("Loki VPN uses your GPS location for finding you an best route and nearest servers for fastest connections.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * PREF_IS_TRAIL of -1 (never set) or 1 asks VPNHelper again before showing validity, 0 shows
     * the stored validity, and any other value changes nothing on screen.
     */
    private void checkTrail() {
        new Thread(() -> {
            int isTrailChecked = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_IS_TRAIL, -1);
            if ((isTrailChecked == -1) || isTrailChecked == 1) {
                VPNHelper.checkIsTrailAvail(getApplicationContext());
                updateValidityOnScreen(true, dbHelper.getValidity());
            } else if (isTrailChecked == 0) {
                updateValidityOnScreen(true, dbHelper.getValidity());
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkIsLogAvailable();
    }

    /**
     * Can be called from any thread, since all view work is posted to the UI thread. validity 0
     * gives "Coupon Expired.", any other value gives "<n> Days Remaining" (for example 5 → "5 Days
     * Remaining"). The line is then overwritten when there is no real voucher.
     */
    private void updateValidityOnScreen(boolean isSwich, int validity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (validity == 0)
                    planValidity.setText("Coupon Expired.");
                else
                    planValidity.setText(validity + " Days Remaining");
                if (!pin.equals("") && !pin.startsWith("999")) {
                    // Shows the voucher without its first three characters, e.g. "123456789" →
                    // "456789". A pin of three characters or fewer leaves the voucher view
                    // unchanged.
                    if (pin.length() > 3)
                        voucher.setText(pin.substring(3));
                } else {
                    planValidity.setText("No Coupon present");
                }
            }
        });
    }

    public void connect(View view) {
        try {
            // Blocks repeat taps while a dialog or connect is pending. Clickability comes back
            // through changeScreen or the dialog's No and cancel paths.
            circularProgressButton.setClickable(false);
            // An unbound service (null proxy) is treated like a live connection, so the user gets
            // the disconnect dialog rather than a connect attempt.
            if (vpnProcessIface == null || vpnProcessIface.isConnected()) {
                new AlertDialog.Builder(this)
                        .setTitle("Disconnect")
                        .setMessage("Are you sure to disconnect?")
                        .setPositiveButton("Yes", (dialog, which) -> {
                            try {
                                if (vpnProcessIface != null)
                                    vpnProcessIface.disconnect();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            changeScreen(false);
                        })
                        .setNegativeButton("No", (dialog, which) -> {
                            circularProgressButton.setClickable(true);
                            // No restores the connected layout whenever the service is bound,
                            // whatever the actual tunnel state.
                            changeScreen(vpnProcessIface != null);
                            dialog.dismiss();
                        })
                        .setOnCancelListener(dialog -> circularProgressButton.setClickable(true))
                        .show();
            } else {
                boolean hasInternet = VPNUtils.hasInternetConnection(getApplicationContext());
                if (hasInternet) {
                    int available = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, 1);
                    // An update level above 6 blocks connecting and shows the update dialog again.
                    if (available > 6) {
                        askUpdate(available);
                        changeScreen(false);
                    } else {
                        // Consent is checked again because it can be lost after start-up, for
                        // example when another VPN app has been prepared since.
                        Intent intent = VpnService.prepare(this);
                        vpnIntent = intent;
                        if (intent != null) {
                            // The connect continues in onActivityResult once the user answers.
                            startActivityForResult(vpnIntent, REQUEST_CONNECT);
                        } else {
                            handleConnection(true);
                        }
                    }
                } else {
                    changeScreen(false);
                    showAlertDialog("", "Check your internet connection. ");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread because it reads the database and may validate over the network; every
     * view change inside is posted back with runOnUiThread.
     */
    private void handleConnection(final boolean isConnect) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isConnect) {
                        String pinNumber = dbHelper.getPin();
                        if (!pinNumber.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    circularProgressButton.startAnimation();
                                    connectStatus.setText("Connecting...");
                                }
                            });
                            PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_IS_TRAIL, -1);
                            // With no IP details stored, the pin is validated first so the details
                            // exist before connecting.
                            if (dbHelper.getIpDetails().equals(""))
                                VPNHelper.validatePinDetails(pinNumber, getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN,
                                        Constants.DOH_REASON_USER_RESET);
                            // Validity is read after any validation above, so a freshly expired
                            // voucher (0 or less) is caught here and no connect is made.
                            if (dbHelper.getValidity() > 0) {
                                // Nothing here ends the spinner started above. changeScreen,
                                // called from connectionReceiver for each result code, reverts it.
                                vpnProcessIface.connect();
                            } else {
                                runOnUiThread(() -> {
                                    showAlertDialog("", "Coupon expired, Kindly recharge new code.");
                                    changeScreen(false);
                                });
                            }
                        } else {
                            runOnUiThread(() -> {
                                changeScreen(false);
                                try {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this);
                                    dialog.setMessage("No Voucher available, Add new Voucher to continue");
                                    dialog.setPositiveButton("Okay", (dialog1, which) ->
                                            startActivity(new Intent(getApplicationContext(), AccountsActivity.class)));
                                    dialog.setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss());
                                    AlertDialog alertDialog = dialog.create();
                                    alertDialog.show();
                                    // Dialog buttons exist only after show(), so their styling has
                                    // to come after it.
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                                } catch (Exception e) {
                                }
                            });
                        }
                    } else {
                        vpnProcessIface.disconnect();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Touches views, so it must run on the UI thread. The button is reset on both paths. true
     * shows the connected layout and starts the traffic sampler; false stops the chronometer and
     * sampler and zeroes the speed labels.
     */
    public void changeScreen(boolean flag) {
        circularProgressButton.setEnabled(true);
        circularProgressButton.setClickable(true);
        circularProgressButton.revertAnimation();
        if (flag) {
            status.setText("VPN is ON");
            connectStatus.setText("Connected");
            mHandler.post(mHandlerRunnable);
            disconnect.setVisibility(View.VISIBLE);
            circularProgressButton.revertAnimation();
            circularProgressButton.setVisibility(View.GONE);
        } else {
            status.setText("VPN is OFF");
            sessionTime.stop();
            mHandler.removeCallbacks(mHandlerRunnable);
            connectStatus.setText("Disconnected");
            up.setText("0 kb/s");
            down.setText("0 kb/s");
            disconnect.setVisibility(View.GONE);
            circularProgressButton.setVisibility(View.VISIBLE);
            circularProgressButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.curved_button_corner_red));
        }
    }

    /**
     * Brings the screen and the stored connection flag in line with the service; called once the
     * binder arrives. When connected, the chronometer restarts from the saved connect time rather
     * than from zero.
     */
    public void checkIsConnected() {
        if (vpnProcessIface != null)
            try {
                isConnected = vpnProcessIface.isConnected();
                changeScreen(isConnected);
                if (isConnected) {
                    dbHelper.updateConnection(1);
                    callKeyguardMgr();
                    sessionTime.setVisibility(View.VISIBLE);
                    // Chronometer base is set back by the elapsed seconds: connected 90 s ago
                    // gives base = now − 90000 ms, so it shows 01:30.
                    sessionTime.setBase(SystemClock.elapsedRealtime() - calculateTime() * 1000);
                    sessionTime.start();
                } else {
                    dbHelper.updateConnection(0);
                    NotificationManager notifManager
                            = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // With no tunnel, every notification posted by this app is cleared.
                    notifManager.cancelAll();
                    sessionTime.setBase(SystemClock.elapsedRealtime());
                    sessionTime.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns whole seconds between the CONNECTED_TIME preference (epoch millis written on
     * CONNECTION_SUCCESS) and now, as an absolute value. Example: stored 1,000,000 and now
     * 1,090,500 gives −90,500/1000 = −90 (truncated toward zero), flipped to 90. A missing
     * preference gives 0, and an unparseable one throws, is caught, and also gives 0.
     */
    public long calculateTime() {
        long result = 0;
        try {
            String time = PrefUtil.getStringPreference(getApplicationContext(), Constants.CONNECTED_TIME);
            if (time != null) {
                Date d1 = new Date(Long.parseLong(time));
                Date d2 = new Date(System.currentTimeMillis());
                result = (d1.getTime() - d2.getTime()) / 1000;
                if (result < 0)
                    result = (result * -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Doubles as a once-only guard: it is assigned before lock() runs, so lock and the Wi-Fi lock
     * are tried at most once per activity, even if lock() throws.
     */
    private KeyguardWrapper keyguardManager;

    private void callKeyguardMgr() {
        try {
            if (keyguardManager == null) {
                keyguardManager = KeyguardWrapper.getKeyguardManager(this);
                keyguardManager.lock();
                VPNUtils.wifiLock(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread; the public-address lookups are moved to worker threads.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context c, final Intent intent) {
            Log.e("networkChangeReceiver", "networkChangeReceiver");
            if (isFirstNetwork) {
                isFirstNetwork = false;
                return;
            }
            ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            boolean isWifiOrMobile = false;
            if (activeNetwork != null) {
                // Only Wi-Fi and mobile links go further. No active network, or any other type, is
                // ignored.
                isWifiOrMobile = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) || (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            }
            if (isWifiOrMobile) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Compares with the last stored link type. The default 0 equals
                        // TYPE_MOBILE, so when nothing is stored a mobile link counts as
                        // unchanged.
                        if (activeNetwork.getType() == PrefUtil.getIntegerPreference(getApplicationContext(),
                                Constants.PREF_LAST_NETWORK_TYPE, 0)) {
                            try {
                                //get new pub ip
                                String newip = VPNUtils.getNatIp(getApplicationContext());
                                String oldip = PrefUtil.getStringPreference(getApplicationContext(), "pref_last_nat");
                                // On the same link type, address info is refreshed only when the
                                // public NAT address differs from the one saved before.
                                if (!newip.equals(oldip)) {
                                    //ip changed send packet
                                    PrefUtil.setStringPreference(getApplicationContext(), "pref_last_nat", newip);
                                    VPNUtils.getIpInfo(getApplicationContext());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On a changed link type, the NAT address and address info are fetched
                            // unconditionally, the new type is stored, and the voucher is
                            // revalidated on yet another thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //get new pub ip
                                    try {
                                        String newip = VPNUtils.getNatIp(getApplicationContext());
                                        PrefUtil.setStringPreference(getApplicationContext(), "pref_last_nat", newip);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        VPNUtils.getIpInfo(getApplicationContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, activeNetwork.getType());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Reassigns the shared pin field from a worker thread;
                                        // updateValidityOnScreen reads it later on the UI thread.
                                        pin = dbHelper.getPin();
                                        isTrailEnabled = false;
                                        if (!pin.equals("") && !pin.startsWith("999")) {
                                            checkValidity(pin);
                                            updateValidityOnScreen(false, dbHelper.getValidity());
                                        } else {
                                            if (isTrailEnabled) {
                                                checkTrail();
                                            } else {
                                                updateValidityOnScreen(false, dbHelper.getValidity());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }).start();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // AccountsActivity sets this static flag; this method does not clear it, so the reload
        // repeats on every resume while it stays set.
        if (AccountsActivity.isDataChanged) {
            pin = dbHelper.getPin();
            if (!pin.equals("") && !pin.startsWith("999")) {
                updateValidityOnScreen(false, dbHelper.getValidity());
            } else {
                if (isTrailEnabled) {
                    checkTrail();
                } else {
                    updateValidityOnScreen(false, dbHelper.getValidity());
                }
            }
            // goOnline reconnects the shared Firebase instance before getFireBaseData reads from
            // it.
            Constants.FIREBASE_DATABASE.goOnline();
            getFireBaseData();
        }
        // The first resume after creation returns here, because onCreate has already started a
        // validation.
        if (VPNUtils.checkValidity(getApplicationContext())) {
            if (isFirst) {
                isFirst = false;
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pin = dbHelper.getPin();
                    if (!pin.equals("") && !pin.startsWith("999")) {
                        VPNHelper.validatePinDetails(pin, HomeActivity.this, Constants.DOH_REQUEST_TYPE_VPN,
                                Constants.DOH_REASON_USER_RESET);
                        updateValidityOnScreen(false, dbHelper.getValidity());
                    } else {
                        if (isTrailEnabled) {
                            checkTrail();
                        } else {
                            updateValidityOnScreen(false, dbHelper.getValidity());
                        }
                    }
                    Constants.FIREBASE_DATABASE.goOnline();
                    getFireBaseData();
                }
            }).start();
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Turns the raw binder into the AIDL proxy; from here on, connect and disconnect calls
            // reach the service.
            vpnProcessIface = VPNProcessIface.Stub.asInterface(service);
            try {
                boolean isConn = vpnProcessIface.isConnected();
                if (dbHelper == null) {
                    dbHelper = new DBHelper(getApplicationContext());
                }
                if (Constants.ENABLE_LOGGER)
                    Log.d("service binded", "conn" + isConn);
                // Stores the service's state before checkIsConnected updates the screen from that
                // same state.
                dbHelper.updateConnection(isConn ? 1 : 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            checkIsConnected();
            if (Constants.ENABLE_LOGGER)
                Log.i(TAG, "service process interface connected ");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (Constants.ENABLE_LOGGER)
                Log.i(TAG, "service process interface disconnected ");
        }
    };

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // startService runs the service as started, not only bound, so stopping it in exit() takes
        // both unbinding and stopService.
        if (result == RESULT_OK) {
            startService(new Intent(this, VoVpnService.class));
            // Consent asked for by the connect button goes on with that connect.
            if (request == REQUEST_CONNECT)
                handleConnection(true);
        } else if (request == REQUEST_CONNECT) {
            // A refused consent from the connect button puts the button back; a refusal at
            // start-up changes nothing.
            changeScreen(false);
        }
    }

    public void action(View view) {
        startActivity(new Intent(getApplicationContext(), AccountsActivity.class));
    }

    /**
     * The title argument is not used; only the message is shown. Any exception while building or
     * showing the dialog is swallowed, so nothing appears and nothing is logged.
     */
    public void showAlertDialog(String title, String msg) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(msg);
            dialog.setPositiveButton("Okay", (dialog1, which) -> dialog1.dismiss());
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
            Button alertDialogButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alertDialogButton.setTextColor(getResources().getColor(R.color.red));
            alertDialogButton.setAllCaps(false);
        } catch (Exception e) {
        }
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(Constants.REASON);
            // A missing CODE extra becomes -1.
            int code = intent.getIntExtra(Constants.CODE, -1);
            if (dbHelper == null)
                dbHelper = new DBHelper(getApplicationContext());
            if (code == Constants.CONNECTION_SUCCESS) {
                sessionTime.setVisibility(View.VISIBLE);
                // A fresh connection starts the chronometer at zero. The connect time is saved so
                // calculateTime can restore the count after the activity is recreated.
                sessionTime.setBase(SystemClock.elapsedRealtime());
                sessionTime.start();
                dbHelper.updateConnection(1);
                PrefUtil.setStringPreference(getApplicationContext(), Constants.CONNECTED_TIME, String.valueOf(System.currentTimeMillis()));
                changeScreen(true);
            } else if (code == Constants.CONNECTION_REFUSED) {
                try {
                    // A refused connection is torn down in the service as well, and the stored
                    // flag is cleared.
                    vpnProcessIface.disconnect();
                    dbHelper.updateConnection(0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                showAlertDialog("", "VPN connection closed.");
                changeScreen(false);
            } else if (code == Constants.CONNECTION_TIMED_OUT) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Refreshes the saved NAT address so the next network-change
                            // comparison has a current value.
                            String stunIp = VPNUtils.getNatIp();
                            PrefUtil.setStringPreference(getApplicationContext(), "pref_last_nat", stunIp);
                        }
                    }).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A voucher starting with "999" is validated with the IS_TRAIL request
                            // type, any other with the VPN type; both pass the server-timeout
                            // reason.
                            if (dbHelper.getPin().startsWith("999"))
                                VPNHelper.validatePinDetails(dbHelper.getPin(), getApplicationContext(),
                                        Constants.DOH_REQUEST_TYPE_IS_TRAIL, Constants.DOH_REASON_SERVER_TIMEOUT);
                            else
                                VPNHelper.validatePinDetails(dbHelper.getPin(), getApplicationContext(),
                                        Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_SERVER_TIMEOUT);

                            // Records the current link type so networkChangeReceiver compares
                            // later changes with it.
                            String connectedNetworkType = VPNHelper.checkNetworkStatus(getApplicationContext());
                            if (connectedNetworkType.equals(Constants.CONNECTED_TO_DATA)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(),
                                        Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);
                            } else if (connectedNetworkType.equals(Constants.CONNECTED_TO_WIFI)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(),
                                        Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
                            }
                        }
                    }).start();
                    // Shows the REASON extra sent with the broadcast.
                    showAlertDialog("", reason);
                    dbHelper.updateConnection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                changeScreen(false);
            } else if (code == Constants.CONNECTION_CLOSED) {
                // A closed connection only resets the layout, with no dialog.
                changeScreen(false);
            } else if (code == Constants.CONNECTION_DISCONNECTED) {
                if (Constants.ENABLE_LOGGER)
                    Log.d("Disconnected ", "From internal Broadcast Received on foreground");
                showAlertDialog("", reason);
                changeScreen(false);
            } else if (code == Constants.TUNNEL_FAILED) {
                showAlertDialog("", reason);
                changeScreen(false);
            }
        }
    };

    boolean isMenuClicked = false;

    /**
     * Passes the current voucher to LokiHelper, which reads the matching Firebase data.
     */
    private void getFireBaseData() {
        new LokiHelper().parseFirebaseData(dbHelper.getPin(), getApplicationContext());
    }

    private void askUpdate(int avail) {
        // Same threshold as connect: levels up to 6 show nothing.
        if (avail > 6) {
            new AlertDialog.Builder(this)
                    .setTitle("Update")
                    .setMessage("New version of Nice Plus VPN available. Please update and continue.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String appPackageName = getPackageName();
                            try {
                                // Opens the store app's listing first. If no activity handles the
                                // market: scheme, the web listing is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }

                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        checkIsLogAvailable();
        try {
            // Stops the sampler so the Handler no longer reposts it after the activity is gone.
            mHandler.removeCallbacks(mHandlerRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // All three calls share one try, so an exception from an earlier call skips the later
            // ones.
            unregisterReceiver(connectionReceiver);
            unregisterReceiver(networkChangeReceiver);
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void signOut(View view) {
        isMenuClicked = true;
        // Marks the connection as down in the database before asking the service, so the flag is
        // cleared even if disconnect fails.
        dbHelper.updateConnection(0);
        try {
            if (Constants.ENABLE_LOGGER)
                Log.d("Disconnect ", "Sign out");
            vpnProcessIface.disconnect();
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER)
                e.printStackTrace();
        }
        Intent intent = new Intent(getApplicationContext(), AccountsActivity.class);
        // The "from" extra tells AccountsActivity this screen opened it.
        intent.putExtra("from", "main");
        startActivity(intent);
    }

    public void share(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.INVITE_PEOPLE_MESSAGE);
        sendIntent.setType("text/plain");
        // Shows a chooser titled with the app name, so the user always picks the target app.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
    }

    InternetSpeed mSpeed;

    public void navigationMenuClick(int itemId) {
        // Handles only the account, sign-out and exit items; any other id does nothing.
        switch (itemId) {
            case R.id.nav_account_detail: {
                isMenuClicked = true;
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
            case R.id.nav_sign_out:
                signOut(null);
                break;
            case R.id.nav_exit:
                isMenuClicked = true;
                exit();
                break;
        }
    }

    private void exit() {
        // After confirmation: disconnect, unbind, stop the service, unregister both receivers,
        // finish the task, then kill the process. Each step has its own try, so one failure does
        // not skip the rest.
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Do you want to exit ?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (arg0, arg1) -> {
                    try {
                        try {
                            if (Constants.ENABLE_LOGGER)
                                Log.d("Disconnect ", "Called from Exit");
                            vpnProcessIface.disconnect();
                        } catch (Exception e) {
                            try {
                                if (Constants.ENABLE_LOGGER)
                                    e.printStackTrace();
                            } catch (Exception e1) {
                                if (Constants.ENABLE_LOGGER)
                                    Log.e("Exeption", e1.getMessage());
                                return;
                            }
                        }
                        try {
                            // A bound service is not destroyed while a binding made with
                            // BIND_AUTO_CREATE remains, so unbinding comes before stopService.
                            unbindService(serviceConnection);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            stopService(new Intent(HomeActivity.this, VoVpnService.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            unregisterReceiver(connectionReceiver);
                            unregisterReceiver(networkChangeReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Exception e) {
                        if (Constants.ENABLE_LOGGER)
                            Log.e("Exeption", e.getMessage());
                    }
                }).create().show();
    }

    public void openMenu(View view) {
        // Both this menu and the navigation drawer end up in the same exit() and signOut() paths.
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.navigation_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_exit:
                        exit();
                        break;
                    case R.id.nav_sign_out:
                        signOut(null);
                        break;
                }
                return true;
            }
        });
    }

    boolean isRunning = false;
    /**
     * Totals and time from the previous sample; each tick sends the differences to InternetSpeed.
     */
    private long mLastRxBytes = 0;
    private long mLastTxBytes = 0;
    private long mLastTime = 0;
    /**
     * Created while the activity is constructed on the main thread, so the sampler runs on the
     * main looper.
     */
    private final Handler mHandler = new Handler();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("option", "item");
        return super.onOptionsItemSelected(item);
    }

    // Samples total traffic once per second and shows the up/down speed.
    private final Runnable mHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long rxBytes = TrafficStats.getTotalRxBytes();
                long txBytes = TrafficStats.getTotalTxBytes();
                // Per-tick deltas: rx totals of 5,000,000 then 5,250,000 bytes one second apart
                // give 250,000 bytes over about 1000 ms.
                long rxBytesDelta = rxBytes - mLastRxBytes;
                long txBytesDelta = txBytes - mLastTxBytes;
                long nowTime = System.currentTimeMillis();
                long timeInterval = nowTime - mLastTime;
                mLastRxBytes = rxBytes;
                mLastTxBytes = txBytes;
                mLastTime = nowTime;
                mSpeed.calcSpeed(timeInterval, rxBytesDelta, txBytesDelta);
                runOnUiThread(() -> {
                    // Shows the value and unit that calcSpeed left in InternetSpeed's static up
                    // and down fields.
                    up.setText(String.format(Locale.ENGLISH, "%s %s", InternetSpeed.up.speedValue,
                            InternetSpeed.up.speedUnit));
                    down.setText(String.format(Locale.ENGLISH, "%s %s", InternetSpeed.down.speedValue,
                            InternetSpeed.down.speedUnit));
                });
                // Reposts itself every second until changeScreen(false) or onDestroy removes it.
                // An exception earlier in run skips this line, so the sampler stops until the next
                // changeScreen(true).
                mHandler.postDelayed(this, 1000);
            } catch (Exception e) {
            }
        }
    };
}
