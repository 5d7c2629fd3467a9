/*
 * Bridges the watch's preferences and the Wearable Data API in both directions. Incoming "/config"
 * items are merged into local preferences by per-key timestamp on the main thread, then the reload
 * callback fires; "/notificationDelete" items cancel notifications by id. Outgoing, onSync
 * publishes the whole preference cache to "/configwear", putData forwards only timer config keys,
 * and requestConfig asks the other side for a fresh config. connect must run first, since it
 * builds the shared API client and sets the static instance and callback that the static methods
 * rely on.
 */
package com.bravetor.dial;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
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

import java.util.Iterator;

public class SyncerWear extends WearSyncer implements DataApi.DataListener {
	private static SyncerWear instance = null;
	
	public interface ReloadCallback {
		void onReload(Context context);
	}
	
	private static ReloadCallback reloadCallback;
	
	private synchronized void applyConfig(final DataMap dataMap) {
		Application app = getApplication();
		if (app == null) {
			Log.e("SYNCER","Application is null. Skipping timer reload.");
			return;
		}
		
		final Context context = app.getApplicationContext();
        // The work is posted to the main looper, so preference writes and the reload callback run
        // on the main thread after applyConfig has returned.
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<String> i = dataMap.keySet().iterator();

                        boolean reloadPref = dataMap.containsKey("reloadWearPreferences");
                        // A full reload wipes every stored preference first, so keys absent from
                        // the incoming map do not survive; after the wipe all stored timestamps
                        // read 0, so every key is applied.
                        if (reloadPref) {
                            SharedPreferences.Editor edit = Prefs.getPrefs(context).edit();
                            edit.clear();
                            edit.commit();
                        }
                        while (i.hasNext()) {
                            String key = i.next();
                            // keys ending in "_#ts" carry the timestamp of the matching value
                            if (key.endsWith("_#ts")) continue;

                            String tsKey = key + "_#ts";
                            // A key with no timestamp counts as 0, which only wins when the stored
                            // timestamp is also 0. Example: incoming 1500 against stored 1500 is
                            // applied, against stored 2000 it is skipped.
                            long ts = 0;
                            if (dataMap.containsKey(tsKey))
                                ts = dataMap.getLong(tsKey);

                            if (ts >= Prefs.getLong(context, tsKey, 0)) {
                                Object value = dataMap.get(key);
                                // Values of other types are not written, but their timestamp is
                                // still recorded below.
                                if (value != null) {
                                    if (value instanceof Integer)
                                        Prefs.setIntAndSync(context, key, (Integer) value, false);
                                    else if (value instanceof Long)
                                        Prefs.setLongAndSync(context, key, (Long) value, false);
                                    else if (value instanceof Boolean)
                                        Prefs.setBooleanAndSync(context, key, (Boolean) value, false);
                                    else if (value instanceof String)
                                        Prefs.setStringAndSync(context, key, value.toString(), false);
                                }
                                Prefs.setLongAndSync(context, tsKey, ts, false);
                            }
                        }

                        // Only after a full reload is the cache rebuilt from the rewritten
                        // preferences and the synchronized flag set.
                        if (reloadPref) {
                            Prefs.reloadCache(context);

                            Prefs.setBooleanAndSync(context, "watchsynchronized", true, false);
                        }
                        reloadCallback.onReload(context.getApplicationContext());
                    }
        });
	}

	public static void requestConfig()
	{
		// The current time makes each request's content differ from the last, and setUrgent asks
		// for delivery without batching delay.
		PutDataMapRequest putDataReq = PutDataMapRequest.create("/requestconfigwear");
		DataMap dataMap = putDataReq.getDataMap();
		dataMap.putLong("requestconfigwear", System.currentTimeMillis());
		PutDataRequest putDataRequestConf = putDataReq.asPutDataRequest().setUrgent();
		Wearable.DataApi.putDataItem(WearSyncer.apiClient, putDataRequestConf);		
	}
	
	public void connect(Context context, ReloadCallback reloadCallback)
	{
		setConfigSuffix("wear");
		// Stored statically so cancelNotification can reach this syncer from a broadcast receiver.
		instance = this;
		SyncerWear.reloadCallback = reloadCallback;
		// This syncer is passed as connection and failure listener, so WearSyncer must implement
		// both interfaces.
		WearSyncer.apiClient = new GoogleApiClient.Builder(context)
		        			.addConnectionCallbacks(this)
		        			.addOnConnectionFailedListener(this)
		        			.addApi(Wearable.API)
		        			.build();
		WearSyncer.apiClient.connect();
		
		Wearable.DataApi.addListener(WearSyncer.apiClient, this);
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		for (DataEvent event : dataEvents) {
			
			// Only TYPE_CHANGED events are handled; deleted items and any path other than the two
			// below are ignored.
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				DataItem item = event.getDataItem();
				
				String path = item.getUri().getPath();
				if (path.compareTo("/config") == 0) {
					DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap(); 
					applyConfig(dataMap);
				} else
				if (path.compareTo("/notificationDelete") == 0) {
					DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap(); 
					deleteNotifications(dataMap);
				}
			}
		}
	}

	public static void cancelNotification(String timerIndex) {
		if (instance != null)
			instance.markDeleted(timerIndex);
	}

	@Override
	protected void onSync() {
		// Sends the full preference cache plus a "reloadWearPreferences" timestamp, the same key
		// that makes applyConfig on this side wipe and rebuild preferences.
		PutDataMapRequest putDataReq = PutDataMapRequest.create("/configwear");
		DataMap dataMap = putDataReq.getDataMap();
		dataMap.clear();
		copyToDataMap(dataMap, Prefs.cache);
		dataMap.putLong("reloadWearPreferences", System.currentTimeMillis());
		PutDataRequest putDataRequestConf = putDataReq.asPutDataRequest().setUrgent();
		Wearable.DataApi.putDataItem(WearSyncer.apiClient, putDataRequestConf);
	}

	@Override
	public synchronized void putData(String key, Object value, Context context, long timestamp) {
		// Only keys prefixed "config_timer_" are forwarded to the base implementation; all others
		// are dropped silently.
		if (key.startsWith("config_timer_")) {
			super.putData(key, value, context, timestamp);
		}
	}

	public void deleteNotifications(DataMap dataMap) {
		Application app = getApplication();
		if (app == null) {
			Log.e("SYNCER","Application is null. Skipping \"deleteNotifications\".");
			return;
		}
		Context context = app.getApplicationContext();
		// Each key is a notification id in decimal and the values are unused; a key that is not an
		// integer throws NumberFormatException and stops the loop.
		for (String key : dataMap.keySet()) {
			NotificationManagerCompat m = NotificationManagerCompat.from(context);
			int id = Integer.parseInt(key); 
			m.cancel(id);
		}
	}
	
}
