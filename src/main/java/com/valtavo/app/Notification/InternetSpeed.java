/*
 * Converts byte counts over an interval into bit rates. The results live in the shared static up
 * and down Speed objects, which calcSpeed overwrites and readers take as strings.
 */
package com.valtavo.app.Notification;

import android.content.Context;

import java.util.Locale;

/**
 * Turns byte counts over an interval into the rates Home shows, in kb/s, mb/s or gb/s (bits).
 */
public class InternetSpeed {

    public static class Speed {
        public String speedValue = "0";
        public String speedUnit = "kb/s";

        void set(long bytes, long intervalMs) {
            // Bytes become bits per second; e.g. 250000 bytes over 2000 ms gives
            // 250000*8*1000/2000 = 1,000,000, which shows as 1.0 mb/s.
            double bits = bytes * 8 * 1000.0 / intervalMs;
            if (bits >= 1e9) {
                speedValue = String.format(Locale.ENGLISH, "%.1f", bits / 1e9);
                speedUnit = "gb/s";
            } else if (bits >= 1e6) {
                speedValue = String.format(Locale.ENGLISH, "%.1f", bits / 1e6);
                speedUnit = "mb/s";
            } else {
                // Below a megabit the rate is cut to whole kilobits, so 999 bits/s shows as 0
                // kb/s.
                speedValue = String.valueOf((long) (bits / 1e3));
                speedUnit = "kb/s";
            }
        }
    }

    public static Speed up = new Speed();
    public static Speed down = new Speed();

    public InternetSpeed(Context context) {
    }

    public void calcSpeed(long timeInterval, long rxBytes, long txBytes) {
        // A zero or negative interval would divide by zero or give a negative rate, so the
        // previous values are kept.
        if (timeInterval <= 0) {
            return;
        }
        down.set(rxBytes, timeInterval);
        up.set(txBytes, timeInterval);
    }
}
