/*
 * Keeps every SharedPreferences value in a static in-memory map so typed getters read without
 * touching disk. Setters update that map, stamp a companion key with the suffix _#ts holding the
 * write time in milliseconds, optionally hand the value to a WearSyncer, and commit to the file.
 * loadCache must run before any getter or setter, since cache and syncer stay null until then. On
 * top of this store sit the timer helpers: timer keys follow config_timer_<id>_<field>,
 * getTimerPositions maps visible timers to positions, and buildTimerSpec turns a timer's type and
 * settings into a duration or hack count for the formatting methods.
 */
package com.bravetor.dial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Prefs {
    /**
     * Replaced whole by loadCache, never cleared in place. ConcurrentHashMap rejects null keys and
     * values, so a setter given a null key or null string throws NullPointerException.
     */
    protected static ConcurrentHashMap<String, Object> cache;
    /**
     * Set only by loadCache; reloadCache keeps the current one.
     */
    private static WearSyncer syncer;

    /**
     * Getters check the key in the cache and cast the stored object, so callers must ask with the
     * type the value was stored as; getString on a key holding an Integer throws
     * ClassCastException.
     */
    public static String getString(Context context, String name, String defval) {
        if (!cache.containsKey(name)) return defval;

        return (String) cache.get(name);
    }

    /**
     * Both the stored value and defval are strings parsed to double, so a non-numeric string
     * throws NumberFormatException.
     */
    public static double getDouble(Context context, String name, String defval) {
        if (!cache.containsKey(name)) return Double.parseDouble(defval);

        return Double.parseDouble((String) cache.get(name));
    }

    public static int getIntFromString(Context context, String name, int defval) {
        if (!cache.containsKey(name)) return defval;

        final String s = (String) cache.get(name);

        // A stored literal "null" falls back to defval; any other non-numeric string throws
        // NumberFormatException.
        if (s == null || s.equals("null")) return defval;

        return Integer.parseInt(s);
    }

    public static int getInt(Context context, String name, int defval) {
        if (!cache.containsKey(name)) return defval;

        return (Integer) cache.get(name);
    }

    public static long getLong(Context context, String name, long defval) {
        if (!cache.containsKey(name)) return defval;

        return (Long) cache.get(name);
    }

    public static boolean getBoolean(Context context, String name, boolean defval) {
        if (!cache.containsKey(name)) return defval;

        return (Boolean) cache.get(name);
    }

    /**
     * These four wrappers always sync.
     */
    public static void setString(Context context, String key, String val) {
        setStringAndSync(context, key, val, true);
    }

    public static void setInt(Context context, String key, int val) {
        setIntAndSync(context, key, val, true);
    }

    public static void setLong(Context context, String key, long val) {
        setLongAndSync(context, key, val, true);
    }

    public static void setBoolean(Context context, String key, boolean val) {
        setBooleanAndSync(context, key, val, true);
    }

    /**
     * The cache is updated first so readers in this process see the value at once. The same ts
     * goes under key_#ts in the cache, to the syncer and into the file, so all three copies agree.
     * doSync needs a syncer set by loadCache, and commit() writes synchronously on the calling
     * thread.
     */
    public static void setStringAndSync(Context context, String key, String val, boolean doSync) {
        cache.put(key, val);
        long ts = System.currentTimeMillis();
        cache.put(key + "_#ts", ts);
        if (doSync) syncer.putData(key, val, context, ts);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, val);
        editor.putLong(key + "_#ts", ts);
        editor.commit();
    }

    /**
     * Same steps as setStringAndSync; only the stored value type differs here and in the two
     * setters below.
     */
    public static void setIntAndSync(Context context, String key, int val, boolean doSync) {
        cache.put(key, val);
        long ts = System.currentTimeMillis();
        cache.put(key + "_#ts", ts);
        if (doSync) syncer.putData(key, val, context, ts);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, val);
        editor.putLong(key + "_#ts", ts);
        editor.commit();
    }

    public static void setLongAndSync(Context context, String key, long val, boolean doSync) {
        cache.put(key, val);
        long ts = System.currentTimeMillis();
        cache.put(key + "_#ts", ts);
        if (doSync) syncer.putData(key, val, context, ts);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, val);
        editor.putLong(key + "_#ts", ts);
        editor.commit();
    }

    public static void setBooleanAndSync(Context context, String key, boolean val, boolean doSync) {
        cache.put(key, val);
        long ts = System.currentTimeMillis();
        cache.put(key + "_#ts", ts);
        if (doSync) syncer.putData(key, val, context, ts);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, val);
        editor.putLong(key + "_#ts", ts);
        editor.commit();
    }

    /**
     * The prefix config_timer_ is 13 characters, so the id runs from index 13 to the next
     * underscore: config_timer_12_name gives 12. With no underscore after the id, indexOf returns
     * -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String extractTimerId(String s) {
        return s.substring(13, s.indexOf('_', 13));
    }

    /**
     * A stored custom color of 0 counts as unset and falls back to entry 6 of the
     * TimerView.colorPalettes row picked by the faction index; either way, OR-ing 0xff000000
     * forces full opacity.
     */
    public static int getTimerColor(Context context, String timerId) {
        int color = Prefs.getInt(context, "config_timer_" + timerId + "_custom_color", 0);
        if (color == 0) {
            int fi = Prefs.getIntFromString(context, "faction", 0);
            return 0xff000000 | TimerView.colorPalettes[fi][6];
        }

        return 0xff000000 | color;
    }

    /**
     * Finds timers by their config_timer_<id>_id keys in the file, then reads each timer's fields
     * through the cache. Returns a map from position string to id; hidden timers are skipped, and
     * so are types 8, 9, 10 and 11 while dntr is false. Two timers with the same position leave
     * only the one seen last in the map's iteration order.
     */
    public static Hashtable<String, String> getTimerPositions(Context context) {
        Map<String, ?> prefs = Prefs.getPrefs(context).getAll();
        Hashtable<String, String> tp = new Hashtable<String, String>();
        for (String key : prefs.keySet()) {
            if (key.startsWith("config_timer_") && key.endsWith("_id")) {
                String id = (String) prefs.get(key);
                int pos = Prefs.getIntFromString(context, "config_timer_" + id + "_position", 1);
                if (!Prefs.getBoolean(context, "config_timer_" + id + "_visible", true)) continue;

                final int type = Prefs.getIntFromString(context, "config_timer_" + id + "_type", 0);

                if ((type == 8 || type == 10 || type == 9 || type == 11) && !Prefs.getBoolean(context, "dntr", true)) {
                    continue;
                }

                tp.put(Integer.toString(pos), id);
            }
        }
        return tp;
    }

    /**
     * Maps 720, 360 and 240 to 212, 206 and 204; any other value comes back unchanged, so 30 gives
     * 30.
     */
    public static int toAlarmSlot(int minutes) {
        switch (minutes) {
            case 720:
                return 212;
            case 360:
                return 206;
            case 240:
                return 204;
        }

        return minutes;
    }

    /**
     * Example: a duration of 5,025,000 ms gives 5025 s, 83 min and 1 h, reduced to 45 s and 23
     * min, printing 1:23:45. Hours are not wrapped, so 25 hours prints 25:00:00.
     */
    @SuppressLint("DefaultLocale")
    public static String formatTimerRemaining(Context context, final String id) {
        StateHolder state = buildTimerSpec(context, id);

        long sec = state.duration / 1000;
        long min = state.duration / 60 / 1000;
        long hrs = state.duration / 60 / 60 / 1000;

        sec = sec % 60;
        min = min % 60;

        return String.format("%d:%02d:%02d", hrs, min, sec);
    }

    /**
     * Shows hours:minutes once at least one hour remains, else minutes:seconds: 125,000 ms gives
     * 2:05, while 5,025,000 ms gives 1:23 with the seconds dropped.
     */
    @SuppressLint("DefaultLocale")
    public static String formatMinSec(long time) {
        time = time / 1000;
        long sec = time % 60;
        long min = time / 60;
        long hrs = time / 60 / 60;

        min = min % 60;

        return (hrs != 0) ? String.format("%d:%02d", hrs, min) : String.format("%d:%02d", min, sec);
    }

    /**
     * Same arithmetic as formatMinSec but always hours:minutes:seconds, so 5,025,000 ms gives
     * 1:23:45.
     */
    @SuppressLint("DefaultLocale")
    public static String formatHms(long time) {
        time = time / 1000;
        long sec = time % 60;
        long min = time / 60;
        long hrs = time / 60 / 60;

        min = min % 60;

        return String.format("%d:%02d:%02d", hrs, min, sec);
    }

    /**
     * Keys are built by appending to timerId, so to match keys like config_timer_0_type the caller
     * passes the full prefix config_timer_0. Types 0 and 9 take a duration from heatsinks, 4 and 9
     * a hack count from multihacks, 1 and 2 read minute settings with defaults 20 and 240, and 8,
     * 11 and 12 use fixed durations. Any other type leaves the StateHolder untouched.
     */
    public static StateHolder buildTimerSpec(Context context, String timerId) {
        final StateHolder state = new StateHolder();

        final int type = Prefs.getIntFromString(context, timerId + "_type", 0);

        switch (type) {
            case 0:
                state.duration = computeCooldownMillis(context, timerId);
                break;
            case 1:
                state.duration = (long) (1000 * 60 * Prefs.getDouble(context, "xm_time", "20"));
                break;
            case 2:
                state.duration = (long) (1000 * 60 * Prefs.getDouble(context, "burnout_time", "240"));
                break;
            case 4:
                state.count = computeHackCount(context, timerId);
                break;
            case 3:
                // The default 90 with format 0 gives 90,000 ms; with any other format it gives
                // 5,400,000 ms.
                final double val = Prefs.getDouble(context, timerId + "_custom_duration", "90");

                if (Prefs.getString(context, timerId + "_custom_duration_format", "0").equals("0")) {
                    state.duration = (long) (val * 1000.0);
                } else {
                    state.duration = (long) (val * 60.0 * 1000.0);
                }
                break;
            case 12:
                state.duration = 1000 * 60 * 10;
                break;
            case 11:
                state.duration = 1000 * 60 * 60;
                break;
            case 8:
                // 1000 * 60 * 60 * 24 is 86,400,000, still within int range before widening to
                // long.
                state.duration = 1000 * 60 * 60 * 24;
                break;
            case 9:
                state.duration = computeCooldownMillis(context, timerId);
                state.count = computeHackCount(context, timerId);
                break;
        }
        return state;
    }

    // The strongest heatsink counts fully, the others at half strength.
    private static long computeCooldownMillis(Context context, String id) {
        // Settings are percentages, so "50" becomes 0.5, and a non-numeric value throws
        // NumberFormatException. Ties keep the first maximum, since only a strictly larger value
        // moves maxix; all zeros leave maxix at 0.
        float[] shields = new float[4];
        float max = 0;
        int maxix = 0;
        for (int i = 0; i < 4; i++) {
            int ix = i + 1;
            String ids = id + "_heatsink_" + ix;

            final float v = Float.parseFloat(Prefs.getString(context, ids, "0")) / 100.0f;
            if (v > max) {
                max = v;
                maxix = i;
            }
            shields[i] = v;
        }

        // Example: heatsinks 50, 20, 0, 0 give factor (1 - 0.5) * (1 - 0.1) = 0.45; with
        // cooldown_time 300 the result is 300 * 0.45 * 1000 = 135,000 ms.
        float factor = 1.0f;
        for (int i = 0; i < 4; i++) {
            factor *= 1.0f - (i == maxix ? shields[i] : shields[i] / 2.0f);
        }

        return (long) (Double.parseDouble(Prefs.getString(context, "cooldown_time", "300")) * factor * 1000.0);
    }

    // The strongest multihack counts fully, the others at half.
    private static int computeHackCount(Context context, String id) {
        // Halving uses integer division, so an odd value loses its remainder, and ties keep the
        // first maximum.
        int[] hacks = new int[4];
        int max = 0;
        int maxix = 0;
        for (int i = 0; i < 4; i++) {
            int ix = i + 1;
            String idsh = id + "_multihack_" + ix;

            final int v = Prefs.getIntFromString(context, idsh, 0);
            if (v > max) {
                max = v;
                maxix = i;
            }
            hacks[i] = v;
        }

        // Example: multihacks 4, 8, 0, 0 with default_hack_count 16 give 16 + 4/2 + 8 = 26.
        int c = Integer.parseInt(Prefs.getString(context, "default_hack_count", "16"));
        for (int i = 0; i < 4; i++) {
            c += i == maxix ? hacks[i] : hacks[i] / 2;
        }

        return c;
    }

    /**
     * Checks the in-memory map only; hasPref asks the file instead, so the two can differ after
     * writes that bypass Prefs until the next reload.
     */
    public static boolean hasCached(String s) {
        return cache.containsKey(s);
    }

    public static void reloadCache(Context ctx) {
        loadCache(ctx, syncer);
    }

    /**
     * Copies every stored entry into a fresh map before swapping it in, so readers keep seeing the
     * previous complete map while the copy runs.
     */
    public static void loadCache(Context ctx, WearSyncer ws) {
        Prefs.syncer = ws;
        ConcurrentHashMap<String, Object> tempCache = new ConcurrentHashMap<>();
        tempCache.putAll(getPrefs(ctx).getAll());
        cache = tempCache; // atomic op
    }

    /**
     * Resolves through the application context and the file named <package>_preferences, the name
     * Android uses for default shared preferences, so every caller shares one store whatever
     * Context it passes.
     */
    public static SharedPreferences getPrefs(Context context) {
        context = context.getApplicationContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public static boolean hasPref(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    /**
     * Returns the syncer from the last loadCache, or null before the first one.
     */
    public static WearSyncer getSyncer() {
        return syncer;
    }
}
