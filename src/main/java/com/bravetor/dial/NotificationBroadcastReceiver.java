/*
 * Forwards every broadcast it receives to the EventHub as a TimerEvent with code 101 that carries
 * the intent.
 */
package com.bravetor.dial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventHub.getInstance().notifyChanged(new TimerEvent(101, intent));
    }
}
