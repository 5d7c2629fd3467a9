/*
 * Briefly runs as a foreground service with a minimum-priority notification, then stops itself.
 * onCreate posts the notification through startForeground and calls stopSelf, which leads to
 * onDestroy removing it with stopForeground(true). Tapping the notification sends a broadcast to
 * NotificationBroadcastReceiver with an int extra "type" of 9. onBind returns null, so the service
 * can't be bound.
 */
package com.bravetor.dial;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public class DummyService extends Service {
    @Override
    public IBinder onBind(Intent intentNull) {
        return null;
    }

    public void showForegroundNotification() {
        // Intent that fires the broadcast receiver when the notification is clicked
        Intent buttonIntent = new Intent(this, NotificationBroadcastReceiver.class);

        // Setup your data
        Bundle bundle = new Bundle();
        bundle.putInt("type", 9);

        // Add the bundle to the intent
        buttonIntent.putExtras(bundle);

        // Now create the PendingIntent
        PendingIntent pButtonIntent = PendingIntent.getBroadcast(this, -1, buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.main_notification_text_iti))
                .setSmallIcon(R.drawable.notification_logo_white)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_logo))
                .setContentIntent(pButtonIntent);

        // setPriority is available only from Jelly Bean on, hence the version check.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Prioritize this notification
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        startForeground(-1, builder.getNotification());
    }

    public void hideForegroundNotification() {
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();

        // Finally get rid of the service
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification posted in onCreate.
        hideForegroundNotification();
    }
}
