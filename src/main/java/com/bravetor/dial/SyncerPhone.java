/*
 * Keeps phone preferences and the watch in step through the Wearable Data API. connect stores this
 * object in a static field and registers it as a data listener. Changes from the watch arrive in
 * onDataChanged and are routed by path. Config maps are merged into Prefs when their per-key
 * timestamps are newer, deletion maps post events, and config requests trigger onSync. onSync
 * sends the whole Prefs cache back under /config, and the static helpers reach the connected
 * object through that same field.
 */
package com.bravetor.dial;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncerPhone extends WearSyncer implements DataApi.DataListener {
    /**
     * Holds timer numbers seen in applied keys. It only grows, with no duplicates, and the full
     * list goes to the callback.
     */
    private ArrayList<Integer> timerIds = new ArrayList<Integer>();

    /**
     * Takes the number between the config_timer_ prefix and the next underscore; for example,
     * config_timer_12_color adds 12. Keys without the prefix are ignored.
     */
    private void addTimerId(String key) {
        if (key.startsWith("config_timer_") == false) {
            return;
        }

        int num = Integer.parseInt(key.substring("config_timer_".length(), key.indexOf("_", "config_timer_".length())));
        for (int i = 0; i < timerIds.size(); ++i) {
            // The Integer is unboxed here, so values are compared rather than object identity.
            if (timerIds.get(i) == num) {
                return;
            }
        }

        timerIds.add(num);
    }

    /**
     * The merge runs on the main looper, so the lock only covers scheduling it. All changes to
     * Prefs and to timerIds happen on the main thread.
     */
    private synchronized void applyDataMapToPreferences(final DataMap dataMap) {
        android.app.Application application = getApplication();
        if (application == null) {
            Log.e("Syncer", "No application available. Skipping asyncDataMapToPreferencesAndReloadTimers.");
            return;
        }
        final Context context = application.getApplicationContext();

        Handler mainHandler = new Handler(context.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                for (String key : dataMap.keySet()) {
                    // First check if we need the data
                    if (key.startsWith("config_timer_") && !Prefs.hasCached("config_timer_" + Prefs.extractTimerId(key) + "_id"))
                        continue;

                    // Timestamp entries are not applied as keys of their own; each is read
                    // together with the value it belongs to.
                    if (key.endsWith("_#ts"))
                        continue;

                    // Ok, we need it, hence get it and parse it
                    long keyTS = 0L;
                    String keyTSKey = key + "_#ts";
                    if (dataMap.containsKey(keyTSKey)) {
                        keyTS = dataMap.getLong(keyTSKey);
                    }

                    // A missing timestamp counts as 0 on both sides. A value sent without a
                    // timestamp is never applied, because 0 > 0 is false.
                    long keyActual = Prefs.getLong(context, keyTSKey, 0L);
                    // Only strictly newer data wins; incoming 500 against a stored 400 is applied,
                    // while 400 against 400 is skipped.
                    if (keyTS > keyActual) {
                        addTimerId(key);
                        Object obj = dataMap.get(key);
                        if (obj != null) {
                            // Only Integer, Long, Boolean and String values are written; other
                            // types are dropped, but their timestamp is still stored.
                            if (obj instanceof Integer) Prefs.setIntAndSync(context, key, (Integer) obj, false);
                            else if (obj instanceof Long) Prefs.setLongAndSync(context, key, (Long) obj, false);
                            else if (obj instanceof Boolean) Prefs.setBooleanAndSync(context, key, (Boolean) obj, false);
                            else if (obj instanceof String) Prefs.setStringAndSync(context, key, obj.toString(), false);
                        }

                        // Update TS
                        Prefs.setLongAndSync(context, keyTSKey, keyTS, false);

                        // Must reload timer
                        changed = true;
                    }
                }

                // The callback runs once per merge, and only if at least one key was applied.
                if (changed) {
                    listener.onTimerIdsUpdated(timerIds);
                }
            }
        });
    }

    /**
     * Both static helpers do nothing until connect has set the instance.
     */
    public static void cancelNotification(String timerIndex) {
        if (instance != null) {
            instance.markDeleted(timerIndex);
        }
    }

    protected static void pushConfigToWear() {
        if (instance != null) {
            instance.onSync();
        }
    }

    @Override
    protected void onSync() {
        String path = "/config";
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(path);
        DataMap dataMap = dataMapRequest.getDataMap();
        // Every cached preference goes to the watch, not just the changed ones.
        copyToDataMap(dataMap, Prefs.cache);

        // Also add a timestamp to force syncing again
        dataMap.putLong("reloadWearPreferences", System.currentTimeMillis());

        // setUrgent asks the Data API to deliver this item without delay.
        PutDataRequest request = dataMapRequest.asPutDataRequest().setUrgent();
        Wearable.DataApi.putDataItem(apiClient, request);
    }

    @Override
    public synchronized void putData(String key, Object data, Context ctx, long ts) {
        super.putData(key, data, ctx, ts);
    }

    public void deleteNotifications(DataMap dataMap) {
        Iterator<String> it = dataMap.keySet().iterator();
        // The application is fetched only as a guard; deletion stops when it is missing.
        android.app.Application app = getApplication();
        if (app == null) {
            Log.e("Syncer", "No application available. Skipping deleteNotifications.");
            return;
        }

        while (it.hasNext()) {
            // Each key of the map is parsed as a notification id, so a non-numeric key throws
            // NumberFormatException.
            int notificationId = Integer.parseInt(it.next());
            EventHub.post(110, new Object[]{notificationId, false});
        }
    }

    public interface TimerIdsCallback {
        void onTimerIdsUpdated(ArrayList<Integer> ids);
    }

    private static TimerIdsCallback listener;

    private static SyncerPhone instance;

    public void connect(Context baseContext, TimerIdsCallback callback) {
        setConfigSuffix("");
        // instance and listener are set before connecting, so the static helpers and merges that
        // follow can reach them.
        instance = this;
        listener = callback;
        apiClient = new GoogleApiClient.Builder(baseContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        apiClient.connect();
        Wearable.DataApi.addListener(apiClient, this);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (Iterator<DataEvent> it = dataEventBuffer.iterator(); it.hasNext(); ) {
            DataEvent event = it.next();
            // Only changed items are handled; deleted data items are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // Path comes from the item's uri
                DataItem dataItem = event.getDataItem();
                String path = dataItem.getUri().getPath();
                // Three paths are recognized: watch config to merge, notification deletions, and a
                // request for a full config push. Any other path is ignored.
                if (path.compareTo("/configwear") == 0) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();

                    applyDataMapToPreferences(dataMap);
                } else if (path.compareTo("/notificationDeleteWear") == 0) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();

                    deleteNotifications(dataMap);
                } else if (path.compareTo("/requestconfigwear") == 0) {
                    onSync();
                }
            }
        }
    }
}
