/*
 * Exercises the foreground timer service under Robolectric. The tests cover how it starts and
 * stops, when the overlay of timer views is shown or hidden, and what taps, flings, alarms and
 * notifications do to each timer's stored state. A timer's state is kept in
 * config_timer_<n>_state: 0 is idle, 1 running, 2 paused, and 3 is the state after its alarm
 * fires. Alarms come from the shadow alarm manager and are fired by hand. Platform-specific paths
 * are reached by overwriting static Build.VERSION fields, which finally blocks restore.
 */
package com.bravetor.dial;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.bravetor.dial.PhoneAppTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerServiceTest extends AppTestBase {
    /**
     * Adds timer 4 at position 5, so it is overlay view 4. Type 3 in the default format reads
     * custom_duration as seconds, so this is a 2000 ms timer.
     */
    private void addShortTimer() {
        for (String[] pref : new String[][]{{"id", "4"}, {"name", "Short"}, {"position", "5"}, {"type", "3"}, {"custom_duration", "2"}}) {
            Prefs.setString(app, "config_timer_4_" + pref[0], pref[1]);
        }
    }

    /**
     * Drains the shadow's queue of started services, so each call sees only services started since
     * the previous call. An intent with no component is recorded by its action.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Returns the view with this id from the first window-manager view that holds it, or null when
     * no window has it; tests use the null to check that a window has closed.
     */
    private View window(int id) {
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(id) != null) return view.findViewById(id);
        }
        return null;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds a swipe from (100, 100) by dx and dy: down, a move halfway at 20 ms, then up at 40
     * ms. Idling the looper lets the overlay act on the swipe.
     */
    private static void fling(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx / 2f, 100 + dy / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serviceStartsFromSettingsAndAtBootAndShowsTheOverlayUntilTheScreenGoesOff() throws Exception {
        // turned off, the service stops itself, and an alert dismissed meanwhile does not crash it
        Prefs.setBoolean(app, "pref_new_run_server", false);
        ServiceController<TimerService> off = Robolectric.buildService(TimerService.class, new Intent().putExtra("type", 20).putExtra("id", 1)).create().startCommand(0, 1);
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        off.destroy();
        // Turned back on, so the later starts are not stopped.
        Prefs.setBoolean(app, "pref_new_run_server", true);

        openSettings();
        // Opening settings starts the service. The boot broadcast must start it again, and the
        // check for this runs after the first start has been drained.
        assertTrue(startedServices().contains(TimerService.class.getName()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(startedServices().contains(TimerService.class.getName()));

        // the game comes to the front
        long now = System.currentTimeMillis();
        // A daily entry whose window spans now, with the game's last event a resume, makes the
        // game count as in front.
        UsageStats game = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.nianticproject.ingress")
                .setFirstTimeStamp(now - 60000).setLastTimeStamp(now + 60000).setLastTimeUsed(now).build();
        game.mLastEvent = UsageEvents.Event.ACTIVITY_RESUMED;
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, game);
        TimerService service = startTimerService();
        // The overlay appears only once the service sees the game in front, so the test polls for
        // four views and a visible window.
        waitFor(() -> overlay().size() == 4 && overlayWindow().getVisibility() == View.VISIBLE);
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Timer service", foreground.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the foreground notification opens the channel's notification settings.
        foreground.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Closing the help window removes it and stores mainHelpDisplayed.
        window(R.id.helpclose).performClick();
        assertNull(window(R.id.helpclose));
        assertTrue(Prefs.getBoolean(app, "mainHelpDisplayed", false));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, overlayWindow().getVisibility());

        // on Android 10 the game's latest event counts: resumed, then paused
        String release = Build.VERSION.RELEASE;
        // RELEASE is static and shared, so the finally block restores it for the tests that
        // follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "10");
        try {
            now = System.currentTimeMillis();
            ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
            usage.addEvent("com.nianticproject.ingress", now - 2000, UsageEvents.Event.ACTIVITY_RESUMED);
            usage.addEvent("com.nianticproject.ingress", now - 1000, UsageEvents.Event.ACTIVITY_PAUSED);
            // The pause comes after the resume, so it is the latest event and the game is not in
            // front.
            assertFalse(new ForegroundChecker("com.nianticproject.ingress.NemesisActivity").isAppInForeground(app, null));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        }
    }

    @Test(timeout = 60000)
    public void flingsMoveTheOverlayOrHideItBehindTheRestoreNotification() throws Exception {
        // the placeholder of a removed timer takes no place in the overlay
        Prefs.setString(app, "config_timer_9_id", "null");
        // The placeholder's position is stored under its id text, so it claims position 5, yet
        // only four views are expected.
        Prefs.setString(app, "config_timer_null_position", "5");
        startShown(4);
        // Sideways flings step the stored position: right first, then a left fling goes to top,
        // and another left fling goes to left.
        fling(overlay().get(0), 300, 0);
        assertEquals(OverlayController.POSITION_RIGHT, Prefs.getInt(app, "position", 0));
        fling(overlay().get(0), -300, 0);
        assertEquals(OverlayController.POSITION_TOP, Prefs.getInt(app, "position", 0));
        fling(overlay().get(0), -300, 0);
        assertEquals(OverlayController.POSITION_LEFT, Prefs.getInt(app, "position", 0));

        // A downward fling stores hidden, hides the window and posts the restore notification with
        // id -2; tapping it clears hidden and shows the window again.
        fling(overlay().get(0), 0, 300);
        assertTrue(Prefs.getBoolean(app, "hidden", false));
        assertEquals(View.GONE, overlayWindow().getVisibility());
        Notification restore = notification(-2);
        assertEquals("Tap to restore the timers", restore.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        restore.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(Prefs.getBoolean(app, "hidden", true));
        assertEquals(View.VISIBLE, overlayWindow().getVisibility());
    }

    @Test
    public void aTappedTimerRunsAndItsAlarmShowsTheAlertWhileTheTimersAreHidden() throws Exception {
        openSettings();
        addShortTimer();
        startShown(5);
        overlay().get(4).performClick();
        // Starting sets state 1 and schedules an alarm for the end, 2000 ms ahead, allowing 200 ms
        // of test slack.
        assertEquals(1, Prefs.getInt(app, "config_timer_4_state", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 2000, alarm.triggerAtTime, 200);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("ongoingChannelId", notification(4).getChannelId());
        // With the screen off, the running timer becomes an ongoing notification; just under 2 s
        // left is shown as 0:00:01.
        assertEquals("0:00:01", notification(4).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sleeping past the end lets the fired alarm find the timer finished. It moves to state 3
        // and posts an alert-channel notification, and that notification's delete intent removes
        // it.
        Thread.sleep(2100);
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(3, Prefs.getInt(app, "config_timer_4_state", 0));
        Notification alert = notification(4);
        assertEquals("alertChannelId", alert.getChannelId());
        alert.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(notification(4));
    }

    @Test
    public void tapsStartPauseResumeResetAndCount() throws Exception {
        openSettings();
        startShown(4);
        TimerNotificationView cooldown = overlay().get(1);
        // Taps 450 ms apart act one at a time: the first starts the timer (1, one alarm), the
        // second pauses it (2, alarm cancelled, less than 300000 ms left) and the third resumes it
        // (1).
        cooldown.performClick();
        assertEquals(1, Prefs.getInt(app, "config_timer_1_state", 0));
        assertEquals(1, alarms().getScheduledAlarms().size());
        Thread.sleep(450);
        cooldown.performClick();
        assertEquals(2, Prefs.getInt(app, "config_timer_1_state", 0));
        assertTrue(Prefs.getLong(app, "config_timer_1_remaining_time", 0) < 300000);
        assertEquals(0, alarms().getScheduledAlarms().size());
        Thread.sleep(450);
        cooldown.performClick();
        assertEquals(1, Prefs.getInt(app, "config_timer_1_state", 0));
        // A tap right after the last, with no pause between, resets the timer to 0 with the full
        // 300000 ms.
        cooldown.performClick();
        assertEquals(0, Prefs.getInt(app, "config_timer_1_state", -1));
        assertEquals(300000, Prefs.getLong(app, "config_timer_1_remaining_time", 0));

        // With pausing turned off, the second of two separate taps leaves the timer running in
        // state 1.
        Prefs.setBoolean(app, "pref_allow_pause", false);
        cooldown.performClick();
        Thread.sleep(450);
        cooldown.performClick();
        assertEquals(1, Prefs.getInt(app, "config_timer_1_state", 0));

        TimerNotificationView hacks = overlay().get(0);
        // Two separate taps on the hack counter store 2 hacks, and the view then shows 14 rounds
        // left.
        hacks.performClick();
        Thread.sleep(450);
        hacks.performClick();
        assertEquals(2, Prefs.getInt(app, "config_timer_0_counter_value", 0));
        assertEquals(14, hacks.totalRound - hacks.currentRound);
    }

    @Test
    public void aFinishedTimerAlertsAndIsResetWithAutoReset() throws Exception {
        openSettings();
        addShortTimer();
        // With auto reset, the finished timer vibrates, returns to state 0 and gets its full 2000
        // ms back.
        Prefs.setBoolean(app, "pref_auto_reset", true);
        startShown(5);
        overlay().get(4).performClick();
        waitFor(() -> Prefs.getInt(app, "config_timer_4_state", 1) == 0);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(2000, Prefs.getLong(app, "config_timer_4_remaining_time", 0));

        // before Android 8 the alert is a notification, with its icon while the timer is in sight
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared, so the finally block restores it whether or not the
        // assertions pass.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            overlay().get(4).performClick();
            waitFor(() -> notification(4) != null);
            assertNotNull(notification(4).getSmallIcon());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void cycleTimersRunOnTheirOwnAndSojournerAlarmsFollowItsLevels() throws Exception {
        openSettings();
        donate();
        // Timer 3's type 8 runs 24 hours, and its sojourner flags ask for alarms at 60 and 5
        // minutes before the end.
        Prefs.setString(app, "config_timer_2_type", "6");
        Prefs.setString(app, "config_timer_3_type", "8");
        Prefs.setBoolean(app, "config_timer_3_sojourner_60m", true);
        Prefs.setBoolean(app, "config_timer_3_sojourner_5m", true);
        // The wake-lock checks at the end of this test depend on this setting.
        Prefs.setString(app, "wakelock2", "1");
        startShown(4);
        TimerNotificationView cycle = overlay().get(2);
        cycle.performClick();
        assertEquals(1, cycle.state);
        // The cycle timer's running timestamp lies above 0 and at most at 18000000 ms, which is 5
        // hours.
        assertTrue(cycle.currentTimestamp > 0 && cycle.currentTimestamp <= 18000000L);

        overlay().get(3).performClick();
        List<Long> left = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Gives the minutes until each alarm, rounded to the nearest minute by adding 30 s
            // before dividing: 1440 for the 24 h end, 1380 for 60 minutes left and 1435 for 5
            // minutes left.
            left.add((alarm.triggerAtTime - System.currentTimeMillis() + 30000) / 60000);
        }
        left.sort(null);
        assertEquals("[1380, 1435, 1440]", left.toString());

        // the screen is kept on while the timers are shown, until the service stops
        waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        // Ending the process must release the wake lock.
        endProcess();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void positionOverlayMovesAndResizesTheTimersAndTheValuesHold() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.nianticproject.ingress";
        shadowOf(app.getPackageManager()).installPackage(game);
        SettingsMainActivity settings = openSettings();
        startShown(4);
        WindowManager.LayoutParams before = (WindowManager.LayoutParams) overlayWindow().getLayoutParams();
        int x = before.x, width = before.width;

        // The button opens a window of sliders, and each slider change is applied to the overlay
        // straight away.
        click(settings, settings.findPreference("orientation_position_size_button"));
        ((SeekBar) window(R.id.position_x)).setProgress(150);
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) overlayWindow().getLayoutParams();
        // Progress 150 shifts x by 50 dp, converted to pixels by densityDpi / 160; at 320 dpi that
        // is 100 px.
        assertEquals(x + 50 * app.getResources().getDisplayMetrics().densityDpi / 160, moved.x);
        ((SeekBar) window(R.id.position_size)).setProgress(50);
        moved = (WindowManager.LayoutParams) overlayWindow().getLayoutParams();
        assertTrue(moved.width < width);
        int movedX = moved.x, movedWidth = moved.width;
        window(R.id.position_close).performClick();
        assertNull(window(R.id.position_x));
        // Closing the window stores the slider values under the _top keys.
        assertEquals(150, Prefs.getInt(app, "timers_position_x_top", 0));
        assertEquals(50, Prefs.getInt(app, "timers_size_top", 0));

        // After the process ends and the service starts again, the stored values restore the same
        // x and width.
        endProcess();
        startShown(4);
        WindowManager.LayoutParams after = (WindowManager.LayoutParams) overlayWindow().getLayoutParams();
        assertEquals(movedX, after.x);
        assertEquals(movedWidth, after.width);
    }
}
