/*
 * Splash entry point that fills global state in Constants and the default preferences, then opens
 * HomeActivity. If a "tun0" interface is up and DBHelper reports a connection, it goes straight
 * on. Otherwise it schedules background work unless the "work_status" preference is set, and
 * starts four single-shot Firebase Realtime Database reads plus a LokiHelper parse. It then writes
 * first-run defaults and opens HomeActivity after a two-second timer. The database reads complete
 * asynchronously and may land after this activity has finished, which is why they write through
 * the application context. The permission-result path reads the stored pin and either opens
 * HomeActivity or calls validate, which also ends there.
 */
package com.valtavo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.LokiHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Name passed to VPNUtils.scheduleWork to identify the scheduled background work.
     */
    private static final String TAG_MY_WORK = "com.nice.plus.vpn.vpn_worker";
    Dialog dialog;
    /**
     * Delay in milliseconds before the timer moves on to HomeActivity.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 2000;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    DBHelper dbHelper;

    /**
     * Loaded from the "work_status" preference; when it is true, onCreate does not schedule the
     * background work again.
     */
    boolean workStatus = false;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the application as the global context, which outlives this splash activity.
        Constants.APPLICATION_CONTEXT = getApplicationContext();

        setContentView(R.layout.activity_splash_screen);

        // Firebase must be initialised before FirebaseDatabase.getInstance() below.
        FirebaseApp.initializeApp(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Stored in Constants so that other classes share this one database instance.
        Constants.FIREBASE_DATABASE = FirebaseDatabase.getInstance();

        workStatus = PrefUtil.getBooleanPreference(getApplicationContext(), "work_status", false);

        // From here on BuildConfig.log decides whether every Log call guarded by
        // Constants.ENABLE_LOGGER runs.
        Constants.ENABLE_LOGGER = BuildConfig.log;
        dbHelper = new DBHelper(this);

        // Because && short-circuits, the database connection flag is read only when a tun0
        // interface is up.
        if (isVpnConnected() && dbHelper.getConnection()) {
            Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(mainIntent);
            // finish removes the splash from the back stack, so Back in HomeActivity does not
            // return here.
            finish();

        } else {
            try {
                // Scheduling errors are ignored so the splash still reaches HomeActivity.
                if (!workStatus)
                    VPNUtils.scheduleWork(TAG_MY_WORK, this);
            } catch (Exception ex) {
                // Ignore scheduling failures
            }

            // Returns at once; the listeners it registers fill preferences and Constants later.
            getFireBaseData();

            // "mode_one" is written only when no connection type is stored, so an existing choice
            // survives.
            if (!preferences.contains(Constants.PREF_CONNECTION_TYPE)) {
                editor.putString(Constants.PREF_CONNECTION_TYPE, "mode_one");
                editor.apply();
            }

            // A missing PREF_FIRST marks the first launch; the key is then written as false. The
            // in-memory default app list set here is replaced if the allowed_apps read completes
            // later. The two notification defaults are written only on this first launch.
            if (!preferences.contains(Constants.PREF_FIRST)) {
                editor.putBoolean(Constants.PREF_FIRST, false);
                Constants.ALLOWED_APPS_LIST = Constants.getDefaultAllowedAppsList();
                editor.apply();
                if (!preferences.contains(Constants.PREF_NOTIFICATION_PRIORITY)) {
                    editor.putString(Constants.PREF_NOTIFICATION_PRIORITY, "max");
                    editor.apply();
                }
                if (!preferences.contains(Constants.PREF_NOTIFICATION_LOCK_SCREEN)) {
                    editor.putBoolean(Constants.PREF_NOTIFICATION_LOCK_SCREEN, true);
                    editor.apply();
                }
            }

            // A TimerTask runs on the Timer's own background thread, so startActivity and finish
            // are called from that thread, not the UI thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            };
            timer = new Timer();
            timer.schedule(task, SPLASH_DISPLAY_LENGTH);
        }

    }

    /**
     * Ends the timer's thread, and with it a move to HomeActivity that has not run yet.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer stays null when onCreate took the already-connected branch, so there is nothing to
        // cancel.
        if (timer != null)
            timer.cancel();
    }

    private void getFireBaseData() {
        // A non-null fail_safe value is stored under "PREF_SM_DNS_FAILSAFE"; a missing node leaves
        // the stored value unchanged.
        Constants.FAIL_SAFE_URL_REFERENCE = Constants.FIREBASE_DATABASE.getReference("fail_safe");
        // A single-value listener fires once and then detaches, so later changes on the server are
        // not seen this session.
        Constants.FAIL_SAFE_URL_REFERENCE.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() && snapshot.getValue() != null) {
                    String failSafeUrl = snapshot.getValue(String.class);
                    PrefUtil.setStringPreference(getApplicationContext(), "PREF_SM_DNS_FAILSAFE", failSafeUrl);
                if (Constants.ENABLE_LOGGER) {
                        Log.i("Fail Safe", "--->" + failSafeUrl);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (Constants.ENABLE_LOGGER) {
                    Log.e("Firebase Database", "Failed to read value.", databaseError.toException());
                }
            }
        });

        Constants.ALLOWED_APPS_REFERENCE = Constants.FIREBASE_DATABASE.getReference("allowed_apps");
        Constants.ALLOWED_APPS_REFERENCE.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The list is replaced before it is filled, so on success it holds exactly the
                // remote children in order. A missing or empty node yields an empty list, which
                // also replaces the first-launch default.
                Constants.ALLOWED_APPS_LIST = new ArrayList<>();

                for (DataSnapshot item : snapshot.getChildren()) {
                    String allowedApp = item.getValue(String.class);
                    Constants.ALLOWED_APPS_LIST.add(allowedApp);
                }
                if (Constants.ENABLE_LOGGER) {
                    // The list is wrapped in a one-element array only to produce a printable
                    // string for the log.
                    Log.i("allowed Apps", Arrays.toString(new List[]{Constants.ALLOWED_APPS_LIST}));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

                if (Constants.ENABLE_LOGGER) {
                    Log.e("Firebase Database", "Failed to read value.", databaseError.toException());
                }
            }
        });

        // The fail_safe_udp value goes to PREF_BG_IIP; unlike the other references, this one is
        // not kept in Constants.
        DatabaseReference failSafeUdpIpReference = Constants.FIREBASE_DATABASE.getReference("fail_safe_udp");
        failSafeUdpIpReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() && snapshot.getValue() != null) {
                    String failSafeUdpIp = snapshot.getValue(String.class);
                    PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_BG_IIP, failSafeUdpIp);
                    if (Constants.ENABLE_LOGGER) {
                        Log.i("Fail Safe UDP", "--->" + failSafeUdpIp);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if (Constants.ENABLE_LOGGER) {
                    Log.e("Firebase Database", "Failed to read value.", databaseError.toException());
                }
            }
        });
        Constants.UPDATE_VERSION_REFERENCE = Constants.FIREBASE_DATABASE.getReference("loki_vpn_ver");
        Constants.UPDATE_VERSION_REFERENCE.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue returns null when the node is absent, and the stored PREF_UPDATE_VER is
                // then left as it was.
                Integer updateVer = snapshot.getValue(Integer.class);
                if (updateVer == null) {
                    return;
                }
                if (Constants.ENABLE_LOGGER) {
                    Log.i("Update Version", "--->" + updateVer);
                }
                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, updateVer);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (Constants.ENABLE_LOGGER) {
                    Log.e("Firebase Database", "Failed to read value.", error.toException());
                }
            }
        });
        // Runs on this thread with the stored pin while the four reads above are still pending, so
        // it does not see their results.
        new LokiHelper().parseFirebaseData(dbHelper.getPin(), getApplicationContext());
    }

    /**
     * Runs pin validation off the UI thread while a separate thread looks up the NAT address at the
     * same time. Both outcomes open HomeActivity.
     */
    private void validate(String pin) {
        try {
            // The outer thread does the blocking pin request; the inner thread stores the NAT
            // address under "pref_last_nat" on its own, and a failure there is only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PrefUtil.setStringPreference(getApplicationContext(), "pref_last_nat", VPNUtils.getNatIp());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Register request type with the user-reset reason; the returned code is
                    // compared with "0" on the UI thread below.
                    final String code = VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);
                    final String connectionStatus = VPNHelper.checkNetworkStatus(getApplicationContext());
                    // The network type is recorded as a ConnectivityManager constant; any status
                    // other than data or Wi-Fi leaves the preference unchanged.
                    if (connectionStatus.equals(Constants.CONNECTED_TO_DATA))
                        PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);
                    else if (connectionStatus.equals(Constants.CONNECTED_TO_WIFI))
                        PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
                    // Navigation is posted back to the UI thread, since the work above ran on a
                    // background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (code.equals("0")) {
                                Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(mainIntent);
                                finish();
                            } else {
                                Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(mainIntent);
                                finish();
                            }
                        }
                    });


                }
            }).start();
        } catch (Exception ex) {
            // This catch covers only creating and starting the thread; exceptions thrown inside
            // the threads do not reach it.
            ex.printStackTrace();
            Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The map is pre-filled with READ_PHONE_STATE as granted, so results that leave this
        // permission out still take the granted branch. Example: a result listing only another
        // permission keeps READ_PHONE_STATE at PERMISSION_GRANTED.
        Map<String, Integer> perms = new HashMap<>();
        // Initialize the map with the phone state permission
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        if (Constants.ENABLE_LOGGER) {
            Log.v("App Permission", "PhoneState  services permission granted" + grantResults.length + " |" + grantResults.toString() + " | " + permissions.toString());
        }
        // Empty results, as when the request is interrupted, skip all navigation; only the
        // superclass call runs.
        if (grantResults.length > 0) {
            // Fill with actual results from user
            for (int i = 0; i < permissions.length; i++) {
                // Pairs each permission with the result at the same index, which relies on both
                // arrays having the same length.
                perms.put(permissions[i], grantResults[i]);
            }
            // Check for READ_PHONE_STATE
            if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The pin is read from the database off the UI thread; HomeActivity is started
                    // from that background thread too.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (dbHelper == null) {
                                dbHelper = new DBHelper(getApplicationContext());
                            }
                            String pin = dbHelper.getPin();
                            // An empty pin skips validation and opens HomeActivity at once;
                            // otherwise validate starts its own threads.
                            if (pin.equals("")) {
                                Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(mainIntent);
                                finish();
                            } else {
                                validate(pin);
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This check is inverted relative to the granted branch: a null
                            // dbHelper stays null and getPin throws.
                            if (dbHelper != null) {
                                dbHelper = new DBHelper(getApplicationContext());
                            }
                            String pin = dbHelper.getPin();
                            if (pin.equals("")) {
                                Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(mainIntent);
                                finish();
                            } else {
                                validate(pin);
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The same listener handles both OK and Cancel, so it must use its which argument to tell them
     * apart.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SplashScreenActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Collects the names of all interfaces that are up and reports true only if one is named
     * "tun0". If enumeration fails, the list stays empty or partial and the result is false,
     * unless tun0 was already added.
     */
    public boolean isVpnConnected() {

        List<String> interfaceList = new ArrayList<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp())
                    interfaceList.add(intf.getName());
            }
        } catch (Exception ex) {
            if (Constants.ENABLE_LOGGER) {
                Log.d("vpn", "isVpnUsing Network List didn't received");
            }
        }

        if (Constants.ENABLE_LOGGER) {
            Log.d("is vpn connected", interfaceList.contains("tun0") + "<-------------->");
        }
        return interfaceList.contains("tun0");
    }

}
