/*
 * Posts the one failure notification that the checks send. The two public methods only choose the
 * intent that a tap opens: the store's launch intent, or a view of a URL. They then share
 * sendNotification, which makes sure the channel exists and posts under the fixed id. Because that
 * id never changes, a later notification takes the place of the earlier one instead of being added
 * to it.
 */
package com.lorrivia.host.drm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells the user of a failed check by a notification.
 */
class NotificationHelper {

    public static final String TAG = NotificationHelper.class.getSimpleName();

    private static final String CHANNEL_ID = "lorrivia_drm";
    private static final int NOTIFICATION_ID = 7000;

    /**
     * A tap opens the store app.
     */
    public static void sendStoreNotification(Context context, String storePackage, String title, String msg) {
        // getLaunchIntentForPackage is null when the store has no launcher activity, and then the
        // notification has no tap action.
        sendNotification(context, context.getPackageManager().getLaunchIntentForPackage(storePackage), title, msg);
    }

    /**
     * A tap opens the url, where there is one.
     */
    public static void sendWebViewNotification(Context context, String url, String title, String msg) {
        sendNotification(context, url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)) : null, title, msg);
    }

    private static void sendNotification(Context context, Intent intent, String title, String msg) {
        Logger.debug(TAG + ": sendNotification: " + title + ": " + msg);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before every post, because posting to a channel that was never created shows
        // nothing. The channel is named after the title of the current notification.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true);
        if (intent != null) {
            // An activity started from a notification has no calling activity, so it needs a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT with the fixed request code 0 reuses one PendingIntent for equal
            // intents and refreshes its extras. FLAG_IMMUTABLE keeps whoever holds it from
            // changing the intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Same id each time, so at most one of these notifications is shown.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
