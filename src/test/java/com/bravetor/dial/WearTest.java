/*
 * Robolectric tests for the watch app after pairing: start-up, the dial screen built from the
 * phone's timer configuration, later configuration changes, and alarms and notification dismissals
 * going back to the phone. The phone's side is simulated with put on data paths, and what the
 * watch sends is checked with last and sent. Asynchronous replies are awaited with waitFor, and
 * posted main-thread work is run with ShadowLooper.idleMainLooper before any assertions on it.
 */
package com.bravetor.dial;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(WearRunner.class)
public class WearTest extends AppTestBase {
    /**
     * JUnit 4 creates a new instance for each test method, so pairing runs before every test.
     */
    public WearTest() {
        pair();
    }

    /** The configuration the phone sends: a 2 second custom timer, a counter and a hidden timer. */
    private void configFromPhone(String firstName) {
        // Timer 1 gets type 3 with a custom duration of "2", which the screen shows as 2000 ms.
        // Timer 3 is sent only as hidden, so timers 1 and 2 are the only dials.
        long now = System.currentTimeMillis();
        put("/config", "reloadWearPreferences", now,
                "config_timer_1_id", "1", "config_timer_1_name", firstName, "config_timer_1_position", "1",
                "config_timer_1_type", "3", "config_timer_1_custom_duration", "2",
                "config_timer_2_id", "2", "config_timer_2_name", "Counter", "config_timer_2_position", "2", "config_timer_2_type", "5",
                "config_timer_3_id", "3", "config_timer_3_visible", false);
    }

    /** The user accepts the licence on the phone, which sends it to the watch. */
    private static void licenceAcceptedOnThePhone() {
        put("/config", "licence_accepted3", true);
    }

    private ViewGroup dials(WearActivity activity) {
        return activity.findViewById(R.id.wear_dials);
    }

    @Test
    public void watchStartCreatesTheControllerConnectsAndAsksThePhoneForTheConfig() throws Exception {
        assertTrue(app instanceof ApplicationWear);
        // the watch's own manifest: the launcher opens the watch screen, and the alarm receiver is declared
        assertEquals(WearActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, NotificationBroadcastReceiverWear.class), 0));
        assertNotNull(ApplicationWear.controller);
        assertTrue(Prefs.getSyncer() instanceof SyncerWear);
        // The request is checked at once, but the /configwear reply is awaited because it arrives
        // later.
        assertNotNull(last("/requestconfigwear"));
        waitFor(() -> last("/configwear") != null);
        assertNotNull(last("/configwear").get("reloadWearPreferences"));
    }

    /**
     * The timeout bounds the whole test, including any asynchronous waits in the shared helpers.
     */
    @Test(timeout = 60000)
    public void watchScreenShowsTheTimersAndATapGoesBackToThePhone() throws Exception {
        start(SyncerWear.class);
        configFromPhone("Cooldown");
        // the placeholder of a removed timer takes no place on the screen
        Prefs.setString(app, "config_timer_9_id", "null");
        Prefs.setString(app, "config_timer_null_position", "3");
        ActivityController<WearActivity> controller = Robolectric.buildActivity(WearActivity.class).setup();
        ViewGroup dials = dials(controller.get());
        // Two dials are expected, for timers 1 and 2. Hidden timer 3 and the "null" placeholder
        // add none.
        assertEquals(2, dials.getChildCount());
        TimerNotificationView first = (TimerNotificationView) dials.getChildAt(0);
        assertEquals(1, first.index);
        // The custom duration of 2 seconds from configFromPhone gives 2 × 1000 = 2000.
        assertEquals(2000, first.currentTimestamp);
        // the dial is moved inside its margin once
        float[] shift = new float[1];
        first.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                shift[0] += dx;
                super.translate(dx, dy);
            }
        });
        // The x shifts summed over the whole draw must equal textScale exactly, because the delta
        // is 0.
        assertEquals(TypefaceHolder.textScale, shift[0], 0);
        // Before the licence arrives, a tap leaves the timer state at 0 and opens the phone-side
        // settings screen instead.
        first.performClick();
        assertEquals(0, Prefs.getInt(app, "config_timer_1_state", 0));
        assertEquals(SettingsMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        licenceAcceptedOnThePhone();
        first = (TimerNotificationView) dials.getChildAt(0);
        // With the licence accepted, the same tap moves timer 1 to state 1 and sends that state to
        // the phone on /configwear.
        first.performClick();
        assertEquals(1, Prefs.getInt(app, "config_timer_1_state", 0));
        assertEquals(1, last("/configwear").get("config_timer_1_state"));
        assertNotNull(first.timer);
        // Pausing the activity clears the dial's timer, and resuming sets it again.
        controller.pause();
        assertNull(first.timer);
        controller.resume();
        assertNotNull(first.timer);
    }

    @Test
    public void configFromThePhoneReloadsTheScreenAndItsDismissalsCancelNotifications() throws Exception {
        start(SyncerWear.class);
        configFromPhone("Cooldown");
        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        configFromPhone("Renamed");
        // Hiding timer 2 comes with its own _#ts time, set one second ahead of now.
        put("/config", "config_timer_2_visible", false, "config_timer_2_visible_#ts", System.currentTimeMillis() + 1000);
        // Runs the reload posted to the main looper, so the dial count reflects both updates.
        ShadowLooper.idleMainLooper();
        assertEquals(1, dials(activity).getChildCount());
        assertEquals("Renamed", Prefs.getString(app, "config_timer_1_name", ""));

        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(1, new android.app.Notification());
        // The phone's /notificationDelete with key "1" is expected to cancel the watch
        // notification with id 1.
        put("/notificationDelete", "1", System.currentTimeMillis());
        assertNull(notification(1));
    }

    @Test
    public void alarmsReachTheTimerThroughTheControllerAndDismissalsGoToThePhone() throws Exception {
        start(SyncerWear.class);
        configFromPhone("Cooldown");
        licenceAcceptedOnThePhone();
        ActivityController<WearActivity> controller = Robolectric.buildActivity(WearActivity.class).setup();
        dials(controller.get()).getChildAt(0).performClick();
        // After the tap starts timer 1 and the activity pauses, the next scheduled alarm must
        // target the watch's receiver.
        controller.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(NotificationBroadcastReceiverWear.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sleeping 2100 ms outlasts the 2000 ms duration by 100 ms, so the fired alarm finds the
        // timer run out and state 3 is expected.
        Thread.sleep(2100);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(3, Prefs.getInt(app, "config_timer_1_state", 0));

        waitFor(() -> sent.stream().anyMatch(item -> item.getKey().startsWith("/notificationDelete")));
        // A broadcast of type 20 for id 1 stands for a dismissal on the watch and is expected to
        // reach the phone under /notificationDeleteWear.
        app.sendBroadcast(new Intent(app, NotificationBroadcastReceiverWear.class).putExtra("type", 20).putExtra("id", 1));
        ShadowLooper.idleMainLooper();
        assertNotNull(last("/notificationDeleteWear").get("1"));
    }
}
