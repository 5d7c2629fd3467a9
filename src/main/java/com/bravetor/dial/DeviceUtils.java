/*
 * Collects static helpers for device-level work: choosing a package and activity name by the
 * Application.redactedEnabled flag, seeding the first-run timer configuration into Prefs, tinting
 * a bitmap resource, picking overlay window types per platform version, building a broadcast
 * PendingIntent, and checking installed or foreground apps. State lives in static fields: a map of
 * ForegroundChecker instances reused per activity name, and a one-time cached result of the
 * running-process scan. The seeding method writes through both Prefs setters and a raw
 * SharedPreferences editor, then reloads the Prefs cache so later reads see every seeded key.
 */
package com.bravetor.dial;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtils {
    /**
     * One ForegroundChecker per activity name, created on first lookup in isProcessRunning and
     * reused afterwards; entries are never removed.
     */
    private static Map<String, ForegroundChecker> checkers = new HashMap<String, ForegroundChecker>();

    /**
     * processCheckDone limits checkOwnProcessesOnly to at most one scan; onlyOwnProcessRunning
     * holds that scan's result and stays false if no scan ever runs.
     */
    private static boolean processCheckDone;
    private static boolean onlyOwnProcessRunning;


    /**
     * The activity name follows Application.redactedEnabled the same way the package name does in
     * getIngressPackage.
     */
    public static String getNemesisActivityName() {
        if (Application.redactedEnabled) {
            return "com.nianticlabs.ingress.prime.qa.NemesisActivity";
        } else {
            return "com.nianticproject.ingress.NemesisActivity";

        }
    }

    /**
     * Seeds only while first_start is unset or true, and flips that flag through Prefs first. It
     * then writes four timers with ids 0 to 3 and positions 1 to 4 through a raw editor.
     * Prefs.loadCache must already have run, since the Prefs getters read its cache.
     */
    public static void seedDefaultTimers(Context ctx) {
        if (Prefs.getBoolean(ctx, "first_start", true)) {
            Prefs.setBoolean(ctx, "first_start", false);

            // These editor writes bypass the Prefs cache and store no _#ts timestamps, so the
            // cache does not hold them until the reload below.
            SharedPreferences.Editor editor = Prefs.getPrefs(ctx).edit();
            editor.putString("config_timer_0_id", "0");
            editor.putString("config_timer_0_name", "Hack Count");
            editor.putString("config_timer_0_position", "1");
            editor.putString("config_timer_0_type", "4");
            editor.putString("config_timer_0_multihack_1", "0");
            editor.putString("config_timer_0_multihack_2", "0");
            editor.putString("config_timer_0_multihack_3", "0");
            editor.putString("config_timer_0_multihack_4", "0");
            editor.putString("config_timer_1_id", "1");
            editor.putString("config_timer_1_name", "Portal Cooldown");
            editor.putString("config_timer_1_position", "2");
            editor.putString("config_timer_1_type", "0");
            editor.putString("config_timer_1_heatsink_1", "0");
            editor.putString("config_timer_1_heatsink_2", "0");
            editor.putString("config_timer_1_heatsink_3", "0");
            editor.putString("config_timer_1_heatsink_4", "0");
            editor.putString("config_timer_2_id", "2");
            editor.putString("config_timer_2_name", "XM Regeneration");
            editor.putString("config_timer_2_position", "3");
            editor.putString("config_timer_2_type", "1");
            editor.putString("config_timer_3_id", "3");
            editor.putString("config_timer_3_name", "Portal Burnout");
            editor.putString("config_timer_3_position", "4");
            editor.putString("config_timer_3_type", "2");

            // Set to 4, one past the highest seeded id 3; on later starts the else branch raises
            // any smaller stored value to 4.
            editor.putLong("timer_unique_number", 4);
            editor.commit();
        } else if (Prefs.getLong(ctx, "timer_unique_number", 1) < 4) {
            Prefs.setLong(ctx, "timer_unique_number", 4);
        }

        // Runs on both paths so the cache matches the file after the direct editor writes.
        Prefs.reloadCache(ctx);
    }

    /**
     * Fills a canvas the size of the decoded resource with the color, then draws the resource over
     * it with DST_IN, which keeps the color only where the resource is opaque, scaled by its
     * alpha, giving a solid-color silhouette of the image. BitmapFactory.decodeResource returns
     * null for a resource it cannot decode, so drawable must name a bitmap resource.
     */
    public static Drawable tintDrawable(Context context, int drawable, int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        canvas.drawRect(0f, 0f, (float) bitmap.getWidth(), (float) bitmap.getHeight(), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        paint.setXfermode(null);

        return new BitmapDrawable(context.getResources(), resultBitmap);
    }

    public static String getIngressPackage() {
        if (Application.redactedEnabled) {
            return "com.nianticlabs.ingress.prime.qa";
        } else {
            return "com.nianticproject.ingress";
        }
    }

    /**
     * From Android O, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY; the older
     * system type serves earlier versions.
     */
    static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    /**
     * Same split as getOverlayWindowType, with TYPE_SYSTEM_ERROR as the fallback before O.
     */
    static int getAlertWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
    }

    /**
     * The intent carries an int extra named type with value 9 to NotificationBroadcastReceiver.
     */
    public static PendingIntent buildBroadcastIntent(Context ctx) {
        Intent intent = new Intent(ctx, NotificationBroadcastReceiver.class);
        final Bundle b = new Bundle();
        b.putInt("type", 9);
        intent.putExtras(b);
        // A time-based action makes each Intent differ under Intent equality, so each call yields
        // its own PendingIntent; two calls in the same millisecond share an action, and
        // FLAG_UPDATE_CURRENT then replaces the extras of the existing one.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getBroadcast(ctx, -2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * ctx and am pass straight through; the result is whatever the cached checker for activityName
     * reports.
     */
    public static boolean isProcessRunning(Context ctx, ActivityManager am, String activityName) {
        ForegroundChecker fc = checkers.get(activityName);
        if (fc == null) {
            checkers.put(activityName, fc = new ForegroundChecker(activityName));
        }
        return fc.isAppInForeground(ctx, am);
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     */
    public static boolean isAppInstalled(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(getIngressPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Scans only on the first call on Lollipop or later; every later call returns the stored flag,
     * and below Lollipop no scan ever runs, so the answer there is always false.
     */
    public static boolean checkOwnProcessesOnly(ActivityManager am) {
        if (!processCheckDone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            processCheckDone = true;

            List<ActivityManager.RunningAppProcessInfo> rapis = am.getRunningAppProcesses();

            // A null process list counts as only this app's processes running.
            if (rapis == null) {
                return onlyOwnProcessRunning = true;
            }

            for (final ActivityManager.RunningAppProcessInfo rapi : rapis) {
                // The first process whose name lacks the com.bravetor.iti prefix settles the
                // answer as false.
                if (!rapi.processName.startsWith("com.bravetor.iti")) {
                    onlyOwnProcessRunning = false;
                    return onlyOwnProcessRunning;
                }
            }

            onlyOwnProcessRunning = true;
        }

        return onlyOwnProcessRunning;
    }
}
