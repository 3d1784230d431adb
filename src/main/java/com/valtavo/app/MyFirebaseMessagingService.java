/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications.
 * onMessageReceived checks two cases in turn. A notification payload goes to sendNotification,
 * whose tap opens HomeActivity. A data payload from the "/topics/update" topic goes to
 * sendNotificationUpdate or sendNotificationUpdateOreo, whose tap opens a URL. onCreate stores the
 * application context in a static field that sendNotification reads to build its intent, so that
 * method depends on onCreate having run first. Every notification is posted with id 0, so each new
 * one replaces the one on screen.
 */
package com.valtavo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Set in onCreate from the application context, so it does not hold a reference to the service
     * itself; read by sendNotification and getContext.
     */
    private static Context mContext;
    SharedPreferences.Editor editer;
    SharedPreferences.Editor edit;
    SharedPreferences userAccEditor;
    SharedPreferences userAccEditor_OPCODE;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("on message", "-----------------------");
        Log.e("on message", "-----------------------" + remoteMessage.getFrom());

        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A failure while showing the notification payload is logged and swallowed, so the
            // data-payload check below still runs for the same message.
            try {
                String message = remoteMessage.getNotification().getBody();
                Log.e(TAG, "FCM : firebase notification" + message);
                sendNotification(message);
            } catch (Exception e) {
                Log.e("error", "--- " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Check if Message contains data payload.
        if (remoteMessage.getData() != null && remoteMessage.getFrom().equals("/topics/update")) {
            try {
                // The default target is Constants.MARKET_LINK; it is replaced only when the data
                // map has a "url" key, even if that key's value is empty.
                String url = Constants.MARKET_LINK;
                String forcedUpdateVersion = remoteMessage.getData().get("appversion");

                String msg = remoteMessage.getData().get("msg");
                if (remoteMessage.getData().containsKey("url"))
                    url = remoteMessage.getData().get("url");

                // Nothing is posted when appversion or msg is missing, or when appversion is 6 or
                // less: "7" goes on, "6" returns. A non-numeric appversion makes parseInt throw,
                // and the empty catch below swallows it, so nothing is shown then either.
                if (forcedUpdateVersion == null || msg == null || Integer.parseInt(forcedUpdateVersion) <= 6)
                    return;

                // Android O and later need a notification channel, and only the Oreo method
                // creates one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    sendNotificationUpdateOreo(msg, url);
                else
                    sendNotificationUpdate(msg, url);

            } catch (Exception e) {
                //Ignore it
            }
        }

    }

    /**
     * Pre-O update notification whose tap opens the URL in whatever activity handles ACTION_VIEW.
     * The URL is trimmed first, so surrounding spaces from the payload do not end up in the parsed
     * Uri.
     */
    private void sendNotificationUpdate(String messageBody, String url) {
        url = url.trim();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // NEW_TASK is needed because the activity is started from a service, not from an activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent pendingIntent;
        // From Android 12 (S) every PendingIntent must state its mutability; FLAG_IMMUTABLE is
        // used because nothing fills in the intent later. FLAG_ONE_SHOT lets it fire only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        // Pre-O notifications take their sound and light from the builder, so the default
        // notification sound and a blue light are set here.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true).setLights(Color.BLUE, 1, 1)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * O-and-later update notification: it registers a channel named after the app and posts
     * through the platform Notification.Builder bound to that channel. Unlike the pre-O variant,
     * it does not trim the URL. Any exception is swallowed, so on failure nothing is shown and
     * nothing is logged.
     */
    public void sendNotificationUpdateOreo(String msg, String url) {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            }

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // The channel id and name are both the app name string; registering an id that already
            // exists does not create a second channel, so calling this on every message is
            // harmless.
            String channelId = getString(R.string.app_name);
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            }
            notificationChannel.setDescription(channelId);
            mNotificationManager.createNotificationChannel(notificationChannel);

            // create the default intent
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(msg);
            builder.setTicker(getResources().getText(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // On O and later the channel's IMPORTANCE_DEFAULT decides how the notification
            // behaves; this priority only matters to older code paths.
            builder.setPriority(Notification.PRIORITY_DEFAULT);

            Notification notification = builder.build();
            mNotificationManager.notify(0, notification);
        } catch (Exception ex) {

        }

    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {

        // Depends on mContext having been set in onCreate. SINGLE_TOP together with CLEAR_TOP
        // brings an existing HomeActivity forward instead of stacking a new copy.
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_UPDATE_CURRENT replaces the extras of any pending intent already registered
            // with request code 0. FLAG_MUTABLE is the explicit mutability choice that S and later
            // require.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From O the notification goes through a channel, as in sendNotificationUpdateOreo; below
        // O the compat builder supplies sound and light itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = getString(R.string.app_name);
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            }
            notificationChannel.setDescription(channelName);
            mNotificationManager.createNotificationChannel(notificationChannel);

            // create the default intent
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelName);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(messageBody);
            builder.setTicker(getResources().getText(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(Notification.PRIORITY_DEFAULT);

            Notification notification = builder.build();
            mNotificationManager.notify(0, notification);
        } else {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setContentText(messageBody)
                            .setAutoCancel(true).setLights(Color.BLUE, 1, 1)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            // Same id 0 as the update notifications, so a chat-style message and an update notice
            // replace each other.
            mNotificationManager.notify(0, notificationBuilder.build());

        }
    }
    /**
     * Android creates services through a public no-argument constructor.
     */
    public MyFirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        // The static context is stored before super.onCreate, so it is ready before any message
        // callback can arrive.
        mContext = getApplicationContext();
        Log.e("oncreate message", "--------------------------");
        super.onCreate();
    }


    /**
     * Returns null until an instance of this service has gone through onCreate in this process.
     */
    public static Context getContext() {

        return mContext;
    }

    /**
     * New registration tokens are neither stored nor sent anywhere in this method.
     */
    @Override
    public void onNewToken(String s) {
    }

}
