/*
 * Shows and removes the app's single ongoing notification. setNotification builds a channel where
 * the API level requires one, attaches a PendingIntent that brings the given activity forward, and
 * posts the notification under a fixed ID. cancel removes that same ID.
 */
package com.ay.clifnee.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class CNotification {
    /**
     * One fixed ID, so each new post replaces the one before and cancel() always removes the
     * current notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "simple_record";

    // Posts an ongoing notification that reopens the given activity.
    public static void setNotification(Context context, Class<?> activity, int icon,
                                       String title, String text) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from API 26. The title doubles as the channel name, and creating a
        // channel with an existing ID updates it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = new Intent(context, activity);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes an earlier intent with request code 0. FLAG_IMMUTABLE is
        // required from API 31, where leaving out a mutability flag throws.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
