package com.bravetor.dial;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.wearable.s;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncerPhone extends WearSyncer implements com.google.android.gms.wearable.f.a_2 {
    private ArrayList<Integer> timerIds = new ArrayList<Integer>();

    private void addTimerId(String key) {
        if (key.startsWith("config_timer_") == false) {
            return;
        }

        int num = Integer.parseInt(key.substring("config_timer_".length(), key.indexOf("_", "config_timer_".length())));
        for (int i = 0; i < timerIds.size(); ++i) {
            if (timerIds.get(i) == num) {
                return;
            }
        }

        timerIds.add(num);
    }

    private synchronized void applyDataMapToPreferences(final com.google.android.gms.wearable.k dataMap) {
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
                for (String key : dataMap.e()) {
                    // First check if we need the data
                    if (key.startsWith("config_timer_") && !Prefs.hasCached("config_timer_" + Prefs.extractTimerId(key) + "_id"))
                        continue;

                    if (key.endsWith("_#ts"))
                        continue;

                    // Ok, we need it, hence get it and parse it
                    long keyTS = 0L;
                    String keyTSKey = key + "_#ts";
                    if (dataMap.a(keyTSKey)) {
                        keyTS = dataMap.c(keyTSKey);
                    }

                    long keyActual = Prefs.getLong(context, keyTSKey, 0L);
                    if (keyTS > keyActual) {
                        addTimerId(key);
                        Object obj = dataMap.b(key);
                        if (obj != null) {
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

                if (changed) {
                    listener.onTimerIdsUpdated(timerIds);
                }
            }
        });
    }

    public static void pushPreferenceChange(String key) {
        if (instance != null) {
            instance.markDeleted(key);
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
        com.google.android.gms.wearable.q dataMapRequest = com.google.android.gms.wearable.q.b(path);
        com.google.android.gms.wearable.k dataMap = dataMapRequest.c();
        copyToDataMap(dataMap, Prefs.cache);

        // Also add a timestamp to force syncing again
        dataMap.r("reloadWearPreferences", System.currentTimeMillis());

        com.google.android.gms.wearable.r request = dataMapRequest.a().o();
        s.a.a(apiClient, request);
    }

    @Override
    public synchronized void putData(String key, Object data, Context ctx, long ts) {
        super.putData(key, data, ctx, ts);
    }

    public void deleteNotifications(com.google.android.gms.wearable.k dataMap) {
        Iterator<String> it = dataMap.e().iterator();
        android.app.Application app = getApplication();
        if (app == null) {
            Log.e("Syncer", "No application available. Skipping deleteNotifications.");
            return;
        }

        app.getApplicationContext();
        while (it.hasNext()) {
            int notificationId = Integer.parseInt(it.next());
            EventHub.post2(110, new Object[]{notificationId, false});
        }
    }

    public interface TimerIdsCallback {
        void onTimerIdsUpdated(ArrayList<Integer> ids);
    }

    private static TimerIdsCallback listener;

    private static SyncerPhone instance;

    public void connect(Context baseContext, TimerIdsCallback callback) {
        setConfigSuffix("");
        instance = this;
        listener = callback;
        apiClient = new com.google.android.gms.common.api.f.a_2(baseContext)
                .b(this)
                .c(this)
                .a(s.m)
                .d();
        apiClient.d();
        s.a.b(apiClient, this);
    }

    @Override
    public void d(com.google.android.gms.wearable.h dataEventBuffer) {
        for (Iterator it = dataEventBuffer.iterator(); it.hasNext(); ) {
            com.google.android.gms.wearable.g event = (com.google.android.gms.wearable.g) it.next();
            if (event.d() == 1) {
                // Path comes from the item's uri
                com.google.android.gms.wearable.i dataItem = event.g();
                String path = dataItem.f().getPath();
                if (path.compareTo("/configwear") == 0) {
                    com.google.android.gms.wearable.l dataMapItem = com.google.android.gms.wearable.l.a(dataItem);
                    com.google.android.gms.wearable.k dataMap = dataMapItem.b();

                    applyDataMapToPreferences(dataMap);
                } else if (path.compareTo("/notificationDeleteWear") == 0) {
                    com.google.android.gms.wearable.l dataMapItem = com.google.android.gms.wearable.l.a(dataItem);
                    com.google.android.gms.wearable.k dataMap = dataMapItem.b();

                    deleteNotifications(dataMap);
                } else if (path.compareTo("/requestconfigwear") == 0) {
                    onSync();
                }
            }
        }
    }
}
