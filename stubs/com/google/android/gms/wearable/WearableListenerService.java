// Stand-in for Google Play services' WearableListenerService (no registry here serves it).
// The instance the system creates gets the data layer's changes, as Play services delivers them to it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        if (this instanceof DataApi.DataListener) {
            Wearable.DataApi.addListener(null, (DataApi.DataListener) this);
        }
    }

    @Override
    public void onDestroy() {
        if (this instanceof DataApi.DataListener) {
            Wearable.DataApi.removeListener(null, (DataApi.DataListener) this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
