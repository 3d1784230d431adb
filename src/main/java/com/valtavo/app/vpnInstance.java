/*
 * Application subclass that prepares the process before any screen starts. It installs MultiDex
 * when the base context is attached. When created, it asks Google Play services to update the
 * security provider and then builds a TLSv1.2 SSLContext. Any failure in that setup is logged, and
 * startup continues.
 */
package com.valtavo.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class vpnInstance extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before other app classes load, so that classes in secondary dex files can
        // be found on platforms that lack native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // This blocking call updates the platform security provider through Google Play
            // services and throws if Play services is missing or needs repair.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            // Null arguments to init select the default key managers, trust managers and random
            // source. The engine created below is not kept, so any failure simply reaches the
            // catch.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(" zeoinstance  cc Rooted", ">>>>>>>>>   "+e.getMessage());
            e.printStackTrace();
        }
    }
}
