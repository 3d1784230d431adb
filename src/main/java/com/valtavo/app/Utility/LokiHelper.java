/*
 * Chooses a Firebase Realtime Database node for a client id and copies the feature flags stored
 * there into shared preferences. parseFirebaseData sends an empty id, or one starting with "999",
 * straight to node "800". For any other id it reads the root once and uses the id's first six
 * characters when that child exists, otherwise "800". getFirebaseData reads the chosen node's
 * string value, strips hyphens, parses it as JSON and stores each flag that is present. It then
 * takes the shared database instance offline. Every read is a one-time asynchronous listener, so
 * the preferences change only after the callbacks fire.
 */
package com.valtavo.app.Utility;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.valtavo.app.Constants;

import org.json.JSONObject;

public class LokiHelper {


    public void parseFirebaseData(String clientId, Context context) {

        // A null clientId throws a NullPointerException here.
        if (clientId.equals("") || clientId.startsWith("999")) {
            getFirebaseData("800", context);
        } else {

            Constants.FIREBASE_DATABASE.getReference().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (clientId.length() > 6) {
                        // For the id "12345678", the child checked is "123456".
                        if (snapshot.hasChild(clientId.substring(0, 6))) {
                            getFirebaseData(clientId.substring(0, 6), context);
                        } else {
                            getFirebaseData("800", context);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // If the root read is cancelled, the default node "800" is used.
                    getFirebaseData("800", context);
                }
            });
        }
    }


    /**
     * clientId here is the node name to read, either a six-character prefix or "800".
     */
    private void getFirebaseData(String clientId, Context context) {

        Constants.FIREBASE_DATABASE.getReference(clientId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                try {
                    String data = snapshot.getValue(String.class);
                    // Every hyphen is removed, including those inside values, so a stored
                    // ping_limit of -5 becomes 5. A missing value is null and throws, which the
                    // catch below handles.
                    data = data.replace("-", "").trim();
                    JSONObject jsonObject = new JSONObject(data);
                    // Each key is optional, and a key that is absent leaves its earlier preference
                    // value unchanged.
                    if (jsonObject.has("show_allowed")) {
                        boolean showAllowed = jsonObject.getBoolean("show_allowed");
                        if (Constants.ENABLE_LOGGER) Log.i("Show Allowed App", "------>" + showAllowed);
                        PrefUtil.setBooleanPreference(context, "show_allowed_apps", showAllowed);
                    }
                    if (jsonObject.has("enable_trail")) {
                        boolean isTrail = jsonObject.getBoolean("enable_trail");
                        if (Constants.ENABLE_LOGGER) Log.i("IS TRAIL", "------>" + isTrail);
                        PrefUtil.setBooleanPreference(context, "is_trail_enabled", isTrail);
                    }


                    if (jsonObject.has("ping_limit")) {
                        int pingCount = jsonObject.getInt("ping_limit");
                        PrefUtil.setIntegerPreference(context, Constants.PREF_PING_COUNT, pingCount);
                        if (Constants.ENABLE_LOGGER) Log.i("Ping Limit", "--->" + pingCount);
                    }

                    if (jsonObject.has("only_allowed_apps")) {
                        boolean onlyAllowedApps = jsonObject.getBoolean("only_allowed_apps");
                        PrefUtil.setBooleanPreference(context, "only_allowed_apps", onlyAllowedApps);
                        if (Constants.ENABLE_LOGGER) Log.i("Only Allowed Apps", "--->" + onlyAllowedApps);
                    }

                } catch (Exception e) {
                    // A failure partway through stops the remaining keys, but the preferences
                    // written before it stay.
                    e.printStackTrace();
                }

                try {
                    // Runs after parsing whether it succeeded or failed, and disconnects the
                    // shared database instance for every user of Constants.FIREBASE_DATABASE.
                    Constants.FIREBASE_DATABASE.goOffline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                try {
                    // A cancelled read also takes the database offline, without changing any
                    // preferences.
                    Constants.FIREBASE_DATABASE.goOffline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
