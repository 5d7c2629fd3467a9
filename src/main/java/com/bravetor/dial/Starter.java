/*
 * Starts the timer service when a broadcast arrives, as long as the start-at-boot setting allows
 * it.
 */
package com.bravetor.dial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class Starter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("INTEGRATED_TIMER", "Starter called");

        // startatboot counts as true when it has never been set. A package-replaced broadcast
        // starts the service even when the setting is off.
        if (Prefs.getBoolean(context, "startatboot", true) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Start the timer service
            Intent i = new Intent(context, TimerService.class);
            // From Android O on, startForegroundService is used to start the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            }
            else {
                context.startService(i);
            }
        }
    }
}
