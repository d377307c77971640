package com.WellaVik.mVaccine.b2b2c.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;

/**
 * Detection notice (opens the result screen) and the result-code broadcast that CodeReceiver consumes.
 */
public final class Notifier {
    /**
     * Shows the detection notice. code null: a new detection (install-time scan);
     * otherwise the result code is also broadcast.
     */
    public static void show(Context context, Integer code) {
        Intent intent = new Intent(context, ResultLogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(StringTable.get(""), BannerEntry.get(""));
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = NotificationHelper.create(context, pi, StringTable.get(""), BannerEntry.get(""),
                StringTable.get(""), 0, true, false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Global.MESSAGE_ID1, n);
        if (code != null) {
            sendResult(context, code);
        }
    }

    /** Broadcasts a result code to the app (action = package name + hidden suffix, as CodeReceiver is registered). */
    public static void sendResult(Context context, int code) {
        Intent intent = new Intent(context.getPackageName() + StringTable.get(""));
        intent.setPackage(context.getPackageName());
        intent.putExtra(BannerEntry.get(""), code);
        context.sendBroadcast(intent);
    }
}
