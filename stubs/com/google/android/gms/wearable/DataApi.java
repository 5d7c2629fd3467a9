// Stand-in for Google Play services' DataApi (no registry here serves it): plain and in-process.
// putDataItem hands the item, under its path, to every listener as a TYPE_CHANGED event.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataEventBuffer events = new DataEventBuffer(Collections.singletonList(
                new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(request.getUri(), request.getDataMap()))));
        for (DataListener listener : listeners) {
            listener.onDataChanged(events);
        }
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }
}
