/*
 * Builds the VPN service's ongoing notification and keeps it posted in the foreground. The
 * constructor creates a PendingIntent that opens HomeActivity and then configures one shared
 * Notification.Builder with lock-screen visibility and priority taken from preferences. Each
 * updateNotification call sets the title and text, reads the priority preference again and stores
 * the NotificationManager. It then hands off to appNotifyOreo on Android 8.0 and later, which
 * needs a channel, or to appNotify on older releases. appNotify uses the manager that
 * updateNotification stores, so updateNotification should run first.
 */
package com.valtavo.app.Notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.valtavo.app.Constants;
import com.valtavo.app.HomeActivity;
import com.valtavo.app.R;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.VPN.VoVpnService;

public class NotificationHelper {

    final String NOTIFICATION_CHANNEL_ID = "Vo-Vpn123";
    final String NOTIFICATION_CHANNEL_NAME = "Vo-Vpn12345";
    VoVpnService voVpnService;
    private PendingIntent mConfigureIntent;
    NotificationManager mNotificationManager = null;
    NotificationManager notificationManager = null;
    Notification.Builder mNotificationBuilder;

    public NotificationHelper(VoVpnService context) {
        this.voVpnService = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 on, every PendingIntent must declare its mutability, so the
            // immutable flag is used there.
            mConfigureIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Below Android 12, FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
            // its extras.
            mConfigureIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        setupNotification();
    }

    private void setupNotification() {
        mNotificationBuilder = new Notification.Builder(voVpnService);
        // An ongoing notification cannot be swiped away while the service runs.
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setContentIntent(mConfigureIntent);
        // Later calls to updateNotification change the text without sounding or vibrating again.
        mNotificationBuilder.setOnlyAlertOnce(true);
        mNotificationBuilder.setDefaults(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground);
            mNotificationBuilder.setColor(Color.WHITE);
        } else {
            mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground);
        }

        // When the preference was never set, it defaults to true, so the content shows on the lock
        // screen.
        boolean lockScreen = PrefUtil.getBooleanPreference(voVpnService, Constants.PREF_NOTIFICATION_LOCK_SCREEN, true);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (lockScreen)
                    mNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                else
                    mNotificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            }
            // If setting visibility or priority throws, the exception is swallowed and the builder
            // keeps the settings already applied.
            mNotificationBuilder.setPriority(getPriority(PrefUtil.getStringPreference(voVpnService, Constants.PREF_NOTIFICATION_PRIORITY)));
        } catch (Exception e) {

        }
    }

    /**
     * Maps a preference string to a notification priority: "low" gives -1, "high" 1 and "max" 2. A
     * null or any other string, such as "min", gives PRIORITY_DEFAULT, which is 0.
     */
    private int getPriority(String priorityName) {
        int priority = Notification.PRIORITY_DEFAULT;
        if (priorityName != null)
            switch (priorityName) {
                case "low": {
                    priority = Notification.PRIORITY_LOW;
                    break;
                }
                case "high": {
                    priority = Notification.PRIORITY_HIGH;
                    break;
                }
                case "max": {
                    priority = Notification.PRIORITY_MAX;
                    break;
                }
                default: {
                    priority = Notification.PRIORITY_DEFAULT;
                }

            }
        return priority;
    }

    public void updateNotification(String contentTitle, String contentText, boolean addChronometer) {

        mNotificationBuilder.setContentTitle(contentTitle);
        mNotificationBuilder.setContentText(contentText);

        // Passing false does not clear a chronometer turned on by an earlier call.
        if (addChronometer)
            mNotificationBuilder.setUsesChronometer(true);

        // The priority is read again here so that a preference change takes effect on the next
        // update.
        mNotificationBuilder.setPriority(getPriority(PrefUtil.getStringPreference(voVpnService, Constants.PREF_NOTIFICATION_PRIORITY)));
        mNotificationManager = (NotificationManager) voVpnService.getSystemService(Context.NOTIFICATION_SERVICE);

           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              appNotifyOreo();
            }
            else {
               appNotify();
               }
    }

    /**
     * Promotes the service to the foreground under id 1 and also posts the same content under id
     * 12345. Any failure, including a manager that has not been set, is swallowed.
     */
    public void appNotify() {
        try {
            voVpnService.startForeground(1, mNotificationBuilder.build());
            mNotificationManager.notify(12345, mNotificationBuilder.getNotification());
        } catch (Exception e) {
        }
        }

    /**
     * Notification channels are required from Android 8.0. Creating a channel with an existing id
     * does not change its importance, so a later priority change only reaches the builder.
     */
    public void appNotifyOreo(){
        NotificationManager notificationManager = (NotificationManager) voVpnService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification priority (-2 to 2) is three below the channel importance of the same
        // level, so "low" gives IMPORTANCE_LOW, and an unset or unknown name IMPORTANCE_DEFAULT.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, getPriority(PrefUtil.getStringPreference(voVpnService, Constants.PREF_NOTIFICATION_PRIORITY)) + 3);
        notificationManager.createNotificationChannel(notificationChannel);
        // The channel id has to be set before build, or Android 8.0 and later refuses to show the
        // notification.
        mNotificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        voVpnService.startForeground(1, mNotificationBuilder.build());

    }

}
