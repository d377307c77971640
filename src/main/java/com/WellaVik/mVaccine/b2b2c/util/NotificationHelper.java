/*
 * Builds a notification that opens the given PendingIntent and clears itself when tapped. On API
 * 26 and later it first registers one of two channels, and the channel's importance takes the
 * place of a priority. On older versions the priority is set on the builder, and the silent flag
 * has no effect.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class NotificationHelper {
    static final String CHANNEL_ID = "mvaccine";
    static final String CHANNEL_SILENT_ID = "mvaccine_silent";

    public static Notification create(Context context, PendingIntent intent, String text, String title, String ticker,
                                      int iconRes, boolean highPriority, boolean silent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // For an existing channel Android does not raise the importance, so a later
            // highPriority call cannot lift mvaccine from default to high.
            String channelId = silent ? CHANNEL_SILENT_ID : CHANNEL_ID;
            // A null title gives an empty channel name.
            NotificationChannel channel = new NotificationChannel(channelId, title == null ? "" : title,
                    silent ? NotificationManager.IMPORTANCE_LOW
                            : highPriority ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(highPriority ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
        }
        // the icon's name is hidden at the callers: a framework icon stands in when it resolves to none
        builder.setSmallIcon(iconRes != 0 ? iconRes : android.R.drawable.stat_notify_error)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setAutoCancel(true);
        return builder.build();
    }
}
