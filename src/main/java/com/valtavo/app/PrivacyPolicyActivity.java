/*
 * Shows the page at Constants.PRIVACY_URL in a WebView and covers it with a translucent
 * "Loading..." dialog while each page loads. The private PrivacyWebViewClient calls show when a
 * page starts and dismisses the dialog field when it finishes, so that field is the state the two
 * callbacks share.
 */
package com.valtavo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

public class PrivacyPolicyActivity extends AppCompatActivity {

    WebView webView;
    Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        webView = findViewById(R.id.privacyWebView);
        // enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // The client is attached before loadUrl so that the first page's start and finish
        // callbacks already reach it and drive the loading dialog.
        webView.setWebViewClient(new PrivacyWebViewClient());
        webView.loadUrl(Constants.PRIVACY_URL);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    /**
     * Builds the loading dialog from the custom_progress_bar layout; a null title keeps the
     * layout's own text. The dialog is shown only when the activity has window focus; otherwise it
     * is still stored, and onPageFinished dismisses it all the same.
     */
    public Dialog show(Activity activity,
                       CharSequence title
    ) {

        LayoutInflater mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.custom_progress_bar, null);

        TextView titleView = view.findViewById(R.id.cp_title);
        if (title != null) {
            titleView.setText(title);
        }

        ConstraintLayout background = view.findViewById(R.id.cp_bg_view);

        CardView card = view.findViewById(R.id.cp_cardview);

        ProgressBar progressBar = view.findViewById(R.id.cp_pbar);

        card.setVisibility(View.VISIBLE);

        // ARGB colours: alpha 0x60 (96 of 255, about 38%) darkens the whole screen, and the card
        // uses 0x70 (about 44%) black.
        background.setBackgroundColor(Color.parseColor("#60000000"));//transparent

        card.setCardBackgroundColor(Color.parseColor("#70000000"));//black

        titleView.setTextColor(Color.WHITE);


        // An earlier dialog still open is dismissed before the field is replaced, so the one that
        // onPageFinished dismisses is the only one left.
        if (dialog != null) dialog.dismiss();
        dialog = new Dialog(activity, R.style.CustomProgressBarTheme);

        dialog.setContentView(view);

        if (activity.hasWindowFocus()) dialog.show();


        return dialog;

    }


    private class PrivacyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including redirects and links followed inside the
            // WebView, so each one opens a fresh dialog.
            show(PrivacyPolicyActivity.this, "Loading...");
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // Dismissal sits in a try block because dismissing a dialog whose window is no
                // longer attached throws, and that must not crash the page callback.
                if (dialog != null)
                    dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
