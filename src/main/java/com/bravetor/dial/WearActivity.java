/*
 * Shows the dial on the watch: it registers itself with ApplicationWear, attaches the shared
 * renderer once the watch layout is inflated, and passes pause and resume through to the renderer.
 * refreshOnUiThread lets the sync reload callback reattach from whatever thread it runs on.
 */
package com.bravetor.dial;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;

public class WearActivity extends Activity {
    public void refreshOnUiThread()
    {
        // runOnUiThread runs at once when already on the UI thread and otherwise queues the attach
        // there.
        runOnUiThread(new Runnable()  {
        	@Override
        	public void run() {
        		ApplicationWear.getController(getApplicationContext()).attach(getApplicationContext(), WearActivity.this);        
        	}
        });
    }

    /**
     * Set true in onResume and false in onPause.
     */
    public boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationWear.activity = this;
        setContentView(R.layout.activity_wear);

        final WatchViewStub stub = findViewById(R.id.watch_view_stub);
        // Attaching waits until the stub has inflated its round or square layout, since it is not
        // available right after setContentView.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
            	ApplicationWear.getController(getApplicationContext()).attach(getApplicationContext(), WearActivity.this);
            }
        });
    }

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
    	ApplicationWear.getController(getApplicationContext()).pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        try {
			Log.i("IntegratedTimer", "Integrated Timer v" + getPackageManager().getPackageInfo(getPackageName(),0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		resumed = true;
		// Registering again on each resume points reload callbacks at the activity resumed most
		// recently.
		ApplicationWear.activity = this;
    	ApplicationWear.getController(getApplicationContext()).resume();
	}

}
