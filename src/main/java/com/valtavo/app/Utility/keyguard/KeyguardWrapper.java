package com.valtavo.app.Utility.keyguard;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

/**
 * Holds the keyguard lock taken for a connected session, so the tunnel is not interrupted by the
 * lock screen.
 */
public class KeyguardWrapper {
    private final KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;

    private KeyguardWrapper(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    /**
     * Each call makes a new wrapper, so the lock belongs to that instance only.
     */
    public static KeyguardWrapper getKeyguardManager(Activity activity) {
        return new KeyguardWrapper((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE));
    }

    public void lock() {
        // Only the first call on an instance disables the keyguard. Repeat calls do nothing.
        if (keyguardLock == null) {
            keyguardLock = keyguardManager.newKeyguardLock("vpn-session");
            keyguardLock.disableKeyguard();
        }
    }
}
