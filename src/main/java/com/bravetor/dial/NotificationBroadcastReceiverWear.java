/*
 * Handles broadcasts carrying an int "type" extra: type 19 passes a shifted alarm id to the shared
 * renderer, type 20 marks a notification as deleted through the syncer, and anything else is
 * ignored.
 */
package com.bravetor.dial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationBroadcastReceiverWear extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			Log.w("iti", "No intent to proceed.");
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.containsKey("type") == false)
			return;
		
		int type = bundle.getInt("type");
		switch (type) {
		case 19: // alarm
				DialRenderer controller = ApplicationWear.getController(context);
				if (controller != null)
					controller.onAlarmChanged(bundle.getInt("id") >> TimerView.requestShift);
			break;
		case 20: // cancel notification
				// This does nothing until a SyncerWear has connected and registered itself as the
				// instance.
				SyncerWear.cancelNotification(Integer.toString(bundle.getInt("id")));
			break;
		}
	}
}
