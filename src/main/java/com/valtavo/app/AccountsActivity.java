/*
 * Takes a voucher from the input and saves it as the pin through DBHelper. It then validates the
 * pin with VPNHelper on a background thread, as a register request for a user reset. The result
 * code is shown in a toast, isDataChanged is raised and the activity finishes.
 */
package com.valtavo.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.VPNHelper;

/**
 * Voucher entry: stores the typed voucher, validates it and goes back to Home, which refreshes
 * when isDataChanged is set.
 */
public class AccountsActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity; it is set after every validation attempt, whatever the
     * outcome.
     */
    public static boolean isDataChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        EditText voucherInput = findViewById(R.id.voucher_input);
        findViewById(R.id.voucher_submit).setOnClickListener(view -> {
            String pin = voucherInput.getText().toString().trim();
            // A blank or all-space entry is refused before anything is stored.
            if (pin.isEmpty()) {
                voucherInput.setError("Enter your voucher");
                return;
            }
            // Disabled so a second tap cannot start a second validation; the activity finishes
            // afterwards, so the button is never re-enabled.
            view.setEnabled(false);
            // The pin is stored before validation, so it stays saved even when validation fails.
            new DBHelper(getApplicationContext()).updatePin(pin);
            // validatePinDetails does network I/O, so it runs off the UI thread; the toast and
            // finish return to it through runOnUiThread.
            new Thread(() -> {
                String code = VPNHelper.validatePinDetails(pin, getApplicationContext(),
                        Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);
                isDataChanged = true;
                runOnUiThread(() -> {
                    // "0" means the details were stored; any other code, "-1" or a DNS status, is
                    // shown in brackets.
                    Toast.makeText(getApplicationContext(), code.equals("0") ? "Voucher activated."
                            : "Voucher could not be validated (" + code + ").", Toast.LENGTH_LONG).show();
                    finish();
                });
            }).start();
        });
    }
}
