/*
 * Shows the installed version in the about_version view and opens PrivacyPolicyActivity when the
 * privacy_policy view is clicked.
 */
package com.valtavo.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's name and version, and the way to the privacy policy.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        try {
            // The version name comes from this app's own package info, e.g. "Version " followed by
            // that name.
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the trace is printed and the version view keeps the text the layout gives
            // it.
            e.printStackTrace();
        }
        findViewById(R.id.privacy_policy).setOnClickListener(view ->
                startActivity(new Intent(this, PrivacyPolicyActivity.class)));
    }
}
