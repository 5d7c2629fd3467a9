/*
 * Checks the two-way settings sync between phone and watch. Phone preference changes go out as
 * /config data items. Watch items on /configwear are merged key by key by their _#ts timestamps. A
 * /requestconfigwear item makes the phone resend its whole configuration, and a
 * /notificationDeleteWear item clears an alert on the phone. The constructor pairs the watch
 * before each test, so the syncer has a peer to send to.
 */
package com.bravetor.dial;

import android.content.Intent;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SyncTest extends AppTestBase {
    public SyncTest() {
        pair();
    }

    @Test
    public void changesGoToTheWatchAndTheWatchsNewerChangesAndRequestsAreAnswered() throws Exception {
        DeviceUtils.seedDefaultTimers(app);
        Prefs.setString(app, "config_timer_2_name", "Mine");
        // Waits for the first /config, so the next check starts from a state that has already
        // synced.
        waitFor(() -> last("/config") != null);
        Prefs.setString(app, "cooldown_time", "250");
        // Idling the main looper for a second lets any delayed send run before the last /config is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("250", last("/config").get("cooldown_time"));

        // a change whose sync falls while the watch is away still lets the next ones go once it is back
        WearSyncer syncer = Prefs.getSyncer();
        Prefs.setString(app, "cooldown_time", "260");
        Wearable.NodeApi.disconnect(watch);
        syncer.onPeerDisconnected(watch);
        // Polls until the syncer has registered the disconnect, so the reconnect that follows is a
        // real state change.
        waitFor(() -> !syncer.peerConnected);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Wearable.NodeApi.connect(watch);
        syncer.onPeerConnected(watch);
        Prefs.setString(app, "xm_time", "25");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("25", last("/config").get("xm_time"));

        start(SyncerPhone.class);
        long now = System.currentTimeMillis();
        // Timer 1's stamp is newer than the phone's, so it is taken. Timer 2's stamp of 1 ms is
        // older, so the phone keeps "Mine". Timer 7 is not a timer the phone has, so it is never
        // stored.
        put("/configwear", "config_timer_1_name", "Watch", "config_timer_1_name_#ts", now + 1000,
                "config_timer_2_name", "Older", "config_timer_2_name_#ts", 1L, "config_timer_7_name", "Unknown", "config_timer_7_name_#ts", now + 1000);
        assertEquals("Watch", Prefs.getString(app, "config_timer_1_name", ""));
        assertEquals("Mine", Prefs.getString(app, "config_timer_2_name", ""));
        assertNull(Prefs.getString(app, "config_timer_7_name", null));

        // Clearing sent makes the /config read next the reply to this request and not an earlier
        // send.
        sent.clear();
        put("/requestconfigwear", "requestconfigwear", now);
        assertEquals("Watch", last("/config").get("config_timer_1_name"));
        assertNotNull(last("/config").get("reloadWearPreferences"));
    }

    @Test
    public void aDismissalOnTheWatchDismissesTheAlertOnThePhone() throws Exception {
        openSettings();
        startShown(4);
        start(SyncerPhone.class);
        overlay().get(1).performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNotNull(notification(1));

        put("/notificationDeleteWear", "1", System.currentTimeMillis());
        assertNull(notification(1));
    }
}
