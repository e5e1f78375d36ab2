/*
 * Turns each start intent into one notification that carries the title and text extras
 * PushReceiverBase passes on, then stops itself. On Android O and later the notification is built
 * on a channel that is created again on every start; before O the plain builder is used.
 */
package com.tendcloud.tenddata.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the push message it is started with as a notification, then stops.
 */
public class PushServiceBase extends Service {

    private static final String channelId = "tdga_push";
    /**
     * Shared by all starts, and incrementAndGet gives 1, 2, 3 and so on, so a new message never
     * replaces one that is still shown.
     */
    private static final AtomicInteger notificationId = new AtomicInteger();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        "Push messages", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(this, channelId);
            } else {
                builder = new Notification.Builder(this);
            }
            // This is 0 when the app declares no icon, and a notification needs a small icon, so a
            // platform icon is used instead.
            int icon = getApplicationInfo().icon;
            builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                    .setContentTitle(intent.getStringExtra(PushReceiverBase.EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(PushReceiverBase.EXTRA_TEXT))
                    .setAutoCancel(true);
            manager.notify(notificationId.incrementAndGet(), builder.build());
        }
        // Stopping with startId leaves the service running if a later start arrived in the
        // meantime.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
