/*
 * Decides whether one watched package is in the foreground by using the usage-stats service, and
 * keeps the last answer in a field that is mirrored to preferences under a key built per package.
 * On releases named "10" or "Q", isAppInForeground scans the usage events of the last four
 * seconds. On other releases with checkOwnProcessesOnly true and API 22 or higher, it reads daily
 * usage stats and uses readLastEvent to get each entry's last event by reflection. If that
 * reflection fails once, later calls compare last-used times instead. When checkOwnProcessesOnly
 * is false it asks ActivityManager directly and leaves the cache alone.
 */
package com.bravetor.dial;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.List;

public class ForegroundChecker {
    /**
     * Built in the constructor from the package name, so checkers for different packages persist
     * separate cached values.
     */
    private String prefKey = null;
    /**
     * Last known answer; returned whenever a query gives no result for the package, and written to
     * prefKey only when it changes.
     */
    private boolean cachedVisible = false;
    /**
     * Null until the first stats or events query; that first query also loads cachedVisible from
     * preferences.
     */
    private UsageStatsManager usageStatsManager = null;
    /**
     * Starts true and is only ever set false, by readLastEvent; after that the stats path picks
     * the entry with the latest last-used time for the rest of this object's life.
     */
    private boolean usageAvailable = true;
    private String lastEventField;
    private String packageName;

    ForegroundChecker(String packageName) {
        this.packageName = packageName;
        this.prefKey = "wasIngressVisible-" + packageName;
        this.lastEventField = "mLastEvent";
    }

    /**
     * Returns true only when the private field holds ACTIVITY_RESUMED. If the field is missing or
     * not accessible, it clears usageAvailable and returns true, so the call that meets the
     * failure reports the package as visible.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private boolean readLastEvent(UsageStats usageStats) {
        try {
            Field mLastEvent = usageStats.getClass().getDeclaredField(this.lastEventField);

            mLastEvent.setAccessible(true);
            int val = (int) mLastEvent.get(usageStats);
            return val == UsageEvents.Event.ACTIVITY_RESUMED;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            usageAvailable = false;
            return true;
        }
    }

    /*
    Checks whether the watched package is in the foreground.
    Usage stats (or usage events on Android 10) of the last four seconds are queried; when they
    give no answer, the cached result is returned. The cache is loaded from SharedPrefs on first
    use and written back there whenever it changes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isAppInForeground(Context context, ActivityManager activityManager) {
        // With manual show/hide on, no query runs. The in-memory cache is reset to false but not
        // written back, so the next automatic check compares against false.
        if (Prefs.getBoolean(context, "manual_show_hide", false)) {
            cachedVisible = false;
            return true;
        }

        // The release string is compared, not SDK_INT: only the exact values "10" or "Q" take the
        // events path, and any other release, "11" included, takes the stats path.
        String ver = android.os.Build.VERSION.RELEASE;
        if (!(ver.equals("10") || ver.equals("Q"))) {
            if (DeviceUtils.checkOwnProcessesOnly(activityManager)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Lazy setup; both paths share it, so preferences are read only once per
                    // checker.
                    if (usageStatsManager == null) {
                        cachedVisible = Prefs.getBoolean(context, prefKey, false);
                        usageStatsManager = (UsageStatsManager) Application.getInstance().getSystemService(Context.USAGE_STATS_SERVICE);
                    }

                    boolean persisted = false;
                    boolean currentInForeground = cachedVisible;

                    final long ts = System.currentTimeMillis();
                    boolean found = false;
                    List<UsageStats> stats = null;
                    try {
                        // Window ends now and starts 4000 ms earlier. If the query throws, stats
                        // stays null and the cached value stands.
                        stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 1000 * 4, ts);
                    } catch (Exception e) {
                        // ignored, the cached value is used
                    }
                    if (stats != null) {
                        if (usageAvailable) {
                            for (UsageStats usageStats : stats) {
                                // Prefix test: watched "a.b.c" matches a stats entry for "a.b".
                                // The first matching entry decides.
                                if (packageName.startsWith(usageStats.getPackageName())) {
                                    currentInForeground = readLastEvent(usageStats);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                currentInForeground = cachedVisible;
                            }
                        } else {
                            // Fallback once reflection has failed: the package with the greatest
                            // getLastTimeUsed counts as foreground. For example, with A at 100 and
                            // B at 250, B wins and the result is whether packageName starts with
                            // B's name; entries at 0 or below are never picked.
                            UsageStats foreground = null;
                            long highest = 0;

                            for (UsageStats usageStats : stats) {
                                long ll = usageStats.getLastTimeUsed();
                                if (ll > highest) {
                                    foreground = usageStats;
                                    highest = ll;
                                }
                            }

                            if (foreground != null) {
                                currentInForeground = packageName.startsWith(foreground.getPackageName());
                            } else {
                                currentInForeground = cachedVisible;
                            }
                        }
                    }
                    // Preferences are written only when the answer flips, not on every call.
                    if (currentInForeground != cachedVisible) {
                        cachedVisible = currentInForeground;
                        persisted = true;
                    }

                    if (persisted) {
                        Prefs.setBoolean(context, prefKey, cachedVisible);
                    }
                } else {
                    // Below API 22 the usage-stats path is skipped and the app is always reported
                    // visible.
                    return true;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    // The first running process is taken as current and matched by prefix; the
                    // cache is neither read nor updated here.
                    ActivityManager.RunningAppProcessInfo currentInfo = activityManager.getRunningAppProcesses().get(0);
                    String currentProcess = currentInfo.processName;
                    return packageName.startsWith(currentProcess);
                } else {
                    @SuppressWarnings("deprecation") ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
                    String foregroundTaskActivityName = foregroundTaskInfo.topActivity.getClassName();
                    // Exact match against the top activity's class name, so packageName must equal
                    // that full class name to give true.
                    if (foregroundTaskActivityName.equals(packageName)) return true;
                    return false;
                }
            }

            // Result of the stats path, after any update above.
            return cachedVisible;
        } else {
            if (usageStatsManager == null) {
                cachedVisible = Prefs.getBoolean(context, prefKey, false);
                usageStatsManager = (UsageStatsManager) Application.getInstance().getSystemService(Context.USAGE_STATS_SERVICE);
            }

            boolean persisted = false;
            boolean currentInForeground = cachedVisible;

            final long ts = System.currentTimeMillis();
            boolean found = false;
            // On the events path, the last matching event in the window wins, because the loop
            // keeps overwriting. For example, RESUMED followed by PAUSED gives false.
            UsageEvents events = usageStatsManager.queryEvents(ts - 1000 * 4, ts);
            while (events.hasNextEvent()) {
                // A fresh Event is filled on each pass by getNextEvent.
                UsageEvents.Event evt = new UsageEvents.Event();
                events.getNextEvent(evt);
                if (packageName.startsWith(evt.getPackageName())) {
                    found = true;
                    currentInForeground = evt.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED;
                }
            }

            if (!found) {
                currentInForeground = cachedVisible;
            }

            if (currentInForeground != cachedVisible) {
                cachedVisible = currentInForeground;
                persisted = true;
            }

            if (persisted) Prefs.setBoolean(context, prefKey, cachedVisible);
            return cachedVisible;
        }
    }
}
