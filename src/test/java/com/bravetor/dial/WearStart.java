/*
 * Boots the watch app under WearRunner and feeds it a phone configuration of four timers over the
 * data API. It then opens the watch activity and prints each dial's timer name, type and value. It
 * asserts nothing and serves as a manual start.
 */
package com.bravetor.dial;

import android.view.ViewGroup;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start of the watch program under Robolectric, its host here: mvn -q test -Dtest=WearStart
 */
@RunWith(WearRunner.class)
public class WearStart {
    @Test
    public void start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The host's part: Play services creates the listener service, and the phone sends its configuration
        Robolectric.buildService(SyncerWear.class).create();
        PutDataMapRequest config = PutDataMapRequest.create("/config");
        // A current timestamp under reloadWearPreferences, the key the phone's reply to a request
        // carries.
        config.getDataMap().putLong("reloadWearPreferences", System.currentTimeMillis());
        String[][] timers = {{"Hack Count", "4"}, {"Portal Cooldown", "0"}, {"XM Regeneration", "1"}, {"Portal Burnout", "2"}};
        for (int i = 0; i < timers.length; i++) {
            config.getDataMap().putString("config_timer_" + i + "_id", Integer.toString(i));
            config.getDataMap().putString("config_timer_" + i + "_name", timers[i][0]);
            config.getDataMap().putString("config_timer_" + i + "_type", timers[i][1]);
            config.getDataMap().putString("config_timer_" + i + "_position", Integer.toString(i + 1));
        }
        Wearable.DataApi.putDataItem(null, config.asPutDataRequest());
        // Idling delivers the put item to the listener before the activity is built.
        ShadowLooper.idleMainLooper();

        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        ViewGroup dials = activity.findViewById(R.id.wear_dials);
        System.out.println("Watch screen:");
        for (int i = 0; i < dials.getChildCount(); i++) {
            TimerView timer = (TimerView) dials.getChildAt(i);
            // Type 4 dials print their rounds left, total minus current; other dials print their
            // current timestamp as minutes and seconds.
            System.out.println("  " + Prefs.getString(app, "config_timer_" + timer.index + "_name", "") + ", type " + timer.type + ": "
                    + (timer.type == 4 ? Integer.toString(timer.totalRound - timer.currentRound) : Prefs.formatMinSec(timer.currentTimestamp)));
        }
    }
}
