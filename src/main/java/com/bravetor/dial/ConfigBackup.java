/*
 * Turns the shared preferences into JSON text with one group per value type ("string", "int",
 * "long", "boolean"), and reads such text back to replace the current configuration. exportConfig
 * walks every stored value and skips any other type and any key that isConfig rejects; it returns
 * two-space indented text, or null with lastError set. importConfig works in two phases. First it
 * parses and type-checks the whole text and returns 1 before anything is written. Then it removes
 * the current configuration keys, writes the imported values through Prefs, pushes them to the
 * wear side and posts event 106, returning 0, or 2 on any failure in this phase.
 */
package com.bravetor.dial;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Export and import of the configuration as text: the preference values as JSON, grouped by their type.
 */
public class ConfigBackup {
    /**
     * importConfig ties array indexes to types (0 string, 1 int, 2 long, 3 boolean) in both its
     * check loop and its switch, so reordering this array changes how values are read.
     */
    private static final String[] TYPES = new String[]{"string", "int", "long", "boolean"};

    /**
     * Set when an export or an import's write phase fails, and cleared only by a successful
     * export; an import refused with 1 leaves it as it was.
     */
    static String lastError = null;

    // Sync timestamps, the licence and the donation flag stay with the device
    private static boolean isConfig(String key) {
        // For example "config_timer_1_name" is configuration, while "config_timer_1_name_#ts" and
        // "dntr" are not.
        return !key.endsWith("_#ts") && !key.equals("licence_accepted3") && !key.equals("dntr");
    }

    public static String exportConfig() {
        try {
            JSONObject config = new JSONObject();
            for (String type : TYPES) {
                config.put(type, new JSONObject());
            }
            for (Map.Entry<String, ?> entry : Prefs.getPrefs(Application.getAppContext()).getAll().entrySet()) {
                Object value = entry.getValue();
                // Values of any other type, such as a Float or a string set, get null here and are
                // left out of the export.
                String type = value instanceof String ? "string" : value instanceof Integer ? "int"
                        : value instanceof Long ? "long" : value instanceof Boolean ? "boolean" : null;
                if (type != null && isConfig(entry.getKey())) {
                    config.getJSONObject(type).put(entry.getKey(), value);
                }
            }
            lastError = null;
            // The indent of 2 writes pairs as "key": value with a space after the colon, which is
            // the form BackupTest searches for.
            return config.toString(2);
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    public static int importConfig(Context context, String text) {
        JSONObject[] values = new JSONObject[TYPES.length];
        try {
            JSONObject config = new JSONObject(text);
            for (int i = 0; i < TYPES.length; i++) {
                // A missing group throws JSONException, so "{\"string\": {}}" is refused with 1.
                values[i] = config.getJSONObject(TYPES[i]);
                // Every value must read as its group's type before the current configuration is replaced
                for (Iterator<String> it = values[i].keys(); it.hasNext(); ) {
                    String key = it.next();
                    // The string group (index 0) is not checked. An int entry such as "x": "abc"
                    // makes getInt throw, and the import returns 1 with nothing changed.
                    if (i == 1) values[i].getInt(key);
                    else if (i == 2) values[i].getLong(key);
                    else if (i == 3) values[i].getBoolean(key);
                }
            }
        } catch (JSONException e) {
            // No preference has been touched yet, so a refused text leaves the configuration
            // unchanged.
            return 1;
        }

        try {
            // The imported configuration replaces the current one
            SharedPreferences prefs = Prefs.getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                // Stripping "_#ts" lets a timestamp key follow its base key: "x_#ts" is removed
                // with "x", while "dntr_#ts" stays with "dntr".
                if (isConfig(key.replace("_#ts", ""))) {
                    editor.remove(key);
                }
            }
            // commit writes the removals synchronously, so the store is already emptied when
            // reloadCache reads it.
            editor.commit();
            Prefs.reloadCache(context);

            for (int i = 0; i < TYPES.length; i++) {
                for (Iterator<String> it = values[i].keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Excluded keys in the text, such as an injected "dntr": true, are skipped so
                    // they never overwrite the device's own values.
                    if (!isConfig(key)) continue;
                    switch (i) {
                        case 0: Prefs.setString(context, key, values[i].getString(key)); break;
                        case 1: Prefs.setInt(context, key, values[i].getInt(key)); break;
                        case 2: Prefs.setLong(context, key, values[i].getLong(key)); break;
                        default: Prefs.setBoolean(context, key, values[i].getBoolean(key)); break;
                    }
                }
            }
            Prefs.reloadCache(context);
            SyncerPhone.pushConfigToWear();
            EventHub.post(106, null);
            return 0;
        } catch (Exception e) {
            lastError = e.toString();
            // A failure here can come after the removals were committed, so the store may then
            // hold only part of the imported values.
            return 2;
        }
    }
}
