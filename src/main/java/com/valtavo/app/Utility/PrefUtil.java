/*
 * Thin static wrappers over the default SharedPreferences for boolean, string and int values. Each
 * call fetches the preferences anew. Each setter writes with apply, so the new value is readable
 * at once while the disk write finishes in the background.
 */
package com.valtavo.app.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Typed access to the default shared preferences, the ones the splash screen seeds.
 */
public class PrefUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Returns null when the key is absent. */
    public static String getStringPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * getInt throws ClassCastException when the key holds another type, so each key must keep one
     * type across every writer.
     */
    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
