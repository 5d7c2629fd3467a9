/*
 * Keeps one process-wide renderer and syncer, created on first use or at application start, and
 * sends each sync reload either to the registered activity or straight to the renderer. Setup
 * order matters: the preferences cache is loaded with the syncer before the connection opens, and
 * requestConfig comes last because it reads the API client that connect assigns.
 */
package com.bravetor.dial;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApplicationWear extends Application {
	public static DialRenderer controller;
	public static WearActivity activity;
	private static SyncerWear syncer = null;
	
	public static DialRenderer getController(Context context)
	{
		if (controller == null)
			initController(context);
		
		return controller;
	}
	
	public static SyncerWear.ReloadCallback reloadCallback = new SyncerWear.ReloadCallback() {

		@Override
		public void onReload(Context context) {
			// With an activity registered, the refresh is marshalled onto its UI thread; otherwise
			// the renderer is attached with no activity.
			if (activity != null)
				activity.refreshOnUiThread();
			else
				ApplicationWear.getController(context).attach(context, null);
		}
	};
	
	private static void initController(Context context)
	{
		// Both onCreate and getController reach here, so this guard keeps a second syncer and
		// client from being built.
		if (controller != null)
			return;

		syncer = new SyncerWear();
		Prefs.loadCache(context.getApplicationContext(), syncer);
		syncer.connect(context.getApplicationContext(), reloadCallback);
		controller = new DialRenderer(context.getApplicationContext());
		SyncerWear.requestConfig();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Log.i("IntegratedTimer", "Integrated Timer v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		initController(getApplicationContext());
	}
}
