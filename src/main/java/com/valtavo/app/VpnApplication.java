/*
 * Process-wide setup that runs before any activity. attachBaseContext installs MultiDex and sets
 * KLogConstants session and table limits. onCreate runs a RootBeer root check and stores the
 * result in the static isRooted, then updates the security provider through Google Play services
 * and builds a TLSv1.2 context. Failures in either step are swallowed or printed, so startup goes
 * on.
 */
package com.valtavo.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.ram.testlibrary.KLogConstants;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.scottyab.rootbeer.RootBeer;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

public class VpnApplication extends Application {

    public static ArrayList<String> dnsArraylist = new ArrayList<>();
    public static boolean isRooted;


    RootBeer rootBeer ;
    public static boolean isEmulator;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, the earliest hook, before any class
        // from a secondary dex file is loaded.
        MultiDex.install(this);
        KLogConstants.setSessionLimit(5);
        KLogConstants.setTableLimit(20);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            rootBeer = new RootBeer(getApplicationContext());
            // If the check throws, isRooted keeps its default false.
            isRooted = rootBeer.isRooted();

        } catch (Exception exception) {}
        try {
            // Updates the platform security provider through Google Play services; if Play
            // services is missing or needs repair, the exception is printed and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext= SSLContext.getInstance("TLSv1.2");
            // Nulls select the default key managers, trust managers and random source. The engine
            // created next is discarded; a missing TLSv1.2 protocol throws
            // NoSuchAlgorithmException, which the catch below prints.
            sslContext.init(null,null,null);
            sslContext.createSSLEngine();
            Log.i("VPNHelper","VpnApplication TLSv1.2 ");

        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
