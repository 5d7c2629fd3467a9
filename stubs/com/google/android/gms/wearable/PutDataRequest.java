// Stand-in for Google Play services' PutDataRequest (no registry here serves it): what was asked to be put, at once.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final Uri uri;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme("wear").path(path).build();
        this.dataMap = dataMap;
    }

    Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
